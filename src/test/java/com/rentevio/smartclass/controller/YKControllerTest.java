/*
 * Robolectric tests of YKController's ways of connecting to the PC server on 37373: a list of
 * addresses, QR code payloads, the state and exception listeners, and the search dialog that
 * MainControl opens with the last address filled in. They also test the image event handlers that
 * crop through UCrop and load an image into a view later. A test that stops the PC server has to
 * call startPc before it can connect again; the rule's after() stops whichever server pc then
 * holds.
 */
package com.rentevio.smartclass.controller;

import static com.rentevio.smartclass.controller.ClassroomRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.rentevio.smartclass.core.R;
import com.rentevio.smartclass.teaapp.MainControl;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class YKControllerTest {

    @Rule
    public final ClassroomRule classroom = new ClassroomRule();

    private final YKController controller = YKController.getInstance();

    @Test
    public void severalAddressesConnectToTheFirstThatAnswers() throws Exception {
        // nothing listens on 127.0.0.2
        controller.connect("127.0.0.2", "127.0.0.1");
        waitFor(controller::isConnected);
        assertEquals("127.0.0.1", controller.getServerIp());
    }

    @Test
    public void qrCodeOfAServerConnectsAndAnyOtherPayloadIsRefused() throws Exception {
        // the PC's port is 37373
        controller.connectFromQRCode(RuntimeEnvironment.getApplication(), "{\"action\":\"connect\",\"host\":[\"127.0.0.1\"],\"port\":37374}");
        // idle runs the posted work that shows the toast.
        ClassroomRule.idle();
        // A payload that gives a host list and port 37374 is rejected with the QR error toast, and
        // the PC server has no peer.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tsone__toast_qr_code_error), ShadowToast.getTextOfLatestToast());
        assertTrue(classroom.pc.getPeers().isEmpty());

        controller.connectFromQRCode(RuntimeEnvironment.getApplication(), "{\"action\":\"connect\",\"data\":\"tcp://127.0.0.1:37373\"}");
        waitFor(controller::isConnected);
    }

    @Test
    public void stateAndExceptionListenersHearOfTheConnection() throws Exception {
        // The final assertion compares the whole list. So exactly one error, then one connect and
        // then one disconnect must arrive, in that order.
        final List<String> events = new ArrayList<>();
        controller.setClientExceptionListener(err -> events.add("error"));
        controller.addClientStateListener(new YKController.ClientStateListener() {
            @Override
            public void onClientConnected(String address) {
                events.add("connected " + address);
            }

            @Override
            public void onClientDisconnected(String address) {
                events.add("disconnected " + address);
            }
        });
        // With the PC server stopped, this connect fails and reports to the exception listener
        // instead of the state listener.
        classroom.pc.stop();
        controller.connect("127.0.0.1");
        waitFor(() -> events.contains("error"));
        // startPc replaces the pc field with a new server on the same port and waits if the port
        // is still held.
        classroom.startPc();
        controller.connect("127.0.0.1");
        waitFor(controller::isConnected);
        // Stopping the server drops the link from the PC side; the controller must notice it and
        // call onClientDisconnected with the address.
        classroom.pc.stop();
        waitFor(() -> !controller.isConnected());
        assertEquals("[error, connected 127.0.0.1, disconnected 127.0.0.1]", events.toString());
        // The listener is cleared because the controller's statics outlive this test.
        controller.setClientExceptionListener(null);
    }

    @Test
    public void theLastServerIsOfferedAndConnectedFromTheSearchDialog() throws Exception {
        classroom.pc.stop();
        controller.connect("127.0.0.1");
        Thread.sleep(300);
        classroom.startPc();

        // Opening MainControl while disconnected shows the search dialog with the last address
        // already filled in.
        Robolectric.buildActivity(MainControl.class).setup();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final EditText address = dialog.findViewById(R.id.address);
        assertEquals("127.0.0.1", address.getText().toString());
        dialog.findViewById(R.id.connect).performClick();
        waitFor(controller::isConnected);
    }

    @Test
    public void eventCropsThroughTheAppsCropperAndLoadsWithGlide() throws Exception {
        // A real 40×30 PNG is written so that both the cropper and the loader have a file they can
        // decode.
        final File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A true result means the crop was taken over by starting an activity for a result.
        // Robolectric records that start instead of running it.
        assertTrue(YKController.getEvent().onCropImageFromActivity(activity, Uri.fromFile(picture)));
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, started.requestCode);
        // Building UCropActivity from the recorded intent runs the cropper inside the test.
        final UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, started.intent).setup().get();
        // The button row is the last child of the content's first child. A click on its second
        // child makes the activity set the result read below.
        final ViewGroup buttons = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(buttons.getChildCount() - 1)).getChildAt(1).performClick();
        final Intent result = shadowOf(crop).getResultIntent();
        // onCropImageResult turns the request code, result code and intent into the Uri of the
        // cropped file.
        final Uri cropped = YKController.getEvent().onCropImageResult(UCrop.REQUEST_CROP, shadowOf(crop).getResultCode(), result);
        assertNotNull(cropped);
        assertTrue(new File(cropped.getPath()).length() > 0);

        // with no cropper of the app's, the built-in crop starts UCrop and says so
        controller.setImageCropper(null);
        assertTrue(YKController.getEvent().onCropImageFromActivity(activity, Uri.fromFile(picture)));
        assertEquals(UCrop.REQUEST_CROP, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        final ImageView image = new ImageView(activity);
        // The view is never laid out, so its layout params are what give the loader a 40×30 target
        // size.
        image.setLayoutParams(new ViewGroup.LayoutParams(40, 30));
        // onLoadImage returns before any drawable is set; the image only appears once the main
        // looper runs again.
        YKController.getEvent().onLoadImage(image, Uri.fromFile(picture), 0, 0, 0);
        assertNull(image.getDrawable());
        waitFor(() -> image.getDrawable() != null);
    }
}
