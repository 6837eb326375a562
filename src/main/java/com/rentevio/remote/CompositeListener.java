/*
 * Combines session, present, clip, pen and input listener callbacks in one type.
 */
package com.rentevio.remote;

public interface CompositeListener extends OnSessionListener,
        OnPresentListener,
        ClipListener,
        OnPenListener,
        InputListener {

}
