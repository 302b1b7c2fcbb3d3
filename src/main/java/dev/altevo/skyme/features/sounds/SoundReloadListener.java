/*
 * On each resource manager reload, tells the sound configuration to update its volumes; ID names
 * this listener under the mod's namespace.
 */
package dev.altevo.skyme.features.sounds;

import dev.altevo.skyme.SkyMe;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.jetbrains.annotations.NotNull;

public class SoundReloadListener implements ResourceManagerReloadListener {

    public static final Identifier ID = SkyMe.id("sound_manager_reload_listener");

    @Override
    public void onResourceManagerReload(@NotNull ResourceManager resourceManager) {
        SoundControl.getConfig().updateVolumes();
    }
}
