/*
 * Binds an AnalyticsPosterProxy to an Android Context. getInstance_ builds a new proxy on each
 * call, and rebind swaps the context without touching the poster list.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class AnalyticsPosterProxy_
    extends AnalyticsPosterProxy
{
    private Context context_;

    private AnalyticsPosterProxy_(Context context) {
        context_ = context;
        init_();
    }

    public static AnalyticsPosterProxy_ getInstance_(Context context) {
        return new AnalyticsPosterProxy_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = (Activity) context_;
        }
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

    /**
     * Valid only when bound to an Activity; any other context makes the cast throw.
     */
    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
