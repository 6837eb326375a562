/*
 * Runs the main control screen around a left-edge drawer of tools, opened by swiping from the edge
 * or by tapping an expand button that fades out as the drawer slides in. Tool clicks go to a
 * SwitchButtonEventHandler that is obtained when the student service becomes available, while
 * mirroring is driven directly through the connection's media-live object. updateMenuState
 * recomputes each tool's enabled and activated state, and it runs when the drawer opens, on
 * controller callbacks, on handler state changes and on mirroring broadcasts. Client connect and
 * disconnect callbacks unlock or lock the drawer, and a swipe guide overlay stays until the first
 * drawer opening is recorded in preferences.
 */
package com.rentevio.smartclass.teaapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.utils.Util;
import com.rentevio.common.widget.HackyDrawerLayout;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.MainActivity;
import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.controller.basic.SwitchButtonEventHandler;
import com.rentevio.smartclass.core.IRemoteControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as its own drawer listener, added in onCreate and removed in onDestroy, so slide and
 * open events drive the expand button and the menu refresh.
 */
public class MainControl extends MainActivity implements DrawerLayout.DrawerListener {
    /**
     * Preference key that turns true the first time the drawer opens; while it is false, a
     * connected client that supports interaction gets the swipe guide overlay.
     */
    private final static String KEY_GUIDE_DRAWER_SLIDE = "guide_drawer_slide_v2";
    private SharedPreferences preferences;
    private HackyDrawerLayout drawerLayout;
    private View drawerView;
    private View expandButton;
    /**
     * Stays null until the student service reports available and is reset to null when the service
     * goes away, so every tool click and every activation check tests it first.
     */
    private SwitchButtonEventHandler eventHandler;
    private View miracastTool;
    private View photoTool;
    private View reviewTool;
    private View callTool;
    private View lockTool;
    private View raceTool;
    private View broadcastTool;
    private View testTool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These activity-private preferences hold only the guide flag.
        preferences = getPreferences(Context.MODE_PRIVATE);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerLayout.addDrawerListener(this);
        drawerLayout.setScrimColor(Color.parseColor("#00000000"));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dp to pixels by rounding: at density 2.0, 48 * 2.0 + 0.5 = 96.5, which
        // truncates to 96 px of edge that can start a drag.
        int width = (int) (48 * dm.density + 0.5f);
        drawerLayout.setDrawerEdgeSize(width);      // 48dp
        drawerLayout.disallowInterceptTouchEventForDrawerOpened();

        drawerView = findViewById(R.id.customLayer);
        // Tapping the drawer's own layer closes it.
        drawerView.setOnClickListener(v -> collapse());

        // 创建扩展按钮
        ViewGroup rootLayout = findViewById(R.id.rootLayout);
        // Inflated with the root as parent but not attached, so it gets RelativeLayout params,
        // which the Android 10 branch below casts and edits.
        expandButton = getLayoutInflater().inflate(R.layout.tsone__view_expand_menu, rootLayout, false);
        expandButton.setOnClickListener(v -> expand());
        rootLayout.addView(expandButton);

        // Android 10 以上：在左侧边缘中部排除系统手势，并把扩展按钮移到顶部
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int w = Math.round(48 * dm.density);
            int h = Math.round(200 * dm.density);
            Rect rect = new Rect();
            rect.left = 0;
            // Centers a 48 by 200 dp strip on the left edge; with heightPixels 1920 and density
            // 2.0, h is 400, top is (1920 - 400) / 2 = 760, bottom is 1160 and right is 96.
            rect.top = (dm.heightPixels - h) / 2;
            rect.right = w;
            rect.bottom = rect.top + h;
            {
                Log.e("---", rect.toString());
            }
            List<Rect> rects = new ArrayList<>();
            rects.add(rect);
            // Stops the system back gesture from claiming swipes in that strip, so those swipes
            // reach the drawer edge.
            getWindow().getDecorView().setSystemGestureExclusionRects(rects);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) expandButton.getLayoutParams();
            // Moves the button out of the excluded middle strip to 64 dp from the top; removing
            // CENTER_VERTICAL is what lets the top margin place it.
            lp.removeRule(RelativeLayout.CENTER_VERTICAL);
            lp.topMargin = Math.round(64 * dm.density);
            expandButton.setLayoutParams(lp);
        }

        // 初始化工具
        miracastTool = drawerView.findViewById(R.id.miracast);
        // Stops mirroring when it is active; otherwise it asks the remote control for a media
        // projection and starts mirroring with it. With no connection or no media-live object
        // nothing happens and the drawer stays open.
        miracastTool.setOnClickListener(v -> {
            IConnection conn = YK.getConnection();
            if (conn == null) {
                return;
            }
            IMediaLive live = conn.getMediaLiveStudio();
            if (live != null) {
                if (live.isMiracastActivated()) {
                    live.stopMiracast();
                } else {
                    IRemoteControl rc = Config.getRemoteControl();
                    if (rc != null) {
                        // The projection arrives in a callback, and mirroring starts 200 ms later
                        // on the UI thread.
                        rc.requestMediaProjection((control, mediaProjection) -> {
                            // 延迟启动同屏
                            runOnUiThreadDelayed(() -> {
                                live.startMiracast(mediaProjection);
                            }, 200);
                        });
                    }
                    // 立刻关闭菜单
                    collapse();
                }
            }
        });
        broadcastTool = drawerView.findViewById(R.id.broadcast);
        broadcastTool.setOnClickListener(v -> {
            if (eventHandler != null) {
                eventHandler.toggleDesktopLive();
            }
        });
        raceTool = drawerView.findViewById(R.id.race);
        // Race, call, review and photo start hidden, yet their listeners and their enabled and
        // activated updates are still wired, like those of the visible tools.
        raceTool.setVisibility(View.GONE);
        raceTool.setOnClickListener(v -> {
            if (eventHandler != null) {
                eventHandler.toggleRace();
            }
        });
        lockTool = drawerView.findViewById(R.id.lock);
        lockTool.setOnClickListener(v -> {
            if (eventHandler != null) {
                eventHandler.toggleLockScreen();
            }
        });
        callTool = drawerView.findViewById(R.id.call);
        callTool.setVisibility(View.GONE);
        callTool.setOnClickListener(v -> {
            if (eventHandler != null) {
                eventHandler.toggleRandom();
            }
        });
        reviewTool = drawerView.findViewById(R.id.review);
        reviewTool.setVisibility(View.GONE);
        reviewTool.setOnClickListener(v -> {
            if (eventHandler != null) {
                eventHandler.toggleReview();
            }
        });
        photoTool = drawerView.findViewById(R.id.photo);
        photoTool.setVisibility(View.GONE);
        photoTool.setOnClickListener(v -> {
            if (eventHandler != null) {
                eventHandler.toggleReviewPhoto();
            }
        });
        testTool = drawerView.findViewById(R.id.test);
        testTool.setOnClickListener(v -> {
            if (eventHandler != null) {
                eventHandler.toggleTest();
            }
        });
        // Closes the remote display first, then posts the disconnect 50 ms later on the clicked
        // view's handler, so the two steps run in that order.
        drawerView.findViewById(R.id.home).setOnClickListener(v -> {
            // 断开连接，关闭界面
            YKController.getInstance().closeRemoteDisplay();
            v.getHandler().postDelayed(() -> YKController.getInstance().disconnect(), 50);
        });

        // Must stay paired with dettachEeventHandler in onDestroy, because unregisterReceiver
        // throws for a receiver that was never registered.
        attachEeventHandler();
        Util.testInternetPermission();
        // The update check runs only when storage write permission is already granted; no
        // permission is requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            UpgradeFragment.checkUpdate(this);
        }
    }

    @Override
    protected int getLayoutRes() {
        // This layout must contain rootLayout, drawerLayout and customLayer, which onCreate looks
        // up.
        return R.layout.tsone__activity_main_control;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dettachEeventHandler();
        drawerLayout.removeDrawerListener(this);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        // Refreshes tool states on every opening, so the menu matches the current handler even if
        // no change callback fired.
        updateMenuState();

        // Only the first opening records the guide as seen and removes the overlay; later openings
        // skip both steps.
        if (!preferences.getBoolean(KEY_GUIDE_DRAWER_SLIDE, false)) {
            preferences.edit().putBoolean(KEY_GUIDE_DRAWER_SLIDE, true).apply();
            teardownGuideView();
        }
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        // Fades and shifts the button as the drawer opens: at offset 0.5 with a 100 px wide
        // button, alpha is 0.5 and translationX is -50; at 1 it is invisible and one width to the
        // left.
        expandButton.setAlpha(1 - slideOffset);
        int distance = expandButton.getWidth();
        expandButton.setTranslationX(-Math.round(distance * slideOffset));
    }

    private void collapse() {
        // Uses the field, not the listener parameter that has the same name.
        drawerLayout.closeDrawer(this.drawerView);
    }

    private void expand() {
        drawerLayout.openDrawer(this.drawerView);
    }

    private void attachEeventHandler() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.rentevio.ik.compat.Action.MiracastOpened");
        intent.addAction("com.rentevio.ik.compat.Action.MiracastClosed");
        registerReceiver(receiver, intent);
        YKController.getInstance().addClientStateListener(clientStateListener);
        YKController.getInstance().addStudentServiceStateListener(studentServiceStateListener);
    }

    private void dettachEeventHandler() {
        unregisterReceiver(receiver);
        YKController.getInstance().removeClientStateListener(clientStateListener);
        YKController.getInstance().removeStudentServiceStateListener(studentServiceStateListener);
    }

    private void updateMenuState() {
        // Returns early, leaving every view unchanged, when the inherited canUpdateUI() check
        // fails.
        if (!canUpdateUI()) {
            return;
        }
        // The mirroring tool keeps its previous state when there is no connection or no media-live
        // object.
        IConnection conn = YK.getConnection();
        if (conn != null) {
            IMediaLive live = conn.getMediaLiveStudio();
            if (live != null) {
                if (live.isMiracastActivated()) {
                    miracastTool.setActivated(true);
                } else {
                    miracastTool.setActivated(false);
                }
            }
        }
        IRemoteControl remoteControl = Config.getRemoteControl();
        // All seven event tools are enabled only while a remote control exists and reports online;
        // the mirroring tool is never disabled here.
        boolean enable = remoteControl != null && remoteControl.isOnline();
        broadcastTool.setEnabled(enable);
        raceTool.setEnabled(enable);
        lockTool.setEnabled(enable);
        callTool.setEnabled(enable);
        reviewTool.setEnabled(enable);
        photoTool.setEnabled(enable);
        testTool.setEnabled(enable);

        // Each activated state comes from the handler and falls back to false while the handler is
        // null.
        broadcastTool.setActivated(eventHandler != null && eventHandler.isDesktopLiveActivated());
        raceTool.setActivated(eventHandler != null && eventHandler.isRaceActivated());
        lockTool.setActivated(eventHandler != null && eventHandler.isLockScreenActivated());
        callTool.setActivated(eventHandler != null && eventHandler.isRandomActivated());
        reviewTool.setActivated(eventHandler != null && eventHandler.isReviewActivated());
        photoTool.setActivated(eventHandler != null && eventHandler.isReviewPhotoActivated());
        testTool.setActivated(eventHandler != null && eventHandler.isTestActivated());
    }

    private final YKController.StudentServiceStateListener studentServiceStateListener = new YKController.StudentServiceStateListener() {
        @Override
        public void onStudentServiceAvailable(IRemoteControl rc) {
            // Looks up the switch-button handler and subscribes to its state changes so any button
            // change refreshes the menu; a null result leaves every tool inactive.
            eventHandler = rc.findEventHandler(SwitchButtonEventHandler.class);
            if (eventHandler != null) {
                eventHandler.setOnButtonStateChangedListener(() -> updateMenuState());
            }
            updateMenuState();
        }

        @Override
        public void onStudentServiceNotAvailable() {
            // Clears the callback before dropping the reference, so the old handler stops
            // triggering refreshes.
            if (eventHandler != null) {
                eventHandler.setOnButtonStateChangedListener(null);
                eventHandler = null;
            }
            updateMenuState();
        }
    };

    private final YKController.ClientStateListener clientStateListener = new YKController.ClientStateListener() {
        @Override
        public void onClientConnected(String clientId) {
            updateMenuState();
            // Lock mode and button visibility are set through handleTaskInForeground: only clients
            // that support student interaction unlock the drawer and show the button, and the
            // guide appears while the preference flag is still false.
            handleTaskInForeground(() -> {
                if (YKController.getInstance().isSupportStudentInteract()) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    expandButton.setVisibility(View.VISIBLE);
                    if (!preferences.getBoolean(KEY_GUIDE_DRAWER_SLIDE, false)) {
                        setupGuideView();
                    }
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    expandButton.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onClientDisconnected(String clientId) {
            updateMenuState();
            // Closes the drawer at once, then locks it closed and hides the button through
            // handleTaskInForeground.
            collapse();
            handleTaskInForeground(() -> {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                expandButton.setVisibility(View.GONE);
            });
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // When mirroring opens, the remote display is closed and an active race button is
            // closed before the refresh; a mirroring close only refreshes.
            if ("com.rentevio.ik.compat.Action.MiracastOpened".equals(action)) {
                // 关闭远程投屏的界面
                YKController.getInstance().closeRemoteDisplay();
                // 如果当前正在抢答，则关闭抢答功能
                final SwitchButtonEventHandler.ButtonId BUTTON_RACE = SwitchButtonEventHandler.ButtonId.ButtonRace;
                if (eventHandler != null && eventHandler.isButtonActivated(BUTTON_RACE)) {
                    eventHandler.closeButton(BUTTON_RACE);
                }
                updateMenuState();
            } else if ("com.rentevio.ik.compat.Action.MiracastClosed".equals(action)) {
                updateMenuState();
            }
        }
    };

    /**
     * Swipe guide overlay, non-null exactly while it is attached to rootLayout.
     */
    @Nullable
    private View guideView;

    private void setupGuideView() {
        // Keeps repeated connect callbacks from stacking overlays.
        if (guideView != null) {
            return;
        }

        final int layoutId;
        // Below Android 10 the expand button stays vertically centered, and from Android 10 it
        // sits near the top, so each case gets its own guide layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            layoutId = R.layout.tsone__activity_main_control_guide;
        } else {
            layoutId = R.layout.tsone__activity_main_control_guide2;
        }
        guideView = getLayoutInflater().inflate(layoutId, null);
        ViewGroup rootLayout = findViewById(R.id.rootLayout);
        // Index -1 appends the overlay last so it draws above the other children, and -1 by -1
        // means MATCH_PARENT in both directions.
        rootLayout.addView(guideView, -1, new ViewGroup.LayoutParams(-1, -1));

        ImageView guideAnim = guideView.findViewById(R.id.guideAnim);
        RequestOptions options = new RequestOptions().skipMemoryCache(false);
        // Glide plays the swipe GIF loaded through the mipmap resource URI; skipMemoryCache(false)
        // keeps Glide's memory cache in use.
        Glide.with(this).asGif().load(Util.resourceIdToUri(this, R.mipmap.tsone__guide_swipe_right)).apply(options).into(guideAnim);
    }

    private void teardownGuideView() {
        // Does nothing when no overlay is shown; clearing the field lets setupGuideView add a new
        // one later.
        if (guideView != null) {
            ViewGroup rootLayout = findViewById(R.id.rootLayout);
            rootLayout.removeView(guideView);
            guideView = null;
        }
    }

}
