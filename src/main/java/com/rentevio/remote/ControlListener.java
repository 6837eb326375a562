/*
 * Callbacks for previous, next, play, pause and stop control actions.
 */
package com.rentevio.remote;

public interface ControlListener {
    void onPrev();

    void onNext();

    void onPlay();

    void onPause();

    void onStop();
}
