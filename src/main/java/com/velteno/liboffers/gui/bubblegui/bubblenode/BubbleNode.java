package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.Intent;
import android.graphics.PointF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * An offer bubble. The Intent calls come from broadcasts that every bubble hears; a bubble acts
 * only on those whose "ownerhashcode" is its own.
 */
public interface BubbleNode extends SceneNode {

    void activateOffer(Intent intent);

    void closeOffer(Intent intent);

    void removeNode(Intent intent);

    void offerReleased(Intent intent);

    float iconScaleFactor();

    void setIconScale(float scale);

    void setIconOffset(PointF offset);

    float targetSpeed();
}
