// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: the running dist, set by the stand-in loader.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
