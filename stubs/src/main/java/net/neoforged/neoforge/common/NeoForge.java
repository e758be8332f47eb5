// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: the game event bus (a real bus from net.neoforged:bus
// that refuses mod-bus events). The stand-in loader swaps in a fresh bus for each load.
package net.neoforged.neoforge.common;

import java.util.function.Consumer;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    static {
        // The bus logs through log4j-api; with no log4j implementation here, use its simple console logger quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private static volatile IEventBus bus = newBus();
    public static final IEventBus EVENT_BUS = new IEventBus() {
        @Override public void register(Object target) { bus.register(target); }
        @Override public <T extends Event> void addListener(Consumer<T> l) { bus.addListener(l); }
        @Override public <T extends Event> void addListener(Class<T> c, Consumer<T> l) { bus.addListener(c, l); }
        @Override public <T extends Event> void addListener(EventPriority p, Consumer<T> l) { bus.addListener(p, l); }
        @Override public <T extends Event> void addListener(EventPriority p, Class<T> c, Consumer<T> l) { bus.addListener(p, c, l); }
        @Override public <T extends Event> void addListener(EventPriority p, boolean r, Consumer<T> l) { bus.addListener(p, r, l); }
        @Override public <T extends Event> void addListener(EventPriority p, boolean r, Class<T> c, Consumer<T> l) { bus.addListener(p, r, c, l); }
        @Override public <T extends Event> void addListener(boolean r, Consumer<T> l) { bus.addListener(r, l); }
        @Override public <T extends Event> void addListener(boolean r, Class<T> c, Consumer<T> l) { bus.addListener(r, c, l); }
        @Override public void unregister(Object target) { bus.unregister(target); }
        @Override public <T extends Event> T post(T event) { return bus.post(event); }
        @Override public <T extends Event> T post(EventPriority p, T event) { return bus.post(p, event); }
        @Override public void start() { bus.start(); }
    };

    private NeoForge() {}

    private static IEventBus newBus() {
        return BusBuilder.builder().classChecker(type -> {
            if (IModBusEvent.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(type + " is an IModBusEvent, so it only fires on a mod bus, not on NeoForge.EVENT_BUS");
            }
        }).build();
    }

    /** Drops every listener: the stand-in loader starts each load on a fresh game bus. */
    public static void resetEventBus() {
        bus = newBus();
    }
}
