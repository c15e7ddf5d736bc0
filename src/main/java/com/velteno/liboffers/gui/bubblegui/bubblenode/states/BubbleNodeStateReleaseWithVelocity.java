/*
 * Releases a bubble with a configured speed, broadcasts "offerreleased" with the release type
 * given at construction, and keeps moving the bubble by its velocity each frame until it lies
 * inside the screen, then hands over to "floating".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStateReleaseWithVelocity extends BubbleNodeStateImpl {

    private String releaseType;
    /**
     * Set only by parseProperties, so it stays 0 when that method is not called or lacks
     * "releaseSpeed"; enter applies it to the owner.
     */
    private float releaseSpeed;

    public BubbleNodeStateReleaseWithVelocity(final SceneNode owner, final String releaseType) {
        super(owner);
        this.releaseType = releaseType;
    }

    @Override
    public void enter() {
        owner().setSpeed(releaseSpeed);
        Intent intent = new Intent("offerreleased");
        intent.putExtra("ownerhashcode", owner().hashCode());
        intent.putExtra("releaseType", releaseType);
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }

    @Override
    public void parseProperties(final HashMap<String, Object> properties) {

        if (properties.containsKey("releaseSpeed")) {
            // The value must be a Float, because the cast throws ClassCastException for any other
            // type.
            releaseSpeed = (Float) properties.get("releaseSpeed");
        }
    }

    @Override
    public String update(double deltaTime, double elapsedTime) {
        PointF pos = owner().position();
        PointF velocity = owner().velocity();

        float newX = pos.x + velocity.x * (float)deltaTime;
        float newY = pos.y + velocity.y * (float)deltaTime;

        owner().setPosition(new PointF(newX, newY));

        // transition to floating state only while on screen
        String nextState = null;
        // The bounds check is strict on all sides, e.g. with a width of 1080 an x of 0 or 1080
        // still returns null, so a bubble starting off screen keeps moving in this state until it
        // is fully within range.
        RectF bounds = DeviceUtils.screenbounds(owner().getContext());
        if ((newX > 0) && (newX < bounds.width()) && (newY > 0) && (newY < bounds.height())) {
            nextState = "floating";
        }
        return nextState;
    }
}
