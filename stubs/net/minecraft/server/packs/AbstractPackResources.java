// Stand-in for Minecraft's AbstractPackResources (game not available here): base of a resource pack that knows where it comes from.
package net.minecraft.server.packs;

public abstract class AbstractPackResources implements PackResources {
    private final PackLocationInfo location;

    protected AbstractPackResources(PackLocationInfo location) {
        this.location = location;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }
}
