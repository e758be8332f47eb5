// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: where a pack comes from.
package net.minecraft.server.packs.repository;

public enum PackSource {
    BUILT_IN
}
