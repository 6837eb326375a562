package classroom;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * PLAIN STAND-IN of the classroom PC: starts the class service ({@link ClassServer}, 39128) and
 * the PC connection ({@link PcServer}, 37373) on 127.0.0.1, prints what they receive and reads
 * commands from stdin ("help" lists them, "quit" ends).
 * Ports: {@code classroom.Main [classPort [pcPort]]}.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        final int classPort = args.length > 0 ? Integer.parseInt(args[0]) : 39128;
        final int pcPort = args.length > 1 ? Integer.parseInt(args[1]) : 37373;
        final ClassServer classServer = new ClassServer(classPort);
        final PcServer pcServer = new PcServer(pcPort);
        classServer.start();
        pcServer.start();
        install(classServer, pcServer);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) break;
            Commands.run(line);
        }
        classServer.stop();
        pcServer.stop();
    }

    /**
     * Adds every part's commands; a part adds its one line here.
     */
    public static void install(ClassServer classServer, PcServer pcServer) {
        Commands.add("help", "help - lists the commands", a -> Commands.run("?"));
        Commands.add("quit", "quit - stops the servers", a -> { });
        Commands.add("peers", "peers - lists the connected devices", a -> {
            System.out.println("class: " + classServer.getPeers());
            System.out.println("pc: " + pcServer.getPeers());
        });
        classServer.addCommands();
        MediaCommands.install(classServer, pcServer);
    }
}
