package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Final state of a bubble that faded or swiped off. On enter it broadcasts "closeoffer" with the
 * owner's hash code; the bubble then reports the close and removes itself from the scene, and the
 * GUI looks for the next offer to show. It stays here until removed.
 */
public class BubbleNodeStateClose extends BubbleNodeStateImpl {

    public BubbleNodeStateClose(SceneNode owner) {
        super(owner);
    }

    @Override
    public void enter() {
        Intent intent = new Intent("closeoffer");
        intent.putExtra("ownerhashcode", owner().hashCode());
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }
}
