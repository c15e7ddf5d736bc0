package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Random;

/**
 * Floating state of a bubble. It drifts, bounces off the screen edges and other nodes, wobbles its
 * scale, can be dragged and flung, and pops on tap. update() returns the id of the next state
 * ("pop", "fadeoff") or null to stay.
 */
public class BubbleNodeStateFloating extends BubbleNodeStateImpl implements TouchEvents, GestureEvents
{
    private static final String LOG_TAG = "Bubble-FloatingState";

    /**
     * Defines which pop method to use.
     */
    private enum PopMethod
    {
        EXPAND, // The bubble expands in size and then bursts/explodes.
        TAP,    // The bubble is popped when it receives a Tap gesture.
    }

    // General
    private String nextState;

    /**
     * Phase of the wobble, treated as degrees when converted to radians. It advances by
     * elapsedTime each update and is reset to 0 when a collision wobble starts or ends.
     */
    private double counter;

    /**
     * Fraction of the gap between the current and target scale closed each update. It grows 10%
     * per update up to about 0.9, so a lower value eases into the new wobble.
     */
    private float lerp;

    private boolean held;
    private boolean moved;

    /**
     * Last pan delta after axis inversion. touchesEnded uses it to fling the bubble.
     */
    private PointF lastTranslation;
    private PointF lastTouchPoint;

    /**
     * Turn applied each update, fixed between recalculations and scaled by the speed ratio.
     */
    private float angleOffsetRadiansPerUpdate;

    private Random randomNumberGenerator;

    private BubbleNodeStateFloatingBroadcastReceiver receiver;

    // Settings
    private PointF originalScale;
    private boolean invertedYAxis;
    private boolean invertedXAxis;

    // Special Features (that can be enabled/disabled)
    private boolean canPop;
    private boolean doOnEdgeCollision;

    // Xml property values
    private PopMethod popMethod;

    // Angle Change properties
    private boolean angleChangeEnabled;
    /**
     * Index 0 is the normal turn in degrees. Index 1 is used after an edge collision, index 2
     * after a node collision.
     */
    private float[] angleChangeInitialData; // Angle, AngleChangeAllowed, AngleChangeAmount;
    private float angleChangeTime;
    /**
     * Defaults to 0 unless "floatingAngleChangeTime" is set, in which case the turn is
     * re-randomised every update.
     */
    private float recalculateAngleChangeInitialDuration;
    private float recalculateAngleChangeDuration;
    private boolean forceRecalculateAngleChange;

    // Wobble (periodic oscillation) properties
    private float[] oscillationDataX; // Frequency, Amplitude
    private float[] oscillationDataY; // Frequency, Amplitude
    private float[] oscillationCollisionData; // Frequency, Amplitude

    /**
     * Divides the wobble amplitude before it is added to originalScale.
     */
    private float scaleCompensation;

    // Speed properties
    private float speedDampen;

    // Collision/Effect properties
    private SceneNode lastSceneNodeCollidedWith;
    private float oscillationCollisionScale;
    private float oscillationCollisionScaleDuration;
    private float oscillationCollisionScaleTime;
    private float expandCurrentDuration;
    private float expandDuration;
    private float initialIconSpringDuration;
    private float currentIconSpringDuration;
    private PointF collisionVector;
    /**
     * Grace period in seconds after entering. Edge, node and angle-change handling are skipped
     * until it runs out.
     */
    private float ignoreAngleChangeAndCollisionsTime;

    // Constants
    private static final float TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD = 0.5f;

    private static final float ICON_SPRING_DEFAULT_TIME = 1.5f;

    private static final float BUBBLE_EXPAND_DURATION = 0.75f;
    private static final float BUBBLE_EXPAND_SCALE = 30.0f;

    private static final float BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION = 1.5f;

    /**
     * Construct the BubbleNodeStateFloating state.
     * @param owner The scene node which the state belongs to.
     */
    public BubbleNodeStateFloating(SceneNode owner)
    {
        super(owner);

        this.oscillationDataX       = new float[2];
        this.oscillationDataY       = new float[2];
        this.oscillationCollisionData = new float[2];
        this.angleChangeInitialData = new float[3];

        this.randomNumberGenerator = new Random();

        this.scaleCompensation = 1.0f;
        this.invertedYAxis = false;
        this.invertedXAxis = false;

        this.popMethod = PopMethod.TAP;

        // Default values are given to each variable here to prevent values being 0 and breaking the state.
        // Values can be overridden in the xml file.
        this.oscillationDataX[0] = 2.25f; // Frequency
        this.oscillationDataX[1] = 10.25f; // Amplitude
        this.oscillationDataY[0] = 4.75f; // Frequency
        this.oscillationDataY[1] = 8.75f; // Amplitude

        this.oscillationCollisionData[0] = 50.0f; // Frequency
        this.oscillationCollisionData[1] = 5.0f; // Amplitude

        this.ignoreAngleChangeAndCollisionsTime = BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION;

        this.angleChangeInitialData[0] = 35.0f; // Angle
        this.angleChangeInitialData[1] = 15.0f; // AngleChangeAllowed
        this.angleChangeInitialData[2] = 0.0f; // AngleChangedAmount;

        this.speedDampen = 0.9f;

        this.angleChangeEnabled = true;
        this.forceRecalculateAngleChange = false;
        this.doOnEdgeCollision = false;
        this.canPop = true;
    }

    /**
     * Calculates the final direction of the bubble after the angle change has been calculated.
     *
     * @param direction The original direction of the bubble.
     * @param timeDiff The difference in time between the last frame and this frame.
     * @return The new direction.
     */
    private PointF calculateFinalDirectionAfterAngleChange(PointF direction, double timeDiff)
    {
        // Picks the turn size by collision state. An edge collision sets the scale to exactly
        // 0.60, so the 15° slot applies. A node collision sets 1.0, so slot 2 applies, which
        // defaults to 0 (no turn).
        float angle = this.angleChangeInitialData[0];

        if (this.oscillationCollisionScale > 0.0f)
        {
            angle = this.oscillationCollisionScale > 0.60f ?
                                           this.angleChangeInitialData[2] :
                                           this.angleChangeInitialData[1];
        }

        // The arguments are swapped, so the angle is measured from +y. This matches sin giving x
        // and cos giving y below. For example, direction (0,1) gives 0 rad.
        float curFacingAngleRadians = (float) Math.atan2(direction.x, direction.y);
        // A ratio above 1 means the bubble is faster than its target. That makes it turn more per
        // update and re-randomise sooner.
        float speedRatio = owner().speed() / ((BubbleNode)owner()).targetSpeed();


        this.angleChangeTime += timeDiff;

        if (this.forceRecalculateAngleChange || this.angleChangeTime > this.recalculateAngleChangeDuration)
        {
            // Fixed from this update's timeDiff and then reused every update until the next
            // recalculation. Example: 35° at timeDiff 1/60 gives about 0.0102 rad per update.
            this.angleOffsetRadiansPerUpdate = (float) (Math.toRadians(angle) * timeDiff);

            // A signed remainder lies in -99..99. Only remainders above 50 reverse the turn.
            if (this.randomNumberGenerator.nextInt() % 100 > 50)
            {
                this.angleOffsetRadiansPerUpdate = -this.angleOffsetRadiansPerUpdate;
            }

            // Example: an initial duration of 2 s at twice the target speed re-randomises after 1
            // s.
            this.recalculateAngleChangeDuration = this.recalculateAngleChangeInitialDuration / speedRatio;
            this.angleChangeTime = 0.0f;
            this.forceRecalculateAngleChange = false;
        }

        // The result is a unit vector whatever the length of the incoming direction.
        float newFacingAngleRadians = curFacingAngleRadians + (this.angleOffsetRadiansPerUpdate * speedRatio);
        float x = FloatMath.sin(newFacingAngleRadians);
        float y = FloatMath.cos(newFacingAngleRadians);

        return new PointF(x, y);
    }

    /**
     * Hook for the collision audio effect; currently does nothing.
     */
    private void createCollisionAudioEffect()
    {
    }

    /**
     * Hook for the initial release audio effect; currently does nothing.
     */
    private void createReleaseAudioEffect()
    {
    }

    /**
     * Called when an edge collision has occurred.
     */
    private void onEdgeCollision()
    {
        // Set up the collision wobble effect
        this.oscillationCollisionScale = 0.60f;
        // Edge hits get a smaller (0.60) and shorter (0.5 s) wobble than node hits (1.0 for 0.75
        // s). Resetting counter starts the wobble at phase 0.
        this.oscillationCollisionScaleDuration = 0.5f;
        this.oscillationCollisionScaleTime = this.oscillationCollisionScaleDuration;
        this.counter = 0.0;
        this.lerp = 0.50f;
    }

    /**
     * Called when a collision has occured between the scene graph node and another.
     *
     * @param withNode The other scene graph node.
     *
     * @return The new direction of node.
     */
    private PointF onNodeCollision(SceneNode withNode)
    {
        // compute normal
        PointF normal = new PointF(owner().position().x - withNode.position().x, owner().position().y - withNode.position().y);
        // Unit normal pointing from the other node towards this one.
        float fDistance = FloatMath.sqrt(normal.x * normal.x + normal.y * normal.y);

        normal = new PointF(normal.x / fDistance, normal.y / fDistance);

        // Update owner direction
        PointF ownerDirection = new PointF(owner().direction().x + (normal.x - owner().direction().x)* TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD,
                                           owner().direction().y + (normal.y - owner().direction().y)* TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD);


        // Update withNode direction
        if (withNode.allowCollisionChanges())
        {
            // The other node is pushed halfway towards the opposite normal, but only if it
            // currently accepts collision changes.
            PointF withNodeDirection = new PointF(withNode.direction().x + (-normal.x - withNode.direction().x)* TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD,
                                                  withNode.direction().y + (-normal.y - withNode.direction().y)* TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD);
            withNode.setDirection(withNodeDirection);
        }


        // Calculate speed change
        float speedDifference = owner().speed() - withNode.speed();
        // Half of the speed gap moves from the faster bubble to the slower one. Example: speeds
        // 300 and 100 give a change of 100. The other node becomes 200 (capped at 1000) and the
        // owner becomes 200 (never below its target speed); with the speeds swapped the change is
        // -100 and both become 200 as well.
        float speedChange = TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD * speedDifference;

        // Update withNode speed
        if (withNode.allowCollisionChanges())
        {
            float proposedSpeed = withNode.speed() + speedChange;

            if (proposedSpeed > 1000.0f)
            {
                proposedSpeed = 1000.0f;
            }

            withNode.setSpeed(proposedSpeed);
        }

        // Update owner speed
        float proposedSpeed = owner().speed() - speedChange;

        if (proposedSpeed > 1000.0f)
        {
            proposedSpeed = 1000.0f;
        }
        else if (proposedSpeed < ((BubbleNode) owner()).targetSpeed())
        {
            proposedSpeed = ((BubbleNode) owner()).targetSpeed();
        }

        owner().setSpeed(proposedSpeed);


        // Set up the expand/icon spring effects
        this.oscillationCollisionScale = 1.0f;
        this.oscillationCollisionScaleDuration = BUBBLE_EXPAND_DURATION;
        this.oscillationCollisionScaleTime = this.oscillationCollisionScaleDuration;

        this.lerp = 0.50f;
        this.initialIconSpringDuration = ICON_SPRING_DEFAULT_TIME;
        this.currentIconSpringDuration = this.initialIconSpringDuration;

        this.collisionVector = new PointF(normal.x, normal.y);
        // Remembered so that the same overlap is not handled again every update. It is cleared
        // when the collision wobble ends.
        this.lastSceneNodeCollidedWith = withNode;

        return ownerDirection;
    }

    /**
     * Wobbles the bubble by moving its scale between certain points.
     *
     * @param timeDiff The difference in time between the last frame and this frame.
     * @param elapsedTime The amount the oscillation counter advances by.
     */
    private void oscillateBubble(double timeDiff,double elapsedTime)
    {
        float amplitudeX;
        float amplitudeY;

        // Three mutually exclusive effects, in priority order: collision wobble, expand-then-pop,
        // and idle wobble.
        if (this.oscillationCollisionScaleTime > 0.0f)
        {
            float newFrequency = this.oscillationCollisionData[0];
            float newAmplitude = this.oscillationCollisionData[1] * this.oscillationCollisionScale;

            float oldAngle = (float) Math.toRadians(this.counter);
            amplitudeX = FloatMath.sin(oldAngle * newFrequency) * newAmplitude;
            amplitudeY = FloatMath.sin(oldAngle * newFrequency) * newAmplitude;


            // Reduce oscillationCollisionScale based on difference in time of the collision effect.
            float timeDifference = 1 - (this.oscillationCollisionScaleTime / this.oscillationCollisionScaleDuration);
            if (timeDifference > TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD)
            {
                this.oscillationCollisionScale *= 1 - (timeDifference - TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD);
            }

            this.oscillationCollisionScaleTime -= timeDiff;
            if (this.oscillationCollisionScaleTime < 0.0f)
            {
                this.oscillationCollisionScale = 0.0f;
                this.oscillationCollisionScaleDuration = 0.0f;
                this.oscillationCollisionScaleTime = this.oscillationCollisionScaleDuration;
                this.counter = 0.0;
                // The collision effect is over. The low lerp makes the return to the idle wobble
                // ease in.
                this.lerp = 0.1f;

                this.lastSceneNodeCollidedWith = null;
            }
        }
        else
        {
            if (this.expandDuration > 0.0f)
            {
                // Bubble Expand effect
                amplitudeX = (1 - (this.expandCurrentDuration / this.expandDuration)) * BUBBLE_EXPAND_SCALE;
                amplitudeY = (1 - (this.expandCurrentDuration / this.expandDuration)) * BUBBLE_EXPAND_SCALE;

                this.expandCurrentDuration -= timeDiff;
                if (this.expandCurrentDuration <= 0.0f)
                {
                    this.expandCurrentDuration = 0.0f;
                    this.nextState = "pop";
                }
            }
            else
            {
                // Bubble Wobble (periodic oscillation) effect
                float angle = (float) Math.toRadians(this.counter);
                // abs keeps the scale at or above originalScale. x uses sin and y uses cos, so the
                // two axes peak at different times.
                amplitudeX = Math.abs(FloatMath.sin(this.oscillationDataX[0] * angle)) * this.oscillationDataX[1];
                amplitudeY = Math.abs(FloatMath.cos(this.oscillationDataY[0] * angle)) * this.oscillationDataY[1];
            }
        }

        this.counter += elapsedTime;

        // setOriginalScale must have been called before the first update, because originalScale is
        // read here.
        PointF targetScale = new PointF(this.originalScale.x + amplitudeX / this.scaleCompensation,
                                        this.originalScale.y + amplitudeY / this.scaleCompensation);

        PointF currentScale = owner().scale();

        float x = currentScale.x + ((targetScale.x - currentScale.x) * this.lerp);
        float y = currentScale.y + ((targetScale.y - currentScale.y) * this.lerp);

        // Example: starting from 0.05, it takes about 31 updates to reach 0.9.
        if (this.lerp < 0.9f)
        {
            this.lerp *= 1.1f;
        }

        PointF newScale = new PointF(x, y);

        owner().setScale(newScale);
    }

    /**
     * Updates the direction of the bubble. (Used between touch event methods)
     *
     * @param direction The direction the bubble is moving in.
     */
    private void updateDirectionAndSpeedFromTouchEvent(PointF direction)
    {
        owner().setDirection(direction);

        // Speed is 30 times the movement length, capped at 1000. Example: a movement of (3,4) has
        // length 5 and gives speed 150.
        float SCENEGRAPHNODE_SPEED_TOUCHMAGNIFIER = 30.0f;

        // Need to ensure the speed factor isn't too low or else it will look as if nothing happened.
        float newSpeed = SCENEGRAPHNODE_SPEED_TOUCHMAGNIFIER * FloatMath.sqrt(direction.x * direction.x + direction.y * direction.y);
        owner().setSpeed(Math.min(newSpeed, 1000));
    }

    /**
     * Updates the spring effect on the bubble's icon.
     *
     * @param timeDiff The difference in time between the last frame and this frame.
     */
    private void updateIconSpringEffect(double timeDiff)
    {
        float amplitude = 3.0f;
        float frequency = 20.0f;

        this.currentIconSpringDuration -= timeDiff;
        // The icon oscillates along the collision normal and fades linearly. Example: with 0.75 s
        // left of 1.5 s, the offset is half strength.
        float nextAmplitude = FloatMath.sin(this.currentIconSpringDuration * frequency) * amplitude;
        float decayScale = (this.currentIconSpringDuration / this.initialIconSpringDuration);

        PointF offset = new PointF(this.collisionVector.x * nextAmplitude * decayScale,
                                   this.collisionVector.y * nextAmplitude * decayScale);

        SceneNode node = owner();
        if (node instanceof BubbleNode)
        {
            BubbleNode bubble = (BubbleNode) node;
            bubble.setIconOffset(offset);
        }

        // Once the spring has run out, the icon is recentred and the duration is set to 0, so
        // update() stops calling this method.
        if (this.currentIconSpringDuration < 0.0f)
        {
            node = owner();
            if (node instanceof BubbleNode)
            {
                BubbleNode bubble = (BubbleNode) node;
                bubble.setIconOffset(new PointF(0.0f, 0.0f));
            }
            this.currentIconSpringDuration = 0.0f;
        }
    }

    /**
     * Updates the position of the bubble. (Used between touch event methods)
     *
     * @param translation The new distance to move in.
     */
    private void updatePositionFromTouchEvent(PointF translation)
    {
        float x = owner().position().x + translation.x;
        float y = owner().position().y + translation.y;

        owner().setPosition(new PointF(x, y));
    }

    /**
     * Called when the current offer is being dismissed.
     *
     * @param serviceIntent The received broadcast intent.
     */
    public void dismissOffer(Intent serviceIntent)
    {
        // Picked up as the return value of the next update().
        this.nextState = "fadeoff";
    }

    @Override
    public void enter()
    {
        OffersLog.d(LOG_TAG, "Enter");

        this.held = false;
        this.moved = false;
        this.nextState = null;

        // Lets other bubbles push this one while it is floating. exit() turns this off again.
        owner().setAllowCollisionChanges(true);

        this.counter = 0.0;
        this.lerp = 0.05f;

        this.oscillationCollisionScale = 0.0f;
        this.oscillationCollisionScaleTime = 0.0f;
        this.oscillationCollisionScaleDuration = 0.0f;
        this.initialIconSpringDuration = 0.0f;
        this.currentIconSpringDuration = 0.0f;

        this.expandCurrentDuration = 0.0f;
        this.expandDuration = 0.0f;

        this.collisionVector = new PointF(0.0f, 0.0f);
        this.lastSceneNodeCollidedWith = null;

        this.angleChangeTime = 0.0f;
        this.recalculateAngleChangeDuration = 0.0f;
        this.forceRecalculateAngleChange = false;
        this.doOnEdgeCollision = false;

        // Starts a fresh grace period so that a bubble entering off-screen or overlapping is not
        // bounced straight away.
        this.ignoreAngleChangeAndCollisionsTime = BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION;
        this.canPop = true;

        createReleaseAudioEffect();

        // Each enter registers a new receiver. Only exit() unregisters it, so enter and exit must
        // be paired.
        this.receiver = new BubbleNodeStateFloatingBroadcastReceiver(this, owner().getContext());
    }

    @Override
    public void exit()
    {
        SceneNode node = owner();
        if (node instanceof BubbleNode)
        {
            BubbleNode bubble = (BubbleNode) node;
            bubble.setIconOffset(new PointF(0.0f, 0.0f));
        }

        owner().setAllowCollisionChanges(false);

        if (this.receiver != null)
        {
            this.receiver.shutdown();
            this.receiver = null;
        }
    }

    @Override
    public void gestureRecognized(GestureRecognizer recognizer)
    {
        if (recognizer instanceof PanGestureRecognizer)
        {
            this.moved = true;
            // The delta is negated in place when an axis is inverted.
            PointF translation = ((PanGestureRecognizer) recognizer).getDelta();

            // Invert axis if invertedYAxis or invertedXAxis is set.
            if (this.invertedYAxis)
            {
                translation.y = -translation.y;
            }
            if (this.invertedXAxis)
            {
                translation.x = -translation.x;
            }

            this.lastTranslation = translation;

            updatePositionFromTouchEvent(translation);

            this.lerp = 0.1f;
        }
        else if (recognizer instanceof TapGestureRecognizer)
        {
            // In EXPAND mode a tap only triggers the edge wobble.
            if (this.popMethod == PopMethod.EXPAND)
            {
                this.doOnEdgeCollision = true;
            }
            else if (this.popMethod == PopMethod.TAP)
            {
                if (this.canPop)
                {
                    // Tags the broadcast with this bubble's hash so that only this bubble blocks
                    // further pops. Every bubble's receiver gets the broadcast.
                    Intent intent = new Intent("offerActivationTransactionBegin");
                    intent.putExtra("ownerhashcode", owner().hashCode());
                    LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);

                    // While a transaction from this bubble is pending, canPop is false, so further
                    // taps only wobble.
                    this.nextState = "pop";
                }
                else
                {
                    this.doOnEdgeCollision = true;
                }
            }
        }
    }

    /**
     * Called when a transaction to activate an offer has begun.
     *
     * @param intent The intent.
     */
    public void offerActivationTransactionBegin(Intent intent)
    {
        // A missing extra reads as 0. It then only matches an owner whose hash code is 0.
        if (intent.getIntExtra("ownerhashcode", 0) == owner().hashCode())
        {
            this.canPop = false;
        }
    }

    /**
     * Called when a transaction to activate an offer has ended.
     *
     * @param intent The intent.
     */
    public void offerActivationTransactionEnd(Intent intent)
    {
        // Any end broadcast re-enables popping, whichever bubble started the transaction.
        this.canPop = true;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties)
    {
        Object value;
        // Each key applies only if it is present with exactly the expected type. Otherwise the
        // constructor default stays. The pop method must be the PopMethod value itself, not a
        // string.
        if ((value = properties.get("floatingPopMethod")) != null && value instanceof PopMethod)
        {
            this.popMethod = (PopMethod) value;
        }

        if ((value = properties.get("floatingWobbleXFrequency")) != null && value instanceof Float)
        {
            this.oscillationDataX[0] = (Float) value;
        }

        if ((value = properties.get("floatingWobbleXAmplitude")) != null && value instanceof Float)
        {
            this.oscillationDataX[1] = (Float) value;
        }

        if ((value = properties.get("floatingWobbleYFrequency")) != null && value instanceof Float)
        {
            this.oscillationDataY[0] = (Float) value;
        }

        if ((value = properties.get("floatingWobbleYAmplitude")) != null && value instanceof Float)
        {
            this.oscillationDataY[1] = (Float) value;
        }

        if ((value = properties.get("collisionToNodeFrequency")) != null && value instanceof Float)
        {
            this.oscillationCollisionData[0] = (Float) value;
        }

        if ((value = properties.get("collisionToNodeAmplitude")) != null && value instanceof Float)
        {
            this.oscillationCollisionData[1] = (Float) value;
        }

        if ((value = properties.get("floatingAngleChangeEnabled")) != null && value instanceof Boolean)
        {
            this.angleChangeEnabled = (Boolean) value;
        }

        if ((value = properties.get("floatingAngleChange")) != null && value instanceof Float)
        {
            this.angleChangeInitialData[0] = (Float) value;
        }

        if ((value = properties.get("floatingAngleChangeTime")) != null && value instanceof Float)
        {
            this.recalculateAngleChangeInitialDuration = (Float) value;
        }

        if ((value = properties.get("floatingSpeedDampen")) != null && value instanceof Float)
        {
            this.speedDampen = (Float) value;
        }
    }

    /**
     * Should the x-axis be inversed when updating the position? (Ie should left become right?)
     *
     * @param invertedXAxis True: The X axis should be inverted.
     *                      False: The X axis should NOT be inverted.
     */
    public void setInvertedXAxis(boolean invertedXAxis)
    {
        this.invertedXAxis = invertedXAxis;
    }

    /**
     * Should the y-axis be inversed when updating the position? (Ie should up become down?)
     *
     * @param invertedYAxis True: The Y axis should be inverted.
     *                      False: The Y axis should NOT be inverted.
     */
    public void setInvertedYAxis(boolean invertedYAxis)
    {
        this.invertedYAxis = invertedYAxis;
    }

    /**
     * Sets the original scale of the node.
     *
     * @param originalScale The original scale of the node.
     */
    public void setOriginalScale(PointF originalScale)
    {
        this.originalScale = originalScale;
    }

    @Override
    public void touchesBegan(MotionEvent event, View view)
    {
        this.held = true;
        this.moved = false;

        // While held, this bubble takes no part in collisions and skips movement in update(). The
        // collision wobble is cancelled here.
        owner().setCollisionEnabled(false);

        this.oscillationCollisionScale = 0.0f;
        this.oscillationCollisionScaleTime = 0.0f;
        this.oscillationCollisionScaleDuration = 0.0f;
        this.lerp = 0.1f;
        this.lastTranslation = new PointF(0.0f, 0.0f);
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view)
    {
        this.held = false;

        owner().setCollisionEnabled(true);

        this.lerp = 0.1f;
    }

    @Override
    public void touchesEnded(MotionEvent event, View view)
    {
        if (this.moved)
        {
            PointF lastMovePoint = this.lastTouchPoint;
            PointF touchEnd = new PointF(event.getX(), event.getY());

            float x = lastMovePoint.x - touchEnd.x;
            float y = lastMovePoint.y - touchEnd.y;

            if (this.invertedYAxis)
            {
                y = -y;
            }

            if (this.invertedXAxis)
            {
                x = -x;
            }

            // The release flings the bubble with half of the last pan step plus the finger's
            // move since then. It is moved by that step and given it as direction, with speed
            // scaled in updateDirectionAndSpeedFromTouchEvent.
            x += this.lastTranslation.x;
            y += this.lastTranslation.y;

            float movementLossStrength = 0.5f;

            PointF endMovement = new PointF(x * movementLossStrength, y * movementLossStrength);

            updatePositionFromTouchEvent(endMovement);

            updateDirectionAndSpeedFromTouchEvent(endMovement);

            // Picks a fresh random drift for the new heading on the next update.
            this.forceRecalculateAngleChange = true;
        }

        this.held = false;

        owner().setCollisionEnabled(true);

        this.lerp = 0.1f;
    }

    @Override
    public void touchesMoved(MotionEvent event, View view)
    {
        this.lastTouchPoint = new PointF(event.getX(), event.getY());
    }

    @Override
    public String update(double timeDifference, double elapsedTime)
    {
        // While held, only the wobble and icon spring run. Position comes from the pan gestures.
        if (this.held == false)
        {
            RectF screenBounds = DeviceUtils.screenbounds(owner().getContext());

            PointF position = owner().position();
            PointF direction = owner().direction();
            PointF velocity = owner().velocity();

            // The next position uses the velocity read before any bounce. A reversed direction
            // takes effect on the following update.
            float pNextPositionX = position.x + (velocity.x * (float) timeDifference);
            float pNextPositionY = position.y + (velocity.y * (float) timeDifference);

            float radius = owner().radius();

            // The left and top edges are taken as 0. The right and bottom edges come from the
            // screen bounds.
            if (this.ignoreAngleChangeAndCollisionsTime <= 0.0f)
            {
                // Check edge collisions
                if (pNextPositionX - radius < -0.0f)
                {
                    // The bubble is flipped only while heading outwards. A bubble already past an
                    // edge is then not flipped back and forth every update.
                    if (direction.x < 0.0f)
                    {
                        OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - HORIZONTAL");
                        direction.x = -direction.x;
                        this.doOnEdgeCollision = true;

                        this.forceRecalculateAngleChange = true;
                    }
                }
                else if (pNextPositionX + radius > screenBounds.right + 0.0f)
                {
                    if (direction.x > 0.0f)
                    {
                        OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - HORIZONTAL");
                        direction.x = -direction.x;
                        this.doOnEdgeCollision = true;

                        this.forceRecalculateAngleChange = true;
                    }
                }

                if (pNextPositionY - radius < -0.0f)
                {
                    if (direction.y < 0.0f)
                    {
                        OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - VERTICLE");
                        direction.y = -direction.y;
                        this.doOnEdgeCollision = true;

                        this.forceRecalculateAngleChange = true;
                    }
                }
                else if (pNextPositionY + radius > screenBounds.bottom + 0.0f)
                {
                    if (direction.y > 0.0f)
                    {
                        OffersLog.d(LOG_TAG, "BOUNDSCOLLISION - VERTICLE");
                        direction.y = -direction.y;
                        this.doOnEdgeCollision = true;

                        this.forceRecalculateAngleChange = true;
                    }
                }

                // Check collisions with other scene graph nodes
                SceneNode collision = Scenegraph.getInstance().nodeCollision(owner());
                // Ignores the node it last hit until that collision wobble finishes.
                if (collision != null && collision != this.lastSceneNodeCollidedWith)
                {
                    direction = onNodeCollision(collision);

                    createCollisionAudioEffect();
                }

                // Dampen angle changes
                if (this.angleChangeEnabled)
                {
                    direction = calculateFinalDirectionAfterAngleChange(direction, timeDifference);
                }
            }

            // Check edge collisions
            if (this.doOnEdgeCollision)
            {
                OffersLog.d(LOG_TAG, "EDGECOLLISION");
                onEdgeCollision();

                createCollisionAudioEffect();

                this.doOnEdgeCollision = false;
            }

            // Update ignore angle change & collisions time
            if (this.ignoreAngleChangeAndCollisionsTime > 0.0f)
            {
                this.ignoreAngleChangeAndCollisionsTime -= timeDifference;
            }

            // Finally set updated direction/position information back into owner
            owner().setDirection(direction);
            owner().setPosition(new PointF(pNextPositionX, pNextPositionY));

            // Dampen the current speed to the targeted speed of the state.
            // s1 = s0 + (targetSpeed - s0) * (1.0 - speedDampen) * dt

            float speedDifference = ((BubbleNode) owner()).targetSpeed() - owner().speed();
            owner().setSpeed(owner().speed() + (float)(speedDifference * (1.0 - this.speedDampen) * (float)elapsedTime));
        }

        // Runs even while held, so a dragged bubble keeps wobbling.
        oscillateBubble(timeDifference, elapsedTime);

        if (this.currentIconSpringDuration > 0.0f)
        {
            updateIconSpringEffect(timeDifference);
        }

        return this.nextState;
    }

    /**
     * Forwards offer dismissal and offer activation broadcasts to the floating state.
     */
    private class BubbleNodeStateFloatingBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Holds the state weakly so the registration does not keep the state alive. Broadcasts
         * arriving after the state is collected are dropped.
         */
        private WeakReference<BubbleNodeStateFloating> owner = new WeakReference<BubbleNodeStateFloating>(null);

        private Context context;

        /**
         * Construct the BubbleNodeStateFloatingBroadcastReceiver.
         *
         * @param owner The owner of the broadcast receiver.
         * @param context The context the receiver will receive broadcasts from.
         */
        public BubbleNodeStateFloatingBroadcastReceiver(BubbleNodeStateFloating owner, Context context)
        {
            this.owner = new WeakReference<BubbleNodeStateFloating>(owner);
            this.context = context;

            // Listens for offers being dismissed.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("dismissoffers"));

            // Listens for the start of an offer activation transaction.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerActivationTransactionBegin"));

            // Listens for the end of an offer activation transaction.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerActivationTransactionEnd"));
        }

        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            String action = pIntent.getAction();
            if (action.equals("dismissoffers"))
            {
                BubbleNodeStateFloating owner = this.owner.get();
                if (owner != null)
                {
                    owner.dismissOffer(pIntent);
                }
            }
            else if (action.equals("offerActivationTransactionBegin"))
            {
                BubbleNodeStateFloating owner = this.owner.get();
                if (owner != null)
                {
                    owner.offerActivationTransactionBegin(pIntent);
                }
            }
            else if (action.equals("offerActivationTransactionEnd"))
            {
                BubbleNodeStateFloating owner = this.owner.get();
                if (owner != null)
                {
                    owner.offerActivationTransactionEnd(pIntent);
                }
            }
        }

        /**
         * Called when the broadcast receiver should be removed.
         */
        public void shutdown()
        {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
        }
    }
}
