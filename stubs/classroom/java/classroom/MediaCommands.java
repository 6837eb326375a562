package classroom;

import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.rentevio.ik.msg.MsgForceStopAllMedia;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.msg2.MsgMediaDataA;
import com.rentevio.smartclass.msg2.MsgMediaDataV;
import com.rentevio.smartclass.msg2.MsgMediaPlayerClosed;
import com.rentevio.smartclass.msg2.MsgMediaStart;
import com.rentevio.smartclass.msg2.MsgMediaStop;
import com.rentevio.smartclass.msg2.MsgRequestMiracast;
import com.rentevio.smartclass.msg2.MsgResponseMiracast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PLAIN STAND-IN part: the classroom PC's media side, not the real PC software.
 * <ul>
 * <li>PC connection: records the tablet's live stream. MsgLiveOpen starts a recording (size,
 * frame rate, SPS/PPS), each MsgLiveData is counted and appended, MsgLiveClose ends it; the video
 * goes to target/media/live-N.h264 (Annex B, as sent), the sound of MsgAudioPlay* to
 * target/media/audio-N.aac (ADTS, as sent).</li>
 * <li>Class service: pushes a short stream to the tablet (MsgMediaStart, MsgMediaDataV/A,
 * MsgMediaStop as Msg2s from the server or from a device id it names), asks it to cast
 * (MsgRequestMiracast) and keeps the tablet's answers (MsgMediaPlayerClosed,
 * MsgResponseMiracast); MsgForceStopAllMedia goes over the PC connection.</li>
 * </ul>
 * The pushed frames are NAL-shaped placeholders (start code and NAL type of SPS, PPS, IDR and P
 * slices, filler bytes) and the sound ADTS-shaped ones: they travel and are counted as real ones,
 * but a real decoder shows no picture from them.
 */
public final class MediaCommands {

    public static final class Recording {
        public final File file;
        public int width, height, frameRate, bitrate, sampleRate, channels;
        public byte[] spsPps;
        public volatile int frames, keyFrames;
        public volatile long bytes;
        public volatile boolean closed;
        private final OutputStream out;

        Recording(File file) throws IOException {
            this.file = file;
            this.out = new FileOutputStream(file);
        }

        synchronized void write(byte[] data, boolean keyFrame) throws IOException {
            if (data != null && !closed) {
                out.write(data);
                frames++;
                keyFrames += keyFrame ? 1 : 0;
                bytes += data.length;
            }
        }

        synchronized void close() throws IOException {
            closed = true;
            out.close();
        }

        @Override
        public String toString() {
            return file + ": " + (width > 0 ? width + "x" + height + " @" + frameRate + " fps, " : "")
                    + (sampleRate > 0 ? sampleRate + " Hz x" + channels + ", " : "")
                    + frames + " frames (" + keyFrames + " key), " + bytes + " bytes" + (closed ? "" : ", recording");
        }
    }

    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0x11, 0x22};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    private final MsgServer classServer, pcServer;
    private final File dir;
    public final List<Recording> videos = new CopyOnWriteArrayList<>();
    public final List<Recording> audios = new CopyOnWriteArrayList<>();
    /**
     * The tablet's media answers on the class service, in order.
     */
    public final List<Msg2> answers = new CopyOnWriteArrayList<>();
    private long nextSession = 1;

    private MediaCommands(MsgServer classServer, MsgServer pcServer, File dir) {
        this.classServer = classServer;
        this.pcServer = pcServer;
        this.dir = dir;
    }

    /**
     * Attaches the media part to both servers; recordings go to dir.
     */
    public static MediaCommands attach(ClassServer classServer, PcServer pcServer, File dir) {
        final MediaCommands media = new MediaCommands(classServer, pcServer, dir);
        classServer.monitor = media::onClassMessage;
        pcServer.monitor = media::onPcMessage;
        return media;
    }

    /**
     * Main's part: attaches to the servers (recordings under target/media) and adds the commands.
     */
    static void install(ClassServer classServer, PcServer pcServer) {
        final MediaCommands media = attach(classServer, pcServer, new File("target/media"));
        Commands.add("push", "push [fromDevice [frames]] - pushes a short stream to the tablet (from the server unless a device id is given), leaves it open",
                a -> System.out.println("session " + media.push(a.length > 1 ? a[1] : null, a.length > 2 ? Integer.parseInt(a[2]) : 25)));
        Commands.add("pushstop", "pushstop <session> [fromDevice] - ends a pushed stream",
                a -> media.stopStream(a.length > 2 ? a[2] : null, Long.parseLong(a[1])));
        Commands.add("cast", "cast <fromDevice> - a device asks the tablet to cast to it (MsgRequestMiracast)",
                a -> media.requestMiracast(a[1]));
        Commands.add("forcestop", "forcestop - MsgForceStopAllMedia to the tablet (ends Miracast and camera live)",
                a -> media.forceStop());
        Commands.add("recordings", "recordings - the tablet's live streams recorded so far",
                a -> {
                    media.videos.forEach(System.out::println);
                    media.audios.forEach(System.out::println);
                });
    }

    private synchronized void onPcMessage(MsgServer.Peer peer, Msg msg) {
        try {
            if (msg instanceof MsgLiveOpen) {
                final MsgLiveOpen m = (MsgLiveOpen) msg;
                final Recording r = open(videos, "live-" + (videos.size() + 1) + ".h264");
                r.width = m.width;
                r.height = m.height;
                r.frameRate = m.frameRate;
                r.bitrate = m.bitrate;
                r.spsPps = m.data;
                if (m.data != null) {
                    r.out.write(m.data);
                }
                log("recording " + r);
            } else if (msg instanceof MsgLiveData) {
                write(videos, ((MsgLiveData) msg).data, ((MsgLiveData) msg).keyFrame);
            } else if (msg instanceof MsgLiveClose) {
                close(videos);
            } else if (msg instanceof MsgAudioPlayStart) {
                final Recording r = open(audios, "audio-" + (audios.size() + 1) + ".aac");
                r.sampleRate = ((MsgAudioPlayStart) msg).sampleRate;
                r.channels = ((MsgAudioPlayStart) msg).channels;
                log("recording " + r);
            } else if (msg instanceof MsgAudioPlayData) {
                write(audios, ((MsgAudioPlayData) msg).data, false);
            } else if (msg instanceof MsgAudioPlayStop) {
                close(audios);
            }
        } catch (IOException e) {
            log("recording failed: " + e);
        }
    }

    private void onClassMessage(MsgServer.Peer peer, Msg msg) {
        if (msg instanceof MsgMediaPlayerClosed || msg instanceof MsgResponseMiracast) {
            answers.add((Msg2) msg);
        }
    }

    private Recording open(List<Recording> list, String name) throws IOException {
        close(list);
        dir.mkdirs();
        final Recording r = new Recording(new File(dir, name));
        list.add(r);
        return r;
    }

    private static void write(List<Recording> list, byte[] data, boolean keyFrame) throws IOException {
        if (!list.isEmpty()) {
            list.get(list.size() - 1).write(data, keyFrame);
        }
    }

    private void close(List<Recording> list) throws IOException {
        if (!list.isEmpty() && !list.get(list.size() - 1).closed) {
            final Recording r = list.get(list.size() - 1);
            r.close();
            log("recorded " + r);
        }
    }

    /**
     * Starts a stream (1280x720 H.264 at 25 fps with AAC 44.1 kHz stereo) and sends its first
     * frames: a key frame with SPS/PPS, then P frames, each with a piece of sound. from null:
     * the server's own stream.
     *
     * @return the session
     */
    public long push(String from, int frames) {
        return push(from, frames, null);
    }

    /**
     * As above, with the start's tag ("fullscreen": the device asks to be the primary stream).
     */
    public long push(String from, int frames, String tag) {
        final long session;
        synchronized (this) {
            session = nextSession++;
        }
        final MsgMediaStart start = new MsgMediaStart();
        start.session = session;
        start.name = from != null ? from : "Classroom PC";
        start.tag = tag;
        start.video = new MsgMediaStart.VideoInfo();
        start.video.width = 1280;
        start.video.height = 720;
        start.video.frameRate = 25;
        start.video.bitRate = 2_000_000;
        start.audio = new MsgMediaStart.AudioInfo();
        start.audio.codec = "aac";
        start.audio.sampleRate = 44100;
        start.audio.channels = 2;
        sendFrom(from, start);
        sendFrames(from, session, 0, frames);
        return session;
    }

    /**
     * Frames first .. first + count - 1 of a pushed stream; every 25th is a key frame.
     */
    public void sendFrames(String from, long session, int first, int count) {
        for (int i = first; i < first + count; i++) {
            final MsgMediaDataV v = new MsgMediaDataV();
            v.session = session;
            v.timeStamp = i * 40L;
            v.keyFrame = i % 25 == 0;
            v.data = v.keyFrame ? concat(SPS, PPS, nal(0x65, 600)) : nal(0x41, 120);
            sendFrom(from, v);
            final MsgMediaDataA a = new MsgMediaDataA();
            a.session = session;
            a.timeStamp = v.timeStamp;
            a.data = adts(64);
            sendFrom(from, a);
        }
    }

    public void stopStream(String from, long session) {
        final MsgMediaStop stop = new MsgMediaStop();
        stop.session = session;
        sendFrom(from, stop);
    }

    public void requestMiracast(String from) {
        sendFrom(from, new MsgRequestMiracast());
    }

    public void forceStop() {
        pcServer.broadcast(new MsgForceStopAllMedia());
    }

    // Sent to every registered tablet as if routed by the server from the device
    private void sendFrom(String from, Msg2 msg) {
        for (MsgServer.Peer peer : classServer.getPeers()) {
            if (peer.deviceId != null) {
                msg.setDataFlow(new DataFlow(from != null ? from : classServer.deviceId,
                        DataFlow.Policy.ToTarget, new String[]{peer.deviceId}));
                peer.send(msg);
            }
        }
    }

    private static byte[] nal(int header, int size) {
        final byte[] nal = new byte[size];
        nal[3] = 1;
        nal[4] = (byte) header;
        for (int i = 5; i < size; i++) {
            nal[i] = (byte) (0x80 | i);
        }
        return nal;
    }

    // ADTS header (AAC LC, 44.1 kHz, stereo) and filler
    private static byte[] adts(int size) {
        final byte[] frame = new byte[size];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) 0x50;
        frame[3] = (byte) (0x80 | (size >> 11));
        frame[4] = (byte) (size >> 3);
        frame[5] = (byte) (((size & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
        return frame;
    }

    private static byte[] concat(byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private void log(String line) {
        System.out.println("[media] " + line);
    }
}
