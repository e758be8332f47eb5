// Stand-in for WaterUI's me.srrapero720.waterui.format.UIEvents: a screen's named UI events and their handlers.
package me.srrapero720.waterui.format;

import java.util.HashMap;
import java.util.Map;

public final class UIEvents {
    private final Map<String, Handler> handlers = new HashMap<>();

    /** The handler of the event, or null. */
    public Handler event(String key) {
        return handlers.get(key);
    }

    public void event(String key, Handler handler) {
        handlers.put(key, handler);
    }

    @FunctionalInterface
    public interface Handler {
        void invoke(Object... args);
    }
}
