package com.velteno.libterms;

/** Told, on the UI thread, the outcome of the age check. */
public interface TermsListener {

    void ageVerificationCriteriaMet();

    void ageVerificationCriteriaNotMet();

    /** No answer is stored yet: the app should start intentForTermsDialogActivity(). */
    void ageVerificationPendingDialogDisplay();
}
