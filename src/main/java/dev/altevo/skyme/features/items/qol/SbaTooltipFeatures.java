/*
 * Extends SkyBlock item tooltips through two Fabric tooltip-callback phases, one ordered before
 * the default phase and one after it. The first phase reads the item's custom data and inserts
 * stat boost, stacking-enchant, sword kill and dungeon floor lines just above the last tooltip
 * line. It caches those lines per stack instance and stacking-enchant settings. The last phase
 * passes the tooltip to EnchantManager, adds missing enchants and upgrades while the
 * showMissingEnchants key is held, rewrites Roman numerals outside the enchant section and adds
 * the SkyBlock item id. init registers the polled key mapping and both listeners.
 */
package dev.altevo.skyme.features.items.qol;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.enchants.EnchantManager;
import dev.altevo.skyme.features.items.enchants.MissingUpgrades;
import dev.altevo.skyme.features.items.enchants.StackingEnchantProgress;
import dev.altevo.skyme.features.items.enchants.UpgradeItemData;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.lwjgl.glfw.GLFW;

/**
 * Handles item name, tooltips and enchants.
 */
public final class SbaTooltipFeatures {
    // Custom phases that run before and after the default tooltip phase
    private static final Identifier FIRST_PHASE = SkyMe.id("items_sba_first");
    private static final Identifier LAST_PHASE = SkyMe.id("items_sba_last");

    private static final int RED = 0xFFFF5555;
    private static final int GRAY = 0xFFAAAAAA;
    /**
     * Indexed by base stat boost divided by 10 and clamped to the last entry. The 11 entries cover
     * boosts 0 through 109, and higher boosts use the last color.
     */
    private static final int[] RARITY_COLORS = {
        0xFFFFFFFF, 0xFF55FF55, 0xFF5555FF, 0xFFAA00AA,
        0xFFFFAA00, 0xFFFF55FF, 0xFF55FFFF, 0xFFFF5555,
        0xFFFF5555, 0xFFAA0000, 0xFFAA0000
    };

    /**
     * Holds the lines built for lastTooltipFirstItemStack. The stack is compared by reference, so
     * a different instance with the same contents rebuilds them.
     */
    private static final List<Component> cachedTooltipFirstComponents = new ArrayList<>();
    private static ItemStack lastTooltipFirstItemStack;
    /**
     * The stacking-enchant config (enabled, style, position, showMaxed, color)
     * at the time of the last tooltip build; if it differs for the hovered item,
     * the cached lines are rebuilt.
     */
    private static List<Object> lastStackingSettings = List.of();

    /**
     * Registered in init with left shift as the default, and polled on every tooltip build by
     * isShowMissingEnchantsDown.
     */
    public static KeyMapping showMissingEnchants;
    /**
     * Overrides the keybind key-down check, for tests only.
     */
    private static Boolean keyDownForTesting = null;

    private SbaTooltipFeatures() {
    }

    public static void init() {
        UpgradeItemData.init();

        showMissingEnchants = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.skyme.items.showMissingEnchants",
            InputConstants.KEY_LSHIFT,
            ItemProtection.KEY_CATEGORY
        ));

        // Both orderings are declared before registering. FIRST_PHASE listeners then run ahead of
        // the default phase and LAST_PHASE after it, so the last phase sees lines that
        // default-phase listeners added.
        ItemTooltipCallback.EVENT.addPhaseOrdering(FIRST_PHASE, Event.DEFAULT_PHASE);
        ItemTooltipCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, LAST_PHASE);

        ItemTooltipCallback.EVENT.register(FIRST_PHASE, (stack, tooltipContext, tooltipType, components) -> {
            // Tooltips built off the client thread are left alone, so the static cache and the
            // window key polling are touched only from the client thread.
            if (!Minecraft.getInstance().isSameThread()) return;
            // A failure here must not break the whole tooltip phase (which
            // would also drop unrelated mods' tooltip lines).
            try {
                onGetComponentFirst(stack, tooltipType, components);
            } catch (Exception e) {
                ItemsErrors.log("SBA tooltip features (base stat boost / stacking enchants / sword kills / floor)", e);
            }
        });

        // Uses the same thread guard and error isolation as the first phase.
        ItemTooltipCallback.EVENT.register(LAST_PHASE, (stack, tooltipContext, tooltipType, components) -> {
            if (!Minecraft.getInstance().isSameThread()) return;
            try {
                onGetComponentLast(stack, tooltipType, components);
            } catch (Exception e) {
                ItemsErrors.log("SBA tooltip features (enchants / roman numerals / item id)", e);
            }
        });
    }

    /**
     * Adds base stat boost, stacking enchant, sword kills and dungeon floor lines.
     */
    public static void onGetComponentFirst(ItemStack itemStack, TooltipFlag isAdvanced, List<Component> toolTip) {
        // An empty tooltip has no last line to insert above.
        if (toolTip.isEmpty()) return;
        if (!SkyblockState.skyblockFeaturesActive()) return;

        // Insert above the last line
        int itemNameLength = toolTip.size() - 1;
        if (isAdvanced.isAdvanced()) {
            // Skip the lines added by advanced tooltips
            itemNameLength -= 2;
            if (itemStack.isDamaged()) {
                itemNameLength--;
            }
        }
        itemNameLength = Math.max(0, itemNameLength);

        ItemsConfig.Tooltips cfg = SkyMeConfigManager.get().items.tooltips;

        ItemsConfig.StackingEnchants stacking = cfg.stackingEnchants;
        // Snapshots every stacking-enchant option. List.equals compares element by element, so
        // changing any of them invalidates the cache.
        List<Object> stackingSettings = List.of(
            stacking.enabled,
            stacking.style,
            stacking.position,
            stacking.showMaxed,
            stacking.color
        );

        // On a cache hit, the same stack instance with unchanged stacking settings reuses the last
        // lines without reading custom data again.
        if (lastTooltipFirstItemStack == itemStack && stackingSettings.equals(lastStackingSettings)) {
            toolTip.addAll(itemNameLength, cachedTooltipFirstComponents);
            return;
        }

        // The cache is reset before building, so a stack without custom data caches an empty list.
        cachedTooltipFirstComponents.clear();
        lastTooltipFirstItemStack = itemStack;
        lastStackingSettings = stackingSettings;

        CompoundTag customData = itemStack.has(DataComponents.CUSTOM_DATA) ? ItemsItemUtils.getCustomData(itemStack) : null;
        if (customData != null) {
            if (cfg.sbaBaseStatBoost && customData.contains("baseStatBoostPercentage")) {
                int boost = customData.getIntOr("baseStatBoostPercentage", 0);
                int color = cfg.sbaBaseStatBoostColor;
                if (cfg.sbaBaseStatColorByRarity) {
                    // One color per 10% of boost, clamped to the table
                    int idx = boost / 10;
                    if (idx < 0) idx = 0;
                    if (idx >= RARITY_COLORS.length) idx = RARITY_COLORS.length - 1;
                    color = RARITY_COLORS[idx];
                }
                MutableComponent line = Component.literal(I18n.get("skyme.items.tooltips.sbaBaseStatBoost.line")).withColor(GRAY)
                    .append(Component.literal("+" + boost + "%").withColor(color));
                cachedTooltipFirstComponents.add(line);
            }
            // Stacking-enchant progress lines for the above-rarity position are added between the
            // stat boost and sword kill lines, so their tooltip order follows this call order.
            StackingEnchantProgress.addLines(
                customData,
                ItemsConfig.StackingPosition.ABOVE_RARITY,
                cachedTooltipFirstComponents
            );
            if (cfg.sbaSwordKills && customData.contains("sword_kills")) {
                int color = cfg.sbaSwordKillsColor;
                int kills = customData.getIntOr("sword_kills", 0);
                MutableComponent line = Component.literal(I18n.get("skyme.items.tooltips.sbaSwordKills.line")).withColor(GRAY)
                    .append(Component.literal(String.valueOf(kills)).withColor(color));
                cachedTooltipFirstComponents.add(line);
            }
            if (cfg.sbaItemDungeonFloor && customData.contains("item_tier")) {
                int color = cfg.sbaItemDungeonFloorColor;
                int floor = customData.getIntOr("item_tier", 0);
                // Tier 0 is shown as Entrance; every other tier prints as its number.
                String floorText = floor == 0 ? "Entrance" : Integer.toString(floor);
                MutableComponent line = Component.literal(I18n.get("skyme.items.tooltips.sbaItemDungeonFloor.line")).withColor(GRAY)
                    .append(Component.literal(floorText).withColor(color));
                cachedTooltipFirstComponents.add(line);
            }
        }

        // All built lines go in at one index and keep their build order.
        toolTip.addAll(itemNameLength, cachedTooltipFirstComponents);
    }

    /**
     * Handles enchants, roman numerals and item id.
     */
    static void onGetComponentLast(ItemStack itemStack, TooltipFlag isAdvanced, List<Component> toolTip) {
        if (toolTip.isEmpty()) return;
        if (!SkyblockState.skyblockFeaturesActive()) return;

        ItemsConfig items = SkyMeConfigManager.get().items;

        // enchantsRange holds the inclusive first and last tooltip indices of the enchant section,
        // or null when none was found. It drives placement and the numeral-skipping below.
        int[] enchantsRange = null;
        int missingEnchantsInsertedAt = -1;
        if (items.enchants.enabled) {
            enchantsRange = EnchantManager.parseEnchants(toolTip, itemStack);

            if (items.enchants.showMissingEnchants && isShowMissingEnchantsDown()) {
                List<Component> missing = EnchantManager.getCachedMissingEnchantsComponent();
                if (!missing.isEmpty()) {
                    int pos;
                    // Without an enchant section, the block goes before the first blank line
                    // (empty plain text with no siblings), or at the end if there is none.
                    // Otherwise it goes directly below the section.
                    if (enchantsRange == null) {
                        // No enchants at all; put right before the first empty line
                        pos = toolTip.size();
                        for (int i = 0; i < toolTip.size(); i++) {
                            Component line = toolTip.get(i);
                            if (line.getSiblings().isEmpty() && line.getContents() instanceof PlainTextContents plain && plain.text().isEmpty()) {
                                pos = i;
                                break;
                            }
                        }
                    } else {
                        pos = enchantsRange[1] + 1;
                    }
                    // pos advances after each insert, so the spacer, red header and missing lines
                    // stay together. missingEnchantsInsertedAt ends just past them.
                    toolTip.add(pos++, Component.empty());
                    toolTip.add(pos++, Component.literal("Missing: ").withColor(RED));
                    for (Component line : missing) toolTip.add(pos++, line);
                    missingEnchantsInsertedAt = pos;
                }
            }
        }

        // Missing enchant levels also need the enchant feature on, while missing upgrades depend
        // only on their own option. Both need the key held.
        boolean showMissingEnchantLevels = items.enchants.enabled && items.enchants.showMissingEnchantLevels;
        if (showMissingEnchantLevels || items.enchants.showMissingUpgrades) {
            if (isShowMissingEnchantsDown()) {
                List<Component> upgradeLines = MissingUpgrades.getLines(
                    itemStack,
                    toolTip,
                    showMissingEnchantLevels,
                    items.enchants.showMissingUpgrades
                );
                if (!upgradeLines.isEmpty()) {
                    // Upgrade lines follow the missing-enchants block when one was inserted;
                    // otherwise they go where sectionIndex points.
                    int pos = missingEnchantsInsertedAt != -1 ? missingEnchantsInsertedAt : sectionIndex(toolTip, enchantsRange);
                    toolTip.add(pos++, Component.empty());
                    for (Component line : upgradeLines) toolTip.add(pos++, line);
                }
            }
        }

        if (items.qol.replaceRomanNumerals) {
            int skipIndex = items.qol.dontReplaceRomanNumeralsInItemName ? 1 : 0;
            for (int i = skipIndex; i < toolTip.size(); i++) {
                // Don't replace numerals inside the enchants section
                if (enchantsRange != null && i >= enchantsRange[0] && i <= enchantsRange[1])
                    continue;

                Component line = toolTip.get(i);
                Component newLine = RomanNumeralParser.replaceNumeralsWithIntegers(line);
                // The reference check works because unchanged lines come back as the same
                // instance.
                if (newLine != line) toolTip.set(i, newLine);
            }
        }

        if (items.qol.showSkyblockItemId) {
            CompoundTag customData = ItemsItemUtils.getCustomData(itemStack);
            Optional<String> skyblockId = customData.getString("id");
            if (skyblockId.isPresent()) {
                MutableComponent newLine = Component.literal("skyblock:" + skyblockId.get()).withColor(0xFF555555);
                // With advanced tooltips, the id goes right below the last line starting with
                // "minecraft:", searching from the bottom; returning ends the method, since this
                // is its final step. Otherwise the id is appended at the end.
                if (isAdvanced.isAdvanced()) {
                    int line = toolTip.size();
                    while (line-- > 0)
                    {
                        Component currentLine = toolTip.get(line);
                        // "minecraft:stone_sword"
                        if (currentLine != null && currentLine.getString().startsWith("minecraft:")) {
                            toolTip.add(line + 1, newLine);
                            return;
                        }
                    }
                } else {
                    toolTip.add(newLine);
                }
            }
        }
    }

    /**
     * Matches the missing-enchants placement. It returns the line below the enchant section if
     * known, else the first blank line with no siblings, else the end.
     */
    private static int sectionIndex(List<Component> toolTip, int[] enchantsRange) {
        if (enchantsRange != null) return enchantsRange[1] + 1;
        for (int i = 0; i < toolTip.size(); i++) {
            Component line = toolTip.get(i);
            if (line.getSiblings().isEmpty() && line.getContents() instanceof PlainTextContents plain && plain.text().isEmpty()) {
                return i;
            }
        }
        return toolTip.size();
    }

    /**
     * Passing null restores real key polling.
     */
    public static void setShowMissingEnchantsDownForTesting(Boolean down) {
        keyDownForTesting = down;
    }

    /**
     * An unbound key reports false. Mouse-button bindings are read from GLFW, and keyboard
     * bindings through InputConstants, both against the game window.
     */
    static boolean isShowMissingEnchantsDown() {
        if (keyDownForTesting != null) return keyDownForTesting;
        InputConstants.Key key = KeyMappingHelper.getBoundKeyOf(showMissingEnchants);
        int code = key.getValue();
        if (code == InputConstants.UNKNOWN.getValue()) return false;
        long window = Minecraft.getInstance().getWindow().handle();
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, code) == GLFW.GLFW_PRESS;
        }
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), code);
    }
}
