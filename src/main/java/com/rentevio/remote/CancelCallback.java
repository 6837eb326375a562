/*
 * Callback interface with one method, onCancel, taking no arguments.
 */
package com.rentevio.remote;

public interface CancelCallback {

    public void onCancel();
}
