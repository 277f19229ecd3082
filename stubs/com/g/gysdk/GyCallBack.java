// A stand-in for the carrier one-tap login SDK, which no registry serves: it lets the login page run.
package com.g.gysdk;

public interface GyCallBack {
    void onSuccess(GYResponse response);

    void onFailed(GYResponse response);
}
