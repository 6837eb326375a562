/*
 * Callback interface with one method taking a boolean visibility flag.
 */
package com.rentevio.remote;

public interface VisibilityCallback {

    void onVisibleChanged(boolean visible);
}
