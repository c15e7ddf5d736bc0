package com.velteno.liboffers;

/**
 * What an offers session tells the partner app
 */
public interface OfferSessionListener {

    /** The offers UI has been deactivated */
    void offersClosed();

    /** The session has been closed and its resources released */
    void offersReleased();

    /** The offers UI covers the app: the app may stop drawing */
    void pauseDrawing();

    /** The offers UI no longer covers the app */
    void restartDrawing();
}
