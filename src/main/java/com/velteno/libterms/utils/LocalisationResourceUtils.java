package com.velteno.libterms.utils;

import android.content.Context;
import android.util.Log;

import com.velteno.libterms.model.TermsConfig;
import org.apache.commons.lang3.StringUtils;

/**
 * Utilities to retrieve localised strings that are either downloaded directly,
 * or retrieved from resources by looking up resource ids via string names
 */
public class LocalisationResourceUtils {

    public static final String ANCHOR_START_TAG = "<a";
    private static final String LOG_TAG = LocalisationResourceUtils.class.getSimpleName();

    /**
     * Looks up a string named with the "velteno_" prefix in the given package, and returns null
     * when no such resource exists.
     */
    private static String getStringResource(Context context, String resourcePackageName, String identifier) {
        int resourceId = context.getResources().getIdentifier("velteno_" + identifier, "string", resourcePackageName);
        if (resourceId != 0) {
            return context.getString(resourceId);
        }
        return null;
    }

    /**
     * Returns the value of the matching TermsConfig getter when it is non-blank, else the bundled
     * default resource.
     */
    private static String getConfiguredString(TermsConfig config, Context context, String resourcePackageName, String defaultIdentifier) {
        // We use reflection to retrieve configured strings: the getter name is "get" followed by
        // the part of the default identifier between "default" and "Url"
        String configuredStringName = StringUtils.substringBetween(defaultIdentifier, "default", "Url");
        // For example "defaultTermsOfServiceUrl" gives "TermsOfService", so getTermsOfService() is
        // invoked.
        String overriddenText = null;

        // With no config the resource default is used.
        if (config != null) {
            try {
                overriddenText = (String) TermsConfig.class.getMethod("get" + configuredStringName).invoke(config);

                // The retrieved overridden text is only returned if non-blank,
                // otherwise the default is returned
                if (!StringUtils.isBlank(overriddenText)) {
                    return overriddenText;
                }
            } catch (Throwable e) {
                // A missing getter, a non-String result or an exception from the getter is only
                // logged, and the resource is used instead.
                Log.e(LOG_TAG, "Unable to get downloaded string for " + configuredStringName, e);
            }
        }

        return getStringResource(context, resourcePackageName, defaultIdentifier);
    }

    /**
     * Get the Terms of Service message that requires various URL links to be inserted into it.
     *
     * @param config              a TermsConfig object
     * @param context             the relevant context, such as application context
     * @param resourcePackageName the resource package to look in for default strings if
     *                            no downloaded strings are available
     * @return message accepted text
     */
    public static String getTermsString(TermsConfig config, Context context, String resourcePackageName) {
        // Get string resources from conf if these exist, else use the default string resources
        // from the enclosing library

        String termsString = getStringResource(context, resourcePackageName, "iAcceptLabel"); // always use default string

        // Link texts always come from resources, and only their URLs may be overridden by the
        // config.
        String privacyPolicyString = getStringResource(context, resourcePackageName, "inlineLink_privacyPolicy");
        String eulaString = getStringResource(context, resourcePackageName, "inlineLink_eula");
        String tosString = getStringResource(context, resourcePackageName, "inlineLink_tos");

        String privacyPolicyUrlString = getConfiguredString(config, context, resourcePackageName, "defaultPrivacyPolicyUrl");
        String eulaUrlString = getConfiguredString(config, context, resourcePackageName, "defaultEulaUrl");
        String tosUrlString = getConfiguredString(config, context, resourcePackageName, "defaultTermsOfServiceUrl");

        // Each link is inserted only when both its text and its URL are non-blank, and every
        // occurrence of the text is wrapped in an anchor.
        if (StringUtils.isNotBlank(privacyPolicyString) && StringUtils.isNotBlank(privacyPolicyUrlString)) {
            termsString = termsString.replace(privacyPolicyString, "<a href=\"" + privacyPolicyUrlString + "\">" + privacyPolicyString + "</a>");
        }

        if (StringUtils.isNotBlank(eulaString) && StringUtils.isNotBlank(eulaUrlString)) {
            termsString = termsString.replace(eulaString, "<a href=\"" + eulaUrlString + "\">" + eulaString + "</a>");
        }

        if (StringUtils.isNotBlank(tosString) && StringUtils.isNotBlank(tosUrlString)) {
            termsString = termsString.replace(tosString, "<a href=\"" + tosUrlString + "\">" + tosString + "</a>");
        }

        return termsString;
    }
}
