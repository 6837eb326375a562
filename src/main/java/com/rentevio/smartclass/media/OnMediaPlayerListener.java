package com.rentevio.smartclass.media;

import java.util.List;

/**
 * Takes one stream's video, on the UI thread: first its configuration with the frames cached
 * since the last key frame (SPS/PPS first), then each new frame.
 */
public interface OnMediaPlayerListener {

    void onVideoConfig(String mime, int width, int height, int frameRate, List<byte[]> cacheFrames);

    void onVideoFrame(byte[] data);
}
