/*
 * Drives the OpenGL bubble overlay. It counts how many released offers are floating, switches a
 * dimmed background layer on the view, and asks the shared Scenegraph to create bubble and badge
 * nodes. Most public entry points, including those called by the broadcast receiver, only package
 * their data and queue a Runnable on the GL view, so the floating count and node creation change
 * on the GL thread. update rebuilds an orthographic projection from the view bounds and advances
 * the scenegraph, and openGLViewDrawInRect draws with that matrix. cleanup releases the singleton
 * managers on the GL thread and then notifies the delegate on the view's UI thread.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewControllerBroadcastReceiver;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.renderer.opengl.ShaderProgramManager;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl.EmitterNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BubbleViewControllerOpenGLImpl extends OpenGLViewController implements BubbleViewController
{
    private static final String LOG_TAG = "OffersBubbleViewController";
    /**
     * Starts as a reference to null, so cleanup's get() yields null and skips the callback if
     * setViewControllerDelegate was never called.
     */
    private WeakReference<ViewControllerDelegate> vcDelegate = new WeakReference<>(null);
    /**
     * Changed only inside GL-thread runnables. The background layer turns on when a release raises
     * it above zero and turns off when a removal brings it back to exactly 0.
     */
    private int numberOfOffersFloating;
    /**
     * Whether the layer is dimmed, not merely active. It is set by parseProperties, by
     * setBackgroundLayerEnabled, or by a "cornerTap" release when
     * enableGreyBackgroundAfterAutoRelease is true.
     */
    private boolean backgroundLayerEnabled;
    private boolean enableGreyBackgroundAfterAutoRelease;
    private int offerDisplayIndex;
    /**
     * Atomic because it is incremented on the caller's thread in updateBubbleViewForOffer and
     * decremented on the GL thread.
     */
    private final AtomicInteger bubblesQueued = new AtomicInteger(); // released, not yet handed to the scenegraph by the GL thread
    private OfferGuiTelemetryHandler offerGuiTelemetryHandler;
    /**
     * A 4x4 matrix in android.opengl.Matrix layout. update writes it and openGLViewDrawInRect
     * reads it.
     */
    private float[] projectionMatrix = new float[16];
    /**
     * Created in initialise(); it holds this controller only weakly.
     */
    private BubbleViewControllerBroadcastReceiver receiver;

    public BubbleViewControllerOpenGLImpl(Context context)
    {
        super(context);
    }

    public BubbleViewControllerOpenGLImpl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Detects nodes left over from an earlier GUI. It queues the release of the scenegraph,
     * texture and shader singletons on the GL thread instead of running them on the caller's
     * thread.
     */
    private void checkScenegraphState()
    {
        int numberOfNodes = Scenegraph.getInstance().numberOfNodesInScene();

        if (numberOfNodes > 0)
        {
            OffersLog.w(LOG_TAG, "Scenegraph has " + numberOfNodes + " nodes active during GUI creation");

            getOpenGLView().queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    OffersLog.d(LOG_TAG, "Resetting scene");
                    Scenegraph.releaseInstance();
                    TextureManager.releaseInstance();
                    ShaderProgramManager.releaseInstance();
                }
            });
        }
    }

    /**
     * Dimming is switched on only when all three hold: the grey-after-release option is set,
     * dimming is not already on, and the release type is "cornerTap". Trace: the first release
     * moves the count from 0 to 1 and activates the layer, broadcasting active=true. A second
     * release moves it to 2 and finds the layer active, so at most it turns dimming on.
     */
    private void doOfferReleasedOnGLThread(HashMap<String, Object> descriptor)
    {
        OffersLog.d(LOG_TAG, "doOfferReleasedOnGLThread");

        boolean applyBackgroundColour = false;

        if (enableGreyBackgroundAfterAutoRelease && !backgroundLayerEnabled)
        {
            String releaseType = (String)descriptor.get("releaseType");

            if ("cornerTap".equals(releaseType))
            {
                applyBackgroundColour = true;
            }
        }

        // Incremented before the check below, so starting from any count of 0 or more the check
        // passes.
        numberOfOffersFloating++;
        OffersLog.d(LOG_TAG, "Number of offers floating =  " + numberOfOffersFloating);

        if (numberOfOffersFloating > 0)
        {
            if (!getOpenGLView().isBackgroundLayerActive())
            {
                // Dimming is applied before the layer is activated, so the target colour is
                // already set when the layer turns on.
                if (applyBackgroundColour)
                {
                    backgroundLayerEnabled = true;
                    getOpenGLView().setBackgroundLayerEnabled(true);
                }

                if (backgroundLayerEnabled)
                {
                    // Half-transparent black: alpha 128 of 255.
                    getOpenGLView().setTargetBackgroundColour(Color.argb(128, 0, 0, 0));
                }

                getOpenGLView().setBackgroundLayerActive(true);

                // Sends the view's state as read back after the set, so listeners see what the
                // view reports.
                Intent intent = new Intent("offerBackgroundLayerActive");
                intent.putExtra("active", getOpenGLView().isBackgroundLayerActive());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
            else
            {
                // The layer is already active from an earlier release without dimming; a later
                // corner tap can still turn dimming on during the same session.
                if (applyBackgroundColour && !backgroundLayerEnabled)
                {
                    backgroundLayerEnabled = true;
                    getOpenGLView().setBackgroundLayerEnabled(true);
                    getOpenGLView().setTargetBackgroundColour(Color.argb(128, 0, 0, 0));
                }
            }
        }
    }

    /**
     * Trace: with two offers floating, one removal leaves 1 and changes nothing; the next leaves
     * 0, fades to transparent if dimming is on, deactivates the layer and broadcasts active=false.
     * backgroundLayerEnabled stays true afterwards, so later releases dim again.
     */
    private void doOfferRemovedOnGLThread()
    {
        OffersLog.d(LOG_TAG, "doOfferRemovedOnGLThread");

        numberOfOffersFloating--;
        OffersLog.d(LOG_TAG, "Number of offers floating =  " + numberOfOffersFloating);

        if (numberOfOffersFloating == 0)
        {
            if (getOpenGLView().isBackgroundLayerActive())
            {
                if (backgroundLayerEnabled)
                {
                    getOpenGLView().setTargetBackgroundColour(Color.TRANSPARENT);
                }

                getOpenGLView().setBackgroundLayerActive(false);

                Intent intent = new Intent("offerBackgroundLayerActive");
                intent.putExtra("active", getOpenGLView().isBackgroundLayerActive());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }
    }

    private void setupGL()
    {

    }

    private void tearDownGL()
    {
        getOpenGLView().cleanup();
    }

    /**
     * Modifies the caller's map in place by adding a "parentview" entry that points at this
     * controller.
     */
    private void updateBadgeNotificationOnGLThread(HashMap<String, Object> initialisationData)
    {
        OffersLog.d(LOG_TAG, "updateBadgeNotificationOnGLThread");

        initialisationData.put("parentview", this);

        String className = BadgeNodeOpenGLImpl.class.getName();

        Scenegraph.getInstance().createNode(className, true, initialisationData, this.getContext());
    }

    /**
     * Each bubble gets the next display index, starting from 0 after initialise; for example,
     * three offers get 0, 1 and 2. bubblesQueued drops only after createNode returns.
     * setTelemetryHandler must already have been called, because the handler is dereferenced here.
     */
    private void updateBubbleViewForOfferOnGLThread(Offer offer, HashMap<String, Object> initialisationData)
    {
        OffersLog.d(LOG_TAG, "updateBubbleViewForOfferOnGLThread");

        initialisationData.put("offerData", offer);
        initialisationData.put("index", offerDisplayIndex);
        initialisationData.put("emitterClassName", EmitterNodeOpenGLImpl.class.getName());

        String className = BubbleNodeOpenGLImpl.class.getName();

        Scenegraph.getInstance().createNode(className, false, initialisationData, this.getContext());
        bubblesQueued.decrementAndGet();

        offerGuiTelemetryHandler.offerWasDisplayedWithIndex(offer, offerDisplayIndex);
        ++offerDisplayIndex;
    }

    /**
     * Adds the view through the superclass first, then checks for nodes left from a previous GUI.
     */
    @Override
    public void addBubbleViewFromClass(Class<?> clazz)
    {
        OffersLog.d(LOG_TAG, "addBubbleViewFromClass: " + clazz);

        super.addOpenGLViewFromClass(clazz);
        this.checkScenegraphState();
    }

    @Override
    public boolean backgroundLayerEnabled()
    {
        return this.backgroundLayerEnabled;
    }

    /**
     * Runs in two steps. First it releases resources on the GL thread. Then it posts to this
     * view's UI thread, so the delegate hears of completion only after the releases have run.
     */
    @Override
    public void cleanup()
    {
        OffersLog.d(LOG_TAG, "cleanup");

        getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                doCleanupOnGLThread();

                BubbleViewControllerOpenGLImpl.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ViewControllerDelegate delegate = vcDelegate.get();

                        if (delegate != null)
                        {
                            delegate.onViewControllerCleanupComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds the view's context before the singletons are released and unbinds it only afterwards,
     * so their releases run while it is bound. ThemeManager is released here as well, unlike in
     * checkScenegraphState.
     */
    protected void doCleanupOnGLThread()
    {
        OffersLog.d(LOG_TAG, "doCleanupOnGLThread");

        OpenGLView openGLView = getOpenGLView();
        openGLView.bindContext();
        ThemeManager.releaseInstance();
        Scenegraph.releaseInstance();
        TextureManager.releaseInstance();
        ShaderProgramManager.releaseInstance();
        openGLView.unbindContext();
        openGLView.cleanup();

        super.doCleanup();
    }

    /**
     * Resets the counters and display index. Creating the receiver registers it for broadcasts at
     * once.
     */
    @Override
    protected void initialise()
    {
        super.initialise();

        this.numberOfOffersFloating = 0;
        this.backgroundLayerEnabled = false;
        this.enableGreyBackgroundAfterAutoRelease = false;
        this.offerDisplayIndex = 0;

        this.receiver = new BubbleViewControllerBroadcastReceiver(this, getContext());
    }

    public void initialise(HashMap<String, Object> initialisationData)
    {
        parseProperties(initialisationData);
    }

    /**
     * Adds four counts: bubbles in the scene, bubbles waiting to be created, bubbles waiting to be
     * added, and runnables not yet run. For example, 2 in the scene, 1 waiting to be added and 1
     * queued gives 4. This counts an offer from the moment updateBubbleViewForOffer returns.
     */
    @Override
    public int numberOfBubblesActive()
    {
        Integer nodesInScene = Scenegraph.getInstance().numberOfNodesInSceneOfType(BubbleNodeOpenGLImpl.class);
        Integer nodesToAdd = Scenegraph.getInstance().numberOfNodesToBeCreatedOfType(BubbleNodeOpenGLImpl.class);
        Integer nodesPending = Scenegraph.getInstance().numberOfNodesToBeAddedToSceneOfType(BubbleNodeOpenGLImpl.class);

        return nodesInScene + nodesToAdd + nodesPending + bubblesQueued.get();
    }

    /**
     * Only releaseType is copied from the Intent into a new map. If the extra is missing, the map
     * stays empty, so the GL-thread step reads null and does not treat the release as a corner
     * tap.
     */
    @Override
    public void offerReleased(Intent intent)
    {
        OffersLog.d(LOG_TAG, "offerReleased");

        final HashMap<String, Object> dict = new HashMap<>(2);

        String releaseType = intent.getStringExtra("releaseType");

        if (releaseType != null)
        {
            dict.put("releaseType", releaseType);
        }

        getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                doOfferReleasedOnGLThread(dict);
            }
        });
    }

    /**
     * The Intent's contents are not used; each call queues exactly one decrement of the floating
     * count.
     */
    @Override
    public void offerRemoved(Intent intent)
    {
        OffersLog.d(LOG_TAG, "offerRemoved");

        getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                doOfferRemovedOnGLThread();
            }
        });
    }

    /**
     * The view must be an OpenGLView, or the cast throws ClassCastException.
     */
    @Override
    public void onBubbleViewAdded(BubbleView view)
    {
        OffersLog.d(LOG_TAG, "onBubbleViewAdded: " + view);

        super.onOpenGLViewAdded((OpenGLView)view);
        this.checkScenegraphState();
    }

    /**
     * Clears the colour buffer, then draws with the projection built in the most recent update.
     */
    @Override
    public void openGLViewDrawInRect(OpenGLView view, Rect rect)
    {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Scenegraph.getInstance().drawWithProjectionMatrix(projectionMatrix);
    }

    /**
     * Only keys that are present change state, and their values must be Boolean or the cast fails.
     * The background setting is pushed to the view only when it actually changes and the view
     * exists.
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties)
    {
        Boolean newBackgroundLayerState = (Boolean)properties.get("backgroundLayerEnabled");

        if (newBackgroundLayerState != null)
        {
            if (newBackgroundLayerState != backgroundLayerEnabled)
            {
                backgroundLayerEnabled = newBackgroundLayerState;

                if (getOpenGLView() != null)
                {
                    getOpenGLView().setBackgroundLayerEnabled(backgroundLayerEnabled);
                }
            }
        }

        Boolean newGreyBackgroundState = (Boolean)properties.get("enableGreyBackgroundAfterAutoRelease");

        if (newGreyBackgroundState != null)
        {
            if (newGreyBackgroundState != enableGreyBackgroundAfterAutoRelease)
            {
                enableGreyBackgroundAfterAutoRelease = newGreyBackgroundState;
            }
        }
    }

    @Override
    public void removeBadgeNotification()
    {
        OffersLog.d(LOG_TAG, "removeBadgeNotification");

        getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                removeBadgeNotificationOnGlThread();
            }
        });
    }

    /**
     * Sends "shutdown" only when at least one badge node is in the scene; otherwise it does
     * nothing.
     */
    public void removeBadgeNotificationOnGlThread()
    {
        OffersLog.d(LOG_TAG, "removeBadgeNotificationOnGlThread");

        Integer badgeNodeCount = Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeOpenGLImpl.class);

        if (badgeNodeCount != 0)
        {
            HashMap<String, Object> data = new HashMap<>(1);
            data.put("identifier", "shutdown");

            Scenegraph.getInstance().sendMessageToNodesOfType(BadgeNodeOpenGLImpl.class, data);
        }
    }

    /**
     * Sets only the field. Unlike parseProperties, it does not push the value to the view.
     */
    @Override
    public void setBackgroundLayerEnabled(boolean enabled)
    {
        this.backgroundLayerEnabled = enabled;
    }

    @Override
    public void setTelemetryHandler(OfferGuiTelemetryHandler offerGuiTelemetryHandler)
    {
        this.offerGuiTelemetryHandler = offerGuiTelemetryHandler;
    }

    @Override
    public void setViewControllerDelegate(ViewControllerDelegate delegate)
    {
        this.vcDelegate = new WeakReference<>(delegate);
    }

    /**
     * The multiplier is 1 when the elapsed time equals 0.0333333333 and scales linearly with it;
     * for example, 0.0166 gives about 0.5. orthoM maps x from 0 to the width and y from 0 to the
     * height, with the origin at the bottom-left. A Throwable from the scenegraph is logged, so
     * the view update and unbindContext still run.
     */
    @Override
    public void update()
    {
        double lastUpdate = this.timeSinceLastUpdate();
        double multiplier = lastUpdate / 0.0333333333;

        OpenGLView openGLView = getOpenGLView();

        Rect bounds = openGLView.getBounds();
        Matrix.orthoM(projectionMatrix, 0, 0, bounds.width(), 0, bounds.height(), -1, 1);

        openGLView.bindContext();

        try
        {
            Scenegraph.getInstance().update(lastUpdate, multiplier);
        }
        catch (Throwable e)
        {
            OffersLog.e("BubbleViewControllerViewImpl", "Failed to update scenegraph");
            e.printStackTrace();
        }

        openGLView.updateWithTimestep(lastUpdate, multiplier);

        openGLView.unbindContext();
    }

    /**
     * The queued runnable keeps the caller's map and adds to it later on the GL thread.
     */
    @Override
    public void updateBadgeNotification(HashMap<String, Object> initialisationData)
    {
        OffersLog.d(LOG_TAG, "updateBadgeNotification");

        getOpenGLView().queueEvent(new UpdateBadgeNotificationRunnable(initialisationData, this));
    }

    /**
     * Incremented before queuing, so numberOfBubblesActive includes this offer at once, before the
     * GL thread creates the node.
     */
    @Override
    public void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData)
    {
        OffersLog.d(LOG_TAG, "updateBubbleViewForOffer");

        bubblesQueued.incrementAndGet();
        getOpenGLView().queueEvent(new UpdateBubbleViewForOfferRunnable(offer, initialisationData, this));
    }

    /**
     * Static runnables hold the controller strongly until they have run.
     */
    private static class UpdateBadgeNotificationRunnable implements Runnable
    {
        private final HashMap<String, Object> initialisationData;
        private final BubbleViewControllerOpenGLImpl target;

        UpdateBadgeNotificationRunnable(HashMap<String, Object> initialisationData,
                                        BubbleViewControllerOpenGLImpl target)
        {
            this.initialisationData = initialisationData;
            this.target = target;
        }

        @Override
        public void run()
        {
            this.target.updateBadgeNotificationOnGLThread(this.initialisationData);
        }
    }

    private static class UpdateBubbleViewForOfferRunnable implements Runnable
    {
        private final Offer offer;
        private final HashMap<String, Object> initialisationData;
        private final BubbleViewControllerOpenGLImpl target;

        UpdateBubbleViewForOfferRunnable(Offer offer,
                                         HashMap<String, Object> initialisationData,
                                         BubbleViewControllerOpenGLImpl target)
        {
            this.offer = offer;
            this.initialisationData = initialisationData;
            this.target = target;
        }

        @Override
        public void run()
        {
            this.target.updateBubbleViewForOfferOnGLThread(this.offer, this.initialisationData);
        }
    }
}
