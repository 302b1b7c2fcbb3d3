/*
 * Builds and draws a HUD line for the current quiver arrow from state that QuiverApi pushes in.
 * init wires profile joins, QuiverApi refreshes and QuiverApi updates to the static fields below.
 * Each of these paths ends in updateDisplay, which rebuilds the cached list of icon and text
 * parts. The registered Element reads that list through current, so its width, height and render
 * all measure the same parts, while preview mode builds a fixed sample instead. The arrow icon and
 * colour come from the bundled arrow data, with a plain arrow and white as fallbacks.
 */
package dev.altevo.skyme.features.misc.quiver;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * HUD for the current quiver arrow. Shows the arrow item icon, optional amount, and the color that
 * matches the arrow's rarity. When a Skeleton Master chestplate is worn the arrow count is hidden
 * but the arrow itself remains.
 */
public final class QuiverDisplay {

    private static final int ICON_SIZE = 16;
    private static final int SPACING = 1;

    /**
     * Looked up by arrow internal name; entries may carry itemid and displayname, and both are
     * optional.
     */
    private static final JsonObject NEU_ARROW_ITEMS = MiscRepo.bundled("neu_arrow_items");

    /**
     * Cached parts; an empty list hides the HUD and makes current try a rebuild.
     */
    private static List<Part> display = List.of();
    private static @Nullable ArrowType arrow = null;
    private static int amount = 0;
    private static int inventoryAmount = 0;
    /**
     * Only update events set this; refresh leaves the previous value in place.
     */
    private static boolean hideAmount = false;

    private QuiverDisplay() {
    }

    public static void init() {
        MiscProfileStorage.onProfileJoin(p -> {
            display = List.of();
            refresh();
        });
        QuiverApi.onRefresh(QuiverDisplay::refresh);
        QuiverApi.onUpdate((a, total) -> {
            arrow = a;
            amount = total;
            // The inventory count is only asked for when there is an arrow; a null arrow means
            // zero.
            inventoryAmount = a == null ? 0 : QuiverApi.inventoryAmount(a);
            hideAmount = QuiverApi.wearingSkeletonMasterChestplate();
            updateDisplay();
        });
        HudManager.register(new Element());
    }

    private static void refresh() {
        arrow = QuiverApi.effectiveArrow();
        amount = QuiverApi.effectiveTotal();
        inventoryAmount = arrow == null ? 0 : QuiverApi.inventoryAmount(arrow);
        updateDisplay();
    }

    static void updateDisplay() {
        display = drawDisplay(arrow, amount, inventoryAmount, hideAmount);
    }

    /** Plain text of the current display (tests). */
    public static String textForTesting() {
        StringBuilder builder = new StringBuilder();
        for (Part part : display) {
            if (part.text() != null) builder.append(part.text());
        }
        return builder.toString();
    }

    /**
     * Parts come out in the order icon, amount, name, inventory count, and the icon and both
     * counts are optional. showAmount only decides the plural: for amount 2810 and a Flint Arrow
     * type the name becomes Flint Arrows, while an amount of 1 or -1, the none arrow type or a
     * hidden amount keeps it singular. The amount part itself depends only on hideAmount.
     */
    private static List<Part> drawDisplay(@Nullable ArrowType arrow, int amount, int inventoryAmount, boolean hideAmount) {
        List<Part> parts = new ArrayList<>();
        // No arrow yields an empty list, which hides the HUD.
        if (arrow == null) return parts;
        ItemStack stack = itemStack(arrow.internalName());
        String rarityColor = rarityColor(arrow.internalName());
        boolean showAmount = !hideAmount && !arrow.equals(QuiverApi.noneArrowType);
        boolean plural = showAmount && amount != 1 && amount != -1;
        String arrowName = plural ? arrow.arrow() + "s" : arrow.arrow();

        if (Quiver.config().quiverDisplay.showIcon) {
            parts.add(new Part(stack, null));
        }
        if (!hideAmount) {
            parts.add(new Part(null, "§b" + MiscText.addSeparators(amount) + "x"));
        }
        parts.add(new Part(null, " " + rarityColor + arrowName));
        if (!hideAmount && inventoryAmount > 0) {
            parts.add(new Part(null, " §7(+" + MiscText.addSeparators(inventoryAmount) + " inv)"));
        }
        return parts;
    }

    /** Item for the arrow from the bundled {@code neu_arrow_items} data, falling back to a vanilla arrow. */
    static ItemStack itemStack(String internalName) {
        if (NEU_ARROW_ITEMS.get(internalName) instanceof JsonObject entry && entry.has("itemid")) {
            Identifier id = Identifier.tryParse(entry.get("itemid").getAsString());
            // A null from tryParse and an air result both drop through to the vanilla arrow below.
            @Nullable Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            if (item != null && item != Items.AIR) return new ItemStack(item);
        }
        return new ItemStack(Items.ARROW);
    }

    /** Leading {@code §<color>} code of the arrow's NEU display name, or {@code §f} (white). */
    static String rarityColor(String internalName) {
        if (NEU_ARROW_ITEMS.get(internalName) instanceof JsonObject entry && entry.has("displayname")) {
            String name = entry.get("displayname").getAsString();
            // A name shorter than two characters also falls back to white.
            if (name.length() >= 2 && name.charAt(0) == '§') return name.substring(0, 2);
        }
        return "§f";
    }

    public static boolean isEnabled() {
        // Needs both SkyBlock features active and the display enabled; the HUD element's own
        // isEnabled checks only the config flag.
        return SkyblockState.skyblockFeaturesActive() && Quiver.config().quiverDisplay.enabled;
    }

    private static boolean shouldShow() {
        return switch (Quiver.config().quiverDisplay.whenToShow) {
            case ALWAYS -> true;
            case ONLY_BOW_INVENTORY -> QuiverApi.hasBowInInventory();
            case ONLY_BOW_HAND -> QuiverApi.isHoldingBow();
        };
    }

    private record Part(@Nullable ItemStack stack, @Nullable String text) {
        int width(Font font) {
            // An icon takes 16 pixels plus 2 of padding; text takes its font width plus one
            // spacing pixel.
            return stack != null ? ICON_SIZE + 2 : font.width(text) + SPACING;
        }

        int height(Font font) {
            // Icons are 17 tall and text is 10, so a row with an icon is 17 high.
            return stack != null ? ICON_SIZE + 1 : 10;
        }
    }

    private static List<Part> preview() {
        ArrowType sample = QuiverApi.getArrowByInternalNameOrNull("ARROW");
        // Preview uses the ARROW type if QuiverApi knows it, else a built sample. It passes a
        // fixed amount of 2810 and no inventory count, so it shows the plural name.
        return drawDisplay(sample != null ? sample : new ArrowType("Flint Arrow", "ARROW"), 2810, 0, false);
    }

    private static List<Part> current(boolean preview) {
        if (preview) return preview();
        // An empty cache is rebuilt from the current fields on each call, so with no arrow every
        // call rebuilds.
        if (display.isEmpty()) updateDisplay();
        return display;
    }

    private static class Element extends HudElement {
        Element() {
            super("misc_quiver", Component.translatable("skyme.misc.quiver.hud"));
        }

        @Override
        public boolean isEnabled() {
            return Quiver.config().quiverDisplay.enabled;
        }

        @Override
        public boolean shouldRender() {
            return QuiverDisplay.isEnabled() && QuiverDisplay.shouldShow() && !QuiverDisplay.current(false).isEmpty();
        }

        @Override
        public int width(boolean preview) {
            Font font = Minecraft.getInstance().font;
            List<Part> parts = QuiverDisplay.current(preview);
            int width = 0;
            for (Part part : parts) width += part.width(font);
            // Sum of part widths plus one spacing between neighbours; for an icon and two text
            // parts of 30 and 40 that is 18 + 31 + 41 + 2 = 92. It is never below 1, so an empty
            // list still reports width 1.
            return Math.max(1, width + SPACING * Math.max(0, parts.size() - 1));
        }

        @Override
        public int height(boolean preview) {
            Font font = Minecraft.getInstance().font;
            List<Part> parts = QuiverDisplay.current(preview);
            int height = SPACING;
            for (Part part : parts) height = Math.max(height, part.height(font));
            return height;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float delta) {
            Font font = Minecraft.getInstance().font;
            int total = height(preview);
            int x = 0;
            for (Part part : QuiverDisplay.current(preview)) {
                // Centres each part in the row: text in a 17-high row sits at y = (17 - 10) / 2 =
                // 3.
                int y = (total - part.height(font)) / 2;
                if (part.stack() != null) {
                    graphics.pose().pushMatrix();
                    graphics.pose().translate(x + 1.0F, y + 0.5F);
                    graphics.item(part.stack(), 0, 0);
                    graphics.pose().popMatrix();
                } else {
                    graphics.text(font, part.text(), x + SPACING, y + SPACING, 0xFFFFFFFF, true);
                }
                // The advance matches the width sum, so the drawn row fits what width reported.
                x += part.width(font) + SPACING;
            }
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            return 260;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            // Twenty pixels above the bottom edge, at a fixed x of 260.
            return screenHeight - 15 - 5;
        }
    }
}
