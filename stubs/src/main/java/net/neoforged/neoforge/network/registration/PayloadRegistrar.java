// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: registers payload types with
// their codec, handler, direction and protocol version.
package net.neoforged.neoforge.network.registration;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Only hands each Registration to the sink, unchecked; NeoForge's registrar throws on a payload
 * type registered twice.
 */
public class PayloadRegistrar {
    private final String version;
    private final Consumer<Registration<?>> sink;

    public PayloadRegistrar(String version, Consumer<Registration<?>> sink) {
        this.version = version;
        this.sink = sink;
    }

    public PayloadRegistrar versioned(String newVersion) {
        return new PayloadRegistrar(newVersion, sink);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        sink.accept(new Registration<>(type, codec, handler, version, true, false));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        sink.accept(new Registration<>(type, codec, handler, version, false, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        sink.accept(new Registration<>(type, codec, handler, version, true, true));
        return this;
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean toServer, boolean toClient) {
    }
}
