/*
 * Draws mana as ten pips in the food bar's place: above the right half of the hotbar, filled from
 * the right. Each HUD frame reads the tracked mana, converts it to half-pips out of 20, and paints
 * either the hunger sprites or plain squares. lastMana and blinkUntil persist between frames, so a
 * rise in mana starts a short blink measured in GUI ticks.
 */
package dev.altevo.skyme.features.fancybars;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Mana as ten vanilla-style pips above the right half of the hotbar (where the food bar sits),
 * blinking for a moment when mana goes up.
 */
public final class VanillaStyleManaBar {
    /**
     * Length of the blink in GUI ticks, counted from the frame where mana was seen to rise.
     */
    private static final int BLINK_TICKS = 10;
    /** The hunger bar's own pips, drawn instead of the plain squares when useHungerBarSprites is on. */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("hud/food_empty");
    private static final Identifier HALF = Identifier.withDefaultNamespace("hud/food_half");
    private static final Identifier FULL = Identifier.withDefaultNamespace("hud/food_full");
    /**
     * Starts at -1, so the first frame only records mana and never counts as a rise.
     */
    private static int lastMana = -1;
    private static int blinkUntil = 0;

    private VanillaStyleManaBar() {
    }

    public static void init() {
        HudElementRegistry.addLast(SkyMe.id("vanilla_style_mana_bar"), (graphics, deltaTracker) -> render(graphics));
    }

    /** Number of filled half-pips (0..20) for the given mana. */
    static int halfPips(StatusBarTracker.Resource mana) {
        // Rounds to the nearest half-pip; for example 150 of 300 mana gives round(10.0) = 10,
        // which is five full pips. The min caps overfull mana at 20, and a max of zero or less
        // always shows empty.
        return mana.max() <= 0 ? 0 : Math.min(20, Math.round(20F * mana.value() / mana.max()));
    }

    private static void render(GuiGraphicsExtractor graphics) {
        StatusBarsConfig config = FancyStatusBars.config();
        if (!config.enableVanillaStyleManaBar || !SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        StatusBarTracker.Resource mana = StatusBarTracker.getMana();
        int ticks = minecraft.gui.hud.getGuiTicks();
        // Only a rise starts the blink; a drop or an unchanged value leaves blinkUntil as it is.
        if (lastMana >= 0 && mana.value() > lastMana) {
            blinkUntil = ticks + BLINK_TICKS;
        }
        lastMana = mana.value();
        // Within the window, (ticks / 3) % 2 is 0 for three ticks and then 1 for three ticks, so
        // the outline flashes white for three ticks out of every six.
        boolean blink = config.enableVanillaStyleManaBarBlinking && ticks < blinkUntil && (ticks / 3) % 2 == 0;
        int filled = halfPips(mana);
        // Half the screen width plus 91 is the right edge of the 182-pixel vanilla hotbar, and 39
        // pixels up from the bottom is the food bar's row.
        int right = graphics.guiWidth() / 2 + 91;
        int y = graphics.guiHeight() - 39;
        for (int pip = 0; pip < 10; pip++) {
            // Pip 0 starts 9 pixels left of that edge, so its 9-pixel sprite ends flush with it;
            // each later pip sits 8 pixels further left.
            int x = right - pip * 8 - 9;
            // Half-pips left for this pip: with filled = 7, pip 0 gets 7 (full), pip 3 gets 1
            // (half) and pip 4 gets -1 (empty).
            int half = filled - pip * 2;
            if (config.useHungerBarSprites) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, EMPTY, x, y, 9, 9);
                // The blink flag is not used on this sprite path, so only the square style
                // flashes.
                if (half > 0) graphics.blitSprite(RenderPipelines.GUI_TEXTURED, half >= 2 ? FULL : HALF, x, y, 9, 9);
                continue;
            }
            // A 7 by 7 outline; the blue interior is 5 by 5 for a full pip, and only its right
            // three columns for a half pip.
            graphics.fill(x, y, x + 7, y + 7, blink ? 0xFFFFFFFF : 0xFF101040);
            if (half >= 2) {
                graphics.fill(x + 1, y + 1, x + 6, y + 6, 0xFF5555FF);
            } else if (half == 1) {
                graphics.fill(x + 3, y + 1, x + 6, y + 6, 0xFF5555FF);
            }
        }
    }
}
