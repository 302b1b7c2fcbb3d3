/*
 * Adds stored Limbo playtime to the detailed playtime menu in two ways. A SimpleContainer hook
 * asks replaceItem for the item at each slot, and a tooltip hook passes tooltip lines to
 * onTooltip. Both check the config and SkyBlock, then confirm that the open screen is the playtime
 * menu backed by a chest container. Minutes come from the per-player Limbo playtime in seconds
 * divided by 60, or from a test override, and nothing is added when that comes to zero.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * Limbo time in the playtime menu: the "Detailed /playtime" menu gets a Limbo entry in an empty
 * slot, and its total playtime tooltip gains a Limbo line (minutes shown with shift).
 */
public final class LimboPlaytime {
    static final String MENU = "Detailed /playtime";
    /** The menu slot the Limbo entry takes. */
    static final int LIMBO_SLOT = 43;
    private static final String ITEM_NAME = "§aLimbo";

    private static @Nullable Integer minutesForTesting = null;
    /**
     * The built item is reused until the minute count changes, so the hook does not build a new
     * stack on every call.
     */
    private static @Nullable ItemStack cached = null;
    private static int cachedMinutes = -1;

    private LimboPlaytime() {}

    static void init() {
        // Joined through the SimpleContainer mixin and HanniTooltips.
    }

    private static boolean enabled() {
        return HanniMisc.config().showLimboTimeInPlaytimeDetailed && HanniMisc.onSkyblock();
    }

    private static int minutes() {
        if (minutesForTesting != null) return minutesForTesting;
        var data = HanniMiscStorage.player();
        // Integer division drops leftover seconds; for example, 5399 s gives 89 minutes.
        return data == null ? 0 : data.limbo.playtime / 60;
    }

    /** The open playtime menu's chest container, or null. */
    private static @Nullable SimpleContainer playtimeContainer() {
        if (!(Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen)) return null;
        if (!screen.getTitle().getString().equals(MENU)) return null;
        // Only a chest menu whose container is a SimpleContainer qualifies; any other menu gives
        // null.
        return screen.getMenu() instanceof ChestMenu chest && chest.getContainer() instanceof SimpleContainer container ? container : null;
    }

    /** Item hook: the Limbo entry for its slot of the playtime menu, null for any other slot. */
    public static @Nullable ItemStack replaceItem(SimpleContainer container, int slot) {
        if (slot != LIMBO_SLOT || !enabled()) return null;
        // An identity comparison, so only the container behind the open playtime menu gets the
        // entry, not every container asked about slot 43.
        if (container != playtimeContainer()) return null;
        int minutes = minutes();
        // A null return leaves the slot's own item in place, which happens whenever less than a
        // minute is stored.
        if (minutes <= 0) return null;
        if (cached == null || cachedMinutes != minutes) {
            cached = new ItemStack(Items.ENDER_PEARL);
            cached.set(DataComponents.CUSTOM_NAME, Component.literal(ITEM_NAME));
            cached.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§7Playtime: §a" + formatMinutesAsHours(minutes) + " hours"))));
            cachedMinutes = minutes;
        }
        return cached;
    }

    static void onTooltip(List<Component> lines) {
        if (!enabled() || lines.isEmpty() || playtimeContainer() == null) return;
        // Only tooltips whose stripped first line mentions Playtime get the extra line; the
        // emptiness check above makes getFirst safe to call.
        String title = MiscText.removeColor(lines.getFirst().getString());
        if (!title.contains("Playtime")) return;
        modifyTooltip(lines, Minecraft.getInstance().hasShiftDown() ? 1 : 0);
    }

    /** Adds the Limbo line; a shift state above 0 adds the exact minutes. */
    static void modifyTooltip(List<Component> tooltip, int shiftState) {
        int minutes = minutes();
        if (minutes <= 0) return;
        String line = "§7Limbo: §a" + formatMinutesAsHours(minutes) + " hours";
        // For example, 90 minutes with shift held gives Limbo 1.5 hours followed by the minutes,
        // with separators added by MiscText.
        if (shiftState > 0) line += " §8(" + MiscText.addSeparators(minutes) + " minutes)";
        tooltip.add(Component.literal(line));
    }

    /** 90 → "1.5". */
    static String formatMinutesAsHours(int minutes) {
        // Locale.ROOT keeps a dot as the decimal mark, and the format rounds to one place, so 100
        // minutes gives 1.7.
        return String.format(Locale.ROOT, "%.1f", minutes / 60.0);
    }

    static void setMinutesForTesting(int minutes) {
        minutesForTesting = minutes;
    }
}
