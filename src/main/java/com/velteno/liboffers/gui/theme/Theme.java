package com.velteno.liboffers.gui.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A named theme whose assets are read from an assets folder of the same name, plus a list of
 * capability strings. determineCapabilities is empty here, so a plain Theme reports no capability
 * unless addCapability is called.
 */
public class Theme {
    /**
     * Log tag to use for theme
     */
    private static final String LOG_TAG = "Theme";

    /**
     * Enable parsing output from theme
     */
    private final static boolean ENABLE_PARSE_OUTPUT = false;

    /**
     * Theme name
     */
    private String name;

    /**
     * List of capabilities the theme offers - Array of strings
     */
    private ArrayList<String> capabilities;

    /**
     * Create a Theme object of a specified type
     * @param name                      Name of theme to create
     * @throws IllegalArgumentException Thrown if theme name specified is invalid
     */
    public Theme(String name) throws IllegalArgumentException {
        // If we are not initialising with a valid theme name then throw exception
        if(name == null) {
            // Null and empty names are rejected separately because the name becomes the asset
            // folder prefix in openAsset.
            throw new IllegalArgumentException("Offers Error: Invalid theme name specified");
        }

        if(name.isEmpty()) {
            throw new IllegalArgumentException("Offers Error: Empty theme name specified");
        }

        // Store name
        this.name = name;

        // Setup capabilities array
        capabilities = new ArrayList<String>(2);

        // Determine capability
        determineCapabilities();
    }

    /**
     * Add a capability to the theme
     * @param capability    Capability to add
     */
    void addCapability(String capability) {
        // Duplicates are not filtered. hasCapability only tests whether an entry is present, so a
        // repeat has no effect.
        this.capabilities.add(capability);
    }

    /**
     * Determine capabilities
     */
    void determineCapabilities() {
    }

    /**
     * Returns the resource identifier for the asset.
     * @param asset         Asset
     * @param res           Resources
     * @param packageName   Package name
     * @return              Resource identifier, or 0 if not found
     */
    int getIdentifierForAsset(String asset, Resources res, String packageName) {
        StringBuilder assetParts = new StringBuilder(64);

        // Pack the parts of the string together
        assetParts.append(name);
        assetParts.append("_");
        assetParts.append(asset);

        // Return the identifier
        return res.getIdentifier(assetParts.toString(), "raw", packageName);
    }

    /**
     * Query theme for capability
     * @param capability    Theme capability to check for
     * @return              TRUE: Theme has capability. FALSE: Theme does not have capability
     */
    public boolean hasCapability(String capability) {
        // The match is exact and case-sensitive (String.equals).
        return capabilities.contains(capability);
    }

    /**
     * Creates a hashmap from the contents of the specified asset. This will only work for an XML plist file
     * @param assetName                 Name of asset to parse
     * @param context                   Context to use to open asset
     * @param path                      Path for the asset
     * @return                          Returns a HashMap containing the parsed asset data
     * @throws IllegalArgumentException Thrown if invalid asset name or context specified
     * @throws IllegalStateException    Thrown if the asset cannot be opened or parsed
     */
    public HashMap<String, Object> hashMapWithContentsOfXMLFile(String assetName, Context context, String path) {
        // If we are not initialising with a valid theme name then throw exception
        if(assetName == null || assetName.isEmpty()) {
            throw new IllegalArgumentException("Invalid assetName specified");
        }

        // There has to be a context
        if(context == null) {
            throw new IllegalArgumentException("Invalid context specified");
        }

        // Create the HashMap
        HashMap<String, Object> dictionary = new HashMap<String, Object>(10);

        // Any failure while opening or parsing, including an unsupported value type, leaves this
        // method as an IllegalStateException, so callers never get a partly filled map.
        InputStream stream = null;
        try {
            // We may throw an exception when opening the asset
            stream = openAsset(assetName, context, path);

            // Setup parser and initialise
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // Set stream to parse
            xpp.setInput(new InputStreamReader(stream));

            // Begin parse
            int eventType = xpp.getEventType();
            // The parse is flat. keyName holds the text of the latest key tag and objectType holds
            // the name of the open non-key tag. A pair is stored when a value's text arrives.
            String keyName = null;
            String objectType = null;
            boolean readingKey = false;

            // Notify that we are beginning parsing document
            OffersLog.d(LOG_TAG, "Begin parsing document: " + assetName, ENABLE_PARSE_OUTPUT);

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // Perform actions based on event type
                if(eventType == XmlPullParser.START_DOCUMENT)
                {
                    OffersLog.d(LOG_TAG, "Start document", ENABLE_PARSE_OUTPUT);
                }
                else if(eventType == XmlPullParser.START_TAG)
                {
                    // If we have a key then set as so - Otherwise set type
                    if(xpp.getName().equals("key")) {
                        // Container tags such as dict are recorded as objectType like any other
                        // tag, so nesting is not represented in the result.
                        readingKey = true;
                    } else {
                        readingKey = false;

                        // Set type
                        objectType = xpp.getName();
                    }
                    OffersLog.d(LOG_TAG, "Start tag: " + xpp.getName(), ENABLE_PARSE_OUTPUT);
                }
                else if(eventType == XmlPullParser.END_TAG)
                {
                    OffersLog.d(LOG_TAG, "End tag: " + xpp.getName(), ENABLE_PARSE_OUTPUT);

                    // Text after a closed tag belongs to neither the key nor the value
                    readingKey = false;
                    objectType = null;
                }
                else if(eventType == XmlPullParser.TEXT)
                {
                    // If we have a key type then we set the keyName
                    if(readingKey) {
                        keyName = xpp.getText();
                    }
                    else if(xpp.isWhitespace() && !"string".equals(objectType))
                    {
                        // Indentation between tags is not a value
                    }
                    else
                    {
                        Object object = null;
                        // Check type
                        if(objectType.equals("string")) {
                            object = xpp.getText();
                        } else if(objectType.equals("integer")) {
                            // Text that is not a valid number makes valueOf throw
                            // NumberFormatException, which the catch below turns into
                            // IllegalStateException.
                            object = Integer.valueOf(xpp.getText());
                        } else if(objectType.equals("float")){
                            object = Float.valueOf(xpp.getText());
                        } else if(objectType.equals("boolean")) {
                            // Boolean.valueOf gives true only for "true" in any case. Any other
                            // text becomes false without an error.
                            object = Boolean.valueOf(xpp.getText());
                        } else {
                            throw new IllegalStateException("Invalid type found when parsing document - " + objectType);
                        }

                        OffersLog.d(LOG_TAG, "Parsed key \'" + keyName + "\' and object \'" + object.toString() + "\' (type = " + objectType + ")", ENABLE_PARSE_OUTPUT);

                        // A repeated key replaces the earlier value. A value with no key of its
                        // own is stored under the null key, because keyName is cleared after every
                        // value.
                        dictionary.put(keyName, object);

                        keyName = null;
                    }
                } else {
                    // Unknown type found
                    OffersLog.e(LOG_TAG, "Unknown type");
                }
                eventType = xpp.next();
            }
            OffersLog.d(LOG_TAG, "Finished parsing document", ENABLE_PARSE_OUTPUT);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
            if(t.getLocalizedMessage() != null) {
                throw new IllegalStateException(t.getLocalizedMessage(), t);
            } else {
                throw new IllegalStateException(t);
            }
        } finally {
            if(stream != null) {
                try {
                    // Closing the stream also releases the reader over it
                    stream.close();
                } catch (IOException e) {
                    // Ignored, the asset has already been read
                }
            }
        }

        return dictionary;
    }

    /**
     * Name of the theme
     * @return  Returns the name of the theme
     */
    public String name() {
        return name;
    }

    /**
     * Open an asset from the specified theme
     * @param assetName Asset to be opened
     * @param context   Context to use
     * @return          Returns an InputStream to read the asset
     * @throws IOException Function may fail when accessing asset if theme is not setup correctly
     */
    public InputStream openAsset(String assetName, Context context) throws IOException {
        // With no sub-path, the asset is read from "<theme name>/<assetName>".
        return openAsset(assetName, context, null);
    }

    /**
     * Open an asset from the specified theme
     * @param assetName              Asset to be opened
     * @param context                Context to use
     * @param path                   Path for asset to load
     * @return                       Returns an InputStream to read the asset
     * @throws IOException           Function may fail when accessing asset if theme is not setup correctly
     */
    public InputStream openAsset(String assetName, Context context, String path) throws IOException
    {
        // Check for path
        String fullPath = name;
        // For example, theme "dark" with path "img" reads from "dark/img".
        if(path != null) {
            fullPath = fullPath + "/" + path;
        }

        // Get asset manager
        AssetManager mgr = context.getAssets();
        InputStream stream = null;

        // Query for @2x - A name without an extension has no @2x form and is opened as it is
        if(DeviceUtils.isRetinaDisplay(context) && assetName.lastIndexOf('.') >= 0) {
            // Split assetName up into name and extension
            int loc = assetName.lastIndexOf('.');
            String name = assetName.substring(0, loc);
            String ext = assetName.substring(loc);

            // ext keeps the dot, so a name such as ".png" leaves the base part empty and throws
            // here.
            if(name == null || name.length() == 0) {
                throw new IllegalStateException("Failed to obtain name from asset string");
            }

            if(ext == null || ext.length() == 0) {
                throw new IllegalStateException("Failed to obtain extension from asset string");
            }

            // Create new assetName with extension
            String tmpAssetName = name + "@2x" + ext;

            // List all files in the asset
            List<String> filelist = Arrays.asList(mgr.list(fullPath));

            // If files list contains the @2x file then use this
            if(filelist.contains(tmpAssetName)) {
                assetName = tmpAssetName;
            }
        }

        try {
            // Prepend the theme name onto the asset and open it
            stream = mgr.open(fullPath + "/" + assetName);
        } catch (IOException e) {
            // The original IOException is logged and rethrown unchanged so callers still see the
            // real cause.
            OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
            throw e;
        }

        return stream;
    }

    /**
     * Open a raw resource for the specified theme
     * @param assetName Asset to be opened
     * @param context   Context to use
     * @return          Returns an InputStream to read the resource, or null if it was not found
     */
    public InputStream openRawResource(String assetName, Context context) {
        // Open resources
        Resources res = context.getResources();
        InputStream stream = null;

        // Get resource identifier
        final int resourceId = this.getIdentifierForAsset(assetName, res, context.getPackageName());

        // If the resource was found then try to open it
        if (resourceId != 0)
        {
            try {
                stream = res.openRawResource(resourceId);
            } catch (Resources.NotFoundException e) {
                OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
                throw e;
            }
        }

        return stream;
    }

}
