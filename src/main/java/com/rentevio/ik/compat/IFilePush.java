package com.rentevio.ik.compat;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Pushes a file to the PC.
 */
public interface IFilePush {

    void openImage(@NonNull Uri imageUri);
}
