/*
 * Tests the age gate that a game activity shows through GameHost, the terms text built from
 * resources or a TermsConfig, and the intents that open each document. GameHost starts the game
 * and types an answer into the terms dialog. Each test then checks whether the dialog closed,
 * whether the activity's coppaPassed flag is set, and which SDK calls were recorded: an init call,
 * and FlurryAgent's session start.
 */
package com.velteno.libterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.prineren.pixelboost.PixelboostActivity;
import com.rentavik.lib.conveniencelayer.Rentavik;
import com.velteno.host.GameHost;
import com.velteno.host.HostTestRunner;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.LocalisationResourceUtils;
import com.velteno.theimpossibleline.android.rowgplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostTestRunner.class)
public class TermsTest {

    @Before
    public void setUp() {
        // Clears GameHost's records before each test, since each test checks what the game's first
        // starts do.
        GameHost.resetRecords();
    }

    @Test
    public void ageGateAsksOnceAndStartsAdsAndAnalyticsFromThirteen() {
        PixelboostActivity first = GameHost.startGame().get();
        // An empty answer gives a toast and leaves the dialog open. Its text carries three links:
        // licence agreement, terms of service and privacy policy.
        TermsDialogActivity dialog = GameHost.answerTermsDialog(first, "");
        assertEquals("Please enter your age as a number.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
        assertEquals(3, ((TextView) dialog.findViewById(R.id.velteno_termsText)).getUrls().length);

        // No valid age was stored yet, so this start asks again. The answer 30 closes the dialog,
        // sets coppaPassed, and starts both SDKs with their configured keys.
        PixelboostActivity second = GameHost.startGame().get();
        assertTrue(GameHost.answerTermsDialog(second, "30").isFinishing());
        assertTrue(second.coppaPassed);
        assertTrue(Rentavik.received.contains("init YOUR_RENTAVIK_APP_ID"));
        assertEquals("onStartSession YOUR_FLURRY_API_KEY", FlurryAgent.received.get(0));

        PixelboostActivity third = GameHost.startGame().get();
        // No activity starts, because the stored answer is reused, and coppaPassed is still set
        // from it.
        assertNull(shadowOf(third).getNextStartedActivity());
        assertTrue(third.coppaPassed);
    }

    @Test
    public void underThirteenIsStoredAndStartsNoAdsNorAnalytics() {
        PixelboostActivity first = GameHost.startGame().get();
        // 8 is a valid number, so the dialog closes, but the under-thirteen result is kept.
        assertTrue(GameHost.answerTermsDialog(first, "8").isFinishing());
        PixelboostActivity second = GameHost.startGame().get();

        // The second start asks no more, yet neither activity passes the gate.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertFalse(first.coppaPassed || second.coppaPassed);
        assertFalse(Rentavik.received.contains("init YOUR_RENTAVIK_APP_ID"));
        assertTrue(FlurryAgent.received.isEmpty());
    }

    @Test
    public void termsStringLinksTheDocumentsFromResourcesOrConfig() {
        Context context = RuntimeEnvironment.getApplication();
        // With a null config, all three links come from the app's resources.
        String terms = LocalisationResourceUtils.getTermsString(null, context, context.getPackageName());
        assertTrue(terms.contains("<a href=\"https://www.example.com/eula\">End User License Agreement</a>"));
        assertTrue(terms.contains("<a href=\"https://www.example.com/terms\">Terms of Service</a>"));
        assertTrue(terms.contains("<a href=\"https://www.example.com/privacy\">Privacy Policy</a>"));

        // The arguments are privacy, licence agreement and terms of service. The blank licence
        // agreement URL falls back to the resource link, as null does.
        TermsConfig config = new TermsConfig("https://privacy.example.org/", " ", null);
        String configured = LocalisationResourceUtils.getTermsString(config, context, context.getPackageName());
        assertTrue(configured.contains("<a href=\"https://privacy.example.org/\">Privacy Policy</a>"));
        assertTrue(configured.contains("<a href=\"https://www.example.com/eula\">End User License Agreement</a>"));

        // The $ must appear literally in the link. A regex replacement such as String.replaceAll
        // would read $ as a group reference.
        String withDollar = LocalisationResourceUtils.getTermsString(new TermsConfig(null, null, "https://example.org/$terms"), context, context.getPackageName());
        assertTrue(withDollar.contains("<a href=\"https://example.org/$terms\">Terms of Service</a>"));
    }

    @Test
    public void documentIntentsOpenTheConfiguredOrBundledUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A listener with empty callbacks, since this test only reads the intents.
        TermsListener ignored = new TermsListener() {
            public void ageVerificationCriteriaMet() {}
            public void ageVerificationCriteriaNotMet() {}
            public void ageVerificationPendingDialogDisplay() {}
        };
        // Only the licence agreement URL is usable here. The null privacy URL and the blank terms
        // URL fall back to the resource links asserted below.
        Terms terms = TermsFactory.getInstance(activity, ignored, false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE,
                new TermsConfig(null, "https://eula.example.org/", " "));

        Intent eula = terms.intentForEndUserLicenseAgreement();
        // Each document intent is an ACTION_VIEW whose data string is the chosen URL.
        assertEquals(Intent.ACTION_VIEW, eula.getAction());
        assertEquals("https://eula.example.org/", eula.getDataString());
        assertEquals("https://www.example.com/privacy", terms.intentForPrivacyPolicy().getDataString());
        assertEquals("https://www.example.com/terms", terms.intentForTermsOfService().getDataString());
    }
}
