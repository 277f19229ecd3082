// A stand-in for the carrier one-tap login SDK, which no registry serves: it lets the login page run.
package com.g.gysdk;

public class GyPreloginResult {
    private final String mNumber;
    private final String mSlogan;
    private final String mPrivacyName;
    private final String mPrivacyUrl;

    public GyPreloginResult(String number, String slogan, String privacyName, String privacyUrl) {
        mNumber = number;
        mSlogan = slogan;
        mPrivacyName = privacyName;
        mPrivacyUrl = privacyUrl;
    }

    String getNumber() {
        return mNumber;
    }

    String getSlogan() {
        return mSlogan;
    }

    public String getPrivacyName() {
        return mPrivacyName;
    }

    public String getPrivacyUrl() {
        return mPrivacyUrl;
    }
}
