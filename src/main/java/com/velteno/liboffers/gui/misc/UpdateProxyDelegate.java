package com.velteno.liboffers.gui.misc;

/**
 * Called by an UpdateProxy on each tick
 */
public interface UpdateProxyDelegate {

    void doUpdate();
}
