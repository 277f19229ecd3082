package io.dcloud.common.util;

import android.graphics.Color;

public class PdrUtil {
    /**
     * Reads a size written like "60px" or "60": the number, times scale. The default is returned
     * when the text is empty or holds no number.
     */
    public static float parseFloat(String value, float scale, float defaultValue) {
        value = value.trim();
        // Only a lowercase px suffix is cut, so "60dp" or "60PX" fails to parse and gives the
        // default.
        if (value.endsWith("px")) {
            value = value.substring(0, value.length() - 2);
        }
        try {
            return Float.parseFloat(value) * scale;
        } catch (NumberFormatException e) {
            // The default comes back as given, not multiplied by scale.
            return defaultValue;
        }
    }

    public static int parseInt(String value, int scale, int defaultValue) {
        // The cast truncates: "12.9px" at scale 1 gives 12, not 13.
        return (int) parseFloat(value, scale, defaultValue);
    }

    /**
     * A status bar can show any colour but a fully transparent one.
     */
    public static boolean checkStatusbarColor(int color) {
        return Color.alpha(color) != 0;
    }
}
