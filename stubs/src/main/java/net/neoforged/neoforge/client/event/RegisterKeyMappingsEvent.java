// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: collects the mods' key mappings.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Consumer<KeyMapping> sink;

    public RegisterKeyMappingsEvent(Consumer<KeyMapping> sink) {
        this.sink = sink;
    }

    public void register(KeyMapping mapping) {
        sink.accept(mapping);
    }
}
