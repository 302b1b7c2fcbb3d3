/*
 * Renders a HUD element with a chest icon, a "Secrets" label and, centred under the label, the
 * found/total secret count. The count turns from red to green as the total is approached. The
 * found value is tinted by a stepped progress colour while the total uses the configured colour.
 * When no data is loaded it shows a "none" text, or sample numbers in the HUD editor preview.
 */
package dev.altevo.skyme.features.dungeonmap.secrets;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import dev.altevo.skyme.config.DungeonMapConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class SecretsDisplay extends HudElement {
    public static final String ID = "dungeonmap_secrets";

    private static final Minecraft CLIENT = Minecraft.getInstance();

    private static final Component TEXT = Component.literal("Secrets");
    /**
     * The chest stack is built on first use and the same instance is reused for every frame.
     */
    private static final Supplier<ItemStack> CHEST = Suppliers.memoize(() -> Blocks.CHEST.asItem().getDefaultInstance());

    public SecretsDisplay() {
        super(ID, Component.translatable("skyme.dungeonmap.hud.secrets"));
    }

    private static DungeonMapConfig.SecretsDisplay config() {
        return SkyMeConfigManager.get().dungeonMap.secretsDisplay;
    }

    @Override public boolean isEnabled() {
        return config().enabled;
    }

    @Override public boolean shouldRender() {
        return SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive() && SkyblockState.isInDungeon();
    }

    @Override public int width(boolean preview) {
        // 16 for the item icon plus a 2-pixel gap before the label.
        return CLIENT.font.width(TEXT) + 16 + 2;
    }

    @Override public int height(boolean preview) {
        return 19;
    }

    @Override public void render(GuiGraphicsExtractor context, boolean preview, float tickDelta) {
        int color = config().color;

        int secrets = SbaDungeonManager.getSecrets();
        int totalSecrets = SbaDungeonManager.getMaxSecrets();

        // Draw the text.
        context.text(CLIENT.font, TEXT, 16 + 2, 0, color);

        // Draw the values.
        // If we're on the HUD edit screen, show example data if nothing is loaded.
        if (secrets == -1 && preview) {
            // In preview with no data this shows 5/10.
            secrets = 5;
            totalSecrets = 10;
        }

        // Horizontal centre of the label, which starts at x = 18 (icon plus gap); both text lines
        // are centred on it.
        float secretTextX = 18F + CLIENT.font.width(TEXT) / 2F;
        float secretTextY = 11F;

        // -1 means no count is known and a total of 0 would give no usable ratio; the fallback
        // text sits one pixel higher than the count line.
        if (secrets == -1 || totalSecrets == 0) {
            MutableComponent none = Component.translatable("skyme.dungeonmap.secrets.none");
            drawText(context, none, secretTextX - CLIENT.font.width(none) / 2F, secretTextY - 1F, color);
        } else {
            // Raising the total keeps the line from reading above full, e.g. 7 found of 5 is shown
            // as 7/7.
            if (secrets > totalSecrets) totalSecrets = secrets;

            Component line = secretsLine(secrets, totalSecrets, color);
            drawText(context, line, secretTextX - CLIENT.font.width(line) / 2F, secretTextY, color);
        }

        // Draw the item.
        context.item(CHEST.get(), 0, 0);
    }

    /**
     * The "found/total" line with both halves tinted. The found number is coloured by its
     * progress toward the total; the total keeps the given colour.
     */
    public static Component secretsLine(int secrets, int totalSecrets, int color) {
        return Component.literal(String.valueOf(secrets))
                .withColor(secretsColor(secrets, totalSecrets))
                .append(Component.literal("/" + totalSecrets).withColor(color));
    }

    public static int secretsColor(int current, int secrets) {
        // A total of 0 or less counts as no progress, which also avoids dividing by zero.
        float progress = secrets <= 0 ? 0F : (float) current / secrets;
        return progressColor(progress);
    }

    /**
     * Red at 0, through yellow at 0.5, to green at 1, snapped to tenths so it moves in steps
     * rather than every instant. The endpoints are muted, not pure red and green.
     */
    public static int progressColor(float percent) {
        // Example: 0.57 becomes floor(5.7) / 10 = 0.5, giving red 1 and green 0.5 * 2 * 0.67 +
        // 0.33 = 1.0, i.e. yellow; 0.8 gives red 0.2 * 2 * 0.67 + 0.33 ≈ 0.6 and green 1. Input
        // outside 0..1 is clamped first.
        float snapped = Mth.floor(Mth.clamp(percent, 0F, 1F) * 10F) / 10F;
        float red, green;
        if (snapped <= 0.5F) {
            red = 1F;
            green = snapped * 2F * 0.67F + 0.33F;
        } else {
            red = (1F - snapped) * 2F * 0.67F + 0.33F;
            green = 1F;
        }

        // Alpha is fixed at 1 and blue at 0.33; Math.min caps the channels at 1.
        return ARGB.colorFromFloat(1F, Math.min(1F, red), Math.min(1F, green), 0.33F);
    }

    private static void drawText(GuiGraphicsExtractor context, Component component, float x, float y, int color) {
        // Text positions here are fractional, so they go through a pose translation instead of the
        // integer text coordinates.
        context.pose().pushMatrix();
        context.pose().translate(x, y);
        context.text(CLIENT.font, component, 0, 0, color);
        context.pose().popMatrix();
    }

    @Override public int defaultX(int screenWidth, int screenHeight, int guiScale) {
        // The default position scales with screen size and is rounded to whole pixels.
        return Math.round(screenWidth * 0.0013020834F);
    }

    @Override public int defaultY(int screenWidth, int screenHeight, int guiScale) {
        return Math.round(screenHeight * 0.6163479F);
    }
}
