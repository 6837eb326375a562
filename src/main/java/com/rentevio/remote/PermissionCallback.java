/*
 * Callback interface receiving a permission array and its request code.
 */
package com.rentevio.remote;

public interface PermissionCallback {

    public void onPermissionResult(String[] permissions, final int requestCode);
}
