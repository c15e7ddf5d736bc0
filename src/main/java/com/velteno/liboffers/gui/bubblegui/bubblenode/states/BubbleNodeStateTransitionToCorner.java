/*
 * Moves a bubble toward a target corner while letting the user drag, flick or tap it away. Gesture
 * and touch callbacks only set flags and move the bubble; update reads those flags, so a tap or
 * flick takes effect on the next frame as a "release" or "releasewithvelocity" transition plus a
 * "shownextoffer" broadcast. setTargetPos must be called before update runs without a drag, since
 * the automatic approach reads targetPos.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateTransitionToCorner extends BubbleNodeStateImpl implements TouchEvents, GestureEvents {

    /**
     * The inversion flags mirror drag deltas on that axis, so a drag in a flipped coordinate frame
     * still moves the bubble the way the finger goes.
     */
    private boolean invertedXAxis;
    private boolean invertedYAxis = false;
    private PointF targetPos;
    /**
     * Kept across frames: once "corner" is set it is returned on every later update until enter
     * clears it.
     */
    private String nextState;
    private String offerId;
    /**
     * Set by the first pan and never cleared in this class; while true, update no longer pulls the
     * bubble toward the corner.
     */
    private boolean moved;
    private PointF lastTranslation;
    private PointF lastTouchPos;
    private boolean releaseBubble;
    private boolean releaseBubbleWithVelocity;


    public BubbleNodeStateTransitionToCorner(SceneNode owner) {
        super(owner);
    }

    @Override
    public void touchesBegan(MotionEvent event, View view) {

    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {
        lastTouchPos = new PointF(event.getX(), event.getY());
    }

    @Override
    public void touchesEnded(MotionEvent event, View view) {
        if (moved) {
            PointF lastMovePos = lastTouchPos;
            PointF touchPos = new PointF(event.getX(), event.getY());

            // The delta runs from the current touch back to the last move position, and is only
            // valid if touchesMoved stored a position first.
            float dx = lastMovePos.x - touchPos.x;
            float dy = lastMovePos.y - touchPos.y;

            if (invertedYAxis) {
                dy = -dy;
            }
            if (invertedXAxis) {
                dx = -dx;
            }
            // Adds the last pan delta and halves the sum, e.g. a last translation of (10, 4) plus
            // a delta of (2, -2) gives (12, 2), then (6, 1).
            PointF translation = new PointF(dx + lastTranslation.x, dy + lastTranslation.y);

            float factor = 0.5f;
            translation.x *= factor;
            translation.y *= factor;

            updatePositionFromTouchEvent(translation);
            updateDirectionAndSpeedFromTouchEvent(translation);
            releaseBubble = true;
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view) {
    }

    @Override
    public void gestureRecognized(GestureRecognizer recognizer) {
        if (recognizer instanceof TapGestureRecognizer) {
            // releaseWithVelocity
            // the bubble is released on the next update cycle
            releaseBubbleWithVelocity = true;
        } else if (recognizer instanceof PanGestureRecognizer) {
            moved = true;
            PanGestureRecognizer panRecognizer = (PanGestureRecognizer) recognizer;
            // The delta is inverted in place and kept as lastTranslation, which touchesEnded later
            // folds into the flick vector.
            PointF translation = panRecognizer.getDelta();
            // Set new position
            if (invertedYAxis) {
                translation.y = -translation.y;
            }
            if (invertedXAxis) {
                translation.x = -translation.x;
            }
            lastTranslation = translation;
            updatePositionFromTouchEvent(translation);
        }
    }

    @Override
    public void enter() {
        releaseBubble = false;
        releaseBubbleWithVelocity = false;
        nextState = null;

        Intent intent = new Intent("showbadgenotification");
        intent.putExtra("ownerhashcode", owner().hashCode());
        intent.putExtra("offerid", offerId);
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }

    @Override
    public String update(double deltaTime, double elapsedTime) {
        // move the bubble to its corner
        if (!moved) {
            PointF pos = owner().position();
            float dx = targetPos.x - pos.x;
            float dy = targetPos.y - pos.y;

            // The fraction of the gap covered each frame grows with elapsedTime. For example,
            // elapsedTime 2 covers 0.2 of it, and elapsedTime 10 or more reaches or passes the target
            // in one frame.
            float slowDownFactor = 0.1f * (float)elapsedTime;
            float newX = pos.x + (dx * slowDownFactor);
            float newY = pos.y +(dy * slowDownFactor);

            // Snaps to the target once the step on both axes is under 0.005, so the bubble ends
            // exactly on targetPos.
            if (Math.abs(newX - pos.x) < 0.005f && Math.abs(newY - pos.y) < 0.005f) {
                owner().setPosition(targetPos);
                nextState = "corner";
            } else {
                owner().setPosition(new PointF(newX, newY));
            }
        }

        // A release request overrides a "corner" result from the same frame, and a drag release
        // wins over a tap release.
        if (releaseBubble) {
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);

            nextState = "release";
        } else if (releaseBubbleWithVelocity) {
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);

            nextState = "releasewithvelocity";
        }
        return nextState;
    }

    public void setInvertedXAxis(boolean invertedXAxis) {
        this.invertedXAxis = invertedXAxis;
    }

    public void setInvertedYAxis(boolean invertedYAxis) {
        this.invertedYAxis = invertedYAxis;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setTargetPos(PointF targetPos) {
        this.targetPos = targetPos;
    }

    private void updatePositionFromTouchEvent(PointF translation) {
        float newX = owner().position().x + translation.x;
        float newY = owner().position().y + translation.y;
        owner().setPosition(new PointF(newX, newY));
    }

    private void updateDirectionAndSpeedFromTouchEvent(PointF translation) {
        owner().setDirection(translation);
        // Speed is the translation length times 30, capped at 1000, e.g. a translation of (6, 1)
        // gives about 182.5.
        float topSpeed = (float) Math.sqrt((translation.x * translation.x) + (translation.y * translation.y)) * 30;
        topSpeed = Math.min(topSpeed, 1000);
        owner().setSpeed(topSpeed);
    }
}
