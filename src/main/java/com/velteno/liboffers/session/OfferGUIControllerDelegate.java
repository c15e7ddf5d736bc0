package com.velteno.liboffers.session;

/**
 * Marks the class that asks OfferGUIController for the offers GUI (the private session)
 */
public interface OfferGUIControllerDelegate {
}
