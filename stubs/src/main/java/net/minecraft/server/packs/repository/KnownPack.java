// Stand-in for Minecraft's net.minecraft.server.packs.repository.KnownPack: a pack both sides know by id and version.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
