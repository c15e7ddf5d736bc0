/*
 * Draws and animates one offer bubble with OpenGL ES 2: an icon sprite, an optional bubble sprite
 * and an optional reflection sprite, placed from position, scale, rotation and icon offset.
 * initialise reads a description map, sizes the bubble, puts it offscreen beyond a corner and
 * builds a StateMachine of movement states that starts in "introdelay". Touches and gestures go
 * straight to that machine. Each update first drains a queue of deferred events, then advances the
 * machine, rebuilds the sprite matrices and advances the rotation. Broadcast handlers act only
 * when the intent's "ownerhashcode" equals this node's hashCode.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNodeBroadcastReceiver;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateClose;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFadeOff;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFloating;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateIntroDelay;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStatePop;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateRelease;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateReleaseWithVelocity;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateSwipeOffRight;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateTransitionToCorner;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BubbleNodeOpenGLImpl implements BubbleNode, TouchEvents, GestureEvents, SceneNode {

    private static final String LOG_TAG = "OffersBubbleNode";
    private static final boolean USE_EVENT_QUEUE = true;

    OfferGuiTelemetryHandler offerGuiTelemetryHandler;
    /**
     * Empty until initialise receives a "guiSession"; while it is empty, the session callbacks are
     * skipped.
     */
    WeakReference<OfferGuiSession> offerGuiSession = new WeakReference<OfferGuiSession>(null);
    private Context context;
    private float diameter;
    private float iconScaleFactor;
    private float iconScale;
    private PointF iconOffset;
    private PointF position;
    private PointF rotation;
    private PointF scale;
    private Sprite iconSprite;
    private Sprite bubbleSprite;
    private Sprite bubbleSpriteReflection;
    private PointF direction;    //normalized
    /**
     * Current speed, changed by the states through setSpeed; update compares it with targetSpeed
     * to scale the spin.
     */
    private float speed;
    /**
     * Reference speed: 30 unless "speed" is given. It is also the starting value of speed.
     */
    private float targetSpeed;
    private boolean collisionEnabled;
    private boolean allowCollisionChanges;
    private StateMachine stateMachine;
    private float alphaMultiplier;
    private float rotationRateZRadians;
    /**
     * Sent with every telemetry and session callback so the receiver can tell which bubble fired.
     */
    private int index;
    private BubbleNodeBroadcastReceiver receiver;

    private Offer offer;
    /**
     * Holds event names as Strings. Broadcast handlers and the delayed activation add to it, and
     * update drains it, so scene-graph and sprite changes happen inside this node's update.
     * Because the queue is concurrent, adding and polling need no lock.
     */
    Queue eventQueue;

    /**
     * Only allocates the point objects and starts listening. Sizes, sprites and the state machine
     * come from initialise, which must run before update, draw, touches or shutdown.
     */
    public BubbleNodeOpenGLImpl(Context context) {
        this.context = context;

        iconOffset = new PointF();
        position = new PointF();
        rotation = new PointF();
        scale = new PointF();
        direction = new PointF();

        // Create a new global listener for the supported Broadcast messages
        receiver = new BubbleNodeBroadcastReceiver(this, getContext());
        eventQueue = new ConcurrentLinkedQueue();
    }

    /**
     * Runs 500 ms after activateOffer. The telemetry handler is optional and skipped without one.
     * The session is held weakly and is skipped once it is gone.
     */
    private void deferredActivation() {
        // Send offer activation event up the chain to the  SDK user
        if (offerGuiTelemetryHandler != null) {
            offerGuiTelemetryHandler.offerWasActivatedWithIndex(offer, index);
        }

        // Send an onActivated message back up the chain to the session
        OfferGuiSession session = offerGuiSession.get();
        if (session != null) {
            session.activateOfferWithIndex(offer, index);
        }

        // Remove from scene graph in the next frame
        eventQueue.add("removeFromScene");
    }

    //Initial direction of the balls.
    private PointF determineInitialDirectionsFromCorner(OfferSession.OffersCorner corner, float angleRadians) {
        float initialAngleRadians = angleRadians;
        //Work out dx and dy depending on which corner it starts out at.

        float dx = 0;
        float dy = 0;

        switch (corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                dx = -FloatMath.cos(initialAngleRadians);
                dy = FloatMath.sin(initialAngleRadians);
                break;

            case OFFERS_CORNER_BOTTOM_LEFT:
                dx = FloatMath.cos(initialAngleRadians);
                dy = FloatMath.sin(initialAngleRadians);
                break;

            case OFFERS_CORNER_TOP_LEFT:
                dx = FloatMath.cos(initialAngleRadians);
                dy = -FloatMath.sin(initialAngleRadians);
                break;

            case OFFERS_CORNER_TOP_RIGHT:
                dx = -FloatMath.cos(initialAngleRadians);
                dy = -FloatMath.sin(initialAngleRadians);
                break;
        }

        return new PointF(dx, dy);
    }


    //Initial starting position of the balls.

    private PointF determineInitialPositionFromCorner(OfferSession.OffersCorner corner) {
        RectF bounds = DeviceUtils.screenbounds(getContext());

        //Work out initial position depending on which corner this message is received from.
        float x = 0.f;
        float y = 0.f;

        switch (corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                x = bounds.right + diameter;
                y = -diameter;
                break;

            case OFFERS_CORNER_BOTTOM_LEFT:
                x = -diameter;
                y = -diameter;
                break;

            case OFFERS_CORNER_TOP_LEFT:
                x = -diameter;
                y = bounds.bottom + diameter;
                break;

            case OFFERS_CORNER_TOP_RIGHT:
                x = bounds.right + diameter;
                y = bounds.bottom + diameter;
                break;
        }

        return new PointF(x, y);
    }

    //Target position of the bubble inside the given corner.
    private PointF determineTransitionToCornerTargetPosFrom(OfferSession.OffersCorner corner, float cornerOffsetScaleFactor) {
        RectF bounds = DeviceUtils.screenbounds(getContext());

        //Work out end position depending on which corner it started out at.
        PointF targetPos = new PointF(0.f, 0.f);
        PointF offset;

        switch (corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                offset = new PointF(-iconScale * cornerOffsetScaleFactor, iconScale * cornerOffsetScaleFactor);
                targetPos = new PointF(bounds.right + offset.x, offset.y);
                break;

            case OFFERS_CORNER_BOTTOM_LEFT:
                offset = new PointF(iconScale * cornerOffsetScaleFactor, iconScale * cornerOffsetScaleFactor);
                targetPos = new PointF(offset.x, offset.y);
                break;

            case OFFERS_CORNER_TOP_LEFT:
                offset = new PointF(iconScale * cornerOffsetScaleFactor, -iconScale * cornerOffsetScaleFactor);
                targetPos = new PointF(offset.x, bounds.bottom + offset.y);
                break;

            case OFFERS_CORNER_TOP_RIGHT:
                offset = new PointF(-iconScale * cornerOffsetScaleFactor, -iconScale * cornerOffsetScaleFactor);
                targetPos = new PointF(bounds.right + offset.x, bounds.bottom + offset.y);
                break;
        }
        return targetPos;
    }

    // Process the event queue
    // Scene graph changes requested by this node are queued and carried out here during the
    // node's own update instead of immediately.
    private void processEventQueue() {
        // The outer catch covers failures outside a single event, such as a non-String entry
        // failing the cast. Those stop the drain for this frame and leave the remaining entries
        // for the next update.
        try {
            String currentEvent = (String) eventQueue.poll();
            while(currentEvent != null) {
                OffersLog.d(LOG_TAG, "Processing event: " + currentEvent);
                // Each event has its own try, so one failing event does not stop the ones after
                // it. Unknown names are logged and dropped.
                try{
                    if(currentEvent.equals("shutdownSprites")) {
                        shutdownSprites();
                    } else if(currentEvent.equals("removeFromScene")) {
                        removeFromScene();
                    } else {
                        OffersLog.e(LOG_TAG, "Invalid event type specified: " + currentEvent);
                    }
                } catch (Throwable throwable) {
                    OffersLog.e(LOG_TAG, "Failed to process event " + currentEvent);
                    throwable.printStackTrace();
                }
                currentEvent = (String) eventQueue.poll();
            }
        } catch (Throwable throwable) {
            OffersLog.e(LOG_TAG, "Failed to process event queue");
            throwable.printStackTrace();
        }
    }

    // Remove from the scene graph
    private void removeFromScene() {
        Scenegraph.getInstance().removeNode(this);
    }

    // Shutdown sprites
    private void shutdownSprites() {
        // Each sprite is nulled after shutdown. draw, updateMatrices, setAlphaMultiplier and
        // recreateAssets then skip it, and a second call does nothing.
        if (bubbleSprite != null) {
            bubbleSprite.shutdown();
            bubbleSprite = null;
        }

        if (bubbleSpriteReflection != null) {
            bubbleSpriteReflection.shutdown();
            bubbleSpriteReflection = null;
        }

        if (iconSprite != null) {
            iconSprite.shutdown();
            iconSprite = null;
        }
    }

    /**
     * A single array is reused. The reflection gets translate and scale only, the bubble adds a z
     * rotation of rotation.x on top (rotateM takes degrees), and the icon is rebuilt from identity
     * using position plus iconOffset and iconScale, with no rotation. Translating before scaling
     * means vertices are scaled first and then moved.
     */
    private void updateMatrices() {
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);

        // update reflection matrix
        Matrix.translateM(modelMatrix, 0, position.x, position.y, 0);
        Matrix.scaleM(modelMatrix, 0, scale.x, scale.y, 1);
        if (bubbleSpriteReflection != null) {
            bubbleSpriteReflection.setMatrix(modelMatrix);
        }

        // update bubble matrix
        Matrix.rotateM(modelMatrix, 0, rotation.x, 0, 0, 1);
        if (bubbleSprite != null) {
            bubbleSprite.setMatrix(modelMatrix);
        }

        // update icon matrix
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, position.x + iconOffset.x, position.y + iconOffset.y, 0);
        Matrix.scaleM(modelMatrix, 0, iconScale, iconScale, 1);
        if (iconSprite != null) {
            iconSprite.setMatrix(modelMatrix);
        }

    }

    @Override
    public void activateOffer(Intent intent) {
        // A missing extra reads as 0, so only intents stamped with this node's hashCode take
        // effect.
        if (intent.getIntExtra("ownerhashcode", 0) == hashCode()) {
            try {
                // new Handler() uses the calling thread's Looper. The catch logs the failure if
                // the call cannot be made.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        deferredActivation();
                    }
                }, 500);
            } catch (Throwable throwable) {
                OffersLog.e(LOG_TAG, "Exception occured trying to queue up deferred activation");
                throwable.printStackTrace();
            }

            // We need to delay shutting down sprites until the next frame
            eventQueue.add("shutdownSprites");
        }
    }

    @Override
    public boolean allowCollisionChanges() {
        return allowCollisionChanges;
    }

    @Override
    public float alphaMultiplier() {
        return alphaMultiplier;
    }

    @Override
    public void closeOffer(Intent intent) {
        // Unlike activation, closing notifies only telemetry, not the session, before queuing
        // removal.
        if (intent.getIntExtra("ownerhashcode", 0) == hashCode()) {
            if (offerGuiTelemetryHandler != null) {
                offerGuiTelemetryHandler.offerWasClosedWithIndex(offer, index);
            }

            // Remove from the scene graph in the next frame
            eventQueue.add("removeFromScene");
        }
    }

    @Override
    public boolean collisionEnabled() {
        return collisionEnabled;
    }

    @Override
    public PointF direction() {
        return direction;
    }

    @Override
    public void draw(float[] projectionMatrix) {
        // The icon is drawn first with normal alpha blending. The bubble and reflection are then
        // drawn over it with GL_ONE, GL_ONE_MINUS_SRC_COLOR, and that second blend mode is still
        // set when this returns.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (iconSprite != null) {
            iconSprite.drawWithProjectionMatrix(projectionMatrix);
        }

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        if (bubbleSprite != null) {
            bubbleSprite.drawWithProjectionMatrix(projectionMatrix);
        }

        if (bubbleSpriteReflection != null) {
            bubbleSpriteReflection.drawWithProjectionMatrix(projectionMatrix);
        }
    }

    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        // The current state decides what a gesture does; the node keeps no gesture logic of its
        // own.
        stateMachine.gestureRecognized(gestureRecognizer);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * The stored y grows upward, so it is flipped to h - y before comparing, which means the point
     * is expected in y-down screen coordinates. Squared distances avoid a square root, and the
     * edge counts as a hit. For example, with h 1920, position (200, 300) and point (200, 1620),
     * dy is 0, so it is a hit.
     */
    @Override
    public boolean hitTest(PointF point) {
        // change to OpenGL coordinates space
        float h = DeviceUtils.screenbounds(getContext()).height();
        PointF offset = new PointF(position.x, h - position.y);

        float dx = offset.x - point.x;
        float dy = offset.y - point.y;
        float radius = radius();

        return dx * dx + dy * dy <= radius * radius;
    }

    @Override
    public boolean hitTest(PointF point, float pointRadius) {

        PointF offset = new PointF(position.x, position.y);

        float dx = offset.x - point.x;
        float dy = offset.y - point.y;
        float radius = radius();

        return dx * dx + dy * dy <= (radius + pointRadius) * (radius + pointRadius);
    }

    @Override
    public float iconScaleFactor() {
        return iconScaleFactor;
    }

    @Override
    public void initialise(HashMap<String, Object> initialDescription) {
        OffersLog.d(LOG_TAG, "initialise", false);
        index = (Integer) initialDescription.get("index");
        iconOffset.x = 0.f;
        iconOffset.y = 0.f;
        targetSpeed = 30.f;
        alphaMultiplier = 1.f;

        // set Telemetry handler object (optional)
        if (initialDescription.containsKey("telemetryHandler")) {
            offerGuiTelemetryHandler = (OfferGuiTelemetryHandler) initialDescription.get("telemetryHandler");
        }

        if (initialDescription.containsKey("guiSession")) {
            offerGuiSession = new WeakReference<OfferGuiSession>((OfferGuiSession) initialDescription.get("guiSession"));
        }

        if (initialDescription.containsKey("speed")) {
            targetSpeed = (Float) initialDescription.get("speed");
        }

        float rotationRateZ = 0.f;

        if (initialDescription.containsKey("rotationRateZ")) {
            rotationRateZ = (Float) initialDescription.get("rotationRateZ");
        }
        // The description gives degrees per unit time; update works in radians.
        rotationRateZRadians = (float) Math.toRadians(rotationRateZ);

        offer = (Offer) initialDescription.get("offerData");

        Bitmap purgableBitmap = offer.getPurgableBitmap();
        if (purgableBitmap == null) {
            throw new IllegalStateException("Failed to get purgeable bitmap from offer data");
        }

        // The icon texture is named by the offer id.
        iconSprite = new SpriteOpenGLImpl(getContext(), offer.getId().toString(), purgableBitmap, true);

        String bubbleImageName = null;
        if (initialDescription.containsKey("image")) {
            bubbleImageName = (String) initialDescription.get("image");
        }

        // Without "image" there is no bubble sprite, and only the icon and reflection draw.
        if (bubbleImageName != null) {
            bubbleSprite = new SpriteOpenGLImpl(getContext(), "bubble", bubbleImageName);
        }

        boolean reflectionsEnabled = false;
        if (initialDescription.containsKey("reflectionsEnabled")) {
            reflectionsEnabled = (Boolean) initialDescription.get("reflectionsEnabled");
        }

        // load reflection sprite image
        if (reflectionsEnabled == true) {
            String bubbleReflectionImageName = null;

            if (initialDescription.containsKey("reflection")) {
                bubbleReflectionImageName = (String) initialDescription.get("reflection");
            }

            if (bubbleReflectionImageName != null) {
                bubbleSpriteReflection = new SpriteOpenGLImpl(getContext(), "bubblereflection", bubbleReflectionImageName);
            }
        }

        // initial setup
        float size = 128.f;   //default value
        if (initialDescription.containsKey("size")) {
            size = (Float) initialDescription.get("size");
        }

        // The size is in content units scaled to the device, then by sizeScaleFactor, then raised
        // to at least 75. For example, 128 × 2 × 0.25 = 64, which is clamped to 75.
        size = size * DeviceUtils.contentScaleFactor(context);
        float sizeScaleFactor = 1.f;
        if (initialDescription.containsKey("sizeScaleFactor")) {
            sizeScaleFactor = (Float) initialDescription.get("sizeScaleFactor");
        }
        size = size * sizeScaleFactor;
        float minimumDiameter = 75.f;

        size = Math.max(size, minimumDiameter);
        diameter = size;


        OfferSession.OffersCorner offersCorner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;    //hard coded default value.
        if (initialDescription.containsKey("corner")) {
            offersCorner = (OfferSession.OffersCorner) initialDescription.get("corner");
        }

        PointF initialPosition = determineInitialPositionFromCorner(offersCorner);
        // The corner chosen here also sets the direction and, with tapToRelease, the resting
        // target.
        setPosition(initialPosition);

        float releaseAngleDegrees = 45.f;
        if (initialDescription.containsKey("releaseAngle")) {
            releaseAngleDegrees = (Float) initialDescription.get("releaseAngle");
        }

        float releaseAngleRadians = (float) Math.toRadians(releaseAngleDegrees);
        PointF initialDirection = determineInitialDirectionsFromCorner(offersCorner, releaseAngleRadians);
        direction = initialDirection;
        // The bubble starts moving at the reference speed, so the spin ratio in update begins at
        // 1.
        speed = targetSpeed;

        rotation = new PointF(0.f, 0.f);
        scale = new PointF(radius(), radius());       //circularly scaled OpenGL vertices.

        // load sprites
        iconScaleFactor = 0.65f;

        if (initialDescription.containsKey("iconScale")) {
            iconScaleFactor = (Float) initialDescription.get("iconScale");
        }

        // override any non-sensible icon scale factor values
        iconScaleFactor = Math.max(iconScaleFactor, 0.5f);
        iconScale = radius() * iconScaleFactor;

        collisionEnabled = true;
        allowCollisionChanges = false;

        boolean tapToRelease = false;

        if (initialDescription.containsKey("tapToRelease")) {
            tapToRelease = (Boolean) initialDescription.get("tapToRelease");
        }

        updateMatrices();

        // Without tapToRelease, introdelay leads straight to "releasewithvelocity" with release
        // type "auto".
        String nextStateName = "releasewithvelocity";
        String velocityReleaseType = "auto";
        StateMachine stateMachine = new StateMachine();

        // tapToRelease adds the "transtocorner" and "corner" states, sends introdelay to
        // "transtocorner" and switches the velocity release type to "cornerTap".
        if (tapToRelease) {
            //assemble tap to release state machine
            BubbleNodeStateTransitionToCorner stateTransitionToCorner = new BubbleNodeStateTransitionToCorner(this);
            float cornerOffsetScaleFactor = 1.f;

            if (initialDescription.containsKey("cornerOffsetScaleFactor")) {
                cornerOffsetScaleFactor = (Float) initialDescription.get("cornerOffsetScaleFactor");
            }

            PointF transitionPosition = determineTransitionToCornerTargetPosFrom(offersCorner, cornerOffsetScaleFactor);

            stateTransitionToCorner.setTargetPos(transitionPosition);
            stateTransitionToCorner.setOfferId(offer.getId().toString());

            stateTransitionToCorner.setInvertedYAxis(false);
            stateTransitionToCorner.setInvertedXAxis(true);
            stateTransitionToCorner.parseProperties(initialDescription);

            BubbleNodeStateCorner stateCorner = new BubbleNodeStateCorner(this);
            stateCorner.setInvertedYAxis(false);
            stateCorner.setInvertedXAxis(true);
            stateCorner.parseProperties(initialDescription);

            stateMachine.addState(stateTransitionToCorner, "transtocorner");
            stateMachine.addState(stateCorner, "corner");
            nextStateName = "transtocorner";
            velocityReleaseType = "cornerTap";
        }

        //assemble introdelay
        BubbleNodeStateIntroDelay stateIntroDelay = new BubbleNodeStateIntroDelay(this);
        stateIntroDelay.parseProperties(initialDescription);
        stateIntroDelay.setNextState(nextStateName);
        stateMachine.addState(stateIntroDelay, "introdelay");

        //setup the rest of the state machine.
        BubbleNodeStateRelease stateRelease = new BubbleNodeStateRelease(this);
        BubbleNodeStateReleaseWithVelocity stateReleaseWithVelocity = new BubbleNodeStateReleaseWithVelocity(this, velocityReleaseType);
        BubbleNodeStateFloating stateFloating = new BubbleNodeStateFloating(this);
        BubbleNodeStatePop statePop = new BubbleNodeStatePop(this);
        BubbleNodeStateSwipeOffRight stateSwipeOffRight = new BubbleNodeStateSwipeOffRight(this);
        BubbleNodeStateFadeOff stateFadeOff = new BubbleNodeStateFadeOff(this);
        BubbleNodeStateClose stateClose = new BubbleNodeStateClose(this);

        stateReleaseWithVelocity.parseProperties(initialDescription);
        // The floating state receives this scale object itself, not a copy.
        stateFloating.setOriginalScale(scale);
        stateFloating.setInvertedYAxis(false);
        stateFloating.setInvertedXAxis(true);
        stateFloating.parseProperties(initialDescription);
        statePop.setOffer(offer);

        statePop.parseProperties(initialDescription);
        stateSwipeOffRight.parseProperties(initialDescription);
        stateFadeOff.parseProperties(initialDescription);

        stateMachine.addState(stateReleaseWithVelocity, "releasewithvelocity");
        stateMachine.addState(stateRelease, "release");
        stateMachine.addState(stateFloating, "floating");
        stateMachine.addState(statePop, "pop");
        stateMachine.addState(stateSwipeOffRight, "swipeoffright");
        stateMachine.addState(stateFadeOff, "fadeoff");
        stateMachine.addState(stateClose, "close");
        // Called after every addState, so the starting name is already registered.
        stateMachine.setState("introdelay");

        // The field is set only once the machine is complete.
        this.stateMachine = stateMachine;
    }

    @Override
    public void offerReleased(Intent intent) {
        // Release notifies telemetry and the session but queues nothing, so the node stays in the
        // scene.
        int ownerHashCode = intent.getIntExtra("ownerhashcode", 0);
        if (ownerHashCode == hashCode()) {
            if (offerGuiTelemetryHandler != null) {
                offerGuiTelemetryHandler.offerWasReleasedWithIndex(offer, index);
            }

            // Send an onReleased message back up the chain to the session
            OfferGuiSession session = offerGuiSession.get();
            if (session != null) {
                session.offerWasReleasedWithIndex(offer, index);
            }
        }
    }

    @Override
    public PointF position() {
        return position;
    }

    @Override
    public void processMessage(HashMap<String, Object> description) {
        // nothing to do
    }

    @Override
    public float radius() {
        // Since diameter is at least 75, the radius is at least 37.5.
        return diameter * 0.5f;
    }

    @Override
    public void recreateAssets() {
        // recreate textures
        if (bubbleSprite != null) {
            bubbleSprite.recreate();
        }

        if (bubbleSpriteReflection != null) {
            bubbleSpriteReflection.recreate();
        }

        if (iconSprite != null) {
            Bitmap purgableBitmap = offer.getPurgableBitmap();
            iconSprite.recreate(purgableBitmap, true);
        }
    }

    @Override
    public void removeNode(Intent intent) {
        // Removal alone: no telemetry and no session callback.
        if (intent.getIntExtra("ownerhashcode", 0) == hashCode()) {
            eventQueue.add("removeFromScene");
        }
    }

    @Override
    public PointF rotation() {
        return rotation;
    }

    @Override
    public PointF scale() {
        return scale;
    }

    @Override
    public void setAllowCollisionChanges(boolean allowCollisionChanges) {
        this.allowCollisionChanges = allowCollisionChanges;
    }

    @Override
    public void setAlphaMultiplier(float alphaMultiplier) {
        // The alpha is pushed to each existing sprite at once as well as being stored.
        this.alphaMultiplier = alphaMultiplier;
        if (iconSprite != null) {
            iconSprite.updateAlpha(alphaMultiplier);
        }
        if (bubbleSprite != null) {
            bubbleSprite.updateAlpha(alphaMultiplier);
        }
        if (bubbleSpriteReflection != null) {
            bubbleSpriteReflection.updateAlpha(alphaMultiplier);
        }
    }

    @Override
    public void setCollisionEnabled(boolean collisionEnabled) {
        this.collisionEnabled = collisionEnabled;
    }

    @Override
    public void setDirection(PointF direction) {
        // A zero vector fails the length check and leaves the old direction unchanged. Otherwise
        // the vector is scaled to unit length; for example, (3, 4) becomes (0.6, 0.8). A new
        // PointF is stored, so the caller's object is not kept.
        float length = direction.x * direction.x + direction.y * direction.y;

        if (length > 0) {
            length = FloatMath.sqrt(length);

            float xNorm = direction.x / length;
            float yNorm = direction.y / length;
            this.direction = new PointF(xNorm, yNorm);
        }
    }

    @Override
    public void setIconOffset(PointF offset) {
        // The caller's PointF is stored as is, so later changes to it move the icon. setPosition,
        // setRotation and setScale behave the same way.
        iconOffset = offset;
    }

    @Override
    public void setIconScale(float scale) {
        iconScale = scale;
    }

    @Override
    public void setPosition(PointF position) {
        this.position = position;
    }

    @Override
    public void setRotation(PointF rotation) {
        this.rotation = rotation;
    }


    @Override
    public void setScale(PointF scale) {
        this.scale = scale;
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void shutdown() {
        // Shutdown node
        OffersLog.d(LOG_TAG, "Shutdown");

        // The machine, then the sprites, then the receiver are shut down. Sprites are released
        // directly here rather than through the queue, and no broadcasts arrive after this.
        stateMachine.shutdown();
        // Shutdown sprites
        shutdownSprites();
        // Shutdown broadcast listener
        receiver.shutdown();
        receiver = null;
    }

    @Override
    public float speed() {
        return speed;
    }

    @Override
    public float targetSpeed() {
        return targetSpeed;
    }

    @Override
    public void touchesBegan(MotionEvent event, View view) {
        // Touch events are passed on unchanged; the current state decides what they mean.
        stateMachine.touchesBegan(event, view);
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view) {
        stateMachine.touchesCancelled(event, view);
    }

    @Override
    public void touchesEnded(MotionEvent event, View view) {
        stateMachine.touchesEnded(event, view);
    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {
        stateMachine.touchesMoved(event, view);

    }

    @Override
    public void update(double timeDifference, double elapsedTime) {
        // Queued events run first, so removals and sprite shutdowns requested since the last frame
        // take effect before the states move the node.
        processEventQueue();

        stateMachine.updateState(timeDifference, elapsedTime);

        // Matrices are built after the states have changed position and scale, but before the
        // rotation step, so each rotation step shows on the next frame.
        updateMatrices();
        // Update icon rotation based on how fast the balls are moving
        float frameRateModifiedrotationRateZ = (float) (rotationRateZRadians * (speed / targetSpeed) * timeDifference);
        // A new PointF with y reset to 0 is stored, so objects returned earlier by rotation() are
        // not updated.
        rotation = new PointF(rotation.x + FloatMath.sin(frameRateModifiedrotationRateZ), 0);
    }

    @Override
    public PointF velocity() {
        // Direction is a unit vector, so this has length speed. For example, (-0.707, 0.707) at 30
        // gives (-21.2, 21.2). A new PointF is returned on each call.
        float dx = direction.x * speed;
        float dy = direction.y * speed;

        return new PointF(dx, dy);
    }
}
