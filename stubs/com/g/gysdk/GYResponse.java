// A stand-in for the carrier one-tap login SDK, which no registry serves: it lets the login page run.
package com.g.gysdk;

import java.io.Serializable;

public class GYResponse implements Serializable {
    private final boolean mSuccess;
    /**
     * The token on success, the reason on failure.
     */
    private final String mMsg;

    GYResponse(boolean success, String msg) {
        mSuccess = success;
        mMsg = msg;
    }

    @Override
    public String toString() {
        return "GYResponse{success=" + mSuccess + ", msg=" + mMsg + "}";
    }
}
