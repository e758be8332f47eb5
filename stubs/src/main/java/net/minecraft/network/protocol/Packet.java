// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a vanilla packet for a listener type (unused here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
