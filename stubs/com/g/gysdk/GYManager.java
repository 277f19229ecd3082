// A stand-in for the carrier one-tap login SDK, which no registry serves: it lets the login page run.
package com.g.gysdk;

import android.view.View;

import java.util.UUID;

public class GYManager {
    private static final GYManager INSTANCE = new GYManager();

    /**
     * What the embedding app's pre-login left: the stand-in holds one from the start.
     */
    private GyPreloginResult mPreLoginResult = new GyPreloginResult("138****0000", "认证服务由运营商提供",
            "《运营商认证服务条款》", "https://example.com/terms.html");

    public static GYManager getInstance() {
        return INSTANCE;
    }

    public GyPreloginResult getPreLoginResult() {
        return mPreLoginResult;
    }

    /**
     * For a test: a pre-login that did not happen, or that expired.
     */
    public void setPreLoginResult(GyPreloginResult preLoginResult) {
        mPreLoginResult = preLoginResult;
    }

    /**
     * Shows the masked number and the slogan, and logs in when the login button is tapped and the
     * page's own click listener lets it.
     */
    public void eAccountLogin(EloginActivityParam param, int timeout, GyCallBack callBack) {
        if (mPreLoginResult != null) {
            param.numberTextview.setText(mPreLoginResult.getNumber());
            param.sloganTextview.setText(mPreLoginResult.getSlogan());
        }
        param.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    param.loginOnClickListener.onClick(v);
                } catch (RuntimeException e) {
                    param.uiErrorListener.onError(e.getMessage());
                    return;
                }
                if (mPreLoginResult == null) {
                    callBack.onFailed(new GYResponse(false, "no pre-login result"));
                } else {
                    callBack.onSuccess(new GYResponse(true, UUID.randomUUID().toString()));
                }
            }
        });
    }
}
