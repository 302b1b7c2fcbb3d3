/*
 * Holds the attribute shard table loaded from the repo and the player's per-profile shard
 * progress. init registers reload with the repo, a chat listener and inventory listeners. reload
 * rebuilds shards and tiersByRarity, which all tier arithmetic reads. readMenu records syphoned
 * and Hunting Box amounts from menus, onChat adds gains to the Hunting Box and notifies listeners
 * with currentGainLine set, and spend subtracts used shards. Every progress change calls
 * markDirty.
 */
package dev.altevo.skyme.features.misc.attribute;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The attribute shard table and the player's shard progress. The table (every shard's internal
 * name, bazaar id, display name and rarity, and the shards each tier takes per rarity) comes from
 * the repo constant "attribute_shards"; the progress (shards syphoned into each attribute and held
 * in the Hunting Box) is kept per profile in {@link MiscProfileStorage}, read from the Attribute
 * Menu, the Hunting Box and the chat lines that add shards.
 */
public final class AttributeShardsData {
    /** An Attribute Menu entry: the attribute name and its tier numeral. */
    public static final Pattern ATTRIBUTE_SHARD_NAME = Pattern.compile("(?<name>.+?)(?: (?<tier>[IVX]+))?");
    /**
     * Captures the amount before the slash with separators, so "Syphoned: 1,250/3,000" yields
     * "1,250".
     */
    private static final Pattern SYPHONED = Pattern.compile("(?:Syphoned|Progress|Shards?): (?<amount>[\\d,]+)/(?<total>[\\d,]+)");
    private static final Pattern OWNED = Pattern.compile("(?:Owned|Amount|Stored): (?<amount>[\\d,]+)");
    /**
     * These gain patterns share one shape. An optional "a "/"an " or "x<count> " comes before a
     * lazily matched name, so a trailing " Shard"/" Shards" is not part of the name. "You caught
     * x3 Tiger Shards!" gives amount 3 and name "Tiger".
     */
    private static final Pattern CAUGHT = Pattern.compile("You caught (?:an? |x(?<amount>\\d+) )?(?<name>.+?) Shards?!?.*");
    private static final Pattern CAPTURED = Pattern.compile("(?:You captured|TRAPPED!|CAPTURED!) (?:an? |x(?<amount>\\d+) )?(?<name>.+?) Shards?!?.*");
    private static final Pattern FUSED = Pattern.compile("FUSION! You (?:obtained|created) (?:an? |x(?<amount>\\d+) )?(?<name>.+?) Shards?!?.*");
    private static final Pattern OTHER = Pattern.compile("(?:LOOT SHARE )?You (?:received|got) (?:an? |x(?<amount>\\d+) )?(?<name>.+?) Shards?!?.*");

    /** How a shard was gained. */
    public enum ShardSource { HUNT, CAPTURED, FUSION, OTHER }

    @FunctionalInterface
    public interface GainListener {
        void onGain(String internalName, int amount, ShardSource source);
    }

    /** One table entry. */
    public record ShardInfo(String internalName, String displayName, String rarity) {}

    /**
     * Called in registration order; nothing ever removes a listener.
     */
    private static final List<GainListener> LISTENERS = new ArrayList<>();
    /**
     * LinkedHashMap keeps the constant's order; a missing constant leaves it empty.
     */
    private static Map<String, ShardInfo> shards = Map.of();
    private static Map<String, int[]> tiersByRarity = Map.of();
    /**
     * Set only while onChat runs the listeners.
     */
    private static @Nullable String currentGainLine = null;
    /**
     * Guards against registering the repo, chat and inventory listeners twice.
     */
    private static boolean initialized = false;

    private AttributeShardsData() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        MiscRepo.init();
        MiscRepo.onReload(AttributeShardsData::reload);
        reload();
        // Action-bar messages are ignored. Text is colour-stripped and trimmed before matching,
        // and any parsing exception is logged so it stops at this handler.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return;
            try {
                onChat(MiscText.removeColor(message.getString()).trim());
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Shard gain parsing failed", exception);
            }
        });
        MiscInventory.onFullyOpened(inventory -> readMenu(inventory.title, inventory.items()));
        MiscInventory.onUpdated(inventory -> readMenu(inventory.title, inventory.items()));
    }

    /** Rebuilds the shard table from the repo constant, the tier table falling back to the bundled seed. */
    static void reload() {
        JsonObject constant = MiscRepo.getConstant(MiscRepo.ATTRIBUTE_SHARDS);
        Map<String, ShardInfo> table = new LinkedHashMap<>();
        if (constant != null && constant.get("attributes") instanceof JsonArray attributes) {
            for (JsonElement element : attributes) {
                if (!(element instanceof JsonObject entry) || !entry.has("internalName")) continue;
                String internal = entry.get("internalName").getAsString();
                // Without a display name, the internal name is title-cased, for example
                // "TIGER_SHARK" becomes "Tiger Shark". The rarity defaults to COMMON and is
                // upper-cased to match the tier keys.
                String display = entry.has("displayName") ? entry.get("displayName").getAsString() : titleCase(internal);
                String rarity = entry.has("rarity") ? entry.get("rarity").getAsString().toUpperCase(Locale.ROOT) : "COMMON";
                table.put(internal, new ShardInfo(internal, display, rarity));
            }
        }
        shards = table;
        // The constant's own tier table wins; otherwise the bundled seed is used; failing both, an
        // empty table leaves every shard with no tiers.
        JsonObject tiers = constant != null && constant.get("rarityTiers") instanceof JsonObject own ? own
                : MiscRepo.bundled(MiscRepo.ATTRIBUTE_SHARDS).get("rarityTiers") instanceof JsonObject seed ? seed : new JsonObject();
        Map<String, int[]> byRarity = new LinkedHashMap<>();
        for (var entry : tiers.entrySet()) {
            if (!(entry.getValue() instanceof JsonArray array)) continue;
            int[] amounts = new int[array.size()];
            for (int i = 0; i < amounts.length; i++) amounts[i] = array.get(i).getAsInt();
            // Keys are upper-cased to match ShardInfo.rarity; a non-numeric array element throws
            // from getAsInt.
            byRarity.put(entry.getKey().toUpperCase(Locale.ROOT), amounts);
        }
        tiersByRarity = byRarity;
    }

    public static void onShardGain(GainListener listener) {
        LISTENERS.add(listener);
    }

    /** The chat line of the gain being reported, for listeners that quote it. */
    public static @Nullable String currentGainLine() {
        return currentGainLine;
    }

    public static @Nullable ShardInfo shardInfo(String internalName) {
        return shards.get(internalName);
    }

    /** The display name of a shard by bazaar id ("SHARD_TIGER") or internal name, or null. */
    public static @Nullable String shardDisplayName(String id) {
        // The internal name is tried first, then the bazaar id is mapped through the repo.
        ShardInfo info = shards.get(id);
        if (info == null) {
            String internal = MiscRepo.shardInternalName(id);
            info = internal == null ? null : shards.get(internal);
        }
        return info == null ? null : info.displayName();
    }

    /** Whether an item id names a shard: its internal name or its bazaar id. */
    public static boolean isAttributeShard(String skyblockId) {
        return shards.containsKey(skyblockId) || MiscRepo.shardInternalName(skyblockId) != null;
    }

    /** The shard name (internal name) for a shard item id; throws for an id that is no known shard. */
    public static String shardInternalNameToShardName(String skyblockId) {
        // Never throws for an id that isAttributeShard accepts, since both methods check the same
        // two lookups.
        if (shards.containsKey(skyblockId)) return skyblockId;
        String internal = MiscRepo.shardInternalName(skyblockId);
        if (internal == null) throw new IllegalStateException("Unknown shard id " + skyblockId);
        return internal;
    }

    /** The shard whose display name (or typed name) this is, or null. */
    public static @Nullable String shardByDisplayName(String name) {
        for (ShardInfo info : shards.values()) {
            // A case-insensitive linear scan of display names; the repo mapping is only tried when
            // no display name matches.
            if (info.displayName().equalsIgnoreCase(name.trim())) return info.internalName();
        }
        return MiscRepo.attributeNameToInternalName(name.trim());
    }

    private static int[] tiers(String internalName) {
        ShardInfo info = shards.get(internalName);
        // An unknown shard or rarity gives an empty array, so maxTier and amountToMax are 0.
        return info == null ? new int[0] : tiersByRarity.getOrDefault(info.rarity(), new int[0]);
    }

    public static int maxTier(String internalName) {
        return tiers(internalName).length;
    }

    /** Shards that take the attribute from nothing to its max tier. */
    public static int amountToMax(String internalName) {
        int total = 0;
        for (int amount : tiers(internalName)) total += amount;
        return total;
    }

    /** {tier reached, shards to the next tier (0 at max), shards to max} for a syphoned amount. */
    public static int[] findTierAndAmountUntilNext(String internalName, int amount) {
        int[] tiers = tiers(internalName);
        int tier = 0;
        int used = 0;
        // With tiers {1, 2, 3} and amount 4, it passes tier 0 (used 1) and tier 1 (used 3), then
        // stops because 3 + 3 > 4. The result is {2, 2, 2}. Amount 6 gives {3, 0, 0}.
        while (tier < tiers.length && used + tiers[tier] <= amount) {
            used += tiers[tier];
            tier++;
        }
        int toNext = tier < tiers.length ? used + tiers[tier] - amount : 0;
        int toMax = Math.max(0, amountToMax(internalName) - amount);
        return new int[]{tier, toNext, toMax};
    }

    /** The stored progress of a shard on this profile, or null when never seen. */
    public static MiscProfileStorage.@Nullable AttributeShardData storedData(String internalName) {
        var profile = MiscProfileStorage.profileSpecific();
        // This is read-only and never creates an entry, unlike stored, which inserts an empty
        // record on first use.
        return profile == null ? null : profile.attributeShards.get(internalName);
    }

    private static MiscProfileStorage.@Nullable AttributeShardData stored(String internalName) {
        var profile = MiscProfileStorage.profileSpecific();
        return profile == null ? null : profile.attributeShards.computeIfAbsent(internalName, _ -> new MiscProfileStorage.AttributeShardData());
    }

    /** Forgets every shard counted in the Hunting Box. */
    public static void resetHuntingBoxShards() {
        var profile = MiscProfileStorage.profileSpecific();
        if (profile == null) return;
        for (var data : profile.attributeShards.values()) data.amountInBox = 0;
        MiscProfileStorage.markDirty();
    }

    /** Attribute Menu: syphoned amounts; Hunting Box: shards held there. */
    static void readMenu(String title, Map<Integer, ItemStack> items) {
        // The title decides which amount is read; any other chest is ignored.
        boolean attributeMenu = MiscInventory.ATTRIBUTE_MENU.matcher(title).matches();
        boolean huntingBox = MiscInventory.HUNTING_BOX.matcher(title).matches();
        if (!attributeMenu && !huntingBox) return;
        for (ItemStack stack : items.values()) {
            String id = MiscItems.internalNameInInventory(stack, title);
            if (id == null || !isAttributeShard(id)) continue;
            var data = stored(shardInternalNameToShardName(id));
            // Without a loaded profile, reading stops altogether and markDirty is not called.
            if (data == null) return;
            for (String line : MiscItems.cleanLore(stack)) {
                // Every matching lore line overwrites the amount, so the last match wins.
                Matcher matcher = (attributeMenu ? SYPHONED : OWNED).matcher(line.trim());
                if (!matcher.find()) continue;
                int amount = MiscText.formatInt(matcher.group("amount"));
                if (attributeMenu) data.amountSyphoned = amount;
                else data.amountInBox = amount;
            }
            // A Hunting Box shard with no "Owned" lore line falls back to the stack count.
            if (huntingBox && MiscItems.cleanLore(stack).stream().noneMatch(line -> OWNED.matcher(line).find())) {
                data.amountInBox = stack.getCount();
            }
        }
        // Marked dirty after every matching menu read, even when no value changed.
        MiscProfileStorage.markDirty();
    }

    static void onChat(String message) {
        ShardSource source;
        Matcher matcher;
        // Patterns are tried in this order and the first full match wins, so OTHER only catches
        // lines the others reject.
        if ((matcher = CAUGHT.matcher(message)).matches()) source = ShardSource.HUNT;
        else if ((matcher = CAPTURED.matcher(message)).matches()) source = ShardSource.CAPTURED;
        else if ((matcher = FUSED.matcher(message)).matches()) source = ShardSource.FUSION;
        else if ((matcher = OTHER.matcher(message)).matches()) source = ShardSource.OTHER;
        else return;
        String internal = shardByDisplayName(matcher.group("name"));
        if (internal == null) return;
        // \d+ allows digits only, so no separators appear; a count too large for int throws, which
        // the chat handler logs.
        int amount = matcher.group("amount") == null ? 1 : Integer.parseInt(matcher.group("amount"));
        // Gained shards land in the Hunting Box.
        var data = stored(internal);
        // Without a profile nothing is counted, but listeners are still notified.
        if (data != null) {
            data.amountInBox += amount;
            MiscProfileStorage.markDirty();
        }
        currentGainLine = message;
        // finally clears currentGainLine even when a listener throws, so it never leaks into later
        // calls.
        try {
            for (GainListener listener : LISTENERS) listener.onGain(internal, amount, source);
        } finally {
            currentGainLine = null;
        }
    }

    /** Removes shards spent from the Hunting Box (fusion inputs). */
    static void spend(String internalName, int amount) {
        var data = stored(internalName);
        if (data == null) return;
        // Clamped at zero, so spending 5 with 3 in the box leaves 0.
        data.amountInBox = Math.max(0, data.amountInBox - amount);
        MiscProfileStorage.markDirty();
    }

    private static String titleCase(String internal) {
        StringBuilder out = new StringBuilder();
        for (String word : internal.toLowerCase(Locale.ROOT).split("_")) {
            // Empty pieces from doubled or edge underscores are skipped, so no double spaces
            // appear.
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
