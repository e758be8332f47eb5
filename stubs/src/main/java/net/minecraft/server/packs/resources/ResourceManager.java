// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the loaded resources (none here).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
