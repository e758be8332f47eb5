// Stand-in for the network connection of a server player who has no client in this JVM: payloads the server sends to
// the player are decoded as a client would and kept here for a test to read; the test may send payloads as the player.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class Connection {
    private final Host host;
    private final ServerPlayer player;
    private final List<CustomPacketPayload> received = new ArrayList<>();

    Connection(Host host, ServerPlayer player) {
        this.host = host;
        this.player = player;
    }

    void receive(CustomPacketPayload payload) {
        received.add(host.network().transfer(payload, PacketFlow.CLIENTBOUND));
    }

    /** The payloads of this type received so far, oldest first. */
    public <T> List<T> received(Class<T> type) {
        return received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public void clear() {
        received.clear();
    }

    /** Sends a payload to the server as this player; the server's handler runs now, its enqueued work next server tick. */
    public void sendToServer(CustomPacketPayload payload) {
        host.network().deliver(payload, PacketFlow.SERVERBOUND, player, host.server()::execute);
    }
}
