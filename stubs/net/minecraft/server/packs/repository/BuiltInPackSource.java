// Stand-in for Minecraft's BuiltInPackSource (game not available here): offers the game's own packs (the vanilla resources).
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;

public abstract class BuiltInPackSource implements RepositorySource {
    private final PackType packType;
    private final VanillaPackResources vanillaPack;

    protected BuiltInPackSource(PackType packType, VanillaPackResources vanillaPack) {
        this.packType = packType;
        this.vanillaPack = vanillaPack;
    }

    public VanillaPackResources getVanillaPack() {
        return vanillaPack;
    }

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        // Only the vanilla pack is offered; the game's source also lists the bundled built-in
        // packs found beside it.
        Pack vanilla = Pack.readMetaAndCreate(vanillaPack.location(), new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(net.minecraft.server.packs.PackLocationInfo info) {
                return vanillaPack;
            }

            @Override
            public PackResources openFull(net.minecraft.server.packs.PackLocationInfo info, Pack.Metadata metadata) {
                return vanillaPack;
            }
        }, packType, new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
        onLoad.accept(vanilla);
    }
}
