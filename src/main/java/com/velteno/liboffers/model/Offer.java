/*
 * Holds one offer as deserialised from JSON by Jackson, which skips properties the class does not
 * declare, plus image bytes set later through setBitmapData. getOfferType maps the raw type string
 * onto the nested OfferType enum. readyToDisplay reports whether image bytes are present, and
 * getPurgableBitmap decodes those bytes into an Android Bitmap on demand. defaultExpiryDate gives
 * a cache expiry four hours from the moment of the call.
 */
package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer implements Serializable {

    /**
     * Four hours in milliseconds: 1000 * 60 * 60 * 4 = 14,400,000. The field is public and not
     * final, so assigning it changes every later defaultExpiryDate result.
     */
    public static Long DEFAULT_OFFERS_CACHE_EXPIRATION_TIME_MILLIS = 1000 * 60 * 60 * 4L; // four hours
    /**
     * These are the wire values of type, and getOfferType compares against them exactly and
     * case-sensitively.
     */
    private static final String OFFER_TYPE_HREF = "weblink";
    private static final String OFFER_TYPE_INTERSTITIAL = "interstitial";
    private static final String OFFER_TYPE_GOOGLEPLAY = "googleplay";
    private static final String OFFER_TYPE_AMAZON = "amazon";
    private static final String OFFER_TYPE_SAMSUNG = "samsung";
    private static final long serialVersionUID = -3656838681570812185L;

    /**
     * A non-null value here is all readyToDisplay checks. The field is not transient, so the bytes
     * are written out whenever the object is serialised.
     */
    private byte[] bitmapData;
    private String name;
    private Long id;
    private String href;
    private String imageName;
    private String image;
    private String type;
    private String htmlPackage;
    private String affiliateRedirectUrl;
    private String targetBundleId;


    private Boolean embeddedWebView;
    private Double weightedPriority;

    /**
     * Example: called at 10:00 it returns 14:00 the same day. Each call reads the clock again, so
     * this is not a fixed per-offer date.
     */
    public Date defaultExpiryDate() {
        Date now = new Date();
        now.setTime(now.getTime() + DEFAULT_OFFERS_CACHE_EXPIRATION_TIME_MILLIS);
        return now;
    }

    public String getAffiliateRedirectUrl() {
        return affiliateRedirectUrl;
    }

    public byte[] getBitmapData() {
        return bitmapData;
    }

    public Boolean getEmbeddedWebView() {
        return embeddedWebView;
    }

    public String getHref() {
        return href;
    }

    public String getHtmlPackage() {
        return htmlPackage;
    }

    public Long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getImageName() {
        return imageName;
    }

    public String getName() {
        return name;
    }

    public OfferType getOfferType() {
        OfferType offerType;

        // A missing type is an error rather than UNKNOWN, so callers must handle the exception for
        // offers without one.
        if (type == null || type.isEmpty())
            throw new IllegalStateException("No offer type set");

        // Any other string, including a different case such as "Amazon", stays OFFER_TYPE_UNKNOWN.
        offerType = OfferType.OFFER_TYPE_UNKNOWN;

        if (type.equals(OFFER_TYPE_HREF)) {
            offerType = OfferType.OFFER_TYPE_HREF;
        } else if (type.equals(OFFER_TYPE_INTERSTITIAL)) {
            offerType = OfferType.OFFER_TYPE_INTERSTITIAL;
        } else if (type.equals(OFFER_TYPE_GOOGLEPLAY)) {
            offerType = OfferType.OFFER_TYPE_GOOGLEPLAY;
        } else if (type.equals(OFFER_TYPE_AMAZON)) {
            offerType = OfferType.OFFER_TYPE_AMAZON;
        } else if (type.equals(OFFER_TYPE_SAMSUNG)) {
            offerType = OfferType.OFFER_TYPE_SAMSUNG;
        }

        return offerType;
    }

    public Bitmap getPurgableBitmap() {
        Bitmap bitmap = null;

        // Decodes on every call and returns null when no bytes are set. BitmapFactory also returns
        // null when the bytes are not a decodable image.
        if (bitmapData != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Marks the decoded pixels as reclaimable by the system, with bitmapData kept as the
            // source to decode from again.
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Decode byte array data to a bitmap resource
            bitmap = BitmapFactory.decodeByteArray( bitmapData , 0, bitmapData.length, options);
        }

        return bitmap;
    }

    public String getTargetBundleId () { return targetBundleId; }

    public String getType() {
        return type;
    }

    public Double getWeightedPriority() {
        return weightedPriority;
    }

    /**
     * Depends only on the image bytes. An offer with no type still counts as ready, though
     * getOfferType would throw for it.
     */
    public boolean readyToDisplay() {
        return bitmapData != null;
    }

    public void setAffiliateRedirectUrl(String affiliateRedirectUrl) {
        this.affiliateRedirectUrl = affiliateRedirectUrl;
    }

    public void setBitmapData(byte[] bitmapData) {
        this.bitmapData = bitmapData;
    }

    public void setEmbeddedWebView(Boolean embeddedWebView) {
        this.embeddedWebView = embeddedWebView;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setHtmlPackage(String htmlPackage) {
        this.htmlPackage = htmlPackage;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTargetBundleId (String targetBundleId ) {
        this.targetBundleId = targetBundleId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWeightedPriority(Double weightedPriority ) {
        this.weightedPriority = weightedPriority;
    }

    /**
     * Leaves out bitmapData and affiliateRedirectUrl.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Offer{");
        sb.append("name='").append(name).append('\'');
        sb.append(", id=").append(id);
        sb.append(", targetBundleId='").append(targetBundleId).append('\'');
        sb.append(", href='").append(href).append('\'');
        sb.append(", imageName='").append(imageName).append('\'');
        sb.append(", image='").append(image).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", htmlPackage='").append(htmlPackage).append('\'');
        sb.append(", embeddedWebView=").append(embeddedWebView);
        sb.append(", weightedPriority=").append(weightedPriority);
        sb.append('}');
        return sb.toString();
    }

    /**
     * These are the values getOfferType returns, and OFFER_TYPE_UNKNOWN covers any unrecognised
     * type string.
     */
    public enum OfferType {
        OFFER_TYPE_UNKNOWN, OFFER_TYPE_HREF, OFFER_TYPE_INTERSTITIAL, OFFER_TYPE_GOOGLEPLAY, OFFER_TYPE_AMAZON, OFFER_TYPE_SAMSUNG
    }

}
