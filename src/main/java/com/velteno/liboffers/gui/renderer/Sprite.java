/*
 * Declares a sprite's drawing, geometry setters, texture rebuilding and release for the offers GUI
 * renderer.
 */
package com.velteno.liboffers.gui.renderer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A textured quad placed by a model matrix and drawn with a projection matrix
 */
public interface Sprite {

    void drawWithProjectionMatrix(float[] projectionMatrix);

    String getIdentifier();

    void recreate();

    /**
     * The flag says whether the bitmap may be recycled once its texture exists; a caller still
     * using the bitmap passes false.
     */
    void recreate(Bitmap newImage, boolean shouldRecycleImageAfterTextureCreation);

    void setFrame(RectF frame);

    void setHeight(int height);

    void setMatrix(float[] newMatrix);

    void setPosition(PointF position);

    void setRotation(PointF rotation);

    void setScale(float scaleX, float scaleY);

    void setWidth(int width);

    void shutdown();

    void updateAlpha(float newAlpha);
}
