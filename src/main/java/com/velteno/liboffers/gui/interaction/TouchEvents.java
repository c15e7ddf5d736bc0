package com.velteno.liboffers.gui.interaction;

import android.view.MotionEvent;
import android.view.View;

/**
 * Raw touches passed on to the node (or state) being touched
 */
public interface TouchEvents {

    void touchesBegan(MotionEvent event, View view);

    void touchesMoved(MotionEvent event, View view);

    void touchesEnded(MotionEvent event, View view);

    void touchesCancelled(MotionEvent event, View view);
}
