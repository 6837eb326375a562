package com.rentevio.ik.compat;

/**
 * Called on the main thread when connecting fails or the link breaks.
 */
public interface OnClientExceptionListener {

    void onClientException(Throwable err);
}
