// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: the receiving side of a payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player on the server, the client's own player on the client. */
    Player player();

    PacketFlow flow();

    /** Runs the work on the receiving side's main thread, at its next tick. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
