package com.android.grafika;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera lookups and parameter choices for {@link CameraRecord}.
 */
public class CameraUtils {

    private CameraUtils() {
    }

    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    public static boolean hasBackCamera() {
        return hasFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean hasFrontCamera() {
        return hasFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static boolean hasFacing(int facing) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the preview size: the size itself when supported (sizes are compared in landscape, as
     * cameras give them), else the smallest one that covers it, else the largest.
     */
    public static void choosePreviewSize(Camera.Parameters params, int width, int height) {
        final int longSide = Math.max(width, height), shortSide = Math.min(width, height);
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width == longSide && size.height == shortSide) {
                best = size;
                break;
            }
            if (size.width >= longSide && size.height >= shortSide
                    && (best == null || size.width * size.height < best.width * best.height)) {
                best = size;
            }
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        if (best == null) {
            best = largest;
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
    }

    /**
     * Sets the preview frame-rate range (rates in thousandths of frames per second): the fixed
     * range at the desired rate when there is one, else the narrowest range holding it, else the
     * current range. Returns the range's upper rate.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters params, int desiredThousandFps) {
        int[] best = null;
        final List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                final int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                final int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (min == desiredThousandFps && max == desiredThousandFps) {
                    best = range;
                    break;
                }
                if (min <= desiredThousandFps && desiredThousandFps <= max
                        && (best == null || max - min < best[1] - best[0])) {
                    best = range;
                }
            }
        }
        if (best == null) {
            best = new int[2];
            params.getPreviewFpsRange(best);
        } else {
            params.setPreviewFpsRange(best[0], best[1]);
        }
        return best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
    }

    public static boolean isSupportFocusMode(Camera.Parameters params, String mode) {
        final List<String> modes = params.getSupportedFocusModes();
        return modes != null && modes.contains(mode);
    }
}
