/*
 * Frosts the screen edges while the player is cold. The sidebar's cold reading is sampled every
 * fifth client tick into the static field cold. A HUD element drawn after the vanilla misc
 * overlays reads that field and paints four light-blue bands whose opacity grows with the cold.
 * Drawing needs both shown() and a positive cold; readCold already returns 0 outside the glacite
 * areas and the Safari.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;

/**
 * Glacite cold: reads "Cold: -N❄" off the sidebar and frosts the screen edge harder as the cold
 * rises towards 100, in the glacite areas (and, if chosen, the Safari).
 */
public final class GlaciteColdOverlay {
    /**
     * The minus sign and snowflake are optional and only the digits are captured, so the value is
     * the cold's magnitude; matches() requires the whole stripped line to fit.
     */
    private static final Pattern COLD = Pattern.compile("Cold: -?(\\d+)❄?");
    private static int cold = 0;
    private static int ticks = 0;

    private GlaciteColdOverlay() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The counter only ever grows, and the sidebar is read on every fifth tick rather than
            // every tick.
            if (++ticks % 5 == 0) cold = readCold();
        });
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS, SkyMe.id("glacite_cold"), (context, tickCounter) -> {
            if (!shown() || cold <= 0) return;
            // Opacity is proportional to cold, capped at 160 of 255. For example, cold 50 gives
            // 50*160/100 = 80, and cold 100 or more gives 160. The long literal keeps the product
            // from overflowing int.
            int alpha = Math.clamp(cold * 160L / 100, 0, 160);
            // The opacity goes into the top byte above the fixed RGB 0xCFEFFF.
            int color = alpha << 24 | 0xCFEFFF;
            // Bands are an eighth of the GUI height but at least 8 pixels thick, e.g. 45 pixels on
            // a 360-high GUI.
            int edge = Math.max(8, context.guiHeight() / 8);
            context.fill(0, 0, context.guiWidth(), edge, color);
            context.fill(0, context.guiHeight() - edge, context.guiWidth(), context.guiHeight(), color);
            // Side bands run only between the top and bottom bands, so corners are painted once
            // and not darkened by overlapping fills.
            context.fill(0, edge, edge, context.guiHeight() - edge, color);
            context.fill(context.guiWidth() - edge, edge, context.guiWidth(), context.guiHeight() - edge, color);
        });
    }

    private static boolean shown() {
        var glacite = MiningUtil.config().glacite;
        return glacite.coldOverlay && SkyblockState.skyblockFeaturesActive()
                && (MiningUtil.isInGlaciteArea() || glacite.coldOverlayInSafari && MiningUtil.isInSafari());
    }

    private static int readCold() {
        // Returning 0 here is what hides the overlay once the player leaves the cold areas.
        if (!MiningUtil.isInGlaciteArea() && !MiningUtil.isInSafari()) return 0;
        for (String line : MiningUtil.scoreboard()) {
            Matcher matcher = COLD.matcher(MiscText.removeColor(line).strip());
            // The first sidebar line that matches wins; if none does, the cold falls to 0.
            if (matcher.matches()) return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    /** The cold the sidebar shows now, 0 outside the cold areas. */
    public static int cold() {
        return cold;
    }
}
