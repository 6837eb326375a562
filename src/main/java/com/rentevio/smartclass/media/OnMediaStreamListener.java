package com.rentevio.smartclass.media;

/**
 * Plays the streams MediaEventHandler opens instead of its default player.
 */
public interface OnMediaStreamListener {

    // 主媒体流是否仍使用默认播放器
    boolean onUseDefaultMediaPlayer();

    void onMediaStreamOpened(MediaEventHandler handler, String source, String name);

    void onMediaStreamClosed(MediaEventHandler handler, String source);
}
