// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's open connection; payloads
// it sends go to the consumer the host gave it.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Consumer<CustomPacketPayload> sender;

    public ClientPacketListener(Consumer<CustomPacketPayload> sender) {
        this.sender = sender;
    }

    public void send(CustomPacketPayload payload) {
        sender.accept(payload);
    }
}
