// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: config values with defaults and ranges (comments
// and translation keys are taken, not kept). Values are readable once the spec is loaded (defaults, out-of-range values
// corrected); set() changes a value in place. No file is read or written.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Loads the config: values never set take their default; values outside their range are corrected to it. */
    public void load() {
        values.forEach(ConfigValue::correct);
        loaded = true;
    }

    public void unload() {
        loaded = false;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder comment(String... lines) {
            return this;
        }

        public Builder translation(String key) {
            return this;
        }

        /**
         * The path is dropped here, as in defineInRange; NeoForge stores each value under its
         * path.
         */
        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default of " + path + " is out of its range");
            return add(new IntValue(defaultValue, min, max));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Config value read before its config was loaded");
            return value;
        }

        public void set(T newValue) {
            value = newValue;
        }

        boolean valid(T v) {
            return v != null;
        }

        void correct() {
            if (!valid(value)) value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Integer v) {
            return v != null && v >= min && v <= max;
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }
}
