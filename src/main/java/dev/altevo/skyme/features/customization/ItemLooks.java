package dev.altevo.skyme.features.customization;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.mojang.serialization.JsonOps;
import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ArmorCustomizationConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.capes.CapeHttp;
import dev.altevo.skyme.features.capes.CapeImages;
import dev.altevo.skyme.features.capes.CapeSync;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jspecify.annotations.Nullable;

/**
 * Shares item looks through the looks service: pushes the local customizations, looks up the looks
 * of seen items and the pieces other players wear, and settles received looks into the local config.
 */
public final class ItemLooks {
    private static final String BASE = "https://api.looks-service.example/looks";

    // Domain-separation label prefixed to the signed body hash.
    private static final String PROOF_LABEL = "skyme-looks-v1";
    // Custom data flag marking a uuid that was tagged onto another player's worn piece.
    private static final String MARKER = "skymeLookWorn";

    private static final Pattern CHALLENGE = Pattern.compile("^[0-9a-f]{40}$");
    // Item uuids in dashed form, as they key the look maps.
    private static final Pattern ITEM = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    private static final Pattern UNDASHED = Pattern.compile("^[0-9a-f]{32}$");
    private static final Pattern RESOURCE_ID = Pattern.compile("^[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}$");
    private static final Pattern ANIMATED_HEAD = Pattern.compile("^[A-Za-z0-9_;:-]{1,64}$");
    // Only Mojang-hosted skin textures are accepted.
    private static final Pattern SKIN_URL = Pattern.compile("^https?://textures\\.minecraft\\.net/texture/[0-9a-f]{32,128}$");
    private static final Pattern DYE_ID = Pattern.compile("^DYE_[A-Z0-9_]{1,40}$");
    private static final Pattern RUNE_ID = Pattern.compile("^[A-Z][A-Z0-9_]{0,31}$");
    private static final Pattern SKYBLOCK_ID = Pattern.compile("^[A-Z0-9][A-Z0-9_;:.-]{0,63}$");
    // Rarities a look may set.
    public static final Set<String> RARITIES = Set.of(
            "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC", "DIVINE",
            "SPECIAL", "VERY_SPECIAL", "ULTIMATE", "ADMIN");

    // Fields a look may carry; unknown ones are ignored.
    private static final Set<String> FIELDS = Set.of("dye", "anim", "trim", "head", "headAnim",
            "name", "glint", "model", "armor", "dyeId", "rune", "larp", "rarity", "recomb", "item");
    // A name is a styled chat component: new kinds of data-resolved part must be decided, not assumed safe.
    private static final Set<String> NAME_FORBIDDEN = Set.of("click_event", "hover_event", "clickEvent",
            "hoverEvent", "insertion", "nbt", "selector", "score", "keybind", "source");

    /**
     * Index-aligned with ARMOR_NAMES.
     */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final String[] ARMOR_NAMES = {"head", "chest", "legs", "feet"};
    // What a player visibly wears: full armour, the held item, and the offhand item.
    private static final EquipmentSlot[] SHOWN = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    // Cap on the encoded texture string.
    private static final int MAX_TEXTURE = 4096;
    // Bounds on a name's JSON size, nesting depth and visible length.
    private static final int MAX_NAME_JSON = 4096;
    private static final int MAX_NAME_DEPTH = 8;
    private static final int MAX_NAME_LENGTH = 128;

    public static final int MAX_KEYFRAMES = 32;
    private static final float MAX_SECONDS = 3600f;

    private static final int LOOKUP_TICKS = 60;
    private static final int PUSH_TICKS = 100;
    private static final long ITEM_MILLIS = 60_000;
    private static final long PLAYER_MILLIS = 30_000;
    private static final long PUSH_MILLIS = 15_000;
    // How long after a push an answer without the item's look still does not count as its removal.
    private static final long SAVED_MILLIS = 20_000;

    // Wait after a 429 answer.
    private static final long LIMITED_MILLIS = 300_000;
    private static final int MAX_ITEMS = 64;
    private static final int MAX_PLAYERS = 32;
    private static final int MAX_BATCH = 25;
    private static final int MAX_BATCH_CHARS = 28 * 1024;
    // Largest answer body that is read.
    private static final int MAX_ANSWER_BYTES = 256 * 1024;
    // Caches are cleared wholesale once they grow past this.
    private static final int MAX_KNOWN = 8192;
    private static final int MAX_WORN = 256;
    private static final int MAX_WANTED = 64;

    // Push outcomes: done, retry with backoff, wait out a rate limit, or stop pushing.
    private static final int OK = 0;
    private static final int RETRY = 1;
    private static final int LIMITED = 2;
    private static final int STOP = 3;

    private static final Gson GSON = new Gson();
    private static final Path SENT_PATH =
            FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("item-looks-sent.json");

    /**
     * A shared look. {@code at} is the service's time of the save; {@code by} is the undashed uuid
     * of the account that saved it.
     */
    public record Look(@Nullable Integer dye, ArmorCustomizationConfig.@Nullable AnimatedDye anim,
                       ArmorCustomizationConfig.@Nullable ArmorTrimId trim, @Nullable String head,
                       @Nullable String headAnim, @Nullable Component name, @Nullable Boolean glint,
                       @Nullable String model, @Nullable String armor, @Nullable String dyeId,
                       ArmorCustomizationConfig.@Nullable Rune rune, @Nullable String rarity,
                       boolean recomb, @Nullable String item, boolean larp, String by, long at) {}

    /** A worn piece as the service reported it: the item uuid and the item's registry id. */
    public record Piece(String item, String id) {}

    /** A pushed entry: the hash of what was sent and the service time it was saved at. */
    private record Sent(String hash, long at) {}

    // uuids are dashed in the look map, matching ArmorCustomization's keyspace.
    private static final Map<String, Look> SHARED = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, Piece>> WORN = new ConcurrentHashMap<>();
    private static final Map<String, Long> ASKED = new ConcurrentHashMap<>();
    private static final Map<String, Sent> SENT = new ConcurrentHashMap<>();
    private static final Map<String, Long> ANSWERED = new ConcurrentHashMap<>();
    private static final Map<String, Long> SAVED = new ConcurrentHashMap<>();
    private static final Set<String> WANTED = ConcurrentHashMap.newKeySet();

    private static boolean sentLoaded;
    /**
     * The worn JSON of the last successful push.
     */
    private static @Nullable String lastWorn;
    private static volatile boolean lookupRunning;
    private static volatile boolean pushRunning;
    private static boolean pushOff;
    private static long nextPush, nextLookup;
    private static long backoff = 60_000;
    private static int ticks;
    private static volatile @Nullable String self;

    private ItemLooks() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(ItemLooks::tick);
    }

    private static ArmorCustomizationConfig config() {
        return ArmorCustomization.config();
    }

    public static boolean any() {
        return !SHARED.isEmpty();
    }

    /** A received look to show: for a locally customized item, only a newer one saved by someone else. */
    public static @Nullable Look shared(String uuid) {
        Look look = SHARED.get(uuid);
        if (look == null) return null;
        if (!ArmorCustomization.isCustomized(uuid)) return look;
        Sent sent = SENT.get(uuid);
        // For a locally customized item there must be a sent record. The received look shows only
        // if it was saved later than that record and by another account. With no sent record,
        // nothing is shown.
        return sent != null && look.at() > sent.at() && !look.by().equals(self) ? look : null;
    }

    /** Whether the look was saved by this account. */
    public static boolean mine(Look look) {
        return look.by().equals(self);
    }

    /** Queues an item uuid for the next lookup. */
    public static void want(String uuid) {
        // Refused when the queue is full, the uuid is malformed, a look is already held, or the
        // item was asked within ITEM_MILLIS.
        if (WANTED.size() >= MAX_WANTED || !ITEM.matcher(uuid).matches()
                || SHARED.containsKey(uuid) || !due(uuid, Util.getMillis(), ITEM_MILLIS)) return;
        WANTED.add(uuid);
    }

    // --- validation of the wire format ---

    private static boolean color(JsonElement element) {
        if (!(element instanceof JsonPrimitive prim) || !prim.isNumber()) return false;
        double value = prim.getAsDouble();
        // signed and unsigned views of one int
        return value == Math.rint(value) && value >= Integer.MIN_VALUE && value <= 0xFFFFFFFFL;
    }

    private static boolean number(JsonElement element, double min, double max) {
        return element instanceof JsonPrimitive prim && prim.isNumber() && prim.getAsDouble() >= min && prim.getAsDouble() <= max;
    }

    private static boolean text(JsonElement element, Pattern pattern) {
        return element instanceof JsonPrimitive prim && prim.isString() && pattern.matcher(prim.getAsString()).matches();
    }

    /** Checks an animated dye's shape and bounds. */
    static boolean validAnimated(JsonElement value) {
        // Exactly four keys. Two to MAX_KEYFRAMES keyframes, a delay of zero or more, and a
        // duration strictly above zero (Double.MIN_VALUE is the smallest positive double).
        if (!(value instanceof JsonObject anim) || anim.size() != 4
                || !(anim.get("keyframes") instanceof JsonArray frames)
                || frames.size() < 2 || frames.size() > MAX_KEYFRAMES
                || !(anim.get("cycleBack") instanceof JsonPrimitive back) || !back.isBoolean()
                || !number(anim.get("delay"), 0, MAX_SECONDS)
                || !number(anim.get("duration"), Double.MIN_VALUE, MAX_SECONDS)) return false;
        for (JsonElement frame : frames) {
            // Each keyframe holds exactly a colour and a time from 0 to 1.
            if (!(frame instanceof JsonObject pair) || pair.size() != 2
                    || !color(pair.get("color")) || !number(pair.get("time"), 0, 1)) return false;
        }
        return true;
    }

    /** The head field is a base64 texture property whose skin URL must point at Mojang's texture host. */
    static boolean validTexture(JsonElement value) {
        if (!(value instanceof JsonPrimitive prim) || !prim.isString()
                || prim.getAsString().isEmpty() || prim.getAsString().length() > MAX_TEXTURE) return false;
        try {
            // Bad base64, a non-object payload or a missing textures.SKIN.url all throw, and are
            // caught as refusals.
            byte[] raw = Base64.getDecoder().decode(prim.getAsString());
            JsonObject mesh = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            return text(mesh.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url"), SKIN_URL);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean validNameNode(JsonElement element, int depth) {
        // The root is depth 0, so a node at depth 9 refuses the name. A JSON null anywhere refuses
        // it.
        if (depth > MAX_NAME_DEPTH || element == null || element.isJsonNull()) return false;
        if (element.isJsonPrimitive()) return true;
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) if (!validNameNode(child, depth + 1)) return false;
            return true;
        }
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
            if (NAME_FORBIDDEN.contains(entry.getKey()) || !validNameNode(entry.getValue(), depth + 1)) return false;
        return true;
    }

    static boolean validName(JsonElement value) {
        // The size check runs first, so oversized JSON is refused before the recursive walk.
        return value.toString().length() <= MAX_NAME_JSON && validNameNode(value, 0);
    }

    /**
     * Rebuilds a name from its text with only presentational style kept, the text bounded to
     * {@value MAX_NAME_LENGTH} characters total.
     */
    static @Nullable Component cleanName(JsonElement value) {
        Component parsed = ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, value).result().orElse(null);
        if (parsed == null) return null;
        MutableComponent out = Component.empty();
        int[] budget = {MAX_NAME_LENGTH};
        // Returning empty keeps the walk going over every part. For example, parts of 100 and 50
        // characters keep 100 and 28.
        parsed.visit((style, text) -> {
            String piece = text.length() > budget[0] ? text.substring(0, budget[0]) : text;
            budget[0] -= piece.length();
            if (!piece.isEmpty()) out.append(Component.literal(piece).setStyle(cleanStyle(style)));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** Keeps colour and formatting flags only; events, insertion and font are dropped. */
    private static Style cleanStyle(Style style) {
        return Style.EMPTY
                .withColor(style.getColor())
                .withBold(style.isBold()).withItalic(style.isItalic()).withUnderlined(style.isUnderlined())
                .withStrikethrough(style.isStrikethrough()).withObfuscated(style.isObfuscated());
    }

    static boolean validRune(JsonElement value) {
        // Exactly id and level. Level is a whole number from 1 to 3, so 2.5 is refused.
        return value instanceof JsonObject rune && rune.size() == 2
                && text(rune.get("id"), RUNE_ID) && number(rune.get("level"), 1, 3)
                && rune.get("level").getAsDouble() == Math.rint(rune.get("level").getAsDouble());
    }

    private static boolean validField(String field, JsonElement value) {
        return switch (field) {
            case "dye" -> color(value);
            case "anim" -> validAnimated(value);
            case "trim" -> value instanceof JsonObject trim && trim.size() == 2
                    && text(trim.get("material"), RESOURCE_ID) && text(trim.get("pattern"), RESOURCE_ID);
            case "head" -> validTexture(value);
            case "headAnim" -> text(value, ANIMATED_HEAD);
            case "name" -> validName(value);
            case "glint", "larp" -> value instanceof JsonPrimitive bool && bool.isBoolean();
            // Only true is accepted. A recomb of false refuses the whole look, and dropRefused
            // removes such a local entry.
            case "recomb" -> value instanceof JsonPrimitive bool && bool.isBoolean() && bool.getAsBoolean();
            case "rarity" -> value instanceof JsonPrimitive text && text.isString() && RARITIES.contains(text.getAsString());
            case "item" -> text(value, SKYBLOCK_ID);
            case "model", "armor" -> text(value, RESOURCE_ID);
            case "dyeId" -> text(value, DYE_ID);
            case "rune" -> validRune(value);
            default -> false;
        };
    }

    /** A shared look: declared fields only, each individually valid, and at least one cosmetic. */
    static @Nullable Look parseLook(JsonObject container) {
        try {
            JsonObject look = container.getAsJsonObject("look");
            String by = container.get("by").getAsString();
            long at = container.get("at").getAsLong();
            // A missing by or at, or a look that is not an object, throws and is caught below as a
            // refusal. by must be 32 lowercase hex digits.
            if (look == null || look.isEmpty() || !UNDASHED.matcher(by).matches()) return null;
            boolean cosmetic = false;
            for (Map.Entry<String, JsonElement> entry : look.entrySet()) {
                // Unknown fields are skipped rather than refused, so a look carrying newer fields
                // still parses.
                if (!FIELDS.contains(entry.getKey())) continue;
                if (!validField(entry.getKey(), entry.getValue())) return null;
                // larp alone is not cosmetic. A look with only larp or only unknown fields is
                // refused.
                cosmetic |= !entry.getKey().equals("larp");
            }
            if (!cosmetic) return null;
            Component name = look.has("name") ? cleanName(look.get("name")) : null;
            // A name that the component codec cannot parse refuses the whole look, not just the
            // name.
            if (look.has("name") && name == null) return null;
            JsonObject rune = look.has("rune") ? look.getAsJsonObject("rune") : null;
            return new Look(
                    look.has("dye") ? (int) look.get("dye").getAsLong() : null,
                    look.has("anim") ? GSON.fromJson(look.get("anim"), ArmorCustomizationConfig.AnimatedDye.class) : null,
                    look.has("trim") ? GSON.fromJson(look.get("trim"), ArmorCustomizationConfig.ArmorTrimId.class) : null,
                    look.has("head") ? look.get("head").getAsString() : null,
                    look.has("headAnim") ? look.get("headAnim").getAsString() : null,
                    name,
                    look.has("glint") ? look.get("glint").getAsBoolean() : null,
                    look.has("model") ? look.get("model").getAsString() : null,
                    look.has("armor") ? look.get("armor").getAsString() : null,
                    look.has("dyeId") ? look.get("dyeId").getAsString() : null,
                    rune != null ? new ArmorCustomizationConfig.Rune(rune.get("id").getAsString(), rune.get("level").getAsInt()) : null,
                    look.has("rarity") ? look.get("rarity").getAsString() : null,
                    look.has("recomb"),
                    look.has("item") ? look.get("item").getAsString() : null,
                    look.has("larp") && look.get("larp").getAsBoolean(),
                    by, at);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Splits 32 hex digits as 8-4-4-4-12; the input must already match UNDASHED.
     */
    private static String dashed(String hex) {
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    private static boolean networkAllowed() {
        // The test stub is the only backend a development launch may reach.
        return !FabricLoader.getInstance().isDevelopmentEnvironment() || CapeHttp.stubForTesting != null;
    }

    private static void tick(Minecraft client) {
        tagWorn(client); // every tick, network-free
        // Network work runs on ticks that are multiples of 60 (lookup) or 100 (push), both every
        // 300 ticks. At 20 ticks a second that is every 3 and every 5 seconds.
        if (++ticks % LOOKUP_TICKS != 0 && ticks % PUSH_TICKS != 0) return;
        if (client.level == null || client.player == null || !SkyblockState.skyblockFeaturesActive() || !networkAllowed()) return;
        // Refreshed each round. shared and mine read it from other threads.
        self = UndashedUuid.toString(client.getUser().getProfileId());
        try {
            if (ticks % LOOKUP_TICKS == 0) {
                // Answers that arrived since the last round are settled before new lookups start.
                settleInventory(client.player);
                lookup(client);
            }
            if (ticks % PUSH_TICKS == 0) push(client);
        } catch (RuntimeException e) { // a failure must not break the client tick
            SkyMe.LOGGER.warn("[SkyMe] Item looks failed: {}", e.getClass().getSimpleName());
        }
    }

    private static void wantItem(Set<String> batch, ItemStack item, long now) {
        if (batch.size() >= MAX_ITEMS || item.isEmpty()) return;
        String uuid = ArmorCustomization.uuid(item);
        if (ITEM.matcher(uuid).matches() && due(uuid, now, ITEM_MILLIS)) batch.add(uuid);
    }

    private static boolean due(String key, long now, long window) {
        Long asked = ASKED.get(key);
        return asked == null || now - asked > window;
    }

    /**
     * Looks up the items of the inventory, the open container, the wanted queue and what other
     * players show, along with the pieces those players wear.
     */
    private static void lookup(Minecraft client) {
        long now = Util.getMillis();
        if (lookupRunning || now < nextLookup) return;
        LocalPlayer player = client.player;
        Set<String> items = new LinkedHashSet<>();
        Set<UUID> players = new LinkedHashSet<>();
        // The batch fills in order: inventory, open container, wanted queue, then what others
        // show. Once MAX_ITEMS is reached, later sources are skipped.
        for (ItemStack stack : player.getInventory()) wantItem(items, stack, now);
        for (Slot slot : player.containerMenu.slots) wantItem(items, slot.getItem(), now);
        // The wanted queue is drained even when the batch is full. Entries that do not fit are
        // lost until they are wanted again.
        for (String uuid : List.copyOf(WANTED)) {
            WANTED.remove(uuid);
            if (items.size() < MAX_ITEMS && due(uuid, now, ITEM_MILLIS)) items.add(uuid);
        }
        for (Player other : client.level.players()) {
            if (other == player) continue;
            for (EquipmentSlot slot : SHOWN) wantItem(items, other.getItemBySlot(slot), now);
            UUID uuid = other.getUUID();
            // Only version-4 uuids are asked as players, at most MAX_PLAYERS per lookup.
            if (uuid.version() == 4 && players.size() < MAX_PLAYERS && due(uuid.toString(), now, PLAYER_MILLIS)) players.add(uuid);
        }
        if (items.isEmpty() && players.isEmpty()) return;
        // Mark before leaving the client thread, so an empty-but-answered item is re-asked on cooldown, not per tick.
        if (ASKED.size() > MAX_KNOWN) ASKED.clear();
        for (String id : items) ASKED.put(id, now);
        for (UUID id : players) ASKED.put(id.toString(), now);
        List<String> params = new ArrayList<>(2);
        if (!items.isEmpty()) params.add("i=" + String.join(",", items));
        if (!players.isEmpty()) {
            List<String> dashless = new ArrayList<>(players.size());
            for (UUID id : players) dashless.add(UndashedUuid.toString(id));
            params.add("u=" + String.join(",", dashless));
        }
        // For example, ?i=<dashed>,<dashed>&u=<undashed>. Either part is left out when empty.
        String url = BASE + "?" + String.join("&", params);
        lookupRunning = true;
        CompletableFuture.runAsync(() -> {
            try {
                CapeHttp.Response answer = CapeHttp.get(url, MAX_ANSWER_BYTES);
                if (answer.status() == 429) {
                    // Any other failure waits ITEM_MILLIS.
                    nextLookup = Util.getMillis() + LIMITED_MILLIS; // a window, not a failure to retry in seconds
                } else if (!answer.ok()) {
                    nextLookup = Util.getMillis() + ITEM_MILLIS;
                } else {
                    // The stamp passed on is the time of asking, not of answering. ANSWERED
                    // therefore compares against SAVED on the same local clock.
                    apply(JsonParser.parseString(answer.text()).getAsJsonObject(), items, players, now);
                }
            } catch (IOException | RuntimeException e) {
                nextLookup = Util.getMillis() + ITEM_MILLIS;
            } finally {
                lookupRunning = false;
            }
        });
    }

    /**
     * Folds an answer in. Every asked item forgets its old look and is marked answered; the looks
     * in the answer then replace them, and the worn pieces of the asked players are stored.
     */
    static void apply(JsonObject answer, Set<String> items, Set<UUID> players, long now) {
        // Caches past MAX_KNOWN are emptied wholesale before the answer is folded in.
        if (SHARED.size() > MAX_KNOWN) SHARED.clear();
        if (ANSWERED.size() > MAX_KNOWN) ANSWERED.clear();
        for (String uuid : items) {
            // Every asked item forgets its old look first. An item missing from the answer then
            // reads as having no shared look.
            SHARED.remove(uuid);
            ANSWERED.put(uuid, now);
        }
        if (answer.get("looks") instanceof JsonObject looks) {
            for (Map.Entry<String, JsonElement> entry : looks.entrySet()) {
                if (UNDASHED.matcher(entry.getKey()).matches() && entry.getValue() instanceof JsonObject container) {
                    Look look = parseLook(container);
                    // Keyed by the dashed uuid, as items are asked.
                    String key = dashed(entry.getKey());
                    // Any item with a container in the answer loses its answered mark, even if the
                    // look fails to parse. An unparseable look is then neither shown nor able to
                    // clear the local config in settle.
                    ANSWERED.remove(key); // a shared look is never a local no-answer
                    if (look != null) SHARED.put(key, look);
                    else SHARED.remove(key);
                }
            }
        }
        JsonObject worn = answer.get("worn") instanceof JsonObject doc ? doc : new JsonObject();
        if (WORN.size() > MAX_WORN) WORN.clear();
        // Worn pieces are stamped with the current time, not the time of asking.
        long throttled = Util.getMillis();
        for (UUID player : players) {
            Map<String, Piece> pieces = worn.get(UndashedUuid.toString(player)) instanceof JsonObject doc
                    ? parseWorn(doc) : Map.of();
            // An empty piece map is stored only over an existing entry, so removals propagate
            // without adding players who wear nothing reported.
            if (!pieces.isEmpty() || WORN.containsKey(player)) WORN.put(player, pieces);
            // Worn pieces count as asked, so they are not looked up again right away.
            for (Piece piece : pieces.values()) ASKED.put(piece.item(), throttled);
        }
    }

    /** Only well-formed pieces of the four armour slots survive. */
    static Map<String, Piece> parseWorn(JsonObject worn) {
        Map<String, Piece> out = new HashMap<>();
        for (String slot : ARMOR_NAMES) {
            if (worn.get(slot) instanceof JsonObject piece
                    && text(piece.get("item"), UNDASHED) && text(piece.get("id"), RESOURCE_ID)) {
                out.put(slot, new Piece(dashed(piece.get("item").getAsString()), piece.get("id").getAsString()));
            }
        }
        return out;
    }

    /** Tags other players' worn armour with the item uuids the service reported; runs every tick. */
    private static void tagWorn(Minecraft client) {
        if (WORN.isEmpty() || client.level == null) return;
        for (Player wearer : client.level.players()) {
            if (wearer == client.player) continue; // the local player is never touched
            Map<String, Piece> pieces = WORN.get(wearer.getUUID());
            if (pieces == null) continue;
            for (int i = 0; i < ARMOR.length; i++) {
                ItemStack worn = wearer.getItemBySlot(ARMOR[i]);
                if (!worn.isEmpty()) tag(worn, pieces.get(ARMOR_NAMES[i]));
            }
        }
    }

    /**
     * Tags a worn stack with the reported item uuid when the piece matches its item, and removes
     * an earlier tag when it no longer does.
     */
    static void tag(ItemStack stack, @Nullable Piece piece) {
        CompoundTag data = ItemUtils.getCustomData(stack);
        boolean wasTagged = data.getBooleanOr(MARKER, false);
        String tagged = data.getStringOr("uuid", "");
        // A stack carrying its own uuid without the marker is never overwritten or untagged.
        if (!wasTagged && !tagged.isEmpty()) return; // a stack with its own uuid is left alone
        if (piece != null
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(piece.id())) {
            if (piece.item().equals(tagged)) return; // identical - do not dirty the data
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                tag.putString("uuid", piece.item());
                tag.putBoolean(MARKER, true);
            });
        } else if (wasTagged) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                tag.remove("uuid");
                tag.remove(MARKER);
            });
        }
    }

    // --- settling received looks into the local config -------------------------

    /** Walks the inventory and settles every look once the service has answered. */
    private static void settleInventory(LocalPlayer player) {
        loadSent();
        ArmorCustomizationConfig config = config();
        Map<String, JsonObject> local = null; // built on first need
        boolean changed = false;
        for (ItemStack stack : player.getInventory()) {
            String uuid = stack.isEmpty() ? "" : ArmorCustomization.uuid(stack);
            // Only items the service has answered, or that have a shared look, are settled. Items
            // never asked are left alone.
            if (!ITEM.matcher(uuid).matches() || (!SHARED.containsKey(uuid) && !ANSWERED.containsKey(uuid))) continue;
            if (local == null) local = localLooks(config);
            if (settle(config, uuid, local.get(uuid))) {
                changed = true;
                // The map is rebuilt after a write. A second stack with the same uuid then
                // compares against the written look, not the one before it.
                local = localLooks(config); // the read reflects the write so far
            }
        }
        if (changed) {
            SkyMeConfigManager.save();
            saveSent();
        }
    }

    /**
     * One item's reconciliation. A local look that differs from what was sent is left for the push;
     * a shared look newer than what was sent is written into the config; an answered lookup without
     * a look clears a previously sent item, unless it was saved too recently.
     */
    private static boolean settle(ArmorCustomizationConfig config, String uuid, @Nullable JsonObject local) {
        Sent sent = SENT.get(uuid);
        // Drift cases: no local look but a sent record means a local deletion is not yet erased; a
        // local look with no sent record has never been pushed; a local look whose hash differs
        // has unpushed edits. Only a local look that matches its sent hash, or neither local look
        // nor sent record, counts as settled.
        boolean drift = local == null ? sent != null : sent == null || !sent.hash().equals(hash(local));
        if (drift) return false; // unsent local edits: the editor is the authority

        Look shared = SHARED.get(uuid);
        if (shared != null) {
            // SENT.at and Look.at are both service times, so they compare directly. An equal or
            // older time is the echo of our own push, or out of date.
            if (sent != null && shared.at() <= sent.at()) return false; // our own reflection, or stale
            write(config, uuid, shared);
            // The hash is taken over the config's own rendering of the written look, not the
            // received JSON, so the next settle finds no drift. If nothing of the look maps back
            // into the config, the sent record is dropped.
            JsonObject applied = localLooks(config).get(uuid);
            if (applied != null) SENT.put(uuid, new Sent(hash(applied), shared.at()));
            else SENT.remove(uuid);
            return true;
        }

        Long answered = ANSWERED.get(uuid);
        Long saved = SAVED.get(uuid);
        // A clear needs an answer asked at least SAVED_MILLIS after the last save on this run. For
        // example, saved at 100000 and asked at 115000 gives 115000 < 120000, so it waits. With no
        // save this run, any answer clears.
        if (sent != null && answered != null && (saved == null || answered >= saved + SAVED_MILLIS)) {
            clear(config, uuid);
            SENT.remove(uuid);
            return true;
        }
        return false; // clean, or waiting out the race with a recent save
    }

    /** Removes every customization of the item. */
    private static void clear(ArmorCustomizationConfig config, String uuid) {
        config.customDyeColors.remove(uuid);
        config.customAnimatedDyes.remove(uuid);
        config.customArmorTrims.remove(uuid);
        config.customHelmetTextures.remove(uuid);
        config.customAnimatedHelmetTextures.remove(uuid);
        config.customItemNames.remove(uuid);
        config.customGlint.remove(uuid);
        config.customItemModel.remove(uuid);
        config.customArmorModel.remove(uuid);
        config.customDyeIds.remove(uuid);
        config.customRunes.remove(uuid);
        config.customRarities.remove(uuid);
        config.customRecombs.remove(uuid);
        config.customItemAs.remove(uuid);
    }

    private static <V> void put(Map<String, V> map, String uuid, @Nullable V value) {
        if (value != null) map.put(uuid, value);
    }

    /** A clean slate first: a received look keeps no field of the one it replaces. */
    private static void write(ArmorCustomizationConfig config, String uuid, Look look) {
        // Without the clear, fields of the earlier look that the new one lacks would survive the
        // write.
        clear(config, uuid);
        put(config.customDyeColors, uuid, look.dye());
        put(config.customAnimatedDyes, uuid, look.anim());
        put(config.customArmorTrims, uuid, look.trim());
        put(config.customHelmetTextures, uuid, look.head());
        put(config.customAnimatedHelmetTextures, uuid, look.headAnim());
        put(config.customGlint, uuid, look.glint());
        put(config.customItemModel, uuid, look.model());
        put(config.customArmorModel, uuid, look.armor());
        put(config.customDyeIds, uuid, look.dyeId());
        put(config.customRunes, uuid, look.rune());
        put(config.customRarities, uuid, look.rarity());
        // Recomb is stored only as TRUE, matching the wire, which accepts only true.
        put(config.customRecombs, uuid, look.recomb() ? Boolean.TRUE : null);
        put(config.customItemAs, uuid, look.item());
        if (look.name() != null) ArmorCustomization.setItemName(uuid, look.name());
    }

    /** Drops a hand-edited entry that fails the same contract received looks must pass. */
    private static <V> boolean dropRefused(Map<String, V> map, String field, Function<V, JsonElement> value) {
        // Entries whose key is not a dashed item uuid are dropped as well.
        return map.entrySet().removeIf(entry -> !ITEM.matcher(entry.getKey()).matches()
                || !validField(field, value.apply(entry.getValue())));
    }

    /** Drops persisted entries the wire would refuse; returns whether anything was dropped. */
    static boolean dropRefused(ArmorCustomizationConfig config) {
        // Non-short-circuit | so every map is scrubbed. With || the scrub would stop at the first
        // map that dropped something.
        return dropRefused(config.customDyeColors, "dye", JsonPrimitive::new)
                | dropRefused(config.customAnimatedDyes, "anim", GSON::toJsonTree)
                | dropRefused(config.customArmorTrims, "trim", GSON::toJsonTree)
                | dropRefused(config.customHelmetTextures, "head", JsonPrimitive::new)
                | dropRefused(config.customAnimatedHelmetTextures, "headAnim", JsonPrimitive::new)
                | dropRefused(config.customItemNames, "name", name -> name)
                | dropRefused(config.customGlint, "glint", JsonPrimitive::new)
                | dropRefused(config.customItemModel, "model", JsonPrimitive::new)
                | dropRefused(config.customArmorModel, "armor", JsonPrimitive::new)
                | dropRefused(config.customDyeIds, "dyeId", JsonPrimitive::new)
                | dropRefused(config.customRunes, "rune", GSON::toJsonTree)
                | dropRefused(config.customRarities, "rarity", JsonPrimitive::new)
                | dropRefused(config.customRecombs, "recomb", JsonPrimitive::new)
                | dropRefused(config.customItemAs, "item", JsonPrimitive::new);
    }

    private static void field(Map<String, JsonObject> map, String uuid, String field, JsonElement value) {
        if (ITEM.matcher(uuid).matches() && validField(field, value)) {
            // A field the wire would refuse is left out of the container without notice.
            map.computeIfAbsent(uuid, key -> new JsonObject()).add(field, value);
        }
    }

    /** The holder's whole look state as wire-shaped per-item containers. */
    static Map<String, JsonObject> localLooks(ArmorCustomizationConfig config) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        config.customDyeColors.forEach((uuid, v) -> field(out, uuid, "dye", new JsonPrimitive(v)));
        config.customAnimatedDyes.forEach((uuid, v) -> field(out, uuid, "anim", GSON.toJsonTree(v)));
        config.customArmorTrims.forEach((uuid, v) -> field(out, uuid, "trim", GSON.toJsonTree(v)));
        config.customHelmetTextures.forEach((uuid, v) -> field(out, uuid, "head", new JsonPrimitive(v)));
        config.customAnimatedHelmetTextures.forEach((uuid, v) -> field(out, uuid, "headAnim", new JsonPrimitive(v)));
        config.customItemNames.forEach((uuid, v) -> field(out, uuid, "name", v));
        config.customGlint.forEach((uuid, v) -> field(out, uuid, "glint", new JsonPrimitive(v)));
        config.customItemModel.forEach((uuid, v) -> field(out, uuid, "model", new JsonPrimitive(v)));
        config.customArmorModel.forEach((uuid, v) -> field(out, uuid, "armor", new JsonPrimitive(v)));
        config.customDyeIds.forEach((uuid, v) -> field(out, uuid, "dyeId", new JsonPrimitive(v)));
        config.customRunes.forEach((uuid, v) -> field(out, uuid, "rune", GSON.toJsonTree(v)));
        config.customRarities.forEach((uuid, v) -> field(out, uuid, "rarity", new JsonPrimitive(v)));
        config.customRecombs.forEach((uuid, v) -> field(out, uuid, "recomb", new JsonPrimitive(v)));
        config.customItemAs.forEach((uuid, v) -> field(out, uuid, "item", new JsonPrimitive(v)));
        // In larper mode every look is marked as such.
        if (config.larperMode) out.values().forEach(look -> look.addProperty("larp", true));
        return out;
    }

    /** Hash of this client's own rendering of a look, used to detect changes since the last push. */
    private static String hash(JsonObject look) {
        // Equal configs give equal hashes because each item's fields are always added in the same
        // fixed order by localLooks.
        return CapeImages.sha256(look.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Only pieces whose item is known to carry a look, each stamped with the item's current uuid. */
    private static JsonObject wornNow(LocalPlayer player, Map<String, JsonObject> local) {
        JsonObject worn = new JsonObject();
        for (int i = 0; i < ARMOR.length; i++) {
            ItemStack stack = player.getItemBySlot(ARMOR[i]);
            String uuid = stack.isEmpty() ? "" : ArmorCustomization.uuid(stack);
            // Only pieces with a local look or a visible shared look are reported.
            if (ITEM.matcher(uuid).matches() && (local.containsKey(uuid) || shared(uuid) != null)) {
                JsonObject piece = new JsonObject();
                piece.addProperty("item", uuid);
                piece.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                worn.add(ARMOR_NAMES[i], piece);
            }
        }
        return worn;
    }

    private static void push(Minecraft client) {
        long now = Util.getMillis();
        if (pushRunning || pushOff || now < nextPush) return;
        // The next push is scheduled before anything else, so a round that sends nothing still
        // waits PUSH_MILLIS.
        nextPush = now + PUSH_MILLIS; // metered before the scan, failures included
        loadSent();
        // Refused entries are scrubbed and saved before the diff is built, so they are never sent.
        // A scrubbed entry that was sent before is then erased.
        if (dropRefused(config())) SkyMeConfigManager.save();
        Map<String, JsonObject> all = localLooks(config());
        // Only entries changed since the last push are sent, bounded by count and size; entries the config no longer holds are erased.
        JsonObject diff = new JsonObject();
        Map<String, String> adds = new HashMap<>();
        int total = 0;
        for (Map.Entry<String, JsonObject> entry : all.entrySet()) {
            // At most MAX_BATCH entries and MAX_BATCH_CHARS characters go in one push. The scan
            // stops at the first entry that would overflow, and the rest wait for later pushes.
            if (adds.size() >= MAX_BATCH || total >= MAX_BATCH_CHARS) break;
            String hash = hash(entry.getValue());
            Sent sent = SENT.get(entry.getKey());
            if (sent != null && sent.hash().equals(hash)) continue;
            int size = entry.getValue().toString().length();
            if (total + size > MAX_BATCH_CHARS) break;
            total += size;
            diff.add(entry.getKey(), entry.getValue());
            adds.put(entry.getKey(), hash);
        }
        List<String> removed = new ArrayList<>();
        for (String uuid : SENT.keySet()) {
            // Erasures share the MAX_BATCH cap with additions.
            if (adds.size() + removed.size() >= MAX_BATCH) break;
            if (all.containsKey(uuid)) continue;
            // A JSON null value in the diff erases that item on the service.
            diff.add(uuid, JsonNull.INSTANCE); // what the config no longer has, the sync erases
            removed.add(uuid);
        }
        JsonObject worn = wornNow(client.player, all);
        String wornJson = worn.toString();
        // Worn is sent when it differs from the last pushed worn. On the first push, an empty worn
        // goes only if something else is sent or something was sent before, so a client with no
        // looks stays silent.
        boolean wornDirty = !wornJson.equals(lastWorn) && (lastWorn != null
                || !worn.isEmpty() || !diff.isEmpty() || !SENT.isEmpty());
        // A push with nothing to change is skipped even when its interval is due.
        if (diff.isEmpty() && !wornDirty) return; // nothing to assert: no empty sync just because it is due
        JsonObject body = new JsonObject();
        if (!diff.isEmpty()) body.add("looks", diff);
        if (wornDirty) body.add("worn", worn);
        String json = body.toString();
        UUID profile = client.getUser().getProfileId();
        pushRunning = true;
        CompletableFuture.supplyAsync(() -> exchange(profile, json))
                .whenComplete((result, error) -> {
                    // A thrown exception leaves result null and is handled as a retry.
                    long[] done = result != null ? result : new long[]{RETRY, 0};
                    // Results are folded in on the client thread, so SENT, SAVED, lastWorn and the
                    // backoff fields change only there.
                    client.execute(() -> finishPush(done, adds, removed, wornDirty ? wornJson : null));
                });
    }

    /** Challenge, proof, send — off the main thread. Returns {outcome, server time}. */
    private static long[] exchange(UUID profile, String body) {
        try {
            CapeHttp.Response challenge = CapeHttp.get(BASE + "/challenge", 4096);
            if (challenge.status() == 429) return new long[]{LIMITED, 0};
            if (!challenge.ok()) return new long[]{RETRY, 0};
            String serverId = JsonParser.parseString(challenge.text()).getAsJsonObject().get("serverId").getAsString();
            // serverId is checked against 40 lowercase hex digits before it is put into the POST
            // URL.
            if (!CHALLENGE.matcher(serverId).matches()) return new long[]{RETRY, 0};

            String bodyHash = CapeImages.sha256(body.getBytes(StandardCharsets.UTF_8));
            // The proof signs the label together with the SHA-256 of the exact body bytes. The
            // body must be posted unchanged, or the proof no longer matches.
            Map<String, String> proof = CapeSync.proof(PROOF_LABEL + "|" + bodyHash, serverId, profile);
            // An empty proof waits out the rate-limit window rather than retrying with backoff.
            if (proof.isEmpty()) return new long[]{LIMITED, 0};

            CapeHttp.Response updated = CapeHttp.send(new CapeHttp.Request(
                    "POST", URI.create(BASE + "?serverId=" + serverId), body, proof), MAX_ANSWER_BYTES);
            if (updated.ok()) {
                return new long[]{OK, JsonParser.parseString(updated.text()).getAsJsonObject().get("at").getAsLong()};
            }
            if (updated.status() == 429) return new long[]{LIMITED, 0};
            // 409 and 5xx answers other than 507 are retried. Any other status, 507 included,
            // stops pushing until resetForTesting.
            return new long[]{(updated.status() >= 500 && updated.status() != 507) || updated.status() == 409 ? RETRY : STOP, 0};
        } catch (IOException | RuntimeException e) {
            return new long[]{RETRY, 0};
        }
    }

    private static void finishPush(long[] outcome, Map<String, String> adds, List<String> removed, @Nullable String wornJson) {
        pushRunning = false;
        long now = Util.getMillis();
        switch ((int) outcome[0]) {
            case OK -> {
                backoff = 60_000;
                adds.forEach((uuid, hash) -> {
                    // SENT keeps the service time of the save for comparison with Look.at. SAVED
                    // keeps the local clock for comparison with ANSWERED.
                    SENT.put(uuid, new Sent(hash, outcome[1]));
                    SAVED.put(uuid, now);
                });
                removed.forEach(SENT::remove);
                if (wornJson != null) lastWorn = wornJson;
                saveSent();
            }
            case LIMITED -> nextPush = now + LIMITED_MILLIS;
            case STOP -> pushOff = true;
            default -> {
                nextPush = now + backoff;
                // Successive failures wait 1, 2, 4, 8, 16 and then 30 minutes. The doubling is
                // capped at 30 minutes, and an OK resets it to 1.
                backoff = Math.min(30 * 60_000, backoff * 2);
            }
        }
    }

    // --- persistence of what was sent: the state that survives a restart ---------------------

    private static void loadSent() {
        // Loaded at most once per session, even when the read fails.
        if (sentLoaded) return;
        sentLoaded = true;
        if (!Files.isRegularFile(SENT_PATH)) return;
        try {
            Map<String, Sent> loaded = GSON.fromJson(Files.readString(SENT_PATH), new TypeToken<Map<String, Sent>>() {}.getType());
            if (loaded != null) loaded.forEach((uuid, sent) -> {
                // Entries without a hash are skipped.
                if (sent != null && sent.hash() != null) SENT.put(uuid, sent);
            });
        } catch (IOException | RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the sent item looks: {}", e.getClass().getSimpleName());
        }
    }

    private static void saveSent() {
        try {
            Files.createDirectories(SENT_PATH.getParent());
            // The whole file is rewritten from SENT each time.
            Files.writeString(SENT_PATH, GSON.toJson(SENT));
        } catch (IOException | RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not save the sent item looks: {}", e.getClass().getSimpleName());
        }
    }

    // --- test hooks ---------------

    public static void resetForTesting() {
        SHARED.clear();
        WORN.clear();
        ASKED.clear();
        SENT.clear();
        ANSWERED.clear();
        SAVED.clear();
        WANTED.clear();
        sentLoaded = true; // file-less suite: never consult the real config directory
        lastWorn = null;
        pushOff = false;
        nextPush = 0;
        nextLookup = 0;
        backoff = 60_000;
        lookupRunning = false;
        pushRunning = false;
        self = null;
    }

    public static void lookupForTesting() {
        lookup(Minecraft.getInstance());
    }

    public static void pushForTesting() {
        self = UndashedUuid.toString(Minecraft.getInstance().getUser().getProfileId());
        nextPush = 0;
        push(Minecraft.getInstance());
    }

    public static boolean idleForTesting() {
        return !lookupRunning && !pushRunning;
    }

    public static void applyForTesting(String json, Set<String> items, Set<UUID> players) {
        apply(JsonParser.parseString(json).getAsJsonObject(), items, players, Util.getMillis());
    }

    /** Settles one item against the test config, as the inventory walk would. */
    public static boolean settleForTesting(String uuid) {
        return settle(config(), uuid, localLooks(config()).get(uuid));
    }

    /** Stamps the wearer's current config as pushed, as the previous session's batch would have. */
    public static void settledForTesting(String uuid, long at) {
        SENT.put(uuid, new Sent(hash(localLooks(config()).get(uuid)), at));
    }

    /** Whether a push of the item is remembered. */
    public static boolean sentKnownForTesting(String uuid) {
        return SENT.containsKey(uuid);
    }

    public static void tagForTesting(ItemStack stack, @Nullable Piece piece) {
        tag(stack, piece);
    }

    /** Stamps an item as pushed at the given service time, as a previous session's push would have. */
    public static void sentForTesting(String uuid, long at) {
        SENT.put(uuid, new Sent("test", at));
    }

    public static @Nullable Component cleanNameForTesting(String json) {
        return cleanName(JsonParser.parseString(json));
    }

    public static boolean validTextureForTesting(String encoded) {
        return validTexture(new JsonPrimitive(encoded));
    }

    public static @Nullable Look parseLookForTesting(String look, String by) {
        return parseLook(JsonParser.parseString("{\"by\":\"" + by + "\",\"at\":1,\"look\":" + look + "}").getAsJsonObject());
    }

    public static Map<String, JsonObject> localLooksForTesting() {
        return localLooks(config());
    }

    public static boolean wantedForTesting(String uuid) {
        return WANTED.contains(uuid);
    }

    /** Sets the account that own looks are recognised by. */
    public static void selfForTesting(@Nullable String playerUuid) {
        self = playerUuid;
    }
}
