/*
 * Holds the offer display and telemetry settings that Jackson reads from JSON, skipping properties
 * the class does not declare. Every setting is a boxed or String field, so a setting absent from
 * the JSON stays null, and callers must check before unboxing. Three methods turn letters in
 * telemetryStreams into on/off flags. getDecodedRotationAlgorithm maps the rotationAlgorithm
 * string onto the nested RotationAlgorithm enum, and defaultExpiryDate gives a cache expiry thirty
 * minutes from the moment of the call.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferConfig implements Serializable {

    /**
     * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000. The field is public and not
     * final, so assigning it changes every later defaultExpiryDate result.
     */
    public static Long DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS = 1000*60*30L; // thirty mins
    private static final long serialVersionUID = -4659459355130365769L;


    private String gameName;
    private Boolean enforceOrder;
    private Integer numberOfOffersAutoReleased;
    private Integer numberOfOffersCornerTap;
    private Integer numberOfOffers;
    private String countryCode;
    /**
     * A string of single-letter flags tested by substring search in trueIfContains. Only the
     * letters o, e and v are read by this class, and any others are ignored.
     */
    private String telemetryStreams;
    private Boolean greyBackground;
    private Boolean enableGreyBackgroundAfterAutoRelease;
    private String latestVersion;
    private Integer firstOfferWait;
    private String googleAccount;
    private Boolean disableEmbeddedAppStore;
    private Double bubbleSizeAdjust;
    private Double cornerPositionAdjust;
    /**
     * The raw wire string, which getRotationAlgorithm returns unchanged.
     * getDecodedRotationAlgorithm gives the enum form.
     */
    private String rotationAlgorithm;
    private String conversionServerUrl;
    private String webAppVersion;
    /**
     * Carried and settable, but left out of toString.
     */
    private Integer telemetryThrottle;

    /**
     * A substring test, not a parse. With telemetryStreams "ev", events and page views are on and
     * conversion is off. A null or empty string turns every flag off.
     */
    private boolean trueIfContains(String requiredValue) {
        return this.telemetryStreams != null && this.telemetryStreams.contains(requiredValue);
    }

    /**
     * UNKNOWN stands for both a missing and an unrecognised algorithm name.
     */
    public enum RotationAlgorithm {
        UNKNOWN, ORDERED_LIST, ROUND_ROBIN, COMPLETELY_RANDOM, WEIGHTED_RANDOM
    }

    /**
     * Example: called at 10:00 it returns 10:30. The clock is read on every call, so each call
     * moves the expiry forward.
     */
    public Date defaultExpiryDate() {
        Date now = new Date();
        now.setTime(now.getTime() + DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS);
        return now;
    }

    public Double getBubbleSizeAdjust() {
        return bubbleSizeAdjust;
    }

    public String getConversionServerUrl() {
        return conversionServerUrl;
    }

    public Double getCornerPositionAdjust() {
        return cornerPositionAdjust;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Exact, case-sensitive match on the enum constant names. "ROUND_ROBIN" decodes, but
     * "round_robin", " ROUND_ROBIN" and null all give UNKNOWN.
     */
    public RotationAlgorithm getDecodedRotationAlgorithm() {
        RotationAlgorithm algorithm;
        // The null check comes first because equals is called on the field itself.
        if (rotationAlgorithm != null) {
            if (rotationAlgorithm.equals("ORDERED_LIST")) {
                algorithm = RotationAlgorithm.ORDERED_LIST;
            } else if (rotationAlgorithm.equals("ROUND_ROBIN")) {
                algorithm = RotationAlgorithm.ROUND_ROBIN;
            } else if (rotationAlgorithm.equals("COMPLETELY_RANDOM")) {
                algorithm = RotationAlgorithm.COMPLETELY_RANDOM;
            } else if (rotationAlgorithm.equals("WEIGHTED_RANDOM")) {
                algorithm = RotationAlgorithm.WEIGHTED_RANDOM;
            } else {
                algorithm = RotationAlgorithm.UNKNOWN;
            }

        } else {
            algorithm = RotationAlgorithm.UNKNOWN;
        }

        return algorithm;
    }

    public Boolean getDisableEmbeddedAppStore() {
        return disableEmbeddedAppStore;
    }

    public Boolean getEnableGreyBackgroundAfterAutoRelease() {
        return enableGreyBackgroundAfterAutoRelease;
    }

    public Boolean getEnforceOrder() {
        return enforceOrder;
    }

    public Integer getFirstOfferWait() {
        return firstOfferWait;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGoogleAccount() {
        return googleAccount;
    }

    public Boolean getGreyBackground() {
        return greyBackground;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public Integer getNumberOfOffers() {
        return numberOfOffers;
    }

    public Integer getNumberOfOffersAutoReleased() {
        return numberOfOffersAutoReleased;
    }

    public Integer getNumberOfOffersCornerTap() {
        return numberOfOffersCornerTap;
    }

    public String getRotationAlgorithm() {
        return rotationAlgorithm;
    }

    public String getTelemetryStreams() {
        return telemetryStreams;
    }

    public Integer getTelemetryThrottle() {
        return telemetryThrottle;
    }

    public String getWebAppVersion() {
        return webAppVersion;
    }

    public void setBubbleSizeAdjust(Double bubbleSizeAdjust) {
        this.bubbleSizeAdjust = bubbleSizeAdjust;
    }

    public void setConversionServerUrl(String conversionServerUrl) {
        this.conversionServerUrl = conversionServerUrl;
    }

    public void setCornerPositionAdjust(Double cornerPositionAdjust) {
        this.cornerPositionAdjust = cornerPositionAdjust;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDisableEmbeddedAppStore(Boolean disableEmbeddedAppStore) {
        this.disableEmbeddedAppStore = disableEmbeddedAppStore;
    }

    public void setEnableGreyBackgroundAfterAutoRelease(Boolean enableGreyBackgroundAfterAutoRelease) {
        this.enableGreyBackgroundAfterAutoRelease = enableGreyBackgroundAfterAutoRelease;
    }

    public void setEnforceOrder(Boolean enforceOrder) {
        this.enforceOrder = enforceOrder;
    }

    public void setFirstOfferWait(Integer firstOfferWait) {
        this.firstOfferWait = firstOfferWait;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setGoogleAccount(String googleAccount) {
        this.googleAccount = googleAccount;
    }

    public void setGreyBackground(Boolean greyBackground) {
        this.greyBackground = greyBackground;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setNumberOfOffers(Integer numberOfOffers) {
        this.numberOfOffers = numberOfOffers;
    }

    public void setNumberOfOffersAutoReleased(Integer numberOfOffersAutoReleased) {
        this.numberOfOffersAutoReleased = numberOfOffersAutoReleased;
    }

    public void setNumberOfOffersCornerTap(Integer numberOfOffersCornerTap) {
        this.numberOfOffersCornerTap = numberOfOffersCornerTap;
    }

    public void setRotationAlgorithm(String rotationAlgorithm) {
        this.rotationAlgorithm = rotationAlgorithm;
    }

    public void setTelemetryStreams(String telemetryStreams) {
        this.telemetryStreams = telemetryStreams;
    }

    public void setTelemetryThrottle(Integer telemetryThrottle) {
        this.telemetryThrottle = telemetryThrottle;
    }

    public void setWebAppVersion(String webAppVersion) {
        this.webAppVersion = webAppVersion;
    }

    /**
     * Each of the three flag methods checks one letter: o here, then e and v below. One string
     * such as "oev" therefore enables all three.
     */
    public boolean telemetryStreamsConversionEnabled() {
        return trueIfContains("o");
    }

    /**
     * True when telemetryStreams contains the letter e anywhere, in any position.
     */
    public boolean telemetryStreamsGoogleEventsEnabled() {
        return trueIfContains("e");
    }

    /**
     * True when telemetryStreams contains the letter v anywhere, in any position.
     */
    public boolean telemetryStreamsGooglePageViewsEnabled() {
        return trueIfContains("v");
    }

    /**
     * Lists every field except telemetryThrottle.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OfferConfig{");
        sb.append("gameName='").append(gameName).append('\'');
        sb.append(", enforceOrder=").append(enforceOrder);
        sb.append(", numberOfOffersAutoReleased=").append(numberOfOffersAutoReleased);
        sb.append(", numberOfOffersCornerTap=").append(numberOfOffersCornerTap);
        sb.append(", numberOfOffers=").append(numberOfOffers);
        sb.append(", countryCode='").append(countryCode).append('\'');
        sb.append(", telemetryStreams='").append(telemetryStreams).append('\'');
        sb.append(", greyBackground=").append(greyBackground);
        sb.append(", enableGreyBackgroundAfterAutoRelease=").append(enableGreyBackgroundAfterAutoRelease);
        sb.append(", latestVersion='").append(latestVersion).append('\'');
        sb.append(", firstOfferWait=").append(firstOfferWait);
        sb.append(", googleAccount='").append(googleAccount).append('\'');
        sb.append(", disableEmbeddedAppStore=").append(disableEmbeddedAppStore);
        sb.append(", bubbleSizeAdjust=").append(bubbleSizeAdjust);
        sb.append(", cornerPositionAdjust=").append(cornerPositionAdjust);
        sb.append(", rotationAlgorithm='").append(rotationAlgorithm).append('\'');
        sb.append(", conversionServerUrl='").append(conversionServerUrl).append('\'');
        sb.append(", webAppVersion='").append(webAppVersion).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
