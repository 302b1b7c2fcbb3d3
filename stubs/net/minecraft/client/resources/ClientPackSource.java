// Stand-in for the game's client pack source (game not available here): offers the built-in client resources (the class path), then the mod's UI pack, as its UiPackBuiltInPackSourceMixin makes the game do.
package net.minecraft.client.resources;

import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.Pack;

public class ClientPackSource extends BuiltInPackSource {
    public ClientPackSource() {
        super(PackType.CLIENT_RESOURCES, new VanillaPackResources());
    }

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        super.loadPacks(onLoad);
        // The launcher applies no mixins; this one's addition (the mod's UI pack after the built-in ones) is made here.
        onLoad.accept(dev.altevo.skyme.ui.SkyMeUiPack.create(getVanillaPack()));
    }
}
