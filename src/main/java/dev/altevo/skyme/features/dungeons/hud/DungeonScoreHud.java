/*
 * Shows two lines, the score with its rank and the crypt count out of five, on a translucent black
 * panel at the left edge just above screen middle. It is enabled by the score config flag and
 * drawn only in dungeons once the run has started. Values come from DungeonScore, or are fixed
 * sample values in preview.
 */
package dev.altevo.skyme.features.dungeons.hud;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.score.DungeonScore;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Shows the running dungeon score with its rank, and the crypts done. */
public final class DungeonScoreHud extends HudElement {
    public static final String HUD_ID = "dungeon_score";

    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final int PADDING = 3;

    private DungeonScoreHud() {
        super(HUD_ID, Component.translatable("skyme.hud.dungeonScore"));
    }

    public static void init() {
        HudManager.register(new DungeonScoreHud());
    }

    /** S+ from 300, S from 270, A from 230, B from 160, C from 100, else D. */
    static String rank(int score) {
        if (score >= 300) return "§6S+";
        if (score >= 270) return "§6S";
        if (score >= 230) return "§aA";
        if (score >= 160) return "§bB";
        if (score >= 100) return "§9C";
        return "§cD";
    }

    private static List<String> lines(boolean preview) {
        // Preview uses fixed values, a score of 302 and 5 crypts, which give S+ and a green count.
        int score = preview ? 302 : DungeonScore.getScore();
        int crypts = preview ? 5 : DungeonScore.currentCrypts();
        // The crypt count is green from 5 and red below. It is not capped, so 6 crypts read 6/5.
        return List.of("§7Score: §f" + score + " " + rank(score), "§7Crypts: " + (crypts >= 5 ? "§a" : "§c") + crypts + "§7/5");
    }

    @Override
    public boolean isEnabled() {
        return DungeonsUtil.config().dungeonScore.enableScoreHUD;
    }

    @Override
    public boolean shouldRender() {
        return DungeonsUtil.isInDungeons() && DungeonScore.isDungeonStarted();
    }

    @Override
    public int width(boolean preview) {
        int width = 0;
        for (String line : lines(preview)) width = Math.max(width, CLIENT.font.width(line));
        return width + 2 * PADDING;
    }

    @Override
    public int height(boolean preview) {
        // Two lines give 2 × 10 + 6 = 26 pixels.
        return lines(preview).size() * 10 + 2 * PADDING;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
        // The background covers the whole element; its 0x90 alpha makes it translucent.
        graphics.fill(0, 0, width(preview), height(preview), 0x90000000);
        int y = PADDING;
        for (String line : lines(preview)) {
            graphics.text(CLIENT.font, Component.literal(line), PADDING, y, 0xFFFFFFFF);
            y += 10;
        }
    }

    @Override
    public int defaultX(int screenW, int screenH, int width) {
        return 4;
    }

    @Override
    public int defaultY(int screenW, int screenH, int height) {
        // Puts the bottom edge 4 pixels above screen middle, while DungeonSplitsHud starts 4
        // pixels below it.
        return screenH / 2 - height - 4;
    }
}
