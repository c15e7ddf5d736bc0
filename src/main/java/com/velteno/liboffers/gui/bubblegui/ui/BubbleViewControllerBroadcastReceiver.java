/*
 * Forwards local broadcasts to a BubbleViewController. The constructor registers this one receiver
 * for three actions. onReceive sends "offerreleased" to offerReleased, and sends both
 * "activateoffer" and "closeoffer" to offerRemoved. The controller is held weakly, so once it has
 * been collected every broadcast does nothing. shutdown unregisters the receiver from all three
 * filters in one call.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class BubbleViewControllerBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Weak, so that being registered with the process-wide LocalBroadcastManager does not keep the
     * controller reachable through this receiver.
     */
    private WeakReference<BubbleViewController> owner;
    private Context context;

    public BubbleViewControllerBroadcastReceiver(BubbleViewController owner, Context context)
    {
        this.owner = new WeakReference<>(null);
        this.owner = new WeakReference<>(owner);
        this.context = context;

        // The same instance is registered once per action; unregisterReceiver in shutdown removes
        // every filter registered for it.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerreleased"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals("offerreleased"))
        {
            BubbleViewController owner = this.owner.get();

            if (owner != null)
            {
                owner.offerReleased(intent);
            }
        }
        else if (action.equals("activateoffer"))
        {
            BubbleViewController owner = this.owner.get();

            if (owner != null)
            {
                owner.offerRemoved(intent);
            }
        }
        else if (action.equals("closeoffer"))
        {
            BubbleViewController owner = this.owner.get();

            if (owner != null)
            {
                owner.offerRemoved(intent);
            }
        }
    }

    /**
     * Must be called to stop delivery; until then the receiver stays registered even after its
     * controller is gone.
     */
    public void shutdown()
    {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
    }
}
