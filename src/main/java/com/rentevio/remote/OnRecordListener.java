/*
 * Callbacks for recording start, state updates with state and dur, and stop.
 */
package com.rentevio.remote;

public interface OnRecordListener {

    void onRecordStart(RemoteControl remote);

    void onRecordState(RemoteControl remote, int state, int dur);

    void onRecordStop(RemoteControl remote);
}
