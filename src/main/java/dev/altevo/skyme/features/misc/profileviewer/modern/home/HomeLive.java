/*
 * Holds the four live lookups for one viewed profile: player, status, guild and museum. It turns
 * their answers into display rows. HomeLive.of gives out one shared instance per PvContext, and
 * nothing is fetched until request() starts all four futures at once. Each lookup is a Fetch whose
 * state moves from NOT_ASKED to LOADING, then to READY or ERROR, written on the future's
 * completion thread while the render thread reads it. Until its own lookup is READY, each row
 * getter returns a placeholder Line from pending(), so callers can ask for rows every frame,
 * before or after the request.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.home;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.museum.MuseumData;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * The live part of the player card, asked of Hypixel only once a page wants it: rank and socials
 * (player endpoint), online status, guild, and the museum's worth. One per viewed profile.
 */
public final class HomeLive {
    /**
     * Weak keys let an entry go once its PvContext is no longer reachable. WeakHashMap has no
     * locking of its own, so of() synchronizes on the map itself.
     */
    private static final Map<PvContext, HomeLive> BY_CONTEXT = new WeakHashMap<>();
    private static final int MUTED = 0xFFA3ACB9;
    private static final int ONLINE = 0xFF55FF55;
    private static final int OFFLINE = 0xFFFF5555;

    public enum State { NOT_ASKED, LOADING, READY, ERROR }

    /** One row's text, colour and tooltip in its current state. */
    public record Line(State state, String text, int color, List<Component> tooltip) {}

    /** A linked social account: key as Hypixel names it (DISCORD, YOUTUBE, ...), and a web link if it is one. */
    public record Social(String key, String name, String value, @Nullable URI link) {}

    /**
     * Held weakly because this instance is the value in BY_CONTEXT, and a strong reference to its
     * own key would keep the WeakHashMap entry from ever being cleared.
     */
    private final WeakReference<PvContext> context;
    private volatile boolean requested;
    private final Fetch player = new Fetch();
    private final Fetch status = new Fetch();
    private final Fetch guild = new Fetch();
    private final Fetch museum = new Fetch();

    /** One request's state and answer. */
    private static final class Fetch {
        /**
         * These fields are volatile because start()'s callback writes them on whatever thread
         * completes the future, while the render thread reads them.
         */
        volatile State state = State.NOT_ASKED;
        volatile @Nullable JsonObject answer;
        volatile String error = "";

        /**
         * The callback writes answer or error before state, so a reader that sees READY or ERROR
         * through the volatile state also sees the value written with it. A null JSON with no
         * exception counts as an error, "No answer". If the future is already complete,
         * whenComplete runs the callback at once on the calling thread.
         */
        void start(CompletableFuture<JsonObject> future) {
            state = State.LOADING;
            future.whenComplete((json, e) -> {
                if (e != null || json == null) {
                    error = e != null ? ProfileViewer.errorMessage(e) : "No answer";
                    state = State.ERROR;
                } else {
                    answer = json;
                    state = State.READY;
                }
            });
        }
    }

    private HomeLive(PvContext context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Lookup and creation share one lock, so two callers with the same context always get the same
     * instance.
     */
    public static HomeLive of(PvContext context) {
        synchronized (BY_CONTEXT) {
            return BY_CONTEXT.computeIfAbsent(context, HomeLive::new);
        }
    }

    /** Starts the requests; later calls do nothing. */
    public void request() {
        // If the context has already been collected, the method returns without setting requested,
        // so nothing starts.
        if (requested) return;
        PvContext context = this.context.get();
        if (context == null) return;
        requested = true;
        player.start(context.player());
        status.start(context.status());
        guild.start(context.guild());
        museum.start(context.museum());
    }

    public boolean requested() {
        return requested;
    }

    // ---- player endpoint --------------------------------------------------------------------

    public State playerState() {
        return player.state;
    }

    public @Nullable JsonObject player() {
        return player.answer;
    }

    public String playerError() {
        return player.error;
    }

    /**
     * The player endpoint wraps its data in a "player" object. This is null until READY, after an
     * error, or when that member is absent or not an object, such as a JSON null.
     */
    private @Nullable JsonObject playerData() {
        JsonObject answer = player.answer;
        return answer != null && answer.get("player") instanceof JsonObject data ? data : null;
    }

    /** "MVP_PLUS", "SUPERSTAR", "YOUTUBER", ... or null for no rank. */
    private @Nullable String rankKey() {
        JsonObject data = playerData();
        if (data == null) return null;
        // The first value in this order that is not NONE or NORMAL wins, so "rank" beats the
        // package ranks. For example, rank "NORMAL" with monthlyPackageRank "SUPERSTAR" gives
        // "SUPERSTAR".
        for (String key : new String[]{"rank", "monthlyPackageRank", "newPackageRank", "packageRank"}) {
            String value = PvJson.getString(data, key);
            if (value != null && !value.equals("NONE") && !value.equals("NORMAL")) return value;
        }
        return null;
    }

    public Line rank() {
        if (player.state != State.READY) return pending(player, "Rank");
        String key = rankKey();
        // Keys without a special label go through pretty(), so "GAME_MASTER" becomes "Game
        // Master".
        String label = key == null ? "No rank" : switch (key) {
            case "SUPERSTAR" -> "MVP++";
            case "MVP_PLUS" -> "MVP+";
            case "VIP_PLUS" -> "VIP+";
            default -> pretty(key);
        };
        // The tooltip masks off the top byte because withColor takes plain RGB, while Line colours
        // keep their alpha byte.
        return new Line(State.READY, label, nameColor(), List.of(Component.literal("Rank: " + label).withColor(nameColor() & 0xFFFFFF)));
    }

    /** The rank tag before the name, e.g. "[MVP+] ", or null without a rank. */
    public @Nullable Component rankPrefix() {
        JsonObject data = playerData();
        String key = rankKey();
        // Returns null both before the player answers and for players without a rank. A custom
        // "prefix" field, with its formatting codes stripped, replaces the built tag entirely.
        if (data == null || key == null) return null;
        String custom = PvJson.getString(data, "prefix");
        if (custom != null) return Component.literal(ChatFormatting.stripFormatting(custom) + " ").withColor(nameColor() & 0xFFFFFF);
        // rankPlusColor names a ChatFormatting value. A missing or unrecognised name leaves plus
        // null, and the plus signs below then fall back to RED.
        ChatFormatting plus = ChatFormatting.getByName(PvJson.getString(data, "rankPlusColor") == null
                ? "RED" : PvJson.getString(data, "rankPlusColor"));
        int colour = nameColor() & 0xFFFFFF;
        MutableComponent prefix = Component.literal("[").withColor(colour);
        switch (key) {
            case "SUPERSTAR" -> prefix.append(Component.literal("MVP").withColor(colour))
                    .append(Component.literal("++").withStyle(plus != null ? plus : ChatFormatting.RED));
            case "MVP_PLUS" -> prefix.append(Component.literal("MVP").withColor(colour))
                    .append(Component.literal("+").withStyle(plus != null ? plus : ChatFormatting.RED));
            // VIP+ always gets a GOLD plus and ignores rankPlusColor.
            case "VIP_PLUS" -> prefix.append(Component.literal("VIP").withColor(colour))
                    .append(Component.literal("+").withStyle(ChatFormatting.GOLD));
            // Any other rank shows its key without underscores, e.g. "GAME_MASTER" gives
            // "[GAMEMASTER] ".
            default -> prefix.append(Component.literal(key.replace("_", "")).withColor(colour));
        }
        return prefix.append(Component.literal("] ").withColor(colour));
    }

    /** The name's colour for the player's rank, light grey before the player endpoint answers. */
    public int nameColor() {
        String key = rankKey();
        // With no rank key, the colour separates a loaded player without a rank from one whose
        // player answer hasn't arrived yet. Keys not listed below fall through to the default.
        if (key == null) return player.state == State.READY ? 0xFFAAAAAA : 0xFFE6EAF0;
        return switch (key) {
            case "VIP", "VIP_PLUS" -> 0xFF55FF55;
            case "MVP", "MVP_PLUS" -> 0xFF55FFFF;
            case "SUPERSTAR" -> 0xFFFFAA00;
            case "YOUTUBER", "ADMIN", "OWNER" -> 0xFFFF5555;
            case "GAME_MASTER", "MODERATOR", "HELPER" -> 0xFF00AA00;
            default -> 0xFFE6EAF0;
        };
    }

    public List<Social> socials() {
        JsonObject data = playerData();
        List<Social> out = new ArrayList<>();
        // Returns an empty list until the player answer is in, or when socialMedia.links is
        // missing or not an object.
        if (data == null || !(PvJson.get(data, "socialMedia.links") instanceof JsonObject links)) return out;
        for (Map.Entry<String, JsonElement> link : links.entrySet()) {
            // Nested objects and arrays are skipped, so only primitive values become entries, in
            // the JSON object's own order.
            if (!link.getValue().isJsonPrimitive()) continue;
            String value = link.getValue().getAsString();
            URI uri = null;
            if (value.startsWith("https://") || value.startsWith("http://")) {
                try {
                    uri = URI.create(value);
                } catch (IllegalArgumentException ignored) {
                    // Not a usable link; it is copied instead.
                }
            }
            // The display name is the prettified key, e.g. "SOME_SITE" gives "Some Site". The raw
            // value is kept even when it isn't a link.
            out.add(new Social(link.getKey(), pretty(link.getKey()), value, uri));
        }
        return out;
    }

    // ---- status and guild --------------------------------------------------------------------

    public Line status() {
        if (status.state != State.READY) return pending(status, "Status");
        // A session that is missing, not an object, or lacking "online" counts as offline.
        JsonObject session = status.answer != null && status.answer.get("session") instanceof JsonObject s ? s : null;
        boolean online = session != null && session.get("online") instanceof JsonElement o && o.getAsBoolean();
        if (online) {
            // An online session without a gameType gives an empty game, so the row text is just
            // "Online".
            String game = pretty(PvJson.getString(session, "gameType") == null ? "" : PvJson.getString(session, "gameType"));
            String mode = PvJson.getString(session, "mode");
            return new Line(State.READY, "Online" + (game.isEmpty() ? "" : " · " + game), ONLINE,
                    List.of(Component.literal("Online").withStyle(ChatFormatting.GREEN),
                            Component.literal(game + (mode != null ? " (" + pretty(mode) + ")" : "")).withStyle(ChatFormatting.GRAY)));
        }
        // While offline, the player answer decides between Hidden and Offline. If that answer
        // isn't in yet (data is null), the row reads Offline rather than Hidden.
        JsonObject data = playerData();
        long lastLogout = data != null ? PvJson.getLong(data, "lastLogout", 0) : 0;
        if (data != null && !data.has("lastLogin")) {
            return new Line(State.READY, "Hidden", MUTED,
                    List.of(Component.literal("The player hides their online status").withStyle(ChatFormatting.GRAY)));
        }
        // lastLogout is 0 when it is missing or there is no player data, and then the tooltip says
        // Offline instead of "Last seen".
        return new Line(State.READY, "Offline", OFFLINE, lastLogout > 0
                ? List.of(Component.literal("Last seen " + ago(lastLogout)).withStyle(ChatFormatting.GRAY))
                : List.of(Component.literal("Offline").withStyle(ChatFormatting.RED)));
    }

    public Line guild() {
        if (guild.state != State.READY) return pending(guild, "Guild");
        // A READY answer whose "guild" is missing or null means the player is in no guild.
        JsonObject data = guild.answer != null && guild.answer.get("guild") instanceof JsonObject g ? g : null;
        if (data == null) {
            return new Line(State.READY, "None", MUTED, List.of(Component.literal("Not in a guild").withStyle(ChatFormatting.GRAY)));
        }
        String name = PvJson.getString(data, "name");
        String tag = PvJson.getString(data, "tag");
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal(name == null ? "Guild" : name).withStyle(ChatFormatting.GOLD));
        if (tag != null) tooltip.add(Component.literal("Tag [" + tag + "]").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal(PvJson.array(data, "members").size() + " members").withStyle(ChatFormatting.GRAY));
        // Without a name, the row shows "?" while the tooltip shows "Guild". The tag is appended
        // in brackets only when present.
        return new Line(State.READY, (name == null ? "?" : name) + (tag != null ? " [" + tag + "]" : ""), 0xFFFFAA00, tooltip);
    }

    // ---- museum --------------------------------------------------------------------------------

    public State museumState() {
        return museum.state;
    }

    /** What the viewed player's donated museum items are worth. */
    public double museumValue() {
        // Returns 0 once the context has been collected. Otherwise it passes MuseumData the museum
        // answer, which is still null while loading, together with the viewed uuid.
        PvContext context = this.context.get();
        if (context == null) return 0;
        return MuseumData.value(MuseumData.member(museum.answer, context.uuid()));
    }

    public String museumError() {
        return museum.error;
    }

    /**
     * Builds the row for a lookup that isn't READY. ERROR puts the stored message in the tooltip,
     * LOADING shows a loading text, and NOT_ASKED falls to the default branch and shows a dash.
     */
    private static Line pending(Fetch fetch, String what) {
        return switch (fetch.state) {
            case ERROR -> new Line(State.ERROR, "Unavailable", MUTED,
                    List.of(Component.literal(what + " couldn't load").withStyle(ChatFormatting.RED),
                            Component.literal(fetch.error).withStyle(ChatFormatting.GRAY)));
            case LOADING -> new Line(State.LOADING, "Loading…", MUTED, List.of(Component.literal("Loading…").withStyle(ChatFormatting.GRAY)));
            default -> new Line(fetch.state, "–", MUTED, List.of(Component.literal("Not loaded yet").withStyle(ChatFormatting.GRAY)));
        };
    }

    /** "SOME_THING" gives "Some Thing". */
    public static String pretty(String id) {
        StringBuilder out = new StringBuilder();
        // Lower-cases with Locale.ROOT so the result doesn't depend on the user's locale, then
        // splits on runs of underscores or spaces. A leading separator yields an empty first word,
        // which is skipped: "_MVP_PLUS" gives "Mvp Plus", and "" gives "".
        for (String word : id.toLowerCase(Locale.ROOT).split("[_ ]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** How long ago an epoch-millis time was: "just now", "5m ago", "3h ago", "12d ago". */
    public static String ago(long time) {
        // Times in the future clamp to zero and read "just now". Each step divides as integers, so
        // 7,199 seconds gives "1h ago" and 90,000 seconds gives "1d ago". A year counts as 365
        // days.
        long seconds = Math.max(0, (System.currentTimeMillis() - time) / 1000);
        if (seconds < 60) return "just now";
        if (seconds < 3600) return seconds / 60 + "m ago";
        if (seconds < 86400) return seconds / 3600 + "h ago";
        if (seconds < 86400L * 365) return seconds / 86400 + "d ago";
        return seconds / (86400L * 365) + "y ago";
    }
}
