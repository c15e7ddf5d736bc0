package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hosts one OpenGLView as a child and drives its update and render cycle through an UpdateProxy.
 */
public class OpenGLViewController
	extends FrameLayout
	implements UpdateProxyDelegate, ViewController, OpenGLViewDelegate
{
	private static final String LOG_TAG = "OffersOpenGLViewController";
	
	private static final boolean LOG_UPDATE_PHASE = false;
	private static final boolean LOG_RENDER_PHASE = false;

	/**
	 * Weak, so this controller does not keep the view alive. While the view is a child of this
	 * layout it stays reachable.
	 */
	private WeakReference<OpenGLView> oglView;
	private OffersFrameInterval frameInterval;
	private OffersUpdateMethod offersUpdateMethod;
	private boolean pause;
	private UpdateProxy proxy;
	private double timeStep;
	private Date lastUpdateStartTimestamp;
	private Date currentUpdateStartTimestamp;

	public OpenGLViewController(Context context) {
		super(context);
		
		// An empty reference lets get() return null before any view is added, instead of failing
		// on a null field.
		oglView = new WeakReference<OpenGLView>(null);
		
		initialise();
	}
	
	public OpenGLViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		oglView = new WeakReference<OpenGLView>(null);

		initialise();
	}

	/**
	 * The class must be an OpenGLView with a public constructor taking a Context. Any failure,
	 * including a cast or a constructor exception, comes out as IllegalStateException, and the
	 * cause is only printed.
	 */
	public void addOpenGLViewFromClass(Class<?> clazz) {
		OffersLog.d(LOG_TAG, "addOpenGLViewFromClass: " + clazz);

		if (clazz == null) {
			throw new IllegalArgumentException("Invalid view class specified for OpenGLViewController");
		}
		
		try {
			Constructor<?> ctor = clazz.getConstructor(Context.class);
			OpenGLView openGLView = (OpenGLView)ctor.newInstance(getContext());
			addView(openGLView);
			onOpenGLViewAdded(openGLView);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to create OpenGL view");
		}
	}

	/**
	 * Check that the time since last update was within a certain tolerance to notify developers
	 * that the update method taking longer than expected is causing slow-downs
	 */
	void checkTimeSinceLastUpdateIsWithinTolerance() {
		// first calculate the time since the last frame draw
		double timeSinceLastUpdate = ((currentUpdateStartTimestamp.getTime() - lastUpdateStartTimestamp.getTime()) / 1000.0);
		
		// The expected step is the interval value / 60 seconds. For example, a value of 2 gives
		// about 0.0333 s and a warning threshold of 0.333 s, ten times that.
		double expectedTimeSinceLastUpdate = (1.0 / (60.0 / frameInterval.getValue()));
		double timeSinceLastUpdateTolerance = expectedTimeSinceLastUpdate * 10.0;
		
		if( timeSinceLastUpdate >= timeSinceLastUpdateTolerance )
		{
			OffersLog.publicAPI("Offers", "WARNING: Update longer than expected. [Timestep = " + timeSinceLastUpdate + ", Expected = " + expectedTimeSinceLastUpdate + ", Threshold = " + timeSinceLastUpdateTolerance + ", FrameInterval = " + frameInterval + "]");
		}
	}
	
	protected void doCleanup()
	{
		shutdown();
	}

	/*
	 * ViewController interface methods
	 */
	
	@Override
	public void doUIDraw() {
		OffersLog.d(LOG_TAG, "Render start", LOG_RENDER_PHASE);

		render();

		OffersLog.d(LOG_TAG, "Render end", LOG_RENDER_PHASE);
	}

	/**
	 * Timestamps are rolled before the check, so the check compares this start with the previous
	 * start.
	 */
	@Override
	public void doUIUpdate() {
		// keep the timestamps since last update
		updateTimestamps();
		
		// check if the time since the last update was within the expected tolerance
		checkTimeSinceLastUpdateIsWithinTolerance();
		
		// Pausing only skips update(); the timing and the slow-update warning still run.
		if( !pause )
		{
			OffersLog.d(LOG_TAG, "Update start", LOG_UPDATE_PHASE);

			// only do updating if we're not paused
			update();

			OffersLog.d(LOG_TAG, "Update end", LOG_UPDATE_PHASE);
		}
	}

	@Override
	public void doUpdate() {
		// Called from the proxy. With RENDERMODE_WHEN_DIRTY this request is what triggers a frame.
		OpenGLView view = oglView.get();
		
		if (view != null) {
			view.requestRender();
		}
	}

	@Override
	public OffersFrameInterval frameInterval() {
		return frameInterval;
	}		

	public OpenGLView getOpenGLView() {
		return oglView.get();
	}
	
	/**
	 * The setters run before the proxy exists, so their stop/start calls only refresh timestamps.
	 * The proxy is then built with the resulting method and interval. The final updateTimestamps
	 * leaves a start time set, so the first check has a non-null previous timestamp.
	 */
	protected void initialise() {
		OffersLog.d(LOG_TAG, "initialise");

		setFrameInterval(OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		setUpdateMethod(OffersUpdateMethod.TIMER);
		pause = false;

		proxy = new UpdateProxy(this, offersUpdateMethod, frameInterval);
		setClickable(true);
		
		// initialise the time since last update time step
		updateTimestamps();
	}
	
	@Override
	public boolean isPaused() {
		return pause;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Requires an added view that is still reachable, because getOpenGLView() returns null
		// otherwise. The same holds for onTouchEvent, onPause and onResume.
		boolean handled = getOpenGLView().onInterceptTouchEvent(event);
		
		OffersLog.d(LOG_TAG, "onInterceptTouchEvent returning " + handled, false);
		return handled;
	}	

	/*
	 * OpenGLViewDelegate interface methods
	 */
	
	public void onOpenGLViewAdded(OpenGLView view) {
		OffersLog.d(LOG_TAG, "onOpenGLViewAdded: " + view);
		// The delegate and reference are set before the render mode is applied, so the new view
		// gets the mode for the current update method.
		view.setDelegate(this);
		setOpenGLView(view);
		updateRenderMode();
	}

	@Override
	public void onPause() {
		OffersLog.d(LOG_TAG, "onPause");
		getOpenGLView().onPause();
	}

	@Override
	public void onResume() {
		OffersLog.d(LOG_TAG, "onResume");
		getOpenGLView().onResume();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		OffersLog.d(LOG_TAG, "onSurfaceChanged - " + width + ", " + height);
		
		// All cached textures and programs are dropped before the scenegraph recreates its assets.
		// In the reverse order the recreated ones would be discarded.
		TextureManager.getInstance().removeAllTextures();
		ShaderProgramManager.getInstance().removeAllPrograms();
		Scenegraph.getInstance().recreateAssetsForAllNodes();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		OffersLog.d(LOG_TAG, "onSurfaceCreated");
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = getOpenGLView().onTouchEvent(event);
		
		OffersLog.d(LOG_TAG, "onTouchEvent returning " + handled, false);
		return handled;
	}		

	@Override
	public void openGLViewDrawInRect(OpenGLView view, Rect rect) {
		
	}

	public void render() {
		OpenGLView view = oglView.get();
		
		if (view != null) {
			view.display();
		}
	}	
	
		/**
	 * Set the frame interval to use for this controller. 
	 * NOTE: If the update method is currently set to be linked to the draw phase, the frame interval will be overridden to be OFFERS_FRAME_INTERVAL_LOW
	 * @param interval The new frame interval.
	 */
	@Override
	public void setFrameInterval(OffersFrameInterval interval) {
		// if offers updates should be linked the draw phase of the containing view then the possible interval
		// values should be restricted.

		if (offersUpdateMethod == OffersUpdateMethod.LINKED_TO_DRAW) {
			// With LINKED_TO_DRAW, any requested interval becomes LOW.
			interval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
			OffersLog.d(LOG_TAG, "Limiting the frame interval to LOW because the update method is currently set to be linked to the draw phase");
		}
		
		if (interval != frameInterval) {
			frameInterval = interval;			
			// Uses the same formula as the tolerance check: interval value / 60 seconds.
			timeStep = 1.0 / (60.0 / frameInterval.getValue());
			
			// The proxy restarts only when the interval actually changes.
			stopUpdateAndRender();
			startUpdateAndRender();
		}
	}
	
	public void setOpenGLView(OpenGLView view) {
		oglView = new WeakReference<OpenGLView>(view);
	}
	
	@Override
	public void setPaused(boolean pause) {
		this.pause = pause;
	}
	
	/**
	 * Set the desired update method used to drive any animations associated
	 * with this class.
	 * @param method An {@link OffersUpdateMethod} value
	 */
	@Override
	public void setUpdateMethod(OffersUpdateMethod method) {
		
		if (offersUpdateMethod != method) {			
			// The proxy is stopped, switched and restarted before the field changes;
			// updateRenderMode below then reads the new value.
			stopUpdateAndRender();
			
			if (proxy != null) {
				proxy.setUpdateMethod(method);
			}
			
			startUpdateAndRender();
			
			offersUpdateMethod = method;

			// The interval is set again so that it is limited to LOW when linked to the draw phase
			setFrameInterval(frameInterval);
		}
		
		// Runs even when the method is unchanged, so a newly added view still gets the matching
		// render mode.
		updateRenderMode();
	}		
	
	public void shutdown()
	{
		OpenGLView view = oglView.get();
		
		if (view != null) {
			view.setDelegate(null);
		}
		
		// shut down and release the update proxy
		proxy.shutdown();
        // The proxy is null from here on, so shutdown() must run only once.
        proxy = null;
	}
	
	
	void startUpdateAndRender()
	{
		updateTimestamps();
		
		if (proxy != null) {
			proxy.startUpdating(frameInterval);
		}
	}
	
	void stopUpdateAndRender()
	{
		if (proxy != null) {
			proxy.stopUpdating();
		}
	}		
	
	/**
	 * Returns the nominal step derived from the frame interval, not the measured time between
	 * updates.
	 */
	public double timeSinceLastUpdate() {
		return timeStep;
	}
	
	public void update()
	{
		
	}
	
	@Override
	public OffersUpdateMethod updateMethod() {
		return offersUpdateMethod;
	}
	
	void updateRenderMode() {
		// TIMER renders only when doUpdate calls requestRender; every other method renders
		// continuously.
		if (offersUpdateMethod == OffersUpdateMethod.TIMER) {	
			OpenGLView view = oglView.get();
		
			if (view != null) {
				view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			}
		}
		else {
			OpenGLView view = oglView.get();
			
			if (view != null) {
				view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}
		}
	}
	
	void updateTimestamps() {
		// The previous start becomes the "last" time, so elapsed time is measured start to start.
		lastUpdateStartTimestamp = currentUpdateStartTimestamp;
		currentUpdateStartTimestamp = new Date();
	}
}
