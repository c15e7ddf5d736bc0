/*
 * Reads a raw resource fully into memory and decodes it as UTF-8 text, using the Context that the
 * @EBean framework puts into the context field. Read failures are logged and yield null instead of
 * propagating.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.util.Log;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@EBean
public class ResourceUtils {

    @RootContext
    Context context;

    public String readRawResourceAsString(int resId) {
        String result = null;
        // An unknown resId makes openRawResource throw Resources.NotFoundException here, before
        // the try, so the catch below does not handle it.
        InputStream resource = context.getResources().openRawResource(resId);
        if (resource != null) {
            BufferedInputStream bufferedResource = null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                bufferedResource = new BufferedInputStream(resource);

                int readByteValue = -1;
                // Copies one byte at a time; the buffered stream keeps each read from going to the
                // raw stream.
                while ((readByteValue = bufferedResource.read()) != -1) {
                    buffer.write(readByteValue);
                }

                byte[] bytes = buffer.toByteArray();
                // Decodes only after the whole stream is read, so multi-byte UTF-8 characters are
                // never split.
                result = new String(bytes, "UTF-8");
            } catch (Throwable th) {
                Log.e("Offers", "Unable to read raw resource " + resId, th);
            } finally {
                // Close errors are swallowed, so a result that was already built is still
                // returned.
                if (bufferedResource != null) try {
                    bufferedResource.close();
                } catch (Throwable th) {
                }
            }
        }
        return result;

    }
}
