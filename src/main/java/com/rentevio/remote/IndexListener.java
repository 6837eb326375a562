/*
 * Single callback that receives a changed index value.
 */
package com.rentevio.remote;

public interface IndexListener {

    void onIndexChanged(int index);
}
