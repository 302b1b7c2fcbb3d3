/*
 * Shows a dungeon HUD entry with a 16 pixel texture and the death count read from
 * SbaDungeonManager, with the text colour set by how many deaths there are. Unlike the crypt
 * counter, preview mode does not substitute a sample value, so width and render both use the live
 * count. Each call reads the count again, so size and colour follow whatever the manager reports
 * at that moment.
 */
package dev.altevo.skyme.features.dungeonmap.deathcounter;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonMapConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class DeathCounterDisplay extends HudElement {
    public static final String ID = "dungeonmap_death_counter";
    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final Identifier MORT_ICON = SkyMe.id("textures/gui/dungeonmap/mort.png");

    public DeathCounterDisplay() {
        super(ID, Component.translatable("skyme.dungeonmap.hud.deathCounter"));
    }

    private static DungeonMapConfig.DeathCounter config() {
        return SkyMeConfigManager.get().dungeonMap.deathCounter;
    }

    @Override
    public boolean isEnabled() {
        return config().enabled;
    }

    @Override
    public boolean shouldRender() {
        return SkyblockState.isOnSkyblock()
            && SkyblockState.skyblockFeaturesActive()
            && SkyblockState.isInDungeon();
    }

    private static Component text() {
        return Component.literal(Integer.toString(SbaDungeonManager.getDeathCount()));
    }

    /**
     * Maps the count to one of four opaque ARGB colours: zero or below, exactly one, exactly two,
     * and three or more, which all share the last colour. It is package-private, so other classes
     * in this package can call it.
     */
    static int deathColour(int deathCount) {
        if (deathCount <= 0) return 0xFF55FF55;
        if (deathCount == 1) return 0xFFFFFF55;
        if (deathCount == 2) return 0xFFFFAA00;
        return 0xFFFF5555;
    }

    @Override
    public int width(boolean preview) {
        return CLIENT.font.width(text()) + 18;
    }

    @Override
    public int height(boolean preview) {
        return 16;
    }

    @Override
    public void render(GuiGraphicsExtractor extractor, boolean preview, float partialTick) {
        // Draws the whole 16 by 16 texture at the element origin, matching the 16 pixel height
        // that height reports.
        extractor.blit(RenderPipelines.GUI_TEXTURED, MORT_ICON, 0, 0, 0.0f, 0.0f, 16, 16, 16, 16);
        extractor.text(CLIENT.font, text(), 18, 4, deathColour(SbaDungeonManager.getDeathCount()));
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int elementScale) {
        // On a 1920 by 1080 screen these place the element at x = 2 and y ≈ 1080 * 0.65694463 ≈
        // 710.
        return Math.round(screenWidth * 0.0010416667f);
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int elementScale) {
        return Math.round(screenHeight * 0.65694463f);
    }
}
