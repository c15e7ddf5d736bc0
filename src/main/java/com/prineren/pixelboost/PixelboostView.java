/*
 * Hands the native engine a GLES2 surface: the renderer forwards surface creation, resizes and
 * every frame to PixelboostLib on the GL thread, and onTouchEvent forwards each pointer's down,
 * moves and up by pointer id.
 */
package com.prineren.pixelboost;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The engine's view: a GLES2 surface whose renderer hands surface creation, size changes and
 * every frame to the engine; touches on it go to the engine by pointer id.
 */
public class PixelboostView extends GLSurfaceView
{
	public PixelboostView(Context context)
	{
		super(context);
		// Has to come before setRenderer, since GLSurfaceView only accepts the client version
		// while no renderer is set.
		setEGLContextClientVersion(2);
		setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				PixelboostLib.onSurfaceCreated();
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				PixelboostLib.onSurfaceChanged(width, height);
			}

			public void onDrawFrame(GL10 gl)
			{
				PixelboostLib.onDrawFrame();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int index = event.getActionIndex();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				PixelboostLib.onTouchDown(event.getPointerId(index), event.getX(index), event.getY(index));
				break;
			case MotionEvent.ACTION_MOVE:
				// A move event carries every pointer still down, so each one is reported, not only
				// the one at the action index.
				for (int i = 0; i < event.getPointerCount(); i++)
					PixelboostLib.onTouchMove(event.getPointerId(i), event.getX(i), event.getY(i));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				PixelboostLib.onTouchUp(event.getPointerId(index), event.getX(index), event.getY(index));
				break;
		}
		// Every event is consumed, so the later events of the same gesture keep arriving here.
		return true;
	}
}
