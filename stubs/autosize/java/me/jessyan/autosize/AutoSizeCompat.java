package me.jessyan.autosize;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Stand-in for AndroidAutoSize's AutoSizeCompat (see AutoSizeConfig): scales the density of the
 * given Resources so that the screen is as many dp wide as the design says.
 */
public final class AutoSizeCompat {

    private AutoSizeCompat() {
    }

    public static void autoConvertDensityBaseOnWidth(Resources resources, float designWidthInDp) {
        if (designWidthInDp <= 0) {
            return;
        }
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        final float density = metrics.widthPixels / designWidthInDp;
        // text keeps the user's font scale
        metrics.scaledDensity = density * (system.scaledDensity / system.density);
        metrics.density = density;
        metrics.densityDpi = Math.round(density * DisplayMetrics.DENSITY_DEFAULT);
        if (AutoSizeConfig.getInstance().isLog()) {
            Log.d("AutoSize", "width " + metrics.widthPixels + "px / " + designWidthInDp + "dp -> density " + density);
        }
    }
}
