/*
 * Tests the tablet's side of live media. MediaCommands is attached to both servers; it pushes
 * streams and frames or asks to cast, and it stores the tablet's replies in answers. setUp
 * registers an AVC decoder whose count is kept in decoded, then connects and waits for the class
 * service. openedPlayer picks the started MediaPlayerActivity, checks its data source and brings
 * it up with a surface. The tests then assert frame counts, player broadcasts, and the order and
 * targets of the recorded answers.
 */
package com.rentevio.smartclass.media;

import static com.rentevio.smartclass.controller.ClassroomRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.ClassroomRule;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.msg2.Capability;
import com.rentevio.smartclass.msg2.MsgMediaPlayerClosed;
import com.rentevio.smartclass.msg2.MsgResponseMiracast;
import com.rentevio.smartclass.teaapp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import classroom.MediaCommands;

/**
 * Streams the stand-in class server pushes to the tablet, and cast requests from other devices.
 * Robolectric shows no SurfaceView surface, so the test tells the player its surface is there;
 * its decoder is a fake that counts the frames it is fed.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaEventHandlerTest {

    /**
     * JUnit runs the rule's before() ahead of setUp, so both servers already exist when
     * MediaCommands attaches to them.
     */
    @Rule
    public final ClassroomRule classroom = new ClassroomRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * It is incremented inside the codec callback and read by waitFor on the test thread.
     * AtomicInteger makes each count visible across that boundary.
     */
    private final AtomicInteger decoded = new AtomicInteger();
    private MediaCommands media;

    @Before
    public void setUp() throws Exception {
        // Input and output buffers are 1 << 16 = 65536 bytes. Each call counts one frame and
        // copies the input to the output unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> {
                    decoded.incrementAndGet();
                    out.put(in);
                }));
        media = MediaCommands.attach(classroom.classServer, classroom.pc, new File(app.getCacheDir(), "media"));
        YKController.getInstance().connect("127.0.0.1");
        waitFor(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline());
    }

    private ActivityController<MediaPlayerActivity> openedPlayer(long session) throws InterruptedException {
        final Intent[] started = new Intent[1];
        // Every started activity is drained on each poll, and the last MediaPlayerActivity among
        // them is kept, because other activities may have started too.
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (MediaPlayerActivity.class.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        assertEquals("live://" + classroom.classServer.sessionId + "/" + session, started[0].getStringExtra("data_source"));
        final ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class, started[0]).setup();
        final SurfaceView view = player.get().findViewById(R.id.mediaSurface);
        // Every callback the player registered gets surfaceCreated, not only the first one.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return player;
    }

    private boolean broadcast(String action) {
        // The broadcast history is never cleared, so a match can also come from earlier in the
        // test.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private <T> T answer(int index, Class<T> type) throws InterruptedException {
        // It waits until more than index answers exist, then casts. A reply of the wrong type at
        // that position fails, so the tests assert the order of the replies.
        waitFor(() -> media.answers.size() > index);
        return type.cast(media.answers.get(index));
    }

    @Test
    public void pushedStreamPlaysInTheDefaultPlayerUntilTheServerStopsIt() throws Exception {
        final long session = media.push(null, 2);
        final MediaPlayerActivity player = openedPlayer(session).get();
        assertTrue(broadcast(MediaEventHandler.ACTION_DEFAULT_MEDIA_PLAYER_OPENED));
        // The push delivers two frames, and sendFrames brings the total to 5, three more.
        waitFor(() -> decoded.get() == 2);
        media.sendFrames(null, session, 2, 3);
        waitFor(() -> decoded.get() == 5);

        // When the server stops the stream, the player must finish and broadcast that it closed.
        media.stopStream(null, session);
        waitFor(player::isFinishing);
        assertTrue(broadcast(MediaEventHandler.ACTION_DEFAULT_MEDIA_PLAYER_CLOSED));
    }

    @Test
    public void userClosingThePlayerTellsTheSource() throws Exception {
        final long session = media.push(null, 1);
        final ActivityController<MediaPlayerActivity> player = openedPlayer(session);
        // A back press followed by the whole lifecycle down to destroy is the path a user's close
        // takes.
        player.get().onBackPressed();
        player.pause().stop().destroy();
        final MsgMediaPlayerClosed closed = answer(0, MsgMediaPlayerClosed.class);
        assertEquals(session, closed.session);
        // The closed message is addressed only to the stream's source, here the class session id.
        assertArrayEquals(new String[]{String.valueOf(classroom.classServer.sessionId)}, closed.getDataFlow().targets);
    }

    @Test
    public void streamBeyondTheLimitOrASecondPrimaryStreamIsRefused() throws Exception {
        media.push(null, 1);
        // a device's full-screen stream while the server's plays
        final long fullscreen = media.push("device-a", 1, "fullscreen");
        assertEquals(fullscreen, answer(0, MsgMediaPlayerClosed.class).session);
        media.push("device-a", 1);
        // With the server's stream and device-a's stream playing, device-b's stream is refused as
        // the second answer, addressed to device-b alone.
        final long third = media.push("device-b", 1);
        final MsgMediaPlayerClosed refused = answer(1, MsgMediaPlayerClosed.class);
        assertEquals(third, refused.session);
        assertArrayEquals(new String[]{"device-b"}, refused.getDataFlow().targets);
    }

    @Test
    public void castRequestIsAllowedUnlessTheServerStreamPlays() throws Exception {
        // With nothing playing, the cast is allowed with error 0 and the Standard_1080P
        // capability, and the reply goes to the requesting device.
        media.requestMiracast("device-a");
        final MsgResponseMiracast allowed = answer(0, MsgResponseMiracast.class);
        assertEquals(0, allowed.errorCode);
        assertEquals(Capability.Standard_1080P.ordinal(), allowed.useCapability);
        assertArrayEquals(new String[]{"device-a"}, allowed.getDataFlow().targets);

        // Once the server's stream plays, a cast request gets error -1.
        media.push(null, 1);
        media.requestMiracast("device-b");
        assertEquals(-1, answer(1, MsgResponseMiracast.class).errorCode);
    }
}
