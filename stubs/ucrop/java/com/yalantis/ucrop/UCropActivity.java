/*
 * Shows one page with the image, an optional zoom slider and Cancel and OK buttons, unlike uCrop,
 * whose page has a movable crop frame and rotate and aspect-ratio controls. The crop here is
 * always the centred part shown.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for uCrop's crop page (see UCrop). Shows the image; when scaling is allowed a slider
 * zooms into its centre. "OK" crops the region shown (the whole image at zoom 1) into the output
 * Uri and returns that Uri; "Cancel" or Back returns no result (RESULT_CANCELED).
 */
public class UCropActivity extends Activity {
    private static final int MAX_ZOOM = 4;

    private Bitmap bitmap;
    private float zoom = 1f;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri input = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT);
        try (InputStream in = getContentResolver().openInputStream(input)) {
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + input);
            }
        } catch (Exception e) {
            finishWithError(e);
            return;
        }

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout frame = new FrameLayout(this);
        imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        frame.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        boolean scalable = false;
        for (int gestures : getIntent().getIntArrayExtra(UCrop.EXTRA_GESTURES)) {
            scalable |= (gestures & UCrop.Options.SCALE) != 0;
        }
        if (scalable) {
            final SeekBar zoomBar = new SeekBar(this);
            zoomBar.setMax((MAX_ZOOM - 1) * 100);
            zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    zoom = 1f + progress / 100f;
                    imageView.setScaleX(zoom);
                    imageView.setScaleY(zoom);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(zoomBar);
        }

        final LinearLayout buttons = new LinearLayout(this);
        final Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        final Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> crop());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    /**
     * Writes the centred 1/zoom part of the image to the output Uri (PNG for a .png name, else JPEG).
     */
    private void crop() {
        final Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT);
        final int w = Math.max(1, Math.round(bitmap.getWidth() / zoom));
        final int h = Math.max(1, Math.round(bitmap.getHeight() / zoom));
        final Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
        // In this stub the output file name picks the format. uCrop instead uses its compression
        // format option, which is JPEG by default.
        final boolean png = String.valueOf(output.getLastPathSegment()).toLowerCase().endsWith(".png");
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (!cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write " + output);
            }
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        // Only the output Uri is returned, unlike uCrop, which also adds the crop's aspect ratio,
        // size and offset.
        setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, output));
        finish();
    }

    private void finishWithError(Exception e) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        finish();
    }
}
