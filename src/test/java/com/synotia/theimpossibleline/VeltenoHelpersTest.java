/*
 * Tests the VeltenoHelpers entry points for ads, legal pages and Flurry events. Each test runs on
 * a started game whose terms were answered with age "30". Results are read from the received lists
 * of Rentavik and FlurryAgent and from the activities the game starts.
 */
package com.synotia.theimpossibleline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.prineren.pixelboost.PixelboostActivity;
import com.rentavik.lib.conveniencelayer.Rentavik;
import com.velteno.host.GameHost;
import com.velteno.host.HostTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class VeltenoHelpersTest {
    private PixelboostActivity game;

    @Before
    public void setUp() {
        GameHost.resetRecords();
        game = GameHost.startGame().get();
        // Age "30" passes the COPPA check, which is what lets ads be served in these tests.
        GameHost.answerTermsDialog(game, "30");
    }

    @Test
    public void adsServeThreeInterstitialZonesAndTheBanner() {
        assertTrue(VeltenoHelpers.hasCoppaPassed());
        assertTrue(VeltenoHelpers.isInterstitialReady(0) && VeltenoHelpers.isInterstitialReady(1) && VeltenoHelpers.isInterstitialReady(2));
        // Interstitial ids 0 to 2 are ready. Id 3 is outside that range.
        assertFalse(VeltenoHelpers.isInterstitialReady(3));
        Rentavik.received.clear();
        // Ids -1 and 3 record nothing. Ids 0, 1 and 2 show zones A, B and C, in that order.
        for (int id = -1; id <= 3; id++) {
            VeltenoHelpers.showInterstitial(id);
        }
        assertEquals(asList("interstitial YOUR_RENTAVIK_ZONE_ID_A shown", "interstitial YOUR_RENTAVIK_ZONE_ID_B shown",
                "interstitial YOUR_RENTAVIK_ZONE_ID_C shown"), Rentavik.received);

        assertTrue(VeltenoHelpers.isBannerAdShowing());
        VeltenoHelpers.hideBannerAd();
        // The test idles before checking that the banner is hidden. Showing it again is checked at
        // once, with no idle.
        GameHost.idle();
        assertFalse(VeltenoHelpers.isBannerAdShowing());
        VeltenoHelpers.showBannerAd();
        assertTrue(VeltenoHelpers.isBannerAdShowing());
    }

    @Test
    public void legalPagesOpenTheDocumentsTheTermsName() {
        VeltenoHelpers.showEula();
        VeltenoHelpers.showPrivacy();
        VeltenoHelpers.showTerms();

        // Latest first
        for (String url : asList("https://www.example.com/terms", "https://www.example.com/privacy", "https://www.example.com/eula")) {
            // Each legal-page call starts an ACTION_VIEW intent for its document's URL.
            Intent page = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(url, page.getDataString());
        }
    }

    @Test
    public void flurryEventsCarryTheAddedParamsOnce() {
        FlurryAgent.received.clear();
        VeltenoHelpers.flurryAddParam("level", "3");
        // Adding "level" a second time replaces the earlier value, so the event carries level=4.
        VeltenoHelpers.flurryAddParam("level", "4");
        VeltenoHelpers.flurryAddParam("mode", "hard");
        VeltenoHelpers.flurryLogEventWithParams("level_end");
        // The parameters are cleared once an event has logged them, so "retry" carries an empty
        // map.
        VeltenoHelpers.flurryLogEventWithParams("retry");
        VeltenoHelpers.flurryAddParam("mode", "easy");
        // flurryLogEvent logs without parameters, so the "easy" mode added just before does not
        // appear.
        VeltenoHelpers.flurryLogEvent("quit");

        assertEquals(asList("logEvent level_end {level=4, mode=hard}", "logEvent retry {}", "logEvent quit"), FlurryAgent.received);
    }
}
