/*
 * Downloads an offer's image bytes over a URLConnection and attaches them to the offer.
 * downloadImageDataForOffer makes up to two attempts and then posts downloadFinished to the main
 * looper with cacheable true, whatever the outcome.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;

@EBean
public class OfferImageDataClientImpl implements OfferImageDataClient {

    @RootContext
    Context context;

    /**
     * Throws InvalidParameterException for a null offer, an empty image string or a malformed URL,
     * and lets IOException from openConnection escape. It returns false when reading fails or the
     * body is short, and true after attaching the bytes.
     */
    private boolean doDownloadImageDataForOffer(Offer offer) throws IOException {
        if (offer == null) {
            throw new InvalidParameterException("Null offer");
        }

        if (offer.getImage() == null || offer.getImage().isEmpty()) {
            throw new InvalidParameterException("No image name (url) supplied");
        }

        URL url;
        try {
            url = new URL(offer.getImage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // The message uses getImageName rather than the URL string.
            throw new InvalidParameterException("Invalid URL in offer data " + offer.getImageName());
        }

        boolean success = false;
        URLConnection connection = url.openConnection();

        int contentLength = connection.getContentLength();
        byte[] bytes = null;

        DataInputStream dis = null;
        try {
            dis = new DataInputStream(connection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // A length of -1, meaning unknown, reads until the stream ends.
            long remaining = contentLength >= 0 ? contentLength : Long.MAX_VALUE;
            while (remaining > 0) {
                // Each read is capped by both the buffer and what remains. For a declared 20000
                // bytes the reads are 8192, 8192 and 3616, after which remaining is 0 and the loop
                // stops without waiting for end of stream.
                int read = dis.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                remaining -= read;
            }
            // Fewer bytes than declared throws EOFException, which the catch below turns into a
            // false result.
            if (contentLength >= 0 && remaining > 0) {
                throw new EOFException();
            }
            bytes = out.toByteArray();
            success = true;
        } catch (IOException e) {
            OffersLog.e("Offers", "Error reading stream");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Throwable ex) {}
            }
        }

        // Bytes are attached only on success, so a failed attempt leaves earlier data in place.
        if (success) {
            offer.setBitmapData(bytes);
        }

        return success;
    }

    /**
     * The second attempt runs only if the first failed or threw. The handler is told in every
     * case, but the receiver decides by whether bytes are attached.
     */
    @Background
    public void downloadImageDataForOffer(final Offer offer, final OfferImageDataClientResultHandler resultHandler) {
        boolean success = false;
        try {
            success = doDownloadImageDataForOffer(offer);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error downloading image data for offer - " + t.getLocalizedMessage());
            t.printStackTrace();
        }
        if (!success) {
            try {
                success = doDownloadImageDataForOffer(offer);
            } catch (Throwable t) {
                OffersLog.e("Offers", "Error downloading image data for offer on retry - " + t.getLocalizedMessage());
                t.printStackTrace();
            }
        }

        try {
            final boolean finalSuccess = success;
            OffersLog.d("Offers", "Informing handler of image download finished");
            // A Handler on the main looper makes the result handler run on the main thread, not on
            // this worker thread.
            Handler handler = new Handler(this.context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The offer passed back is the same object that setBitmapData changed.
                    resultHandler.downloadFinished(finalSuccess, offer, true);
                }
            });
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error occurred whilst calling downloadFinished - " + t.getLocalizedMessage());
            t.printStackTrace();
        }
    }
}
