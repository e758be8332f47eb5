// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal and translatable text; a translatable
// component's string is its key (no language is loaded).
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getString();

    static Component literal(String text) {
        return new Text(text, null, List.of());
    }

    static Component translatable(String key, Object... args) {
        return new Text(null, key, java.util.Arrays.asList(args));
    }

    record Text(String literal, String key, List<Object> args) implements Component {
        @Override
        public String getString() {
            return key == null ? literal : key;
        }

        @Override
        public String toString() {
            return getString();
        }
    }
}
