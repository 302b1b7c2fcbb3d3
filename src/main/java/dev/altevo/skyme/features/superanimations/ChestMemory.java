package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.items.dungeonprofit.CroesusProfit;
import dev.altevo.skyme.features.items.dungeonprofit.DungeonChestCalculator;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Which Croesus chests have already been shown, and hiding the contents of the rest in the run menu.
 *
 * <p>A chest is known by its type and contents.
 */
public final class ChestMemory {

    /** Most chests remembered; the oldest are forgotten first. */
    private static final int REMEMBERED = 256;

    /** Obfuscated lines that replace a chest's contents. */
    private static final int HIDDEN_LINES = 4;

    /** Characters in each obfuscated line. */
    private static final int HIDDEN_WIDTH = 18;

    /** How long a clicked chest stays valid for the hold that follows it. */
    private static final long CLICK_MILLIS = 5_000;

    /** Name of the paid chest head. */
    private static final String PAID_CHEST = "Paid Chest";

    /**
     * Each entry maps a chest key to the run it was shown in. Insertion order makes the
     * first-inserted key the eldest, and it is dropped once more than 256 are held. Putting an
     * existing key again does not move it.
     */
    private static final Map<String, Integer> SHOWN = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Integer> eldest) {
            return size() > REMEMBERED;
        }
    };

    /** Counts runs; advanced by {@link #newRun()}. */
    private static int run;

    /** The key of the last clicked chest head. */
    private static @Nullable String clickedHead;

    /** When {@link #clickedHead} was set. */
    private static long clickedAt;

    private ChestMemory() {}

    static void init() {
        // Hides the contents of unshown chests in run menu tooltips.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            final Minecraft client = Minecraft.getInstance();
            // Tooltips can be built off the client thread, and screen state is read only on it.
            if (!client.isSameThread()) return; // only on the client thread
            if (!(client.gui.screen() instanceof final ContainerScreen screen)) return;
            if (CroesusProfit.isRunMenu(screen.getTitle().getString())
                    && hidden(stack)) {
                hideContents(lines);
            }
        });
    }

    static boolean shown(final String key) {
        final Integer when = SHOWN.get(key);
        if (when == null) return false;
        // Shown in this run, or remembered from any run while outside a dungeon and Kuudra.
        return when == run || (!ShDungeonApi.inDungeon() && !KuudraUtil.isInKuudra());
    }

    /** No-op for a null key. */
    static void remember(final @Nullable String key) {
        if (key != null) SHOWN.put(key, run);
    }

    static void newRun() {
        run += 1;
        clickedHead = null;
    }

    static String key(final String title, final List<String> contents) {
        final List<String> sorted = new ArrayList<>(contents);
        // Sorting makes the key independent of line order. For example, title "T" with contents
        // ["b", "a"] gives "T|a|b".
        sorted.sort(null);
        return title + '|' + String.join("|", sorted);
    }

    /** The lines between {@code Contents} and the blank line that ends them. */
    static List<String> contents(final List<Component> lines) {
        final List<String> contents = new ArrayList<>();
        boolean inside = false;
        for (final Component component : lines) {
            final String line = plain(component);
            // If no blank line follows, the contents run to the end of the lore.
            if (line.equals("Contents")) inside = true;
            else if (inside && line.isEmpty()) break;
            else if (inside) contents.add(line);
        }
        return contents;
    }

    private static String plain(final Component component) {
        final String text = ChatFormatting.stripFormatting(component.getString());
        // Formatting codes and surrounding spaces are removed so the lines compare as plain text.
        return text == null ? "" : text.strip();
    }

    static @Nullable String headKey(final ItemStack stack) {
        if (!stack.is(Items.PLAYER_HEAD)) return null;
        final String name = stack.getHoverName().getString();
        final String chest = DungeonChestCalculator.chestType(name);
        // A head with a known chest type counts only if that type can play a reel. Otherwise only
        // the paid chest head counts.
        if (chest != null ? !ChestTrigger.REEL_CHESTS.contains(chest) : !name.equals(PAID_CHEST)) return null;
        final List<String> contents = contents(ItemsItemUtils.getLore(stack));
        // A head without listed contents gets no key, so it is never remembered or hidden.
        if (contents.isEmpty()) return null;
        return key(chest != null ? chest : PAID_CHEST, contents);
    }

    /**
     * Notes the key of the chest head just clicked, and when.
     */
    static void clickedHead(final ItemStack stack) {
        clickedHead = headKey(stack);
        clickedAt = System.currentTimeMillis();
    }

    /** The key of the recently clicked chest, or null when none was clicked recently; clears it either way. */
    static @Nullable String takeClickedHead() {
        // For example, a click at time t and a hold at t+6000 ms gives null.
        final String key = System.currentTimeMillis() - clickedAt <= CLICK_MILLIS ? clickedHead : null;
        // Cleared even when stale, so an old click never reaches a later hold.
        clickedHead = null;
        return key;
    }

    private static boolean hidesLoot() {
        final SuperAnimationsConfig config = SkyMeConfigManager.get().superAnimations;
        return config.enabled && config.chests.enabled && config.hideCroesusLoot
            && SkyblockState.skyblockFeaturesActive();
    }

    /** Whether a chest's contents are hidden in the run menu. */
    public static boolean hidden(final ItemStack stack) {
        if (!hidesLoot()) return false;
        final String key = headKey(stack);
        if (key == null || shown(key)) return false;
        // Already-opened chests are left alone.
        for (final Component line : ItemsItemUtils.getLore(stack)) {
            if (plain(line).equals("Already opened!")) return false;
        }
        return true;
    }

    /** Whether any of the stacks is hidden. */
    public static boolean anyHidden(final List<ItemStack> slots) {
        // The config is checked once up front, so disabled hiding skips the loop.
        if (!hidesLoot()) return false;
        for (final ItemStack stack : slots) if (hidden(stack)) return true;
        return false;
    }

    /** A gray obfuscated line nobody can read. */
    public static Component obfuscated() {
        return Component.literal("x".repeat(HIDDEN_WIDTH))
            .withStyle(ChatFormatting.GRAY, ChatFormatting.OBFUSCATED);
    }

    /**
     * Replaces Croesus's listed contents with a few obfuscated lines.
     */
    public static void hideContents(final List<Component> lines) {
        int start = -1;
        int end = lines.size();
        for (int line = 0; line < lines.size(); line++) {
            final String text = plain(lines.get(line));
            if (start < 0) {
                if (text.equals("Contents")) start = line + 1;
            } else if (text.isEmpty()) {
                end = line;
                break;
            }
        }
        if (start < 0) return;

        lines.subList(start, end).clear();
        for (int i = 0; i < HIDDEN_LINES; i++) lines.add(start, obfuscated());
    }

    /** Clears all state, so nothing leaks between tests. */
    public static void resetForTesting() {
        SHOWN.clear();
        // Keys remembered before are dropped above, so restarting the run count cannot match old
        // entries.
        run = 0;
        clickedHead = null;
    }

    public static void rememberHeadForTesting(final ItemStack stack) {
        remember(headKey(stack));
    }
}
