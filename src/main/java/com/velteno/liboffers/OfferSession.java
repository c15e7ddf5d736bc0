package com.velteno.liboffers;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * An offers session, as a partner app sees it. Created by OfferSessionFactory.
 * <P>
 * Unity and saved state pass the enums below as ordinals: keep their constant order.
 */
public interface OfferSession {

    /**
     * The corner of the screen the offer bubbles come from
     */
    enum OffersCorner {
        OFFERS_CORNER_TOP_LEFT, OFFERS_CORNER_TOP_RIGHT, OFFERS_CORNER_BOTTOM_LEFT, OFFERS_CORNER_BOTTOM_RIGHT
    }

    /**
     * How many 60 Hz frames pass between two updates of the offers UI
     */
    enum OffersFrameInterval {
        OFFERS_FRAME_INTERVAL_LOW(1), OFFERS_FRAME_INTERVAL_MEDIUM(2), OFFERS_FRAME_INTERVAL_HIGH(3);

        private final int value;

        OffersFrameInterval(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Whether the offers UI updates on its own timer or with each drawn frame
     */
    enum OffersUpdateMethod {
        TIMER, LINKED_TO_DRAW
    }

    /**
     * The store the host app is sold in; its string is the offers server's store type
     */
    enum StoreType {
        STORE_TYPE_GOOGLEPLAY("googleplay"), STORE_TYPE_AMAZON("amazon");

        private final String name;

        StoreType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval howOften);

    void closeSession();

    void deactivateUI();

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onPause();

    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

    void onResume();

    void onSaveInstanceState(Activity activity, Bundle outState);
}
