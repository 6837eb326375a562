/*
 * Callbacks for start, time updates with position and seeking flags, pause, resume, stop.
 */
package com.rentevio.remote;

public interface TimeListener {

    void onStart();

    void onTime(long pos, long dur, boolean shouldSubmit, boolean isSeeking);

    void onPause();

    void onResume();

    void onStop();
}
