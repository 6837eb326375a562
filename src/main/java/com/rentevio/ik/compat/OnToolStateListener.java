/*
 * Callbacks fired once per open or close change of the brush, spot, glass and drawing board tools.
 */
package com.rentevio.ik.compat;

public interface OnToolStateListener {

    void onBrushOpened(ITools tools);

    void onBrushClosed(ITools tools);

    void onSpotOpened(ITools tools);

    void onSpotClosed(ITools tools);

    void onGlassOpened(ITools tools);

    void onGlassClosed(ITools tools);

    void onDrawingBoardOpened(ITools tools);

    void onDrawingBoardClosed(ITools tools);

}
