package com.velteno.libterms;

import android.app.Activity;

import com.velteno.libterms.model.TermsConfig;

public class TermsFactory {

    /**
     * Creates the app's Terms and, before returning, calls exactly one listener method: the
     * stored answer's (met / not met), or ageVerificationPendingDialogDisplay when there is none.
     * The listener also receives the terms dialog's answer.
     *
     * @param askAgain   true to ask again even when an answer is stored; normally false
     * @param config     overrides the bundled document URLs where its values are not blank; may be null
     */
    public static Terms getInstance(Activity activity, TermsListener listener, boolean askAgain,
                                    Terms.TermsComplianceLevel complianceLevel, TermsConfig config) {
        TermsImpl terms = new TermsImpl(activity.getApplicationContext(), listener, complianceLevel, config);
        TermsImpl.current = terms;
        terms.reportStoredAnswer(askAgain);
        return terms;
    }
}
