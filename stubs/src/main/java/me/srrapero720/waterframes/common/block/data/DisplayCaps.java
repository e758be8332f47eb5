// Stand-in for WaterFrames' me.srrapero720.waterframes.common.block.data.DisplayCaps: the capabilities of a display kind.
package me.srrapero720.waterframes.common.block.data;

public final class DisplayCaps {
    public static final DisplayCaps TV_BOX = new DisplayCaps();

    private DisplayCaps() {}
}
