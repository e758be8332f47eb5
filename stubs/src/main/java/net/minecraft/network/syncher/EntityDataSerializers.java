// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: the value types entities sync.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
