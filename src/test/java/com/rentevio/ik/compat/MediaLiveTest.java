/*
 * Drives the app's Miracast and camera live paths end to end under Robolectric. ClassroomRule
 * supplies the class server and PC, and MediaCommands records what the PC receives. setUp
 * registers an AVC surface-input encoder whose output equals its input, then connects the
 * controller. Tests reach the app's encoder through reflection and queue frames into it. They then
 * check the recording's size, codec config, key frames, byte count and close, as well as the
 * button and server state.
 */
package com.rentevio.ik.compat;

import static com.rentevio.smartclass.controller.ClassroomRule.idle;
import static com.rentevio.smartclass.controller.ClassroomRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;
import android.view.View;

import com.rentevio.media.ScreenRecorder;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.ClassroomRule;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.controller.basic.SwitchButtonEventHandler;
import com.rentevio.smartclass.core.MediaProjectionActivity;
import com.rentevio.smartclass.teaapp.MainControl;
import com.rentevio.smartclass.teaapp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

import classroom.MediaCommands;

/**
 * Miracast and camera live to the stand-in PC. Robolectric's codecs have no input surface and its
 * camera and virtual display draw nothing, so the test stands in for the picture: it feeds
 * encoded frames into the encoder the app started (a fake one that reports SPS/PPS, as real
 * encoders do) and everything after that runs as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLiveTest {

    /**
     * SPS_PPS must equal SPS followed by PPS, because the recording's spsPps is compared with it.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    @Rule
    public final ClassroomRule classroom = new ClassroomRule();
    private MediaCommands media;
    private IMediaLive live;

    @Before
    public void setUp() throws Exception {
        // Adds an encoder named test.avc.encoder to the shadow codec list, up to 1920x1080 with
        // surface input, so the app's codec search can find it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // the app's first look at the codec list (at start) is cached
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        // Both buffers are 64 KiB. process copies each input frame to the output unchanged, so the
        // PC gets exactly the queued bytes. onConfigured adds SPS and PPS as csd-0 and csd-1.
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
                    }
                }));
        // Recordings of received streams are kept under the app's cache directory in "media".
        media = MediaCommands.attach(classroom.classServer, classroom.pc, new File(RuntimeEnvironment.getApplication().getCacheDir(), "media"));
        YKController.getInstance().connect("127.0.0.1");
        waitFor(() -> YKController.getInstance().isConnected());
        live = YK.getConnection().getMediaLiveStudio();
    }

    // The user grants the screen capture in the system's dialog that MediaProjectionActivity opens
    private static void grantScreenCapture() throws InterruptedException {
        // A one-element array, so the lambda below can store the intent it finds.
        final Intent[] request = new Intent[1];
        waitFor(() -> {
            // Drains every started activity, so unrelated starts are skipped and the last
            // MediaProjectionActivity intent is kept.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (MediaProjectionActivity.class.getName().equals(i.getComponent().getClassName())) {
                    request[0] = i;
                }
            }
            return request[0] != null;
        });
        final ShadowActivity grant = shadowOf(Robolectric.buildActivity(MediaProjectionActivity.class, request[0]).setup().get());
        final Bundle token = new Bundle();
        token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        // Answers the activity's pending result request with RESULT_OK and the projection extra,
        // as the system dialog does on a grant.
        grant.receiveResult(grant.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtras(token));
    }

    // What the screen or the camera would draw into the encoder's input surface, encoded
    private static void encode(MediaCodec encoder, byte[] frame, int flags) {
        // Waits up to 10 ms for an input buffer; the timestamp is in microseconds.
        final int index = encoder.dequeueInputBuffer(10_000);
        encoder.getInputBuffer(index).put(frame);
        encoder.queueInputBuffer(index, 0, frame.length, System.nanoTime() / 1000, flags);
    }

    /**
     * Walks the named field chain, then returns the codec field of the last object. For example,
     * ScreenRecorder with "encoder", "encoder" yields owner.encoder.encoder.codec.
     */
    private static MediaCodec encoderOf(Object owner, String... path) {
        Object o = owner;
        for (String field : path) {
            o = ReflectionHelpers.getField(o, field);
        }
        return ReflectionHelpers.getField(o, "codec");
    }

    private MediaCommands.Recording streamed(int frames) throws InterruptedException {
        // Waits until exactly one video has reached the PC with exactly the given number of
        // frames.
        waitFor(() -> media.videos.size() == 1 && media.videos.get(0).frames == frames);
        return media.videos.get(0);
    }

    @Test
    public void miracastFromTheDrawerStreamsTheScreenToThePcAfterTheGrant() throws Exception {
        final MainControl main = Robolectric.buildActivity(MainControl.class).setup().get();
        waitFor(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline());
        main.findViewById(R.id.miracast).performClick();
        grantScreenCapture();
        // Runs 300 ms of posted main-thread work, so the cast start and the closing of the
        // activity take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(live.isMiracastActivated());
        // the opened broadcast closes the remote display
        assertTrue(main.isFinishing());

        final MediaCodec encoder = encoderOf(ScreenRecorder.getInstance(), "encoder", "encoder");
        // Queues a key frame of 8 bytes, then a non-key frame of 7 bytes.
        encode(encoder, new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        encode(encoder, new byte[]{0, 0, 0, 1, 0x41, 4, 5}, 0);
        final MediaCommands.Recording video = streamed(2);
        // Compares area so either orientation passes: 1280x720 is 921,600.
        assertEquals(1280 * 720, video.width * video.height);
        assertArrayEquals(SPS_PPS, video.spsPps);
        assertEquals(1, video.keyFrames);
        // 16 bytes of SPS_PPS plus 8 plus 7, which is 31 bytes in all.
        assertEquals(SPS_PPS.length + 8 + 7, video.bytes);

        // back on the remote display the cast stops: the PC gets the close, the menu follows
        final ActivityController<MainControl> back = Robolectric.buildActivity(MainControl.class).create();
        final View miracast = back.get().findViewById(R.id.miracast);
        assertTrue(miracast.isActivated());
        back.start().resume();
        waitFor(() -> video.closed && !miracast.isActivated());
        assertFalse(live.isMiracastActivated());
    }

    @Test
    public void withBroadcastFollowingMiracastDesktopLiveOpensAndClosesWithTheCast() throws Exception {
        // App.onCreate sets the flag afresh for each test
        YKController.BroadcastFollowMiracast = true;
        final MainControl main = Robolectric.buildActivity(MainControl.class).setup().get();
        waitFor(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline());
        final View race = main.findViewById(R.id.race);
        race.performClick();
        waitFor(race::isActivated);

        live.startMiracast();
        grantScreenCapture();
        final SwitchButtonEventHandler handler = Config.getRemoteControl().findEventHandler(SwitchButtonEventHandler.class);
        // the opened broadcast also ends the race
        waitFor(() -> handler.isDesktopLiveActivated() && !handler.isRaceActivated());
        live.stopMiracast();
        // The class server's desktop live ends when the cast stops.
        waitFor(() -> !classroom.classServer.copyState().taskDesktopLiveActivated);
    }

    // the system sound recorder's thread
    private static long soundRecorders() {
        // Counts live threads with this name across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && "系统声音录制".equals(t.getName())).count();
    }

    @Test
    public void asASystemAppMiracastStartedTwiceRecordsTheSystemSoundOnceAndStopsIt() throws Exception {
        // Maps this process's uid to the system shared uid, so the app takes its system-app path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(Process.myUid(), "android.uid.system:1000");
        live.startMiracast();
        grantScreenCapture();
        // A second start and grant must not add a second recorder thread.
        live.startMiracast();
        grantScreenCapture();
        idle();
        assertEquals(1, soundRecorders());
        live.stopMiracast();
        // Checked without waiting, so stopMiracast must end the recorder thread before it returns.
        assertEquals(0, soundRecorders());
    }

    @Test
    public void cameraLiveStartsAndStops() throws Exception {
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera with id 0, so startCameraLive has a camera to open.
        ShadowCamera.addCameraInfo(0, back);

        final Camera camera = live.startCameraLive(new SurfaceTexture(1), 1280, 720);
        assertNotNull(camera);
        assertTrue(live.isCameraLiveActivated());
        assertTrue(shadowOf(camera).isPreviewing());

        // The camera's encoder sits at live.cameraRecord.mEncoder.encoder.codec.
        encode(encoderOf(live, "cameraRecord", "mEncoder", "encoder"), new byte[]{0, 0, 0, 1, 0x65, 9}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        final MediaCommands.Recording video = streamed(1);
        // Compares area so either orientation passes; the recorded frame rate must be 15.
        assertEquals(720 * 1280, video.width * video.height);
        assertEquals(15, video.frameRate);

        live.stopCameraLive();
        assertFalse(live.isCameraLiveActivated());
        assertTrue(shadowOf(camera).isReleased());
        waitFor(() -> video.closed);
    }

    @Test
    public void forceStopFromThePcEndsMiracastAndCameraLive() throws Exception {
        live.startMiracast();
        grantScreenCapture();
        idle();
        assertTrue(live.isMiracastActivated());
        // The PC side forces the stop; the cast must end without any call from the app.
        media.forceStop();
        waitFor(() -> !live.isMiracastActivated());

        // The camera half registers its own default camera with id 0, as nothing earlier in this
        // test did.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertNotNull(live.startCameraLive(new SurfaceTexture(1), 1280, 720));
        media.forceStop();
        waitFor(() -> !live.isCameraLiveActivated());
    }
}
