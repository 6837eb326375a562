/*
 * Callback interface with one method, onDone, taking no arguments.
 */
package com.rentevio.remote;

public interface DoneCallback {

    void onDone();
}
