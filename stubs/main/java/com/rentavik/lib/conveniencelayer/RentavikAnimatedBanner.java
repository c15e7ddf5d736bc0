package com.rentavik.lib.conveniencelayer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Rentavik ad SDK's animated banner: a plain coloured view in the given layout
 * that slides in on showAd and out on hideAd (each animation ends on the next turn of the main
 * looper). States before ShowTriggered are not shown, those from it on are.
 */
public class RentavikAnimatedBanner {
    public enum State { Hidden, HideTriggered, ShowTriggered, Shown }

    private final String zoneId;
    private final View view;
    private final Handler handler = new Handler();
    private State state = State.Hidden;

    public RentavikAnimatedBanner(Activity activity, RelativeLayout layout, RelativeLayout.LayoutParams layoutParams,
            String zoneId, String customParameters, int refreshSeconds, boolean showAtOnce) {
        this.zoneId = zoneId;
        view = new View(activity);
        view.setBackgroundColor(Color.rgb(255, 160, 0));
        view.setMinimumHeight(50);
        view.setMinimumWidth(320);
        view.setVisibility(View.GONE);
        layout.addView(view, layoutParams);
        Rentavik.record("banner " + zoneId + " created, refresh " + refreshSeconds + "s");
        if (showAtOnce) {
            showAd();
        }
    }

    public State getState() {
        return state;
    }

    public void showAd() {
        state = State.ShowTriggered;
        view.setVisibility(View.VISIBLE);
        Rentavik.record("banner " + zoneId + " showAd");
        handler.post(new Runnable() {
            public void run() {
                if (state == State.ShowTriggered) {
                    state = State.Shown;
                }
            }
        });
    }

    public void hideAd() {
        state = State.HideTriggered;
        Rentavik.record("banner " + zoneId + " hideAd");
        handler.post(new Runnable() {
            public void run() {
                if (state == State.HideTriggered) {
                    state = State.Hidden;
                    view.setVisibility(View.GONE);
                }
            }
        });
    }
}
