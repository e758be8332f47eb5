// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen: only the section screen that edits
// one ModConfig (no widgets).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;

public final class ConfigurationScreen {
    private ConfigurationScreen() {}

    public static class ConfigurationSectionScreen extends Screen {
        public final Screen lastScreen;
        public final ModConfig.Type type;
        public final ModConfig modConfig;

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
            super(title);
            this.lastScreen = parent;
            this.type = type;
            this.modConfig = modConfig;
        }
    }
}
