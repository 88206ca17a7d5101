/*
 * Targets a single tap can pick, handed to VisionTabListener.onSingleTab.
 */
package com.branetra.bmwwatchface.misc;

public enum VisionAction {
    FITNESS,
    NOW,
    PHONE,
    CALENDAR,
    EMAIL,
    MESSAGE,
    CENTER
}
