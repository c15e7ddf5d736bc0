package com.rentavik.lib.conveniencelayer;

import android.app.Activity;

/** Stand-in for the Rentavik ad SDK's base activity: a plain Activity. */
public class RentavikActivity extends Activity {
}
