/*
 * Calls a conversion-tracking service over Restlet, using a Jackson converter and an HTTP client
 * connector that the constructor installs in the process-wide Restlet Engine. initialiseWithURL
 * keeps a base ClientResource. startEvent and storeEvent each extend a copy of it with two path
 * segments and query parameters, then issue a GET, mapping the reply to a ConversionResponse or to
 * a plain string. Resource failures are logged with the tracking values and rethrown unchanged.
 */
package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * Each conversion tracking call goes through its own copy of the ClientResource created in
 * initialiseWithURL, which must run before either event method.
 */
public class ConversionRestletServiceController implements ConversionRESTService {

    private final static String LOG_TAG = "ConversionRestletServiceController";

    private ClientResource restletService;

    public ConversionRestletServiceController() {
        // Registers with the Engine, allow us to use a basic converter
        Log.d(LOG_TAG, "Converters: " + Engine.getInstance().getRegisteredConverters());
        // Engine.getInstance() is shared by the whole process, so these changes reach every other
        // Restlet client too. Clearing the client list leaves HttpClientHelper as the only
        // connector, and each construction appends one more JacksonConverter.
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        Engine.getInstance().getRegisteredClients().clear();
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));
    }

    @Override
    public void initialiseWithURL(String baseURL) {
        restletService = new ClientResource(baseURL);
    }

    @Override
    public ConversionResponse startEvent(String trackingID, String targetBundleID) {
        ConversionResponse conversionResponse = null;

        try {
            // For base B the request becomes
            // B/conversionTracker/startEvent?trackingId=T&targetBundleId=X. Because the copy takes
            // the segments, the shared base keeps its original path.
            ClientResource service = new ClientResource(restletService);
            service.addSegment("conversionTracker");
            service.addSegment("startEvent");
            service.addQueryParameter("trackingId", trackingID);
            service.addQueryParameter("targetBundleId", targetBundleID);
            // The reply body is turned into a ConversionResponse by the converters registered in
            // the constructor.
            conversionResponse = service.get(ConversionResponse.class);

        } catch (ResourceException re) {
            OffersLog.e(LOG_TAG, "Failed to start event [" + trackingID + "][" + targetBundleID + "]");
            // Only ResourceException is caught, logged and rethrown as is. Other runtime
            // exceptions pass through without this log line.
            throw re;
        }

        return conversionResponse;
    }

    @Override
    public String storeEvent(String trackingID, String sourceBundleID, String targetBundleID) {
        String clickID = null;

        try {

            ClientResource service = new ClientResource(restletService);
            service.addSegment("conversionTracker");
            service.addSegment("storeEvent");
            service.addQueryParameter("trackingId", trackingID);
            service.addQueryParameter("sourceBundleId", sourceBundleID);
            service.addQueryParameter("targetBundleId", targetBundleID);
            clickID = service.get(String.class);

            // A null conversion result is turned into an empty string, so a call that does not
            // throw never returns null.
            if (clickID == null)
                clickID = "";

        } catch (ResourceException re) {
            OffersLog.e(LOG_TAG, "Failed to store event [" + trackingID + "][" + sourceBundleID + "][" + targetBundleID + "]");
            throw re;
        }

        return clickID;
    }
}
