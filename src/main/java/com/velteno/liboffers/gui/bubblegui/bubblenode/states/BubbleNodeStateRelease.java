/*
 * Handles a release from the corner: on entry it broadcasts "offerreleased" with release type
 * "cornerTap", then moves the bubble one velocity step and hands over to "floating".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateRelease extends BubbleNodeStateImpl {

    public BubbleNodeStateRelease(final SceneNode owner) {
        super(owner);
    }

    @Override
    public void enter() {
        Intent intent = new Intent("offerreleased");
        intent.putExtra("ownerhashcode", owner().hashCode());
        intent.putExtra("releaseType", "cornerTap");
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }

    @Override
    public String update(double deltaTime, double elapsedTime) {
        // This step uses the velocity the owner already has, and runs once, since the method
        // always returns "floating".
        PointF pos = owner().position();
        float newX = pos.x + (owner().velocity().x * (float)deltaTime);
        float newY = pos.y + (owner().velocity().y * (float)deltaTime);

        owner().setPosition(new PointF(newX, newY));

        // transition to floating state
        return "floating";
    }
}
