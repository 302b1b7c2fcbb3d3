// Stand-in for Minecraft's PackSource (game not available here): where a pack comes from (built in, a world, the pack folder).
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> false;
    PackSource BUILT_IN = () -> true;

    boolean isBuiltIn();
}
