/*
 * Stores one boolean per compliance level, keyed by the level's enum name, in a private
 * preferences file, and reports it to the listener. reportStoredAnswer reads the value at startup,
 * and answer writes the dialog's result. The document intents use the config's URLs and fall back
 * to string resources named "velteno_" plus a default name.
 */
package com.velteno.libterms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velteno.libterms.model.TermsConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the answer of the age check in the app's preferences, one per compliance level. The
 * latest instance (with its listener) receives the terms dialog's answer.
 */
class TermsImpl implements Terms {

    static final int MINIMUM_AGE = 13;
    private static final String PREFERENCES_NAME = "velteno_terms";

    /**
     * Static, so the dialog activity can reach this instance directly; it keeps its listener until
     * the next TermsFactory call replaces it.
     */
    static TermsImpl current;

    private final Context context;
    private final TermsListener listener;
    private final TermsComplianceLevel complianceLevel;
    final TermsConfig config;

    TermsImpl(Context context, TermsListener listener, TermsComplianceLevel complianceLevel, TermsConfig config) {
        this.context = context;
        this.listener = listener;
        this.complianceLevel = complianceLevel;
        this.config = config;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    void reportStoredAnswer(boolean askAgain) {
        SharedPreferences preferences = preferences();
        // When askAgain is true the stored value is ignored but kept, and it stays until a new
        // answer overwrites it.
        if (askAgain || !preferences.contains(complianceLevel.name())) {
            listener.ageVerificationPendingDialogDisplay();
        } else {
            // The false default is never used here, because contains was checked just above.
            report(preferences.getBoolean(complianceLevel.name(), false));
        }
    }

    /** Stores the dialog's answer, then tells the listener. */
    void answer(int age) {
        // Example: age 13 passes and 12 fails; a negative number from the dialog also fails.
        boolean passed = age >= MINIMUM_AGE;
        // commit writes synchronously, so the answer is stored before the listener runs and a
        // later reportStoredAnswer sees it.
        preferences().edit().putBoolean(complianceLevel.name(), passed).commit();
        report(passed);
    }

    private void report(boolean passed) {
        if (passed) {
            listener.ageVerificationCriteriaMet();
        } else {
            listener.ageVerificationCriteriaNotMet();
        }
    }

    @Override
    public Intent intentForTermsDialogActivity() {
        return new Intent(context, TermsDialogActivity.class);
    }

    @Override
    public Intent intentForEndUserLicenseAgreement() {
        return viewIntent(config == null ? null : config.getEula(), "defaultEulaUrl");
    }

    @Override
    public Intent intentForPrivacyPolicy() {
        return viewIntent(config == null ? null : config.getPrivacyPolicy(), "defaultPrivacyPolicyUrl");
    }

    @Override
    public Intent intentForTermsOfService() {
        return viewIntent(config == null ? null : config.getTermsOfService(), "defaultTermsOfServiceUrl");
    }

    /** The configured URL when not blank, else the bundled default (as in the terms' links). */
    private Intent viewIntent(String configuredUrl, String defaultName) {
        String url = configuredUrl;
        if (StringUtils.isBlank(url)) {
            // Example: intentForPrivacyPolicy with a null config or a blank value looks up the
            // string resource velteno_defaultPrivacyPolicyUrl in the app's package.
            url = context.getString(context.getResources().getIdentifier("velteno_" + defaultName, "string", context.getPackageName()));
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
