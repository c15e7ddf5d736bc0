/*
 * Passes four local broadcast actions on to one bubble node. The constructor registers this
 * receiver with LocalBroadcastManager once for each action. onReceive matches the action string
 * and calls the node method of the same name, and shutdown unregisters the receiver. The node is
 * held only through a WeakReference, so the receiver never keeps it alive, and broadcasts that
 * arrive after it is collected are ignored. The receiver does not check which node a broadcast is
 * meant for; each node method does that itself.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public class BubbleNodeBroadcastReceiver extends BroadcastReceiver {

    /**
     * Starts as an empty reference and is replaced in the constructor.
     */
    private WeakReference<BubbleNode> owner = new WeakReference<BubbleNode>(null);
    private Context context;

    public BubbleNodeBroadcastReceiver(BubbleNode owner, Context context) {
        this.owner = new WeakReference<>(owner);
        this.context = context;
        // Registration happens in the constructor, so the receiver is live as soon as it is built
        // and stays registered until shutdown is called.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("removenode"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerreleased"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (owner != null) {
            String intentAction = intent.getAction();

            if (intentAction.equals("activateoffer")) {
                // The reference is read again in each branch and is null once the node has been
                // collected, in which case the broadcast is dropped.
                BubbleNode ownerObject = owner.get();
                if (ownerObject != null) {
                    ownerObject.activateOffer(intent);
                }
            } else if (intentAction.equals("closeoffer")) {
                BubbleNode ownerObject = owner.get();
                if (ownerObject != null) {
                    ownerObject.closeOffer(intent);
                }
            } else if (intentAction.equals("removenode")) {
                BubbleNode ownerObject = owner.get();
                if (ownerObject != null) {
                    ownerObject.removeNode(intent);
                }
            } else if (intentAction.equals("offerreleased")) {
                BubbleNode ownerObject = owner.get();
                if (ownerObject != null) {
                    ownerObject.offerReleased(intent);
                }
            }
        }
    }

    public void shutdown() {
        // One unregister call removes all four filters registered for this receiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
