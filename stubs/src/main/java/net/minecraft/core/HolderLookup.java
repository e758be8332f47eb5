// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only the Provider type that save/load methods take.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
