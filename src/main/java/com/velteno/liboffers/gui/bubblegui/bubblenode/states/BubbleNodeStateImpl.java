package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Base state with empty hooks. update() returns null, meaning stay in this state.
 */
public class BubbleNodeStateImpl implements State
{
    /** Owner of the state */
    private WeakReference<SceneNode> owner = new WeakReference<SceneNode>(null);

    /**
     * Construct a BubbleNodeStateImpl state.
     * @param owner The object which the state belongs to.
     */
    protected BubbleNodeStateImpl(SceneNode owner)
    {
        this.owner = new WeakReference<SceneNode>(owner);
    }

    @Override
    public void enter()
    {
    }

    @Override
    public void exit()
    {
    }

    /**
     * Returns the states owner.
     * @return The states owner.
     */
    protected SceneNode owner()
    {
        return this.owner.get();
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties)
    {
    }

    @Override
    public String update(double timeDifference, double elapsedTime)
    {
    	return null;
    }
}
