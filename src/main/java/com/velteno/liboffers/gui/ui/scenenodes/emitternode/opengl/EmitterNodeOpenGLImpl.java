/*
 * Runs a particle emitter as a scene node: for a set duration it creates sprites at a target rate,
 * moves, fades, scales and spins each one, and drops each sprite when its own lifetime ends.
 * initialise must run first, because update, draw, shutdown and recreateAssets all iterate the
 * list that it creates. Each update emits new sprites through emitSprite, advances them through
 * updateSprite, and shuts down the expired ones. The emitter removes itself from the Scenegraph
 * once its duration has passed and no sprites remain. EmittedObjectWrapper holds each sprite's
 * state and turns its position, scale and rotation into the model matrix that draw renders with.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.FloatMath;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;

public class EmitterNodeOpenGLImpl implements SceneNode, EmitterNode
{
	/**
	 * Returned by getContext and passed to every SpriteOpenGLImpl created in emitSprite.
	 */
	private Context context				= null;

	/**
	 * Sum of all deltaTime values since initialise; update compares it with duration to stop
	 * emitting and to decide when to remove the node.
	 */
	private float time   				= 0.0f;
	private float duration				= 0.0f;
	private float diameter				= 0.0f;
	private float speed					= 0.0f;
	private float radius				= 0.0f;

	private PointF position				= null;
	private PointF rotation				= null;
	private PointF scale				= null;
	private PointF direction			= null;
	
	private HashMap<String, Object> objectProperties = null;	// Properties to be set for emitted objects

	/**
	 * Live sprites; while emitting, update never lets the list grow past
	 * maximumNumberOfObjectsActive.
	 */
	private ArrayList<EmittedObjectWrapper> emittedObjects = null;

	private int totalNumberOfObjectsEmitted = 0;
	private int maximumNumberOfObjectsToEmit = 0;
	private int maximumNumberOfObjectsActive = 0;
	/**
	 * Target average rate, compared against totalNumberOfObjectsEmitted divided by the elapsed
	 * time.
	 */
	private float numberOfObjectsToEmitPerSecond = 0.0f;

	/**
	 * Chooses how emitSprite places a sprite; for any other value the sprite keeps the wrapper's
	 * default position (0,0).
	 */
	private EmitterType emitterType = null;

	private static final String LOG_TAG = "OffersEmitterNode";

	public EmitterNodeOpenGLImpl(Context context) {
		this.context = context;
	}

	// SceneNode interface
	//

	@Override
	public void shutdown()
	{
		// Each sprite is shut down before the list is cleared, so its renderer resources are
		// released.
		for (EmittedObjectWrapper obj : emittedObjects) {
			obj.object.shutdown();
			obj.object = null;
		}
		emittedObjects.clear();
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public boolean collisionEnabled()
	{
		return false;
	}

	@Override
	public void setCollisionEnabled(boolean enabled)
	{
	}

	@Override
	public boolean allowCollisionChanges()
	{
		return false;
	}

	@Override
	public void setAllowCollisionChanges(boolean enabled)
	{
	}

	@Override
	public void setAlphaMultiplier(float multiplier)
	{
	}

	@Override
	public float alphaMultiplier()
	{
		return 1.0f;
	}

	@Override
	public void update(double deltaTime, double deltaStep)
	{
		time += deltaTime;

		// Keep emitting while within emission limits
		if (time < duration) {
			// Emits until the running average catches up with the rate; for example, at 10 per
			// second and time 0.5 it emits until 5 sprites exist. The loop ends because emitSprite
			// raises the total each time. If time is still zero, 0/0 is NaN, the comparison is
			// false and nothing is emitted.
			while (totalNumberOfObjectsEmitted / time < numberOfObjectsToEmitPerSecond
					&& totalNumberOfObjectsEmitted < maximumNumberOfObjectsToEmit
					&& emittedObjects.size() < maximumNumberOfObjectsActive) {

				OffersLog.d(LOG_TAG, "Emission total: " + Integer.toString(totalNumberOfObjectsEmitted), false);
				OffersLog.d(LOG_TAG, "Number of objects active: " + Integer.toString(emittedObjects.size()), false);
				OffersLog.d(LOG_TAG, "Emitter emission rate: " + Float.toString(totalNumberOfObjectsEmitted / time), false);

				emitSprite();
			}
		}

		// Removals are gathered here rather than made inside the loop below, because removing from
		// an ArrayList during a for-each loop throws ConcurrentModificationException.
		ArrayList<EmittedObjectWrapper> objectsToRemove = new ArrayList<EmittedObjectWrapper>(2);

		// Now go through the emittedObjects list and update them
		for (EmittedObjectWrapper emittedObject : emittedObjects)
		{
			// The compound assignment quietly narrows the double deltaTime to the float field.
			emittedObject.time += deltaTime;
			if (emittedObject.time < emittedObject.duration) {
				updateSprite(emittedObject, deltaTime, deltaStep);
			} else {
				// Schedule object for removal
				objectsToRemove.add(emittedObject);
			}
		}

		// Remove expired emitted objects
		for (EmittedObjectWrapper emittedObject : objectsToRemove) {
			emittedObject.object.shutdown();
			emittedObject.object = null;
			emittedObjects.remove(emittedObject);
		}

		// This check uses the current duration, so a processMessage that extends duration keeps
		// the node alive and emitting.
		if (time >= duration && emittedObjects.size() == 0) {
			Scenegraph.getInstance().removeNode(this);
		}

	}

	@Override
	public void draw(float[] projectionMatrix)
	{
		// Now we have to start iterating through the array
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		for (EmittedObjectWrapper emittedObject : emittedObjects) {
			emittedObject.object.drawWithProjectionMatrix(projectionMatrix);
		}
	}

	@Override
	public boolean hitTest(PointF point)
	{
		return false;
	}

	@Override
	public boolean hitTest(PointF point, float radius)
	{
		return false;
	}

	@Override
	public void recreateAssets()
	{
		for(EmittedObjectWrapper obj : emittedObjects) {
			obj.recreateAssets();
		}
	}

	@Override
	public void initialise(HashMap<String, Object> properties)
	{
		// Initialise
		{
			OffersLog.d(LOG_TAG, "Emitter Initialisation Data: " + properties.toString(), false);

			// duration, diameter and numberOfObjectsToEmitPerSecond are required; if one is
			// missing, unboxing its null Float throws NullPointerException.
			this.duration = (Float)properties.get("duration");
			this.position = (PointF)properties.get("position");
			this.rotation = (PointF)properties.get("rotation");
			this.scale = (PointF)properties.get("scale");
			this.diameter = (Float)properties.get("diameter");
			this.radius = this.diameter * 0.5f;

			// Grab information that can be effected by behavioural changes
			this.time = 0;
			
			this.totalNumberOfObjectsEmitted = 0;
			// Both limits default to 100 unless the properties override them.
			this.maximumNumberOfObjectsToEmit = 100;
			if(properties.containsKey("maximumNumberOfObjectsToEmit")) {
				this.maximumNumberOfObjectsToEmit = ((Integer)properties.get("maximumNumberOfObjectsToEmit")).intValue();
			}
			this.maximumNumberOfObjectsActive = 100;
			if(properties.containsKey("maximumNumberOfObjectsActive")) {
				this.maximumNumberOfObjectsActive = ((Integer)properties.get("maximumNumberOfObjectsActive")).intValue();	
			}
			this.numberOfObjectsToEmitPerSecond = ((Float)properties.get("numberOfObjectsToEmitPerSecond")).floatValue();
			
			// Create a new array to store the emitted objects
			this.emittedObjects = new ArrayList<EmittedObjectWrapper>(this.maximumNumberOfObjectsToEmit);

			this.emitterType = (EmitterType)properties.get("type");
			// Unchecked cast; emitSprite reads its per-sprite keys from this map.
			this.objectProperties = (HashMap<String, Object>)properties.get("objectProperties");
	 	}
	}

	void createEmissionAudioNode()
	{
	}


	/**
	 * The image and identifier keys are required, and so is a duration; when one is missing, an
	 * IllegalArgumentException propagates out of update's emission loop.
	 */
	void emitSprite()
	{
		// Try and create the object
		String imageName = null;
		if(objectProperties.containsKey("image")) {
			imageName = (String)objectProperties.get("image");
		}

		if(imageName == null || imageName.isEmpty()) {
			throw new IllegalArgumentException("Invalid imageName for emitted object");
		}

		String identifier = null;
		if(objectProperties.containsKey("identifier")) {
			identifier = (String)objectProperties.get("identifier");
		}
		if(identifier == null || identifier.isEmpty()) {
			throw new IllegalArgumentException("Invalid identifier for emitted object");
		}

		SpriteOpenGLImpl sprite = new SpriteOpenGLImpl(getContext(), identifier, imageName);
		if (sprite != null) {
			// Further initialise the object and add it to our array
			if(objectProperties.containsKey("duration") == false) {
				// Releases the freshly built sprite before throwing, since no wrapper will own it.
				sprite.shutdown();
				throw new IllegalArgumentException("No duration specified for emitter object");
			}

			// Create the emitted object
			EmittedObjectWrapper emittedObject = new EmittedObjectWrapper();
			emittedObject.object = sprite;
			emittedObject.duration = (Float)objectProperties.get("duration");

			float directionX = 0.0f;
			float directionY = 0.0f;

			if(objectProperties.containsKey("directionX")) {
				directionX = (Float)objectProperties.get("directionX");
			}

			if(objectProperties.containsKey("directionY")) {
				directionY = (Float)objectProperties.get("directionY");
			}
			// Stored without normalising, so a longer vector makes updateSprite move the sprite
			// proportionally faster.
			emittedObject.direction = new PointF(directionX, directionY);

			if(objectProperties.containsKey("speed")) {
				emittedObject.speed = (Float)objectProperties.get("speed");
			}

			float scaleX = 1.0f;
			float scaleY = 1.0f;

			if(objectProperties.containsKey("scaleX")) {
				scaleX = (Float)objectProperties.get("scaleX");
			}
			if(objectProperties.containsKey("scaleY")) {
				scaleY = (Float)objectProperties.get("scaleY");
			}
			emittedObject.scale = new PointF(scaleX, scaleY);

			// Optional per-sprite animation values; the defaults of 0 spin and factors of 1 mean
			// no rotation, no scaling and no fade.
			emittedObject.rotateZ = objectProperties.containsKey("rotateZ") ? (Float)objectProperties.get("rotateZ") : 0.0f;
			emittedObject.scaleFactor = objectProperties.containsKey("scaleFactor") ? (Float)objectProperties.get("scaleFactor") : 1.0f;
			emittedObject.alphaMultiplier = objectProperties.containsKey("alphaMult") ? (Float)objectProperties.get("alphaMult") : 1.0f;
			emittedObject.targetAlphaMultiplier = objectProperties.containsKey("targetAlphaMult") ? (Float)objectProperties.get("targetAlphaMult") : 1.0f;

			if (emitterType == EmitterType.ET_POINT) {
				// The wrapper shares the emitter's PointF, but updateSprite only ever replaces
				// position with a new instance, so the emitter's point is never mutated.
				emittedObject.position = position;
			} else if (emitterType == EmitterType.ET_AREA) {
				// Randomly generate circle coordinates
			    int fullCircleRotation = 360;
				// Picks a uniform random angle in degrees and converts it to radians for the sine
				// and cosine.
				float radians = (float) Math.toRadians((float) (Math.random() * fullCircleRotation));
				float sinIn = FloatMath.sin(radians);
				float cosIn = FloatMath.cos(radians);

				// Now calculate the random distance from the center with randomly generated fractions
				float x = sinIn * ((float) Math.random() * radius);
				// x and y use independent random fractions; since |x| ≤ r·|sin| and |y| ≤ r·|cos|,
				// the point still falls inside the circle.
				float y = cosIn * ((float) Math.random() * radius);

				// Apply position
				emittedObject.position = new PointF(position.x + x, position.y + y);
			} else if(emitterType == EmitterType.ET_PERIMETER) {
                int fullCircleRotation= 360;
				// Take an angle θ of 90°: the sprite lands at (position.x + r, position.y), moves
				// along (1,0), and gets rotation −θ.
				float radians = (float) Math.toRadians((float) (Math.random() * fullCircleRotation));
				float sinIn = FloatMath.sin(radians);
				float cosIn = FloatMath.cos(radians);

				// Calculate rotation so particle faces away from center
				emittedObject.rotation = new PointF(-radians, 0);
				emittedObject.direction = new PointF(sinIn, cosIn);

				// Place the object on the perimeter
				float x = sinIn * radius;
				float y = cosIn * radius;

				// Apply position
				emittedObject.position = new PointF(position.x + x, position.y + y);
			}

			// Add matrix to sprite wrapper and add the emitted object to the emitted object list
			emittedObject.updateMatrix();
			emittedObjects.add(emittedObject);

			// NOTE: audio node not used anymore
			createEmissionAudioNode();

			totalNumberOfObjectsEmitted++;
		}
	}

	void emitObject(String name)
	{
	}

	// Update
	//------------------------------------------------------

	void updateSprite(EmittedObjectWrapper emittedObject, double deltaTime, double deltaStep)
	{
		// Tracks whether the matrix needs to be recalculated
		boolean shouldUpdateMatrix = false;

		// Update the position
		if (emittedObject.speed > 0) {
			shouldUpdateMatrix = true ;

			// A direction of (1,0) with speed 50 and deltaTime 0.02 moves x by 1.
			float velocityX = emittedObject.direction.x * emittedObject.speed;
			float velocityY = emittedObject.direction.y * emittedObject.speed;

			// x = x0 + v*t
			float x = emittedObject.position.x + (float)deltaTime * velocityX;
			float y = emittedObject.position.y + (float)deltaTime * velocityY;
			emittedObject.position = new PointF(x, y);
		}

		// Calculate fade
		float timeProcessedProcentage = emittedObject.time / emittedObject.duration;
		float targetAlphaToGo = (emittedObject.targetAlphaMultiplier - emittedObject.alphaMultiplier);
		if (timeProcessedProcentage > 0.60f && Math.abs(targetAlphaToGo) > 0.001f) {
			// Update alpha without forcing update of matrix
			emittedObject.alphaMultiplier = emittedObject.alphaMultiplier + (targetAlphaToGo * (timeProcessedProcentage*0.15f)) * (float)deltaStep;
			emittedObject.object.updateAlpha(emittedObject.alphaMultiplier);
		}

		// Handle object scaling
		if (emittedObject.scaleFactor != 1) {
			shouldUpdateMatrix = true ;

			// Each step multiplies the scale by 1 + deltaStep·(scaleFactor − 1). A factor of 1.1
			// with deltaStep 1 therefore grows the scale 10% per step, compounding.
			float endScaleX = emittedObject.scale.x * emittedObject.scaleFactor;
			float endScaleY = emittedObject.scale.y * emittedObject.scaleFactor;

			float diffX = endScaleX - emittedObject.scale.x;
			float diffY = endScaleY - emittedObject.scale.y;

			float scaleX = emittedObject.scale.x + (float)deltaStep * diffX;
			float scaleY = emittedObject.scale.y + (float)deltaStep * diffY;
			emittedObject.scale = new PointF(scaleX, scaleY);
		}

		// Handle object rotation
		if (emittedObject.rotateZ != 0) {
			shouldUpdateMatrix = true;
			// rotateZ is a rate in radians per unit of deltaTime, added to rotation.x.
			emittedObject.rotation = new PointF(emittedObject.rotation.x+emittedObject.rotateZ * (float)deltaTime, emittedObject.rotation.y);
		}

		// Update the matrix (if needed)
		if (shouldUpdateMatrix) {
			// Fading alone does not need a new matrix, because updateAlpha is passed to the sprite
			// separately.
			emittedObject.updateMatrix();
		}
	}


	@Override
	public void processMessage(HashMap<String, Object> message) {
		// Only duration is read; a new value moves both the end of emission and the point at which
		// the node removes itself.
		if(message.containsKey("duration")) {
			duration = ((Float)message.get("duration")).floatValue();
		}
	}

	@Override
	public PointF velocity()
	{
		return new PointF(0, 0);
	}

	// Emitted sprite together with its animation state
	class EmittedObjectWrapper
	{
		// Variables
		private Sprite object;

		/**
		 * Per-sprite lifetime clock and limit; update drops the sprite once time reaches duration.
		 */
		private float time;
		private float duration;
		private float rotateZ;
		private float scaleFactor;
		private float alphaMultiplier;
		private float targetAlphaMultiplier;
		private float speed;

		private PointF position;
		private PointF rotation;
		private PointF scale;
		private PointF direction;

		/**
		 * The zero scale and direction are placeholders; emitSprite overwrites both before the
		 * first matrix is built.
		 */
		public EmittedObjectWrapper() {
			position = new PointF(0, 0);
			rotation = new PointF(0, 0);
			scale = new PointF(0, 0);
			direction = new PointF(0, 0);
		}

		public void recreateAssets() {
			if(object != null) {
				object.recreate();
			}
		}

		public PointF direction() {
			return direction;
		}

		/**
		 * Normalises to unit length; a zero vector leaves the current direction unchanged, which
		 * avoids dividing by zero.
		 */
		public void setDirection(PointF direction) {
			// Set direction as a unit vector
			float squaredLength = direction.x * direction.x + direction.y * direction.y;
			if (squaredLength > 0) {
				float length = FloatMath.sqrt(squaredLength);
				float x = direction.x/length;
				float y = direction.y/length;

				this.direction = new PointF(x, y);
			}
		}

		/**
		 * Rotation is the last call, so it applies to vertices first, then scale, then
		 * translation.
		 */
		void updateMatrix()
		{
			float[] matrix = new float[16];
			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0, position.x, position.y, 0.0f);
			Matrix.scaleM(matrix, 0, scale.x, scale.y, 1.0f);
			Matrix.rotateM(matrix, 0, (float)Math.toDegrees(rotation.x), 0.0f, 0.0f, 1.0f);

			// Tell the object to set the matrix used during rendering
			object.setMatrix(matrix);
		}
	}

	@Override
	public PointF position() {
		return position;
	}

	@Override
	public float radius()
	{
		return 0;
	}

	@Override
	public PointF scale() {
		return scale;
	}

	@Override
	public PointF rotation() {
		return rotation;
	}

	@Override
	public float speed()
	{
		// Set only by setSpeed; each emitted sprite uses its own speed from objectProperties.
		return speed;
	}

	// Setters/Getters
	//------------------------------------------------------

	@Override
	public void setSpeed(float speed)
	{
		this.speed = speed;
	}

	@Override
	public void setPosition(PointF position) {
		this.position = position;
	}

	@Override
	public void setScale(PointF scale) {
		this.scale = scale;
	}

	@Override
	public void setRotation(PointF rotation) {
		this.rotation = rotation;
	}

	/**
	 * Same unit-length rule as the wrapper's setDirection; the result is stored on the emitter and
	 * not given to emitted sprites.
	 */
	@Override
	public void setDirection(PointF direction) {
		// Set direction as a unit vector
		float squaredLength = direction.x * direction.x + direction.y * direction.y;
		if (squaredLength > 0) {
			float length = FloatMath.sqrt(direction.x * direction.x + direction.y * direction.y);
			float x = direction.x / length;
			float y = direction.y / length;
			this.direction = new PointF(x, y);
		}
	}

	/**
	 * This and the setters below take effect on the next update; a later initialise overwrites
	 * them.
	 */
	public void setMaximumNumberOfObjectsActive(int value)
	{
		maximumNumberOfObjectsActive = value;
	}

	public void setMaximumNumberOfObjectsToEmit(int value)
	{
		maximumNumberOfObjectsToEmit = value;
	}

	public void setDuration(float value)
	{
		duration = value;
	}

	public void setDiameter(float value)
	{
		diameter = value;
		// Keeps radius in step with diameter, because emitSprite's placement reads radius.
		radius = value * 0.5f;
	}

	public void setEmitterType(EmitterType emitterType)
	{
		this.emitterType = emitterType;
	}

	public void setNumberOfObjectsToEmitPerSecond(float value)
	{
		numberOfObjectsToEmitPerSecond = value;
	}

	@Override
	public PointF direction()
	{
		return direction;
	}
}
