/*
 * Drives periodic updates by calling doUpdate on a weakly held delegate from a java.util.Timer
 * thread. The constructor starts updating at once, so the update method has to be chosen at
 * construction. With TIMER, startUpdating creates a timer whose period is the frame interval's
 * value in sixtieths of a second; any other method leaves nothing running. startUpdating tears
 * down a running timer before making a new one, and stopUpdating or shutdown cancel it. Once the
 * delegate has been garbage collected, the ticks still fire but do nothing.
 */
package com.velteno.liboffers.gui.misc;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateProxy {
    private static String LOG_TAG = "UpdateProxy";
    private static boolean ENABLE_PROXY_LOGGING = false;

    private WeakReference<UpdateProxyDelegate> delegate = new WeakReference<UpdateProxyDelegate>(null);
    private double updateInterval;
    private OfferSession.OffersUpdateMethod offersUpdateMethod;
    private Timer timer = null;
    private Thread thread = null;


    public UpdateProxy(UpdateProxyDelegate delegate_, OfferSession.OffersUpdateMethod method,
            OfferSession.OffersFrameInterval interval) {
        delegate = new WeakReference<UpdateProxyDelegate>(delegate_);
        offersUpdateMethod = method;
        startUpdating(interval);
    }

    void createStandardTimer(OfferSession.OffersFrameInterval interval) {
        OffersLog.d(LOG_TAG, "createStandardTimer: " + interval, ENABLE_PROXY_LOGGING);
        // An interval value of 2 gives 2/60 s, about 0.033 s, which becomes a 33 ms period below.
        updateInterval = (1.0 / 60.0) * interval.getValue();
        timer = new Timer("offersgui");

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                update();
            }
        };

        // The cast truncates, so a value of 1 gives 16 ms rather than 16.67 ms. A value of 0 gives
        // 0 ms, which Timer.schedule rejects with IllegalArgumentException.
        long ms = (long) (1000 * updateInterval);
        // The first run is immediate. Later runs use fixed delay, so a slow doUpdate pushes the
        // following ticks back.
        timer.schedule(timerTask, 0, ms);
    }

    public void createThread(OfferSession.OffersFrameInterval interval) {
    }

    /**
     * Assumes a timer exists; stopUpdating checks for one before calling this.
     */
    public void destroyStandardTimer() {
        OffersLog.d(LOG_TAG, "destroyStandardTimer", ENABLE_PROXY_LOGGING);
        timer.cancel();
        timer = null;
    }

    public void destroyThread() {

    }

    /**
     * The method is only recorded here and the running timer is left as it is; it takes effect at
     * the next startUpdating.
     */
    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
        offersUpdateMethod = updateMethod;
    }

    public void shutdown() {
        stopUpdating();
    }

    public void startUpdating(OfferSession.OffersFrameInterval interval) {
        OffersLog.d(LOG_TAG, "startUpdating: " + interval, ENABLE_PROXY_LOGGING);
        if (timer != null || thread != null) {
            stopUpdating();
        }

        // A null update method throws NullPointerException at this switch.
        switch (offersUpdateMethod) {
            case TIMER: {
                createStandardTimer(interval);
                break;
            }

            default:
                break;
        }
    }

    public void stopUpdating() {
        OffersLog.d(LOG_TAG, "stopUpdating", ENABLE_PROXY_LOGGING);
        // Teardown follows what is running, so a timer started before the method was switched is
        // cancelled too, and stopping twice finds no timer.
        if (timer != null) {
            destroyStandardTimer();
        }
    }

    public void threadUpdate() {

    }

    /**
     * Runs on the timer thread, not the UI thread, so doUpdate is called from there.
     */
    public void update() {
        UpdateProxyDelegate delegate_ = delegate.get();
        if (delegate_ != null) {
            delegate_.doUpdate();
        }
    }

    public OfferSession.OffersUpdateMethod updateMethod() {
        return offersUpdateMethod;
    }
}
