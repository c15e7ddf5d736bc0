/*
 * Keeps one shared UuidUtils_ in a static field, created on first use with the application context
 * so it does not hold on to an Activity. rebind does nothing, so the context chosen at creation
 * stays for the life of the process.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class UuidUtils_
    extends UuidUtils
{

    private static UuidUtils_ instance_ = null;
    private Context context_;

    private UuidUtils_(Context context) {
        context_ = context;
        init_();
    }

    public static UuidUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            // Later calls ignore their context argument and return the existing instance.
            instance_ = new UuidUtils_(context.getApplicationContext());
        }
        return instance_;
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        context = context_;
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    public void rebind(Context context) {
    }

}
