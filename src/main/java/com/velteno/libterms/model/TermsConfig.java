/*
 * Immutable holder for three legal-document URLs, all fixed by the constructor. The getters return
 * each value exactly as it was passed in, so a null or blank URL is handed on unchanged to
 * whatever code reads it.
 */
package com.velteno.libterms.model;

/** Document URLs that override the bundled defaults where not blank. */
public class TermsConfig {
    private final String privacyPolicy;
    private final String eula;
    private final String termsOfService;

    public TermsConfig(String privacyPolicy, String eula, String termsOfService) {
        this.privacyPolicy = privacyPolicy;
        this.eula = eula;
        this.termsOfService = termsOfService;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getEula() {
        return eula;
    }

    public String getTermsOfService() {
        return termsOfService;
    }
}
