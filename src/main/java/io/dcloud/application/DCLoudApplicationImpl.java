package io.dcloud.application;

import android.app.Application;
import android.content.Context;

/**
 * The application, named in the manifest. It keeps itself when it starts, so that code without a
 * context of its own, such as the login page's texts, reaches the application's context.
 */
public class DCLoudApplicationImpl extends Application {
    private static DCLoudApplicationImpl sSelf;

    /**
     * This is null before onCreate has run, and whenever the manifest names another application
     * class.
     */
    public static DCLoudApplicationImpl self() {
        return sSelf;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sSelf = this;
    }

    public Context getContext() {
        return getApplicationContext();
    }
}
