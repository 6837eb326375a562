/*
 * Declares remote control of the PC's tools. Each tool has an "opened" query and a toggle. The
 * brush also has clear, color and size settings, and the spotlight has a shape toggle.
 */
package com.rentevio.ik.compat;

import android.net.Uri;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The PC's teaching tools: brush, spot light, magnifying glass and drawing board.
 */
public interface ITools {

    void setStateListener(@Nullable OnToolStateListener callback);

    boolean isBrushOpened();

    void toggleBrush();

    void setBrushClear();

    void setBrushColor(@ColorInt int color);

    /**
     * Returns a packed ARGB int, as the ColorInt annotation marks.
     */
    @ColorInt
    int getBrushColor();

    void setBrushSize(int size);

    int getBrushSize();

    boolean isSpotOpened();

    void toggleSpot();

    void toggleSpotShape();

    boolean isGlassOpened();

    void toggleGlass();

    boolean isDrawingBoardOpened();

    void toggleDrawingBoard();

    void openImageWithDrawingBoard(@NonNull Uri imageUri);

    /**
     * Varargs, so several tools can be closed in one call; each Tool constant names one of them.
     */
    void closeTools(@NonNull Tool... tools);
}
