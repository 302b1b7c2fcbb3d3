// Stand-in for Minecraft's MultiPackResourceManager (game not available here): finds resources in a fixed list of packs, topmost first.
package net.minecraft.server.packs.resources;

import java.util.List;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager extends ReloadableResourceManager {
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        super(type);
        reload(packs);
    }
}
