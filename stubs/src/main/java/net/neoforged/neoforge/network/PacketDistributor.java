// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads over the client's connection
// or a server player's connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var connection = Minecraft.getInstance().getConnection();
        connection.send(payload);
        for (CustomPacketPayload p : payloads) connection.send(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Sends each payload separately; NeoForge wraps several into one bundle packet.
        player.connection.send(payload);
        for (CustomPacketPayload p : payloads) player.connection.send(p);
    }
}
