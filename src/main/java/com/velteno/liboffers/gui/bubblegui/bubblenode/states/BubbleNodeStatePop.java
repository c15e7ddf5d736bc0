/*
 * Runs a bubble's pop: on entry it spawns a single-object emitter at the bubble's current pose
 * through the Scenegraph singleton and broadcasts "activateoffer", and on exit it broadcasts
 * "offerActivationTransactionEnd". parseProperties must run before enter, because
 * createEmitterNode writes into emitterData and reads emitterClassName, which only parseProperties
 * sets.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStatePop extends BubbleNodeStateImpl {

    private Offer offer;
    private String emitterClassName;
    private HashMap<String, Object> emitterData;

    public BubbleNodeStatePop(final SceneNode owner) {
        super(owner);        
    }

    @Override
    public void enter() {
        createPopAudioEffect();
        createEmitterNode();
        postActivateOfferNotification();
    }

    @Override
    public void parseProperties(final HashMap<String, Object> properties) {
        // Each call builds a fresh emitterData, so values from an earlier parse do not carry over.
        emitterData = new HashMap<String, Object>(2);
        HashMap<String, Object> emitterObjectProperties = new HashMap<String, Object>(2);

        // The emitter class is required: a missing or empty value throws IllegalStateException
        // before any other property is read.
        emitterClassName = (String)properties.get("emitterClassName");
        if (emitterClassName == null || emitterClassName.length() == 0) {
            throw new IllegalStateException("Unable to obtain emitter class");
        }

        // The splash image is passed on only when it is a String, and is silently dropped
        // otherwise.
        Object splashImage = properties.get("popSplashImage");
        if (splashImage != null && splashImage instanceof String) {
            emitterObjectProperties.put("image", (String) splashImage);
        }
        emitterObjectProperties.put("identifier", "POP");
        emitterObjectProperties.put("duration", 0.35f);
        emitterObjectProperties.put("speed", 0.0f); // stationary
        float contentScaleFactor = DeviceUtils.contentScaleFactor(owner().getContext());
        // The object's size scales with screen density, e.g. a content scale factor of 2 gives 200
        // on each axis.
        emitterObjectProperties.put("scaleX", Float.valueOf(100.0f * contentScaleFactor));
        emitterObjectProperties.put("scaleY", Float.valueOf(100.0f * contentScaleFactor));
        emitterObjectProperties.put("targetAlphaMult", 0.0f);
        emitterObjectProperties.put("scaleFactor", 1.03f);
        if (properties.containsKey("parentview")) {
            // A parentview value that is not a ViewGroup throws ClassCastException here.
            emitterObjectProperties.put("parentview", (ViewGroup)properties.get("parentview"));
        }

        // timeframe for creation of emitter nodes
        emitterData.put("duration", 2.0f);
        // The high emit rate, together with the caps of one active and one total, makes the
        // emitter release a single object almost at once within its 2-second window.
        emitterData.put("numberOfObjectsToEmitPerSecond", 1000.0f);
        emitterData.put("maximumNumberOfObjectsActive", 1);
        emitterData.put("maximumNumberOfObjectsToEmit", 1);

        // The diameter is fixed from the radius at parse time, e.g. radius 40 gives 80, so a later
        // change of radius is not picked up.
        emitterData.put("diameter", owner().radius() * 2.0f);
        emitterData.put("type", EmitterNode.EmitterType.ET_POINT);
        emitterData.put("objectProperties", emitterObjectProperties);
    }

    @Override
    public String update(double deltaTime, double elapsedTime) {
        // Returning null keeps the node in this state, since nothing here requests a transition.
        return null;
    }

    @Override
    public void exit() {
        postPopTransactionEndNotification();
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    private void createPopAudioEffect() {
    }

    private void createEmitterNode() {
        // The pose is read at entry, not at parse time, so the emitter appears where the bubble is
        // when it pops.
        emitterData.put("position", owner().position());
        emitterData.put("rotation", owner().rotation());
        emitterData.put("scale", owner().scale());
        Scenegraph.getInstance().createNode(emitterClassName, true, emitterData, owner().getContext());
    }

    private void postActivateOfferNotification() {
        Intent intent = new Intent("activateoffer");
        // Receivers use the owner's hash code to tell which bubble the broadcast refers to.
        intent.putExtra("ownerhashcode", owner().hashCode());
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }

    private void postPopTransactionEndNotification() {
        Intent intent = new Intent("offerActivationTransactionEnd");
        intent.putExtra("ownerhashcode", owner().hashCode());
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }
}
