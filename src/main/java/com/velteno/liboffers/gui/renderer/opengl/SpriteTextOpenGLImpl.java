/*
 * Builds a sprite whose texture is drawn from a text string instead of an image. It reuses the
 * base class's quad buffers and shader setup. It then fetches or builds a TextureTextOpenGLImpl,
 * cached in TextureManager under the sprite identifier.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

public class SpriteTextOpenGLImpl extends SpriteOpenGLImpl
{

    /**
     * The context is checked by the superclass. textSize must be non-null and is rejected
     * when either dimension is ≤ 0.
     */
    public SpriteTextOpenGLImpl(Context androidContext, String spriteIdentifier, String text, Point textSize, Paint.Align aligned, Typeface typeface, float fontSize, int textColour, int backgroundColour) throws IllegalArgumentException
    {
        // The base constructor rejects a null context and fills the CPU-side vertex and index
        // buffers; the checks below run after that.
        super(androidContext);

        if(spriteIdentifier == null || spriteIdentifier.isEmpty())
        {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        else if(text == null || text.isEmpty())
        {
            throw new IllegalArgumentException("Invalid text specified for Sprite");
        }
        else if(fontSize <= 0)
        {
            throw new IllegalArgumentException("Invalid font size specified for Sprite");
        }
        else if(textSize.x <= 0 || textSize.y <= 0)
        {
            throw new IllegalArgumentException("Invalid text dimensions specified for Sprite");
        }

        identifier = spriteIdentifier;
        // The one-argument base constructor leaves the multiplier at 0, which would make every
        // output colour zero, so it is set here.
        alphaMultiplier = 1.0f;

        // Setup the pipeline
        setupVertexBuffer();
        setupIndexBuffer();
        setupShaderWithId(identifier);
        setupTextureText(identifier, text, textSize, aligned, typeface, fontSize, textColour, backgroundColour);
    }

    /**
     * When a texture is already cached under the key, the new text, size, font and colours are
     * ignored. Different text therefore needs a different identifier.
     */
    private void setupTextureText(String key, String text, Point textSize, Paint.Align aligned, Typeface typeface, float fontSize, int textColour, int backgroundColour)
    {
        Texture result = TextureManager.getInstance().textureForKey(key);
        if(result == null)
        {
            result = new TextureTextOpenGLImpl(key, text, textSize, aligned, typeface, fontSize, textColour, backgroundColour);
            TextureManager.getInstance().addTextureForKey(result, key);
        }
        texture = result;
    }
}
