/*
 * Binds Cache to an Android Context: the constructor and rebind store the context, and init_
 * copies it into Cache's context field, which every cache operation reads. getInstance_ builds a
 * fresh instance on each call, so instances share only the files, not state.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

// IDE warning hints suppressed for auto-generated sources
@SuppressWarnings({"all","warnings"})
public final class Cache_
    extends Cache
{

    private Context context_;

    private Cache_(Context context) {
        context_ = context;
        init_();
    }

    public static Cache_ getInstance_(Context context) {
        return new Cache_(context);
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
        context_ = context;
        init_();
    }

}
