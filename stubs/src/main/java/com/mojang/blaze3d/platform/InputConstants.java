// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: input types and keys, no device.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int value) {
            return new Key(value);
        }
    }

    public record Key(int value) {}
}
