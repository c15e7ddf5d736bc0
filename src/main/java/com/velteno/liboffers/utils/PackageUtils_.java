/*
 * Subclass of PackageUtils that holds a Context; getInstance_ makes a new instance on each call,
 * and rebind replaces the stored context, but init_ copies nothing from it into the parent.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class PackageUtils_
    extends PackageUtils
{

    private Context context_;

    private PackageUtils_(Context context) {
        context_ = context;
        init_();
    }

    public static PackageUtils_ getInstance_(Context context) {
        return new PackageUtils_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    /**
     * Requires an Activity context; any other Context fails the cast with ClassCastException.
     */
    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
