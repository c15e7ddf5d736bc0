package com.velteno.liboffers.gui.renderer;

/**
 * Told by a view controller once its cleanup has finished
 */
public interface ViewControllerDelegate {

    void onViewControllerCleanupComplete();
}
