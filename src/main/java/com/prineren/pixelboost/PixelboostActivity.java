/*
 * Hosts the game. It builds a RelativeLayout holding the PixelboostView and owns the audio
 * objects. It forwards lifecycle events, keys and controller axes to PixelboostLib. It also holds
 * the billing objects that GoogleHelpers reaches through PixelboostHelpers.mainActivity. onCreate
 * registers itself in that static field, creates mStoreHandler, binds the billing service
 * (mService arrives later in the connection callback) and starts IabHelper setup, whose result
 * sets iapReady. Ads and analytics start only after the terms component reports that the age
 * criteria are met. coppaPassed records this so stop and destroy tear down only what was started.
 */
package com.prineren.pixelboost;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.rentavik.lib.conveniencelayer.Rentavik;
import com.rentavik.lib.conveniencelayer.RentavikActivity;
import com.rentavik.lib.conveniencelayer.RentavikAnimatedBanner;
import com.rentavik.lib.conveniencelayer.RentavikInterstitial;
import com.velteno.libterms.Terms;
import com.velteno.libterms.TermsFactory;
import com.velteno.libterms.TermsListener;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.OuyaController;

public class PixelboostActivity extends RentavikActivity implements TermsListener
{
    /**
     * mService is null until onServiceConnected runs and returns to null on disconnect; store
     * runnables that run meanwhile throw, and GoogleHelpers reports that as a failure.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
           mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, 
           IBinder service) {
           mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    
    /**
     * Created in onCreate on the UI thread; GoogleHelpers posts every store runnable here.
     */
    public Handler mStoreHandler;
    public IInAppBillingService mService;
	public IabHelper mHelper;
	public Terms terms;

    /**
     * Set only in ageVerificationCriteriaMet; guards the ad and analytics teardown in onDestroy
     * and onStop.
     */
    public boolean coppaPassed = false;
    public boolean iapReady = false;
    public RentavikInterstitial interstitial_a;
    public RentavikInterstitial interstitial_b;
    public RentavikInterstitial interstitial_c;
    public RentavikAnimatedBanner banner;
    
    RelativeLayout layout;
    PixelboostView pbView;
    SoundPool sounds;
    MediaPlayer music;
    /**
     * running and focused together decide in checkAudio whether pooled sounds play.
     */
    boolean running = false;
    boolean focused = true;
    /**
     * onCreate reads this right after TermsFactory.getInstance, so only a pending-dialog callback
     * made during that call opens the dialog there.
     */
    boolean showTerms = false;

    /**
     * Only request 1001, the code used by GoogleHelpers.purchase, is handled. No data or a non-OK
     * result counts as a failure. On RESULT_OK the purchase JSON yields the sku and token for
     * handlePurchase, which decides whether to consume. Failures here pass no sku because none is
     * known yet.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
       if (requestCode == 1001) 
       {    	
          if (data == null) {
             GoogleHelpers.onProductPurchaseFailed("");
             return;
          }
          int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
          String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    	  
          if (resultCode == RESULT_OK) {
        	 try {
		         JSONObject jo = new JSONObject(purchaseData);
		         String sku = jo.getString("productId");
		         String token = jo.getString("purchaseToken");
		         GoogleHelpers.handlePurchase(sku, token);
        	 } catch (JSONException e) {
        		 Log.d("pb.store", "Failed to parse purchase data.");
        		 e.printStackTrace();
        		 GoogleHelpers.onProductPurchaseFailed("");
        	 }
          } else {
        	 GoogleHelpers.onProductPurchaseFailed("");
          }
       }
    }
    
	/**
	 * Uses layout, which onCreate builds before it creates the terms instance. Starts the ad
	 * library, three interstitial zones, a bottom-centered banner inside that layout, and an
	 * analytics session.
	 */
	@Override
	public void ageVerificationCriteriaMet() 
	{
		coppaPassed = true;
		
    	Rentavik.init(this, "YOUR_RENTAVIK_APP_ID");
    	interstitial_a = new RentavikInterstitial(this, "YOUR_RENTAVIK_ZONE_ID_A", "", true);
    	interstitial_b = new RentavikInterstitial(this, "YOUR_RENTAVIK_ZONE_ID_B", "", true);
    	interstitial_c = new RentavikInterstitial(this, "YOUR_RENTAVIK_ZONE_ID_C", "", true);

    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	banner = new RentavikAnimatedBanner(this, layout, layoutParams, "YOUR_RENTAVIK_BANNER_ZONE_ID", "", 60, true);

    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	/**
	 * Nothing is started and coppaPassed stays false, so no ad or analytics teardown happens
	 * later.
	 */
	@Override
	public void ageVerificationCriteriaNotMet() {
		
	}
	@Override
	public void ageVerificationPendingDialogDisplay() 
	{
		showTerms = true;
	}
    
	@Override
	protected void onCreate(Bundle icicle)
	{	
		super.onCreate(icicle);

        // A launcher MAIN intent arriving at an activity that is not the task root finishes it, so
        // tapping the launcher icon returns to the running task instead of stacking a second game.
        if(!isTaskRoot())
        {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
            {
                finish();
            }
        }
		
		layout = new RelativeLayout(getApplication());
		pbView = new PixelboostView(getApplication());
		
		layout.addView(pbView);
		setContentView(layout);
		
		// Up to 8 simultaneous sound streams, routed to the music stream so the media volume
		// controls them.
		sounds = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);		
		
		// Must be set before any store call, since GoogleHelpers reaches the handler, service and
		// iapReady only through this field.
		PixelboostHelpers.mainActivity = this;
	
		terms = TermsFactory.getInstance(this, this, false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null);
		if (showTerms)
		{
			Intent intent = terms.intentForTermsDialogActivity();
			startActivity(intent);
		}
		
		mStoreHandler = new Handler();
        // The explicit package makes this an explicit intent, which bindService requires on newer
        // Android releases.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, BIND_AUTO_CREATE);
        
        // Base64-encoded Play Store public key for the billing helper
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup completes asynchronously, so iapReady stays false until this listener runs.
        mHelper.startSetup(new 
		        IabHelper.OnIabSetupFinishedListener() {
		   public void onIabSetupFinished(IabResult result)
		   {
		      if (!result.isSuccess()) {
		         iapReady = false;
		         Log.d("pb.store", "Problem setting up In-app Billing: " + result);
		      } else {
		    	 iapReady = true;
		         Log.d("pb.store", "Successfully set up in-app billing: " + result);
		      }
		   }
		});
	}

	/**
	 * Each resource is nulled after release so a repeated call skips it; ad teardown runs only if
	 * ageVerificationCriteriaMet started ads.
	 */
	@Override
	public void onDestroy() 
	{
	   if (coppaPassed)
	   {
		   // Rentavik
		   Rentavik.onDestroyActivity(this);
	   }
	   terms = null;
	   
	   if (mServiceConn != null) 
	   {
		   unbindService(mServiceConn);
		   mServiceConn = null;
	   }
	   
	   if (mHelper != null)
	   {
		   mHelper.dispose();
		   mHelper = null;
	   }
	
	   if (music != null)
       {
          music.release();
          music = null;
       }
	 
       if (sounds != null)
       {
          sounds.release();
          sounds = null;
       }
	   super.onDestroy();
	}

	/**
	 * Music is stopped on every pause, but music and the sound pool are released only when the
	 * activity is finishing. running is cleared before checkAudio so the pool auto-pauses.
	 * PixelboostLib is told whether this pause ends the activity.
	 */
	@Override
	public void onPause()
	{
		Rentavik.onPauseActivity(this);
		pbView.onPause();
		running = false;

	    if (music != null)
	      {
	          music.stop();
	
	          if (isFinishing())
	                {
	             music.stop();
	             music.release();
	             music = null;
	                }
	      }
	 
	      if (sounds != null)
	      {
	          if (isFinishing())
	          {
	        	  sounds.release();
	              sounds = null;
	          }
	      }
	 
	      PixelboostLib.onPause(isFinishing());
	      checkAudio();  
	      super.onPause();
	}
	
	@Override
	public void onResume() 
	{	
		// Set before checkAudio below so the pool resumes when the window also has focus.
		running = true;
		Rentavik.onResumeActivity(this);
		super.onResume();
		pbView.onResume();
		
		PixelboostLib.onResume();
		checkAudio();
	}

	@Override
    public void onStop() 
    {
       super.onStop(); 
	   // Ends the analytics session only if ageVerificationCriteriaMet started one.
	   if (coppaPassed)
	   {
	 	  FlurryAgent.onEndSession(this);
	   }
    }
	
    @Override
	 public void onWindowFocusChanged(boolean hasFocus)
	 {
	    // Losing focus, for example to a dialog, pauses pooled sounds through checkAudio even when
	    // the activity itself is not paused.
	    focused = hasFocus;
	    super.onWindowFocusChanged(hasFocus);
	
	    checkAudio();
	 }
	 
	 /**
	  * Plays only when both flags are true; resumed but unfocused, running=true and focused=false,
	  * leads to autoPause.
	  */
	 void checkAudio()
	 {
	    // Sound pool is released once the activity is finishing
	    if (sounds == null)
	       return;
	    if (running && focused) 
            {
	       sounds.autoResume();
            } 
            else 
            {
               sounds.autoPause();
            }
	 }
	 
	 /**
	  * Menu and back go to dedicated native calls. D-pad and buttons become joystick button
	  * indices for the controller's player: A 0, B 1, Y 2, X 3, L1 4, R1 5, up 11, down 12, left
	  * 13, right 14. Handled keys return true so the default key handling does not run.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
	 	boolean handled = false;
	 
	 	int player = OuyaController.getPlayerNumByDeviceId(event.getDeviceId());
	 	
	 	switch (keyCode) 
	 	{
	 		case KeyEvent.KEYCODE_MENU:
				handled = true;
				PixelboostLib.onMenuButton();
				break;
	 		case KeyEvent.KEYCODE_BACK:
				handled = true;
				PixelboostLib.onBackButton();
				break;
			/* DPAD Mapping*/
			case KeyEvent.KEYCODE_DPAD_UP:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 11);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 14);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 13);
				break;	
			case KeyEvent.KEYCODE_DPAD_DOWN:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 12);
				break;
			/* BUTTON Mapping*/
			case KeyEvent.KEYCODE_BUTTON_A:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 0);
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 1);
				break;	
			case KeyEvent.KEYCODE_BUTTON_Y:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 2);
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 3);
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 4);
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				handled = true;
				PixelboostLib.onJoystickButtonDown(player, 5);
				break;
	 	}
	 	
	 	if (handled)
	 		return true;
	 	
		return super.onKeyDown(keyCode, event);
	 }
	 
	 /**
	  * Uses the same indices as onKeyDown for releases. Menu and back have no release case and
	  * fall through to super.
	  */
	 @Override
	 public boolean onKeyUp(int keyCode, KeyEvent event) 
	 {
		 boolean handled = false;
		 
		 int player = OuyaController.getPlayerNumByDeviceId(event.getDeviceId());
		 
		 
		 switch (keyCode)
		 {
		 	/* DPAD Mapping */
			case KeyEvent.KEYCODE_DPAD_UP: 
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 11);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 14);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 13);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 12);
				break;
			/* BUTTON Mapping*/
			case KeyEvent.KEYCODE_BUTTON_A:
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 0);
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 1);
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 2);
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 3);
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 4);
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				handled = true;
				PixelboostLib.onJoystickButtonUp(player, 5);
				break;
		 }
		 
		 if (handled)
		 	return true;
		 	
		 return super.onKeyUp(keyCode, event);
	 }
		 
	 /**
	  * All six axes are sent on every motion event, changed or not, as (stick, axis) pairs. The
	  * left stick is 0 and the right stick is 1 (Z/RZ). The triggers form stick 2, with L2 as axis
	  * 0 and R2 as axis 1. The event is always consumed.
	  */
	 @Override
	 public boolean onGenericMotionEvent(MotionEvent event) 
	 {
		 int player = OuyaController.getPlayerNumByDeviceId(event.getDeviceId());
		 
		 
		 float LS_X = event.getAxisValue(MotionEvent.AXIS_X);
		 float LS_Y = event.getAxisValue(MotionEvent.AXIS_Y);
	     float RS_X = event.getAxisValue(MotionEvent.AXIS_Z);
	     float RS_Y = event.getAxisValue(MotionEvent.AXIS_RZ);
	     
	     float L2 = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
	     float R2 = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
	     
	     PixelboostLib.onJoystickAxis(player, 0, 0, LS_X);
	     PixelboostLib.onJoystickAxis(player, 0, 1, LS_Y);
	     PixelboostLib.onJoystickAxis(player, 1, 0, RS_X);
	     PixelboostLib.onJoystickAxis(player, 1, 1, RS_Y);
	     PixelboostLib.onJoystickAxis(player, 2, 0, L2);
	     PixelboostLib.onJoystickAxis(player, 2, 1, R2);
		 
		 return true;
	 }
}
