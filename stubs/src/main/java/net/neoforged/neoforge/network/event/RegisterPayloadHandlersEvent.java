// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: hands out registrars; the
// argument of registrar(...) is the protocol version.
package net.neoforged.neoforge.network.event;

import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final Consumer<PayloadRegistrar.Registration<?>> sink;

    public RegisterPayloadHandlersEvent(Consumer<PayloadRegistrar.Registration<?>> sink) {
        this.sink = sink;
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, sink);
    }
}
