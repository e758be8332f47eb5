// Stand-in for Minecraft's net.minecraft.network.protocol.PacketFlow (with NeoForge's isServerbound).
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public boolean isServerbound() {
        return this == SERVERBOUND;
    }

}
