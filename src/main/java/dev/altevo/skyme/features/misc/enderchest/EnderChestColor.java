/*
 * Supplies an optional ender chest tint. The color method returns the configured color only while
 * no screen is open, Skyblock and its features are active, the option is enabled and ZealotColor's
 * location check passes, and returns null otherwise. Beside it sits a sprite id built from the
 * chest mapper.
 */
package dev.altevo.skyme.features.misc.enderchest;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.zealot.ZealotColor;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.sprite.SpriteId;

import org.jspecify.annotations.Nullable;

public final class EnderChestColor {
    public static final SpriteId BLANK_ENDER_CHEST_MATERIAL = Sheets.CHEST_MAPPER.apply(SkyMe.id("blankenderchest"));

    private EnderChestColor() {
    }

    private static MiscConfig.EnderChestColor config() {
        return SkyMeConfigManager.get().misc.enderChestColor;
    }

    public static @Nullable Integer getCustomEnderChestColor() {
        // Screen state is checked first, and config() is read only after the Skyblock checks pass.
        if (Minecraft.getInstance().gui.screen() == null && SkyblockState.isOnSkyblock()
            && SkyblockState.skyblockFeaturesActive() && config().enabled && ZealotColor.isOnZealotSpawnLocation()) {
            return config().color;
        }
        return null;
    }

}
