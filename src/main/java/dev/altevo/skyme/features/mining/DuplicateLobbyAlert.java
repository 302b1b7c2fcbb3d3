package dev.altevo.skyme.features.mining;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Warns when the Crystal Hollows lobby just joined is one the user already visited
 * before, identified by the server name and the time its current period closes.
 * <p>
 * Every Crystal Hollows lobby is recorded together with that closing time. Re-entering
 * a recorded lobby triggers the alert, and a second alert follows if the player is
 * still there a while later. Joining shortly after a party warp does not alert.
 * <p>
 * The recorded lobbies are kept in a file and survive restarts.
 */
public final class DuplicateLobbyAlert {
    /** Delay after joining a revisited lobby before the alert is repeated. */
    static final long SECOND_ALERT_MS = 30_000;
    /** A warp this recent excuses the lobby having been visited before. */
    static final long PARTY_WARP_WINDOW_MS = 20_000;

    private static final int TITLE_TICKS = 60;
    /** Messages announcing that the player was warped to another player's server. */
    private static final Pattern PARTY_WARP = Pattern.compile(
            "summoned you to their server|^You were warped|warped you to (?:their|the party leader's) server"
                    + "|^SkyBlock Party Warp",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Chat from a real player: `[VIP] Name: text`, `Guild > Rank Name: text`, or a
     * combination. Such lines are rejected before anything is read into them, since
     * a quoted warp message would otherwise open a window that a visit then inherits.
     */
    private static final Pattern PLAYER_CHAT = Pattern.compile(
            "^(?:\\S+ > |\\[[^\\]]+] )*(?:\\[[^\\]]+] )?[A-Za-z0-9_]{1,16}: "
    );

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** A past visit: the lobby and the moment its current period closes. */
    record Visit(String server, long closes) {}

    private static Path file = FabricLoader.getInstance()
            .getConfigDir().resolve("skyme").resolve("crystal_lobbies_visited.json");

    private static List<Visit> visited = new ArrayList<>();
    private static boolean loaded;

    private static @Nullable String server;
    private static long closes;
    private static long joinedAt;
    private static boolean secondPending;
    /**
     * Half of Long.MIN_VALUE keeps now - lastPartyWarp from overflowing for any non-negative now,
     * and leaves the last warp far outside the warp window until a real warp is seen.
     */
    private static long lastPartyWarp = Long.MIN_VALUE / 2;
    private static int ticks;
    private static int alerts;

    private DuplicateLobbyAlert() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Once a second.
            if (++ticks % 20 == 0) tick(System.currentTimeMillis());
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action bar text arrives with overlay set and can never be a warp announcement.
            if (!overlay) onLine(message.getString(), System.currentTimeMillis());
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> leave());
    }

    /** Reads one chat line, noting party warps. */
    static void onLine(String message, long now) {
        // A null result is possible here, so it is checked.
        final String text = ChatFormatting.stripFormatting(message);
        if (text == null) return;
        // Checked before anything else reads the line: a player quoting a party
        // warp message has to get nowhere near the warp detection.
        if (PLAYER_CHAT.matcher(text).find()) return;
        // Trimmed so the ^ anchors still match a line with leading spaces.
        if (PARTY_WARP.matcher(text.trim()).find()) lastPartyWarp = now;
    }

    /** Called once a second. Does nothing outside Crystal Hollows. */
    static void tick(long now) {
        if (!MiningUtil.config().duplicateLobbyAlert || !MiningUtil.isInCrystalHollows()) {
            // Clearing the current lobby means that coming back to Crystal Hollows counts as a new
            // join and is checked again.
            leave();
            return;
        }
        final String current = SkyblockState.serverName();
        final long closesAt = CrystalsSync.closesAt(now);
        if (closesAt == 0 || !CrystalsSync.SERVER_NAME.matcher(current).matches()) {
            // The closing time or server name is not known yet. Keep watching, a visit
            // with no closing time behind it would dedupe by lobby name alone.
            return;
        }

        if (!current.equals(server) || Math.abs(closesAt - closes) > 10_800_000L) {
            // Either of: a different lobby, or the same lobby with a closing time
            // more than three hours apart.
            joined(current, closesAt, now);
        }

        // Repeat the alert once the player has stayed in the revisited lobby long enough.
        if (secondPending && now - joinedAt >= SECOND_ALERT_MS) {
            // Cleared before alerting, so the repeat fires at most once per join.
            secondPending = false;
            alert(true);
        }
    }

    /** Handles landing on {@code name}, whose current period closes at {@code closesAt}. */
    private static void joined(String name, long closesAt, long now) {
        server = name;
        closes = closesAt;
        joinedAt = now;
        // A repeat still pending from the previous lobby must not fire in this one.
        secondPending = false;

        // The visit list is only read on the first join that needs it.
        if (!loaded) load();
        // Forget visits whose period closed more than ten minutes ago.
        visited.removeIf(v -> v.closes() < now - 600_000L);

        // This uses the same three-hour tolerance as the check in tick(). If the two differ, a
        // lobby could count as a new join but not as a revisit, or the other way round.
        final boolean revisited = visited.stream().anyMatch(
                v -> v.server().equals(name) && Math.abs(v.closes() - closesAt) <= 10_800_000L);
        final boolean warped = now - lastPartyWarp <= PARTY_WARP_WINDOW_MS;

        // A revisit just after a party warp is silent.
        if (revisited && !warped) {
            alert(false);
            secondPending = true;
        }

        // A revisit is never recorded again, so the list holds one entry per lobby and period,
        // whether or not it alerted.
        if (!revisited) {
            visited.add(new Visit(name, closesAt));
            save();
        }
    }

    private static void leave() {
        server = null;
        closes = 0;
        secondPending = false;
    }

    private static void alert(boolean confirmed) {
        alerts++;
        SkyMe.message(Component.translatable(
                confirmed ? "skyme.mining.duplicateLobby.again" : "skyme.mining.duplicateLobby.line",
                Component.literal(server == null ? "?" : server).withStyle(ChatFormatting.WHITE)
        ).withStyle(ChatFormatting.RED));
        TitleContainer.addTitle(
                new Title(Component.translatable("skyme.mining.duplicateLobby.title")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)),
                TITLE_TICKS
        );
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            SkyMeSounds.play(SkyMeSound.DUPLICATE_LOBBY,
                    () -> player.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), 1.0f, 0.6f));
        }
    }

    // Persistence.

    private static void load() {
        // Set first, so a missing or unreadable file is tried once per session and not on every
        // join. In that case visited stays empty.
        loaded = true;
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            final List<Visit> data = GSON.fromJson(reader, new TypeToken<List<Visit>>() {}.getType());
            if (data != null) {
                // Entries that are null or have no server are dropped. The result is copied into
                // an ArrayList because removeIf and add need a mutable list.
                visited = new ArrayList<>(data.stream().filter(v -> v != null && v.server() != null).toList());
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Couldn't read the visited Crystal Hollows lobbies: {}", e.toString());
        }
    }

    private static void save() {
        try {
            Files.createDirectories(file.getParent());
            // Written to a sibling temp file and then moved over the real one. If writing fails,
            // the previous file stays whole.
            final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(visited, writer);
            }
            // If the file system cannot move atomically, this throws and is only logged, and the
            // old file is kept.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Couldn't save the visited Crystal Hollows lobbies: {}", e.toString());
        }
    }

    // Testing hooks.

    public static void resetForTesting(Path testFile) {
        file = testFile;
        visited = new ArrayList<>();
        // Marked loaded so tests never read the file left from an earlier run.
        loaded = true;
        leave();
        lastPartyWarp = Long.MIN_VALUE / 2;
        alerts = 0;
    }

    public static void tickForTesting(long now) {tick(now);}

    public static void lineForTesting(String message, long now) {onLine(message, now);}

    public static int alertsForTesting() {return alerts;}

    public static void leaveForTesting() {leave();}
}
