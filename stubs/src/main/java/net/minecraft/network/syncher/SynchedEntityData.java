// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values; the host copies
// dirty values from a server entity to its client copy.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();
    private final Map<Integer, Object> values;
    private final Map<Integer, Object> dirty = new LinkedHashMap<>();

    private SynchedEntityData(Map<Integer, Object> values) {
        this.values = values;
    }

    /** Ids count up per class, continuing from the superclass's ids. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = NEXT_IDS.getOrDefault(owner, -1);
        if (id < 0) {
            for (Class<?> c = owner.getSuperclass(); c != null && id < 0; c = c.getSuperclass()) {
                id = NEXT_IDS.getOrDefault(c, -1);
            }
            id = Math.max(id, 0);
        }
        // Ids have no cap here; Minecraft's defineId throws once an id passes 254.
        NEXT_IDS.put(owner, id + 1);
        return new EntityDataAccessor<>(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown synced data id " + key.id());
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown synced data id " + key.id());
        // The change is only recorded; unlike Minecraft, the owner is not told through
        // onSyncedDataUpdated.
        if (!java.util.Objects.equals(values.put(key.id(), value), value)) dirty.put(key.id(), value);
    }

    /** The values changed since the last call, by id. */
    public Map<Integer, Object> packDirty() {
        // Gives an empty map when nothing changed, where Minecraft's packDirty returns null.
        Map<Integer, Object> out = new LinkedHashMap<>(dirty);
        dirty.clear();
        return out;
    }

    /** All values by id, for a new client copy. */
    public Map<Integer, Object> packAll() {
        return new LinkedHashMap<>(values);
    }

    public void assignValues(Map<Integer, Object> changed) {
        changed.forEach((id, value) -> {
            if (values.containsKey(id)) values.put(id, value);
        });
    }

    public static class Builder {
        private final Map<Integer, Object> values = new LinkedHashMap<>();

        public Builder(Object owner) {
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.put(key.id(), value) != null) throw new IllegalArgumentException("Synced data id " + key.id() + " defined twice");
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values);
        }
    }
}
