/*
 * Values an opened Kuudra reward chest each client tick and draws the coin total beside the chest
 * title. When a screen is initialised, init checks the exact title and the config, then hooks a
 * tick handler onto that one screen. Each tick getRewardChestProfit walks the chest slots, turns
 * each stack into a price id through getSkyblockApiId, prices it with KuudraPrices, and subtracts
 * the key cost and an optional kismet feather. The handler then rebuilds the title widgets and
 * passes lastProfit, just written by that valuation, to every listener. The static flag
 * hideChestNameLabel is cleared on every screen init and set whenever the widgets are added.
 */
package dev.altevo.skyme.features.kuudra.profit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.KuudraConfig;
import dev.altevo.skyme.features.kuudra.core.Kuudra;
import dev.altevo.skyme.features.kuudra.core.KuudraPet;
import dev.altevo.skyme.features.kuudra.core.KuudraProfileData;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.mixin.kuudra.KuudraContainerScreenAccessor;
import dev.altevo.skyme.util.item.ItemUtils;

import it.unimi.dsi.fastutil.doubles.DoubleBooleanPair;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ObjLongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Values an open Kuudra reward chest and shows the coin total next to the chest name.
 *
 * <p>Key data comes from the {@link KuudraProfileData} snapshot and item prices
 * from {@link KuudraPrices}.</p>
 */
public final class KuudraChestProfit {
    /**
     * Compared with the title's plain string by exact equality, so a title with any extra text is
     * never valued.
     */
    private static final Set<String> KUUDRA_CHESTS = Set.of("Free Chest", "Free Chest Chest", "Paid Chest", "Paid Chest Chest");
    private static final Map<String, String> KUUDRA_KEYS = Map.of(
            "Kuudra Key", "KUUDRA_TIER_KEY",
            "Hot Kuudra Key", "KUUDRA_HOT_TIER_KEY",
            "Burning Kuudra Key", "KUUDRA_BURNING_TIER_KEY",
            "Fiery Kuudra Key", "KUUDRA_FIERY_TIER_KEY",
            "Infernal Kuudra Key", "KUUDRA_INFERNAL_TIER_KEY"
    );
    /** Items that count as worth nothing in the chest total. */
    private static final Set<String> WORTHLESS_ITEMS = Set.of(
            "DUNGEON_DISC_1", "DUNGEON_DISC_2", "DUNGEON_DISC_3", "DUNGEON_DISC_4", "DUNGEON_DISC_5",
            "MAXOR_THE_FISH", "STORM_THE_FISH", "GOLDOR_THE_FISH",
            "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_1", "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_2",
            "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_3", "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_4",
            "ENCHANTMENT_ULTIMATE_NO_PAIN_NO_GAIN_5",
            "ENCHANTMENT_ULTIMATE_COMBO_1", "ENCHANTMENT_ULTIMATE_COMBO_2",
            "ENCHANTMENT_ULTIMATE_COMBO_3", "ENCHANTMENT_ULTIMATE_COMBO_4",
            "ENCHANTMENT_ULTIMATE_COMBO_5",
            "ENCHANTMENT_ULTIMATE_BANK_1", "ENCHANTMENT_ULTIMATE_BANK_2",
            "ENCHANTMENT_ULTIMATE_BANK_3", "ENCHANTMENT_ULTIMATE_BANK_4",
            "ENCHANTMENT_ULTIMATE_BANK_5",
            "ENCHANTMENT_ULTIMATE_JERRY_1", "ENCHANTMENT_ULTIMATE_JERRY_2",
            "ENCHANTMENT_ULTIMATE_JERRY_3", "ENCHANTMENT_ULTIMATE_JERRY_4",
            "ENCHANTMENT_ULTIMATE_JERRY_5",
            "ENCHANTMENT_FEATHER_FALLING_6", "ENCHANTMENT_FEATHER_FALLING_7",
            "ENCHANTMENT_FEATHER_FALLING_8", "ENCHANTMENT_FEATHER_FALLING_9",
            "ENCHANTMENT_FEATHER_FALLING_10",
            "ENCHANTMENT_INFINITE_QUIVER_6", "ENCHANTMENT_INFINITE_QUIVER_7",
            "ENCHANTMENT_INFINITE_QUIVER_8", "ENCHANTMENT_INFINITE_QUIVER_9",
            "ENCHANTMENT_INFINITE_QUIVER_10"
    );
    /**
     * matches() must cover the whole name. For example, "Crimson Essence x150" gives type
     * "Crimson" and amount "150", while "Crimson Essence" leaves amount null, which the callers
     * treat as 1.
     */
    static final Pattern ESSENCE_PATTERN = Pattern.compile("(?<type>[A-Za-z]+) Essence(?: x(?<amount>\\d+))?");
    /**
     * Only the optional amount is captured. The shard's id is resolved separately from its custom
     * name, so this pattern only decides whether the name has the expected shape.
     */
    static final Pattern SHARD_PATTERN = Pattern.compile("[A-Za-z ]+ Shard(?: x(?<amount>\\d+))?");
    /**
     * US integer format with thousands grouping, so 1234567 becomes "1,234,567" and -1234 becomes
     * "-1,234".
     */
    private static final NumberFormat INTEGER_NUMBERS = NumberFormat.getIntegerInstance(Locale.US);
    /**
     * Public static state shared across screens. It is reset to false on every screen init and set
     * to true only by addValueToContainer.
     */
    public static boolean hideChestNameLabel = false;
    /**
     * A copy-on-write list lets listeners be registered while the tick loop iterates it, without a
     * ConcurrentModificationException.
     */
    private static final List<ObjLongConsumer<String>> VALUED = new CopyOnWriteArrayList<>();
    private static long lastProfit = 0L;

    private KuudraChestProfit() {
    }

    /** Registers a listener called on each valuation tick with the chest title and the computed
     *  coin total (negative means loss). */
    public static void onChestValued(ObjLongConsumer<String> listener) {
        // Listeners fire on every tick while a valued chest is open, not once per chest, so they
        // receive the same title many times.
        VALUED.add(listener);
    }

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            hideChestNameLabel = false;
            if (!KuudraUtil.isOnSkyblock() || !(screen instanceof ContainerScreen screen2)) return;
            Component screenTitle = screen.getTitle();
            String screenTitleString = screenTitle.getString();
            if (!KUUDRA_CHESTS.contains(screenTitleString)) return;
            // The config is read only here. Turning the calculator off while a chest is open does
            // not stop that screen's tick handler until the screen is initialised again.
            if (!KuudraUtil.config().chestProfit.enableProfitCalculator) return;
            // Valuation runs every tick because the chest contents can arrive after the screen
            // opens. Until slots 31 and 50 are filled, the result is null and nothing is drawn.
            ScreenEvents.afterTick(screen).register(screen3 -> KuudraUtil.safe("kuudra chest profit", () -> {
                Component profitText = getRewardChestProfit((ChestMenu) screen2.getMenu());
                if (profitText == null) return;
                addValueToContainer(client, screen2, profitText, screenTitle);
                for (ObjLongConsumer<String> listener : VALUED) {
                    listener.accept(screenTitleString, lastProfit);
                }
            }));
        });
    }

    /** Sums the chest's item values minus the key cost (and a kismet feather if rerolled);
     *  null until the chest has loaded or when valuation fails. */
    static @Nullable Component getRewardChestProfit(ChestMenu screen) {
        KuudraConfig.ChestProfit config = KuudraUtil.config().chestProfit;
        try {
            double profitToday = 0;
            boolean couldntFetch = false;
            boolean wasRerolled = false;
            // Limits the slots to the chest rows (rows × 9), which leaves out the player
            // inventory. With fewer than six rows, get(50) throws, and the catch below turns that
            // into a logged error and null.
            List<Slot> slots = screen.slots.subList(0, screen.getRowCount() * 9);
            // Slots 31 and 50 must be filled before the chest is valued.
            if (slots.get(31).getItem().isEmpty() || slots.get(50).getItem().isEmpty()) return null;
            // Each stack goes through the first branch that fits: a priced item with an id, then
            // essence, then a shard, then the open button, then the reroll button.
            for (Slot slot : slots) {
                ItemStack stack = slot.getItem();
                if (stack.isEmpty()) continue;
                String displayName = stack.getHoverName().getString();
                String id = getSkyblockApiId(stack);
                // Ordinary items are worth price × stack count. A missing price marks the total as
                // incomplete but does not stop the loop.
                if (!id.isEmpty() && !displayName.contains("Essence") && !displayName.contains("Shard")) {
                    if (!WORTHLESS_ITEMS.contains(id)) {
                        OptionalDouble price = KuudraPrices.getItemPrice(id);
                        if (price.isPresent()) {
                            profitToday += price.getAsDouble() * stack.getCount();
                        } else {
                            couldntFetch = true;
                        }
                    }
                    continue;
                }
                // Essence is priced by the id from getSkyblockApiId, not by the matched type. If
                // that id is empty, the lookup is empty and the total is marked incomplete. When
                // includeEssence is off, the stack falls through to the later checks.
                if (displayName.contains("Essence") && config.includeEssence) {
                    // Crimson essence is scaled by the pet multiplier.
                    Matcher matcher = ESSENCE_PATTERN.matcher(displayName);
                    if (matcher.matches()) {
                        String type = matcher.group("type").toUpperCase(Locale.ENGLISH);
                        int quantity = matcher.group("amount") != null
                                ? Integer.parseInt(matcher.group("amount").replace(",", ""))
                                : 1;
                        OptionalDouble price = KuudraPrices.getItemPrice(id);
                        if (type.equals("CRIMSON")) {
                            // The int cast truncates. For example, 150 essence with a 1.15
                            // multiplier gives about 172.5, which becomes 172.
                            quantity = (int) (quantity * computeCrimsonEssenceMultiplier());
                        }
                        if (price.isPresent()) {
                            profitToday += price.getAsDouble() * quantity;
                        } else {
                            couldntFetch = true;
                        }
                        continue;
                    }
                }
                // Names containing "Reroll" are kept out of shard pricing.
                if (displayName.contains("Shard") && !displayName.contains("Reroll")) {
                    // Shards are priced by the id resolved from their name.
                    Matcher matcher = SHARD_PATTERN.matcher(displayName);
                    if (matcher.matches()) {
                        int quantity = matcher.group("amount") != null
                                ? Integer.parseInt(matcher.group("amount").replace(",", ""))
                                : 1;
                        // An unknown shard is only logged. It adds nothing and, unlike a missing
                        // price, does not mark the total incomplete.
                        String shardId = getShardApiIdFromItemName(stack);
                        if (shardId == null) {
                            SkyMe.LOGGER.warn("[SkyMe Profit Calculator] Encountered unknown shard {}", displayName);
                            continue;
                        }
                        OptionalDouble price = KuudraPrices.getItemPrice(shardId);
                        if (price.isPresent()) {
                            profitToday += price.getAsDouble() * quantity;
                        } else {
                            couldntFetch = true;
                        }
                        continue;
                    }
                }
                // The key name is read from this button's lore. If no lore line matches a
                // KUUDRA_KEYS name, no key cost is subtracted.
                if (displayName.contains("Open Reward Chest")) {
                    String key = ItemUtils.getLoreLineIf(stack, KUUDRA_KEYS::containsKey);
                    if (key == null) {
                        continue;
                    }
                    // This call cannot hit its IllegalArgumentException, because the key was
                    // chosen through KUUDRA_KEYS::containsKey.
                    DoubleBooleanPair keyCost = computeKuudraKeyPrice(key);
                    profitToday -= keyCost.leftDouble();
                    // Uses |= so a missing material price adds to earlier gaps without clearing
                    // them.
                    couldntFetch |= !keyCost.rightBoolean();
                    continue;
                }
                if (displayName.contains("Reroll Chest")) {
                    String second = ItemUtils.getLoreLineContains(stack, "You already rerolled a chest!");
                    // This is a plain assignment, so the last "Reroll Chest" stack in the slot
                    // order decides whether a reroll was seen.
                    wasRerolled = !StringUtils.isBlank(second);
                }
            }
            // The feather is subtracted once, after the loop, and only when both the config option
            // is on and a reroll was detected.
            if (config.includeKismet && wasRerolled) {
                OptionalDouble keyPrice = KuudraPrices.getItemPrice("KISMET_FEATHER");
                if (keyPrice.isPresent()) {
                    profitToday -= keyPrice.getAsDouble();
                } else {
                    couldntFetch = true;
                }
            }
            // The long cast truncates toward zero, so -1234.9 becomes -1234. The same value is
            // stored for listeners and formatted for display.
            lastProfit = (long) profitToday;
            return getProfitText((long) profitToday, couldntFetch);
        } catch (Exception e) {
            // Any exception, including a parse error or an index error, logs and returns null. The
            // tick handler then draws nothing and skips the listeners.
            SkyMe.LOGGER.error("[SkyMe Profit Calculator] Failed to calculate reward chest profit for KUUDRA! ", e);
            return null;
        }
    }

    /**
     * Prices a single stack by the same rules as the chest loop, with these differences: a missing
     * price counts as 0 with no incomplete flag, and key and kismet costs are never involved.
     * Essence and shard quantities come from the name, not from the stack count.
     */
    public static double stackValue(ItemStack stack) {
        String itemName = stack.getHoverName().getString();
        String itemId = getSkyblockApiId(stack);
        // This branch takes stacks with no id as well as every essence or shard.
        if (itemId.isEmpty() || itemName.contains("Essence") || itemName.contains("Shard")) {
            if (itemName.contains("Essence") && KuudraUtil.config().chestProfit.includeEssence) {
                Matcher matcher = ESSENCE_PATTERN.matcher(itemName);
                if (matcher.matches()) {
                    int quantity = matcher.group("amount") != null
                            ? Integer.parseInt(matcher.group("amount").replace(",", ""))
                            : 1;
                    if (matcher.group("type").equalsIgnoreCase("CRIMSON")) {
                        quantity = (int) (quantity * computeCrimsonEssenceMultiplier());
                    }
                    // Essence uses the stack's own resolved id. If that id is empty, the price is
                    // 0 and so is the result.
                    return KuudraPrices.getItemPrice(itemId).orElse(0) * quantity;
                }
            }
            if (itemName.contains("Shard") && !itemName.contains("Reroll")) {
                Matcher matcher = SHARD_PATTERN.matcher(itemName);
                String shardId = getShardApiIdFromItemName(stack);
                // The shard id is resolved before the name is matched, and both are needed for a
                // nonzero value.
                if (matcher.matches() && shardId != null) {
                    int quantity = matcher.group("amount") != null
                            ? Integer.parseInt(matcher.group("amount").replace(",", ""))
                            : 1;
                    return KuudraPrices.getItemPrice(shardId).orElse(0) * quantity;
                }
            }
            // This covers stacks with no id that are neither priced essence nor a matching shard,
            // including essence when includeEssence is off.
            return 0;
        }
        if (WORTHLESS_ITEMS.contains(itemId)) {
            return 0;
        }
        return KuudraPrices.getItemPrice(itemId).orElse(0) * stack.getCount();
    }

    /** Crimson essence multiplier from the pet's tier bonus and level:
     *  1 + tierBonus * (level / 100) / 100. */
    public static float computeCrimsonEssenceMultiplier() {
        KuudraPet pet = Kuudra.getKuudraProfileData().kuudraPet();
        // Any tier not listed uses the 10% base.
        float baseBonus = switch (pet.tier()) {
            case "COMMON" -> 10f;
            case "UNCOMMON" -> 15f;
            case "RARE" -> 15f;
            case "EPIC" -> 20f;
            case "LEGENDARY" -> 20f;
            default -> 10f;
        };
        // Floating division keeps fractional levels of the bonus. For example, EPIC at level 100
        // gives 20 × 1 = 20, so the multiplier is 1.2. RARE at level 50 gives 15 × 0.5 = 7.5, so
        // the multiplier is 1.075.
        float itemBonus = baseBonus * (pet.level() / 100f);
        return 1 + itemBonus / 100;
    }

    /** Key price plus two Corrupted Nether Stars and the faction's enchanted material
     *  (2, 4, 16, 40 or 80 by tier). The boolean is false when a material price was missing. */
    public static DoubleBooleanPair computeKuudraKeyPrice(String key) {
        // Accepts only the display names in KUUDRA_KEYS, not the price ids.
        String keyId = KUUDRA_KEYS.get(key);
        if (keyId == null) {
            throw new IllegalArgumentException("Expected a Kuudra Key variant but got: " + key);
        }
        // Falls back to the EMPTY defaults for keys missing from the profile data.
        KuudraProfileData profileData = Kuudra.getKuudraProfileData();
        int keyPrice = profileData.kuudraKeyPrices().getOrDefault(keyId,
                KuudraProfileData.EMPTY.kuudraKeyPrices().get(keyId));
        // The switch has no default, so it compiles only while these two cases cover every faction
        // value.
        String faction = switch (profileData.faction()) {
            case MAGE -> "ENCHANTED_MYCELIUM";
            case BARBARIAN -> "ENCHANTED_RED_SAND";
        };
        int requiredBlocks = switch (keyId) {
            case "KUUDRA_TIER_KEY" -> 2;
            case "KUUDRA_HOT_TIER_KEY" -> 4;
            case "KUUDRA_BURNING_TIER_KEY" -> 16;
            case "KUUDRA_FIERY_TIER_KEY" -> 40;
            case "KUUDRA_INFERNAL_TIER_KEY" -> 80;
            default ->
                    throw new IllegalArgumentException("Expected a Kuudra Key variant but got: " + key);
        };
        double price = 0;
        boolean pricesFound = true;
        OptionalDouble factionPrice = KuudraPrices.getItemPrice(faction);
        OptionalDouble starPrice = KuudraPrices.getItemPrice("CORRUPTED_NETHER_STAR");
        // Worked example for a Hot key: a key price of 200,000, an enchanted material at 1,000 and
        // a star at 50,000 give 200,000 + 4 × 1,000 + 2 × 50,000 = 304,000. A missing material
        // price leaves its part out, so the total is understated and the flag is false.
        price += keyPrice;
        if (factionPrice.isPresent()) {
            price += factionPrice.getAsDouble() * requiredBlocks;
        } else {
            pricesFound = false;
        }
        if (starPrice.isPresent()) {
            price += starPrice.getAsDouble() * 2;
        } else {
            pricesFound = false;
        }
        return DoubleBooleanPair.of(price, pricesFound);
    }

    static Component getProfitText(long profit, boolean couldntFetch) {
        // Positive totals get " +". Zero and losses get a space char, which concatenates as " ".
        // So 1234567 gives " +1,234,567 Coins", 0 gives " 0 Coins", and -500 gives " -500 Coins".
        return Component.literal((profit > 0 ? " +" : ' ') + INTEGER_NUMBERS.format(profit) + " Coins")
                .withStyle(getProfitColor(couldntFetch, profit));
    }

    /**
     * Checks run in order: an incomplete total always gets incompleteColor. Next, a total whose
     * absolute value is strictly below the threshold is neutral. For example, with a threshold of
     * 10,000, -9,999 is neutral while 10,000 uses profitColor.
     */
    static ChatFormatting getProfitColor(boolean couldntFetch, long profit) {
        KuudraConfig.ChestProfit config = KuudraUtil.config().chestProfit;
        if (couldntFetch) return config.incompleteColor;
        if (Math.abs(profit) < config.neutralThreshold) return config.neutralColor;
        return profit > 0 ? config.profitColor : config.lossColor;
    }

    /** Replaces the chest title with two widgets: the title on the left and the profit on the right. */
    private static void addValueToContainer(Minecraft minecraft, ContainerScreen screen, Component profitText, Component screenTitleText) {
        hideChestNameLabel = true;

        // This runs every tick, so the old pair of widgets is removed first. Without it, a new
        // pair would pile up each tick.
        Screens.getWidgets(screen).removeIf(ChestValueTextWidget.class::isInstance);

        KuudraContainerScreenAccessor accessor = (KuudraContainerScreenAccessor) screen;
        // Subtracts 8 for the side margins. The name starts at leftPos + 8, and the value ends 4
        // pixels short of the right edge.
        int containerWidth = accessor.skyme$getImageWidth() - 8;
        int startX = accessor.skyme$getLeftPos();
        int startY = accessor.skyme$getTopPos();
        // The profit may use at least half the width minus 2, or more when the title is short. For
        // example, with a width of 168 and a title 60 wide, max(82, 108) = 108. A profit 70 wide
        // then gets 70, and the name gets 168 - 70 - 2 = 96.
        int valueThird = Math.max(containerWidth / 2 - 2, containerWidth - minecraft.font.width(screenTitleText));
        int valueWidth = Math.min(minecraft.font.width(profitText), valueThird);

        StringWidget valueWidget = new ChestValueTextWidget(valueWidth, 9 /* font.lineHeight */, profitText, minecraft.font);
        // Right-aligns the value. With a width of 168 and a value 70 wide, it starts at leftPos +
        // 102 and ends at leftPos + 172.
        valueWidget.setPosition(startX + containerWidth - valueWidget.getWidth() + 4, startY + 6);
        Screens.getWidgets(screen).add(valueWidget);

        // 0x404040 is the gray vanilla uses for container titles. Only the copy is restyled, so
        // the title component passed in is left unchanged.
        StringWidget nameWidget = new ChestValueTextWidget(containerWidth - valueWidth - 2, 9, screenTitleText.copy().withStyle(Style.EMPTY.withColor(0x404040)), minecraft.font);
        nameWidget.setPosition(startX + 8, startY + 6);
        Screens.getWidgets(screen).add(nameWidget);
    }

    /** Resolves the price id of a stack: shiny prefix, shard ids containing ';', per-type naming,
     *  else the plain {@code id}. */
    public static String getSkyblockApiId(ItemStack stack) {
        CompoundTag customData = ItemUtils.getCustomData(stack);
        String id = customData.getStringOr("id", "");
        // Shininess is checked first, so a shiny stack always gets the "SHINY_" prefix, even when
        // its id is empty.
        if (customData.contains("is_shiny")) return "SHINY_" + id;
        // An id containing ';' with no matching shard entry continues to the switch and is
        // returned unchanged.
        if (id.contains(";")) {
            String shardName = shardBazaarName("internalName", id);
            if (shardName != null) {
                return shardName;
            }
        }
        switch (id) {
            // Books are priced as ENCHANTMENT_<NAME>_<LEVEL> using the first enchantment.
            case "ENCHANTED_BOOK" -> {
                if (!customData.contains("enchantments")) {
                    break;
                }
                CompoundTag enchantments = customData.getCompoundOrEmpty("enchantments");
                String rawName = enchantments.keySet().stream().findFirst().orElse("");
                return "ENCHANTMENT_" + rawName.toUpperCase(Locale.ENGLISH) + "_" +
                        enchantments.getIntOr(rawName, 0);
            }
            case "PET" -> {
                // Pets are priced as their level-1 listing, in the form LVL_1_<tier>_<type>,
                // whatever their real level.
                KuudraPet pet = KuudraPet.fromStack(stack);
                return "LVL_1_" + pet.tier() + '_' + pet.type();
            }
            // Arrow cases never fall through. So a potion missing either the potion or the
            // potion_level tag leaves the switch and returns "POTION". For example, potion "speed"
            // at level 3 as a splash potion gives "SPEED_POTION_3_SPLASH".
            case "POTION" -> {
                String enhanced = customData.getBooleanOr("enhanced", false) ? "_ENHANCED" : "";
                String extended = customData.getBooleanOr("extended", false) ? "_EXTENDED" : "";
                String splash = customData.getBooleanOr("splash", false) ? "_SPLASH" : "";
                if (customData.contains("potion") && customData.contains("potion_level")) {
                    return (customData.getStringOr("potion", "") + '_' + id + '_' + customData.getIntOr("potion_level", 0) + enhanced + extended + splash).toUpperCase(Locale.ENGLISH);
                }
            }
            // For example, a runes tag of {zap: 2} gives "ZAP_RUNE_2". Without a runes tag, the
            // plain id is returned.
            case "RUNE", "UNIQUE_RUNE" -> {
                if (!customData.contains("runes")) {
                    break;
                }
                CompoundTag runes = customData.getCompoundOrEmpty("runes");
                String rawName = runes.keySet().stream().findFirst().orElse("");
                return rawName.toUpperCase(Locale.ENGLISH) + "_RUNE_" + runes.getIntOr(rawName, 0);
            }
            // Attribute shards are resolved through their display name.
            case "ATTRIBUTE_SHARD" -> {
                // When no repo entry matches the name, the id stays "ATTRIBUTE_SHARD".
                String fromRepo = getShardApiIdFromItemName(stack);
                if (fromRepo != null) {
                    return fromRepo;
                }
            }
            default -> {
            }
        }
        return id;
    }

    /** Looks up the bazaar id of a shard by its custom name, with the {@code " Shard"} suffix and
     *  {@code BUY }/{@code SELL } prefixes stripped. Returns {@code null} when the stack has no
     *  custom name or no {@code attribute_shards} entry's {@code displayName} matches. */
    static @Nullable String getShardApiIdFromItemName(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_NAME)) {
            return null;
        }
        // The has check above ensures this get finds a custom name.
        String name = stack.get(DataComponents.CUSTOM_NAME).getString();
        int shardSuffix = name.indexOf("Shard");
        if (shardSuffix > -1) {
            name = name.substring(0, shardSuffix - 1);
        }
        // replace removes every "BUY " and "SELL " anywhere in the name, not just at the start.
        return shardBazaarName("displayName", name.replace("BUY ", "").replace("SELL ", ""));
    }

    /** Returns the bazaar id of the {@code attribute_shards} entry whose {@code fieldName}
     *  equals {@code fieldValue}, or {@code null} when the {@code attribute_shards} table or
     *  the matching entry is absent. Keyed by the given field so the table supports both the
     *  reverse-name lookup ({@code displayName}) and the direct id lookup ({@code
     *  internalName}) from one definition set. */
    private static @Nullable String shardBazaarName(String fieldName, String fieldValue) {
        JsonObject table = MiscRepo.getConstant("attribute_shards");
        // A missing table, or an "attributes" value that is not an array, gives null, and callers
        // fall back as if no entry matched.
        if (table == null || table.get("attributes") == null || !table.get("attributes").isJsonArray()) {
            return null;
        }
        // The scan is linear on every call and the first matching entry wins. Entries that match
        // but lack bazaarName are passed over.
        Iterator<JsonElement> iter = table.getAsJsonArray("attributes").iterator();
        while (iter.hasNext()) {
            JsonElement elem = iter.next();
            JsonObject obj = elem.getAsJsonObject();
            if (obj.has(fieldName) && obj.get(fieldName).getAsString().equals(fieldValue) && obj.has("bazaarName")) {
                return obj.get("bazaarName").getAsString();
            }
        }
        return null;
    }

    /** Exposes the chest valuation to tests. */
    public static @Nullable Component profitForTesting(ChestMenu screen) {
        return getRewardChestProfit(screen);
    }

    /** Exposes the api id resolution to tests. */
    public static String apiIdForTesting(ItemStack stack) {
        return getSkyblockApiId(stack);
    }

    /** Text widget without drop shadow that scrolls when the text is wider than the widget. */
    private static class ChestValueTextWidget extends StringWidget {
        private ChestValueTextWidget(int width, int minConditionalHeight, Component screenTitleText, Font font) {
            super(width, minConditionalHeight, screenTitleText.copy().withStyle(Style.EMPTY.withShadowColor(0)), font);
            // The scroll limit is set to the width given to the constructor. A profit wider than
            // valueWidth, or a title wider than the space left, scrolls instead of overlapping the
            // other widget.
            setMaxWidth(getWidth(), TextOverflow.SCROLLING);
        }
    }
}
