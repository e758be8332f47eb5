// Stand-in for Minecraft's net.minecraft.core.Direction: a block face (only the two the mods name).
package net.minecraft.core;

public enum Direction {
    DOWN, NORTH
}
