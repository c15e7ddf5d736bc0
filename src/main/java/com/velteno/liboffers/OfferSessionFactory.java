package com.velteno.liboffers;

import android.content.Context;

/**
 * Creates offers sessions for partner apps
 */
public class OfferSessionFactory {

    private OfferSessionFactory() {
        // Do nothing
    }

    /**
     * Starts a session: the offers are downloaded at once, the UI waits for activateUIOverActivity.
     *
     * @param listener  told when the UI closes, the session is released and drawing should pause
     * @param theme     the GUI theme (its assets folder)
     * @param storeType the store the app is sold in
     * @param context   the app's context
     * @return the new session
     * @throws IllegalArgumentException for a missing listener or theme
     */
    public static OfferSession getInstance(OfferSessionListener listener, String theme,
                                           OfferSession.StoreType storeType, Context context) {
        return new OfferSessionImpl(listener, theme, storeType, context);
    }
}
