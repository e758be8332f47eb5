/*
 * Wires up the client side when the mod is constructed. It registers a config screen factory,
 * gives the tile bridge a callback into JmSnapshotApplier, and subscribes four classes to the game
 * event bus. A setup-event handler logs the current user name once client setup runs.
 */
package com.ellevan.client;

import com.ellevan.ElleVan;
import com.ellevan.client.apply.JmSnapshotApplier;
import com.ellevan.client.apply.PendingApplyQueue;
import com.ellevan.client.apply.RemoteRenderQueue;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.client.upload.SnapshotUploadQueue;
import com.ellevan.network.ClientTileBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client entry point: registers the config screen, the snapshot applier and the client-side queues.
 */
@Mod(value = "ellevan", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "ellevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ElleVanClientMod {

    public ElleVanClientMod(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ElleVanClientMod::createConfigScreen);
        // Incoming snapshots reach the bridge through this method reference; apply only filters
        // and queues them, and the decoding and rendering happen later on client ticks.
        ClientTileBridge.setApplier(JmSnapshotApplier::apply);
        // Registering a Class object on the event bus subscribes its static @SubscribeEvent
        // methods, such as PendingApplyQueue.onClientTick.
        NeoForge.EVENT_BUS.register(SnapshotUploadQueue.class);
        NeoForge.EVENT_BUS.register(ClientSync.class);
        NeoForge.EVENT_BUS.register(PendingApplyQueue.class);
        NeoForge.EVENT_BUS.register(RemoteRenderQueue.class);
    }

    /**
     * Opens an editor for the first COMMON config owned by ellevan.
     */
    private static Screen createConfigScreen(ModContainer container, Screen parent) {
        // Returns an editor for the first COMMON config whose mod id is exactly "ellevan". If
        // there is none, it falls back to the parent screen, so the caller still gets a non-null
        // Screen.
        for (ModConfig modConfig : ModConfigs.getConfigSet(ModConfig.Type.COMMON)) {
            if ("ellevan".equals(modConfig.getModId())) {
                return new ConfigurationScreen.ConfigurationSectionScreen(parent, ModConfig.Type.COMMON, modConfig,
                        Component.translatable("ellevan.configuration.title"));
            }
        }
        return parent;
    }

    /**
     * The class-level annotation registers this on the MOD bus, so it runs once at client setup
     * and not every tick.
     */
    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        ElleVan.LOGGER.info("ellevan client ready ({})", Minecraft.getInstance().getUser().getName());
    }
}
