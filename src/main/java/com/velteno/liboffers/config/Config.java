package com.velteno.liboffers.config;

/**
 * Construct configuration class
 * <P>
 * Framework configuration class containing application URLs and other information
 * <P>
 * Cannot be instantiated, all members are static
 */
public class Config {

    // Public "global" configuration constants
    /**
     * Offers SDK version
     * @return The current offers SDK version
     */
    public final static String SDK_VERSION = "2.8";

    /**
     * Offers SDK build
     * @return The current offers SDK build
     */
    public final static String SDK_BUILD_NUMBER = "470";

    /**
     * Short name string for the offers SDK
     * @return The offers SDK target name
     */
    public final static String TARGET_NAME = "offers";

    /**
     * Name string for the offers API
     * @return The offers API name
     */
    public final static String OFFERS_API_NAME = "offersapi";

    /**
     * Version string for the Offers API
     * @return The current offers API version
     */
    public final static String OFFERS_API_VERSION = "1.5";

    /**
     * Default character set for all transmission and parsing
     * @return The default character format for the framework
     */
    public final static String DEFAULT_CHARSET = "UTF-8";

    /**
     * Offers server URL, URL encoded
     * @return The primary offers server URL
     */
    public final static String OFFERS_SERVER = "http%3A%2F%2Foffers-server.example";

    /**
     * Fallback server URL
     * @return The fallback offers server
     */
    public final static String OFFERS_SERVER_FALLBACK = "http://offers-server.example";

    /**
     * Conversion server location
     * @return The conversion tracking server
     */
    public final static String CONVERSION_SERVER = "http://conversion.offers-server.example:8080/ConversionTracker/";

    /**
     * Java system property that, when set, is the offers server base URL instead of OFFERS_SERVER
     * (a host example or test points it at a local server)
     */
    public final static String OFFERS_SERVER_PROPERTY = "liboffers.server";

    // Private constructor, no instances possible
    private Config() {
        // Do nothing
    }

    // Public methods and stored variables
    /**
     * Request the full combined string
     * @return The full combined string, offers-2.8-470,offersapi-1.5
     */
    public static String getCombinedSDKAndAPIString() {
        // Create the parts
        String sdk = getSDKString();
        // Each part is lowered separately and joined with a comma, giving
        // "offers-2.8-470,offersapi-1.5". The current constants are already lowercase, so lowering
        // changes nothing unless they do.
        String api = getOffersAPIString();
        sdk = sdk.toLowerCase();
        api = api.toLowerCase();
        sdk += ",";
        sdk += api;

        // Return the combined string
        return sdk;
    }

    /**
     * Request the string indicating the version of the offers SDK being used
     * @return The current offers SDK version and build string
     */
    public static String getSDKString() {
        // Return the combined SDK version and build string
        String result = TARGET_NAME;
        // Joins name, version and build with hyphens, for example "offers-2.8-470".
        result += "-";
        result += SDK_VERSION;
        result += "-";
        result += SDK_BUILD_NUMBER;
        return result;
    }

    /**
     * Obtain the name of the current offers API in use
     * @return The current name and version of the offers API in use
     */
    public static String getOffersAPIString(){
        // Return the combined offers API string
        String result = OFFERS_API_NAME;
        // Joins name and version with a hyphen, for example "offersapi-1.5".
        result += "-";
        result += OFFERS_API_VERSION;
        return result;
    }
}
