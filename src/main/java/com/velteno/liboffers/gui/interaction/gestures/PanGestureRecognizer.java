/*
 * Holds a finished pan gesture: its start and end motion events, stored in that order in the
 * inherited events list, plus the caller's movement as a PointF delta.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class PanGestureRecognizer extends GestureRecognizer {

    private PointF delta;

    public PanGestureRecognizer(MotionEvent start, MotionEvent end, float dX, float dY) {
        super();
        events = new ArrayList<MotionEvent>(2);
        events.add(start);
        events.add(end);
        delta = new PointF(dX, dY);
    }

    public PointF getDelta() {
        return this.delta;
    }

}
