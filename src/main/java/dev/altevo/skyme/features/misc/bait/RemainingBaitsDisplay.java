/*
 * Tracks the bait in the last hotbar slot while a Skyblock fishing rod is held, and shows its
 * remaining count with the bait icon as a HUD element. A client tick handler parses every fifth
 * tick and stores the id, the count and a one-item copy of the bait in static fields that
 * rendering reads. Each parse result is also passed to LowBaitWarning. The rod check reads the
 * item type from lore with a rarity/type pattern, and the count comes from a "Bait Remaining:"
 * lore line parsed with US grouping.
 */
package dev.altevo.skyme.features.misc.bait;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.mixin.containers.CustomDataAccessor;
import dev.altevo.skyme.util.SkyblockState;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

public final class RemainingBaitsDisplay extends HudElement {
    public static final String ID = "misc_remaining_baits";

    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final String BAIT_REMAINING_PREFIX = "Bait Remaining: ";
    // explicit Locale.US: lore grouping is always comma ("2,039"). Locale.getDefault() would
    // use a '.'/NBSP grouping on e.g. German/French clients and parse the bait count wrong.
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);
    /**
     * Captures a rarity word, optionally followed by SPECIAL, then an optional DUNGEON, an
     * optional upper-case type phrase and an optional "(ID ...)" suffix; for example, "LEGENDARY
     * FISHING ROD" gives rarity LEGENDARY and type FISHING ROD.
     */
    private static final Pattern ITEM_TYPE_AND_RARITY_PATTERN = Pattern.compile(
            "(?<rarity>[A-Z]+(?: SPECIAL)?)\\s*(?<dungeon>DUNGEON\\b)?\\s*(?<type>[A-Z]+(?: [A-Z]+)*)?\\s*(?:\\(ID (?<id>[A-Z]+\\d+)\\))?"
    );
    private static final List<String> RARITY_LORE_NAMES = List.of(
            "COMMON",
            "UNCOMMON",
            "RARE",
            "EPIC",
            "LEGENDARY",
            "MYTHIC",
            "DIVINE",
            "SPECIAL",
            "VERY SPECIAL",
            "ULTIMATE",
            "ADMIN"
    );
    /**
     * Order matters, because itemType returns the first entry that starts with the captured type.
     */
    private static final List<String> ITEM_TYPES = List.of(
            "AXE",
            "BOW",
            "DRILL",
            "FISHING ROD",
            "GAUNTLET",
            "HOE",
            "LONGSWORD",
            "SHEARS",
            "SHOVEL",
            "SWORD",
            "PICKAXE",
            "WAND",
            "VACUUM",
            "FARMING TOOL",
            "HELMET",
            "CHESTPLATE",
            "LEGGINGS",
            "BOOTS",
            "BRACELET",
            "NECKLACE",
            "CLOAK",
            "BELT",
            "GLOVES",
            "CARNIVAL MASK",
            "ACCESSORY",
            "COSMETIC",
            "DEPLOYABLE",
            "DUNGEON ITEM",
            "HATCESSORY",
            "POWER STONE",
            "COMBAT SHARD",
            "FOREST SHARD",
            "WATER SHARD",
            "SACK",
            ""
    );
    /**
     * Memoized, so the placeholder head is built only on first use in the HUD editor.
     */
    private static final Supplier<ItemStack> PREVIEW_ICON = Suppliers.memoize(() -> new ItemStack(Items.PLAYER_HEAD));

    private static @Nullable String selectedBaitId = null;
    private static int selectedRemainingBaits = 0;
    private static ItemStack selectedBaitItem = ItemStack.EMPTY;
    private static int timerTick = 0;
    private static boolean loggedError = false;

    private RemainingBaitsDisplay() {
        super(ID, Component.translatable("skyme.misc.hud.remainingBaits"));
    }

    public static void init() {
        HudManager.register(new RemainingBaitsDisplay());
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // timerTick cycles from 0 to 4 and the work runs only when it wraps to 0, so parsing
            // happens once every five client ticks.
            timerTick = (timerTick + 1) % 5;
            if (timerTick != 0) return;
            try {
                // parse bait whenever the HUD counter or the low-bait warning wants it; the two
                // toggles are independent, so the alert mustn't depend on the display toggle
                if (client.player == null || (!config().enabled && !config().lowBaitWarning) || !SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive()) {
                    // Clearing the id and count hides the HUD through shouldRender; LowBaitWarning
                    // is not called on this path.
                    selectedBaitId = null;
                    selectedRemainingBaits = 0;
                } else {
                    parseSelectedBait(client.player);
                }
            } catch (Exception ex) {
                if (!loggedError) {
                    loggedError = true;
                    SkyMe.LOGGER.error("[SkyMe] Remaining baits parsing failed", ex);
                }
            }
        });
    }

    private static MiscConfig.RemainingBaits config() {
        return SkyMeConfigManager.get().misc.remainingBaits;
    }

    static void parseSelectedBait(LocalPlayer player) {
        if (!isHoldingRod(player)) {
            selectedBaitId = null;
            selectedRemainingBaits = 0;
            // parsed=false tells LowBaitWarning to forget its tracked amount.
            LowBaitWarning.onBaitParsed(null, 0, false);
            return;
        }

        // Index 8 of the non-equipment list is the last hotbar slot, which is where the bait is
        // read from.
        ItemStack stack = player.getInventory().getNonEquipmentItems().get(8);
        String id = skyblockId(stack);
        if (isBait(id)) {
            int remaining = remainingFromLore(lore(stack));
            // A bait whose lore yields 0 leaves the previously stored id, count and item
            // unchanged, and those values are what LowBaitWarning receives below.
            if (remaining > 0) {
                selectedBaitId = id;
                selectedRemainingBaits = remaining;
                // Kept at count 1 so it can be drawn as the HUD icon.
                selectedBaitItem = stack.copyWithCount(1);
            }
        } else {
            selectedBaitId = null;
            selectedRemainingBaits = 0;
        }
        LowBaitWarning.onBaitParsed(selectedBaitId, selectedRemainingBaits, true);
    }

    public static int remainingFromLore(List<Component> lore) {
        // Scans from the bottom, and the first line containing the prefix decides the result even
        // if its number then fails to parse.
        for (Component line : lore.reversed()) {
            String text = line.getString();
            int prefixIndex = text.indexOf(BAIT_REMAINING_PREFIX);
            if (prefixIndex == -1) continue;

            String afterPrefix = text.substring(prefixIndex + BAIT_REMAINING_PREFIX.length());
            // Only text that starts with a digit is parsed; anything else, a minus sign included,
            // gives 0.
            if (afterPrefix.isEmpty() || !Character.isDigit(afterPrefix.charAt(0))) return 0;
            try {
                // NumberFormat.parse reads the leading number and ignores trailing text, so
                // "2,039" becomes 2039.
                return NUMBER_FORMAT.parse(afterPrefix).intValue();
            } catch (ParseException ignored) {
                return 0;
            }
        }

        return 0;
    }

    static boolean isBait(@Nullable String id) {
        if (id == null || id.isEmpty()) return false;
        return id.endsWith("_BAIT")
                || id.startsWith("OBFUSCATED_FISH_1")
                || id.startsWith("OBFUSCATED_FISH_2");
    }

    private static boolean isHoldingRod(LocalPlayer player) {
        ItemStack held = player.getMainHandItem();
        // Requires both a vanilla fishing rod item and a FISHING ROD type in its lore.
        if (held.isEmpty() || !held.is(Items.FISHING_ROD)) return false;

        return "FISHING ROD".equals(itemType(lore(held)));
    }

    public static @Nullable String itemType(List<Component> lore) {
        // Walks from the bottom, skipping blank lines and lines where the pattern or a known
        // rarity is missing; the first line with a known rarity decides the result.
        for (int lineIndex = lore.size() - 1; lineIndex >= 0; lineIndex--) {
            String line = lore.get(lineIndex).getString();
            if (line.isBlank()) continue;

            Matcher matcher = ITEM_TYPE_AND_RARITY_PATTERN.matcher(line);
            if (!matcher.find()) continue;

            String rarity = matcher.group("rarity");
            if (rarity == null || rarity.isBlank() || !RARITY_LORE_NAMES.contains(rarity)) continue;

            String type = matcher.group("type");
            // Returns the first ITEM_TYPES entry that starts with the captured type; a rarity line
            // with no type, or no matching entry, gives null.
            if (type != null && !type.isBlank()) {
                for (String itemType : ITEM_TYPES) {
                    if (itemType.startsWith(type)) return itemType;
                }
            }

            return null;
        }

        return null;
    }

    private static List<Component> lore(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        return lore != null ? lore.lines() : List.of();
    }

    private static @Nullable String skyblockId(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // Null when the stack has no custom data; otherwise the string under "id" in its tag, or
        // null if that key is absent.
        return customData == null ? null : ((CustomDataAccessor) customData).skyme$getTag().getString("id").orElse(null);
    }

    @Override
    public boolean isEnabled() {
        return config().enabled;
    }

    @Override
    public boolean shouldRender() {
        return SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive() && selectedRemainingBaits > 0;
    }

    private static Component text(boolean preview) {
        // In preview with no real count, 1923 is shown as sample text, formatted as "1,923".
        int count = selectedRemainingBaits > 0 ? selectedRemainingBaits : preview ? 1923 : selectedRemainingBaits;
        return Component.literal(NUMBER_FORMAT.format(count));
    }

    @Override
    public int width(boolean preview) {
        // Adds 16 for the item icon plus a 2 pixel gap, matching the text drawn at x 18.
        return CLIENT.font.width(text(preview)) + 16 + 2;
    }

    @Override
    public int height(boolean preview) {
        return 16;
    }

    @Override
    public void render(GuiGraphicsExtractor context, boolean editing, float anchorScale) {
        // The real bait icon needs both an id and a stored item; in the editor the player head is
        // drawn instead, and otherwise no icon appears.
        ItemStack icon = selectedBaitId != null && !selectedBaitItem.isEmpty()
                ? selectedBaitItem
                : editing ? PREVIEW_ICON.get() : ItemStack.EMPTY;
        if (!icon.isEmpty()) context.item(icon, 0, 0);
        context.text(CLIENT.font, text(editing), 18, 4, config().color);
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int elementWidth) {
        // Places the element 100 pixels right of centre; for example, a screen width of 480 gives
        // 340.
        return screenWidth / 2 + 100;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int elementHeight) {
        // Sits at the bottom of the screen with a 2 pixel margin.
        return screenHeight - elementHeight - 2;
    }

    /**
     * Sets all three display fields directly, bypassing parsing and LowBaitWarning.
     */
    public static void setForTesting(@Nullable String id, int remaining, ItemStack bait) {
        selectedBaitId = id;
        selectedRemainingBaits = remaining;
        selectedBaitItem = bait;
    }
}
