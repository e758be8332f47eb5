// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a server player's connection;
// payloads sent to the player go to the consumer the host gave it.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerGamePacketListenerImpl {
    private final Consumer<CustomPacketPayload> sender;

    public ServerGamePacketListenerImpl(Consumer<CustomPacketPayload> sender) {
        this.sender = sender;
    }

    public void send(CustomPacketPayload payload) {
        sender.accept(payload);
    }
}
