// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: the client's packet listener type.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
