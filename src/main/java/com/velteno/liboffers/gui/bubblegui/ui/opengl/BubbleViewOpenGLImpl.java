/*
 * Turns Android touch input on the bubble GL view into calls on scenegraph nodes.
 * onInterceptTouchEvent hit-tests each ACTION_DOWN against the Scenegraph and keeps the struck
 * node weakly in nodeHit; while a node is held, later events are intercepted too. onTouchEvent
 * passes every event to a GestureDetector, whose callbacks give tap and pan recognizers to nodes
 * implementing GestureEvents. It then sends the raw down, move, up and cancel events to nodes
 * implementing TouchEvents, and up and cancel clear nodeHit. A down that hits no node while the
 * background layer is enabled and active broadcasts "dismissoffers".
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

public class BubbleViewOpenGLImpl extends OpenGLView implements GestureDetector.OnGestureListener, BubbleView
{
    private static final String LOG_TAG = "BubbleView";
    /**
     * Weak, so a node that is collected makes get() return null, which ends the interaction.
     */
    private WeakReference<SceneNode> nodeHit = new WeakReference<>(null);
    private GestureDetector gestureDetector;

    public BubbleViewOpenGLImpl(Context context)
    {
        super(context);
    }

    public BubbleViewOpenGLImpl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private SceneNode getCurrentNodeHit()
    {
        return this.nodeHit.get();
    }

    /**
     * A node that is hit is taken when none is held. If a different node is held, the hit node
     * replaces it only when the held node's own hitTest also contains the point. For example, with
     * A held and B hit, a point inside A switches to B, but a point outside A keeps A. The method
     * returns true when a node is hit or when the dismissal is broadcast.
     */
    private boolean shouldProcessEvent(MotionEvent event)
    {
        OffersLog.d(LOG_TAG, "shouldProcessEvent: " + event, false);
        boolean processEvent = false;

        PointF point = new PointF(event.getX(), event.getY());
        SceneNode hitNode = Scenegraph.getInstance().pointCollision(point);

        if (hitNode != null)
        {
            SceneNode currentNodeHit = getCurrentNodeHit();

            if (currentNodeHit == null)
            {
                this.nodeHit = new WeakReference<>(hitNode);
            }
            else
            {
                if (currentNodeHit != hitNode)
                {
                    if (currentNodeHit.hitTest(point))
                    {
                        this.nodeHit = new WeakReference<>(hitNode);
                    }
                }
            }

            processEvent = true;
        }
        else
        {
            // These flags come from OpenGLView. A miss consumes the gesture only while the dimmed
            // layer is showing.
            if (this.backgroundLayerEnabled && this.backgroundLayerActive)
            {
                Intent intent = new Intent("dismissoffers");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                processEvent = true;
            }
        }

        return processEvent;
    }

    /**
     * Forwards only to nodes implementing TouchEvents, and keeps nodeHit so that the following
     * moves reach the same node.
     */
    private void touchesBegan(MotionEvent event)
    {
        OffersLog.d(LOG_TAG, "touchesBegan: " + event.toString(), false);

        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null)
        {
            if (currentNodeHit instanceof TouchEvents)
            {
                TouchEvents touchEventsReceiver = (TouchEvents)currentNodeHit;

                touchEventsReceiver.touchesBegan(event, this);
            }
        }
    }

    private void touchesCancelled(MotionEvent event)
    {
        OffersLog.d(LOG_TAG, "touchesCancelled: " + event.toString(), false);
        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null)
        {
            if (currentNodeHit instanceof TouchEvents)
            {
                TouchEvents touchEventsReceiver = (TouchEvents)currentNodeHit;

                touchEventsReceiver.touchesCancelled(event, this);
            }

            // Cleared even when the node does not take touch events, so the next down starts a
            // fresh hit test.
            this.nodeHit = new WeakReference<>(null);
        }
    }

    private void touchesEnded(MotionEvent event)
    {
        OffersLog.d(LOG_TAG, "touchesEnded: " + event.toString(), false);
        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null)
        {
            if (currentNodeHit instanceof TouchEvents)
            {
                TouchEvents touchEventsReceiver = (TouchEvents)currentNodeHit;

                touchEventsReceiver.touchesEnded(event, this);
            }

            this.nodeHit = new WeakReference<>(null);
        }
    }

    private void touchesMoved(MotionEvent event)
    {
        OffersLog.d(LOG_TAG, "touchesMoved: " + event.toString(), false);
        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null)
        {
            if (currentNodeHit instanceof TouchEvents)
            {
                TouchEvents touchEventsReceiver = (TouchEvents)currentNodeHit;

                touchEventsReceiver.touchesMoved(event, this);
            }
        }
    }

    @Override
    protected void initialise()
    {
        super.initialise();

        // Must run before onTouchEvent, which uses the detector without a null check.
        this.gestureDetector = new GestureDetector(getContext(), this);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        OffersLog.d(LOG_TAG, "onDown: " + e.toString(), false);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        OffersLog.d(LOG_TAG, "onFling: " + e1.toString() + e2.toString(), false);
        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null)
        {
            if (currentNodeHit instanceof GestureEvents)
            {
            }
        }

        return true;
    }

    // Called for any touch events involving this view. Checks for impact against any nodes and starts
    // listening to the requested touch events if so.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean intercept = false;

        // Only a down runs the hit test. Any other action is intercepted only while a node is
        // held, so after a miss the later events are not taken from child views.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            intercept = this.shouldProcessEvent(event);
        }
        else if (this.getCurrentNodeHit() != null)
        {
            intercept = true;
        }

        OffersLog.d(LOG_TAG, "onInterceptTouchEvent: " + intercept, false);
        return intercept;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        OffersLog.d(LOG_TAG, "onLongPress: " + e.toString(), false);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        OffersLog.d(LOG_TAG, "onScroll: " + e1.toString() + e2.toString(), false);
        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null)
        {
            if (currentNodeHit instanceof GestureEvents)
            {
                GestureEvents gestureEventsReceiver = (GestureEvents)currentNodeHit;
                // e1 is the down that started the scroll; the distances are passed on unchanged.
                gestureEventsReceiver.gestureRecognized(new PanGestureRecognizer(e1, e2, distanceX, distanceY));
            }
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        OffersLog.d(LOG_TAG, "onShowPress: " + e.toString(), false);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        OffersLog.d(LOG_TAG, "onSingleTapUp: " + e.toString(), false);
        SceneNode currentNodeHit = this.getCurrentNodeHit();

        if (currentNodeHit != null)
        {
            if (currentNodeHit instanceof GestureEvents)
            {
                GestureEvents gestureEventsReceiver = (GestureEvents)currentNodeHit;
                gestureEventsReceiver.gestureRecognized(new TapGestureRecognizer(e));
            }
        }

        return true;
    }

    // called for any touch events involving this view. If the touch event was detected as impacting
    // a node by the onInterceptTouchEvent method then the node in question will begin to receive them.
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean processedByNode = false;
        OffersLog.d(LOG_TAG, "onTouchEvent: " + event, false);
        // Runs before the switch below, so on ACTION_UP onSingleTapUp still finds the held node
        // before touchesEnded clears it.
        this.gestureDetector.onTouchEvent(event);

        if (this.getCurrentNodeHit() == null)
        {
            // With no node held, the event is consumed only while the dimmed layer is showing, so
            // touches outside the bubbles are swallowed.
            if (this.backgroundLayerEnabled && this.backgroundLayerActive)
            {
                OffersLog.d(LOG_TAG, "onTouchEvent - no nodes being interacted with but background active", false);
                processedByNode = true;
            }
            else
            {
                OffersLog.d(LOG_TAG, "no nodes being interacted with and background inactive");
            }

        }
        else
        {
            // Raw getAction() is used, so multi-touch actions such as ACTION_POINTER_DOWN carry
            // pointer-index bits and go to the default case.
            int action = event.getAction();
            OffersLog.d(LOG_TAG, "processing action: " + action, false);

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    touchesBegan(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    touchesMoved(event);
                    break;

                case MotionEvent.ACTION_UP:
                    touchesEnded(event);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    touchesCancelled(event);
                    break;

                default:
                    break;
            }

            // While a node is held, every action is reported as consumed, including those the
            // switch ignores.
            processedByNode = true;
        }

        return processedByNode;
    }
}
