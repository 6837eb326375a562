/*
 * Builds one MediaCodec AAC decoder on the first decode call, then feeds every later frame through
 * it. Each decoded PCM chunk goes to a PCMPlayer set up in the constructor. decode and stop are
 * synchronized, so stop cannot release the decoder in the middle of a frame. After stop, the next
 * decode builds a fresh decoder. Any decoding error is logged and that frame is dropped.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes AAC frames with MediaCodec and plays the PCM through a {@link PCMPlayer}. Frames with an
 * ADTS header (as {@link SystemAudioRecorder} sends them) and raw frames are both taken: the
 * first frame decides how the decoder is configured.
 */
public class AACPlayer {
    private static final String TAG = "AACPlayer";

    private final int sampleRate, channels;
    private final PCMPlayer output;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private byte[] pcm = new byte[0];

    public AACPlayer(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // The player is configured for 16 bits per sample at the stream's own rate and channel
        // count.
        this.output = new PCMPlayer().configParams(sampleRate, 16, channels);
    }

    public void play() {
        output.play();
    }

    public synchronized void stop() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        output.stop();
    }

    public void setVolume(float volume) {
        output.setVolume(volume);
    }

    public synchronized void decode(byte[] frame) {
        try {
            if (decoder == null) {
                // An ADTS header starts with 12 one-bits: the first byte is 0xFF and the high
                // nibble of the second byte is 0xF. A frame shorter than two bytes throws here and
                // is logged by the catch below.
                decoder = createDecoder((frame[0] & 0xFF) == 0xFF && (frame[1] & 0xF0) == 0xF0);
            }
            // Waits up to 10 ms (10000 µs) for an input slot. If none frees up, the frame is
            // dropped, but output is still drained.
            final int in = decoder.dequeueInputBuffer(10000);
            if (in >= 0) {
                final ByteBuffer buffer = decoder.getInputBuffer(in);
                buffer.clear();
                buffer.put(frame);
                decoder.queueInputBuffer(in, 0, frame.length, 0, 0);
            }
            // Drains without waiting until the codec has nothing ready. Negative codes, such as a
            // format change, are passed over.
            for (int out; (out = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                if (out >= 0) {
                    // The PCM array only grows, so a steady stream keeps reusing one array.
                    if (pcm.length < info.size) {
                        pcm = new byte[info.size];
                    }
                    final ByteBuffer buffer = decoder.getOutputBuffer(out);
                    buffer.position(info.offset);
                    buffer.get(pcm, 0, info.size);
                    decoder.releaseOutputBuffer(out, false);
                    output.write(pcm, 0, info.size);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "音频解码出错", e);
        }
    }

    private MediaCodec createDecoder(boolean adts) throws IOException {
        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        if (adts) {
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        } else {
            // AudioSpecificConfig: AAC LC (2), sample rate index, channel configuration
            final int config = (2 << 11) | (CodecUtil.sampleRateIndex(sampleRate) << 7) | (channels << 3);
            // Example for 44100 Hz stereo: the index is 4, so config = 0x1000 | 0x200 | 0x10 =
            // 0x1210, which gives the bytes 0x12 and 0x10.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
        }
        final MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, 0);
        codec.start();
        return codec;
    }
}
