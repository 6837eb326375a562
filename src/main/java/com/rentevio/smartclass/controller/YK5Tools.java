/*
 * Shows the tool bar as a non-focusable overlay window, vertically centred at the right edge. Its
 * tool buttons forward clicks to the ITools of the current connection, and their activated states
 * are read back from that same object. Every state change that ITools reports, and every toggle
 * click, goes through refresh, which redraws the panel and the toggle from expanded and reads each
 * tool's opened state. attach and detach keep the attached flag in step with the window manager,
 * so the view is added or removed at most once. If there is no connection at construction, tools
 * stays null for the bar's lifetime.
 */
package com.rentevio.smartclass.controller;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.ITools;
import com.rentevio.ik.compat.OnToolStateListener;
import com.rentevio.ik.compat.Tool;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.core.R;

/**
 * The global tool bar: a floating window at the right edge while the PC is connected. Its toggle
 * (YKController.ToolExpandIcon / ToolCollapseIcon when set) expands the PC's tools: brush, spot,
 * glass and drawing board, each shown activated while the PC reports it open.
 */
public final class YK5Tools implements OnToolStateListener {

    private final WindowManager.LayoutParams params;
    private final View toolsView;
    private final View panel;
    private final TextView toggle;
    private final View brush;
    private final View spot;
    private final View glass;
    private final View drawingBoard;
    /**
     * Taken once from YK.getConnection() in the constructor and never replaced; null when there
     * was no connection at that moment.
     */
    private final ITools tools;

    private boolean attached;
    /**
     * Whether the tool panel is shown. Only the toggle click flips it and collapse clears it; it
     * survives detach and attach.
     */
    private boolean expanded;

    public YK5Tools(Context context) {
        params = new WindowManager.LayoutParams();
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        toolsView = LayoutInflater.from(context).inflate(R.layout.tsone__view_global_tools, null);
        panel = toolsView.findViewById(R.id.toolPanel);
        toggle = toolsView.findViewById(R.id.toolToggle);
        brush = toolsView.findViewById(R.id.toolBrush);
        spot = toolsView.findViewById(R.id.toolSpot);
        glass = toolsView.findViewById(R.id.toolGlass);
        drawingBoard = toolsView.findViewById(R.id.toolDrawingBoard);

        final IConnection connection = YK.getConnection();
        tools = connection != null ? connection.getTools() : null;
        // Without tools, the four tool buttons get no click listener at all, and only the toggle
        // responds.
        if (tools != null) {
            tools.setStateListener(this);
            brush.setOnClickListener(v -> tools.toggleBrush());
            spot.setOnClickListener(v -> tools.toggleSpot());
            glass.setOnClickListener(v -> tools.toggleGlass());
            drawingBoard.setOnClickListener(v -> tools.toggleDrawingBoard());
        }
        toggle.setOnClickListener(v -> {
            expanded = !expanded;
            refresh();
        });
        // The constructor ends by attaching, so creating the bar puts it on screen unless the
        // remote display is hiding it.
        updateState();
    }

    /**
     * Shows the bar, unless the remote display is in front with its main tools disabled, and
     * shows each tool's state.
     */
    public void updateState() {
        // Both conditions must hold: the remote display in front, opened with disable_main_tools
        // true, removes the bar, while the same display opened without that extra keeps it.
        if (YKController.getInstance().isRemoteDisplayVisible() && MainActivity.isMainToolsDisabled()) {
            detach();
        } else {
            attach();
        }
        // refresh runs even while detached, so the views already hold current states when the bar
        // is next attached.
        refresh();
    }

    /**
     * Hides the bar until the next {@link #updateState}. Unless silent, the tools open on the PC
     * are closed as well.
     */
    public void requestInvisible(boolean silence) {
        if (!silence && tools != null) {
            tools.closeTools(Tool.Brush, Tool.Spot, Tool.Glass, Tool.DrawingBoard);
        }
        // Leaves expanded and the state listener in place, so the next updateState attaches the
        // bar again as it was.
        detach();
    }

    public void collapse() {
        expanded = false;
        refresh();
    }

    /**
     * Removes the bar for good (the connection ended).
     */
    public void hide() {
        if (tools != null) {
            // Clearing the listener stops later state callbacks from redrawing a bar that will not
            // be shown again.
            tools.setStateListener(null);
        }
        detach();
    }

    private void attach() {
        if (!attached) {
            final WindowManager wm = (WindowManager) toolsView.getContext().getSystemService(Context.WINDOW_SERVICE);
            try {
                // If addView throws, attached stays false, so the next updateState tries again.
                wm.addView(toolsView, params);
                attached = true;
            } catch (Exception ex) {
                // no overlay permission: the bar stays off screen
            }
        }
    }

    private void detach() {
        if (attached) {
            final WindowManager wm = (WindowManager) toolsView.getContext().getSystemService(Context.WINDOW_SERVICE);
            // Reached only while attached, so removeView is only asked to remove a view that was
            // added.
            wm.removeView(toolsView);
            attached = false;
        }
    }

    private void refresh() {
        panel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // An icon of 0 means none was set, so the toggle falls back to text. For example, expanded
        // with ToolCollapseIcon at 0 shows the collapse string.
        final int icon = expanded ? YKController.ToolCollapseIcon : YKController.ToolExpandIcon;
        if (icon != 0) {
            toggle.setText(null);
            toggle.setBackgroundResource(icon);
        } else {
            toggle.setText(expanded ? R.string.tsone__tools_collapse : R.string.tsone__tools_expand);
        }
        toggle.setActivated(expanded);
        // Tool states are read fresh from tools on every refresh, not taken from a callback's
        // argument; with no tools, every tool shows as not activated.
        brush.setActivated(tools != null && tools.isBrushOpened());
        spot.setActivated(tools != null && tools.isSpotOpened());
        glass.setActivated(tools != null && tools.isGlassOpened());
        drawingBoard.setActivated(tools != null && tools.isDrawingBoardOpened());
    }

    /**
     * Each of the eight callbacks ignores its argument and redraws the whole bar through refresh.
     */
    @Override
    public void onBrushOpened(ITools tools) {
        refresh();
    }

    @Override
    public void onBrushClosed(ITools tools) {
        refresh();
    }

    @Override
    public void onSpotOpened(ITools tools) {
        refresh();
    }

    @Override
    public void onSpotClosed(ITools tools) {
        refresh();
    }

    @Override
    public void onGlassOpened(ITools tools) {
        refresh();
    }

    @Override
    public void onGlassClosed(ITools tools) {
        refresh();
    }

    @Override
    public void onDrawingBoardOpened(ITools tools) {
        refresh();
    }

    @Override
    public void onDrawingBoardClosed(ITools tools) {
        refresh();
    }
}
