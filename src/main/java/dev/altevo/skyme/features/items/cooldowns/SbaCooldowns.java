/*
 * Tracks Skyblock item ability cooldowns on the client. load fills ITEM_COOLDOWNS with per-id
 * durations from a bundled JSON resource. Chat messages, grappling hook reels and log breaks then
 * call put, which stores an Entry holding the duration and start time in COOLDOWNS unless that id
 * is still cooling down. Rendering code asks isOnCooldown, getRemainingCooldownPercent and
 * shouldDraw with an ItemStack; these resolve the stack's Skyblock id and fall back to a
 * zero-length entry. All state is static and shared by every caller.
 */
package dev.altevo.skyme.features.items.cooldowns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tracks item ability cooldowns by Skyblock item id. Cooldowns are started from chat
 * messages, item use and block breaks, and can be added through {@link #put(String, long)}.
 */
public final class SbaCooldowns {
    /**
     * The cooldown map for item cooldowns.
     */
    private static final Object2IntMap<String> ITEM_COOLDOWNS = new Object2IntOpenHashMap<>();
    /**
     * A mapping of item ids to their cooldown entries. An entry may already have expired.
     */
    private static final Map<String, Entry> COOLDOWNS = new HashMap<>();
    /*
     * Entry returned for items without a tracked cooldown.
     */
    private static final Entry NULL_ENTRY = new Entry(0);
    /**
     * Ids of items that are considered to be part of the full bat person set
     */
    private static final Set<String> BAT_PERSON_SET_IDS = Set.of("BAT_PERSON_BOOTS", "BAT_PERSON_LEGGINGS", "BAT_PERSON_CHESTPLATE", "BAT_PERSON_HELMET");
    /**
     * Matches any ability cast chat message
     */
    static final Pattern ABILITY_CHAT_PATTERN = Pattern.compile("§aUsed §r§6[A-Za-z ]+§r§a! §r§b\\([0-9]+ Mana\\)§r");

    private SbaCooldowns() {
    }

    /**
     * Loads item cooldowns from resources (/skyme_items/cooldowns.json).
     */
    static void load() {
        // A missing resource gives a null stream, which is turned into an exception caught below,
        // as is any parse error. In either case the error is only logged, and ITEM_COOLDOWNS may
        // stay empty or partly filled, so put(String) starts nothing for the missing ids.
        try (InputStream is = SbaCooldowns.class.getResourceAsStream("/skyme_items/cooldowns.json")) {
            if (is == null) throw new IllegalStateException("cooldowns.json missing");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> it : json.entrySet()) {
                // Each value must be a number, read as milliseconds, because Entry compares it
                // against System.currentTimeMillis.
                ITEM_COOLDOWNS.put(it.getKey(), it.getValue().getAsInt());
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load item cooldowns", e);
        }
    }

    private static boolean enabled() {
        return SkyMeConfigManager.get().items.cooldowns.enabled;
    }

    public static void onChat(Component message) {
        if (!enabled() || !SkyblockState.isOnHypixel()) return;
        // This compares the plain text with formatting removed, so a message with this exact text
        // starts the CHICKEN_HEAD cooldown no matter what is held.
        if (message.getString().equals("You laid an egg!")) {
            put("CHICKEN_HEAD");
        }

        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Ability messages name no item, so the main-hand item is taken as the caster. The pattern
        // includes legacy formatting codes, so the message is first rebuilt into that form.
        if (ABILITY_CHAT_PATTERN.matcher(getFormattedText(message)).matches()) {
            put(mc.player.getMainHandItem());
        }
    }

    public static void onBlockBreak(BlockPos pos) {
        var mc = Minecraft.getInstance();
        // The block is read from the client level, so the check only matches while the block at
        // pos is still a log when this is called.
        if (!enabled() || mc.level == null || mc.player == null || !SkyblockState.isOnSkyblock()) return;
        BlockState state = mc.level.getBlockState(pos);
        var stack = mc.player.getMainHandItem();
        String id = skyblockId(stack);
        if (id == null) return;
        if (id.equals("JUNGLE_AXE") || id.equals("TREECAPITATOR_AXE")) {
            if (state.is(BlockTags.LOGS)) {
                // This sets a floor of 400 ms: with no table entry the cooldown is 400, and a
                // table value of 2000 gives 2000.
                put(id, Math.max(ITEM_COOLDOWNS.getOrDefault(id, 0), 400));
            }
        }
    }

    static InteractionResult onUseItem(Player player) {
        if (!enabled()) return InteractionResult.PASS;
        // A cheap vanilla item check comes first, so only fishing rods go on to the custom-data id
        // lookup.
        if (!(player.getMainHandItem().getItem() == Items.FISHING_ROD)) return InteractionResult.PASS;
        String id = skyblockId(player.getMainHandItem());
        if (id != null && id.equals("GRAPPLING_HOOK")) {
            // A cooldown starts only when a bobber is already out, which is the use that reels it
            // back in.
            if (player.fishing == null) return InteractionResult.PASS;
            // A full bat person set gives a zero-length entry. That entry is never on cooldown,
            // but it still replaces an expired one.
            put(id, isWearingFullBatPerson(player) ? 0 : ITEM_COOLDOWNS.getOrDefault(id, 0));
        }
        return InteractionResult.PASS;
    }

    private static boolean isWearingFullBatPerson(Player player) {
        // The labeled block returns true only if every humanoid armor slot holds a bat person
        // piece. An empty slot or any other id breaks out, skipping the return true, and falls
        // through to false.
        label:
        {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
                String id = skyblockId(player.getItemBySlot(slot));
                if (id == null || !BAT_PERSON_SET_IDS.contains(id)) break label;
            }
            return true;
        }
        return false;
    }

    private static String skyblockId(ItemStack stack) {
        // Returns null when the stack's custom data has no string id.
        return ItemsItemUtils.getCustomData(stack).getString("id").orElse(null);
    }

    static void put(ItemStack stack) {
        put(skyblockId(stack));
    }

    /**
     * Adds a new cooldown for the supplied item id. If the item is already on cooldown, it won't be added again.
     */
    static void put(String id) {
        // Null or empty ids start nothing. So do ids missing from the table, because their default
        // of 0 fails the check below.
        if (id == null || id.isEmpty()) return;
        int cooldown = ITEM_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) put(id, cooldown);
    }

    /**
     * Adds a new cooldown for the supplied item id and cooldown time (ms). If the item is already on cooldown, it won't be added again.
     */
    static void put(String id, long cooldown) {
        // Only negative durations throw. Zero is accepted and gives an entry that has already
        // expired.
        if (cooldown < 0) throw new IllegalArgumentException("Cooldown must be positive and not 0");
        Entry entry = COOLDOWNS.get(id);
        // An active entry is kept, so a second trigger during a cooldown does not restart it.
        // Expired entries are overwritten, never removed.
        if (entry == null || !entry.isOnCooldown()) {
            COOLDOWNS.put(id, new Entry(cooldown));
        }
    }

    public static boolean isOnCooldown(ItemStack item) {
        return get(item).isOnCooldown();
    }

    public static double getRemainingCooldownPercent(ItemStack item) {
        return get(item).getRemainingCooldownPercent();
    }

    private static Entry get(ItemStack item) {
        String id = skyblockId(item);
        // Items without an id and untracked ids share NULL_ENTRY, whose zero duration means never
        // on cooldown and 0 percent remaining.
        return id == null ? NULL_ENTRY : COOLDOWNS.getOrDefault(id, NULL_ENTRY);
    }

    public static boolean shouldDraw(ItemStack item) {
        // The config flag and Skyblock state are checked before the map lookup, so outside
        // Skyblock no overlay is drawn even for a tracked item.
        return enabled() && SkyblockState.skyblockFeaturesActive() && isOnCooldown(item);
    }

    public static boolean isAbilityChat(Component chatComponent) {
        return ABILITY_CHAT_PATTERN.matcher(getFormattedText(chatComponent)).matches();
    }

    static String getFormattedText(Component text) {
        StringBuilder builder = new StringBuilder();
        // FIXME avoid double-appending formatting code of parent chat component
        Style parentStyle = text.getStyle();
        // Each styled segment is written as its legacy codes, its text and a reset. For example, a
        // green segment "Used " becomes §aUsed §r. Segments with the empty style take the root
        // component's style instead.
        text.visit((style, string) -> {
            builder.append(formattingCode(style, parentStyle)).append(string).append(ChatFormatting.RESET);
            return Optional.empty();
        }, Style.EMPTY);
        return builder.toString();
    }

    /**
     * Provides the formatting codes for a style
     *
     * @param style       to retrieve the formatting codes for
     * @param parentStyle parentStyle to use if style.isEmpty()
     */
    private static String formattingCode(Style style, Style parentStyle) {
        StringBuilder builder = new StringBuilder();
        // This is an identity check against the shared Style.EMPTY. The parent is rendered with
        // Style.EMPTY as its own parent, which ends the recursion after one level.
        if (style == Style.EMPTY) {
            builder.append(parentStyle != Style.EMPTY ? formattingCode(parentStyle, Style.EMPTY) : "");
        } else {
            TextColor color = style.getColor();
            if (color != null) {
                // Alpha is masked off, and the color is matched to the first ChatFormatting entry
                // with exactly the same RGB. A custom hex color with no legacy equivalent adds no
                // color code.
                int rgb = color.getValue() & 0xFFFFFF;
                for (ChatFormatting value : ChatFormatting.values()) {
                    TextColor legacyColor = TextColor.fromLegacyFormat(value);
                    if (legacyColor != null && (legacyColor.getValue() & 0xFFFFFF) == rgb) {
                        builder.append(value);
                        break;
                    }
                }
            }
            // Decoration codes come after the color code, since a legacy color code clears any
            // decorations written before it.
            if (style.isBold()) builder.append(ChatFormatting.BOLD);
            if (style.isItalic()) builder.append(ChatFormatting.ITALIC);
            if (style.isUnderlined()) builder.append(ChatFormatting.UNDERLINE);
            if (style.isStrikethrough()) builder.append(ChatFormatting.STRIKETHROUGH);
            if (style.isObfuscated()) builder.append(ChatFormatting.OBFUSCATED);
        }

        return builder.toString();
    }

    /**
     * Holds the duration and the start time in epoch milliseconds. Expiry is computed on each
     * query instead of being stored.
     */
    private record Entry(long cooldown, long lastUse) {
        Entry(long cooldown) {
            this(cooldown, System.currentTimeMillis());
        }

        boolean isOnCooldown() {
            return System.currentTimeMillis() < lastUse + cooldown;
        }

        long getRemainingCooldown() {
            long remaining = lastUse + cooldown - System.currentTimeMillis();
            // Clamped so that an expired entry reports 0 instead of a negative time.
            return remaining <= 0 ? 0 : remaining;
        }

        double getRemainingCooldownPercent() {
            // The fraction of the duration left, from 1 down to 0. For example, a 400 ms cooldown
            // with 100 ms remaining gives 0.25. Zero-length entries are never on cooldown, so they
            // return 0 without dividing by zero.
            return isOnCooldown() ? (double) getRemainingCooldown() / cooldown : 0;
        }
    }

}
