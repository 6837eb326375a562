/*
 * Callbacks for a session starting and ending, each given the RemoteControl.
 */
package com.rentevio.remote;

public interface OnSessionListener {
    void onSessionStart(RemoteControl remote);

    void onSessionEnd(RemoteControl remote);
}
