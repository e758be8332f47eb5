// Stand-in for Minecraft's net.minecraft.server.packs.repository.KnownPack: a pack both sides know by id and version
// (only the type: no pack here is one).
package net.minecraft.server.packs.repository;

public final class KnownPack {
}
