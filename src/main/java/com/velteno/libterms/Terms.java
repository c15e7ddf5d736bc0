package com.velteno.libterms;

import android.content.Intent;

/**
 * The terms and age gate of an app: the stored answer is reported to the TermsListener given to
 * TermsFactory; these intents open the dialog that asks for it and the documents it names.
 */
public interface Terms {

    enum TermsComplianceLevel {
        /** Users under 13 fail the age check. */
        TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE
    }

    Intent intentForTermsDialogActivity();

    Intent intentForEndUserLicenseAgreement();

    Intent intentForPrivacyPolicy();

    Intent intentForTermsOfService();
}
