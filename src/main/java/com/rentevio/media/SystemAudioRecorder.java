/*
 * Runs capture and encoding on one background thread: start() launches it once, and stop() clears
 * the flag and joins, so stop() normally returns only after both resources are released. Each pass
 * queues one PCM read into a free encoder input buffer, then drains every ready output buffer to
 * the listener. All listener calls come on that recording thread.
 */
package com.rentevio.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Records what the system plays (the REMOTE_SUBMIX source, open to system apps only) and encodes
 * it to AAC LC on its own thread. The listener gets the output format first, then each AAC frame
 * without header ({@link #copyWithHeader} adds the ADTS header), then the stop.
 */
public class SystemAudioRecorder implements Runnable {
    private static final String TAG = "系统声音录制";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int BIT_RATE = 128 * 1024;

    private final OnStreamListener listener;
    private Thread thread;
    /**
     * Volatile because stop() writes it on the caller's thread while the loop reads it on the
     * recording thread.
     */
    private volatile boolean running;

    public SystemAudioRecorder(OnStreamListener listener) {
        this.listener = listener;
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    public int getChannels() {
        return CHANNELS;
    }

    public synchronized void start() {
        // A second start() while the thread exists does nothing; stop() clears the field, so the
        // recorder can be started again.
        if (thread == null) {
            running = true;
            thread = new Thread(this, TAG);
            thread.start();
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            running = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the field still cleared; running is already
                // false, so the loop ends on its next check.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        AudioRecord record = null;
        MediaCodec codec = null;
        // Set by the format change; it gates both frame delivery and the final onStreamStoped, so
        // a run that fails earlier reports nothing to the listener.
        boolean started = false;
        try {
            final int channelMask = AudioFormat.CHANNEL_IN_STEREO;
            final int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, SAMPLE_RATE, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, minSize * 2);
            final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            // Input size is capped at the same minimum as the pcm array, so one read fits one
            // input buffer.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, minSize);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            record.startRecording();

            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            final byte[] pcm = new byte[minSize];
            byte[] frame = new byte[0];
            while (running) {
                // Waits at most 10 ms for an input slot; output is drained below even when none
                // was free.
                final int in = codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    final ByteBuffer buffer = codec.getInputBuffer(in);
                    buffer.clear();
                    // A negative read result becomes 0, so an empty buffer is queued instead of a
                    // bad size; timestamps come from the monotonic clock at queue time, in
                    // microseconds.
                    final int size = Math.max(0, record.read(pcm, 0, Math.min(pcm.length, buffer.remaining())));
                    buffer.put(pcm, 0, size);
                    codec.queueInputBuffer(in, 0, size, System.nanoTime() / 1000, 0);
                }
                // Timeout 0 polls without waiting and loops until nothing is ready; negative codes
                // other than the format change are skipped.
                for (int out; (out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        started = true;
                        listener.onStreamStarted(this, codec.getOutputFormat());
                    } else if (out >= 0) {
                        // the AudioSpecificConfig buffer is no frame: the ADTS header carries it
                        if (started && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            // The copy buffer only grows and is reused, so the listener must copy
                            // any bytes it keeps before returning.
                            if (frame.length < info.size) {
                                frame = new byte[info.size];
                            }
                            final ByteBuffer buffer = codec.getOutputBuffer(out);
                            buffer.position(info.offset);
                            buffer.get(frame, 0, info.size);
                            listener.onStreamData(this, frame, 0, info.size, info.presentationTimeUs, info.flags);
                        }
                        codec.releaseOutputBuffer(out, false);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "录制系统声音出错", e);
        } finally {
            if (record != null) {
                record.release();
            }
            if (codec != null) {
                codec.release();
            }
            if (started) {
                listener.onStreamStoped(this);
            }
        }
    }

    /**
     * Writes the 7-byte ADTS header (AAC LC, no CRC) and then the frame into target; returns the
     * bytes written, length + 7.
     */
    public int copyWithHeader(byte[] source, int offset, int length, byte[] target) {
        // The header counts itself: a 200-byte frame gives frameLength 207.
        final int frameLength = length + 7;
        final int rate = CodecUtil.sampleRateIndex(SAMPLE_RATE);
        target[0] = (byte) 0xFF;
        target[1] = (byte) 0xF1;
        target[2] = (byte) ((1 << 6) | (rate << 2) | (CHANNELS >> 2));
        // With 2 channels, (2 & 3) << 6 is 128, and 207 >> 11 is 0, the top bits of the 13-bit
        // length spread over bytes 3 to 5.
        target[3] = (byte) (((CHANNELS & 3) << 6) | (frameLength >> 11));
        target[4] = (byte) ((frameLength >> 3) & 0xFF);
        // For 207, byte 4 is (207 >> 3) & 0xFF = 25 and byte 5 is ((207 & 7) << 5) | 0x1F = 255;
        // target needs length + 7 bytes.
        target[5] = (byte) (((frameLength & 7) << 5) | 0x1F);
        target[6] = (byte) 0xFC;
        System.arraycopy(source, offset, target, 7, length);
        return frameLength;
    }

    public interface OnStreamListener {
        void onStreamStarted(SystemAudioRecorder recorder, MediaFormat format);

        void onStreamData(SystemAudioRecorder recorder, byte[] buffer, int offset, int length, long pts, int flags);

        void onStreamStoped(SystemAudioRecorder recorder);
    }
}
