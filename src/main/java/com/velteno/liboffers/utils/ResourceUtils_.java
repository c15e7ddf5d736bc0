/*
 * Gives ResourceUtils its Context: init_ copies the constructor or rebind argument into the
 * inherited context field that readRawResourceAsString reads. getInstance_ returns a new,
 * independent instance each time.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class ResourceUtils_
    extends ResourceUtils
{

    private Context context_;

    private ResourceUtils_(Context context) {
        context_ = context;
        init_();
    }

    public static ResourceUtils_ getInstance_(Context context) {
        return new ResourceUtils_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        // Without this assignment the parent's context stays null, and reading a resource fails
        // with NullPointerException.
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
        context_ = context;
        init_();
    }

}
