/*
 * Draws a HUD box describing the current slayer quest. lines builds the colour-coded text, either
 * a fixed sample for the preview or from SlayerManager's quest. width, height and render each call
 * lines again rather than caching it. Sizing is a fixed 10-pixel row per line plus PADDING on
 * every side, and the box only shows while slayer features are active and a quest is on.
 */
package dev.altevo.skyme.features.slayer.hud;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The slayer quest at a glance: slayer and tier, boss state, level and the XP still needed. */
public final class SlayerHud extends HudElement {
    public static final String HUD_ID = "slayer_hud";

    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final int PADDING = 3;

    private SlayerHud() {
        super(HUD_ID, Component.translatable("skyme.hud.slayer"));
    }

    public static void init() {
        HudManager.register(new SlayerHud());
    }

    private static String titleCase(String name) {
        // Turns an enum constant name into display form, so REVENANT becomes Revenant; the name
        // must be non-empty.
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
    }

    static List<String> lines(boolean preview) {
        List<String> lines = new ArrayList<>();
        if (preview) {
            lines.add("§cRevenant §fV");
            lines.add("§7Boss: §cSlay the boss!");
            lines.add("§7LVL 7 §8- §f35,000 XP to go");
            return lines;
        }
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        // With no quest the list is empty, and height still reserves one row.
        if (quest == null) return lines;
        lines.add("§c" + titleCase(quest.slayerType.name()) + " §f" + quest.slayerTier.name);
        lines.add("§7Boss: " + (quest.bossSpawned ? "§cSlay the boss!" : "§eSpawning..."));
        // A negative level leaves out the level row entirely.
        if (quest.level >= 0) {
            // At or past the last milestone the slayer shows as maxed; otherwise the remaining XP
            // is grouped the US way, so 35000 shows as 35,000.
            lines.add("§7LVL " + quest.level + " §8- " + (quest.level >= quest.slayerType.levelMilestones.length
                    ? "§amaxed" : "§f" + NumberFormat.getIntegerInstance(Locale.US).format(quest.xpRemaining) + " XP to go"));
        }
        return lines;
    }

    @Override
    public boolean isEnabled() {
        return Slayers.config().enableHud;
    }

    @Override
    public boolean shouldRender() {
        return Slayers.active() && SlayerManager.isInSlayerQuest();
    }

    @Override
    public int width(boolean preview) {
        int width = 0;
        for (String line : lines(preview)) width = Math.max(width, CLIENT.font.width(line));
        // Widest line in font pixels, plus PADDING on both sides.
        return width + 2 * PADDING;
    }

    @Override
    public int height(boolean preview) {
        // Example: three lines give 3 × 10 + 6 = 36 pixels, and an empty list still gives 16.
        return Math.max(1, lines(preview).size()) * 10 + 2 * PADDING;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
        // A semi-transparent black backing: alpha 0x90 over black.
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
        // The default spot is 4 pixels from the left edge and a third of the way down the screen.
        return screenH / 3;
    }
}
