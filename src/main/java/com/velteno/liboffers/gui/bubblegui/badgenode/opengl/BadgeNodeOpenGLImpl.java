package com.velteno.liboffers.gui.bubblegui.badgenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteTextOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Scenegraph node for the offers badge: a badge sprite with a text sprite on top. It is neither
 * collidable nor clickable. Each update eases alpha, scale and position toward their targets.
 * After a "shutdown" message it fades out and removes itself.
 */
public class BadgeNodeOpenGLImpl implements SceneNode {

    // Constants
    private static final String LOG_TAG = "OffersBadgeNode";

    // Private variables
    private Context mContext;
    /**
     * Both sprites are null before initialise() and after shutdown(). draw() and updateMatrices()
     * use them without a check.
     */
    private Sprite mBadgeSprite;
    private Sprite mBadgeTextSprite;
    private String mTextString;
    private PointF mPosition;
    private PointF mTargetPosition;
    private PointF mScale;
    private PointF mTargetScale;
    private float mTextScale;
    private float mAlphaMultiplier;
    private float mTargetAlphaMultiplier;
    private OfferSession.OffersCorner mCorner;
    private PointF mTextOffset;
    private Point mTextDimensions;
    private Typeface mTypeface;
    private float mFontSize;
    private int mTextColour;
    private int mTextBackgroundColour;
    private boolean mShutdownWhenTargetAlphaMultiplierReached;
    /**
     * Each update moves by rate * gap * tt. For example, fading alpha from 0 to 1 with tt = 1
     * gives 0.4, then 0.64. Alpha is clamped to 0..1, but position is not clamped.
     */
    private static final float FADE_INTERP_RATE = 0.4f;
    private static final float POSITION_INTERP_RATE = 0.7f;
    private static final float SCALE_INTERP_RATE = 0.7f;

    // Constructor and setup
    public BadgeNodeOpenGLImpl ( Context context ) {
        mContext = context;
        mPosition = new PointF();
        mScale = new PointF();
        mTextDimensions = new Point();
        mTextOffset = new PointF();
    }

    /**
     * Returns a new point inset from the chosen corner. The base inset is 16 by 15, multiplied by
     * the content scale. Top corners subtract from the height, so y grows upward here. For
     * example, scale 2 on a 720-wide screen gives x = 720 - 32 = 688.
     */
    private PointF determinePositionFromCorner ( OfferSession.OffersCorner corner ) {
        // Base offset from the corner
        float contentScaleFactor = DeviceUtils.contentScaleFactor( mContext );
        PointF offset = new PointF( 16 * contentScaleFactor, 15 * contentScaleFactor );

        // Determine some device specifics
        RectF screenBounds = DeviceUtils.screenbounds( getContext() );

        // Find the position
        switch ( corner ) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
            // Any corner not listed falls back to bottom right.
            default:
                // Offset from the right edge
                offset.x = screenBounds.width() - (offset.x) - 0;
                break;
            // Bottom left keeps the raw inset from the origin.
            case OFFERS_CORNER_BOTTOM_LEFT:
                break;
            case OFFERS_CORNER_TOP_LEFT:
                offset.y = screenBounds.height() - (offset.y) - 0;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                offset.x = screenBounds.width() - (offset.x) - 0;
                offset.y = screenBounds.height() - (offset.y) - 0;
                break;
        }

        return offset;
    }

    // Pure virtual methods
    @Override
    public boolean allowCollisionChanges() {
        return false; // Not a collideable object
    }

    @Override
    public float alphaMultiplier() {
        return mAlphaMultiplier;
    }

    @Override
    public boolean collisionEnabled() {
        return false; // Not a collideable object
    }

    @Override
    public PointF direction() {
        return null;
    }

    /**
     * Uses straight alpha blending. The text is drawn after the badge so that it sits on top.
     */
    @Override
    public void draw( float[] projectionMatrix ) {
        // Setup blending
        GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );

        // Draw the actual sprite
        mBadgeSprite.drawWithProjectionMatrix( projectionMatrix );
        mBadgeTextSprite.drawWithProjectionMatrix( projectionMatrix );
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean hitTest( PointF point ) {
        return false; // Not a clickable object
    }

    @Override
    public boolean hitTest( PointF point, float radius ) {
        return false; // Not a clickable object
    }

    /**
     * "text" may be absent, which leaves a null string. "corner" is optional and defaults to
     * bottom right. A "corner" key present with a null value makes the corner switch throw.
     */
    @Override
    public void initialise( HashMap<String, Object> initData ) {
        // Log some information
        OffersLog.d( LOG_TAG, "Badge Node Initialisation Data: " + initData, false );

        // Init some variables
        mShutdownWhenTargetAlphaMultiplierReached = false;

        // Set the text
        mTextString = (String)initData.get( "text" );

        // Get the position
        mCorner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT; // Default in case the argument is missing
        if ( initData.containsKey( "corner" ) ) {
            mCorner = (OfferSession.OffersCorner)initData.get( "corner" );
        }

        // Setup scale and position
        float contentScale = DeviceUtils.contentScaleFactor( mContext );
        float scaleFactor = 16;
        mScale = new PointF( scaleFactor * contentScale, scaleFactor * contentScale );
        // The target shares the same object as mScale. Because update() changes mScale in place,
        // the gap stays zero until processMessage() assigns a new target. The same applies to
        // position below.
        mTargetScale = mScale;
        setPosition( determinePositionFromCorner( mCorner ) );
        mTargetPosition = mPosition;

        // Create the badge sprite
        mTextScale = 8 * contentScale;
        // The text layout values are kept in fields so that processMessage() and recreateAssets()
        // can rebuild the text sprite identically.
        mTextOffset = new PointF( 0 , 1 );
        mTextDimensions = new Point( 32, 32);
        mTypeface = Typeface.DEFAULT_BOLD;
        mTextColour = 0xffffffff;
        mTextBackgroundColour = 0;
        mBadgeSprite = new SpriteOpenGLImpl( getContext(), "badge", "badge.png" );
        mFontSize = 34;
        mBadgeTextSprite = new SpriteTextOpenGLImpl( getContext(), mTextString, mTextString,
                mTextDimensions, Paint.Align.CENTER, mTypeface, mFontSize, mTextColour, mTextBackgroundColour );

        // Configure alpha fade in
        mAlphaMultiplier = 0;
        // The node starts invisible and fades in toward 1.
        mTargetAlphaMultiplier = 1;

        // Update matrices
        updateMatrices();
    }

    public void offerReleased( Intent intent ) {
        // Remove the badge from the scene
        removeFromScene();
    }

    @Override
    public PointF position() {
        return mPosition;
    }

    /**
     * msgData must hold a non-null "identifier". An "update" without text, or an unknown
     * identifier, is ignored.
     */
    @Override
    public void processMessage( HashMap<String, Object> msgData ) {
        // Log the information
        OffersLog.d( LOG_TAG, "Badge Node received message: " + msgData );

        // Handle messaging
        String msgID = (String) msgData.get( "identifier" );

        // Update
        if ( msgID.equals( "update" ) ) {
            // Get the new text string
            String newText = (String) msgData.get("text");
            if ( null != newText ) {
                // Set the new text
                mBadgeTextSprite.shutdown();
                mBadgeTextSprite = null;
                mTextString = newText;
                mBadgeTextSprite = new SpriteTextOpenGLImpl( getContext(), mTextString, mTextString,
                        mTextDimensions, Paint.Align.CENTER, mTypeface, mFontSize, mTextColour, mTextBackgroundColour );

                // Scale the button
                mTargetScale = new PointF( (float)(mTextString.length() * 8 + 8), 16 );

                // Move the button
                mTargetPosition = determinePositionFromCorner( mCorner );

            }
        }

        // Shutdown
        else if ( msgID.equals( "shutdown" ) ) {
            // Set the alpha multiplier which will trigger final shutdown
            mShutdownWhenTargetAlphaMultiplierReached = true;
            // update() removes the node once alpha comes within 0.001 of this target.
            mTargetAlphaMultiplier = 0;
        }
    }

    @Override
    public float radius() {
        return 0;
    }

    /**
     * The badge sprite is recreated in place. The text sprite is rebuilt from the stored layout
     * fields.
     */
    @Override
    public void recreateAssets() {
        // Validate the icon
        if ( null != mBadgeSprite ) {
            // Recreate the sprite
            mBadgeSprite.recreate();
        }

        // Recreate the badge text sprite
        mBadgeTextSprite = new SpriteTextOpenGLImpl( getContext(), mTextString, mTextString,
                mTextDimensions, Paint.Align.CENTER, mTypeface, mFontSize, mTextColour, mTextBackgroundColour );
    }

    public void removeFromScene() {
        // Remove the widget from the scenegraph
        Scenegraph.getInstance().removeNode( this );
    }

    @Override
    public PointF rotation() {
        return null;
    }

    @Override
    public PointF scale() {
        return mScale;
    }

    @Override
    public void setAllowCollisionChanges( boolean enabled ) {
        // Do nothing, not a collidable object
    }

    /**
     * Pushes alpha to whichever sprites still exist, so this works after shutdown().
     */
    @Override
    public void setAlphaMultiplier( float alpha ) {
        // Set the alpha multiplier
        mAlphaMultiplier = alpha;

        // Validate the sprite
        if ( null != mBadgeSprite ) {
            mBadgeSprite.updateAlpha( mAlphaMultiplier );
        }
        if ( null != mBadgeTextSprite ) {
            mBadgeTextSprite.updateAlpha( mAlphaMultiplier );
        }
    }

    @Override
    public void setCollisionEnabled( boolean enabled ) {
        // Do nothing, not a collidable object
    }

    @Override
    public void setDirection( PointF heading ) {
        // Do nothing this object does not move
    }

    @Override
    public void setPosition( PointF position ) {
        mPosition = position;
    }

    @Override
    public void setRotation( PointF rotation ) {
        // Do nothing this object cannot be rotated
    }

    @Override
    public void setScale( PointF scale ) {
        mScale = scale;
    }

    @Override
    public void setSpeed( float speed ) {
        // Ignore the speed as this is a static object
    }

    /**
     * Releases both sprites. A second call does nothing.
     */
    @Override
    public void shutdown() {
        // Validate the sprite
        if ( null != mBadgeSprite ) {
            // Do the shutdown
            mBadgeSprite.shutdown();
            mBadgeSprite = null;
        }
        if ( null != mBadgeTextSprite ) {
            // Do the shutdown
            mBadgeTextSprite.shutdown();
            mBadgeTextSprite = null;
        }
    }

    @Override
    public float speed() {
        return 0;
    }

    /**
     * The matrices are built before the easing, so they use the previous update's values. While
     * the shutdown flag is set and alpha has reached its target, removeFromScene() is called on
     * every update.
     */
    @Override
    public void update( double dt, double tt ) {
        // Update our sprite matrices
        updateMatrices();

        // Journey forward in time, fade towards the target alpha
        float alphaDiff = mTargetAlphaMultiplier - mAlphaMultiplier;
        if ( Math.abs( alphaDiff ) > 0.001f ) {
            float newAlpha = mAlphaMultiplier + FADE_INTERP_RATE * alphaDiff * (float) tt;
            newAlpha = Math.max( newAlpha, 0 );
            newAlpha = Math.min( newAlpha, 1 );
            setAlphaMultiplier( newAlpha );
        } else if ( mShutdownWhenTargetAlphaMultiplierReached ) {
            removeFromScene();
        }

        // Journey forward in time, scale towards the target scale
        PointF newScale = mScale;
        // The result is capped at the target, so a grow is eased but a shrink snaps straight to
        // the target in one step.
        float diff = mTargetScale.x - mScale.x;
        if ( Math.abs( diff ) > 0.001f ) {
            newScale.x = mScale.x + SCALE_INTERP_RATE * diff * (float) tt;
            newScale.x = Math.max( newScale.x, 0 );
            newScale.x = Math.min( newScale.x, mTargetScale.x );
        }
        diff = mTargetScale.y - mScale.y;
        if ( Math.abs( diff ) > 0.001f ) {
            newScale.y = mScale.y + SCALE_INTERP_RATE * diff * (float) tt;
            newScale.y = Math.max( newScale.y, 0 );
            newScale.y = Math.min( newScale.y, mTargetScale.y );
        }
        setScale( newScale );

        // Process the position
        PointF newPosition = mPosition;
        diff = mTargetPosition.x - mPosition.x;
        if ( Math.abs( diff ) > 0.001f ) {
            newPosition.x = mPosition.x + POSITION_INTERP_RATE * diff * (float) tt;
        }
        diff = mTargetPosition.y - mPosition.y;
        if ( Math.abs( diff ) > 0.001f ) {
            newPosition.y = mPosition.y + POSITION_INTERP_RATE * diff * (float) tt;
        }
        setPosition( newPosition );
    }

    // Private implementation methods
    void updateMatrices() {
        // Create our matrix
        float[] matrix = new float[16];

        // Position and scale the badge sprite
        Matrix.setIdentityM( matrix, 0 );
        // Position
        Matrix.translateM( matrix, 0, mPosition.x, mPosition.y, 0 );
        // Scale
        Matrix.scaleM( matrix, 0, mScale.x, mScale.y, 1 );

        // Update the matrix
        mBadgeSprite.setMatrix( matrix );

        // Position and scale the badge text sprite
        Matrix.setIdentityM( matrix, 0 );
        // Position
        Matrix.translateM( matrix, 0, mPosition.x + mTextOffset.x, mPosition.y + mTextOffset.y, 0 );
        // Scale
        Matrix.scaleM( matrix, 0, mTextScale, mTextScale, 1 );

        // Update the matrix
        mBadgeTextSprite.setMatrix( matrix );
    }

    @Override
    public PointF velocity() {
        return null;
    }
}
