// Stand-in for Google Play services' com.google.android.gms.common.api.Status (Play services are not on the
// device here): whether a call succeeded, and why not.
package com.google.android.gms.common.api;

public class Status {
    private final boolean success;
    private final String message;

    public Status(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "Status{success=" + success + ", message=" + message + "}";
    }
}
