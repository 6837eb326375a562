/*
 * Shows the remote screen in a texture view and turns touches, pens, pinches, rotations and taps
 * on that view into scaled mouse, motion, key, brush and rotate messages for the remote side.
 * Frames reach the view through a LivePlayer that draws into a Surface built on the view's
 * SurfaceTexture. startProjection and stopProjection tie that player to the texture's lifetime and
 * to the presentation start and stop callbacks. Most session listener callbacks end in
 * refreshControls, which syncs the buttons with session state and posts a delayed touch-mode
 * update. The gesture callbacks convert coordinates through scaleX and scaleY, so updateScale must
 * run again after any texture resize.
 */
package com.rentevio.remote;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.common.gesture.RotateDetector;
import com.rentevio.common.util.BitmapUtils;
import com.rentevio.common.util.FileCopier;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.PalettePopup;
import com.rentevio.common.widget.ViewSizeWrapper;
import com.rentevio.ik.filemanager.FileViewer;
import com.rentevio.ik.filemanager.ImageViewer;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgCustomApps;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgMotionEvent;
import com.rentevio.ik.msg.MsgMotionEventAndroid;
import com.rentevio.ik.msg.MsgMouseEvent;
import com.rentevio.ik.msg.MsgRotateEvent;
import com.rentevio.ik.msg.MsgScreenshot;
import com.rentevio.ik.msg.MsgShowCustomApp;
import com.rentevio.ik.media.LivePlayer;
import com.rentevio.ik.widget.GestureTextureContainer;
import com.rentevio.ik.widget.GestureTextureView;
import com.rentevio.ik.widget.MotionPathView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public final class MainFragment extends BaseFragment implements ScaleGestureDetector.OnScaleGestureListener,
        TextureView.SurfaceTextureListener, View.OnClickListener, RotateDetector.RotateListener, ControlPanelFragment.Listener,
        MediaControllerFragment.Listener, PaletteFragment.Listener, OnRecordListener, OnSessionListener, OnDisplayListener,
        InputMethodFragment.Listener, OnPresentListener, ClipListener, OnPenListener, InputListener, GestureTextureView.GestureListener,
        GestureTextureView.EraserListener, ModeListener {
    /**
     * 拍照后的图片uri
     */
    private static Uri imageUri;
    /**
     * Shown only under the conditions checked in refreshControls: pptButton needs PPT mode with
     * the drawing board off, and appButton needs custom apps in extended mode.
     */
    private View pptButton, appButton;
    /**
     * 媒体录制
     */
    private PalettePopup recorderPopup;
    /**
     * 控制面板
     */
    private PalettePopup controlPanelPopup;
    /**
     * 画笔
     */
    private PalettePopup palettePopup;
    /**
     * PPT控制面板
     */
    private PalettePopup pptPopup;
    /**
     * 窗口尺寸改变
     */
    private Runnable resizeTask = new Runnable() {
        @Override
        public void run() {
            if (c()) {
                int layerWidth = contentLayer.getWidth();
                int layerHeight = contentLayer.getHeight();
                final ViewGroup.LayoutParams params = textureView.getLayoutParams();
                // Animates only when both sizes are positive and differ. For example, params of
                // 1440x1080 in a 1920x1080 layer animate the width from 1440 to 1920 over 150 ms.
                // MATCH_PARENT (-1) params fail the > 0 test and are left alone.
                if (layerWidth > 0 && layerHeight > 0 && params.width > 0 && params.height > 0 && (params.width != layerWidth || params.height != layerHeight)) {
                    ViewSizeWrapper wrapper = new ViewSizeWrapper(textureView);
                    ObjectAnimator animatorX = ObjectAnimator.ofInt(wrapper, "width", params.width, layerWidth);
                    ObjectAnimator animatorY = ObjectAnimator.ofInt(wrapper, "height", params.height, layerHeight);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(150);
                    animatorSet.playTogether(animatorX, animatorY);
                    animatorSet.start();
                }
                // Runs even when no resize is needed, so any pinch zoom or pan on the view is
                // cleared.
                textureView.resetTransform();
            }
        }
    };
    /**
     * 主机名
     */
    private String hostName;
    // 屏幕缩放比例
    private float scaleX, scaleY, zoomLevel;
    private int zoomStep;
    /**
     * 显示数据
     */
    private LivePlayer projector;
    /**
     * The SurfaceTexture is held from onSurfaceTextureAvailable until onSurfaceTextureDestroyed.
     * startProjection needs it to be non-null before it can build the Surface.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private GestureTextureView textureView;
    private RelativeLayout contentLayer;
    /**
     * 记录尺寸，防止不必要的布局
     */
    private int lastWidth, lastHeight;
    /**
     * 画笔拓迹
     */
    private MotionPathView pathView;
    /**
     * penDown tracks a pen stroke from onPenDown to onPenUp. drawing tracks a brush stroke from
     * onDrawStart through onDrawEnd. Each flag is set only when the brush was enabled when its
     * stroke began.
     */
    private boolean penDown, drawing;
    /**
     * brushWidth is the size passed to onDrawStart, and half of it becomes the point radius in
     * onDrawEnd. rotateAccum sums rotation deltas until they reach the send threshold.
     */
    private float brushWidth, rotateAccum;
    private ViewGroup rootLayout;
    private View miracastHint, brushView, glassView, spotView, drawingBoardView, recorderView, timerView;
    private View paletteView, clearView, shapeView;
    private View bottomController;
    private SharedPreferences prefs;
    /**
     * Posted 500 ms after each refreshControls call. It only reapplies the touch mode; it does not
     * call refreshControls again.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!c()) return;
            RemoteControl session = App2.getRemoteControl();
            if (session != null) {
                applyTouchMode(session);
            }
        }
    };
    private FloatFrameLayout floatingTools;
    /**
     * Flat list of alternating x and y values in remote-screen pixels. It is cleared at each
     * onDrawStart and attached to the MsgBrush in onDrawEnd.
     */
    private ArrayList<Float> brushPoints = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the button bar, wires every button to onClick, adjusts the layout for host mode
        // and sets up the draggable floating tools. The floating tools are not attached here;
        // onSurfaceTextureUpdated adds them to rootLayout.
        View view = inflater.inflate(R.layout.rentevio__fragment_main, container, false);
        // Activity-private preferences. They store the floating tools position under the keys
        // floating_tools_x1 and floating_tools_y1.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        rootLayout = (ViewGroup) view.findViewById(R.id.rootLayout);
        miracastHint = view.findViewById(R.id.miracastHint);
        // 媒体录制
        recorderView = view.findViewById(R.id.recorder);
        recorderView.setOnClickListener(this);
        // 画板
        drawingBoardView = view.findViewById(R.id.drawingBoard);
        drawingBoardView.setOnClickListener(this);
        // 聚焦点
        spotView = view.findViewById(R.id.spot);
        spotView.setOnClickListener(this);
        // 放大镜
        glassView = view.findViewById(R.id.glass);
        glassView.setOnClickListener(this);
        // 画笔
        brushView = view.findViewById(R.id.brush);
        brushView.setOnClickListener(this);
        // 倒计时
        timerView = view.findViewById(R.id.timer);
        timerView.setOnClickListener(this);
        // Hidden at first; refreshControls shows it only when the session reports a timer as
        // available.
        timerView.setVisibility(View.GONE);
        // 底部控制面板
        bottomController = view.findViewById(R.id.bottomController);
        pptButton = bottomController.findViewById(R.id.pptControl);
        pptButton.setOnClickListener(this);
        appButton = bottomController.findViewById(R.id.appControl);
        appButton.setOnClickListener(this);
        // 资源
        view.findViewById(R.id.resources).setOnClickListener(this);
        // 拍摄
        view.findViewById(R.id.camera).setOnClickListener(this);
        // 视频直播
        view.findViewById(R.id.live).setOnClickListener(this);
        // 设置
        view.findViewById(R.id.settings).setOnClickListener(this);
        // 控制面板
        final View controlMenu = view.findViewById(R.id.controlPanel);
        controlMenu.setOnClickListener(this);
        // A long press asks for a screenshot only when a session exists and is connected. It
        // always returns true, so the long press is consumed even when nothing is sent.
        controlMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RemoteControl remote = App2.getRemoteControl();
                if (remote != null && remote.isConnected()) {
                    sendMessage(new MsgScreenshot());
                    View view = getView();
                    if (view != null) {
                        Snackbar.make(view, R.string.rentevio__screenshot_tip, Snackbar.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });

        // 16 dp in pixels. At density 2 this is 32 px, added to both the height and the top
        // padding of one button.
        final int margins = Math.round(16f * getDensity());

        // hostName comes from the "host" argument read in a(Bundle). In host mode the recorder and
        // live buttons are hidden and the extra space goes to the drawing board button instead.
        if (isHostMode()) {
            recorderView.setVisibility(View.GONE);
            growViewHeight(drawingBoardView, margins);

            view.findViewById(R.id.live).setVisibility(View.GONE);
        } else {
            // 调整录播位置
            growViewHeight(recorderView, margins);
        }

        // Passes the saved state so a transform matrix stored by e(Bundle) can be restored onto
        // the texture view.
        initTextureView((RelativeLayout) view.findViewById(R.id.contentLayer), savedInstanceState);

        // 画笔选中控件
        floatingTools = (FloatFrameLayout) inflater.inflate(R.layout.rentevio__floating_tools, rootLayout, false);
        paletteView = floatingTools.findViewById(R.id.palette);
        paletteView.setOnClickListener(this);
        clearView = floatingTools.findViewById(R.id.clear);
        clearView.setOnClickListener(this);
        shapeView = floatingTools.findViewById(R.id.shape);
        shapeView.setOnClickListener(this);
        // The Rect tag bounds where the tools may be dragged. Its left and top stay 0; right and
        // bottom are set in onSurfaceTextureUpdated from the content layer size.
        floatingTools.setTag(new Rect());
        floatingTools.setOnUpdateViewPositionListener(new FloatFrameLayout.PositionListener() {
            @Override
            public void onPositionChanged(View view, int x, int y) {
                Rect rect = (Rect) floatingTools.getTag();
                // Clamps the drag position into the tag rectangle. For example, with a rect of
                // 0..1032 by 0..632, a drag to x=1100, y=-20 becomes 1032, 0. The clamped position
                // is then saved so it survives the next layout.
                x = Math.min(Math.max(rect.left, x), rect.right);
                y = Math.min(Math.max(rect.top, y), rect.bottom);
                floatingTools.setX(x);
                floatingTools.setY(y);
                prefs.edit().putInt("floating_tools_x1", (int) floatingTools.getX()).putInt("floating_tools_y1", (int) floatingTools.getY()).apply();
            }
        });

        // 图片浏览
        if (App2.isExtendedMode() && App2.getContext().getPackageName().equals("com.rentevio.zdsm.teacher")) {
            View imageView = view.findViewById(R.id.image);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ImageViewer.class);
                    startActivityForResult(intent, 1);
                }
            });
        } else if (App2.getContext().getPackageName().startsWith("com.geinshow.smartclass.")) {
            ((TextView) recorderView).setText("微课");
            ((TextView) drawingBoardView).setText("白板");
        }
        return view;
    }

    /**
     * Gives the session's file handler the first chance at the URI. The generic FileViewer opens
     * it only when there is no session, no handler, or handleUri returns false.
     */
    private void openUri(Uri value) {
        final RemoteControl remote = App2.getRemoteControl();
        if (remote != null) {
            final FileHandler handler = remote.getFileHandler();
            if (handler != null) {
                if (handler.handleUri(value)) return;
            }
        }
        FileViewer.openUri(value);
    }

    /**
     * Grows a view by the margin in both layout height and top padding, so its content keeps its
     * place and the extra space appears above it.
     */
    private void growViewHeight(final View rooms, final int margins) {
        ViewGroup.LayoutParams params = rooms.getLayoutParams();
        params.height += margins;
        rooms.setLayoutParams(params);
        rooms.setPadding(rooms.getPaddingLeft(), rooms.getPaddingTop() + margins, rooms.getPaddingRight(), rooms.getPaddingBottom());
    }

    private void initTextureView(RelativeLayout contentLayer, Bundle savedInstanceState) {
        this.contentLayer = contentLayer;
        this.textureView = (GestureTextureView) contentLayer.findViewById(R.id.textureView);
        this.textureView.setSurfaceTextureListener(this);
        this.textureView.setOnGestureListener(this);
        this.textureView.setOnEraserListener(this);
        this.pathView = (MotionPathView) contentLayer.findViewById(R.id.pathView);
        // The transform is restored only from a nine-value array, which is the 3x3 matrix layout
        // written by e(Bundle).
        if (savedInstanceState != null) {
            float[] matrixValues = savedInstanceState.getFloatArray("matrix");
            if (matrixValues != null && matrixValues.length == 9) {
                Matrix matrix = new Matrix();
                matrix.setValues(matrixValues);
                this.textureView.setTransform(matrix);
            }
        }
    }

    /**
     * Does nothing unless no player exists and the surface texture is available, so calling it
     * from both the texture callback and onPresentStarted starts only one player.
     */
    private void startProjection() {
        if (projector == null && surfaceTexture != null) {
            surface = new Surface(surfaceTexture);
            projector = new LivePlayer(surface);
            projector.start();
            if (c()) {
                scheduleResize();
            }
        }
    }

    private boolean isProjecting() {
        return projector != null;
    }

    /**
     * Stops the player before releasing the Surface it draws into. Clearing projector lets
     * startProjection create a fresh player and Surface later.
     */
    private void stopProjection() {
        if (projector != null) {
            projector.stop();
            projector = null;
            surface.release();
            if (c()) {
                scheduleResize();
            }
        }
    }

    /**
     * With no session, the fit-to-layer task runs at once. With a disconnected session it runs
     * after 1 s. A connected session schedules nothing here, because onSizeChanged drives resizing
     * instead. Removing the pending task first keeps at most one queued.
     */
    private void scheduleResize() {
        final RemoteControl remote = App2.getRemoteControl();
        if (remote == null) {
            // 清除没执行的resize
            getHandler().removeCallbacks(resizeTask);
            getHandler().post(resizeTask);
        } else if (!remote.isConnected()) {
            // 清除没执行的resize
            getHandler().removeCallbacks(resizeTask);
            getHandler().postDelayed(resizeTask, 1000);
        }
    }

    /**
     * For example, a 1920x1080 remote screen in a 960x540 view gives scaleX = scaleY = 2, so a tap
     * at (100, 50) is sent as (200, 100). Without a known remote size or a measured view, both
     * fall back to 1.
     */
    private void updateScale() {
        // 更新缩放比例，根据视图大小计算缩放比例，以后鼠标操作都使用这个比例对位置进行缩放还原
        RemoteControl remote = App2.getRemoteControl();
        float screenWidth;
        float screenHeight;
        if (remote != null && remote.getScreenWidth() > 0 && remote.getScreenHeight() > 0) {
            screenWidth = remote.getScreenWidth();
            screenHeight = remote.getScreenHeight();
            float width = textureView.getWidth();
            float height = textureView.getHeight();
            if (width > 0 && height > 0) {
                scaleX = screenWidth / width;
                scaleY = screenHeight / height;
            } else {
                scaleX = scaleY = 1f;
            }
        } else {
            scaleX = scaleY = 1f;
        }
    }

    private boolean isHostMode() {
        return hostName != null;
    }

    /**
     * The tag "inputmetod" is shared with hasInputFragment and handleBack; all three must use the
     * same string to find the fragment.
     */
    private void showInputFragment() {
        t().beginTransaction().add(rootLayout.getId(), new InputMethodFragment(), "inputmetod").b();
    }

    private boolean hasInputFragment() {
        return t().findFragmentByTag("inputmetod") != null;
    }

    private void dismissPptPopup() {
        if (pptPopup != null && pptPopup.isShowing()) {
            pptPopup.dismiss();
        }
        pptPopup = null;
    }

    private void dismissControlPanel() {
        if (controlPanelPopup != null && controlPanelPopup.isShowing()) {
            controlPanelPopup.dismiss();
        }
        controlPanelPopup = null;
    }

    /**
     * Besides closing the popup, this resyncs the recorder button's activated state with
     * session.isRecording(), because recording may have changed while the popup was open.
     */
    private void dismissRecorderPopup() {
        if (recorderPopup != null && recorderPopup.isShowing()) {
            recorderPopup.dismiss();
        }
        recorderPopup = null;
        RemoteControl session = App2.getRemoteControl();
        if (session != null && session.isRecording()) {
            recorderView.setActivated(true);
        } else {
            recorderView.setActivated(false);
        }
    }

    private void dismissPalette() {
        if (palettePopup != null && palettePopup.isShowing()) {
            palettePopup.dismiss();
        }
        palettePopup = null;
    }

    /**
     * Syncs every toggle button and its floating tool with the session. Without a session all
     * buttons are deactivated and it returns early, so no touch-mode refresh is posted.
     */
    private void refreshControls() {
        RemoteControl session = App2.getRemoteControl();
        if (session == null) {
            brushView.setActivated(false);
            spotView.setActivated(false);
            glassView.setActivated(false);
            drawingBoardView.setActivated(false);
            recorderView.setActivated(false);
            return;
        } else {
            // 画笔
            if (session.isBrushEnabled()) {
                brushView.setActivated(true);
                paletteView.setVisibility(View.VISIBLE);
                clearView.setVisibility(View.VISIBLE);
            } else {
                brushView.setActivated(false);
                paletteView.setVisibility(View.GONE);
                clearView.setVisibility(View.GONE);
            }
            // 聚焦点
            if (session.isSpotEnabled()) {
                spotView.setActivated(true);
                shapeView.setVisibility(View.VISIBLE);
            } else {
                spotView.setActivated(false);
                shapeView.setVisibility(View.GONE);
            }
            // 放大镜
            if (session.isGlassEnabled()) {
                glassView.setActivated(true);
                textureView.setScaleEnabled(false);
                textureView.resetTransform();
            } else {
                glassView.setActivated(false);
                textureView.setScaleEnabled(true);
            }
            // 画板
            if (session.isDrawingBoardEnabled()) {
                drawingBoardView.setActivated(true);
            } else {
                drawingBoardView.setActivated(false);
            }
            // 定时器
            if (session.isTimerAvailable()) {
                timerView.setVisibility(View.VISIBLE);
                timerView.setActivated(session.isTimerRunning());
            } else {
                timerView.setVisibility(View.GONE);
            }
            // Miracast
            if (session.isMiracast()) {
                contentLayer.setVisibility(View.INVISIBLE);
                miracastHint.setVisibility(View.VISIBLE);
            } else {
                contentLayer.setVisibility(View.VISIBLE);
                miracastHint.setVisibility(View.INVISIBLE);
            }
            // 录播
            if (session.isRecording()) {
                recorderView.setActivated(true);
            } else {
                recorderView.setActivated(false);
            }
            // PPT控制面板
            if (session.isPptMode() && !session.isDrawingBoardEnabled()) {
                pptButton.setVisibility(View.VISIBLE);
            } else {
                pptButton.setVisibility(View.GONE);
            }
            // 自定义应用
            if (session.hasCustomApps() && App2.isExtendedMode()) {
                appButton.setVisibility(View.VISIBLE);
            } else {
                appButton.setVisibility(View.GONE);
            }
        }
        // Removing before posting keeps a single pending touch-mode update even when many listener
        // callbacks arrive at once.
        getHandler().removeCallbacks(refreshTask);
        getHandler().postDelayed(refreshTask, 500);
    }

    private void detachGestures() {
        textureView.setOnGestureListener(null);
        textureView.setOnScaleGestureListener(null);
        textureView.setOnRotateGestureListener(null);
    }

    /**
     * Cancels any pending fit-to-layer task first so it cannot undo this resize. When the
     * aspect-ratio setting is off, the texture simply fills its parent.
     */
    private void resizeTexture(float visibleWidth, float visibleHeight) {
        getHandler().removeCallbacks(resizeTask);
        if (SettingsActivity.isKeepAspectRatio()) {
            // 严格控制放映界面比例
            int layerWidth = contentLayer.getWidth();
            int layerHeight = contentLayer.getHeight();
            if (layerWidth > 0 && layerHeight > 0 && visibleWidth > 0 && visibleHeight > 0) {
                float aspectRatio = visibleWidth / visibleHeight;
                int width;
                int height;
                // Letterboxes to the remote aspect ratio. For example, a 1920x1080 layer showing a
                // 1024x768 screen has a ratio of 1.78, which is greater than 1.33, so the result
                // is 1440x1080. A taller layer instead keeps its width and shrinks the height.
                if ((layerWidth / (float) layerHeight) > aspectRatio) {
                    width = (int) (layerHeight * aspectRatio);
                    height = layerHeight;
                } else {
                    width = layerWidth;
                    height = (int) (layerWidth / aspectRatio);
                }
                final ViewGroup.LayoutParams params = textureView.getLayoutParams();
                if (params.width != width || params.height != height) {
                    Log.i("窗口大小调整", String.format("%dx%d->%dx%d", layerWidth, layerHeight, width, height));
                    ViewSizeWrapper wrapper = new ViewSizeWrapper(textureView);
                    // A MATCH_PARENT or WRAP_CONTENT size is negative, so the animation starts
                    // from the layer size instead.
                    int fromWidth = params.width > 0 ? params.width : layerWidth;
                    int fromHeight = params.height > 0 ? params.height : layerHeight;
                    ObjectAnimator animatorX = ObjectAnimator.ofInt(wrapper, "width", fromWidth, width);
                    ObjectAnimator animatorY = ObjectAnimator.ofInt(wrapper, "height", fromHeight, height);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(150);
                    animatorSet.playTogether(animatorX, animatorY);
                    animatorSet.start();
                }
            }
        } else {
            final ViewGroup.LayoutParams params = textureView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            textureView.setLayoutParams(params);
        }
    }

    private void showPptPopup(View anchor) {
        final LayoutInflater layoutInflater = LayoutInflater.from(anchor.getContext());
        @SuppressLint("InflateParams") final View contentView = layoutInflater.inflate(R.layout.rentevio__view_ppt_controller, null);
        pptPopup = new PalettePopup(contentView, -1, -2);
        pptPopup.setBackgroundResource(R.drawable.rentevio__bg_ppt_controller);
        pptPopup.showAtLocation(anchor, Gravity.START | Gravity.BOTTOM, 0, 0);
        // Saves the bar's Y in its tag and moves the bar down by its own height while the popup is
        // shown. The dismiss listener reads the tag back to restore the bar.
        bottomController.setTag(bottomController.getY());
        bottomController.setY(bottomController.getY() + bottomController.getHeight());
        pptPopup.setOnDismissListener(new PalettePopup.DismissListener() {
            @Override
            public void onDismiss() {
                bottomController.setY((Float) bottomController.getTag());
            }
        });
    }

    private void showControlPanel(View anchor) {
        final LayoutInflater layoutInflater = LayoutInflater.from(anchor.getContext());
        @SuppressLint("InflateParams") final View contentView = layoutInflater.inflate(R.layout.rentevio__view_control_panel, null);
        // 348 dp tall, or 100 dp when the remote is Android. The y offset centers the popup on the
        // anchor, so at density 2 a 96 px anchor gives (96 - 696) / 2 = -300.
        int height = Math.round(348 * getDensity());
        RemoteControl remote = App2.getRemoteControl();
        if (remote != null && remote.isAndroid()) {
            height = Math.round(100 * getDensity());
        }
        controlPanelPopup = new PalettePopup(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, height);
        controlPanelPopup.setBackgroundResource(R.drawable.rentevio__bg_control_panel);
        controlPanelPopup.setAnchor(PalettePopup.Anchor.RIGHT);
        controlPanelPopup.showAtLocation(anchor, Gravity.END | Gravity.TOP, anchor.getWidth() - controlPanelPopup.getArrowSize(), (anchor.getHeight() - height) / 2);
    }

    private void showRecorderPopup(View anchor) {
        final LayoutInflater layoutInflater = LayoutInflater.from(anchor.getContext());
        @SuppressLint("InflateParams") final View contentView = layoutInflater.inflate(R.layout.rentevio__view_media_recorder, null);
        recorderPopup = new PalettePopup(contentView, -2, -2);
        recorderPopup.setBackgroundResource(R.drawable.rentevio__bg_recorder);
        recorderPopup.setAnchor(PalettePopup.Anchor.RIGHT);
        recorderPopup.showAtLocation(anchor, Gravity.END | Gravity.TOP, anchor.getWidth() - recorderPopup.getArrowSize(), anchor.getTop());
    }

    private void showPalette(View anchor) {
        final float scale = getDensity();
        final LayoutInflater layoutInflater = LayoutInflater.from(anchor.getContext());
        @SuppressLint("InflateParams") final View contentView = layoutInflater.inflate(R.layout.rentevio__view_palette, null);
        final SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The width is applied only when the drag ends, and never below 2. For example,
                // progress 5 at density 2 becomes a brush width of 10 px.
                int progress = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(progress);
                RemoteControl session = App2.getRemoteControl();
                if (session != null) {
                    int brushWidth = Math.round(progress * scale);
                    session.setBrushWidth(brushWidth);
                }
            }
        });
        seekBar.setMax(24);
        RemoteControl session = App2.getRemoteControl();
        if (session != null) {
            // Converts the stored pixel width back to dp for the 0..24 bar. A width of 10 px at
            // density 2 shows as progress 5.
            int brushWidth = Math.round(session.getBrushWidth() / scale);
            seekBar.setProgress(brushWidth);
        }
        int width = Math.round(320 * getDensity());
        int height = Math.round(256 * getDensity());
        palettePopup = new PalettePopup(contentView, width, height);
        palettePopup.setBackgroundResource(R.drawable.rentevio__bg_palette);
        palettePopup.setAnchor(PalettePopup.Anchor.BOTTOM);
        palettePopup.showAsDropDown(anchor, (anchor.getWidth() - width) / 2, -height - palettePopup.getArrowSize());
    }

    /**
     * Chooses how touches on the texture act. Mouse events stay on unless gesture mode is set and
     * the remote lacks gesture support. Pinch and rotate are forwarded only when the remote
     * supports gestures and the brush is not active outside the drawing board.
     */
    private void applyTouchMode(final RemoteControl session) {
        // 控制手势
        if (session.isDrawingBoardEnabled()) {
            textureView.resetTransform();
        }

        final boolean supportsGesture = session.isGestureSupported();
        textureView.setMouseEventEnabled(!SettingsActivity.isGestureMode() || supportsGesture);

        final boolean enableGesture = supportsGesture && !(session.isBrushEnabled() && !session.isDrawingBoardEnabled());
        textureView.setOnScaleGestureListener(enableGesture ? this : null);
        textureView.setOnRotateGestureListener(enableGesture ? this : null);
    }

    @Override
    public void C() {
        super.C();
    }

    @Override
    public void D() {
        super.D();
        stopProjection();
    }

    @Override
    public void onScroll(float distX, float distY) {
        // 纵向滚动时发送鼠标滚轮，PPT模式下不发送
        if (Math.abs(distY) > Math.abs(distX)) {
            RemoteControl remote = App2.getRemoteControl();
            if (remote != null && remote.isPptMode()) {
                return;
            }

            sendMessage(new MsgMouseEvent(5, 0, distY * scaleY));
        }
    }

    @Override
    public void onSingleTap(float downX, float downY, float upX, float upY) {
        // Taps are dropped while the view is zoomed or panned, because scaleX and scaleY map only
        // untransformed view coordinates.
        if (!textureView.isTransformed()) {
            MsgMouseEvent mouseEvent = new MsgMouseEvent(1, upX * scaleX, upY * scaleY);
            mouseEvent.absolute = true;
            sendMessage(mouseEvent);
        }
    }

    /**
     * 绘制起始点
     */
    @Override
    public void onDrawStart(float pixelX, float pixelY, float posX, float posY, float size) {
        // Starts a local translucent preview (alpha 128) and a fresh point list only if the brush
        // is enabled. The stroke width converts remote pixels to view pixels: size 8 with surface
        // scale 1 and scaleX 2 draws 4 px wide.
        RemoteControl session = App2.getRemoteControl();
        if (session != null && session.isBrushEnabled()) {
            drawing = true;
            brushWidth = size;
            pathView.setColor(session.getBrushColor());
            pathView.setStrokeWidth(brushWidth * textureView.getSurfaceScale() / scaleX);
            pathView.setAlpha(128);
        } else {
            drawing = false;
        }
        if (drawing) {
            pathView.startPath(pixelX, pixelY);
            brushPoints.clear();
            brushPoints.add(posX * scaleX);
            brushPoints.add(posY * scaleY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 returns a file picked in FileViewer or ImageViewer, delivered as the "uri"
        // extra.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) return;
            Uri uri = data.getParcelableExtra("uri");
            Log.d("file", uri.toString());
            openUri(uri);
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && imageUri != null) {
                FileCopier.copy(App2.getContext(), imageUri);
                File file = new File(imageUri.getPath());
                if (file.exists()) {
                    int deg = BitmapUtils.readRotation(file.getAbsolutePath());
                    if (deg != 0) {
                        Log.e("图片旋转了", deg + "度");
                        Bitmap bitmap = BitmapUtils.decodeBitmap(App2.getContext(), file);
                        if (bitmap != null) {
                            Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(bitmap, deg);
                            if (rotatedBitmap != null && bitmap != rotatedBitmap) {
                                File baseDir = App2.getStorageDir();
                                // The rotated image is saved under .temp with a nanoTime name, and
                                // imageUri then points at it, so cropping and viewing use the
                                // upright copy.
                                File saveFile = BitmapUtils.saveBitmap(rotatedBitmap, new File(baseDir, ".temp"), String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                if (saveFile != null && saveFile.exists()) {
                                    imageUri = Uri.fromFile(saveFile);
                                }
                            }
                            // Both bitmaps are recycled once the file is written, because only the
                            // saved file is used after this point.
                            BitmapUtils.recycle(rotatedBitmap);
                            BitmapUtils.recycle(bitmap);
                        }
                    }
                }

                RemoteControl remote = App2.getRemoteControl();
                if (remote == null || !remote.isPhotoCropDisabled()) {
                    File dir = new File(App2.getStorageDir(), "Crop");
                    // If the Crop directory is missing and cannot be created, the photo is neither
                    // cropped nor opened.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        return;
                    }
                    File output = new File(dir, imageUri.getLastPathSegment());
                    Crop.of(imageUri, Uri.fromFile(output)).start(getActivity(), this);
                } else {
                    FileViewer.openUri(imageUri);
                }
            }
        } else if (requestCode == 6709) {
            // 图片裁剪结果
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra("output");
                if (uri != null) {
                    Log.d("photo", uri.toString());
                    FileCopier.copy(App2.getContext(), new File(uri.getPath()));
                    openUri(uri);
                }
            } else if (resultCode == 404) {
                Log.e("Crop photo", data.toString());
            }
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Without a "host" argument hostName stays null, so isHostMode() returns false.
        final Bundle args = getArguments();
        if (args != null) {
            hostName = args.getString("host", null);
        }
    }

    @Override
    protected void onSessionBound(RemoteControl session) {
        // Registers this fragment for each listener interface it implements, plus an anonymous
        // change listener that reapplies the touch mode and a state listener that refreshes the
        // controls. It then syncs the UI and, in host mode, connects to hostName.
        super.onSessionBound(session);
        session.addListener((OnPresentListener) this);
        session.addListener((OnSessionListener) this);
        session.addListener((OnPenListener) this);
        session.addListener((ClipListener) this);
        session.addListener((OnDisplayListener) this);
        session.addListener((ModeListener) this);
        session.addListener((OnRecordListener) this);
        session.addListener((InputListener) this);
        session.addListener(new ChangeListener() {
            @Override
            public void onChange() {
                final RemoteControl session = App2.getRemoteControl();
                if (session != null && c()) {
                    applyTouchMode(session);
                }
            }
        });
        session.addListener(new StateListener() {
            @Override
            public void onVisibleChanged(boolean busy) {
                if (c()) {
                    refreshControls();
                }
            }
        });
        refreshControls();
        scheduleResize();
        if (isHostMode()) session.connect(hostName);
    }

    @Override
    public void onProgress(RemoteControl session, int percent) {
        if (c()) {
            dismissPptPopup();
        }
    }

    @Override
    public void onSizeChanged(RemoteControl session, int width, int height) {
        // A new remote screen size is fitted first, and the scale is recomputed after, so outgoing
        // coordinates use the new remote dimensions.
        if (c()) {
            textureView.invalidate();
            resizeTexture(width, height);
            updateScale();
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);
        if (visible) refreshControls();
    }

    @Override
    public boolean onRotate(RotateDetector detector) {
        rotateAccum += detector.getRotationDelta();
        if (Math.abs(rotateAccum) >= 15) {
            sendMessage(new MsgRotateEvent(rotateAccum));
            rotateAccum = 0F;
        }
        return true;
    }

    @Override
    public void onConnected(final RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public boolean onBackPressed() {
        return handleBack() || super.onBackPressed();
    }

    @Override
    public void scheduleShowIme() {
        handleBack();
    }

    @Override
    public void hideIme() {

    }

    @Override
    public void sendDelete() {
        pathView.clearPath();
        pathView.invalidate();
    }

    @Override
    public void sendEnter() {
        // Key events go out only in gesture mode with the drawing board off; otherwise the call is
        // ignored.
        if (SettingsActivity.isGestureMode() && !drawingBoardView.isActivated()) {
            sendMessage(new MsgKeyEvent(93));
        }
    }

    @Override
    public void notifyBack() {
        if (SettingsActivity.isGestureMode() && !drawingBoardView.isActivated()) {
            sendMessage(new MsgKeyEvent(92));
        }
    }

    @Override
    public void onMouseUp(float downX, float downY, float upX, float upY) {
        // Unlike onSingleTap, this is sent even when the view is transformed.
        MsgMouseEvent mouseEvent = new MsgMouseEvent(2, upX * scaleX, upY * scaleY);
        mouseEvent.absolute = true;
        sendMessage(mouseEvent);
    }

    @Override
    public boolean onRotateBegin(RotateDetector detector) {
        rotateAccum = 0F;
        return true;
    }

    @Override
    public void onRightClick(float downX, float downY, float upX, float upY) {
        MsgMouseEvent mouseEvent = new MsgMouseEvent(3, upX * scaleX, upY * scaleY);
        mouseEvent.absolute = true;
        sendMessage(mouseEvent);
    }

    @Override
    public void onRotateEnd(RotateDetector detector) {

    }

    @Override
    public void onDisconnected(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public boolean handleBack() {
        final Fragment fragment = t().findFragmentByTag("inputmetod");
        if (fragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    t().beginTransaction().a(fragment).b();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onPenDown(float pixelX, float pixelY, float posX, float posY) {
        // The local stroke preview is drawn only when the brush is enabled. The motion event is
        // sent in every case, so the remote also receives pen input while the brush is off.
        RemoteControl session = App2.getRemoteControl();
        if (session != null && session.isBrushEnabled()) {
            penDown = true;
            pathView.setColor(session.getBrushColor());
            pathView.setStrokeWidth(session.getBrushWidth() * textureView.getSurfaceScale() / scaleX);
            pathView.setAlpha(0xFF);
            pathView.startPath(pixelX, pixelY);
        } else {
            penDown = false;
        }
        MsgMotionEvent motionEvent = new MsgMotionEvent(MotionEvent.ACTION_DOWN, posX * scaleX, posY * scaleY);
        motionEvent.absolute = true;
        sendMessage(motionEvent);
    }

    @Override
    public void onDeviceChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public boolean onMenuItem(int itemId) {
        RemoteControl session = App2.getRemoteControl();
        if (session != null) {
            // The menu item id is passed directly as the brush color, and the palette closes
            // afterwards.
            session.setBrushColor(itemId);
        }
        dismissPalette();
        return true;
    }

    @Override
    public boolean onMenuOpen() {
        dismissControlPanel();
        if (!hasInputFragment()) {
            showInputFragment();
        }
        return true;
    }

    @Override
    public void onPenMove(float pixelX, float pixelY, float posX, float posY) {
        // Motion is sent for every move, but the preview line is drawn only while the pen stroke
        // started with the brush on.
        if (penDown) {
            pathView.lineTo(pixelX, pixelY);
        }
        MsgMotionEvent motionEvent = new MsgMotionEvent(MotionEvent.ACTION_MOVE, posX * scaleX, posY * scaleY);
        motionEvent.absolute = true;
        sendMessage(motionEvent);
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        float[] values = new float[9];
        matrix.getValues(values);
        outState.putFloatArray("matrix", values);
    }

    @Override
    public void onModeChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public boolean onCloseMenu() {
        dismissControlPanel();
        return true;
    }

    @Override
    public void onPenUp(float pixelX, float pixelY, float posX, float posY) {
        if (penDown) {
            pathView.endPath(pixelX, pixelY);
        }
        MsgMotionEvent motionEvent = new MsgMotionEvent(MotionEvent.ACTION_UP, posX * scaleX, posY * scaleY);
        motionEvent.absolute = true;
        sendMessage(motionEvent);
    }

    @Override
    public void onPresentStart(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public void onDrawMove(float pixelX, float pixelY, float posX, float posY) {
        // Points are appended in remote pixels as x, y pairs, so each move adds two entries to
        // brushPoints.
        if (drawing) {
            pathView.lineTo(pixelX, pixelY);
            brushPoints.add(posX * scaleX);
            brushPoints.add(posY * scaleY);
        }
    }

    @Override
    public void onBrushChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    /**
     * 绘制结束
     */
    @Override
    public void onDrawEnd(float downX, float downY, float upX, float upY) {
        // Appends the up position as the last point and sends the whole accumulated list with a
        // radius of half the starting size. For example, size 8 gives a radius of 4.
        if (drawing) {
            pathView.endPath(downX, downY);
            brushPoints.add(upX * scaleX);
            brushPoints.add(upY * scaleY);
            MsgBrush msgBrush = new MsgBrush(4);
            msgBrush.pointList = brushPoints;
            msgBrush.pointRadius = brushWidth / 2;
            sendMessage(msgBrush);
        }
    }

    @Override
    public void onSpotChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public void i() {
        super.i();

        detachGestures();
        dismissPalette();
        dismissRecorderPopup();
        dismissControlPanel();
        dismissPptPopup();
        if (isHostMode()) {
            final RemoteControl session = App2.getRemoteControl();
            if (session != null) {
                session.disconnect();
            }
        }
    }

    @Override
    public void onLockChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public void onZoomChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public void onTimerChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public void onMiracastChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public void onRecordChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public void onCustomAppsChanged(RemoteControl session) {
        if (c()) {
            refreshControls();
        }
    }

    @Override
    public void onPresentStop(RemoteControl session) {
        if (c()) {
            dismissPptPopup();
            refreshControls();
        }
    }

    @Override
    public void onClick(final View v) {
        final RemoteControl session = App2.getRemoteControl();
        if (session == null) return;
        else if (!session.isConnected()) return;
        final int id = v.getId();
        if (R.id.pptControl == id) {
            showPptPopup(v);
        } else if (R.id.controlPanel == id) {
            showControlPanel(v);
        } else if (R.id.recorder == id) {
            showRecorderPopup(v);
        } else if (R.id.palette == id) {
            showPalette(v);
        } else if (R.id.resources == id) {
            startActivityForResult(new Intent(getActivity(), FileViewer.class), 1);
        } else if (R.id.camera == id) {
            // The returned URI is kept in the static field so onActivityResult can find the photo
            // for request 2.
            imageUri = CaptureActivityAnyOrientation.startCapture(this, 2);
        } else if (R.id.live == id) {
            startActivity(new Intent(getActivity(), CameraLiveActivity.class));
        } else if (R.id.settings == id) {
            startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 117);
        } else if (R.id.appControl == id) {
            MsgCustomApps.AppInfo[] infos = session.getCustomApps();
            // With exactly one custom app, it is launched directly. With none, several, or a null
            // list, the choice dialog opens instead.
            if (infos != null && infos.length == 1) {
                MsgCustomApps.AppInfo info = infos[0];
                MsgShowCustomApp customApp = new MsgShowCustomApp();
                customApp.path = info.path;
                customApp.name = info.name;
                session.sendMessage(null, customApp);
            } else {
                FileActionDialog.create(v.getContext(), s()).show();
            }
        } else if (id == R.id.brush) {
            session.toggleBrush();
        } else if (id == R.id.glass) {
            session.toggleGlass();
        } else if (id == R.id.spot) {
            session.toggleSpot();
        } else if (id == R.id.drawingBoard) {
            session.toggleDrawingBoard();
        } else if (id == R.id.shape) {
            session.switchShape();
        } else if (id == R.id.clear) {
            session.clearBrush();
        } else if (id == R.id.timer) {
            session.toggleTimer();
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        zoomLevel *= detector.getScaleFactor();
        zoomLevel = Math.max(0.1f, Math.min(zoomLevel, 10.0f));
        int step = (int) (this.zoomLevel / 0.1f);
        if (step != zoomStep) {
            MsgKeyEvent keyEvent;
            if (step > zoomStep) {
                keyEvent = new MsgKeyEvent(254);
            } else {
                keyEvent = new MsgKeyEvent(255);
            }
            sendMessage(keyEvent);
            zoomStep = step;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        RemoteControl remote = App2.getRemoteControl();
        // The view's scale pivot follows the fingers only on the drawing board. Each pinch
        // restarts at zoom 1.0 and step 10.
        if (remote != null && remote.isDrawingBoardEnabled()) {
            textureView.setScalePivot(detector.getFocusX(), detector.getFocusY());
        }
        zoomLevel = 1f;
        zoomStep = 10;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Projection and sizing start here only if the session is already connected; otherwise
        // onPresentStarted starts the player once the texture exists.
        this.surfaceTexture = surface;
        RemoteControl session = App2.getRemoteControl();
        if (session != null && session.isConnected()) {
            startProjection();
            resizeTexture(session.getScreenWidth(), session.getScreenHeight());
            updateScale();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Stops the player before the texture goes away. Returning true tells the view to release
        // the SurfaceTexture itself.
        stopProjection();
        this.surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateScale();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Checks the layer size on each frame, but acts only when it changes. It then refits the
        // texture, recomputes the drag bounds, and places the floating tools at the saved spot or,
        // by default, centered horizontally at the bottom bound.
        if (contentLayer != null && isProjecting()) {
            final int width = contentLayer.getWidth();
            final int height = contentLayer.getHeight();
            if (lastWidth != width || lastHeight != height) {
                lastWidth = width;
                lastHeight = height;
                RemoteControl session = App2.getRemoteControl();
                if (session != null) {
                    resizeTexture(session.getScreenWidth(), session.getScreenHeight());
                }
                Rect viewport = (Rect) floatingTools.getTag();
                // An 84 dp inset keeps the tools inside the layer. For example, a 1200x800 layer
                // at density 2 gives bounds up to 1032 by 632.
                final int margins = Math.round(getDensity() * 84);
                viewport.right = lastWidth - margins;
                viewport.bottom = lastHeight - margins;
                floatingTools.setX(prefs.getInt("floating_tools_x1", (viewport.left + viewport.right) / 2));
                floatingTools.setY(prefs.getInt("floating_tools_y1", viewport.bottom));

                boolean contains = false;
                int childCount = rootLayout.getChildCount();
                // The tools are added to rootLayout only once, even though this branch runs on
                // every layer size change.
                for (int i = 0; i < childCount; i++) {
                    if (rootLayout.getChildAt(i) == floatingTools) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    rootLayout.addView(floatingTools);
                }
            }
        }
    }

    @Override
    public void onPresentStarted(RemoteControl session) {
        // For an Android remote the transform is reset and raw touches go through TouchListener.
        // Other remotes clear that listener and keep the gesture callbacks.
        startProjection();
        if (session.isAndroid()) {
            textureView.resetTransform();
            textureView.setOnTouchListener(new TouchListener(this));
        } else {
            textureView.setOnTouchListener(null);
        }
        if (contentLayer instanceof GestureTextureContainer) {
            contentLayer.setClipChildren(session.isAndroid());
        }
    }

    @Override
    public void onPresentStopped(RemoteControl session) {
        stopProjection();
    }

    /**
     * Forwards raw touches for an Android remote. It keeps the fragment through a SoftReference
     * and caches the session after the first non-null lookup. The scale is fixed at ACTION_DOWN.
     * If the brush was on at touch-down, it draws and sends single-finger pen motion; otherwise
     * each event is forwarded whole as MsgMotionEventAndroid.
     */
    private static class TouchListener implements View.OnTouchListener {
        private SoftReference<MainFragment> view;
        private RemoteControl session;
        private float xScale, yScale;
        private boolean penDown, moved;

        TouchListener(MainFragment view) {
            this.view = new SoftReference<>(view);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (session == null) {
                session = App2.getRemoteControl();
            }
            final MainFragment main = view.get();
            if (main != null && session != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (v.getWidth() > 0 && v.getHeight() > 0) {
                            // Same mapping as updateScale, computed from this view. A 1920x1080
                            // remote in a 960x540 view gives 2 on both axes.
                            xScale = session.getScreenWidth() / (float) v.getWidth();
                            yScale = session.getScreenHeight() / (float) v.getHeight();
                        } else {
                            xScale = yScale = 1;
                        }
                        moved = false;
                        penDown = session.isBrushEnabled();
                        if (penDown) {
                            float x = event.getX();
                            float y = event.getY();
                            main.pathView.setColor(session.getBrushColor());
                            // The stroke width here scales the session width by screen density,
                            // unlike the gesture path, which divides by scaleX.
                            main.pathView.setStrokeWidth(session.getBrushWidth() * main.getDensity());
                            main.pathView.setAlpha(0xFF);
                            main.pathView.startPath(x, y);
                            session.sendMessage(null, new MsgMotionEvent(MotionEvent.ACTION_DOWN, x * xScale, y * yScale, true));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (penDown && !moved) {
                            float x = event.getX();
                            float y = event.getY();
                            main.pathView.endPath(x, y);
                            session.sendMessage(null, new MsgMotionEvent(MotionEvent.ACTION_UP, x * xScale, y * yScale, true));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (penDown && !moved) {
                            float x = event.getX();
                            float y = event.getY();
                            main.pathView.lineTo(x, y);
                            session.sendMessage(null, new MsgMotionEvent(MotionEvent.ACTION_MOVE, x * xScale, y * yScale, true));
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A cancel or a second finger sends a cancel to the remote. A cancel also
                        // erases the preview, while a second finger keeps it but sets moved, so
                        // later moves and the up are ignored.
                        if (penDown && !moved) {
                            float x = event.getX();
                            float y = event.getY();
                            session.sendMessage(null, new MsgMotionEvent(MotionEvent.ACTION_CANCEL, x * xScale, y * yScale, true));
                            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                                // 第二根手指按下后不再绘制
                                moved = true;
                            } else {
                                main.pathView.clearPath();
                                main.pathView.invalidate();
                            }
                        }
                        break;
                }
                // penDown was fixed at ACTION_DOWN, so a gesture that began without the brush
                // streams every event, including multi-touch, with the scale from that down event.
                if (!penDown) {
                    session.sendMessage(null, new MsgMotionEventAndroid(event, xScale, yScale));
                }
            }
            return true;
        }
    }
}
