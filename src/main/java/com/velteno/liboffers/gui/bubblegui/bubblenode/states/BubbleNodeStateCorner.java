/*
 * Runs a bubble while it sits in a screen corner. `update` eases the owner's scale toward an
 * oscillating target and returns the next state's name, or null to stay. It also makes the icon
 * pulse after each countdown, and it spawns an emitter node near the bubble's edge.
 * `parseProperties` must run before `enter`, because it builds `emitterData`, `emitterClassName`
 * and the emitter offsets that `enter` uses through `createEmitter`. Gesture and touch callbacks
 * move the bubble and set `nextState`, and `exit` broadcasts "shownextoffer" and ends the emitter
 * that `OnNodeAdded` stored.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenegraph.ScenegraphDelegate;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

/**
 ** Corner bubble node state.
 ** Causes bubble to wobble.
 **
 */
public class BubbleNodeStateCorner extends BubbleNodeStateImpl implements TouchEvents, GestureEvents, ScenegraphDelegate
{
	// Does nothing at present.
	private void createWobbleAudioEffect()
	{
		
	}
	
	
	/// Emitted node.
	private SceneNode emitter;
	
	/// The class name of the node to emit.
	private String emitterClassName;
	
	/// Data for the emitter node.
	private HashMap<String, Object> emitterData;
    
	/// Original scale.
	private PointF originalScale;
	
	/// Counters.
	private float counter;
    /**
     * Easing fraction for the scale in update. It starts at 0.1 in enter and grows by 1.5 per
     * update while below 0.9: 0.1, 0.15, 0.225, 0.3375, 0.506, 0.759, then 1.139, where it stays.
     */
    private float lerp;
    
    /// State to switch to, or null to stay in this one.
    private String nextState;
    
    // Time related
    private float iconScaleCounter;

	/**
	 * Seconds left before the next icon pulse. Update counts it down, and enter and scaleIcon
	 * reset it to pulseIconTimer.
	 */
	private float timeToScaleIcon;
    
    // Scaling
    private float scaleCompensation = 1.0f;
    
    /**
     * Inversion flags negate pan deltas and touch-end deltas. The Y flag also flips the emitter's
     * vertical offset in createEmitter.
     */
    private boolean invertedYAxis = false;
    private boolean invertedXAxis;
    
    /**
     * Set by any pan; touchesEnded uses it to choose "release" (fling) over "releasewithvelocity".
     * lastTranslation is the last pan delta after inversion, and lastTouchPoint comes from
     * touchesMoved.
     */
    private boolean moved = false;
    private PointF lastTranslation;
    private PointF lastTouchPoint;
    
    /// Enable icon pulsing
    private boolean pulseIconEnabled = true;
    
    /**
     * Defaults are 5 seconds between pulses and 2 half sine waves per pulse; parseProperties can
     * override both.
     */
    private float pulseIconTimer = 5.0f;
    private int pulseIconCount = 2;
    
    /**
     * Makes createWobbleAudioEffect run once at the start of each pulse rather than on every
     * update of it.
     */
    private boolean playIconWobbleAudioEffect;
	
	private float emitterOffsetX = 0.0f, emitterOffsetY = 0.0f;
    
    /// The rate of oscillation.
    private static final float OSCILLATION_RATE = 16;

    
    
	/**
	 * Picks an angle per corner, with 335 degrees for bottom-right and any other value, and places
	 * the emitter at 0.8 of the owner's radius. The sine gives x and the cosine gives y. For
	 * example, top-left is 115 degrees, so with a radius of 100 the offset is about (72.5, -33.8).
	 */
	private void determineEmitterOffsetFromCorner(OfferSession.OffersCorner corner)
	{
		int degrees = 335;
		switch (corner)
		{
			case OFFERS_CORNER_TOP_LEFT:
				degrees = 115;
				break;
				
			case OFFERS_CORNER_TOP_RIGHT:
				degrees = 205;
				break;
				
			case OFFERS_CORNER_BOTTOM_LEFT:
				degrees = 25;
				break;
				
			default:
				break;
		}
		
		float radians = (float) Math.toRadians(degrees);
		
		emitterOffsetX = FloatMath.sin(radians) * owner().radius() * 0.8f;
		emitterOffsetY = FloatMath.cos(radians) * owner().radius() * 0.8f;
	}
	

    public BubbleNodeStateCorner(SceneNode owningNode)
    {
        super(owningNode);
    }
    

    /**
     * A tap leaves the corner via "releasewithvelocity", and a pan drags the owner by the
     * gesture's delta.
     */
    @Override
	public void gestureRecognized(GestureRecognizer recognizer)
	{
		if (recognizer instanceof TapGestureRecognizer)
		{
			// Continue spinning
			nextState = "releasewithvelocity";
		}
		else if (recognizer instanceof PanGestureRecognizer)
		{	
			moved = true;
            
            PointF translation = ((PanGestureRecognizer)recognizer).getDelta();
			
			// Invert translation y-axis, if required.
			if (invertedYAxis)
			{
				translation.y = -translation.y;
			}
			
			// Invert translation x-axis, if required.
			if (invertedXAxis)
			{
				translation.x = -translation.x;
			}
		
			lastTranslation = translation;
			updatePositionFromTouchEvent(translation);
		}
	}

    
    /**
     * Adds abs(sin(counter in radians * 16)) * 4 * content scale to the radius-based icon scale.
     * The pulse ends when the counter reaches 180 * count / 16; with count 2 that is 22.5, where
     * the sine argument is 2π, giving two bumps. The end of a pulse restores the base scale,
     * restarts the countdown and rearms the audio flag.
     */
    private void scaleIcon(double timeDelta, double timeStep)
    {
        BubbleNode bubble = (BubbleNode) owner();
        
        // calculate scale as a function of radius
        float iconScale = bubble.iconScaleFactor() * bubble.radius();
        
    	// modulate
        float blend = FloatMath.sin((float) Math.toRadians(iconScaleCounter) * OSCILLATION_RATE);
        blend = Math.abs(blend);
        blend *= 4.0f;
        blend *= DeviceUtils.contentScaleFactor(owner().getContext());
        
        bubble.setIconScale(iconScale + blend);
        
        iconScaleCounter += timeStep;
        
        if (iconScaleCounter >= 180.0f * pulseIconCount / OSCILLATION_RATE)
        {
       		timeToScaleIcon = pulseIconTimer;
       		iconScaleCounter = 0;
       		
       		bubble.setIconScale(iconScale);
       		
       		playIconWobbleAudioEffect = true;
        }
        
    }
    
    
    /**
     * Speed is 30 times the delta's length, capped at 1000. For example, a delta of (3, 4) gives
     * 150.
     */
    private void updateDirectionAndSpeedFromTouchEvent(PointF trans)
	{
		// Set direction.
		owner().setDirection(trans);
		
		// The direction we set has a magnitude, use it to work out the speed.
		float speed = 30.0f * FloatMath.sqrt(trans.x * trans.x + trans.y * trans.y);
		
		// Set speed.
		owner().setSpeed(Math.min(speed, 1000.0f));
	}
	
    
	private void updatePositionFromTouchEvent(PointF trans)
	{
		float newX = owner().position().x + trans.x;
		float newY = owner().position().y + trans.y;
		
		PointF newPos = new PointF(newX, newY);

		owner().setPosition(newPos);
	}
    
    
	/**
	 * Called back by Scenegraph.createNode, since createEmitter passes this as the delegate. The
	 * reference lets exit stop the emitter.
	 */
	public void OnNodeAdded(SceneNode newNode)
	{
		// Got emitter reference.
		emitter = newNode;
	}
    
    
    void createEmitter()
    {
    	/// Work out position of the emitter.
    	// Use the offsets from the corner specified.
    	PointF emitterPosition = new PointF(0, 0); // dummy
       	// Offsets come from determineEmitterOffsetFromCorner. The same emitterData map is reused,
       	// so each enter overwrites position, rotation and scale.
       	emitterPosition.x = owner().position().x + emitterOffsetX;
    	if (invertedYAxis)
    	{
    		emitterPosition.y = owner().position().y - emitterOffsetY;
    	}
       	else
       	{
       		emitterPosition.y = owner().position().y + emitterOffsetY;
       	}
		emitterData.put("position", emitterPosition);
    	
    	// Set rotation.
		emitterData.put("rotation", owner().rotation());
        
        // Set scale.
        emitterData.put("scale", owner().scale());
    	
    	// Create emitter.
    	Scenegraph.getInstance().createNode(emitterClassName, true, emitterData, owner().getContext(), this);
    }

    
    /**
     * Captures the current scale as the centre of the wobble. It also arms the first icon pulse
     * after pulseIconTimer seconds.
     */
    public void enter()
    {
    	// No next state yet.
    	nextState = null;
    	
    	// Set original scale.
    	originalScale = owner().scale();
    	
    	// Set counter.
    	counter = 0.0f;
    	lerp = 0.1f;
		timeToScaleIcon = pulseIconTimer;
        
    	// Create emitter.
    	createEmitter();
        
        playIconWobbleAudioEffect = true;
    }
    
    
    public void exit()
    {
    	// Notify interested parties to scroll to next offer.
    	Intent intent = new Intent("shownextoffer");

    	// A local broadcast stays inside the app's process.
    	LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(owner().getContext());
    	mgr.sendBroadcast(intent);
    	
    	// Set icon scale back to original.
    	BubbleNode owningNode = (BubbleNode) owner();
    	// Undoes any pulse still in progress by resetting the icon scale from the radius.
    	owningNode.setIconScale(owningNode.iconScaleFactor() * owner().radius());

    	// If the particle emitter exists, destroy it.
	    if (emitter != null)
	    {
	    	HashMap<String, Object> msgData = new HashMap<String, Object>(1);
	    	// A zero duration is sent so the emitter node ends.
	    	msgData.put("duration", 0.0f);
	    	emitter.processMessage(msgData);
	    	emitter = null;
	    }
    }
    
    
    public String update(double timeDelta, double timeStep)
    {
    	// Target offsets are sin(counter*0.025)*5 and cos(counter*0.1)*3. At counter 0 the target
    	// is the original scale plus (0, 3). Each offset is divided by scaleCompensation, which
    	// stays 1.0 here.
    	float blendX = FloatMath.sin(counter * 0.025f) * 5.0f;
    	float blendY = FloatMath.cos(counter * 0.1f) * 3.0f;
    	
    	counter += timeStep;
    	
    	// Calculate new scale.
    	// We alter our scale deltas to accommodate our current global scale.
    	PointF newScale = new PointF(originalScale.x + blendX / scaleCompensation,
    								 originalScale.y + blendY / scaleCompensation);
    	
    	// Scale.
    	PointF currentScale = owner().scale();
    	// Moves the current scale a fraction lerp of the way to the target, so early updates ease
    	// in.
    	float scaleX = currentScale.x + ((newScale.x - currentScale.x) * lerp);
    	float scaleY = currentScale.y + ((newScale.y - currentScale.y) * lerp);
    	
    	if (lerp < 0.9f)
    	{
    		lerp *= 1.5f;
    	}
    	
    	owner().setScale(new PointF(scaleX, scaleY));
        
        if (pulseIconEnabled)
        {
            timeToScaleIcon -= timeDelta;
            
            // Once the countdown passes zero, scaleIcon runs on every update until the pulse
            // completes and resets the countdown.
            if (timeToScaleIcon < 0.0f)
            {
            	if (playIconWobbleAudioEffect)
            	{
					createWobbleAudioEffect();
					
					playIconWobbleAudioEffect = false;
            	}
            	
                scaleIcon(timeDelta, timeStep);
            }
        }
        
    	// Null keeps this state; a name set by a gesture or touch handler asks for a switch.
    	return nextState;
    }
    
    

@Override
public void touchesBegan(MotionEvent event, View view)
{
	
}
	
	
public void touchesEnded(MotionEvent event, View view)
{
	// After a drag, the delta from the last move point to the lift point (inverted as needed) is
	// added to the last pan delta and halved. For example, last point (100, 200), lift (90, 210)
	// and pan (10, -10) give (10, -10), which means a speed of about 424. This path needs
	// touchesMoved to have set lastTouchPoint.
	if (moved == true)
	{
		// Finger has been moved and lifted - determine speed from last screen co-ordinates
		PointF thisEventPoint = new PointF(event.getX(), event.getY());
		
		// Calculate last "delta" from the last move, as the pan's delta is (previous - current).
		PointF lastEventPoint = lastTouchPoint;
		float deltaX = lastEventPoint.x - thisEventPoint.x;
		float deltaY = lastEventPoint.y - thisEventPoint.y;
		
		// Invert translation y-axis, if required.
		if (invertedYAxis)
		{
			deltaY = -deltaY;
		}
		
		// Invert translation x-axis, if required.
		if (invertedXAxis)
		{
			deltaX = -deltaX;
		}
		
		deltaX += lastTranslation.x;
		deltaY += lastTranslation.y;
		
		PointF trans = new PointF(deltaX * 0.5f, deltaY * 0.5f);
		updatePositionFromTouchEvent(trans);
		
		updateDirectionAndSpeedFromTouchEvent(trans);
		nextState = "release";
	}
	else
	{
		nextState = "releasewithvelocity";
	}
}


@Override
public void touchesCancelled(MotionEvent event, View view) {

}
	

@Override
public void touchesMoved(MotionEvent event, View view) {
	// Stored for touchesEnded's final delta.
	lastTouchPoint = new PointF(event.getX(), event.getY());
}


/**
 * The optional pulse keys override the defaults, and values of the wrong type throw
 * ClassCastException. A missing or empty emitterClassName throws IllegalStateException. The owner
 * must already have its context and radius, since both are read here.
 */
@Override
public void parseProperties(HashMap<String, Object> properties)
{
	/// Parse cornerPulseIconEnabled.
	if (properties.containsKey("cornerPulseIconEnabled"))
	{
		this.pulseIconEnabled = (Boolean) properties.get("cornerPulseIconEnabled");
	}
	
	/// Parse cornerPulseIconTimer.
	if (properties.containsKey("cornerPulseIconTimer"))
	{
		this.pulseIconTimer = (Float) properties.get("cornerPulseIconTimer");
	}
	
	/// Parse cornerPulseIconCount.
	if (properties.containsKey("cornerPulseIconCount"))
	{
		this.pulseIconCount = (Integer) properties.get("cornerPulseIconCount");
	}
	
	emitterClassName = (String) properties.get("emitterClassName");
	
	if (emitterClassName == null || emitterClassName.length() == 0)
	{
		throw new IllegalStateException("Unable to obtain emitter class");
	}
	
	emitterData = new HashMap<String, Object>(2);
	
	// Create object properties.
	HashMap<String, Object> objectProperties = new HashMap<String, Object>(2);
	
	// Set image path - access via configuration file.
	String highlightImage = (String) properties.get("cornerHighlightImage");
	
	if (highlightImage != null)
	{
		objectProperties.put("image", highlightImage);
	}
	
	objectProperties.put("identifier", "cornerHighlight");
	
	objectProperties.put("duration", 1.0f);
	
	// The emitted object's scale follows the device content scale, for example 40 at a factor of
	// 2.
	float scaleFactor = DeviceUtils.contentScaleFactor(owner().getContext());
	objectProperties.put("scaleX", 20.0f * scaleFactor);
	objectProperties.put("scaleY", 20.0f * scaleFactor);
	
	objectProperties.put("targetAlphaMult", 0.0f);
	objectProperties.put("scaleFactor", 1.01f);
	
	objectProperties.put("rotateZ", (float) Math.toRadians(90));
	
	// Add the audio parameters.
	HashMap<String, Object> audioData = new HashMap<String, Object>(2);
	audioData.put("name", "bubble_highlight");
	audioData.put("extension", "wav");
	
	objectProperties.put("audio", audioData);
	
	
	// Add parent view.
	if (properties.containsKey("parentview"))
	{
		objectProperties.put("parentview", (ViewGroup) properties.get("parentview"));
	}
	
	emitterData.put("objectProperties", objectProperties);
	
	// Without a "corner" property the emitter sits at the bottom-right angle.
	OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
	
	if (properties.containsKey("corner"))
	{
		corner = (OfferSession.OffersCorner) properties.get("corner");
	}
	
	determineEmitterOffsetFromCorner(corner);

	// Runs with no practical time limit: one object every 5 seconds (0.2 per second), with at most
	// one active at a time.
	emitterData.put("duration", Float.MAX_VALUE);
	emitterData.put("numberOfObjectsToEmitPerSecond", 0.2f);
	emitterData.put("maximumNumberOfObjectsActive", 1);
	emitterData.put("maximumNumberOfObjectsToEmit", 1000);
	
	// Uses the radius at parse time, so later radius changes are not reflected.
	emitterData.put("diameter", owner().radius() * 2.0f);
	
	emitterData.put("type", EmitterNode.EmitterType.ET_POINT);
}

public void setInvertedXAxis(boolean invertedXAxis)
{
	this.invertedXAxis = invertedXAxis;
}


public void setInvertedYAxis(boolean invertedYAxis)
{
	this.invertedYAxis = invertedYAxis;
}

};
