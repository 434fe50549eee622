/*
 * Callback with one method that receives a progress message string.
 */
package com.dradedor.cofidoc.utils;

public interface SyncProgress {

    void updateSync(String msg);

}
