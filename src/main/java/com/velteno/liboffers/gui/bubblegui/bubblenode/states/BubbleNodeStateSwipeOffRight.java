/*
 * Sends a bubble off the right edge: on entry it sets a rightward direction at speed 600, and each
 * update moves it until it has left the screen, then returns "close".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

public class BubbleNodeStateSwipeOffRight extends BubbleNodeStateImpl {

    public BubbleNodeStateSwipeOffRight(SceneNode owner) {
        super(owner);
    }

    @Override
    public void enter() {
        owner().setDirection(new PointF(1.0f, 0.0f));
        owner().setSpeed(600.0f);

        createSwipeAudioNode();
    }

    @Override
    public String update(double deltaTime, double elapsedTime) {
        String nextState = null;
        RectF screenbounds = DeviceUtils.screenbounds(owner().getContext());
        PointF screenPos = owner().position();
        PointF velocity = owner().velocity();
        float radius = owner().radius();

        float newX = screenPos.x + (velocity.x * (float)deltaTime);
        float newY = screenPos.y + (velocity.y * (float)deltaTime);

        // The test reduces to newX > right + radius, i.e. the bubble's left edge is past the right
        // edge, e.g. with right 1080 and radius 50 it closes once newX exceeds 1130; the final
        // step is not applied.
        if (newX + radius > (screenbounds.right + (radius * 2))) {
            nextState = "close";
        } else {
            owner().setPosition(new PointF(newX, newY));
        }
        return nextState;
    }

    private void createSwipeAudioNode() {
    }
}
