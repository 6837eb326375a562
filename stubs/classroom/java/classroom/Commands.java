package classroom;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * PLAIN STAND-IN part: the stdin commands of {@link Main}. A part adds its own with
 * {@code Commands.add("name", "usage - what it does", args -> ...)}; args[0] is the name.
 */
public final class Commands {

    public interface Command {
        void run(String[] args) throws Exception;
    }

    private static final Map<String, String> USAGE = new TreeMap<>();
    private static final Map<String, Command> COMMANDS = new TreeMap<>();

    private Commands() {
    }

    public static synchronized void add(String name, String usage, Command command) {
        USAGE.put(name, usage);
        COMMANDS.put(name, command);
    }

    /**
     * Runs one input line; unknown commands print the list.
     */
    public static void run(String line) {
        final String[] args = line.trim().split("\\s+");
        if (args[0].isEmpty()) return;
        final Command command;
        synchronized (Commands.class) {
            command = COMMANDS.get(args[0]);
        }
        if (command == null) {
            System.out.println("commands:");
            USAGE.forEach((name, usage) -> System.out.println("  " + usage));
            return;
        }
        try {
            command.run(args);
        } catch (Exception e) {
            System.out.println(args[0] + " failed: " + e + " " + Arrays.toString(args));
        }
    }
}
