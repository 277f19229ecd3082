/*
 * Holds at most one activity per class name in a static map: a second put for the same class
 * replaces the first, and get gives null for a name removed or never put.
 */
package io.dcloud.common.util;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * The activities in the foreground, each under its class name.
 */
public class RuningAcitvityUtil {
    private static final Map<String, Activity> sRuningActivities = new HashMap<>();

    public static void putRuningActivity(Activity activity) {
        sRuningActivities.put(activity.getClass().getName(), activity);
    }

    public static void removeRuningActivity(String className) {
        sRuningActivities.remove(className);
    }

    public static Activity getRuningActivity(String className) {
        return sRuningActivities.get(className);
    }
}
