package com.velteno.liboffers.gui.renderer;

import com.velteno.liboffers.OfferSession;

/**
 * A view controller that updates and draws its view at a frame interval, and can be paused
 */
public interface ViewController {

    OfferSession.OffersFrameInterval frameInterval();

    void setFrameInterval(OfferSession.OffersFrameInterval interval);

    OfferSession.OffersUpdateMethod updateMethod();

    void setUpdateMethod(OfferSession.OffersUpdateMethod method);

    boolean isPaused();

    void setPaused(boolean pause);

    void onPause();

    void onResume();
}
