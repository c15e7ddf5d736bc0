/*
 * Lets the GUI drive the bubble view through an interface: it builds the view from a class, adds
 * or updates a bubble or the badge for an offer from initialisation data, counts active bubbles,
 * switches the background layer and cleans up, reporting completion to a ViewControllerDelegate.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.Intent;

import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;

import java.util.HashMap;

/**
 * Controls the bubble view: releases bubbles and the badge, counts the bubbles, switches the
 * background layer and cleans up. Implementations are Views.
 */
public interface BubbleViewController {

    void addBubbleViewFromClass(Class<?> clazz);

    void onBubbleViewAdded(BubbleView view);

    void setTelemetryHandler(OfferGuiTelemetryHandler offerGuiTelemetryHandler);

    void setViewControllerDelegate(ViewControllerDelegate delegate);

    void parseProperties(HashMap<String, Object> properties);

    boolean backgroundLayerEnabled();

    void setBackgroundLayerEnabled(boolean enabled);

    int numberOfBubblesActive();

    void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData);

    void updateBadgeNotification(HashMap<String, Object> initialisationData);

    void removeBadgeNotification();

    void offerReleased(Intent intent);

    void offerRemoved(Intent intent);

    void cleanup();

    /**
     * These match View's own visibility accessors, which an implementing View already provides.
     */
    int getVisibility();

    void setVisibility(int visibility);
}
