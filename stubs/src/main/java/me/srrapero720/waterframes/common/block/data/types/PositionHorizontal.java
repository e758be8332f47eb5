// Stand-in for WaterFrames' me.srrapero720.waterframes.common.block.data.types.PositionHorizontal: only the type is used.
package me.srrapero720.waterframes.common.block.data.types;

public enum PositionHorizontal {
}
