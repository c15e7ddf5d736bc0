package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A recognised gesture and the motion events it was recognised from
 */
public class GestureRecognizer {

    protected List<MotionEvent> events;

    public GestureRecognizer() {
        events = new ArrayList<MotionEvent>(1);
    }
}
