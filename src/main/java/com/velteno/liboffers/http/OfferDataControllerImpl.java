package com.velteno.liboffers.http;

import android.app.Activity;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

@EBean
public class OfferDataControllerImpl implements OfferDataController {

	private OfferDataControllerListener listener;
	private OfferData offerData;		// Cached copy stored here, for accessing when user invokes
	private String downloadFailedReason;
	
	private OfferDataDownloadParams params;
	
	private OfferDataRESTService offerDataRESTServiceController = null;

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.http.OfferDataController#getCurrentOfferData()
	 */
	@Override
	public OfferData getCurrentOfferData() {
		return offerData;
	}

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.http.OfferDataController#initWithConfig(com.velteno.liboffers.http.OfferDataDownloadParams, android.app.Activity)
	 */
	@Override
	public void initWithConfig(OfferDataDownloadParams params, Activity activity) {
		// Assigned before validation, so a failed check still leaves these params stored. Null
		// params throw NullPointerException.
		this.params = params;
		if ( this.params.uname == null || this.params.uname.isEmpty() ) 
			throw new IllegalArgumentException("Problem with uname param");
		
		if ( this.params.userId == null || this.params.userId.isEmpty() ) 
			throw new IllegalArgumentException("Problem with userId param");
		
		if ( this.params.bundleId == null || this.params.bundleId.isEmpty() ) 
			throw new IllegalArgumentException("Problem with bundleId param");
		
		if ( this.params.screenSize == null || this.params.screenSize.isEmpty() ) 
			throw new IllegalArgumentException("Problem with screenSize param");
		
		if ( this.params.sdk == null || this.params.sdk.isEmpty() ) 
			throw new IllegalArgumentException("Problem with sdk param");
		
		if ( this.params.storeType == null || this.params.storeType.isEmpty() )
			throw new IllegalArgumentException( "Problem with store type" );
		
		// Country code and base url are not validated
		try {
			offerDataRESTServiceController = new OfferDataRestletServiceController();
			offerDataRESTServiceController.initialiseWithURL(params.baseUrl);
			
		} catch (Throwable e) {
			OffersLog.e("Offers", "Failed to create REST service controller");
			e.printStackTrace();
			downloadFailedReason = e.getLocalizedMessage();
		}
	}

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.http.OfferDataController#startDownload(com.velteno.liboffers.http.OfferDataController.OfferDataControllerListener)
	 */
	@Override
	public void startDownload(OfferDataControllerListener listener) {
		// Replaces any earlier listener. Callbacks run synchronously on the calling thread.
		if ( listener == null ) throw new IllegalArgumentException("No Listener");
		this.listener = listener;
		
		try {
			// When the controller is null, offerData keeps its value from the previous call.
			if ( offerDataRESTServiceController != null ) {
				// do the HTTP download
				OfferDataContainer dataContainer = offerDataRESTServiceController.downloadOfferData(
							params.uname, params.userId, params.bundleId, params.countryCode,
							params.screenSize, params.sdk, params.storeType);
				
				if ( dataContainer != null ) {
					offerData = dataContainer.getData();
				}
				else {
					offerData = null;
				}
			}
		}
		catch ( Throwable e ) {
			OffersLog.e("Offers", "Failed to create download offer data");
			// Data from an earlier download must not be reported as this one's success.
			offerData = null;
			downloadFailedReason = e.getLocalizedMessage();
		}
		
		// downloadFailedReason is never cleared, so a failure without an exception passes the last
		// stored reason, or null.
		if ( offerData != null ) {
			// Pass the data to the listener; it may later poll #getCurrentOfferData as well.
			this.listener.offerDataDownloaded(offerData,true);
		}
		else {
			// The reason is set when the download, or the controller's set-up, threw an exception
			this.listener.offerDataDownloadFailed(downloadFailedReason);
		}
	}

}
