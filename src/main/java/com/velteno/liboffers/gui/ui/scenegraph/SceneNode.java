package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;

/**
 * A node of the Scenegraph. Nodes are built by reflection with a (Context) constructor, then
 * initialised with their data; each frame they are updated and drawn on the GL thread.
 */
public interface SceneNode {

    void initialise(HashMap<String, Object> data);

    void update(double dt, double deltaStep);

    void draw(float[] projectionMatrix);

    void processMessage(HashMap<String, Object> message);

    void recreateAssets();

    void shutdown();

    Context getContext();

    boolean hitTest(PointF point);

    boolean hitTest(PointF point, float radius);

    boolean collisionEnabled();

    void setCollisionEnabled(boolean enabled);

    boolean allowCollisionChanges();

    void setAllowCollisionChanges(boolean enabled);

    float alphaMultiplier();

    void setAlphaMultiplier(float alphaMultiplier);

    PointF direction();

    void setDirection(PointF direction);

    PointF position();

    void setPosition(PointF position);

    PointF rotation();

    void setRotation(PointF rotation);

    PointF scale();

    void setScale(PointF scale);

    float speed();

    void setSpeed(float speed);

    PointF velocity();

    float radius();
}
