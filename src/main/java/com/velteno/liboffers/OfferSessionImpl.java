package com.velteno.liboffers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Public entry point for an offers session. Every call logs itself, then hands off to an
 * OfferPrivateSession loaded by reflection. Only argument checks throw to the caller; most
 * failures inside the session are logged and swallowed.
 */
public class OfferSessionImpl implements OfferSession {

    // Private global instance variables
    private Context mContext = null;
    /**
     * Created lazily by getSession() and cached. closeSession() clears it together with mContext.
     */
    private OfferPrivateSession mSession = null;

    // Constructor and setup
    OfferSessionImpl ( OfferSessionListener listener, String theme,
                      StoreType storeType, Context context ) throws IllegalArgumentException {
        // Log the method call
        OffersLog.publicAPI( "Offers", "initialiseSession [listener "
                + listener + "][theme " + theme +"][app "
                + DeviceUtils.getApplicationName( context ) + "][store "
                + storeType.toString() + "]" );

        // Store the context parameter
        mContext = context;

        // Validate the listener
        if ( listener == null ) {
            // The context is stored before these checks because getSession() needs it. The log
            // line above runs before any check, so it calls storeType.toString() first.
            throw new IllegalArgumentException( "Offers Error: invalid listener specified" );
        }

        // Validate the theme
        if ( theme == null )
        {
            throw new IllegalArgumentException( "Offers Error: invalid theme specified" );
        }
        else if ( theme.isEmpty() )
        {
            throw new IllegalArgumentException( "Offers Error: empty theme specified" );
        }

        // A failing init does not fail the constructor. If the private class itself cannot be
        // loaded, though, the getSession() call in the catch throws again, and that
        // IllegalStateException escapes.
        try
        {
            // Get the underlying class to handle this call
            getSession().init( listener, theme, storeType );
        }
        catch ( Throwable e )
        {
            OffersLog.e( "Offers", "Error: " + e.getLocalizedMessage() );
            e.printStackTrace();

            // Shutdown annotations
            getSession().annotationsClosedown();
        }
    }

    // Getters
    private OfferPrivateSession getSession() {
        // Check to see if there is a previous reference availble
        if ( null != mSession ) {
            // The cached instance is returned even after mContext changes. Only closeSession()
            // resets it.
            return mSession;
        }
        // Validate the static context
        if ( null == mContext ) {
            // This is reached after closeSession(), because it nulls mContext. Every later call on
            // this object then ends here. The lifecycle methods catch and log it.
            throw new IllegalStateException( "Offers Error: No static context set yet" );
        }

        // Attempt to load the private session class
        try {
            // Load the underlying offer capability implementation
            Class<?> cls = Class.forName( "com.velteno.liboffers.session.OfferPrivateSession_" );

            // Get a reference to the method we want to call
            Method getInstance = cls.getMethod( "getInstance_", Context.class );

            // Call the method
            mSession = (OfferPrivateSession)getInstance.invoke( null, mContext );

        } catch ( ClassNotFoundException e ) {
            // Problem instantiating the private session class
            throw new IllegalStateException( "Offers Error: Unable to get the private session class", e );
        } catch ( NoSuchMethodException e ) {
            // Problem getting the method by reflection
            throw new IllegalStateException( "Offers Error: Unable to get the getInstance() method", e );
        } catch ( InvocationTargetException e ) {
            // Problem invoking the method
            throw new IllegalStateException( "Offers Error: Unable to call method", e );
        } catch ( IllegalAccessException e ) {
            // Problem invoking the method
            throw new IllegalStateException( "Offers Error: Unable to call method", e );
        }

        // Return the new instance
        return mSession;
    }

    /**
     * A null activity throws. When the UI is already active, nothing is delegated. The
     * isUIActive() check sits outside the try, so a session that cannot be loaded throws to the
     * caller.
     */
    @Override
    public void activateUIOverActivity( Activity activity, OffersCorner corner,
                                        OffersFrameInterval howOften ) throws IllegalArgumentException {
        // Log the method call
        OffersLog.publicAPI( "Offers", "activateUIOverActviity ["
                + activity + "][" + corner + "][" + howOften + "]" );

        // Validate the parent view
        if ( activity == null )
        {
            throw new IllegalArgumentException( "Offers Error: invalid activity specified" );
        }

        // Guard against multiple callers
        if ( getSession().isUIActive() )
        {
            OffersLog.publicAPI( "Offers", "Offer UI already active" );
            // Repeat activations are ignored rather than re-entered.
            return;
        }

        // Create a try catch around this for checked exceptions
        try {
            // Hand over control of this to the internal implementation
            getSession().activateUIOverActivity( activity, corner, howOften );
        } catch ( Throwable e ) {
            OffersLog.e( "Offers", "Error: " + e.getLocalizedMessage() );
            e.printStackTrace();
        }
    }

    // Public high level API methods
    @Override
    public void closeSession() {
        // Log the method call
        OffersLog.publicAPI( "Offers", "closeSession" );

        // Create a try catch around this for checked exceptions
        try {
            // Hand off to the internal method
            getSession().closeSession();
        } catch ( Throwable e ) {
            OffersLog.e( "Offers", "Error: " + e.getLocalizedMessage() );
            e.printStackTrace();
        } finally {
            // Shutdown the annotation system; there is no session after an earlier close
            if ( null != mSession ) {
                mSession.annotationsClosedown();
            }
            // Runs even when closeSession() threw.
            mContext = null;
            // Cleared after annotationsClosedown(), which uses it.
            mSession = null;
        }
    }

    /**
     * Does nothing when the UI is not active. As with activation, the isUIActive() check is
     * outside the try.
     */
    @Override
    public void deactivateUI() {
        // Log the method call
        OffersLog.publicAPI( "Offers", "deactivateUI" );

        // Guard against multiple callers
        if ( !getSession().isUIActive() )
        {
            OffersLog.publicAPI( "Offers", "Offer UI is not active" );
            return;
        }

        // Create a try catch around this for checked exceptions
        try {
            getSession().deactivateUI( false );
        } catch ( Throwable e ) {
            OffersLog.e( "Offers", "Error: " + e.getLocalizedMessage() );
            e.printStackTrace();
        }
    }

    /**
     * This and the lifecycle forwarders below never throw to the caller. Any failure, including
     * use after closeSession(), is only logged.
     */
    @Override
    public void onConfigurationChanged ( Activity activity, Configuration newConfig ) {
        OffersLog.publicAPI( "Offers", "onConfigurationChanged" );
        try {
            getSession().onConfigurationChanged( activity, newConfig );
        } catch ( Throwable e ) {
            OffersLog.e( "Offers", "Error: " + e.getLocalizedMessage() );
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        OffersLog.publicAPI( "Offers", "onPause" );
        try {
            getSession().onPause();
        } catch ( Throwable e ) {
            OffersLog.e( "Offers", "Error: " + e.getLocalizedMessage() );
            e.printStackTrace();
        }
    };

    @Override
    public void onRestoreInstanceState( Activity activity, Bundle savedInstanceState ) {
        OffersLog.publicAPI( "Offers", "onRestoreInstanceState" );
        try {
            getSession().onRestoreInstanceState( activity, savedInstanceState );
        } catch ( Throwable e ) {
            OffersLog.e( "Offers", "Error: " + e.getLocalizedMessage() );
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        OffersLog.publicAPI( "Offers", "onResume" );
        try {
            getSession().onResume();
        } catch ( Throwable e ) {
            OffersLog.e( "Offers", "Error: " + e.getLocalizedMessage() );
            e.printStackTrace();
        }
    };

    @Override
    public void onSaveInstanceState( Activity activity, Bundle outState ) {
        OffersLog.publicAPI( "Offers", "onSaveInstanceState" );
        try {
            getSession().onSaveInstanceState( activity, outState );
        } catch ( Throwable e ) {
            OffersLog.e( "Offers", "Error: " + e.getLocalizedMessage() );
            e.printStackTrace();
        }
    }
}
