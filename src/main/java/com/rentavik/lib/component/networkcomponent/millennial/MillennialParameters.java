/*
 * Holds string constants only, with no behavior. The top-level names identify network parameters.
 * The nested classes hold the targeting keys and the special values some of those keys take. The
 * strings are used exactly as written, so changing one changes every comparison or map entry that
 * uses the constant.
 */
package com.rentavik.lib.component.networkcomponent.millennial;

/**
 * Contain the list of custom parameters for Millennial networks.
 */
public class MillennialParameters {
    /**
     * Parameter names in mixed camel case, unlike the all-lowercase targeting keys below.
     */
    public static final String AP_ID = "apID";
    public static final String AD_TYPE = "adType";
    public static final String IS_INTERSTITIAL = "isInterstitial";
    public static final String GOAL_ID = "goalId";
    public static final String LOCATION_ALLOWED = "locationAllowed";
    public static final String IGNORE_DENSITY = "ignoreDensity";

    /** List of keys/values to used when targeting is enabled for Millennial ad-network.*/
    public static class MillennialTargeting{

        /** Supported targeting keys. */
        public static class Keys {
            /**
             * Each key is the lowercase form of its constant name, so AGE is "age" and ZIP is
             * "zip".
             */
            public static final String AGE = "age";
            public static final String EDUCATION = "education";
            public static final String INCOME = "income";
            public static final String KEYWORDS = "keywords";
            public static final String POLITICS = "politics";
            public static final String CHILDREN = "children";
            public static final String ETHNICITY = "ethnicity";
            public static final String MARTIAL = "martial";
            public static final String ORIENTATION = "orientation";
            /**
             * Latitude, longitude and zip are separate keys, so a location can be given as
             * coordinates, as a postal code or as both.
             */
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String ZIP = "zip";
            public static final String GENDER = "gender";
        }

        /** Special values for some of keys. */
        public static class Values {
            /**
             * Here the strings differ from the constant names: each is one lowercase word with no
             * spaces or separators, such as ETHNICITY_BLACK giving "afroamerican".
             */
            public static final String ETHNICITY_BLACK = "afroamerican";
            public static final String ETHNICITY_MIDDLE_EASTERN = "middleeastern";
            public static final String ETHNICITY_PACIFIC_ISLANDER = "pacificislander";
            public static final String ETHNICITY_NATIVE_AMERICAN = "nativeamerican";
            /**
             * EDUCATION_MASTER gives "masters" and EDUCATION_DOCTOR gives "phd", so the string
             * cannot be built from the name.
             */
            public static final String EDUCATION_MASTER = "masters";
            public static final String EDUCATION_UNKNOWN = "unknown";
            public static final String EDUCATION_DOCTOR = "phd";
        }
    }
}
