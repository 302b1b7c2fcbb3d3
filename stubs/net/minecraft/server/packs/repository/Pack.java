// Stand-in for Minecraft's Pack (game not available here): a pack offered in the pack list: where it is, how to open it, where it sits.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selectionConfig) {
        // The pack is never opened here to read its metadata, and the description is just the
        // title; the game reads the pack's metadata file and gives null when it is missing or
        // unreadable.
        return new Pack(location, resources, new Metadata(location.title()), selectionConfig);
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

    public boolean isRequired() {
        return selectionConfig.required();
    }

    public Position getDefaultPosition() {
        return selectionConfig.defaultPosition();
    }

    public Metadata metadata() {
        return metadata;
    }

    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    public record Metadata(Component description) {
    }

    public enum Position { TOP, BOTTOM }
}
