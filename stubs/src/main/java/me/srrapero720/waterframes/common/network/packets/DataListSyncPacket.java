// Stand-in for WaterFrames' me.srrapero720.waterframes.common.network.packets.DataListSyncPacket: a display's new playlist
// (uri_list as DisplayData.composePlaylist writes it, uri_index).
package me.srrapero720.waterframes.common.network.packets;

import me.srrapero720.waterframes.common.network.DataPacket;

import net.minecraft.nbt.CompoundTag;

public record DataListSyncPacket(CompoundTag nbt) implements DataPacket {
}
