/*
 * Adds Hypixel SkyBlock player stats to party finder tooltips, in two forms: extra lines appended
 * to a party item's tooltip, and a drawn Card shown for a single hovered name. Both look up
 * players through request(), which keeps one mutable Entry per lowercased name in CACHE. It hands
 * that Entry back at once in the LOADING state while an async chain resolves the name, fetches the
 * profiles JSON, parses it into Stats and fills the Entry through finish(). Tooltips are rebuilt
 * from the Entry on each call, so they move from "Loading" to the final stats or error once the
 * lookup ends. init() must run once to register the two tooltip callbacks that connect this to the
 * game.
 */
package dev.altevo.skyme.features.containers.partyfinder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.api.HypixelApi;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonFinderFeatures;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class PartyMemberStats {
    /**
     * How long a finished lookup (found, not found or no profile) stays cached before a new one is
     * started.
     */
    private static final Duration KEEP = Duration.ofMinutes(10);
    /**
     * Order matters: the Stats constructor fills classLevels by this index, and classLevel() and
     * selectedClass() map names back through it.
     */
    private static final String[] CLASSES = {"Healer", "Mage", "Berserk", "Archer", "Tank"};
    /**
     * Indexed the same way as KUUDRA_NAMES and as the Kuudra tier ordinal stored in Party, so one
     * index picks the JSON key, the label and the run count.
     */
    private static final String[] KUUDRA_KEYS = {"none", "hot", "burning", "fiery", "infernal"};
    private static final String[] KUUDRA_NAMES = {"Basic", "Hot", "Burning", "Fiery", "Infernal"};

    /**
     * Target clear time in seconds for floors 0 to 7, used by pbColor(); a PB at or under the
     * target is shown as fast.
     */
    private static final int[] FAST_NORMAL = {75, 100, 110, 140, 180, 150, 180, 330};
    /**
     * Master mode has no floor 0, so its entry is 0, and pbColor() treats a target of 0 or less as
     * "no target" and returns plain white.
     */
    private static final int[] FAST_MASTER = {0, 110, 120, 150, 190, 160, 190, 390};

    /**
     * Cache lifetime for failed lookups (no key, HTTP or network error), so they are retried
     * sooner than successful ones.
     */
    private static final long RETRY_MS = 30_000;
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * Set on each card or menu render so test hooks can read what was last shown; volatile because
     * tooltips and tests may run on different threads.
     */
    private static volatile @Nullable String lastShownForTesting;

    private PartyMemberStats() {
    }

    /**
     * Must be called once at startup; without it neither the menu lines nor the Card rendering
     * appear.
     */
    public static void init() {
        // Card implements both TooltipComponent and ClientTooltipComponent, so the client-side
        // component for a Card is the Card itself; any other component gets null.
        ClientTooltipComponentCallback.EVENT.register(component ->
                component instanceof Card card ? card : null);
        ItemTooltipCallback.EVENT.register((stack, context, flag, list) -> {
            // The callback may fire off the render thread; the menu scan and cache writes are only
            // done on the client thread.
            if (!Minecraft.getInstance().isSameThread()) {
                return;
            }
            // A failure while parsing the menu text is logged and swallowed so the rest of the
            // tooltip still shows.
            try {
                onMenuTooltip(stack, list);
            } catch (RuntimeException e) {
                SkyMe.LOGGER.warn("[SkyMe] Party Finder player stats: couldn't add the stats to a party tooltip", e);
            }
        });
    }

    public static boolean enabled() {
        return SkyMeConfigManager.get().containers.partyMemberStats && SkyblockState.skyblockFeaturesActive();
    }

    /**
     * floor is -1 for Kuudra or an unreadable floor, and kuudraTier is -1 for dungeons or an
     * unknown tier; callers check these for -1 before indexing arrays.
     */
    public record Party(boolean kuudra, boolean master, int floor, int kuudraTier) {
        public static Party dungeon(String dungeonName, String floorText) {
            // Master mode is detected only by the word "master" in the dungeon name; the floor
            // comes from the floor line.
            return new Party(false, dungeonName.toLowerCase(Locale.ENGLISH).contains("master"), floorNumber(floorText), -1);
        }

        public static Party kuudra(KuudraPartyEntry.@Nullable KuudraTier tier) {
            return new Party(true, false, -1, tier == null ? -1 : tier.ordinal());
        }

        public String floorName() {
            if (floor < 0) {
                return "";
            }
            // Floor 0 outside master mode is "Entrance"; others become a letter plus number, e.g.
            // master floor 3 gives "M3" and normal floor 7 gives "F7".
            return floor == 0 && !master ? "Entrance" : (master ? "M" : "F") + floor;
        }
    }

    /**
     * Reads the floor from the last word of the text, accepting digits or roman numerals; e.g.
     * "Floor VII" gives "vii" and 7, "Floor 9" is capped to 7, and anything unrecognised gives -1.
     */
    static int floorNumber(String text) {
        String lower = text.trim().toLowerCase(Locale.ENGLISH);
        if (lower.contains("entrance")) {
            return 0;
        }
        // lastIndexOf returns -1 when there is no space, so the whole text is used as the last
        // word.
        String last = lower.substring(lower.lastIndexOf(' ') + 1);
        if (last.matches("\\d+")) {
            return Math.min(7, Integer.parseInt(last));
        }
        return switch (last) {
            case "i" -> 1;
            case "ii" -> 2;
            case "iii" -> 3;
            case "iv" -> 4;
            case "v" -> 5;
            case "vi" -> 6;
            case "vii" -> 7;
            default -> -1;
        };
    }

    /**
     * All values are read once from the profile JSON in the constructor and never change
     * afterwards; missing fields become 0 rather than failing.
     */
    public static final class Stats {
        final String profileName;
        final @Nullable String selectedClass;
        final int[] classLevels = new int[CLASSES.length];
        final int cata;
        final int secrets;
        final int runs;
        final int magicalPower;
        /**
         * Indexed [type][floor]: type 0 is "catacombs" and 1 is "master_catacombs", floors 0 to 7,
         * matching the loops in the constructor and the lookups in pb().
         */
        final long[][] sPlus = new long[2][8];
        final long[][] s = new long[2][8];
        final int[][] completions = new int[2][8];
        final int[] kuudra = new int[KUUDRA_KEYS.length];

        /**
         * num() returns -1 for any missing or non-numeric field, which is why each value is
         * clamped with Math.max(0, ...).
         */
        private Stats(JsonObject profile, JsonObject member) {
            this.profileName = profile.get("cute_name") instanceof JsonPrimitive primitive
                    ? primitive.getAsString() : "";
            JsonObject dungeons = obj(member, "dungeons");
            JsonObject dungeonTypes = obj(dungeons, "dungeon_types");
            // The Catacombs level comes from the experience value through LevelFinder; the same
            // curve is reused for each class below.
            cata = LevelFinder.getLevelInfo("Catacombs",
                    (long) Math.max(0, num(obj(dungeonTypes, "catacombs"), "experience"))).level;
            selectedClass = dungeons != null && dungeons.get("selected_dungeon_class") instanceof JsonPrimitive primitive
                    ? primitive.getAsString() : null;
            JsonObject playerClasses = obj(dungeons, "player_classes");
            for (int c = 0; c < CLASSES.length; c++) {
                classLevels[c] = LevelFinder.getLevelInfo("Catacombs",
                        (long) Math.max(0, num(obj(playerClasses, CLASSES[c].toLowerCase(Locale.ENGLISH)), "experience"))).level;
            }
            // Run total sums every tier_completions entry of both dungeon types except the "total"
            // key, and skips non-positive values; e.g. normal {"0":3,"7":10,"total":13} plus
            // master {"5":2} gives 15.
            int runTotal = 0;
            String[] typeKeys = {"catacombs", "master_catacombs"};
            for (int t = 0; t < 2; t++) {
                JsonObject typeObj = obj(dungeonTypes, typeKeys[t]);
                JsonObject tiers = obj(typeObj, "tier_completions");
                if (tiers != null) {
                    for (Map.Entry<String, com.google.gson.JsonElement> entry : tiers.entrySet()) {
                        if (entry.getKey().equals("total")) {
                            continue;
                        }
                        double num = num(tiers, entry.getKey());
                        if (num > 0) {
                            runTotal += (int) num;
                        }
                    }
                }
                // Floors 0 to 7 are read by their string keys; absent floors stay 0 because num()
                // gives -1 and it is clamped.
                for (int f = 0; f < 8; f++) {
                    String key = String.valueOf(f);
                    completions[t][f] = (int) Math.max(0, num(tiers, key));
                    sPlus[t][f] = (long) Math.max(0, num(obj(typeObj, "fastest_time_s_plus"), key));
                    s[t][f] = (long) Math.max(0, num(obj(typeObj, "fastest_time_s"), key));
                }
            }
            this.runs = runTotal;
            this.secrets = (int) Math.max(0, num(dungeons, "secrets"));
            this.magicalPower = (int) Math.max(0, num(obj(member, "accessory_bag_storage"), "highest_magical_power"));
            JsonObject kuudraTiers = obj(obj(member, "nether_island_player_data"), "kuudra_completed_tiers");
            for (int k = 0; k < KUUDRA_KEYS.length; k++) {
                kuudra[k] = (int) Math.max(0, num(kuudraTiers, KUUDRA_KEYS[k]));
            }
        }

        /**
         * Matches the class name case-insensitively after trimming, so " mage" finds Mage; an
         * unknown or null name gives -1, which level() shows as "?".
         */
        public int classLevel(@Nullable String className) {
            if (className == null) {
                return -1;
            }
            for (int i = 0; i < CLASSES.length; i++) {
                if (CLASSES[i].equalsIgnoreCase(className.trim())) {
                    return classLevels[i];
                }
            }
            return -1;
        }

        public int cata() {
            return this.cata;
        }

        public int secrets() {
            return this.secrets;
        }

        public int runs() {
            return this.runs;
        }

        public int magicalPower() {
            return this.magicalPower;
        }

        public String profileName() {
            return this.profileName;
        }

        /**
         * Returns the canonical capitalised class name, e.g. "mage" in the JSON becomes "Mage", or
         * null when the stored class is not one of CLASSES.
         */
        public @Nullable String selectedClass() {
            if (this.selectedClass == null) {
                return null;
            }
            for (String c : CLASSES) {
                if (c.equalsIgnoreCase(this.selectedClass)) {
                    return c;
                }
            }
            return null;
        }

        /**
         * Formats with at most two decimals and a locale-independent dot; e.g. 1234 secrets over
         * 100 runs gives "12.34". Zero runs gives "0" instead of dividing by zero.
         */
        public String secretsPerRun() {
            if (runs <= 0) {
                return "0";
            }
            return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((float) secrets / runs);
        }

        /**
         * Prefers the S+ time for the party's floor and falls back to the S time; 0 means no
         * recorded time or a floor outside 0 to 7.
         */
        public long pb(Party party) {
            if (party.floor() < 0 || party.floor() > 7) {
                return 0;
            }
            int masterIdx = party.master() ? 1 : 0;
            return sPlus[masterIdx][party.floor()] > 0 ? sPlus[masterIdx][party.floor()] : s[masterIdx][party.floor()];
        }

        public boolean pbIsSPlus(Party party) {
            return party.floor() >= 0 && party.floor() <= 7 && sPlus[party.master() ? 1 : 0][party.floor()] > 0;
        }

        public int floorCompletions(Party party) {
            return party.floor() >= 0 && party.floor() <= 7 ? completions[party.master() ? 1 : 0][party.floor()] : 0;
        }

        /**
         * Tier is a Kuudra tier index as used in KUUDRA_KEYS; out-of-range values give 0.
         */
        public int kuudraRuns(int tier) {
            return tier >= 0 && tier < kuudra.length ? kuudra[tier] : 0;
        }

        public int kuudraTotal() {
            int total = 0;
            for (int runs : kuudra) {
                total += runs;
            }
            return total;
        }
    }

    /**
     * Picks the profile marked "selected" that contains this player; if none is selected, the
     * first profile where the player has no "deletion_notice". Returns null when no profile
     * contains the player or the array is missing or empty.
     */
    public static @Nullable Stats parse(UUID uuid, JsonObject root) {
        if (!(root.get("profiles") instanceof JsonArray profiles) || profiles.isEmpty()) {
            return null;
        }
        // Member maps are keyed by the UUID without dashes, so the lookup key must use that form.
        String uuidText = UndashedUuid.toString(uuid);
        JsonObject chosen = null;
        JsonObject chosenMember = null;
        for (com.google.gson.JsonElement el : profiles) {
            if (!(el instanceof JsonObject profile)) {
                continue;
            }
            JsonObject member = memberOf(profile, uuidText);
            if (member == null) {
                continue;
            }
            if (profile.get("selected") instanceof JsonPrimitive primitive && primitive.isBoolean()
                    && primitive.getAsBoolean()) {
                chosen = profile;
                chosenMember = member;
                // A selected profile wins outright, so the scan stops here.
                break;
            }
            // Only the first non-deleted profile is kept as a fallback; later ones are ignored
            // unless one of them is selected.
            if (chosen == null && !memberOf(profile, uuidText).has("deletion_notice")) {
                chosen = profile;
                chosenMember = member;
            }
        }
        return chosen == null ? null : new Stats(chosen, chosenMember);
    }

    private static @Nullable JsonObject memberOf(JsonObject profile, String uuidText) {
        return profile.get("members") instanceof JsonObject members
                && members.get(uuidText) instanceof JsonObject member ? member : null;
    }

    /**
     * Null-tolerant, so calls can be nested, e.g. obj(obj(member, "a"), "b") gives null when any
     * level is missing or not an object.
     */
    private static @Nullable JsonObject obj(@Nullable JsonObject parent, String key) {
        return parent != null && parent.get(key) instanceof JsonObject child ? child : null;
    }

    /**
     * -1 marks "missing or not a number" so callers can clamp it to 0.
     */
    private static double num(@Nullable JsonObject parent, String key) {
        return parent != null && parent.get(key) instanceof JsonPrimitive value && value.isNumber()
                ? value.getAsDouble() : -1;
    }

    enum State {LOADING, READY, NO_PROFILE, NOT_FOUND, NO_API, RATE_LIMITED, ERROR}

    /**
     * Shared between the async lookup and the render thread, so every field is volatile.
     */
    static final class Entry {
        volatile State state = State.LOADING;
        volatile @Nullable Stats stats;
        volatile String detail = "";
        /**
         * A new entry expires after one minute, so a lookup that never finishes is retried on a
         * later request.
         */
        volatile long expiresAt = System.currentTimeMillis() + 60_000;
    }

    /**
     * Returns the cached entry while it has not expired, otherwise installs a new LOADING entry
     * and starts a lookup; the name key is lowercased, so "Steve" and "steve" share one entry.
     */
    static Entry request(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Entry existing = CACHE.get(key);
        if (existing != null && now < existing.expiresAt) {
            return existing;
        }
        Entry fresh = new Entry();
        // Names that cannot be valid Minecraft names are marked NOT_FOUND without any network call
        // and cached for KEEP.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            fresh.state = State.NOT_FOUND;
            fresh.expiresAt = now + KEEP.toMillis();
            CACHE.put(key, fresh);
            return fresh;
        }
        // The entry is cached before the lookup starts, so tooltip calls made while it runs get
        // this same entry instead of starting more lookups.
        CACHE.put(key, fresh);
        CompletableFuture<Void> future;
        try {
            future = ProfileViewer.resolve(name).thenCompose(lookup -> {
                GameProfile profile = lookup.profile();
                if (profile == null) {
                    finish(fresh, State.NOT_FOUND, null, "", KEEP.toMillis());
                    return CompletableFuture.completedFuture(null);
                }
                // Parsing runs on the background executor rather than the thread that completed
                // the fetch.
                return ProfileViewer.profiles(profile.id()).thenAcceptAsync(json -> {
                    Stats stats = parse(profile.id(), json);
                    finish(fresh, stats == null ? State.NO_PROFILE : State.READY, stats, "", KEEP.toMillis());
                }, Util.backgroundExecutor());
            });
        } catch (RuntimeException e) {
            // A synchronous throw from resolve() is turned into a failed future so it goes through
            // the same failure handling as async errors.
            future = CompletableFuture.failedFuture(e);
        }
        // Attached to the whole chain, so a failure in name resolution, the profile fetch or
        // parsing all reach failed().
        future.exceptionally(error -> {
            failed(fresh, ProfileViewer.unwrap(error));
            return null;
        });
        return fresh;
    }

    /**
     * Turns a failure into a state, a detail text and a cache time. A rate limit shows the wait in
     * seconds (at least 1) and caches for at least 5 seconds, e.g. waitSeconds 0 gives "1" and
     * 5000 ms, 12 gives "12" and 12000 ms.
     */
    private static void failed(Entry entry, Throwable e) {
        if (e instanceof HypixelApi.ApiException api) {
            switch (api.reason) {
                case NO_KEY -> finish(entry, State.NO_API, null, "", RETRY_MS);
                case RATE_LIMITED -> finish(entry, State.RATE_LIMITED, null,
                        String.valueOf(Math.max(1, api.waitSeconds)),
                        Math.max(5_000, api.waitSeconds * 1000L));
                // Detail text: a status other than 0 or 200 shows as e.g. "HTTP 503", 0 means the
                // request never got an answer, and anything else (200 or negative) is reported as
                // a bad answer.
                case ERROR -> finish(entry, State.ERROR, null, api.status > 0 && api.status != 200
                        ? "HTTP " + api.status : api.status == 0 ? "network error" : "bad answer", RETRY_MS);
            }
            return;
        }
        SkyMe.LOGGER.warn("[SkyMe] Party Finder player stats: lookup failed", e);
        finish(entry, State.ERROR, null, e.getClass().getSimpleName(), RETRY_MS);
    }

    /**
     * state is written last: because the fields are volatile, a reader that sees the new state
     * also sees the stats, detail and expiry written before it.
     */
    private static void finish(Entry entry, State state, @Nullable Stats stats, String detail, long millis) {
        entry.stats = stats;
        entry.detail = detail;
        entry.expiresAt = System.currentTimeMillis() + millis;
        entry.state = state;
    }

    /**
     * Called each frame while a name is hovered; a new Card is built from the current Entry each
     * time, so it picks up finished lookups.
     */
    public static void showCard(GuiGraphicsExtractor extractor, Component component, @Nullable Identifier skin,
                                String className, Party party, int x, int y) {
        String name = component.getString().trim();
        if (name.isEmpty()) {
            return;
        }
        Entry entry = request(name);
        Card card = new Card(component, skin, className, party, entry.state, entry.stats, entry.detail);
        lastShownForTesting = name + " " + entry.state;
        extractor.setTooltipForNextFrame(Minecraft.getInstance().font, List.of(), Optional.of(card),
                DefaultTooltipPositioner.INSTANCE, x, y, true, null);
    }

    /**
     * Half-open rectangle test: left and top edges are inside, right and bottom edges are not.
     */
    static boolean inside(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * A self-contained tooltip built once per frame; rows and footer are filled in the constructor
     * and the size and draw methods only read them.
     */
    static final class Card implements TooltipComponent, ClientTooltipComponent {
        private static final int BG_TOP = 0xFF1A202A;
        private static final int BG_BOTTOM = 0xFF12161D;
        private static final int BORDER = 0xFF343E4E;
        private static final int TEXT = 0xFFF0F4FA;
        private static final int MUTED = 0xFF8D97A7;
        /**
         * Pixel height of each stats row and footer line.
         */
        private static final int ROW = 11;
        /**
         * Height reserved for the face, name and subtitle block above the rows.
         */
        private static final int HEADER = 20;

        private final Component name;
        private final Identifier skin;
        private final Component subtitle;
        private final int stripe;
        private final List<Component[]> rows = new ArrayList<>();
        private final List<Component> footer = new ArrayList<>();

        Card(Component component, @Nullable Identifier skin, String className, Party party,
             State state, @Nullable Stats stats, String detail) {
            // Keeps a name that already has its own colour; only an uncoloured name gets the
            // default text colour.
            this.name = component.getStyle().getColor() != null ? component : component.copy().withColor(TEXT);
            this.skin = skin != null ? skin : DefaultPlayerSkin.getDefaultTexture();
            boolean ready = state == State.READY && stats != null;
            // A class from the listing text is used when it names a known class; otherwise the
            // player's selected class once stats are ready, else no class.
            String cls = !className.isBlank() && DungeonClass.from(className) != DungeonClass.UNKNOWN
                    ? className : ready ? stats.selectedClass() : null;
            DungeonClass dc = cls == null ? DungeonClass.UNKNOWN : DungeonClass.from(cls);
            int classColor = dc == DungeonClass.UNKNOWN ? 0xFF55CDFC : dc.color();
            // Kuudra parties with a known tier use the tier colour for the stripe; everything else
            // uses the class colour, with a fixed fallback when the class is unknown.
            this.stripe = party.kuudra() && party.kuudraTier() >= 0
                    ? KuudraPartyEntry.KuudraTier.values()[party.kuudraTier()].color : classColor;
            MutableComponent line = Component.empty();
            if (cls != null) {
                line.append(Component.literal(cls + " ").withColor(classColor));
                line.append(ready ? level(stats.classLevel(cls)) : Component.literal("?").withColor(MUTED));
            } else {
                line.append(Component.literal(ready ? "No class selected" : "Class ?").withColor(MUTED));
            }
            line.append(Component.literal("  \u00b7  Cata ").withColor(MUTED))
                    .append(ready ? level(stats.cata()) : Component.literal("?").withColor(MUTED));
            this.subtitle = line;
            String floorLabel = party.floorName();
            rows.add(row("Secrets", ready
                    ? Component.literal(full(stats.secrets())).withColor(secretsColor(stats.secrets()))
                    : placeholder(state)));
            rows.add(row("Secrets / run", ready
                    ? Component.literal(stats.secretsPerRun()).withColor(perRunColor(stats)) : placeholder(state)));
            // A missing API key or a missing profile shows MP as 0 rather than a placeholder.
            rows.add(row("Magical Power", ready
                    ? Component.literal(full(stats.magicalPower())).withColor(mpColor(stats.magicalPower()))
                    : state == State.NO_API || state == State.NO_PROFILE
                    ? Component.literal("0").withColor(MUTED) : placeholder(state)));
            // Kuudra parties show tier and total runs; dungeon parties with a known floor show
            // that floor's PB and completions; otherwise only the total run count.
            if (party.kuudra()) {
                if (party.kuudraTier() >= 0) {
                    KuudraPartyEntry.KuudraTier tier = KuudraPartyEntry.KuudraTier.values()[party.kuudraTier()];
                    rows.add(new Component[]{
                            Component.literal(tier.displayName + " runs").withColor(tier.color),
                            ready ? Component.literal(full(stats.kuudraRuns(party.kuudraTier()))).withColor(TEXT)
                                    : placeholder(state)});
                }
                rows.add(row("Kuudra runs", ready
                        ? Component.literal(full(stats.kuudraTotal())).withColor(TEXT) : placeholder(state)));
            } else if (!floorLabel.isEmpty()) {
                Component pbComponent;
                if (!ready) {
                    pbComponent = placeholder(state);
                } else if (stats.pb(party) <= 0) {
                    pbComponent = Component.literal("none").withColor(MUTED);
                } else {
                    // The prefix tells whether the PB is an S+ or only an S time; only the time
                    // part is coloured by pbColor().
                    pbComponent = Component.literal(stats.pbIsSPlus(party) ? "S+ " : "S ")
                            .withColor(stats.pbIsSPlus(party) ? 0xFFFFC857 : MUTED)
                            .append(Component.literal(time(stats.pb(party))).withColor(pbColor(party, stats.pb(party))));
                }
                rows.add(row(floorLabel + " PB", pbComponent));
                rows.add(row(floorLabel + " completions", ready
                        ? Component.literal(full(stats.floorCompletions(party))).withColor(TEXT) : placeholder(state)));
            } else {
                rows.add(row("Runs", ready
                        ? Component.literal(full(stats.runs())).withColor(TEXT) : placeholder(state)));
            }
            switch (state) {
                // The dot count cycles every 300 ms from the clock, e.g. 900 ms gives 900/300=3,
                // 3%3=0, so one dot; the card is rebuilt each frame, so it animates.
                case LOADING -> footer.add(Component.literal("Loading" + ".".repeat(1 + (int) ((Util.getMillis() / 300) % 3)))
                        .withColor(0xFF55CDFC));
                case READY -> {
                    if (stats != null && !stats.profileName().isEmpty()) {
                        footer.add(Component.literal("Profile: " + stats.profileName()).withColor(MUTED));
                    }
                }
                case NO_PROFILE -> footer.add(Component.literal("No SkyBlock profile").withColor(0xFFFFC857));
                case NOT_FOUND -> footer.add(Component.literal("Player not found").withColor(0xFFFFC857));
                case NO_API -> {
                    footer.add(Component.literal("API off \u2013 no Hypixel API key").withColor(0xFFFFC857));
                    footer.add(Component.literal("Add one in /skyme \u2192 API").withColor(MUTED));
                }
                case RATE_LIMITED -> footer.add(Component.literal("Rate limited \u2013 try again in " + detail + "s")
                        .withColor(0xFFFFC857));
                case ERROR -> footer.add(Component.literal("Couldn't load (" + detail + ")")
                        .withColor(0xFFFF5C6C));
            }
        }

        private static Component[] row(String label, Component value) {
            return new Component[]{Component.literal(label).withColor(MUTED), value};
        }

        private static Component placeholder(State state) {
            // LOADING shows an ellipsis while every other non-ready state shows a dash.
            return Component.literal(state == State.LOADING ? "\u2026" : "\u2013").withColor(MUTED);
        }

        @Override
        public int getHeight(Font font) {
            // Top padding, header, one ROW per stat, then a 3 px divider gap plus one ROW per
            // footer line if there is a footer, then bottom padding; e.g. 5 rows and 1 footer line
            // give 4+20+55+3+11+2=95.
            return 4 + HEADER + rows.size() * ROW + (footer.isEmpty() ? 0 : 3 + footer.size() * ROW) + 2;
        }

        @Override
        public int getWidth(Font font) {
            // Header width is the 16 px face, a gap and the wider of name and subtitle; each row
            // needs its label, a 14 px gap and its value. Never narrower than 150.
            int w = 16 + 4 + Math.max(font.width(this.name), font.width(this.subtitle));
            for (Component[] row : rows) {
                w = Math.max(w, font.width(row[0]) + 14 + font.width(row[1]));
            }
            for (Component line : footer) {
                w = Math.max(w, font.width(line));
            }
            return Math.max(150, w);
        }

        @Override
        public void extractImage(Font font, int x, int y, int mouseX, int mouseY, GuiGraphicsExtractor extractor) {
            // Width and height are recomputed here, so drawing always matches the size reported to
            // the tooltip layout.
            int width = getWidth(font);
            int height = getHeight(font);
            extractor.nextStratum();
            // The frame extends 5 px past the content on the left, top and right and 3 px below
            // it.
            int left = x - 5;
            int top = y - 5;
            int right = x + width + 5;
            int bottom = y + height + 3;
            extractor.fill(left, top, right, bottom, BORDER);
            extractor.fillGradient(left + 1, top + 1, right - 1, bottom - 1, BG_TOP, BG_BOTTOM);
            // A 2 px coloured stripe along the top with a faded 1 px line under it.
            extractor.fill(left + 1, top + 1, right - 1, top + 3, stripe);
            extractor.fill(left + 1, top + 3, right - 1, top + 4, SkyMeUi.withAlpha(stripe, 80));

            // A 1 px stripe-coloured border around the 16 px face.
            extractor.fill(x - 1, y - 1, x + 17, y + 17, stripe);
            PlayerFaceExtractor.extractRenderState(extractor, skin, x, y, 16, true, false, -1);
            extractor.text(font, this.name, x + 21, y, TEXT, true);
            extractor.text(font, this.subtitle, x + 21, y + 10, TEXT, false);

            int rowY = y + HEADER + 2;
            extractor.fill(x, rowY - 2, x + width, rowY - 1, BORDER);
            for (Component[] row : rows) {
                extractor.text(font, row[0], x, rowY + 1, MUTED, false);
                // Values are right-aligned against the card width while labels stay left-aligned.
                extractor.text(font, row[1], x + width - font.width(row[1]), rowY + 1, TEXT, false);
                rowY += ROW;
            }
            if (!footer.isEmpty()) {
                extractor.fill(x, rowY + 1, x + width, rowY + 2, BORDER);
                rowY += 3;
                for (Component line : footer) {
                    extractor.text(font, line, x, rowY + 1, MUTED, false);
                    rowY += ROW;
                }
            }
        }

    }

    /**
     * Recognises a party listing by a first line ending in "'s Party", reads the header lines up
     * to "Members:", then appends one stats line per member; it returns without changes when any
     * of these is missing.
     */
    private static void onMenuTooltip(ItemStack stack, List<Component> list) {
        if (!enabled()) {
            return;
        }
        if (list.isEmpty() || !(Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen)) {
            return;
        }
        if (!list.getFirst().getString().endsWith("'s Party")) {
            return;
        }
        int membersIndex = -1;
        String dungeonText = "";
        String floorText = "";
        KuudraPartyEntry.KuudraTier tier = null;
        boolean kuudra = false;
        // Header lines are read with formatting stripped; a "Tier:" line marks a Kuudra party,
        // otherwise the "Dungeon:" and "Floor:" values describe a dungeon floor.
        for (int i = 1; i < list.size(); i++) {
            String text = Objects.requireNonNullElse(
                    ChatFormatting.stripFormatting(list.get(i).getString()), "").trim();
            String lower = text.toLowerCase(Locale.ENGLISH);
            if (lower.startsWith("members:")) {
                membersIndex = i;
                break;
            }
            if (lower.startsWith("dungeon:")) {
                dungeonText = text.split(":", 2)[1].trim();
            } else if (lower.startsWith("floor:")) {
                floorText = text.split(":", 2)[1].trim();
            } else if (lower.startsWith("tier:")) {
                kuudra = true;
                tier = KuudraPartyEntry.KuudraTier.fromText(text.split(":", 2)[1].trim());
            }
        }
        if (membersIndex < 0) {
            return;
        }
        Party party = kuudra ? Party.kuudra(tier) : Party.dungeon(dungeonText, floorText);
        List<Component> lines = new ArrayList<>();
        boolean apiOff = false;
        // Member lines are indented, so the first line without a leading space ends the member
        // list; blank and "Empty" slots are skipped.
        for (int j = membersIndex + 1; j < list.size(); j++) {
            Component line = list.get(j);
            String text = Objects.requireNonNullElse(ChatFormatting.stripFormatting(line.getString()), "");
            if (!text.startsWith(" ")) {
                break;
            }
            String trimmed = text.trim();
            if (trimmed.isEmpty() || trimmed.equalsIgnoreCase("empty")) {
                continue;
            }
            KuudraPartyEntry.Member member = KuudraPartyEntry.Member.parse(line, trimmed);
            if (member == null) {
                continue;
            }
            // In dungeon listings the first word of the member detail is taken as the class;
            // Kuudra listings have no class.
            String classText = kuudra ? "" : member.detail.split(" ")[0];
            // Each hover calls request(), which returns the cached entry, so repeated frames do
            // not start new lookups until the entry expires.
            Entry entry = request(member.name.getString());
            // The hint about the missing API key is added once at the end, however many members
            // hit NO_API.
            apiOff |= entry.state == State.NO_API;
            lines.add(menuLine(member.name, classText, party, entry));
        }
        if (lines.isEmpty()) {
            return;
        }
        list.add(Component.empty());
        list.add(Component.literal("Player stats ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(kuudra ? "(Cata) [secrets/run] [MP] [tier runs]"
                        : "class (Cata) [secrets/run] [MP] [PB]").withStyle(ChatFormatting.DARK_GRAY)));
        list.addAll(lines);
        if (apiOff) {
            list.add(Component.literal("API off – add a Hypixel API key in /skyme → API")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        lastShownForTesting = "menu " + lines.size();
    }

    /**
     * Builds e.g. " Name: Mage 40 (45) [12,345/8.5] [1,200] [5:30]": class level, Catacombs level,
     * secrets and secrets per run, MP, then the floor PB or the Kuudra tier runs. A non-ready
     * entry gives a short status text instead.
     */
    static Component menuLine(Component name, String classText, Party party, Entry entry) {
        MutableComponent line = Component.literal(" ")
                .append(name.copy().withStyle(name.getStyle().getColor() != null ? name.getStyle() : Style.EMPTY.withColor(ChatFormatting.WHITE)))
                .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY));
        Stats stats = entry.stats;
        if (entry.state != State.READY || stats == null) {
            String text = switch (entry.state) {
                case LOADING -> "Loading…";
                case NO_PROFILE -> "No SkyBlock profile [MP 0]";
                case NOT_FOUND -> "Player not found";
                case NO_API -> "API off [MP 0]";
                case RATE_LIMITED -> "Rate limited, " + entry.detail + "s";
                default -> "Couldn't load (" + entry.detail + ")";
            };
            return line.append(Component.literal(text).withStyle(ChatFormatting.GRAY));
        }
        // Same class choice as the Card: the listed class if recognised, else the player's
        // selected class.
        String cls = !classText.isBlank() && DungeonClass.from(classText) != DungeonClass.UNKNOWN
                ? classText : stats.selectedClass();
        if (cls != null) {
            DungeonClass dc = DungeonClass.from(cls);
            line.append(Component.literal(cls + " ").withColor(dc == DungeonClass.UNKNOWN ? 0xFFAAAAAA : dc.color()))
                    .append(level(stats.classLevel(cls)))
                    .append(Component.literal(" (").withStyle(ChatFormatting.GRAY))
                    .append(level(stats.cata()))
                    .append(Component.literal(")").withStyle(ChatFormatting.GRAY));
        } else {
            line.append(Component.literal("Cata ").withStyle(ChatFormatting.GRAY)).append(level(stats.cata()));
        }
        line.append(Component.literal(" [").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(full(stats.secrets())).withColor(secretsColor(stats.secrets())))
                .append(Component.literal("/").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(stats.secretsPerRun()).withColor(perRunColor(stats)))
                .append(Component.literal("] [").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(full(stats.magicalPower())).withColor(mpColor(stats.magicalPower())))
                .append(Component.literal("]").withStyle(ChatFormatting.DARK_GRAY));
        if (party.kuudra()) {
            if (party.kuudraTier() >= 0) {
                line.append(Component.literal(" [").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(KUUDRA_NAMES[party.kuudraTier()] + " " + full(stats.kuudraRuns(party.kuudraTier())))
                                .withColor(KuudraPartyEntry.KuudraTier.values()[party.kuudraTier()].color))
                        .append(Component.literal("]").withStyle(ChatFormatting.DARK_GRAY));
            }
        } else if (party.floor() >= 0) {
            long pb = stats.pb(party);
            line.append(Component.literal(" [").withStyle(ChatFormatting.DARK_GRAY))
                    .append(pb <= 0 ? Component.literal("no PB").withStyle(ChatFormatting.GRAY)
                            : Component.literal(time(pb) + (stats.pbIsSPlus(party) ? "" : " S"))
                            .withColor(pbColor(party, pb)))
                    .append(Component.literal("]").withStyle(ChatFormatting.DARK_GRAY));
        }
        return line;
    }

    static Component level(int value) {
        return value < 0 ? Component.literal("?").withStyle(ChatFormatting.GRAY)
                : DungeonFinderFeatures.levelComponent(value);
    }

    /**
     * Floors millis to whole seconds and uses h:mm:ss from one hour up; e.g. 95000 gives "1:35"
     * and 3725000 gives "1:02:05". Negative input shows as "0:00".
     */
    public static String time(long millis) {
        long seconds = Math.max(0, millis / 1000);
        if (seconds >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Groups thousands with commas in any locale, e.g. 12345 gives "12,345".
     */
    static String full(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Compares the PB with the floor's target: at or under is the fast colour, up to 35% over is
     * the middle colour, slower is the slow colour. E.g. F7 target 330 s and a 400 s PB: 400 > 330
     * but 400 <= 445.5, so middle.
     */
    static int pbColor(Party party, long millis) {
        int floor = party.floor();
        int target = floor < 0 || floor > 7 ? 0 : party.master() ? FAST_MASTER[floor] : FAST_NORMAL[floor];
        if (target <= 0) {
            return 0xFFFFFFFF;
        }
        double seconds = millis / 1000.0;
        if (seconds <= target) {
            return 0xFF5BE38A;
        }
        if (seconds <= target * 1.35) {
            return 0xFFFFC857;
        }
        return 0xFFFF5C6C;
    }

    /**
     * Five tiers by total secrets: 50k, 20k, 10k and 2k are the lower bounds of the top four,
     * below 2k is the default.
     */
    static int secretsColor(int secrets) {
        if (secrets >= 50_000) {
            return 0xFFFFAA00;
        }
        if (secrets >= 20_000) {
            return 0xFFFF55FF;
        }
        if (secrets >= 10_000) {
            return 0xFF5BE38A;
        }
        if (secrets >= 2_000) {
            return 0xFFFFFF55;
        }
        return 0xFFD0D5DD;
    }

    /**
     * Tiers by average secrets per run (12, 8 and 5 are the lower bounds); zero runs gets a
     * neutral grey instead of dividing by zero.
     */
    static int perRunColor(Stats stats) {
        if (stats.runs() <= 0) {
            return 0xFFAAAAAA;
        }
        double avg = (double) stats.secrets() / stats.runs();
        if (avg >= 12) {
            return 0xFFFFAA00;
        }
        if (avg >= 8) {
            return 0xFF5BE38A;
        }
        if (avg >= 5) {
            return 0xFFFFC857;
        }
        return 0xFFFF5C6C;
    }

    /**
     * Zero or missing MP is grey; otherwise tiers start at 1600, 1300, 1000 and 600, with anything
     * below 600 in the default colour.
     */
    static int mpColor(int power) {
        if (power <= 0) {
            return 0xFFAAAAAA;
        }
        if (power >= 1600) {
            return 0xFFFFAA00;
        }
        if (power >= 1300) {
            return 0xFFFF55FF;
        }
        if (power >= 1000) {
            return 0xFF5BE38A;
        }
        if (power >= 600) {
            return 0xFFFFFF55;
        }
        return 0xFFD0D5DD;
    }

    public static @Nullable String lastShownForTesting() {
        return lastShownForTesting;
    }

    /**
     * Drops every cached entry, so the next request for any name starts a new lookup.
     */
    public static void clearForTesting() {
        CACHE.clear();
        lastShownForTesting = null;
    }

    /**
     * Goes through request(), so asking for a name that is not cached also starts its lookup.
     */
    public static String stateForTesting(String name) {
        return request(name).state.name();
    }

    public static String menuLineForTesting(String name, String classText, Party party) {
        return menuLine(Component.literal(name), classText, party, request(name)).getString();
    }

}
