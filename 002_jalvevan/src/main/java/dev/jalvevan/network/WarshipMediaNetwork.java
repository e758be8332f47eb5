/*
 * Defines the payloads and their registration for syncing warship media between client and server.
 * Clients send Request, Edit, Control and Upstream, and each is handled on the main thread by the
 * matching WarshipMedia method with the sending player. The server sends State, Downstream and
 * Remove, which go to a Receiver installed through installClient. Every payload starts with an
 * Address naming the entity by dimension, numeric id, UUID and a generation. Each record's buffer
 * constructor reads fields in the same order its write method writes them, and client-bound
 * packets are dropped when no receiver is installed or the dimension differs from the player's.
 */
package dev.jalvevan.network;

import dev.jalvevan.media.WarshipMedia;
import dev.jalvevan.media.WarshipMediaState;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class WarshipMediaNetwork {
    /**
     * Cap on the raw sync byte arrays in both directions. readByteArray rejects longer arrays
     * while decoding, and sendSync does not send larger ones.
     */
    public static final int MAX_SYNC_BYTES = 64;

    private WarshipMediaNetwork() {}

    /**
     * Carries both the entity's numeric id and its UUID, plus a generation chosen by the sender.
     */
    public record Address(ResourceLocation dimension, int entityId, UUID entityUuid, long generation) {
        /**
         * Reads dimension, id, UUID and generation in exactly the order write emits them. Changing
         * one side without the other corrupts every payload, since each payload begins with this
         * address.
         */
        public Address(FriendlyByteBuf buf) {
            this(buf.readResourceLocation(), buf.readVarInt(), buf.readUUID(), buf.readLong());
        }

        void write(FriendlyByteBuf buf) {
            buf.writeResourceLocation(this.dimension);
            buf.writeVarInt(this.entityId);
            buf.writeUUID(this.entityUuid);
            buf.writeLong(this.generation);
        }

        /**
         * Takes dimension, id and UUID from the entity as it is now. Only the generation comes
         * from the caller.
         */
        public static Address of(Entity entity, long generation) {
            return new Address(entity.level().dimension().location(), entity.getId(), entity.getUUID(), generation);
        }
    }

    /**
     * The editor flag tells requestEditor apart from requestState; both otherwise send the same
     * address with generation 0.
     */
    public record Request(Address address, boolean editor) implements CustomPacketPayload {
        public static final Type<Request> TYPE = payloadType("media_request");
        /**
         * ofMember uses the record's write method as encoder and its buffer constructor as
         * decoder. Every payload below follows the same pattern.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.ofMember((value, buf) -> value.write(buf), buf -> new Request(buf));

        public Request(FriendlyByteBuf buf) { this(new Address(buf), buf.readBoolean()); }
        void write(FriendlyByteBuf buf) { this.address.write(buf); buf.writeBoolean(this.editor); }
        @Override public Type<Request> type() { return TYPE; }
    }

    /**
     * Carries a revision alongside the full state, so the server receives the whole
     * WarshipMediaState on each edit, not a diff.
     */
    public record Edit(Address address, long revision, WarshipMediaState state) implements CustomPacketPayload {
        public static final Type<Edit> TYPE = payloadType("media_edit");
        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = StreamCodec.ofMember((value, buf) -> value.write(buf), buf -> new Edit(buf));

        public Edit(FriendlyByteBuf buf) { this(new Address(buf), buf.readLong(), WarshipMediaState.read(buf)); }
        void write(FriendlyByteBuf buf) { this.address.write(buf); buf.writeLong(this.revision); this.state.write(buf); }
        @Override public Type<Edit> type() { return TYPE; }
    }

    /**
     * The operation is written with writeEnum, which encodes the constant's ordinal. Reordering
     * the constants in WarshipMediaState.Control therefore changes what an already-encoded number
     * means.
     */
    public record Control(Address address, WarshipMediaState.Control operation, long value) implements CustomPacketPayload {
        public static final Type<Control> TYPE = payloadType("media_control");
        public static final StreamCodec<RegistryFriendlyByteBuf, Control> CODEC = StreamCodec.ofMember((value, buf) -> value.write(buf), buf -> new Control(buf));

        public Control(FriendlyByteBuf buf) { this(new Address(buf), buf.readEnum(WarshipMediaState.Control.class), buf.readLong()); }
        void write(FriendlyByteBuf buf) { this.address.write(buf); buf.writeEnum(this.operation); buf.writeLong(this.value); }
        @Override public Type<Control> type() { return TYPE; }
    }

    /**
     * Opaque sync bytes from the client. Decoding fails if the array is longer than
     * MAX_SYNC_BYTES.
     */
    public record Upstream(Address address, byte[] bytes) implements CustomPacketPayload {
        public static final Type<Upstream> TYPE = payloadType("media_upstream");
        public static final StreamCodec<RegistryFriendlyByteBuf, Upstream> CODEC = StreamCodec.ofMember((value, buf) -> value.write(buf), buf -> new Upstream(buf));

        public Upstream(FriendlyByteBuf buf) { this(new Address(buf), buf.readByteArray(MAX_SYNC_BYTES)); }
        void write(FriendlyByteBuf buf) { this.address.write(buf); buf.writeByteArray(this.bytes); }
        @Override public Type<Upstream> type() { return TYPE; }
    }

    /**
     * Same layout as Edit, with the editor flag appended last.
     */
    public record State(Address address, long revision, WarshipMediaState state, boolean editor) implements CustomPacketPayload {
        public static final Type<State> TYPE = payloadType("media_state");
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.ofMember((value, buf) -> value.write(buf), buf -> new State(buf));

        public State(FriendlyByteBuf buf) { this(new Address(buf), buf.readLong(), WarshipMediaState.read(buf), buf.readBoolean()); }
        void write(FriendlyByteBuf buf) { this.address.write(buf); buf.writeLong(this.revision); this.state.write(buf); buf.writeBoolean(this.editor); }
        @Override public Type<State> type() { return TYPE; }
    }

    /**
     * Server-to-client sync bytes, with the same MAX_SYNC_BYTES limit on decoding as Upstream.
     */
    public record Downstream(Address address, byte[] bytes) implements CustomPacketPayload {
        public static final Type<Downstream> TYPE = payloadType("media_downstream");
        public static final StreamCodec<RegistryFriendlyByteBuf, Downstream> CODEC = StreamCodec.ofMember((value, buf) -> value.write(buf), buf -> new Downstream(buf));

        public Downstream(FriendlyByteBuf buf) { this(new Address(buf), buf.readByteArray(MAX_SYNC_BYTES)); }
        void write(FriendlyByteBuf buf) { this.address.write(buf); buf.writeByteArray(this.bytes); }
        @Override public Type<Downstream> type() { return TYPE; }
    }

    public record Remove(Address address) implements CustomPacketPayload {
        public static final Type<Remove> TYPE = payloadType("media_remove");
        public static final StreamCodec<RegistryFriendlyByteBuf, Remove> CODEC = StreamCodec.ofMember((value, buf) -> value.write(buf), buf -> new Remove(buf));

        public Remove(FriendlyByteBuf buf) { this(new Address(buf)); }
        void write(FriendlyByteBuf buf) { this.address.write(buf); }
        @Override public Type<Remove> type() { return TYPE; }
    }

    /**
     * Stays null until installClient is called. Each client-bound handler checks for null before
     * use.
     */
    private static Receiver receiver;

    public static void installClient(Receiver value) { receiver = value; }

    /**
     * All payload types share the immersive_aircraft_patch namespace, so each name passed here
     * must be distinct.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("immersive_aircraft_patch", name));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // All seven payloads are registered under version "1" of this registrar.
        PayloadRegistrar r = event.registrar("1");
        // enqueueWork runs the handler on the main thread rather than the network thread. The cast
        // holds because playToServer handlers only receive packets a player sent to the server.
        r.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> context.enqueueWork(() -> WarshipMedia.request((ServerPlayer)context.player(), packet)));
        r.playToServer(Edit.TYPE, Edit.CODEC, (packet, context) -> context.enqueueWork(() -> WarshipMedia.edit((ServerPlayer)context.player(), packet)));
        r.playToServer(Control.TYPE, Control.CODEC, (packet, context) -> context.enqueueWork(() -> WarshipMedia.control((ServerPlayer)context.player(), packet)));
        r.playToServer(Upstream.TYPE, Upstream.CODEC, (packet, context) -> context.enqueueWork(() -> WarshipMedia.upstream((ServerPlayer)context.player(), packet)));
        // Client packets are only applied when they address the player's current dimension.
        r.playToClient(State.TYPE, State.CODEC, (packet, context) -> context.enqueueWork(() -> { if (receiver != null && context.player().level().dimension().location().equals(packet.address.dimension)) receiver.state(packet.address.entityId, packet.address.entityUuid, packet.address.generation, packet.revision, packet.state, packet.editor); }));
        // Same receiver and dimension guard as State. The address is unpacked into plain fields,
        // so Receiver never sees the payload records.
        r.playToClient(Downstream.TYPE, Downstream.CODEC, (packet, context) -> context.enqueueWork(() -> { if (receiver != null && context.player().level().dimension().location().equals(packet.address.dimension)) receiver.sync(packet.address.entityId, packet.address.entityUuid, packet.address.generation, packet.bytes); }));
        r.playToClient(Remove.TYPE, Remove.CODEC, (packet, context) -> context.enqueueWork(() -> { if (receiver != null && context.player().level().dimension().location().equals(packet.address.dimension)) receiver.remove(packet.address.entityId, packet.address.entityUuid, packet.address.generation); }));
    }

    /**
     * Requests always carry generation 0. Only edits, controls and sync bytes pass a generation
     * supplied by the caller.
     */
    public static void requestEditor(Entity entity) { PacketDistributor.sendToServer(new Request(Address.of(entity, 0L), true)); }
    public static void requestState(Entity entity) { PacketDistributor.sendToServer(new Request(Address.of(entity, 0L), false)); }
    public static void submitState(Entity entity, long generation, long revision, WarshipMediaState state) { PacketDistributor.sendToServer(new Edit(Address.of(entity, generation), revision, state)); }
    public static void control(Entity entity, long generation, WarshipMediaState.Control operation, long value) { PacketDistributor.sendToServer(new Control(Address.of(entity, generation), operation, value)); }
    /**
     * An array over MAX_SYNC_BYTES is dropped without sending and without an error. Sending a
     * clone means later changes the caller makes to the array do not reach the queued payload.
     */
    public static void sendSync(Entity entity, long generation, byte[] bytes) { if (bytes.length <= MAX_SYNC_BYTES) PacketDistributor.sendToServer(new Upstream(Address.of(entity, generation), bytes.clone())); }
    public static void send(ServerPlayer player, CustomPacketPayload packet) { PacketDistributor.sendToPlayer(player, packet); }

    /**
     * Client-side callbacks for the three server-to-client payloads. Each receives the address
     * already unpacked and runs only for packets addressed to the player's current dimension.
     */
    public interface Receiver {
        void state(int entityId, UUID entityUuid, long generation, long revision, WarshipMediaState state, boolean editor);
        void sync(int entityId, UUID entityUuid, long generation, byte[] bytes);
        void remove(int entityId, UUID entityUuid, long generation);
    }
}
