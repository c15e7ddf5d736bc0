package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

/**
 * A node that emits sprites from a point, over an area or along a perimeter
 */
public interface EmitterNode {

    enum EmitterType {
        ET_POINT, ET_AREA, ET_PERIMETER
    }
}
