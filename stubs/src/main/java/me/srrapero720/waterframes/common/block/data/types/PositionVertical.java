// Stand-in for WaterFrames' me.srrapero720.waterframes.common.block.data.types.PositionVertical: only the type is used.
package me.srrapero720.waterframes.common.block.data.types;

public enum PositionVertical {
}
