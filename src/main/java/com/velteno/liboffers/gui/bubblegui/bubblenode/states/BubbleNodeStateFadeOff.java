package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Fades the bubble out and then moves on to the "close" state.
 */
public class BubbleNodeStateFadeOff  extends BubbleNodeStateImpl
{
    /**
     * An initialisation value used to determine the time scale of the state's operation.
     */
    private float timeToFade;
    
    
    
    /**
     * Constructor just calls the super class.
     */
    public BubbleNodeStateFadeOff(SceneNode owningNode)
    {
        super(owningNode);
    }
    
    
    
    /**
     * Called by the parent state once this state has been selected as active.
     * Primes the fade duration.
     */
    public void enter()
    {
        
        // set time to fade
        timeToFade = 0.25f;
        
    }
    
    
    /**
     * Lowers the owner's alpha multiplier each update.
     *
     * @return "close" once the owner is fully faded off, otherwise null.
     */
    public String update(double timeDelta , double timeStep)
    {
        
        // Alpha drops by timeDelta / 0.25 each update, so going from 1.0 to 0 takes 0.25 seconds
        // of timeDelta.
        float newAlpha = (float) (owner().alphaMultiplier() - (timeDelta / timeToFade));
        
        String returnValue = null;
        
        // Overshoot below zero is clamped to 0, and "close" is returned on every update from then
        // on.
        if (newAlpha <= 0.0f)
        {
            // Fully faded off now.
            owner().setAlphaMultiplier(0.0f);
            
            returnValue = "close";
        }
        else
        {
            owner().setAlphaMultiplier(newAlpha);
        }
        
        return returnValue;
    }
    
    
};
