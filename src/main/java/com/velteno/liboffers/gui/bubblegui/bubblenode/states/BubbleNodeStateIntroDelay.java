package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

public class BubbleNodeStateIntroDelay extends BubbleNodeStateImpl
{
    private double delayTime;
    private double currentTime;

    /**
     * Stays null until setNextState is called, so update() keeps returning null.
     */
    private String nextState;

    /**
     * Construct a BubbleNodeStateIntroDelay state.
     * @param owner The object which the state belongs to.
     */
    public BubbleNodeStateIntroDelay(SceneNode owner)
    {
        super(owner);
    }

    @Override
    public void enter()
    {
        // Restarts the delay on every entry.
        this.currentTime = 0.0;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties)
    {
        if (properties.containsKey("introDelayTime"))
        {
            // The value must be a Double. A Float or a null value stored under this key makes the
            // cast or unboxing throw.
            this.delayTime = (Double) properties.get("introDelayTime");
        }
        else
        {
            this.delayTime = 0.0;
        }
    }

    /**
     * Sets the next state that should be transitioned to.
     *
     * @param nextState The id of the next state.
     */
    public void setNextState(String nextState)
    {
        this.nextState = nextState;
    }

    @Override
    public String update(double timeDifference, double elapsedTime)
    {
        this.currentTime += timeDifference;

        // With a delay of 0, the first update already returns the next state.
        return (this.currentTime >= this.delayTime) ? this.nextState : null;
    }
}
