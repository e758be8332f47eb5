// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: a pack whose pack.mcmeta was read, with its
// description (a plain string; no text components) and selection (required, position, fixed).
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

public class Pack {
    private final PackLocationInfo location;
    private final Component description;
    private final PackSelectionConfig selectionConfig;

    private Pack(PackLocationInfo location, Component description, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.description = description;
        this.selectionConfig = selectionConfig;
    }

    /** Null when the pack has no readable pack.mcmeta with a "pack" section. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selectionConfig) {
        // The pack type is ignored and no pack format or version check is made, as the game does.
        // Any failure gives null without being logged.
        try (PackResources open = resources.openPrimary(location); InputStream in = open.getRootResource("pack.mcmeta")) {
            if (in == null) return null;
            JsonObject pack = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            if (pack == null) return null;
            JsonElement d = pack.get("description");
            return new Pack(location, Component.literal(d != null && d.isJsonPrimitive() ? d.getAsString() : ""), selectionConfig);
        } catch (Exception e) {
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    public Component getDescription() {
        return description;
    }

    public boolean isRequired() {
        return selectionConfig.required();
    }

    public Position getDefaultPosition() {
        return selectionConfig.defaultPosition();
    }

    public boolean isFixedPosition() {
        return selectionConfig.fixedPosition();
    }

    public enum Position {
        /**
         * Only TOP exists here; the game also has BOTTOM.
         */
        TOP
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }
}
