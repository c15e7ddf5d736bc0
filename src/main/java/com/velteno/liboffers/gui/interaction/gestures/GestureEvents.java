package com.velteno.liboffers.gui.interaction.gestures;

/**
 * Recognised gestures passed on to the node (or state) being touched
 */
public interface GestureEvents {

    void gestureRecognized(GestureRecognizer gestureRecognizer);
}
