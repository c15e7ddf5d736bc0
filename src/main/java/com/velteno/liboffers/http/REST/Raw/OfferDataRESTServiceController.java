/*
 * Downloads the offers feed over a plain HttpURLConnection and maps the JSON body to an
 * OfferDataContainer with Jackson. initialiseWithURL stores the base URL. downloadOfferData
 * appends /offers/offersfeed to it, sends the caller's values as request headers, reads the body
 * into one string through readStream and hands that string to an ObjectMapper. Any network or
 * parse failure reaches the caller as an IllegalStateException.
 */
package com.velteno.liboffers.http.REST.Raw;

import android.util.Log;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.model.OfferDataContainer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.map.ObjectMapper;

public class OfferDataRESTServiceController implements OfferDataRESTService {

    private final static String LOG_TAG = "OfferDataRESTServiceController";

    /**
     * Set only by initialiseWithURL. Until then it is null, so the URL string becomes
     * "null/offers/offersfeed", which new URL rejects, and the call ends in the
     * IllegalStateException below.
     */
    private String baseURL;

    /**
     * Reads string data from an input stream
     *
     * @param in InputStream
     * @return String stream data
     * @throws IOException thrown if error with reading inputstream
     */
    private String readStream(InputStream in) throws IOException {
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1000);

        // Lines are joined with their line breaks removed, so a two-line body "{" and "}" reads
        // back as "{}". JSON needs no whitespace between tokens, so the mapper sees the same
        // document.
        for (String line = reader.readLine(); line != null; line = reader.readLine())
            buffer.append(line);
        in.close();
        return buffer.toString();
    }

    @Override
    public OfferDataContainer downloadOfferData(String userName, String userId, String bundleId, String countryCode, String screenSize, String sdk, String storeType) {
        OfferDataContainer offerData = null;
        String rawJSONData = null;
        URL url = null;

        try {
            String urlString = baseURL + "/offers/offersfeed";
            url = new URL(urlString);

            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url.openConnection();

            try {
                // Headers must be set before getInputStream opens the connection, because
                // HttpURLConnection refuses new request properties once connected.
                urlConnection.setRequestProperty("x-crystal-uname", userName);
                urlConnection.setRequestProperty("x-crystal-userid", userId);
                urlConnection.setRequestProperty("x-crystal-bundleid", bundleId);
                // The country header is left out entirely when no country code is known. The other
                // values are sent as given.
                if (countryCode != null) {
                    urlConnection.setRequestProperty("x-crystal-countrycode", countryCode);
                }
                urlConnection.setRequestProperty("x-crystal-screensize", screenSize);
                urlConnection.setRequestProperty("x-crystal-sdk", sdk);
                urlConnection.setRequestProperty("x-crystal-storetype", storeType);

                Log.d(LOG_TAG, "Requesting offer data");
                // getInputStream sends the request. For an HTTP error status it throws an
                // IOException instead of returning a body, so that case also lands in the catch
                // below.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                rawJSONData = readStream(in);
                Log.d(LOG_TAG, rawJSONData);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Error with accessing " + urlString);
                e.printStackTrace();
                // Rethrown after logging the URL so the outer handler turns it into the
                // caller-facing exception. The finally block disconnects before that handler runs.
                throw e;
            } finally {
                urlConnection.disconnect();
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Failed to download offer data");
            e.printStackTrace();

            // Every download failure, including a malformed base URL, becomes this one exception
            // with a fixed message. The underlying exception is only printed, not attached.
            throw new IllegalStateException("Failed to download offer data");
        }

        if (rawJSONData != null) {
            try {
                // convert JSON
                ObjectMapper m = new ObjectMapper();
                // A body that does not fit OfferDataContainer throws here and gets its own
                // message, so callers can tell a bad body from a failed download.
                offerData = m.readValue(rawJSONData, OfferDataContainer.class);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Failed to convert response JSON data");
                throw new IllegalStateException("Failed to convert response JSON data");
            }
        }

        return offerData;
    }

    @Override
    public void initialiseWithURL(String baseURL) {
        // Used verbatim as the prefix of the request URL, so a base ending in "/" produces
        // "//offers/offersfeed".
        this.baseURL = baseURL;
    }

}
