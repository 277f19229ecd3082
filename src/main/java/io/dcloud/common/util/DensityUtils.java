package io.dcloud.common.util;

import android.content.Context;

public class DensityUtils {
    /**
     * Pixels for the given dp at the display's density, rounded.
     */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds the result: 7dp at density 1.5 is 10.5, giving 11.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
