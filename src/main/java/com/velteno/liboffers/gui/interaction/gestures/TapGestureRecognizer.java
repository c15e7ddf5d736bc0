package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

/**
 * A single tap, recognised from the event that ended it
 */
public class TapGestureRecognizer extends GestureRecognizer {

    public TapGestureRecognizer(MotionEvent event) {
        super();
        events.add(event);
    }
}
