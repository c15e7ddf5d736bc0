/*
 * Uploads an ARGB_8888 bitmap as a GL_RGBA 2D texture and binds it for drawing. The public
 * constructor packs the bitmap and the recycle flag into a map and passes it to
 * createTextureWithDictionary. Both the foreground and the background route end in the same
 * synchronous upload on the calling thread, which must own the GL context. isReady becomes true
 * only after an upload succeeds, and it gates both use() and shutdown().
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

/**
 * OpenGL ES 2.0 texture created from an ARGB_8888 bitmap.
 */

public class Texture
{
    /**
     * GL texture name, meaningful only when isReady is true.
     */
    private int _texture;
    private int _format;
    private int _width;
    private int _height;
    /**
     * Heap copy of the pixels; it is kept after upload.
     */
    private ByteBuffer spriteData;
    private boolean isReady;

    private static final boolean ENABLE_TEXTURE_LOG = false;
    private static final String LOG_TAG = "OffersTexture";

    /**
     * Selects the background route, which runs the same synchronous upload.
     */
    protected static boolean multiThreadingEnabled = false;

    /**
     * For subclasses. It leaves isReady false, so use() and shutdown() do nothing until an upload
     * through createTextureWithDictionary succeeds.
     */
    protected Texture()
    {
        isReady = false;
    }

    public Texture(Bitmap image, boolean shouldRecycleImage) throws IllegalArgumentException
    {
        if(image == null)
        {
            throw new IllegalArgumentException("Tried to create texture with invalid image data");
        }
        isReady = false;

        HashMap<String,Object> parameters = new HashMap<String, Object>(2);
        parameters.put("image", image);
        parameters.put("recycle", shouldRecycleImage);
        createTextureWithDictionary(parameters, multiThreadingEnabled);
    }

    /**
     * Throws IllegalStateException for a missing or already recycled bitmap. Recycling happens
     * only after the pixels have been copied, and only when the "recycle" entry is present and
     * true.
     */
    private void createTextureWithDictionary(HashMap<String,Object> parameters)
    {
        OffersLog.d(LOG_TAG, "Creating texture in the background", ENABLE_TEXTURE_LOG);
        Bitmap image = (Bitmap)parameters.get("image");
        if(image == null || image.isRecycled())
        {
            throw new IllegalStateException("Invalid image data for texture creation");
        }
        _texture = createTextureWithImage(image);
        OffersLog.d(LOG_TAG, "Created texture with Id: " + _texture, ENABLE_TEXTURE_LOG);
        if(parameters.containsKey("recycle") && ((Boolean)parameters.get("recycle")).booleanValue())
        {
            OffersLog.d(LOG_TAG, "Recycling image data", ENABLE_TEXTURE_LOG);
            image.recycle();
        }

        isReady = true;
    }

    /**
     * Other formats are rejected because the byte count assumes 4 bytes per pixel. For example, a
     * 100 × 50 bitmap needs 100 × 50 × 4 = 20,000 bytes.
     */
    private int createTextureWithImage(Bitmap image)
    {
        Bitmap.Config format = image.getConfig();
        if(format != Bitmap.Config.ARGB_8888)
        {
            throw new IllegalStateException("Invalid bitmap image format (" + format.toString() + ") when trying to create texture");
        }
        _width = image.getWidth();
        _height = image.getHeight();
        _format = GLES20.GL_RGBA;
        int bytesPerPixel = 32 / 8;

        spriteData = ByteBuffer.allocate(_width * _height * bytesPerPixel).order(ByteOrder.nativeOrder());
        image.copyPixelsToBuffer(spriteData);
        spriteData.position(0);
        final IntBuffer _textureBuffer =  IntBuffer.allocate(1);

        // Tex parameters must be called for every texture, and on every context
        GLES20.glGenTextures(1, _textureBuffer); //TODO: Check for errors
        // Leaves the new texture bound to GL_TEXTURE_2D on the active unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureBuffer.get(0)); //TODO: Check for errors
        // Linear filtering without mipmaps, plus clamped edges, lets GLES 2.0 sample textures of
        // any size, not only powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR); //TODO: Check for errors
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR); //TODO: Check for errors
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE); //TODO: Check for errors
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE); //TODO: Check for errors
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, _format, _width, _height, 0, _format, GLES20.GL_UNSIGNED_BYTE, spriteData); //TODO: Check for errors

        return _textureBuffer.get(0);
    }

    /**
     * Deletes the GL texture only when one was created.
     */
    private void destroyTexture()
    {
        if(isReady)
        {
            OffersLog.d(LOG_TAG, "Deleting texture with Id: " + _texture, ENABLE_TEXTURE_LOG);
            final IntBuffer _textureBuffer = IntBuffer.allocate(1);
            _textureBuffer.put(_texture).position(0);
            GLES20.glDeleteTextures(1, _textureBuffer);
        }
    }

    protected void createTextureInBackgroundWithDictionary(HashMap<String,Object> parameters)
    {
        // Runs on the calling thread, which must own the GL context
        createTextureWithDictionary(parameters);
    }

    /**
     * Both branches run synchronously on the calling thread.
     */
    protected void createTextureWithDictionary(HashMap<String,Object> parameters, boolean inBackground)
    {
        if(inBackground)
        {
            createTextureInBackgroundWithDictionary(parameters);
        }
        else
        {
            createTextureWithDictionary(parameters);
        }
    }

    public void shutdown()
    {
        destroyTexture();
    }

    /**
     * Makes texture unit 0 active before binding. The current unit is queried first so a redundant
     * state change is skipped.
     */
    public void use()
    {
        if(isReady)
        {
            IntBuffer activeTextureId = IntBuffer.allocate(1);
            GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, activeTextureId);
            if(activeTextureId.get(0) != GLES20.GL_TEXTURE0)
            {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture);
        }
    }
}
