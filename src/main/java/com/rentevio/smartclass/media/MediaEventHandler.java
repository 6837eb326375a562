/*
 * Receives screen-sharing video and audio from remote devices, both as network messages and as
 * AirPlay callbacks, and keeps one MediaStream per source key in the streams map. It passes the
 * video frames and audio buffers of those streams to the registered listeners and audio players.
 * The message handlers and AirPlay callbacks post their work through runOnUiThread before they
 * read or change the streams, audios and delayTasks maps. Up to getMaxSupportStreamCount streams
 * can play at once. One of them may be primary: a stream from the server device or one tagged
 * fullscreen. The primary stream is shown either by the default MediaPlayerActivity or by a
 * primary listener that declines that player. Audio players are kept in their own map so they can
 * arrive before or after their video stream, and AirPlay stops are delayed by 500 ms so that a
 * quick restart keeps the existing stream.
 */
package com.rentevio.smartclass.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaFormat;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rentevio.media.AACPlayer;
import com.rentevio.media.CodecUtil;
import com.rentevio.media.PCMPlayer;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.miracast.MiracastEventHandler;
import com.rentevio.smartclass.msg2.Capability;
import com.rentevio.smartclass.msg2.MsgMediaDataA;
import com.rentevio.smartclass.msg2.MsgMediaDataV;
import com.rentevio.smartclass.msg2.MsgMediaPlayerClosed;
import com.rentevio.smartclass.msg2.MsgMediaStart;
import com.rentevio.smartclass.msg2.MsgMediaStop;
import com.rentevio.smartclass.msg2.MsgNotifyDisconnect;
import com.rentevio.smartclass.msg2.MsgRequestMiracast;
import com.rentevio.smartclass.msg2.MsgResponseMiracast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 流媒体播放器
 */
public class MediaEventHandler extends EventHandler {
    // 默认流媒体播放器已打开
    public static final String ACTION_DEFAULT_MEDIA_PLAYER_OPENED = "com.rentevio.smartclass.Action.MediaPlayer.Opened";
    // 默认流媒体播放器已关闭
    public static final String ACTION_DEFAULT_MEDIA_PLAYER_CLOSED = "com.rentevio.smartclass.Action.MediaPlayer.Closed";

    /**
     * When true, onAirplayStop schedules the teardown through runTaskDelayed instead of running it
     * at once, so onAirplayStart for the same source can cancel it.
     */
    private static final boolean ENABLE_AIRPLAY_TEARDOWN_DELAY = true;
    private static final String TAG = "流媒体播放器";

    /**
     * Stays null until onSetup has run; until then getRecommendVideoSize falls back to 720P.
     */
    private SharedPreferences sp;
    /**
     * Holds the ordinal of a Capability value, so reading it back depends on the enum keeping its
     * current order.
     */
    private static final String KEY_MAX_VIDEO_SIZE = "media_player_capability_v3";

    @Override
    protected void onSetup(Context context) {
        super.onSetup(context);
        // 解码器最大分辨率
        // 从SharedPreferences中读取缓存数据
        if (this.sp == null) {
            // The sp == null guard means the decoder probe is started at most once per instance,
            // even if onSetup is called again.
            this.sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (!this.sp.contains(KEY_MAX_VIDEO_SIZE)) {
                // The probe runs on a separate thread, and only when nothing is cached yet.
                // Because the result is written with apply, callers may see the fallback until the
                // thread finishes.
                new Thread() {
                    @Override
                    public void run() {
                        Point size = CodecUtil.getDecoderMaxSize(MediaFormat.MIMETYPE_VIDEO_AVC);
                        if (size != null) {
                            final Capability _size;
                            // Both dimensions must reach a tier. For example, 4096x2160 gives
                            // Standard_4K, 2560x1440 gives Standard_1080P, and 1280x1080 gives
                            // Standard_720P.
                            if (size.x >= 7680 && size.y >= 4320) {
                                _size = Capability.Standard_8K;
                            } else if (size.x >= 3840 && size.y >= 2160) {
                                _size = Capability.Standard_4K;
                            } else if (size.x >= 1920 && size.y >= 1080) {
                                _size = Capability.Standard_1080P;
                            } else {
                                _size = Capability.Standard_720P;
                            }
                            MediaEventHandler.this.sp.edit()
                                    .putInt(KEY_MAX_VIDEO_SIZE, _size.ordinal())
                                    .apply();
                        } else {
                            Log.e(TAG, "获取解码器信息出错");
                        }
                    }
                }.start();
            }
        }
    }

    // 获取推荐投屏分辨率
    private Capability getRecommendVideoSize() {
        // The fallback applies when sp is not set yet or when the probe has not stored a value,
        // either because it is still running or because it failed.
        if (this.sp != null) {
            final int ordinal = this.sp.getInt(KEY_MAX_VIDEO_SIZE, -1);
            if (ordinal >= 0) {
                // The stored ordinal is used directly as an index into values(), so it must be an
                // ordinal written by onSetup.
                final Capability capability = Capability.values()[ordinal];
                if (capability == Capability.Standard_8K) {
                    Log.i(TAG, "视频解码最大限制为 8K");
                } else if (capability == Capability.Standard_4K) {
                    Log.i(TAG, "视频解码最大限制为 4K");
                } else if (capability == Capability.Standard_1080P) {
                    Log.i(TAG, "视频解码最大限制为 1080P");
                } else if (capability == Capability.Standard_720P) {
                    Log.i(TAG, "视频解码最大限制为 720P");
                }
                return capability;
            }
        }
        Log.w(TAG, "兼容模式，视频解码限制为 1280x720");
        return Capability.Standard_720P;
    }

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg) {
        // Every media message turns its sender and session into the source key that is used for
        // streams and audios, then does its work on the UI thread.
        if (msg instanceof MsgMediaStart) {
            final MsgMediaStart m = (MsgMediaStart) msg;
            // 源数据设备
            final String from = m.getDataFlow().getSource();
            final String source = "live://" + from + "/" + m.session;
            final boolean isFromServer = from.equals(remoteControl.getServerDeviceId());
            // String.valueOf turns a null tag into the text null, so an absent tag simply does not
            // count as fullscreen.
            final boolean isFullScreen = "fullscreen".equals(String.valueOf(m.tag));
            final String name = isFromServer ? null : m.name;
            // Example: when a server stream is already primary, a second server or fullscreen
            // start with a new source is refused. A start that repeats an existing source is not
            // refused here, and setupMediaStream leaves that stream unchanged.
            runOnUiThread(() -> {
                // 已有主媒体流时，新的主媒体流与超出数量的一样被拒绝
                final boolean primaryTaken = (isFromServer | isFullScreen) && primaryMediaSource != null && !streams.containsKey(source);
                // 判断当前播放数量
                if (streams.size() < getMaxSupportStreamCount() && !primaryTaken) {
                    final MsgMediaStart.VideoInfo v = m.video;
                    // Only the codec value h265 selects HEVC; every other value, including null,
                    // falls back to AVC.
                    final String mime = "h265".equals(v.codec) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
                    // Server and fullscreen streams are passed as primary. Streams from messages
                    // are never marked as AirPlay, so their audio is released together with the
                    // stream.
                    setupMediaStream(source, name, mime, v.width, v.height, v.frameRate, isFromServer | isFullScreen, false);

                    final MsgMediaStart.AudioInfo a = m.audio;
                    if (a != null) {
                        // The stream already exists at this point and is playing, so
                        // setAudioPlayer starts this AAC player at once.
                        AACPlayer player = new AACPlayer(a.sampleRate, a.channels);
                        setupAudioPlayer(source, new AudioPlayer(player, a.codec, true));
                    }
                } else {
                    Log.w(TAG, primaryTaken ? "当前设备正在播放主媒体流，请稍后再试" : "当前设备已达最大媒体播放数量限制，请稍后再试");
                    // A refusal is reported back to the sending device as a player-closed message
                    // carrying the same session.
                    MsgMediaPlayerClosed mpc = new MsgMediaPlayerClosed();
                    mpc.session = m.session;
                    sendMsgToTarget(mpc, m.getDataFlow().getSource());
                }
            });
            return true;
        } else if (msg instanceof MsgMediaDataV) {
            MsgMediaDataV m = (MsgMediaDataV) msg;
            String source = "live://" + m.getDataFlow().getSource() + "/" + m.session;
            // Message video carries an explicit keyframe flag; AirPlay video has to be scanned for
            // its NAL type instead.
            runOnUiThread(() -> notifyVideoData(source, m.data, m.keyFrame));
            return true;
        } else if (msg instanceof MsgMediaDataA) {
            MsgMediaDataA m = (MsgMediaDataA) msg;
            String source = "live://" + m.getDataFlow().getSource() + "/" + m.session;
            runOnUiThread(() -> notifyAudioData(source, m.data));
            return true;
        } else if (msg instanceof MsgMediaStop) {
            MsgMediaStop m = (MsgMediaStop) msg;
            String source = "live://" + m.getDataFlow().getSource() + "/" + m.session;
            runOnUiThread(() -> teardownMediaStream(source));
            return true;
        } else if (msg instanceof MsgRequestMiracast) {
            MsgRequestMiracast m = (MsgRequestMiracast) msg;
            // 来源
            final String from = m.getDataFlow().getSource();
            runOnUiThread(() -> onRequestMiracast(from));
            return true;
        } else if (msg instanceof MsgNotifyDisconnect) {
            MsgNotifyDisconnect m = (MsgNotifyDisconnect) msg;
            runOnUiThread(() -> onDeviceDisconnect(m.devId));
        }
        return false;
    }

    @Override
    public void offline(Context context, IRemoteControl remoteControl) {
        // 清除所有流媒体播放
        clearStreams();
        super.offline(context, remoteControl);
    }

    @Override
    protected void onTeardown() {
        // 清除所有流媒体播放
        clearStreams();
        // The streams are cleared before the AirPlay service is stopped.
        stopAirplayServer();
        super.onTeardown();
    }

    /**
     * Permission is granted only when a slot is free, the requesting device has no stream already,
     * and no primary stream is active. A reply is sent in every case.
     */
    private void onRequestMiracast(String from) {
        Log.i(TAG, String.format("%s请求投屏", from));
        boolean allow = false;
        if (streams.size() < getMaxSupportStreamCount()) {
            boolean contains = false;
            for (MediaStream stream : streams.values()) {
                if (from.equals(stream.from)) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                Log.e(TAG, "内部错误，已经有来自客户端的媒体流正在播放");
            } else {
                if (primaryMediaSource == null) {
                    Log.i(TAG, String.format("等待%s投屏...", from));
                    allow = true;
                } else {
                    Log.e(TAG, "当前设备正在播放来自服务端的媒体流，请稍后再试");
                }
            }
        } else {
            Log.w(TAG, "当前设备已达最大媒体播放数量限制，请稍后再试");
        }

        MsgResponseMiracast m = new MsgResponseMiracast();
        // The offered capability is always 1080P with a standard resolution, whatever the decoder
        // probe found.
        m.useCapability = Capability.Standard_1080P.ordinal();
        m.useStandardResolution = true;
        if (allow) {
            // An errorCode of 0 grants the request and -1 refuses it; the log above records which
            // rule refused it.
            m.errorCode = 0;
        } else {
            m.errorCode = -1;
        }
        sendMsgToTarget(m, from);
    }

    /**
     * 断开连接
     *
     * @param from 来源设备ID
     */
    private void onDeviceDisconnect(String from) {
        // 断开连接
        List<MediaStream> streamToClose = new ArrayList<>(4);
        // Matching streams are gathered first because teardownMediaStream(String) removes entries
        // from streams, which must not happen while streams.values() is being iterated.
        for (MediaStream stream : streams.values()) {
            if (from.equals(stream.from)) {
                streamToClose.add(stream);
            }
        }
        if (streamToClose.size() == 0) {
            return;
        }
        Log.w(TAG, String.format("%s断开连接，强制结束投屏", from));
        for (MediaStream stream : streamToClose) {
            teardownMediaStream(stream.source);
        }
    }

    /**
     * Per-source playback state. The synchronized methods guard the audio player and the frame
     * cache; from, session and the video format are fixed at construction.
     */
    private static final class MediaStream {
        private final String source, from, name;
        private final boolean fromAirplay;
        private OnMediaPlayerListener listener;
        private AudioPlayer aPlayer;
        private float volume = 0f;

        private final String mime;
        private final int width, height, frameRate;
        /**
         * The SPS frame from notifyFirstFrame. It is put back at the head of the cache on every
         * keyframe so a decoder can be configured from the cache alone.
         */
        private byte[] firstFrame;
        private final long session;

        /**
         * Non-null exactly while the stream is playing. It holds the frames since the last
         * keyframe so that a listener attached later can be brought up to date.
         */
        private List<byte[]> cacheFrames;

        MediaStream(String source, String name, String mime, int width, int height, int frameRate, boolean fromAirplay) {
            this.source = source;
            this.name = name;
            this.mime = mime;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.fromAirplay = fromAirplay;
            if (source.startsWith("live://")) {
                Uri uri = Uri.parse(source);
                String sp = uri.getLastPathSegment();
                this.session = sp != null ? Long.parseLong(sp) : 0;
                this.from = uri.getHost();
            } else {
                this.session = 0;
                this.from = source;
            }
        }

        /**
         * A new listener receives the whole cache through onVideoConfig right away, so it can
         * start decoding from the last keyframe instead of waiting for the next one.
         */
        void setListener(OnMediaPlayerListener listener) {
            if (this.listener != listener) {
                this.listener = listener;
                if (listener != null && cacheFrames != null) {
                    listener.onVideoConfig(mime, width, height, frameRate, cacheFrames);
                }
            }
        }

        // 在UI线程调用
        private synchronized void setAudioPlayer(AudioPlayer player) {
            // The old player is only stopped here, not released; releasing it is left to the owner
            // of the audios map.
            if (this.aPlayer != player) {
                if (this.aPlayer != null) {
                    this.aPlayer.stopPlayback();
                }
                this.aPlayer = player;
                if (this.aPlayer != null) {
                    this.aPlayer.setVolume(volume);
                    // A player attached before notifyMediaStart stays idle until notifyMediaStart
                    // starts it.
                    if (isPlaying()) {
                        this.aPlayer.start();
                    }
                }
            }
        }

        private synchronized void setAudioVolume(float vol) {
            this.volume = vol;
            if (this.aPlayer != null) {
                this.aPlayer.setVolume(vol);
            }
        }

        private boolean isPlaying() {
            return cacheFrames != null;
        }

        /**
         * Creating the cache is what marks the stream as playing; notifyMediaData drops every
         * frame until this has been called.
         */
        private synchronized void notifyMediaStart() {
            if (cacheFrames == null) {
                cacheFrames = new LinkedList<>();
            }
            if (aPlayer != null) {
                aPlayer.start();
            }
        }

        /**
         * The frame is passed as a keyframe first, which resets the cache, and only then stored as
         * firstFrame for later keyframes.
         */
        private synchronized void notifyFirstFrame(byte[] firstFrame) {
            notifyMediaData(firstFrame, true);
            this.firstFrame = firstFrame;
        }

        private synchronized void notifyMediaData(byte[] data, boolean keyFrame) {
            if (cacheFrames != null) {
                // A keyframe discards older frames, so the cache never grows beyond one group of
                // pictures plus the configuration frame.
                if (keyFrame) {
                    cacheFrames.clear();
                    if (firstFrame != null) {
                        cacheFrames.add(firstFrame);
                    }
                }
                cacheFrames.add(data);
                if (listener != null && cacheFrames.size() > 0) {
                    listener.onVideoFrame(data);
                }
            }
        }

        private synchronized void notifyAudioData(short[] buf) {
            if (aPlayer != null) {
                aPlayer.feedBuffer(buf);
            }
        }

        private synchronized void notifyAudioData(byte[] buf) {
            if (aPlayer != null) {
                aPlayer.feedBuffer(buf);
            }
        }

        /**
         * Dropping the listener and cache stops frame delivery. The audio player is only stopped
         * here; releasing it is left to teardownMediaStream and teardownAudioPlayer.
         */
        private synchronized void notifyMediaStop() {
            this.listener = null;
            if (cacheFrames != null) {
                cacheFrames.clear();
                cacheFrames = null;
            }
            if (aPlayer != null) {
                aPlayer.stopPlayback();
                aPlayer = null;
            }
        }
    }

    /**
     * 获取最大同时播放媒体流数量
     */
    public static int getMaxSupportStreamCount() {
        return MAX_STREAMS;
    }

    /**
     * 设置最大同时播放媒体流数量
     */
    public static void setMaxSupportStreamCount(int value) {
        // MAX_STREAMS is static, so the new limit applies to every instance, but only at the next
        // start or request check; streams that are already playing are not closed.
        MAX_STREAMS = value;
    }

    /**
     * Listeners for non-primary streams; each of them is told when such a stream opens or closes.
     */
    private final List<OnMediaStreamListener> mediaStreamListeners = new ArrayList<>(4);
    /**
     * When set and it returns false from onUseDefaultMediaPlayer, this listener shows the primary
     * stream instead of MediaPlayerActivity.
     */
    private OnMediaStreamListener primaryMediaStreamListener;

    /**
     * Counts every stream, the primary one included. The default of 2 allows one primary stream
     * plus one client stream.
     */
    private static int MAX_STREAMS = 2;
    /**
     * Source key of the primary stream, or null. setupMediaStream sets it and teardownMediaStream
     * or clearStreams reset it.
     */
    private String primaryMediaSource;
    /**
     * Pending delayed tasks by source key, so a later call can remove the task from the UI
     * handler.
     */
    private final HashMap<String, Runnable> delayTasks = new HashMap<>();
    private final Map<String, MediaStream> streams = new HashMap<>();
    /**
     * Kept apart from streams, so an AirPlay audio setup can arrive before its video and AirPlay
     * audio outlives a stream teardown until teardownAudioPlayer runs.
     */
    private final Map<String, AudioPlayer> audios = new HashMap<>();

    /**
     * Example: with a primary stream and one client stream, the count is 1.
     */
    public int getClientStreamCount() {
        int count = 0;
        for (MediaStream stream : streams.values()) {
            if (!stream.source.equals(primaryMediaSource)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * 客户端的流媒体列表
     */
    public IMediaInfo[] getClientStreams() {
        final List<IMediaInfo> clientStreams = new ArrayList<>();
        for (MediaStream stream : streams.values()) {
            if (!stream.source.equals(primaryMediaSource)) {
                clientStreams.add(getMediaInfo(stream.source));
            }
        }
        IMediaInfo[] infoShots = new IMediaInfo[clientStreams.size()];
        clientStreams.toArray(infoShots);
        return infoShots;
    }

    public void addOnMediaStreamListener(OnMediaStreamListener listener) {
        // A duplicate registration is ignored, so a listener is never called twice for one event.
        if (mediaStreamListeners.contains(listener)) {
            return;
        }
        mediaStreamListeners.add(listener);
    }

    public void removeOnMediaStreamListener(OnMediaStreamListener listener) {
        mediaStreamListeners.remove(listener);
    }

    public void setOnMediaPlayerListener(String source, OnMediaPlayerListener listener) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.setListener(listener);
        }
    }

    public void setMediaVolume(String source, float vol) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.setAudioVolume(vol);
            Log.i(TAG, "设置媒体音量，" + "source=" + source + "\n" + "vol=" + vol);
        }
    }

    /**
     * 用户主动关闭媒体流，并通知来源设备
     */
    public void clearMediaFromUser(String source) {
        // 确保在UI线程中调用
        runOnUiThread(() -> {
            // The stream is fetched before teardown because teardown removes it from the map, and
            // the reply needs its session and sender.
            final MediaStream stream = streams.get(source);
            if (teardownMediaStream(source) && stream != null) {
                Log.i(TAG, "用户主动关闭媒体流，source=" + source);
                MsgMediaPlayerClosed message = new MsgMediaPlayerClosed();
                message.session = stream.session;
                sendMsgToTarget(message, stream.from);
            }
        });
    }

    public IMediaInfo getMediaInfo(String source) {
        final MediaStream stream = streams.get(source);
        if (stream != null) {
            // The returned view holds the MediaStream object itself, so it keeps giving that
            // stream's values after the stream has been torn down.
            return new IMediaInfo() {
                @Override
                public String getSource() {
                    return stream.source;
                }

                @Override
                public String getName() {
                    return stream.name;
                }

                @Override
                public boolean isFromAirplay() {
                    return stream.fromAirplay;
                }

                @Override
                public boolean isFromServer() {
                    IRemoteControl rc = getRemoteControl();
                    // This is a substring test against the whole source key, so it also matches
                    // when the server id appears anywhere in a key.
                    return rc != null && stream.source.contains(rc.getServerDeviceId());
                }
            };
        }
        return null;
    }

    /**
     * 启动投屏服务
     */
    public void startAirplayServer() {
        stopAirplayServer();
    }

    /**
     * 关闭投屏服务
     */
    public void stopAirplayServer() {
    }

    public void setPrimaryMediaStreamListener(OnMediaStreamListener l) {
        this.primaryMediaStreamListener = l;
        // 投屏回调
        getUiHandler().post(() -> {
            if (l != null && !l.onUseDefaultMediaPlayer()) {
                // 先关闭默认的播放器
                if (isMediaPlayerOpened()) {
                    // The default player is closed before the listener is handed the current
                    // primary stream, so the primary stream is never shown in both places.
                    closeMediaPlayer();
                }
                // 打开流的播放
                if (primaryMediaSource != null) {
                    final MediaStream stream = streams.get(primaryMediaSource);
                    if (stream != null) {
                        l.onMediaStreamOpened(this, stream.source, stream.name);
                    }
                }
            }
        });
    }

    /**
     * 通知MiracastEventHandler，主媒体流即将开始播放
     */
    private void notifyPrimaryMediaWillStart() {
        final IRemoteControl rc = getRemoteControl();
        if (rc != null) {
            // handler is used without a null check, so a MiracastEventHandler must be registered
            // whenever a primary stream can start.
            final MiracastEventHandler handler = rc.findEventHandler(MiracastEventHandler.class);
            handler.onPrimaryMediaWillStart();
        }
    }

    /**
     * 开始播放
     */
    private void setupMediaStream(String source, String name, String mime, int width, int height, int frameRate,
                                  boolean isPrimary, boolean fromAirplay) {
        Log.i(TAG, String.format("开始播放source=%s, %dx%d frameRate=%d", source, width, height, frameRate));
        // A non-positive frame rate is replaced by 25 so that listeners always get a usable value.
        if (frameRate <= 0) {
            Log.e(TAG, "无效的帧率，frameRate=" + frameRate);
            frameRate = 25;
        }
        MediaStream stream = streams.get(source);
        // A start for a source that already has a stream changes nothing, neither its format nor
        // its listeners.
        if (stream == null) {
            stream = new MediaStream(source, name, mime, width, height, frameRate, fromAirplay);
            stream.notifyMediaStart();
            streams.put(source, stream);
            // 是否有音频
            AudioPlayer aPlayer = audios.get(source);
            // Attaches an audio player that arrived before the video; a released player is
            // skipped.
            if (aPlayer != null && !aPlayer.isReleased()) {
                stream.setAudioPlayer(aPlayer);
            }
            if (isPrimary) {
                // The primary guard in onHandleMessage keeps this from being reached through
                // messages, and AirPlay never passes isPrimary.
                if (primaryMediaSource != null) {
                    throw new RuntimeException("内部错误，当前设备正在播放来自服务端的媒体流，source=" + primaryMediaSource);
                }
                primaryMediaSource = source;
                // 通知Miracast Event Handler一下
                notifyPrimaryMediaWillStart();
                // 未设置监听器或监听器要求使用默认播放器时，打开默认投屏播放器
                if (primaryMediaStreamListener != null && !primaryMediaStreamListener.onUseDefaultMediaPlayer()) {
                    primaryMediaStreamListener.onMediaStreamOpened(this, source, name);
                } else {
                    openMediaPlayer(source);
                }
            } else if (mediaStreamListeners.size() > 0) {
                for (OnMediaStreamListener l : mediaStreamListeners) {
                    l.onMediaStreamOpened(this, source, name);
                }
            } else {
                Log.e(TAG, "没有设置播放设备");
            }
        }
    }

    private void notifyVideoData(String source, byte[] buf) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            // AirPlay video is classified by its NAL unit type: 7 is an H.264 SPS and 5 is an IDR
            // slice.
            final int type = naluType(buf);
            if (type == 0x07) {
                // sps／pps data
                stream.notifyFirstFrame(buf);
            } else {
                stream.notifyMediaData(buf, type == 0x05);
            }
        }
    }

    private void notifyVideoData(String source, byte[] buf, boolean keyFrame) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.notifyMediaData(buf, keyFrame);
        }
    }

    private void notifyAudioData(String source, byte[] buf) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.notifyAudioData(buf);
        }
    }

    private void notifyAudioData(String source, short[] buf) {
        MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.notifyAudioData(buf);
        }
    }

    private boolean teardownMediaStream(String source) {
        // Returns false when the source is unknown, so clearMediaFromUser sends no close message
        // for a stream that is already gone.
        final MediaStream stream = streams.remove(source);
        return teardownMediaStream(stream);
    }

    /**
     * This overload never touches the streams map, which lets clearStreams iterate the map while
     * tearing each stream down.
     */
    private boolean teardownMediaStream(MediaStream stream) {
        if (stream != null) {
            final String source = stream.source;
            Log.i(TAG, String.format("结束播放source=%s", source));
            // 结束播放
            stream.notifyMediaStop();
            // 直播流的音频播放器随流一起释放，AirPlay的音频由teardownAudioPlayer释放
            if (!stream.fromAirplay) {
                final AudioPlayer aPlayer = audios.remove(source);
                if (aPlayer != null) {
                    aPlayer.release();
                }
            }
            // The primary stream is reported either by closing the default player or by notifying
            // the primary listener, never both; client streams go to every stream listener.
            if (primaryMediaSource != null && primaryMediaSource.equals(source)) {
                primaryMediaSource = null;
                if (isMediaPlayerOpened()) {
                    closeMediaPlayer();
                } else if (primaryMediaStreamListener != null) {
                    primaryMediaStreamListener.onMediaStreamClosed(this, source);
                }
            } else if (mediaStreamListeners.size() > 0) {
                for (OnMediaStreamListener l : mediaStreamListeners) {
                    l.onMediaStreamClosed(this, source);
                }
            } else {
                Log.e(TAG, "没有设置播放设备");
            }
            return true;
        }
        return false;
    }

    /**
     * Attaches the player to a stream that already exists and also records it in audios, so a
     * stream created later can pick it up.
     */
    private void setupAudioPlayer(String source, AudioPlayer aPlayer) {
        Log.e(TAG, "setupAudioPlayer, source=" + source + "，" + "codec=" + aPlayer.getCodec());
        final MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.setAudioPlayer(aPlayer);
        }
        // 同一来源再次设置时释放之前的播放器
        final AudioPlayer previous = audios.put(source, aPlayer);
        if (previous != null && previous != aPlayer) {
            previous.release();
        }
    }

    /**
     * Detaching stops the player through setAudioPlayer(null), and removing it from audios then
     * releases it.
     */
    private void teardownAudioPlayer(String source) {
        Log.e(TAG, "teardownAudioPlayer, source=" + source);
        final MediaStream stream = streams.get(source);
        if (stream != null) {
            stream.setAudioPlayer(null);
        }
        AudioPlayer aPlayer = audios.remove(source);
        if (aPlayer != null) {
            aPlayer.release();
        }
    }

    private void clearStreams() {
        // Each stream is torn down through the overload that leaves the map alone; the map is
        // cleared afterwards in one step.
        for (MediaStream stream : streams.values()) {
            teardownMediaStream(stream);
        }
        streams.clear();
        // Teardown already resets primaryMediaSource when the primary stream is closed, so a
        // non-null value here means it named a source that was not in the map.
        if (primaryMediaSource != null) {
            Log.e(TAG, "内部错误，已关闭所有媒体流");
            primaryMediaSource = null;
        }
    }

    /**
     * True from openMediaPlayer until closeMediaPlayer, including the time before the activity
     * registers through setDefaultPlayer.
     */
    private boolean defaultPlayerActivated;
    /**
     * Held weakly so that a finished player activity is not kept alive by this handler.
     */
    private WeakReference<Activity> wPlayer;

    private boolean isMediaPlayerOpened() {
        return defaultPlayerActivated;
    }

    private void openMediaPlayer(String source) {
        Context context = getContext();
        if (context != null) {
            final Intent intent = new Intent(context, MediaPlayerActivity.class);
            intent.putExtra("data_source", source);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity;
            // CLEAR_TOP brings back an existing player instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            // 广播通知投屏播放器已打开
            context.sendBroadcast(new Intent(ACTION_DEFAULT_MEDIA_PLAYER_OPENED));
            // The flag is set only after the start succeeded with a context; with a null context
            // the primary stream has no default player.
            defaultPlayerActivated = true;
        } else {
            Log.e(TAG, "打开播放器失败，context == null");
        }
    }

    private void closeMediaPlayer() {
        // The flag is cleared first, so an activity that registers after the close is finished at
        // once by setDefaultPlayer.
        defaultPlayerActivated = false;
        if (wPlayer != null) {
            final Activity activity = wPlayer.get();
            if (activity != null) {
                activity.finish();
            }
            wPlayer = null;
        }
        // 广播通知投屏播放器已关闭
        final Context context = getContext();
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_DEFAULT_MEDIA_PLAYER_CLOSED));
        }
    }

    final void setDefaultPlayer(Activity activity) {
        // An activity that starts after its stream was closed finishes itself instead of showing
        // an empty player.
        if (defaultPlayerActivated) {
            wPlayer = new WeakReference<>(activity);
        } else {
            activity.finish();
        }
    }

    /**
     * Finds the first 00 00 01 start code and masks the next byte to 5 bits. For example, 00 00 00
     * 01 67 gives 0x67 & 0x1f = 7. Without a start code it returns 0.
     */
    private static int naluType(byte[] buf) {
        int type = 0;
        for (int i = 0; i < buf.length; i++) {
            if (i >= 3) {
                if (buf[i - 1] == 0x01 && buf[i - 2] == 0x00 && buf[i - 3] == 0x00) {
                    type = buf[i];
                    type &= 0x1f;
                    break;
                }
            }
        }
        return type;
    }

    final void onAirplayStart(final String source, final String name, final int videoWidth, final int videoHeight) {
        runOnUiThread(() -> {
            // Cancels a pending delayed teardown for the same source, before the slot check that
            // still counts that stream. A stop followed by a start within 500 ms therefore keeps
            // the existing stream, and setupMediaStream leaves it unchanged.
            cancelTask(source);
            // An AirPlay start that finds all slots taken is dropped, and nothing is sent back.
            if (streams.size() < getMaxSupportStreamCount()) {
                // AirPlay streams are always AVC at 60 fps, never primary, and their audio is
                // managed apart from the stream.
                setupMediaStream(source, name, MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight, 60, false, true);
            }
        });
    }

    final void onAirplayVideoData(final String source, final byte[] buf) {
        // Unlike message video, AirPlay frames carry no keyframe flag, so the single-argument
        // notifyVideoData derives it from the NAL type.
        runOnUiThread(() -> notifyVideoData(source, buf));
    }

    final void onAirplayStop(final String source) {
        runOnUiThread(() -> {
            if (ENABLE_AIRPLAY_TEARDOWN_DELAY) {
                // 延时结束播放
                runTaskDelayed(source, () -> teardownMediaStream(source));
            } else {
                teardownMediaStream(source);
            }
        });
    }

    final void onAirplayAudioSetup(final String source, final int sampleRate, final int channels, final int bitDepth) {
        runOnUiThread(() -> {
            // The PCM player is configured with rate, bit depth and channels and initialised
            // before it is wrapped and attached.
            PCMPlayer player = new PCMPlayer();
            player.configParams(sampleRate, bitDepth, channels).init();
            setupAudioPlayer(source, new AudioPlayer(player, false));
        });
    }

    final void onAirplayAudioData(final String source, final short[] buf) {
        runOnUiThread(() -> notifyAudioData(source, buf));
    }

    final void onAirplayAudioData(final String source, final byte[] buf) {
        runOnUiThread(() -> notifyAudioData(source, buf));
    }

    final void onAirplayAudioTeardown(String source) {
        runOnUiThread(() -> teardownAudioPlayer(source));
    }

    /**
     * 苹果投屏开始播放在线视频
     */
    final void onAirplayOnlineVideoSetup(final String source, final String uri) {
        // Online video is only logged; no stream or player is created for it.
        runOnUiThread(() -> Log.d(TAG, source + " 开始播放在线视频：" + uri));
    }

    /**
     * 苹果投屏停止播放在线视频
     */
    final void onAirplayOnlineVideoTeardown(final String source) {
        runOnUiThread(() -> Log.d(TAG, source + " 停止播放在线视频"));
    }

    /**
     * 苹果投屏暂停播放在线视频
     */
    final void onAirplayOnlineVideoPause(final String source) {
    }

    /**
     * 苹果投屏继续播放在线视频
     */
    final void onAirplayOnlineVideoResume(final String source) {
    }

    /**
     * 苹果投屏跳转到指定位置
     */
    final void onAirplayOnlineVideoSeekTo(final String source, final int position) {
    }

    /**
     * 苹果投屏视频是否正在播放
     */
    public int onAirplayIsOnlineVideoPlaying(final String source) {
        return 0;
    }

    /**
     * 苹果投屏获取视频的当前位置
     */
    public int onAirplayGetOnlineVideoPosition(final String source) {
        return 0;
    }

    /**
     * 苹果投屏获取视频的时长
     */
    final int onAirplayGetOnlineVideoDuration(final String source) {
        return 0;
    }

    /**
     * Removes the task from both the map and the UI handler; an unknown key does nothing.
     */
    private void cancelTask(String url) {
        final Runnable task = delayTasks.remove(url);
        if (task != null) {
            getUiHandler().removeCallbacks(task);
        }
    }

    /**
     * Replaces any pending task for the same key, so only the latest task runs, 500 ms after the
     * last call.
     */
    private void runTaskDelayed(String url, Runnable task) {
        cancelTask(url);
        delayTasks.put(url, task);
        getUiHandler().postDelayed(task, 500L);
    }
}
