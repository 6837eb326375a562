/*
 * Plays a remote H.264 live stream onto a Surface. start() registers this object as a listener on
 * the connection from App2, sends an open request every 100 ms until a MsgLiveOpen arrives, and
 * starts a worker thread. onMessage builds the decoder from the open reply and queues incoming
 * frames, dropping everything before the first key frame; the worker takes frames from the
 * synchronized list and feeds them to the decoder. The atomic flags are shared by the listener
 * callbacks, the main-looper retry loop and the worker thread, and stop() sets closed, sends a
 * close request and joins the worker, which releases the decoder when it exits.
 */
package com.rentevio.ik.media;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.rentevio.remote.App2;
import com.rentevio.remote.AppResources;
import com.rentevio.remote.Session;
import com.rentevio.ik.msg.MsgLive;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.screen.VideoDecoder;
import com.remote.core.BaseRemoteService;
import com.remote.core.Connection;
import com.remote.core.message.Message;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LivePlayer implements BaseRemoteService.MessageListener, Runnable {

    private static String TAG = "LivePlayer";

    @SuppressWarnings("FieldCanBeLocal")
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 视频解码器
     */
    private VideoDecoder decoder;
    /**
     * 直播会话Id
     */
    private volatile long sessionId;
    /**
     * 通信连接
     */
    private Connection connection;
    /**
     * 负责数据解码和播放的线程
     */
    private Thread thread;

    /**
     * Set only after the decoder has been created and started; it gates frame queuing and the
     * worker loop, and it ends the request retries.
     */
    private final AtomicBoolean opened = new AtomicBoolean(false);
    /**
     * Stays false until a key frame has been queued, so the decoder's first input is a key frame;
     * data frames that arrive before it are discarded.
     */
    private final AtomicBoolean keyFrameReceived = new AtomicBoolean(false);
    /**
     * Ends the worker loop and the request retries; set by stop() and by the first decoder error.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Handoff queue between onMessage, which appends, and the worker thread, which removes index
     * 0; it is synchronized because the two run on different threads, and it has no size limit.
     */
    private final List<Frame> frames = Collections.synchronizedList(new LinkedList<>());

    private Surface surface;

    private int frameRate;

    /**
     * If App2 returns no connection, start() does nothing.
     */
    public LivePlayer(Surface surface) {
        this.surface = surface;
        this.connection = App2.getConnection();
    }

    /**
     * Reschedules itself on the main looper; the chain ends only once opened or closed is set, and
     * while connection is null it keeps rescheduling without sending anything.
     */
    private synchronized void sendLiveRequest() {
        if (closed.get() || opened.get()) {
            return;
        }
        if (connection != null) {
            MsgLive msgLive = new MsgLive();
            msgLive.sessionId = sessionId;
            msgLive.action = 1;
            connection.sendMessage(null, msgLive);
        }
        // 每100毫秒重发一次请求，直到收到开启消息
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendLiveRequest();
            }
        }, 100L);
    }

    /**
     * The closed check keeps repeated decoder failures from stacking toasts; setting closed also
     * ends the worker loop, which then releases the decoder.
     */
    private void showDecoderError() {
        if (closed.get() == false) {
            closed.set(true);
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(App2.getAppContext(), AppResources.StringRes.rentevio__decoder_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 开始桌面传播和观看；
     */
    public synchronized void start() {
        // A second start() while the worker is running is ignored; each run gets a fresh
        // uptime-based sessionId that is carried in its open and close requests.
        if (thread == null && connection != null) {
            sessionId = SystemClock.uptimeMillis();
            // 上一次stop()留下的状态清除，重新开始
            closed.set(false);
            opened.set(false);
            keyFrameReceived.set(false);
            frames.clear();
            // The listener is registered before the first request goes out so the open reply
            // cannot arrive unheard.
            connection.addMessageListener(LivePlayer.this);
            ((Session) connection).setLiveActive(true);
            sendLiveRequest();
            Log.i(TAG, "请求开启远程桌面");

            // 启动视频播放线程
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * 关闭远程桌面；
     */
    public synchronized void stop() {
        // Does nothing if start() never ran or stop() already completed.
        if (thread != null) {
            // 通知解码器线程退出了
            closed.set(true);
            // 关闭远程桌面
            if (connection != null) {
                connection.removeMessageListener(this);
                ((Session) connection).setLiveActive(false);
                MsgLive msgLive = new MsgLive();
                msgLive.sessionId = sessionId;
                // Start sends action 1 with the same sessionId; this sends action 0.
                msgLive.action = 0;
                connection.sendMessage(null, msgLive);
                Log.i(TAG, "请求关闭远程桌面");
            }
            try {
                // Blocks the caller until the worker has left its loop and released the decoder;
                // because stop() is synchronized, start() cannot run in the meantime.
                thread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Clearing the thread lets a later start() begin a new session.
            thread = null;
        }
    }

    @Override
    public void run() {
        // Counts frames fed to the decoder; it is turned into a presentation time below.
        long timestamp = 0L;
        while (closed.get() == false) {
            // Until the decoder exists, the worker polls every 100 ms.
            if (!opened.get()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                continue;
            }
            if (frames.size() > 0) {
                // 处理视频帧
                Frame frame = frames.remove(0);
                // 时间戳单位为微秒
                frame.timestamp = (timestamp++) * 1000000L / Math.round(frameRate);
                try {
                    // 送入数据帧解码
                    while (!frame.done) {
                        // Between input attempts one output buffer is drained, which gives the
                        // decoder room for further input.
                        switch (decoder.queueInput(frame.data, frame.offset, frame.length, frame.timestamp)) {
                            case 0:
                                // 返回0时继续尝试送入
                                break;
                            default:
                                // 默认认为解码施放成功了
                                frame.done = true;
                                break;
                        }
                        // 尝试读取输出缓冲以便解码器完成后面的工作
                        int bufIndex = decoder.dequeueOutput();
                        if (bufIndex >= 0) {
                            decoder.releaseOutput(bufIndex);
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // 需要结束了
                    showDecoderError();
                }
            } else {
                // 尝试读取输出缓冲以便解码器完成后面的工作
                try {
                    int bufIndex = decoder.dequeueOutput();
                    if (bufIndex >= 0) {
                        decoder.releaseOutput(bufIndex);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // 需要结束了
                    showDecoderError();
                }
            }
        }
        // 关闭解码器
        if (decoder != null) {
            try {
                decoder.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            decoder = null;
        }
    }

    @Override
    public boolean onMessage(Connection conn, String source, Message message) {
        // Returns true for the three live message types and false for any other message.
        if (message instanceof MsgLiveOpen) {
            MsgLiveOpen openMsg = (MsgLiveOpen) message;
            // 这里只处理H.264编码
            if (!closed.get() && !opened.get()) {
                // 初始化视频解码器
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, openMsg.width, openMsg.height);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, openMsg.frameRate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, openMsg.bitrate);
                // 帧率大于10时取画面像素数与1MB中的较大值，否则取1MB
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, openMsg.frameRate > 10 ? Math.max(1024 * 1024, openMsg.width * openMsg.height) : 1024 * 1024);
                // 记录帧率
                LivePlayer.this.frameRate = openMsg.frameRate;
                try {
                    decoder = new VideoDecoder(format, surface);
                    decoder.start();
                    // opened is set only after start() succeeds, so the worker and the data path
                    // never see the decoder before it exists.
                    opened.set(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure opened stays false and closed becomes true, which stops the
                    // retries and the worker.
                    showDecoderError();
                }
            }
            return true;
        } else if (message instanceof MsgLiveData) {
            MsgLiveData liveMsg = (MsgLiveData) message;
            if (!closed.get()) {
                if (opened.get()) {
                    Frame frame = new Frame();
                    frame.data = liveMsg.data;
                    frame.offset = 0;
                    frame.length = liveMsg.dataLength;
                    // Placeholder; the worker overwrites it just before decoding.
                    frame.timestamp = -1L;
                    if (keyFrameReceived.get()) {
                        frames.add(frame);
                    } else {
                        if (liveMsg.keyFrame) {
                            frames.add(frame);
                            keyFrameReceived.set(true);
                        }
                    }
                }
            }
            return true;
        } else if (message instanceof MsgLiveClose) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 视频帧
     */
    private static class Frame {
        byte[] data;
        int offset;
        int length;
        long timestamp;
        boolean done;
    }
}
