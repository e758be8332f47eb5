// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: a pack whose pack.mcmeta was read, with its
// description and selection (required, position, fixed).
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
    private final ResourcesSupplier resources;
    private final Component description;
    private final PackSelectionConfig selectionConfig;

    private Pack(PackLocationInfo location, ResourcesSupplier resources, Component description, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.description = description;
        this.selectionConfig = selectionConfig;
    }

    /** Null when the pack has no readable pack.mcmeta with a "pack" section. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selectionConfig) {
        try (PackResources open = resources.openPrimary(location); InputStream in = open.getRootResource("pack.mcmeta")) {
            if (in == null) return null;
            JsonObject pack = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            if (pack == null) return null;
            JsonElement d = pack.get("description");
            Component description = d == null ? Component.literal("")
                    : d.isJsonPrimitive() ? Component.literal(d.getAsString())
                    : d.getAsJsonObject().has("translate") ? Component.translatable(d.getAsJsonObject().get("translate").getAsString())
                    : Component.literal(d.getAsJsonObject().has("text") ? d.getAsJsonObject().get("text").getAsString() : "");
            return new Pack(location, resources, description, selectionConfig);
        } catch (Exception e) {
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    public PackLocationInfo location() {
        return location;
    }

    public Component getTitle() {
        return location.title();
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
        TOP, BOTTOM
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }
}
