package com.velteno.liboffers.gui.bubblegui.ui;

/**
 * The view the bubbles are drawn in (a host layout may supply one under the id
 * "VeltenoBubbleView")
 */
public interface BubbleView {
}
