// Stand-in for WaterFrames' me.srrapero720.waterframes.common.network.DataPacket: an edit a display screen sends.
package me.srrapero720.waterframes.common.network;

public interface DataPacket {
}
