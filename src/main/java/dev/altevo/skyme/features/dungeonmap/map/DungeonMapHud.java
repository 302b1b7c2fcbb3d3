/*
 * Registers the dungeon map as a square HUD element and hands all drawing to DungeonMapManager,
 * passing the preview flag along. Its visibility check also lets the manager reset its state when
 * the player is not in a dungeon.
 */
package dev.altevo.skyme.features.dungeonmap.map;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class DungeonMapHud extends HudElement {
    public static final String ID = "dungeonmap_map";
    public static final int SIZE = 66;

    public DungeonMapHud() {
        super(ID, Component.translatable("skyme.dungeonmap.hud.map"));
    }

    @Override
    public boolean isEnabled() {
        return SkyMeConfigManager.get().dungeonMap.map.enabled;
    }

    @Override
    public boolean shouldRender() {
        if (!SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive()) return false;
        // Runs each time the HUD asks whether to render. Unlike the counters, this returns true
        // outside dungeons too, as long as the player is on Skyblock with features active.
        DungeonMapManager.resetIfNotInDungeon();
        return true;
    }

    @Override
    public int width(boolean preview) {
        return SIZE;
    }

    @Override
    public int height(boolean preview) {
        return SIZE;
    }

    @Override
    public void render(GuiGraphicsExtractor extractor, boolean preview, float partialTick) {
        DungeonMapManager.drawDungeonsMap(extractor, preview);
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int elementScale) {
        return Math.round(screenWidth * 0.002004679f);
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int elementScale) {
        return Math.round(screenHeight * 0.024078086f);
    }

    @Override
    public float defaultScale() {
        // With SIZE 66, this default scale corresponds to about 66 * 1.8255 ≈ 120.5 per side.
        return 1.8255132f;
    }
}
