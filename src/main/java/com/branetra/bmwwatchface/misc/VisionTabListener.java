/*
 * Tap callbacks where a single tap also reports a VisionAction.
 */
package com.branetra.bmwwatchface.misc;

public interface VisionTabListener {
    void onDoubleTab();
    void onSingleTab(VisionAction action);
}
