package com.velteno.libterms.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;

public class GraphicsUtils {

    /**
     * Creates a StateListDrawable object which can be used to style buttons that require different
     * looks depending on whether they're pressed or not etc.
     *
     * @param drawableId id of the drawable asset to use in the state list
     * @return a StateListDrawable object
     */
    @SuppressWarnings("deprecation")
    public static StateListDrawable createStateListDrawableForButtonUsingResource(Context context, int drawableId) {
        // States are matched in insertion order and the first match wins, so the wildcard default
        // must be added last.
        StateListDrawable stateList = new StateListDrawable();

        Drawable buttonDrawable = context.getResources().getDrawable(drawableId);
        int[] pressedState = new int[]{android.R.attr.state_pressed};
        int[] focusedState = new int[]{android.R.attr.state_focused};
        // Half-transparent white (alpha 128 of 255) laid over the button to lighten it when
        // focused or pressed.
        ColorDrawable filter = new ColorDrawable(Color.argb(128, 255, 255, 255));
        stateList.addState(focusedState,
                new LayerDrawable(new Drawable[]{buttonDrawable, filter}));
        stateList.addState(pressedState,
                new LayerDrawable(new Drawable[]{buttonDrawable, filter}));
        // Matches any state, so adding it earlier would hide the focused and pressed entries.
        stateList.addState(StateSet.WILD_CARD, buttonDrawable);
        return stateList;
    }

    /**
     * Convenience method to call correct method for setting the background of a view depending on the Android version
     *
     * @param view the view to set the background of
     * @param drawable the drawable to set
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists only from API 16, so older devices use the deprecated setter.
        if (ApiUtils.isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
