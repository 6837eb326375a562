/*
 * Keeps a local view of four remote tools (brush, spot, glass, drawing board) and sends commands
 * for them over the connection. Toggle and close calls only send messages; the open flags change
 * only when the peer answers with a state message, which is applied on the UI thread. Each flag
 * change notifies the package-level state-changed listener and then the public tool-state
 * listener, and disconnecting or teardown closes every tool locally. Brush color and size are
 * saved in the "yk_tools" preferences and pushed to the peer each time the connection comes
 * online.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgBrushState;
import com.rentevio.ik.msg.MsgDrawingBoard;
import com.rentevio.ik.msg.MsgDrawingBoardState;
import com.rentevio.ik.msg.MsgGlass;
import com.rentevio.ik.msg.MsgGlassState;
import com.rentevio.ik.msg.MsgSpot;
import com.rentevio.ik.msg.MsgSpotState;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.R;

final class ToolsImpl extends EventHandler implements ITools {

    /**
     * Package-level listener told about any tool flag change, before the public
     * OnToolStateListener.
     */
    private OnToolStateChangedListener stateChangedListener;

    interface OnToolStateChangedListener {
        void onToolStateChanged(@NonNull ITools tool);
    }

    void setStateChangedListener(OnToolStateChangedListener listener) {
        stateChangedListener = listener;
    }

    /**
     * Preference keys under which setBrushColor and setBrushSize store their values.
     */
    private static final String KEY_BRUSH_COLOR = "brush_color";
    private static final String KEY_BRUSH_SIZE = "brush_size";

    /**
     * Assigned in onSetup; setBrushColor and setBrushSize write through it, so they need setup to
     * have run first.
     */
    private SharedPreferences prefs;

    private OnToolStateListener toolstate;

    /**
     * The four open flags mirror the peer's last reported state, not the commands sent.
     */
    private boolean brushOpened;

    private boolean spotOpened;

    private boolean glassOpened;

    private boolean drawingBoardOpened;

    /**
     * Loaded in onSetup from preferences, falling back to the preset color and small size
     * resources.
     */
    private int brushColor;

    private int brushSize;

    @Override
    protected void onSetup(@NonNull Context context) {
        super.onSetup(context);

        int defaultBrushColor = context.getResources().getColor(R.color.brush_preset_color_1);
        int defaultBrushSize = context.getResources().getDimensionPixelSize(R.dimen.brush_small_size);

        // Stored values win over the resource defaults; the defaults apply only when a key is
        // absent.
        prefs = context.getSharedPreferences("yk_tools", Context.MODE_PRIVATE);
        brushColor = prefs.getInt(KEY_BRUSH_COLOR, defaultBrushColor);
        brushSize = prefs.getInt(KEY_BRUSH_SIZE, defaultBrushSize);
    }

    @Override
    public void online(@NonNull Context context, @NonNull IConnection connection) {
        // On each connection the saved brush color and size are sent again, so the peer matches
        // local settings.
        super.online(context, connection);

        syncBrushColor();
        syncBrushSize();
    }

    @Override
    public boolean onHandleMessage(@NonNull Context context, @NonNull IConnection connection, @NonNull Msg msg) {
        if (msg instanceof MsgBrushState) {
            final MsgBrushState m = (MsgBrushState) msg;
            runOnUiThread(() -> {
                // Only state 1 means opened; any other value is treated as closed.
                if (m.state != 1) {
                    notifyBrushClosed();
                } else {
                    notifyBrushOpened();
                }
            });
            // State messages are reported as handled; any other message returns false.
            return true;
        } else if (msg instanceof MsgSpotState) {
            final MsgSpotState m = (MsgSpotState) msg;
            runOnUiThread(() -> {
                if (m.state != 1) {
                    notifySpotClosed();
                } else {
                    notifySpotOpened();
                }
            });
            return true;
        } else if (msg instanceof MsgGlassState) {
            final MsgGlassState m = (MsgGlassState) msg;
            runOnUiThread(() -> {
                if (m.state != 1) {
                    notifyGlassClosed();
                } else {
                    notifyGlassOpened();
                }
            });
            return true;
        } else if (msg instanceof MsgDrawingBoardState) {
            final MsgDrawingBoardState m = (MsgDrawingBoardState) msg;
            runOnUiThread(() -> {
                if (m.state != 1) {
                    notifyDrawingBoardClosed();
                } else {
                    notifyDrawingBoardOpened();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(@NonNull Context context, @NonNull IConnection connection) {
        super.offline(context, connection);
        // Marks all tools closed locally, since the peer can no longer report state; only tools
        // currently open produce callbacks.
        notifyBrushClosed();
        notifySpotClosed();
        notifyGlassClosed();
        notifyDrawingBoardClosed();
    }

    @Override
    protected void onTeardown() {
        // Tools are closed locally before the base teardown runs.
        notifyBrushClosed();
        notifySpotClosed();
        notifyGlassClosed();
        notifyDrawingBoardClosed();
        super.onTeardown();
    }

    private void notifyBrushOpened() {
        // Guarded by the flag, so a repeated state message with the same value fires no callbacks.
        // Each notify method follows this pattern: flag, state-changed listener, then tool-state
        // listener.
        if (!brushOpened) {
            brushOpened = true;
            notifyToolStateChanged();
            if (toolstate != null) {
                toolstate.onBrushOpened(this);
            }
        }
    }

    private void notifyBrushClosed() {
        if (brushOpened) {
            brushOpened = false;
            notifyToolStateChanged();
            if (toolstate != null) {
                toolstate.onBrushClosed(this);
            }
        }
    }

    private void notifySpotOpened() {
        if (!spotOpened) {
            spotOpened = true;
            notifyToolStateChanged();
            if (toolstate != null) {
                toolstate.onSpotOpened(this);
            }
        }
    }

    private void notifySpotClosed() {
        if (spotOpened) {
            spotOpened = false;
            notifyToolStateChanged();
            if (toolstate != null) {
                toolstate.onSpotClosed(this);
            }
        }
    }

    private void notifyGlassOpened() {
        if (!glassOpened) {
            glassOpened = true;
            notifyToolStateChanged();
            if (toolstate != null) {
                toolstate.onGlassOpened(this);
            }
        }
    }

    private void notifyGlassClosed() {
        if (glassOpened) {
            glassOpened = false;
            notifyToolStateChanged();
            if (toolstate != null) {
                toolstate.onGlassClosed(this);
            }
        }
    }

    private void notifyDrawingBoardOpened() {
        if (!drawingBoardOpened) {
            drawingBoardOpened = true;
            notifyToolStateChanged();
            if (toolstate != null) {
                toolstate.onDrawingBoardOpened(this);
            }
        }
    }

    private void notifyDrawingBoardClosed() {
        if (drawingBoardOpened) {
            drawingBoardOpened = false;
            notifyToolStateChanged();
            if (toolstate != null) {
                toolstate.onDrawingBoardClosed(this);
            }
        }
    }

    // ---------- Brush ----------

    private void syncBrushColor() {
        // Brush message with code 3 carries the color; syncBrushSize uses code 5 with the size
        // field.
        MsgBrush msg = new MsgBrush(3);
        msg.color = getBrushColor();
        sendMsg(msg);
    }

    private void syncBrushSize() {
        MsgBrush msg = new MsgBrush(5);
        msg.size = getBrushSize();
        sendMsg(msg);
    }

    @Override
    public void setStateListener(@Nullable OnToolStateListener callback) {
        toolstate = callback;
    }

    @Override
    public boolean isBrushOpened() {
        return brushOpened;
    }

    @Override
    public void toggleBrush() {
        // Sends 0 when the brush is open and 1 otherwise; brushOpened changes only when
        // MsgBrushState arrives.
        if (isBrushOpened()) {
            sendMsg(new MsgBrush(0));
        } else {
            sendMsg(new MsgBrush(1));
        }
    }

    @Override
    public void setBrushClear() {
        sendMsg(new MsgBrush(2));
    }

    @Override
    public void setBrushColor(@ColorInt int color) {
        brushColor = color;
        // 保存起来
        prefs.edit().putInt(KEY_BRUSH_COLOR, color).apply();
        syncBrushColor();
    }

    @Override
    @ColorInt
    public int getBrushColor() {
        return brushColor;
    }

    @Override
    public void setBrushSize(int size) {
        brushSize = size;
        // 保存起来
        prefs.edit().putInt(KEY_BRUSH_SIZE, size).apply();
        syncBrushSize();
    }

    @Override
    public int getBrushSize() {
        return brushSize;
    }

    // ----------- Spot -----------

    @Override
    public boolean isSpotOpened() {
        return spotOpened;
    }

    @Override
    public void toggleSpot() {
        // Spot, glass and drawing board toggles follow the same 0/1 pattern as the brush, without
        // touching local flags.
        if (isSpotOpened()) {
            sendMsg(new MsgSpot(0));
        } else {
            sendMsg(new MsgSpot(1));
        }
    }

    @Override
    public void toggleSpotShape() {
        // Sends code 3 regardless of whether the spot is open.
        sendMsg(new MsgSpot(3));
    }

    // ---------- Glass -----------

    @Override
    public boolean isGlassOpened() {
        return glassOpened;
    }

    @Override
    public void toggleGlass() {
        if (isGlassOpened()) {
            sendMsg(new MsgGlass(0));
        } else {
            sendMsg(new MsgGlass(1));
        }
    }

    // --------------- DrawingBoard-------------

    @Override
    public boolean isDrawingBoardOpened() {
        return drawingBoardOpened;
    }

    @Override
    public void toggleDrawingBoard() {
        if (isDrawingBoardOpened()) {
            sendMsg(new MsgDrawingBoard(0));
        } else {
            sendMsg(new MsgDrawingBoard(1));
        }
    }

    @Override
    public void openImageWithDrawingBoard(@NonNull Uri imageUri) {
        // Does nothing if there is no connection or it offers no file push.
        IConnectionExt connection = getConnection();
        if (connection != null) {
            IFilePush filePush = connection.getFilePush();
            if (filePush != null) {
                filePush.openImage(imageUri);
            }
        }
    }

    @Override
    public void closeTools(@NonNull Tool... tools) {
        // Sends one close message per listed entry without checking local state; duplicates send
        // repeated messages, an empty array sends none, and a null entry matches no branch and is
        // skipped.
        for (Tool tool : tools) {
            if (tool == Tool.DrawingBoard) {
                sendMsg(new MsgDrawingBoard(0));
            } else if (tool == Tool.Brush) {
                sendMsg(new MsgBrush(0));
            } else if (tool == Tool.Glass) {
                sendMsg(new MsgGlass(0));
            } else if (tool == Tool.Spot) {
                sendMsg(new MsgSpot(0));
            }
        }
    }

    private void notifyToolStateChanged() {
        // Called after a flag has already been updated, so the listener sees the new state.
        if (stateChangedListener != null) {
            stateChangedListener.onToolStateChanged(this);
        }
    }
}
