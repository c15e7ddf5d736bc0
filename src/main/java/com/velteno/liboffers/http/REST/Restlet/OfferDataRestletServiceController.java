/*
 * Fetches the offers feed through Restlet and converts it straight into an OfferDataContainer.
 * initialiseWithURL must run first. It installs a JacksonConverter and HttpClientHelper in the
 * process-wide Restlet Engine, leaving that helper as the only client connector, and creates the
 * base ClientResource. downloadOfferData copies that resource, appends offers/offersfeed, attaches
 * the caller's values as custom HTTP headers and performs a GET. A ResourceException is logged and
 * rethrown, and a null result becomes an IllegalStateException.
 */
package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.model.OfferDataContainer;

import java.util.List;

import org.restlet.data.Header;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

public class OfferDataRestletServiceController implements OfferDataRESTService {

    private final static String LOG_TAG = "OfferDataRestletServiceController";

    /**
     * Created by initialiseWithURL and only read afterwards, with each download working on its own
     * copy.
     */
    private ClientResource restletService;


    @Override
    public OfferDataContainer downloadOfferData(String userName, String userId, String bundleId, String countryCode, String screenSize, String sdk, String storeType) {
        OfferDataContainer data = null;

        // A copy per request, so the segments and headers below do not pile up on the shared one.
        ClientResource restletService = new ClientResource(this.restletService);

        try {
            restletService.addSegment("offers");
            restletService.addSegment("offersfeed");

            // Restlet carries extra HTTP headers in this request attribute. When no series exists
            // yet, one is created and stored, so the set calls below always have a target.
            Series<Header> requestHeaders = (Series<Header>) restletService.getRequestAttributes().get("org.restlet.http.headers");
            if (requestHeaders == null) {
                requestHeaders = new Series<Header>(Header.class);
                restletService.getRequestAttributes().put("org.restlet.http.headers", requestHeaders);
            }

            // set replaces an existing header of the same name rather than adding a second one.
            requestHeaders.set("x-crystal-uname", userName);
            requestHeaders.set("x-crystal-userid", userId);
            requestHeaders.set("x-crystal-bundleid", bundleId);
            // The country header is omitted when no country code is known.
            if (countryCode != null) {
                requestHeaders.set("x-crystal-countrycode", countryCode);
            }
            requestHeaders.set("x-crystal-screensize", screenSize);
            requestHeaders.set("x-crystal-sdk", sdk);
            requestHeaders.set("x-crystal-storetype", storeType);

            Log.d(LOG_TAG, "Requesting offer data");

            // The JacksonConverter registered in initialiseWithURL maps the JSON response to
            // OfferDataContainer.
            data = restletService.get(OfferDataContainer.class);

        } catch (ResourceException re) {
            Log.e(LOG_TAG, "Failed to download offer: " + re.getLocalizedMessage());
            throw re;
        }

        Log.d(LOG_TAG, "Data: " + data);

        // A null result from a GET that did not throw is treated as a conversion failure.
        if (data == null) {
            throw new IllegalStateException("Failed to convert downloaded offer data to JSON representation");
        }

        return data;
    }

    @Override
    public void initialiseWithURL(String baseURL) {
        Log.d(LOG_TAG, "initialising Restlet with URL: " + baseURL);

        // Registers with the Engine, allow us to use a basic converter
        Log.d(LOG_TAG, "Converters: " + Engine.getInstance().getRegisteredConverters());
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        // Clearing first makes HttpClientHelper the only registered client connector for the whole
        // process. Each call also appends another JacksonConverter to the shared converter list.
        Engine.getInstance().getRegisteredClients().clear();
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));

        logRegisteredClients();

        restletService = new ClientResource(baseURL);

        // Logged only. The retry settings stay at the ClientResource defaults.
        Log.d(LOG_TAG, "Retry attempts:'" + restletService.getRetryAttempts());
        Log.d(LOG_TAG, "Retry delay:'" + restletService.getRetryDelay());
    }

    /**
     * Logs each registered client connector's class and the protocols it serves. Right after
     * initialiseWithURL this is the single HttpClientHelper, unless other code has registered more
     * since.
     */
    public void logRegisteredClients() {
        List<ConnectorHelper> clients = (List) Engine.getInstance().getRegisteredClients();
        Log.d(LOG_TAG, "Connectors - " + clients.size());
        for (ConnectorHelper ch : clients) {
            Log.d(LOG_TAG, "Connector = " + ch.getClass());
            Log.d(LOG_TAG, "protocols = " + ch.getProtocols());
        }
    }
}
