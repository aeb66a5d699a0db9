// Stand-in for Fast Android Networking's ANError: the HTTP code of a failed request (0 when no reply came).
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;

    public ANError(int errorCode, Throwable cause) {
        super("error code " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
