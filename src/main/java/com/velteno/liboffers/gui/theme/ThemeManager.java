package com.velteno.liboffers.gui.theme;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Lazily created singleton that keeps every Theme created so far plus a weak reference to the
 * active one. The cache's strong references are what keep the active theme reachable.
 */
public class ThemeManager {
    /**
     * Log tag to use for ThemeManager
     */
    private static final String LOG_TAG = "OffersThemeManager";

    /**
     * Enable ThemeManager log
     */
    private final static boolean ENABLE_THEMEMANAGER_LOG = false;

    /**
     * Instance object for this singleton
     */
    private static ThemeManager ourInstance = null;

    /**
     * Active theme
     */
    private WeakReference<Theme> activeTheme;

    /**
     * Cache to store available themes in
     */
    private ArrayList<Theme> themeCache;

    /**
     * Returns the ThemeManager shared instance
     * @return Returns the shared instance
     */
    public static ThemeManager getInstance()
    {
        // After releaseInstance, the next call builds a fresh manager with an empty cache and no
        // active theme.
        if(ourInstance == null) {
            ourInstance = new ThemeManager();
        }
        return ourInstance;
    }

    /**
     * Check if instance of ThemeManager is valid or not
     * @return  TRUE: Instance of ThemeManager exists. FALSE: no instance exists
     */
    public static boolean hasSharedInstance()
    {
        return ((ourInstance == null) ? false:true);
    }

    /**
     * Release the ThemeManager singleton instance
     */
    public static void releaseInstance() {
        // Call shutdown
        if(ourInstance != null) {
            // shutdown nulls the cache and the active reference, so any instance a caller still
            // holds after release throws NullPointerException when used.
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    /**
     * Construct a ThemeManager object
     */
    ThemeManager() {
        // Create active theme reference
        activeTheme = new WeakReference<Theme>(null);

        // Create theme cache object
        themeCache = new ArrayList<Theme>(2);
    }

    /**
     * Returns the active theme
     * @return  Returns active theme
     */
    public Theme activeTheme() {
        // Return active theme
        return activeTheme.get();
    }

    /**
     * Active theme has a specific capability
     * @param capability    Capability to check for
     * @return              TRUE: If active theme has capability. FALSE: If theme does not have this capability
     */
    public boolean activeThemeHasCapability(String capability) {
        // If no active theme then return FALSE
        // Otherwise check active theme for capability
        return (activeTheme.get() == null) ? false : activeTheme.get().hasCapability(capability);
    }

    /**
     * Check theme version
     */
    void checkThemeVersion()
    {
    }

    /**
     * Set the active theme
     * @param theme The theme to set
     */
    void setActiveTheme(Theme theme) {
        // Store active theme
        activeTheme = new WeakReference<Theme>(theme);
    }

    /**
     * Sets the theme to set
     * @param themeName                   Name of theme to set active
     * @throws IllegalArgumentException   Thrown if theme name specified cannot be set active
     * @throws IllegalStateException      Thrown if unable to obtain theme requested
     */
    public void setTheme(String themeName) throws IllegalArgumentException, IllegalStateException {
        // We need a valid theme name to add
        if(themeName == null || themeName.isEmpty()) {
            throw new IllegalArgumentException("Invalid theme name specified");
        }

        // Variable to store theme object
        Theme theme = null;

        // Firstly check if the theme exists in our cache
        for (Theme tmpTheme : themeCache) {
            // A theme is only added when no cached theme has that name, so the first match is the
            // only one.
            if(tmpTheme.name().equals(themeName)) {
                theme = tmpTheme;
                break;
            }
        }

        // If we cannot find theme in cache
        if(theme == null) {
            // Try to create theme
            try {
                // Themes are added to the cache and never removed until shutdown, so switching
                // back to a theme reuses the same object.
                theme = new Theme(themeName);

                // If we have a theme, add to cache
                themeCache.add(theme);
            }
            catch (IllegalArgumentException e) {
                throw new IllegalStateException("Failed to create theme " + themeName);
            }
        }

        // Now set theme as active theme
        setActiveTheme(theme);

        // Check the version of the new theme
        checkThemeVersion();
    }

    /**
     * Destruct object
     */
    public void shutdown()
    {
        OffersLog.d(LOG_TAG, "ThemeManager shutdown", ENABLE_THEMEMANAGER_LOG);

        // Clear cache of theme objects
        themeCache.clear();
        themeCache = null;

        // Set active theme reference to null
        activeTheme = null;
    }
}
