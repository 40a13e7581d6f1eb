/*
 * Callback contract for querying and reporting whether the camera has focused.
 */
package com.lordevel.checkcapture.core;

public interface FocusEventListener {
    boolean isFocussed();
    void didFocus(boolean b);
}
