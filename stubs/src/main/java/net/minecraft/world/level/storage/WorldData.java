// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: the saved world's settings (its level name).
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
