package io.dcloud.common.util;

/**
 * Static flags live for the whole process, so a test that sets one resets it afterwards.
 */
public class BaseInfo {
    /**
     * Set by the embedding app when its pages draw under the status bar.
     */
    public static boolean isImmersive = false;
}
