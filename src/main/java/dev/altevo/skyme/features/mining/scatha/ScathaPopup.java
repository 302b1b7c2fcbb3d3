/*
 * Shows a large pet-drop popup on the HUD for two seconds after each `show` call. `show` records
 * the rarity, builds the icon stack and stamps the start time in shared static fields. The HUD
 * layer registered in `init` reads those fields every frame. It clears `item` once the time runs
 * out, which ends the popup until the next `show`. `showingForTesting` applies the same
 * time-window check as `render`.
 */
package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.superanimations.Drops;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The big pet-drop popup -- the drop icon grows in while tilting, with the rarity name under it
 *  in the rarity's colour, which fades out at the end. */
public final class ScathaPopup {

    private static final long LENGTH = 2000;

    private static @Nullable ItemStack item = null;
    private static ScathaPets.@Nullable Rarity rarity = null;
    private static long shownAt = -1;

    private ScathaPopup() {}

    static void init() {
        HudElementRegistry.addLast(SkyMe.id("scatha_pet_popup"),
                (g, r) -> ScathaFarming.safe("popup", () -> render(g)));
    }

    static void show(ScathaPets.@Nullable Rarity rarity) {
        ScathaPopup.rarity = rarity;
        // A null rarity still shows an icon, the legendary item, but `render` then skips the
        // caption because `rarity` stays null.
        item = Drops.stack((rarity == null ? ScathaPets.Rarity.LEGENDARY : rarity).itemId(), "Scatha");
        shownAt = System.currentTimeMillis();
    }

    private static void render(GuiGraphicsExtractor g) {
        if (item == null || shownAt < 0) return;
        long time = System.currentTimeMillis() - shownAt;
        // Only `item` is cleared here; a later `show` overwrites `shownAt`, so the stale timestamp
        // does no harm.
        if (time > LENGTH) {
            item = null;
            return;
        }
        float n = time / (float) LENGTH;
        // Cubic ease-out over the first quarter of the run: n*4 clamps to 1 at n = 0.25 (500 ms),
        // so the icon is fully grown from then on. For example, n = 0.125 gives 1 - 0.5³ = 0.875,
        // a scale of 3.5.
        float eased = 1 - (1 - Math.min(1f, n * 4f)) * (1 - Math.min(1f, n * 4f)) * (1 - Math.min(1f, n * 4f));
        float scale = eased * 4f;
        // Alpha stays 1 for the first 80% (1600 ms), then falls linearly to 0 at the end; for
        // example, n = 0.9 gives 0.5.
        float alpha = n > 0.8f ? (1 - n) / 0.2f : 1f;

        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 3;
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        // The tilt follows one half sine wave: 0 at the start and end, and 0.35 radians at the
        // midpoint.
        pose.rotate((float) (Math.sin(n * Math.PI) * 0.35));
        pose.scale(scale, scale);
        // The item is 16 pixels square, so -8,-8 centres it on the translated, scaled origin.
        g.item(item, -8, -8);
        pose.popMatrix();

        if (rarity != null && alpha > 0.05f) {
            Font font = Minecraft.getInstance().font;
            MutableComponent text = Component.literal(rarity.label + " Scatha").withColor(rarity.rgb);
            // Alpha goes into the top byte of the colour, e.g. alpha 0.5 gives 128 << 24; the 0.05
            // cut-off above skips nearly invisible text.
            int a = Math.round(alpha * 255) << 24;
            g.text(font, text, cx - font.width(text) / 2, cy + 40, a | 0xFFFFFF, true);
        }
    }

    /** A popup is on screen -- for the render test. */
    public static boolean showingForTesting() {
        return item != null && shownAt >= 0 && System.currentTimeMillis() - shownAt <= LENGTH;
    }
}
