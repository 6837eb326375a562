package com.rentevio.media;

import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Looks up the device's codecs.
 */
public final class CodecUtil {

    private CodecUtil() {
    }

    /**
     * The first encoder of the mime type in the codec list, or null when the device has none.
     */
    static MediaCodecInfo findEncoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() && supports(info, mime)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The largest frame any decoder of the video mime type takes: its widest width and the
     * tallest height at that width, the decoder with the largest area winning. Null when the
     * device has no such decoder.
     */
    public static Point getDecoderMaxSize(String mime) {
        Point max = null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !supports(info, mime)) {
                continue;
            }
            MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(mime).getVideoCapabilities();
            if (caps != null) {
                int width = caps.getSupportedWidths().getUpper();
                int height = caps.getSupportedHeightsFor(width).getUpper();
                if (max == null || (long) width * height > (long) max.x * max.y) {
                    max = new Point(width, height);
                }
            }
        }
        return max;
    }

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * The AAC sampling frequency index of the rate (ISO 14496-3), 44100 Hz when it has none.
     */
    static int sampleRateIndex(int sampleRate) {
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                return i;
            }
        }
        return 4;
    }

    private static boolean supports(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }
}
