/*
 * Wraps InjectedIntoBean with a Context and fills its injectedBean field with a new InjectedBean_
 * built from that same context. Each getInstance_ call yields a new instance, and rebind replaces
 * the context and, through init_, also replaces the InjectedBean_.
 */
package com.velteno.liboffers.test;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class InjectedIntoBean_
    extends InjectedIntoBean
{

    private Context context_;

    private InjectedIntoBean_(Context context) {
        context_ = context;
        init_();
    }

    public static InjectedIntoBean_ getInstance_(Context context) {
        return new InjectedIntoBean_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        injectedBean = InjectedBean_.getInstance_(context_);
    }

    public void afterSetContentView_() {
        // Forwards only for Activity contexts; the cast relies on init_ having stored an
        // InjectedBean_ in injectedBean.
        if (context_ instanceof Activity) {
            ((InjectedBean_) injectedBean).afterSetContentView_();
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
