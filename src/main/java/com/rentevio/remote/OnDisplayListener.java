/*
 * Callbacks for a display turning on or off, each given the RemoteControl.
 */
package com.rentevio.remote;

public interface OnDisplayListener {
    void onDisplayOn(RemoteControl remote);

    void onDisplayOff(RemoteControl remote);
}
