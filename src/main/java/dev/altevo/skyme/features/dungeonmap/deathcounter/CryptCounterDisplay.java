/*
 * Draws a dungeon HUD entry made of a zombie-head item followed by the crypt count over a fixed
 * target of five, with the count tinted by progress toward that target. isEnabled reads the config
 * toggle, while shouldRender requires being on Skyblock with features active and inside a dungeon.
 * width and render build the same text, so the measured size matches what is drawn.
 */
package dev.altevo.skyme.features.dungeonmap.deathcounter;

import dev.altevo.skyme.config.DungeonMapConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeonmap.secrets.SecretsDisplay;
import dev.altevo.skyme.features.dungeons.score.DungeonScore;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public final class CryptCounterDisplay extends HudElement {
    public static final String ID = "dungeonmap_crypt_counter";
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Built on the first render and then reused by every instance, since the field is static.
     */
    private static @Nullable ItemStack icon;
    private static final int CRYPTS_NEEDED = 5;

    public CryptCounterDisplay() {
        super(ID, Component.translatable("skyme.dungeonmap.hud.cryptCounter"));
    }

    private static DungeonMapConfig.CryptCounter config() {
        return SkyMeConfigManager.get().dungeonMap.cryptCounter;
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

    private static Component text(boolean preview) {
        // Preview mode shows a fixed 3, giving a progress fraction of 3 / 5 = 0.6. The cast to
        // float stops integer division from turning that fraction into 0.
        int count = preview ? 3 : DungeonScore.currentCrypts();
        return Component.literal(String.valueOf(count))
            .withColor(SecretsDisplay.progressColor(count / (float) CRYPTS_NEEDED))
            .append(Component.literal("/" + CRYPTS_NEEDED).withColor(-1));
    }

    @Override
    public int width(boolean preview) {
        // The 18 is the same x offset that render uses for the text: 16 pixels of icon plus a 2
        // pixel gap.
        return CLIENT.font.width(text(preview)) + 18;
    }

    @Override
    public int height(boolean preview) {
        return 16;
    }

    @Override
    public void render(GuiGraphicsExtractor extractor, boolean preview, float partialTick) {
        if (icon == null) icon = new ItemStack(Items.ZOMBIE_HEAD);
        extractor.item(icon, 0, 0);
        extractor.text(CLIENT.font, text(preview), 18, 4, -1);
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int elementScale) {
        // A 1920 by 1080 screen gives x = 1920 * 0.028125 = 54, and defaultY gives 1080 *
        // 0.6574074 ≈ 710.
        return Math.round(screenWidth * 0.028125f);
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int elementScale) {
        return Math.round(screenHeight * 0.6574074f);
    }
}
