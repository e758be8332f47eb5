// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: collects listeners
// the client runs on each resource reload.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Consumer<PreparableReloadListener> sink;

    public RegisterClientReloadListenersEvent(Consumer<PreparableReloadListener> sink) {
        this.sink = sink;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        sink.accept(listener);
    }
}
