// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: config entries with path, default, range, comment
// and translation key. Values are readable once the spec is loaded (defaults, out-of-range values corrected); set()
// changes a value in place. No file is read or written.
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

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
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
        private String comment = "";
        private String translation;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment, translation));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            IntValue value = new IntValue(path, defaultValue, comment, translation, min, max);
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default of " + path + " is out of its range");
            return add(value);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            translation = null;
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final String translationKey;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(String path, T defaultValue, String comment, String translationKey) {
            this.path = List.of(path.split("\\."));
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.translationKey = translationKey;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }

        public void set(T newValue) {
            value = newValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        boolean valid(T v) {
            return v != null;
        }

        void correct() {
            if (!valid(value)) value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(String path, boolean defaultValue, String comment, String translationKey) {
            super(path, defaultValue, comment, translationKey);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, String comment, String translationKey, int min, int max) {
            super(path, defaultValue, comment, translationKey);
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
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
