/*
 * Names the four tools that ITools.closeTools accepts, one constant for each tool.
 */
package com.rentevio.ik.compat;

public enum Tool {
    Brush,
    Spot,
    Glass,
    DrawingBoard
}
