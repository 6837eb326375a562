/*
 * Wraps a MediaCodec video encoder that takes its frames from an input Surface and hands the
 * encoded output to an OutputListener from its own drain thread. Callers construct it, then call
 * configure, createInputSurface and start in that order, and stop at the end. start spins until
 * the drain thread has cleared the volatile stopped flag; stop sets it again, joins the thread and
 * only then releases the codec. The drain loop makes sure the listener gets onFormatChanged before
 * its first onBuffer, and sleeps so that output never runs ahead of the capped frame rate.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class HVEncoder implements Runnable {
    private MediaCodec codec;
    private OutputListener listener;
    private MediaFormat format;
    private Thread thread;
    /**
     * Starts true so that start can tell when run has begun: run clears it, and stop sets it again
     * to end the loop.
     */
    private volatile boolean stopped = true;
    private final int frameRate;

    // 标准视频大小
    private static int[]
            size4K = {3840, 2160},
            size1080p = {1920, 1080},
            size720p = {1280, 720},
            size480p = {854, 480},
            standardSizes[] = {size4K, size1080p, size720p, size480p};

    public HVEncoder(String mime, int width, int height, int frameRate, int bitRate, OutputListener listener) throws IOException {
        this.listener = listener;
        // Used only for pacing in run; the format below keeps the caller's rate, so a request of
        // 60 paces at 30 but asks the codec for 60.
        this.frameRate = Math.min(frameRate, 30);// 限制最大帧数30

        MediaCodecInfo mci = CodecUtil.findEncoder(mime);
        // With no encoder for the mime type, construction ends here and format and codec stay
        // unset.
        if (mci == null) return;

        // A standard size in either orientation is kept as is, so 854x480 stays even though 854 is
        // not a multiple of 16. Any other size is rounded down to a multiple of 16: 1366x768
        // becomes 1360x768.
        if (!isStandardSize(width, height)) {
            // 调整为16的整数倍
            width &= ~15;
            height &= ~15;
        }

        Log.i("视频编码器", "编码视频大小(" + width + "x" + height + ")");

        format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Key frames every 5 seconds; COLOR_FormatSurface means frames arrive only through
        // createInputSurface.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        int sdkInt = Build.VERSION.SDK_INT;
        format.setInteger(MediaFormat.KEY_STRIDE, width);
        format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, height);

        codec = MediaCodec.createByCodecName(mci.getName());
    }

    private static boolean isStandardSize(int width, int height) {
        for (int[] s : standardSizes) {
            if ((s[0] == width && s[1] == height) || (s[0] == height && s[1] == width))
                return true;
        }
        return false;
    }

    // 将csd数据按sps和pps分成两个数组
    private static byte[][] splitConfigFrames(byte[] configData) {
        // search for the sps/pps headers
        // assuming 4-byte startcodes (00 00 00 01)
        int sps = -1, pps = -1;
        int end = configData.length;
        // Only the first two 4-byte start codes are recorded; any later one stays inside the
        // second array.
        for (int i = 0; i < end; ++i) {
            if (configData[i] == 0 && (i + 3) < end &&
                    configData[i + 1] == 0 && configData[i + 2] == 0 && 1 == configData[i + 3]) {
                if (-1 == sps) {
                    sps = i;
                } else if (-1 == pps) {
                    pps = i;
                }
            }
        }
        byte[][] csds = new byte[2][];
        // Example: 00 00 00 01 67 ... with the next 00 00 00 01 68 ... at index 14 gives csd-0 as
        // bytes 0 to 13 and csd-1 as index 14 to the end. Fewer than two start codes throws, and
        // run's catch then ends the drain loop.
        if (-1 != sps && -1 != pps) {
            csds[0] = new byte[pps - sps];
            System.arraycopy(configData, sps, csds[0], 0, csds[0].length);
            csds[1] = new byte[configData.length - pps];
            System.arraycopy(configData, pps, csds[1], 0, csds[1].length);
        } else {
            throw new RuntimeException("没有sps pps信息");
        }
        return csds;
    }

    private long nowMillis() {
        return System.nanoTime() / 1000000;
    }

    // 配置编码器
    public void configure() {
        Log.d("视频编码器", "Configuring encoder with output format : " + format);
        // Must come before createInputSurface() and start(), since an input surface can only be
        // created on a configured codec that has not started.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    // 获取编码器输入表面
    public Surface createInputSurface() {
        return codec.createInputSurface();
    }

    public void start() {
        if (thread == null) {
            codec.start();
            thread = new Thread(this);
            thread.start();
            // Blocks the caller until run has set stopped to false, so a stop that follows cannot
            // be lost to run clearing the flag afterwards.
            while (stopped) {
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        if (thread != null) {
            // The drain loop sees this flag within one 10 ms dequeue timeout, makes one last
            // dequeue and ends; join waits for it before the codec is released.
            stopped = true;
            try {
                thread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            thread = null;
        }

        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    @Override
    public void run() {
        stopped = false;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Read back from the format, this is the caller's rate, and it sets how often the rate log
        // below is written.
        int expectedFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        boolean inputOutputEOS = false;
        long startTimeMs = nowMillis();
        long numOutputFrames = 0;
        boolean configFramesReady = false;

        MediaFormat configFormat = null;

        while (!inputOutputEOS) {
            try {
                // 外部需要停止编码
                if (stopped) {
                    Log.i("视频编码器", "saw input EOS.");
                    // The current pass still drains one buffer; the loop stops at the next check.
                    inputOutputEOS = true;
                }

                // 从编码器获取数据
                OutputListener listener = this.listener;
                // Waits at most 10000 microseconds, which bounds how long stop waits on the drain
                // thread.
                int outputIndex = codec.dequeueOutputBuffer(info, 10000);

                if (MediaCodec.INFO_TRY_AGAIN_LATER == outputIndex) {
                    // 表示在超时时间内未获取数据
                    // no output available yet
                } else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputIndex) {
                    // 表示输出格式发生了调整，该通知表示调用者应该调用getOutputFormat获取新的输出格式
                    configFormat = codec.getOutputFormat();
                    Log.d("视频编码器", "输出格式已更改为：" + configFormat);
                } else if (outputIndex >= 0) {
                    // Position and limit are set so the listener reads exactly info.size bytes
                    // starting at info.offset.
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    ((Buffer) outputBuffer).position(info.offset);
                    ((Buffer) outputBuffer).limit(info.offset + info.size);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // csd等编码器配置帧
                        Log.i("视频编码器", "BUFFER_FLAG_CODEC_CONFIG");
                        if (listener != null) {
                            // No INFO_OUTPUT_FORMAT_CHANGED came first, so a format is built from
                            // the input size and mime, with csd-0 and csd-1 split out of this
                            // config buffer. Otherwise the codec's output format is used as it is.
                            if (configFormat == null) {
                                configFormat = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME),
                                        format.getInteger(MediaFormat.KEY_WIDTH),
                                        format.getInteger(MediaFormat.KEY_HEIGHT));
                                byte[] csds = new byte[info.size];
                                outputBuffer.get(csds);
                                byte[][] configFrames = splitConfigFrames(csds);
                                configFormat.setByteBuffer("csd-0", ByteBuffer.wrap(configFrames[0]));
                                configFramesReady = true;
                                configFormat.setByteBuffer("csd-1", ByteBuffer.wrap(configFrames[1]));
                            } else {
                                configFramesReady = true;
                            }
                            // format maybe don't contains frame-rate
                            // and this matters to us
                            if (!configFormat.containsKey(MediaFormat.KEY_FRAME_RATE))
                                configFormat.setInteger(MediaFormat.KEY_FRAME_RATE, format.getInteger(MediaFormat.KEY_FRAME_RATE));
                            // same for bit-rate
                            if (!configFormat.containsKey(MediaFormat.KEY_BIT_RATE))
                                configFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
                            // The config buffer itself never reaches onBuffer; the listener gets
                            // it only inside this format.
                            listener.onFormatChanged(configFormat);
                        } else {
                            configFramesReady = true;
                        }
                    } else {
                        // A frame came before any config buffer: a format is still sent first,
                        // holding whatever the codec reported, so the listener never gets data
                        // before a format.
                        if (!configFramesReady) {
                            // 因为视频播放更依赖csd等数据，所以这些数据一定要先发送
                            // 这里保证在第一次发送视频帧数据前一定要先发送配置数据
                            if (listener != null) {
                                if (configFormat == null) {
                                    configFormat = MediaFormat.createVideoFormat(
                                            format.getString(MediaFormat.KEY_MIME),
                                            format.getInteger(MediaFormat.KEY_WIDTH),
                                            format.getInteger(MediaFormat.KEY_HEIGHT));
                                }
                                // format maybe don't contains frame-rate
                                // and this matters to us
                                if (!configFormat.containsKey(MediaFormat.KEY_FRAME_RATE))
                                    configFormat.setInteger(MediaFormat.KEY_FRAME_RATE, format.getInteger(MediaFormat.KEY_FRAME_RATE));
                                // same for bit-rate
                                if (!configFormat.containsKey(MediaFormat.KEY_BIT_RATE))
                                    configFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
                                listener.onFormatChanged(configFormat);
                            }
                            configFramesReady = true;
                        }
                        // 真正编码好的数据
                        if (listener != null)
                            listener.onBuffer(outputBuffer, info);

                        // With 30 fps expected, the actual rate is logged every 90 frames,
                        // measured from when the loop started.
                        numOutputFrames++;
                        // seconds, more or less
                        if (0 == (numOutputFrames % (expectedFrameRate * 3))) {
                            float actualFrameRate =
                                    numOutputFrames * 1000.0f / (nowMillis() - startTimeMs);
                            Log.d("视频编码器", " numOutputFrames " + numOutputFrames +
                                    " actualFrameRate " + actualFrameRate);
                        }
                        // 数据发得太快，缦下来
                        long actualMillis = nowMillis() - startTimeMs;
                        // Example at 30 fps: the 60th frame is due at 2000 ms; if only 1500 ms
                        // have passed, the thread sleeps 500 ms, which also holds back the codec's
                        // next buffers.
                        long expectMillis = numOutputFrames * 1000 / this.frameRate;
                        if (expectMillis > actualMillis) {
                            try {
                                Thread.sleep(expectMillis - actualMillis); // milliseconds
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // The buffer goes back to the codec here, so a listener has to copy or consume
                    // the data during onBuffer.
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.w("视频编码器", "reached end of stream unexpectedly");
                        break;      // out of while
                    }
                } else {
                    Log.w("视频编码器", "unexpected result from encoder.dequeueOutputBuffer: " + outputIndex);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure, including a config buffer with no SPS and PPS, ends the drain
                // thread; stop can still join it and release the codec.
                break;// out of while
            }
        }
    }

    /**
     * Both callbacks run on the drain thread, onFormatChanged always before the first onBuffer.
     */
    public interface OutputListener {
        // 视频编码格式
        void onFormatChanged(MediaFormat format);

        // 编码好的视频数据
        void onBuffer(ByteBuffer data, MediaCodec.BufferInfo info);
    }
}
