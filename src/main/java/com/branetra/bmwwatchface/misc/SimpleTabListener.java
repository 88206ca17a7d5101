/*
 * Callbacks for a double tap and a single tap, with no tap details passed.
 */
package com.branetra.bmwwatchface.misc;

public interface SimpleTabListener{
    void onDoubleTab();

    void onSingleTab();
}
