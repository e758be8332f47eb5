/*
 * Offers the pack bundled under packs/warship_patch in this mod's own jar to whichever pack
 * repository the AddPackFindersEvent is building.
 */
package dev.jalvevan;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class PatchPacks {
    private PatchPacks() {}

    public static void register(AddPackFindersEvent event) {
        // The ID string equals AircraftPatch.ID, so the folder is looked up in this mod's own
        // file.
        Path root = ModList.get().getModFileById("immersive_aircraft_patch")
                .getFile().findResource("packs/warship_patch");
        var info = new PackLocationInfo("immersive_aircraft_patch:warship_patch",
                Component.literal("Warship cabin patch"), PackSource.BUILT_IN, Optional.empty());
        // The selection config marks the pack required, placed at the top and fixed there, so it
        // cannot be turned off and its files take precedence over packs below it.
        Pack pack = Pack.readMetaAndCreate(info, new PathPackResources.PathResourcesSupplier(root), event.getPackType(),
                new PackSelectionConfig(true, Pack.Position.TOP, true));
        // readMetaAndCreate yields null when the folder's pack metadata cannot be read for this
        // pack type; throwing stops loading instead of going on without the patch.
        if (pack == null) {
            throw new IllegalStateException("Cannot read bundled warship pack for " + event.getPackType());
        }
        event.addRepositorySource(consumer -> consumer.accept(pack));
    }
}
