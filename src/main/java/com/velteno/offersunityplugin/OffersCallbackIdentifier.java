package com.velteno.offersunityplugin;

/**
 * The session callbacks a Unity object can register for. The ordinal is the identifier Unity
 * passes; OFFERS_CALLBACK_LAST_ITEM stays last, its ordinal is the number of callbacks.
 */
public enum OffersCallbackIdentifier {
	OFFERSCLOSED,
	OFFERSRELEASED,
	PAUSEDRAWING,
	RESTARTDRAWING,
	OFFERS_CALLBACK_LAST_ITEM
}
