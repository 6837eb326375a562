package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the uCrop image cropping library (com.yalantis:ucrop), which no package registry
 * serves for this build. Only what the app calls: start the crop page for an image and read its
 * result. UCropActivity does the cropping.
 */
public final class UCrop {
    public static final int REQUEST_CROP = 0x0C40;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    static final String EXTRA_INPUT = "com.yalantis.ucrop.Input";
    static final String EXTRA_OUTPUT = "com.yalantis.ucrop.Output";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    static final String EXTRA_GESTURES = "com.yalantis.ucrop.Gestures";

    private final Uri source;
    private final Uri destination;
    private Options options = new Options();

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    /**
     * @param source      the image to crop
     * @param destination where the cropped image is written
     */
    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        this.options = options;
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(getIntent(activity), REQUEST_CROP);
    }

    /**
     * The result goes to the fragment's onActivityResult.
     */
    public void start(Activity activity, Fragment fragment) {
        fragment.startActivityForResult(getIntent(activity), REQUEST_CROP);
    }

    private Intent getIntent(Activity activity) {
        return new Intent(activity, UCropActivity.class)
                .putExtra(EXTRA_INPUT, source)
                .putExtra(EXTRA_OUTPUT, destination)
                .putExtra(EXTRA_GESTURES, options.allowedGestures);
    }

    /**
     * @return the cropped image of a successful crop's result, else null
     */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT);
    }

    /**
     * @return why a crop failed (result code RESULT_ERROR), else null
     */
    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static final class Options {
        /** Gesture flag: the user may scale (zoom into) the image. */
        static final int SCALE = 1;

        int[] allowedGestures = {SCALE, SCALE, SCALE};

        /**
         * Gestures the user may use on each of the crop page's three tabs (scale, rotate, aspect
         * ratio). This stand-in has one page: scaling is offered when any tab allows it.
         */
        public void setAllowedGestures(int tabScale, int tabRotate, int tabAspectRatio) {
            allowedGestures = new int[]{tabScale, tabRotate, tabAspectRatio};
        }
    }
}
