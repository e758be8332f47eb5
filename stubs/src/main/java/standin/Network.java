// Stand-in for NeoForge's payload networking: keeps each registered payload type with its codec, handler, direction
// and version; a sent payload is encoded with its codec into a RegistryFriendlyByteBuf and decoded again, as the other
// side would, and handed to that side's handler with an IPayloadContext whose enqueueWork runs at that side's next tick.
package standin;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

public final class Network {
    private final Map<ResourceLocation, Registration<?>> payloads = new LinkedHashMap<>();

    void register(Registration<?> registration) {
        if (payloads.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Duplicate payload registration for " + registration.type().id());
        }
    }

    /** Every registered payload type, in registration order. */
    public Map<ResourceLocation, Registration<?>> registrations() {
        return payloads;
    }

    /** The payload as the receiving side decodes it; refused if its type is not registered for that direction. */
    @SuppressWarnings("unchecked")
    <T extends CustomPacketPayload> T transfer(T payload, PacketFlow flow) {
        Registration<?> r = payloads.get(payload.type().id());
        if (r == null || !(flow.isServerbound() ? r.toServer() : r.toClient())) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the " + (flow.isServerbound() ? "server" : "client"));
        }
        var codec = (StreamCodec<RegistryFriendlyByteBuf, T>) r.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        try {
            codec.encode(buf, payload);
            T decoded = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    /** Transfers the payload and runs the receiving side's handler; mainThread queues work for that side's next tick. */
    @SuppressWarnings("unchecked")
    <T extends CustomPacketPayload> void deliver(T payload, PacketFlow flow, Player receiverSidePlayer, Consumer<Runnable> mainThread) {
        T decoded = transfer(payload, flow);
        ((IPayloadHandler<T>) payloads.get(payload.type().id()).handler()).handle(decoded, new Context(receiverSidePlayer, flow, mainThread));
    }

    private record Context(Player player, PacketFlow flow, Consumer<Runnable> mainThread) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            mainThread.accept(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }
    }
}
