/*
 * Keeps playback settings and at most one streaming AudioTrack, built lazily from them by init()
 * or play() and torn down by stop(). configParams only shapes the next track built, setVolume
 * takes effect now and on later tracks, and the write methods block while feeding whichever track
 * exists at that moment.
 */
package com.rentevio.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays PCM through a streaming AudioTrack. The track exists from init() (or play()) until
 * stop(), so a stopped player holds no audio resources and can be played again.
 */
public class PCMPlayer {
    private int sampleRate = 44100;
    private int bitDepth = 16;
    private int channels = 2;
    private float volume = 1f;
    private AudioTrack track;

    public PCMPlayer configParams(int sampleRate, int bitDepth, int channels) {
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
        this.channels = channels;
        return this;
    }

    public synchronized void init() {
        if (track == null) {
            // Any channel count other than 1 becomes stereo and any bit depth other than 8 becomes
            // 16-bit, so the data written must match that layout.
            final int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            final int encoding = bitDepth == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            final int minSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
            // The buffer is twice the larger of the platform minimum and 4096 bytes: a minimum of
            // 3528 gives 7056, a minimum of 1000 gives 8192.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, encoding,
                    Math.max(minSize, 4096) * 2, AudioTrack.MODE_STREAM);
            track.setVolume(volume);
        }
    }

    public synchronized void play() {
        init();
        track.play();
    }

    public synchronized void stop() {
        if (track != null) {
            track.pause();
            track.flush();
            track.release();
            track = null;
        }
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (track != null) {
            track.setVolume(volume);
        }
    }

    // 阻塞直到数据写入 AudioTrack 的缓冲区
    public void write(byte[] data, int offset, int size) {
        // The field is read once without the lock, so the check and the write use the same track;
        // a write while no track exists is dropped without error.
        final AudioTrack t = track;
        if (t != null) {
            t.write(data, offset, size);
        }
    }

    public void write(short[] data) {
        final AudioTrack t = track;
        if (t != null) {
            t.write(data, 0, data.length);
        }
    }
}
