/*
 * Reports conversion events to a remote tracking server through a ConversionRESTService and writes
 * the outcome into the caller's CallbackContainer instead of returning it. Each post method checks
 * its arguments, then calls lazyInit to build a fresh service bound to conversionServerUrl. It
 * makes one blocking call and catches any Throwable from it, turning that into the container's
 * reason. updateConversionServerUrl changes the URL used by later posts.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.googlecode.androidannotations.annotations.EBean;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@EBean
public class ConversionControllerImpl implements ConversionController {
	
	private String conversionServerUrl = "http://conversion.example:8080/ConversionTracker/";
	
	private ConversionRESTService conversionRESTServiceController;
	
	public ConversionControllerImpl() {
	}
	
	/**
	 * Runs at the start of every post, so each request uses a new service object and the current
	 * URL.
	 */
	private void lazyInit() {
		conversionRESTServiceController = new ConversionRestletServiceController();
		conversionRESTServiceController.initialiseWithURL(conversionServerUrl);
	}

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.http.ConversionController#postStartEvent(com.velteno.liboffers.model.CallbackContainer, java.lang.String, java.lang.String)
	 */
	@Override
	public void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer, String trackingId, String targetBundleId) {
		if (callbackContainer == null) throw new IllegalArgumentException("No callbackContainer");
		if (trackingId == null || trackingId.isEmpty()) throw new IllegalArgumentException("No trackingId");
		if (targetBundleId == null || targetBundleId.isEmpty()) throw new IllegalArgumentException("No target bundle ID");
		
		lazyInit();
		
		ConversionResponse dataContainer = null;
		int responseCode = 0;
		try {
			dataContainer = conversionRESTServiceController.startEvent(trackingId, targetBundleId);
			
		} catch (Throwable e) {
			// Only a ResourceException carries an HTTP status; any other failure leaves
			// responseCode at 0.
			if (e instanceof ResourceException) {
				ResourceException httpErr = (ResourceException)e;
				Status status = httpErr.getStatus();
				responseCode = status.getCode();
			}
			
			callbackContainer.setReason(e.getLocalizedMessage());
		}
		
		// A 404 from the server still counts as success, with no result
		if (responseCode == 404) {
			callbackContainer.setSuccess(true);
			// Clears the reason that the catch block set for the 404.
			callbackContainer.setReason(null);
			callbackContainer.setResult(null);
			
		} else if ( dataContainer == null) {
			// Reached on any other failure. When startEvent returned null without throwing, the
			// reason already in the container is kept.
			callbackContainer.setSuccess(false);
			callbackContainer.setResult(null);
		} else {
			callbackContainer.setSuccess(true);
			callbackContainer.setResult(dataContainer);
			callbackContainer.setReason(null);
		}
	}

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.http.ConversionController#postStoreEvent(com.velteno.liboffers.model.CallbackContainer, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void postStoreEvent(CallbackContainer<String> callbackContainer, String trackingId, String sourceBundleId, String targetBundleId) {
		if (callbackContainer == null) throw new IllegalArgumentException("No callbackContainer");
		if (trackingId == null || trackingId.isEmpty()) throw new IllegalArgumentException("No trackingId");
		if (targetBundleId == null || targetBundleId.isEmpty()) throw new IllegalArgumentException("No target bundle ID");
		if (sourceBundleId == null || sourceBundleId.isEmpty()) throw new IllegalArgumentException("No source bundle ID");
		
		lazyInit();
		
		String dataContainer = null;
		try {
			dataContainer = conversionRESTServiceController.storeEvent(trackingId, sourceBundleId, targetBundleId);
			
		} catch (Throwable e) {
			callbackContainer.setReason(e.getLocalizedMessage());
			
		}
		
		// The returned string alone decides success. Unlike postStartEvent, no status code is
		// inspected, so a 404 counts as a failure here.
		if ( dataContainer == null) {
			callbackContainer.setSuccess(false);
			callbackContainer.setResult(null);
		} else {
			callbackContainer.setSuccess(true);
			callbackContainer.setResult(dataContainer);
			callbackContainer.setReason(null);
		}
	}
	
	@Override
	public void updateConversionServerUrl( String url ) {
		// A compareTo result of zero means the same text, and then nothing changes.
		if ( url.compareTo( conversionServerUrl ) != 0 ) {
			if ( conversionRESTServiceController != null ) {	// Check we've already done init, update if so
				// Re-initialising affects only a service that has already been built. The next
				// post's lazyInit replaces it anyway with one using conversionServerUrl.
				conversionRESTServiceController.initialiseWithURL(url);
			}
			conversionServerUrl = url;	// Copy to class var regardless, in case lazyInit() uses it later
		}
		
	}
}
