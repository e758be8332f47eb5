// Stand-in for WaterFrames' me.srrapero720.waterframes.common.network.packets.DataSyncPacket: a patch of a display's data
// (keys url, active).
package me.srrapero720.waterframes.common.network.packets;

import me.srrapero720.waterframes.common.network.DataPacket;

import net.minecraft.nbt.CompoundTag;

public record DataSyncPacket(CompoundTag nbt) implements DataPacket {
}
