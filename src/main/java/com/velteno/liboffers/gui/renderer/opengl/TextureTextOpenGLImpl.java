package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Texture made by drawing one line of text into an ARGB_8888 bitmap of the requested size and
 * handing it to the base class with a "recycle" flag set.
 */
public class TextureTextOpenGLImpl extends Texture {
    /**
     * Log tag for TextureText
     */
    private static final String LOG_TAG = "OffersTextureText";

    /**
     * Construct a TextureText object
     * @param identifier                Identifier for the sprite
     * @param text                      Text string to display
     * @param dimensions                Dimensions of sprite text image to generate
     * @param alignment                 Alignment of text in sprite
     * @param font                      Font
     * @param fontSize                  Size of font in pixels
     * @param fontColour                Font colour to use
     * @param backgroundColour          Background colour to use - ((1 << 24)-1) results in transparent background
     * @throws IllegalArgumentException Thrown if supplied parameters  are invalid
     */
    public TextureTextOpenGLImpl(String identifier, String text, Point dimensions, Paint.Align alignment, Typeface font, float fontSize, int fontColour, int backgroundColour) throws IllegalArgumentException  {
        // We need a valid identifier
        if(identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("Invalid identifier specified for TextureText");
        }

        // We need valid text
        if(text == null || text.isEmpty()) {
            throw new IllegalArgumentException("Invalid text specified for TextureText");
        }

        // If we have a text font size of 0 or less then we error
        if(fontSize <= 0) {
            throw new IllegalArgumentException("Invalid font size specified for TextureText");
        }

        // We also need valid sprite text dimensions
        if(dimensions.x <= 0 || dimensions.y <= 0) {
            throw new IllegalArgumentException("Invalid text dimensions specified for TextureText");
        }

        // Every failure from here on is only logged and not rethrown, so the constructor can return
        // without creating a texture.
        try {
            // Generate paint object to use
            Paint paint = new Paint();

            // Set text details
            paint.setTextSize(fontSize);
            paint.setColor(fontColour);
            paint.setAntiAlias(true);
            // The x passed to drawText is width/2, so only Paint.Align.CENTER centres the text
            // horizontally; LEFT starts the text at the midpoint and RIGHT ends it there.
            paint.setTextAlign(alignment);
            paint.setTypeface(font);

            // Determine top of text
            float textTop = paint.ascent();
            // Paint.ascent() is negative because it measures upward from the baseline, so ttop is
            // zero or below.
            int ttop = (int) (textTop + 0.5f);         // Round to nearest
            float textBottom = paint.descent();
            // tbottom is the descent offset by the ascent. For example, a descent of 3.2 with ttop
            // -11 gives (int)(-7.3) = -7.
            int tbottom = (int) (textBottom + ttop + 0.5f);   // Offset from the top, rounded to nearest Px

            // Determine text dimensions and calculate size of image required
            int width = dimensions.x;
            int height = dimensions.y;

            // If we have zero width or height for the image then we error
            if(width > 0 && height > 0) {
                // Create a Bitmap object for us to draw onto
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // Create a Canvas object to draw with using the Bitmap object
                Canvas canvas = new Canvas(bitmap);

                // Fill Canvas with background colour
                canvas.drawColor(backgroundColour);

                // Calculate centre of sprite text for displaying text
                final int centerX = width/2;
                // The baseline is placed from tbottom. For example, with tbottom -7 and a height
                // of 40, centerY = 7 + 33/2 = 7 + 16 = 23, using integer division.
                final int centerY = Math.abs(tbottom) + (height + tbottom)/2;

                // Output text to Canvas
                canvas.drawText(text, centerX, centerY, paint);

                // If after generation we have no Bitmap then we bail
                if(bitmap == null) {
                    throw new IllegalStateException("Failed to generate sprite text image");
                }

                // Create dictionary to initialise with
                HashMap<String, Object> dictionary = new HashMap<String, Object>(2);

                // Put in Bitmap object
                dictionary.put("image", bitmap);

                // Make sure the native layer recycles the Bitmap we pass in
                dictionary.put("recycle", true);

                // Call base class to generate texture from image
                this.createTextureWithDictionary(dictionary, multiThreadingEnabled);
            } else {
                // Not reached: the argument check above already rejects a zero or negative dimension.
                throw new IllegalStateException("SpriteText dimensions are invalid");
            }
        }
        catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Error creating text for Sprite");
        }
    }
}
