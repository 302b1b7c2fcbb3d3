/*
 * Tracks the quiver's selected arrow type and per-type counts in profile-specific storage, fed by
 * three inputs. Every tenth client tick the lore of hotbar slot 9 is scanned for the active-arrow
 * line. Chat lines are matched for selection, clearing and low-arrow warnings. A fully opened
 * Quiver menu replaces all counts. Arrow types resolve through two maps rebuilt on every repo
 * reload, and every stored change goes through set or changed, which mark storage dirty and notify
 * update listeners. init must run before any tracking happens.
 */
package dev.altevo.skyme.features.misc.quiver;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The player's quiver: the selected arrow type and how many of each type it holds, kept per
 * profile in {@link MiscProfileStorage}. Read from the quiver item's lore in hotbar slot 9
 * ("Active Arrow: Flint Arrow (2,810)"), the Quiver menu and chat (selection, fills, low and
 * empty warnings). The arrow names come from the repo constant "ArrowTypes".
 */
public final class QuiverApi {
    /** Stands for "no arrow selected". */
    public static final ArrowType noneArrowType = new ArrowType("None", "NONE");
    /**
     * "Active Arrow: Flint Arrow (2,810)" gives type "Flint Arrow" and amount "2,810". The lazy
     * type group stops at the first " (" followed by digits and a closing parenthesis.
     */
    private static final Pattern ACTIVE_ARROW = Pattern.compile("Active Arrow: (?<type>.+?) \\((?<amount>[\\d,]+)\\)");
    private static final Pattern SELECTED = Pattern.compile("You set your selected arrow type to (?<type>.+?)!");
    private static final Pattern CLEARED = Pattern.compile("Cleared your quiver!|Your quiver is now empty!");
    /**
     * Java forbids duplicate group names, hence the second alternative's type2 and amount2. The
     * lazy type followed by s? drops a plural "s": "You only have 64 Flint Arrows left in your
     * Quiver!" gives type "Flint Arrow".
     */
    private static final Pattern LEFT = Pattern.compile("QUIVER! You only have (?<amount>[\\d,]+) (?<type>.+?)s? left in your Quiver!|You only have (?<amount2>[\\d,]+) (?<type2>.+?)s? left in your Quiver!");
    /**
     * Used with matches(), so the menu title must be exactly "Quiver".
     */
    private static final Pattern QUIVER_MENU = Pattern.compile("Quiver");

    /**
     * REFRESH runs after each arrow-map rebuild. UPDATE is called with the current arrow and
     * amount on each stored change.
     */
    private static final List<Runnable> REFRESH = new ArrayList<>();
    private static final List<BiConsumer<@Nullable ArrowType, Integer>> UPDATE = new ArrayList<>();
    /** Arrow name → type, from the repo. */
    private static Map<String, ArrowType> arrowsByName = Map.of();
    /**
     * Internal name → type. It is always replaced together with arrowsByName.
     */
    private static Map<String, ArrowType> arrowsById = Map.of();
    /**
     * Counts every client tick, including skipped ones, so the quiver item is read on every tenth
     * tick.
     */
    private static int ticks = 0;

    private QuiverApi() {}

    public static void init() {
        MiscRepo.init();
        MiscRepo.onReload(QuiverApi::reloadArrows);
        // The direct call fills the maps now. The registered handler refills them on each later
        // reload.
        reloadArrows();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (++ticks % 10 != 0 || client.player == null || !SkyblockState.isOnSkyblock()) return;
            try {
                // Index 8 is hotbar slot 9 in the 0-based inventory.
                readQuiverItem(client.player.getInventory().getItem(8));
            } catch (Exception exception) {
                // Caught and logged so a bad item or lore line cannot escape into the tick
                // handler.
                SkyMe.LOGGER.error("[SkyMe] Quiver read failed", exception);
            }
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action bar) messages are ignored. Color codes and outer spaces are removed
            // so the anchored patterns can match.
            if (!overlay) onChat(MiscText.removeColor(message.getString()).trim());
        });
        dev.altevo.skyme.features.misc.skyhannidata.MiscInventory.onFullyOpened(inventory -> {
            if (QUIVER_MENU.matcher(inventory.title).matches()) onQuiverMenu(inventory.items().values());
        });
    }

    public static void onRefresh(Runnable listener) {
        REFRESH.add(listener);
    }

    public static void onUpdate(BiConsumer<@Nullable ArrowType, Integer> listener) {
        UPDATE.add(listener);
    }

    /**
     * New maps are built first and then swapped in, so lookups never see a half-filled map. A
     * missing constant leaves both maps empty. Refresh listeners run only after the swap.
     */
    private static void reloadArrows() {
        Map<String, ArrowType> byName = new LinkedHashMap<>();
        Map<String, ArrowType> byId = new LinkedHashMap<>();
        JsonObject constant = MiscRepo.getConstant(MiscRepo.ARROW_TYPES);
        if (constant != null && constant.get("arrows") instanceof JsonObject arrows) {
            for (var entry : arrows.entrySet()) {
                // The JSON key is taken as the internal name and the "arrow" field as the display
                // name. Entries without an "arrow" field are skipped.
                if (!(entry.getValue() instanceof JsonObject arrow) || !arrow.has("arrow")) continue;
                ArrowType type = new ArrowType(arrow.get("arrow").getAsString(), entry.getKey());
                byName.put(type.arrow(), type);
                byId.put(type.internalName(), type);
            }
        }
        arrowsByName = byName;
        arrowsById = byId;
        for (Runnable listener : REFRESH) listener.run();
    }

    public static @Nullable ArrowType getArrowByInternalNameOrNull(String internalName) {
        return arrowsById.get(internalName);
    }

    static @Nullable ArrowType byName(String name) {
        ArrowType type = arrowsByName.get(name.trim());
        // Tries the exact name first, then with one trailing "s" removed, so "Flint Arrows"
        // resolves to "Flint Arrow".
        return type != null ? type : arrowsByName.get(name.trim().replaceAll("s$", ""));
    }

    /**
     * Null when MiscProfileStorage has no profile-specific entry. Every caller then does nothing
     * or reports nothing.
     */
    private static MiscProfileStorage.@Nullable ArrowsStorage storage() {
        var profile = MiscProfileStorage.profileSpecific();
        return profile == null ? null : profile.arrows;
    }

    /** The selected arrow type, or null when unknown. */
    public static @Nullable ArrowType currentArrow() {
        var storage = storage();
        if (storage == null || storage.currentArrow == null) return null;
        // The stored "NONE" id maps back to the shared noneArrowType, which is not in arrowsById.
        // An id unknown to the repo gives null.
        return storage.currentArrow.equals(noneArrowType.internalName()) ? noneArrowType : arrowsById.get(storage.currentArrow);
    }

    /** Arrows of the selected type in the quiver. */
    public static int currentAmount() {
        var storage = storage();
        ArrowType arrow = currentArrow();
        if (storage == null || arrow == null) return 0;
        // 0 when there is no profile, no resolvable selection or no stored count for the selected
        // type.
        return storage.arrowAmount.getOrDefault(arrow.internalName(), 0);
    }

    /** The arrow shown and warned about: the selected one. */
    public static @Nullable ArrowType effectiveArrow() {
        return currentArrow();
    }

    public static int effectiveTotal() {
        return currentAmount();
    }

    /** Arrows of this type in the player's inventory (outside the quiver). */
    public static int inventoryAmount(ArrowType arrow) {
        var player = Minecraft.getInstance().player;
        if (player == null) return 0;
        int total = 0;
        // Sums stacks in the non-equipment slots (hotbar included) whose SkyBlock internal name
        // equals the arrow's.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (arrow.internalName().equals(MiscItems.internalName(stack))) total += stack.getCount();
        }
        return total;
    }

    public static boolean wearingSkeletonMasterChestplate() {
        var player = Minecraft.getInstance().player;
        // Compares the internal name of the chest-slot item, so a plain iron chestplate or an
        // empty slot gives false.
        return player != null && "SKELETON_MASTER_CHESTPLATE".equals(MiscItems.internalName(player.getItemBySlot(EquipmentSlot.CHEST)));
    }

    public static boolean isHoldingBow() {
        var player = Minecraft.getInstance().player;
        return player != null && player.getMainHandItem().is(Items.BOW);
    }

    public static boolean hasBowInInventory() {
        var player = Minecraft.getInstance().player;
        if (player == null) return false;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(Items.BOW)) return true;
        }
        return false;
    }

    static void readQuiverItem(ItemStack stack) {
        // Only the first lore line that matches is used. An unknown type still ends the scan,
        // leaving storage unchanged.
        for (String line : MiscItems.cleanLore(stack)) {
            Matcher matcher = ACTIVE_ARROW.matcher(line);
            if (matcher.find()) {
                ArrowType type = byName(matcher.group("type"));
                if (type != null) set(type, MiscText.formatInt(matcher.group("amount")));
                return;
            }
        }
    }

    static void onChat(String message) {
        var storage = storage();
        if (storage == null) return;
        Matcher matcher;
        // The branches are tried in order, so a message counts as a selection before it is checked
        // as a clear or a low warning.
        if ((matcher = SELECTED.matcher(message)).find()) {
            ArrowType type = byName(matcher.group("type"));
            // A selection keeps the stored count for that type, or 0 if none is stored.
            if (type != null) set(type, storage.arrowAmount.getOrDefault(type.internalName(), 0));
        } else if (CLEARED.matcher(message).find()) {
            storage.arrowAmount.clear();
            // Storing "NONE" makes currentArrow return noneArrowType rather than null.
            storage.currentArrow = noneArrowType.internalName();
            changed();
        } else if ((matcher = LEFT.matcher(message)).find()) {
            // Only the alternative that matched fills its groups; the other pair stays null.
            String typeName = matcher.group("type") != null ? matcher.group("type") : matcher.group("type2");
            String amount = matcher.group("amount") != null ? matcher.group("amount") : matcher.group("amount2");
            ArrowType type = byName(typeName);
            if (type != null) set(type, MiscText.formatInt(amount));
        }
    }

    /** The Quiver menu lists each arrow stack; their counts replace the stored amounts. */
    static void onQuiverMenu(Iterable<ItemStack> items) {
        var storage = storage();
        if (storage == null) return;
        Map<String, Integer> amounts = new LinkedHashMap<>();
        for (ItemStack stack : items) {
            String id = MiscItems.internalName(stack);
            // Only stacks whose id is a known arrow type count, and stacks of the same id are
            // summed.
            if (id != null && arrowsById.containsKey(id)) amounts.merge(id, stack.getCount(), Integer::sum);
        }
        // A menu with no recognised arrow stacks leaves the stored counts as they were instead of
        // wiping them.
        if (amounts.isEmpty()) return;
        storage.arrowAmount.clear();
        storage.arrowAmount.putAll(amounts);
        changed();
    }

    private static void set(ArrowType type, int amount) {
        var storage = storage();
        if (storage == null) return;
        Integer previous = storage.arrowAmount.get(type.internalName());
        // Returns early when the selection and amount are unchanged. The lore read repeats every
        // ten ticks, so without this each read would mark storage dirty and call every listener.
        if (type.internalName().equals(storage.currentArrow) && previous != null && previous == amount) return;
        storage.currentArrow = type.internalName();
        storage.arrowAmount.put(type.internalName(), amount);
        changed();
    }

    /**
     * Listeners get values read back from storage: after a clear they receive noneArrowType and 0.
     */
    private static void changed() {
        MiscProfileStorage.markDirty();
        ArrowType arrow = currentArrow();
        int amount = currentAmount();
        for (var listener : UPDATE) listener.accept(arrow, amount);
    }
}
