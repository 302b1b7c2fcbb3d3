/*
 * Serves the Profile Viewer's command, player lookups and data requests. "/pv" checks the settings
 * and page name, defaults to the player's own name, and queues a ProfileViewerScreen. The screen
 * then calls back into resolve to turn a name into a GameProfile, profiles/garden/extra for keyed
 * Hypixel data through HypixelApi, and collections/bingoGoals for keyless resources fetched
 * directly. Lookups and resources are held in futures keyed by name, so concurrent callers share
 * one request and only good results stay cached. The error helpers unwrap future exceptions into
 * text for the player or for diagnostics.
 */
package dev.altevo.skyme.features.misc.profileviewer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.api.HypixelApi;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.profileviewer.modern.collections.CollectionRewards;
import dev.altevo.skyme.features.misc.profileviewer.utils.Collection;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The Profile Viewer service: the {@code /pv [name] [profile] [page]} command, the name lookup and
 * every Hypixel request the viewer makes.
 */
public final class ProfileViewer {
    private static final String MOJANG_NAME = "https://api.mojang.com/users/profiles/minecraft/";
    private static final String MOJANG_SESSION = "https://sessionserver.mojang.com/session/minecraft/profile/";
    /**
     * Accepts 32 hex digits (undashed) or 36 characters of hex and dashes; inputs matching either
     * form skip the name endpoint.
     */
    private static final Pattern UUID_TEXT = Pattern.compile("[0-9a-fA-F]{32}|[0-9a-fA-F-]{36}");
    /**
     * Cache lifetimes passed to HypixelApi.get: profiles are kept 2 minutes, garden and the extra
     * requests 5 minutes.
     */
    private static final Duration PROFILES_TTL = Duration.ofMinutes(2);
    private static final Duration EXTRA_TTL = Duration.ofMinutes(5);
    private static final String HYPIXEL_RESOURCES = "https://api.hypixel.net/v2/resources/skyblock/";

    /**
     * One shared client with a 10 s connect timeout; each request also sets its own 10 s timeout
     * in get.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /** Successful lookups by lower-cased name or UUID; failures are asked again next time. */
    private static final Map<String, CompletableFuture<Lookup>> LOOKUPS = new ConcurrentHashMap<>();
    /** Keyless resources fetched this session. */
    private static final Map<String, CompletableFuture<JsonObject>> RESOURCES = new ConcurrentHashMap<>();
    /** Each viewed player's profile cute names, by lower-cased name, for the command's suggestions. */
    private static final Map<String, List<String>> PROFILE_NAMES = new ConcurrentHashMap<>();
    /** Set once a viewer opened, which makes the item repository wanted. */
    private static volatile boolean opened;

    /** A name lookup: the profile found (null when there is none) and how it was found. */
    public record Lookup(@Nullable GameProfile profile, String trace) {}

    private ProfileViewer() {
    }

    public static void init() {
        // The item repository is wanted only once a viewer has opened; the supplier reads the flag
        // set in onOpen.
        NeuRepoManager.addDemand(() -> opened);
        PvChatLinks.init();
        // Arguments are nested, so a profile can only follow a name and a page only follows a
        // profile; each level runs open with the arguments given so far.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("pv")
                        .executes(context -> open(context, null, null, null))
                        .then(ClientCommands.argument("name", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(playerNames(), builder))
                                .executes(context -> open(context, StringArgumentType.getString(context, "name"), null, null))
                                .then(ClientCommands.argument("profile", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(PROFILE_NAMES.getOrDefault(
                                                StringArgumentType.getString(context, "name").toLowerCase(Locale.ROOT), List.of()), builder))
                                        .executes(context -> open(context, StringArgumentType.getString(context, "name"),
                                                StringArgumentType.getString(context, "profile"), null))
                                        .then(ClientCommands.argument("page", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(ProfileViewerScreen.pageNames(), builder))
                                                .executes(context -> open(context, StringArgumentType.getString(context, "name"),
                                                        StringArgumentType.getString(context, "profile"),
                                                        StringArgumentType.getString(context, "page"))))))));
    }

    private static int open(CommandContext<FabricClientCommandSource> context, @Nullable String name,
                            @Nullable String profile, @Nullable String page) {
        // Refusals send an error and return 0; the settings are checked before the page name.
        if (!config().enabled) {
            context.getSource().sendError(Component.literal("The Profile Viewer is turned off in SkyMe's settings."));
            return 0;
        }
        if (config().onlyOnHypixel && !SkyblockState.isOnHypixel()) {
            context.getSource().sendError(Component.literal("The Profile Viewer only opens on Hypixel (see SkyMe's settings)."));
            return 0;
        }
        // A page name is validated before anything opens, and the message lists every valid page.
        if (page != null && !ProfileViewerScreen.isPageName(page)) {
            context.getSource().sendError(Component.literal("Unknown page " + page + ". Pages: "
                    + String.join(", ", ProfileViewerScreen.pageNames())));
            return 0;
        }
        String player = name;
        if (player == null) {
            Minecraft minecraft = Minecraft.getInstance();
            // Without a local player there is no default name, so the command returns 0 silently.
            if (minecraft.player == null) return 0;
            player = minecraft.player.getGameProfile().name();
        }
        // The screen is handed to Scheduler instead of being set during command execution.
        Scheduler.queueOpenScreen(new ProfileViewerScreen(player, profile, page));
        return 1;
    }

    /** Recently viewed players, then everyone in the tab list. */
    private static List<String> playerNames() {
        // The LinkedHashSet keeps recent players first and drops tab-list duplicates of them.
        Set<String> names = new LinkedHashSet<>(ProfileViewerScreen.recentPlayers());
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
                String playerName = info.getProfile().name();
                // Only tab entries of 1 to 16 letters, digits or underscores are offered.
                if (playerName.matches("[A-Za-z0-9_]{1,16}")) names.add(playerName);
            }
        }
        return new ArrayList<>(names);
    }

    public static ProfileViewerConfig config() {
        return SkyMeConfigManager.get().misc.profileViewer;
    }

    /** A viewer opened: the pages draw from the item repository, so it is loaded now. */
    public static void onOpen() {
        // The flag is never reset in this class, so the repository stays wanted for the rest of
        // the session.
        opened = true;
        NeuRepoManager.startIfNeeded();
    }

    /** Keeps the cute names of {@code name}'s profiles for the command's suggestions. */
    public static void rememberProfiles(String name, JsonObject response) {
        List<String> names = new ArrayList<>();
        // A missing or non-array "profiles" stores an empty list, and profiles without "cute_name"
        // are skipped.
        if (response.get("profiles") instanceof JsonArray profiles) {
            for (JsonElement profile : profiles) {
                if (profile instanceof JsonObject p && p.has("cute_name")) names.add(p.get("cute_name").getAsString());
            }
        }
        // Replaces any earlier list for this player with an unmodifiable copy.
        PROFILE_NAMES.put(name.toLowerCase(Locale.ROOT), List.copyOf(names));
    }

    // ---- Lookups ---------------------------------------------------------------------------

    /** Finds a player by name or UUID, with the skin properties the model needs. */
    public static CompletableFuture<Lookup> resolve(String nameOrUuid) {
        // Lower-casing the key lets "Name" and "name" share one lookup.
        String key = nameOrUuid.toLowerCase(Locale.ROOT);
        CompletableFuture<Lookup> known = LOOKUPS.get(key);
        // A pending or successful lookup is reused, so callers asking at the same time share one
        // request.
        if (known != null) return known;
        CompletableFuture<Lookup> lookup = CompletableFuture.supplyAsync(() -> lookup(nameOrUuid));
        LOOKUPS.put(key, lookup);
        // Failures and not-found results are evicted so the next call asks again; remove(key,
        // lookup) leaves alone a newer future stored under the same key.
        lookup.whenComplete((result, error) -> {
            if (error != null || result.profile() == null) LOOKUPS.remove(key, lookup);
        });
        return lookup;
    }

    private static Lookup lookup(String nameOrUuid) {
        StringBuilder trace = new StringBuilder();
        String undashed;
        // A UUID input goes straight to the session endpoint after its dashes are removed.
        if (UUID_TEXT.matcher(nameOrUuid).matches()) {
            undashed = nameOrUuid.replace("-", "");
        } else {
            HttpResponse<String> answer = get(MOJANG_NAME + nameOrUuid, trace);
            // A failed call or any non-200 answer yields a Lookup with a null profile and the
            // trace of what was tried.
            if (answer == null || answer.statusCode() != 200) return new Lookup(null, trace.toString());
            undashed = JsonParser.parseString(answer.body()).getAsJsonObject().get("id").getAsString();
        }
        UUID id = UndashedUuid.fromString(undashed);
        HttpResponse<String> session = get(MOJANG_SESSION + undashed, trace);
        if (session == null || session.statusCode() != 200) {
            // Without the session profile the name is unknown for a UUID lookup, and so is the skin.
            return new Lookup(UUID_TEXT.matcher(nameOrUuid).matches() ? null : new GameProfile(id, nameOrUuid), trace.toString());
        }
        JsonObject json = JsonParser.parseString(session.body()).getAsJsonObject();
        // Uses the session server's spelling of the name when present, otherwise the text the user
        // typed.
        String name = json.has("name") ? json.get("name").getAsString() : nameOrUuid;
        String texture = null;
        if (json.get("properties") instanceof JsonArray properties) {
            for (JsonElement property : properties) {
                // If several "textures" properties appear, the last one wins.
                if (property instanceof JsonObject p && "textures".equals(p.get("name").getAsString())) {
                    texture = p.get("value").getAsString();
                }
            }
        }
        GameProfile profile = texture != null
                ? new GameProfile(id, name, ItemUtils.propertyMapWithTexture(texture))
                : new GameProfile(id, name);
        return new Lookup(profile, trace.toString());
    }

    /**
     * Never throws: network errors return null, and each call appends "GET <url> -> HTTP <code>; "
     * or the exception's simple name to the trace.
     */
    private static @Nullable HttpResponse<String> get(String url, StringBuilder trace) {
        try {
            HttpResponse<String> answer = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
            trace.append("GET ").append(url).append(" -> HTTP ").append(answer.statusCode()).append("; ");
            return answer;
        } catch (Exception e) {
            trace.append("GET ").append(url).append(" -> ").append(e.getClass().getSimpleName()).append("; ");
            return null;
        }
    }

    // ---- Hypixel data ----------------------------------------------------------------------

    /** The player's SkyBlock profiles ({@code /v2/skyblock/profiles}). */
    public static CompletableFuture<JsonObject> profiles(UUID uuid) {
        // Hypixel expects the undashed form of the UUID here.
        return HypixelApi.get("/v2/skyblock/profiles?uuid=" + UndashedUuid.toString(uuid), PROFILES_TTL, HypixelApi.Need.NOW);
    }

    /** A profile's Garden ({@code /v2/skyblock/garden}). */
    public static CompletableFuture<JsonObject> garden(String profileId) {
        return HypixelApi.get("/v2/skyblock/garden?profile=" + profileId, EXTRA_TTL, HypixelApi.Need.NOW);
    }

    /**
     * Other data for the viewed player or profile: {@code museum} (by profile id), {@code status},
     * {@code player}, {@code guild}, {@code bingo} and {@code auction} (by undashed UUID).
     */
    public static CompletableFuture<JsonObject> extra(String type, String target) {
        // Maps a request type to its endpoint; the target is appended as given, so museum takes a
        // profile id and the rest an undashed UUID.
        String path = switch (type) {
            case "museum" -> "/v2/skyblock/museum?profile=";
            case "status" -> "/v2/status?uuid=";
            case "player" -> "/v2/player?uuid=";
            case "guild" -> "/v2/guild?player=";
            case "bingo" -> "/v2/skyblock/bingo?uuid=";
            case "auction" -> "/v2/skyblock/auction?player=";
            default -> null;
        };
        // An unknown type returns a failed future instead of throwing, so callers handle it like
        // any failed request.
        if (path == null) return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown request " + type));
        return HypixelApi.get(path + target, EXTRA_TTL, HypixelApi.Need.NOW);
    }

    /** Every collection by category, from Hypixel's keyless collections resource. */
    public static CompletableFuture<Map<String, List<Collection>>> collections() {
        // thenApply makes a new stage on every call, so rewards are remembered and collections
        // parsed each time even when the JSON is cached.
        return resource("collections").thenApply(response -> {
            CollectionRewards.remember(response);
            return Collection.parse(response);
        });
    }

    /** The current Bingo card's goals, from Hypixel's keyless bingo resource. */
    public static CompletableFuture<JsonObject> bingoGoals() {
        return resource("bingo");
    }

    /** A keyless SkyBlock resource, fetched without a key; a good answer is kept for the session. */
    private static CompletableFuture<JsonObject> resource(String name) {
        // Same sharing as resolve, but only errors are evicted; any 200 answer stays for the
        // session.
        CompletableFuture<JsonObject> known = RESOURCES.get(name);
        if (known != null) return known;
        CompletableFuture<JsonObject> fetch = CompletableFuture.supplyAsync(() -> {
            StringBuilder trace = new StringBuilder();
            HttpResponse<String> answer = get(HYPIXEL_RESOURCES + name, trace);
            if (answer == null || answer.statusCode() != 200) {
                // The failure message is the trimmed trace when no answer came, otherwise "HTTP
                // <code>", e.g. "HTTP 503".
                throw new IllegalStateException(answer == null ? trace.toString().trim() : "HTTP " + answer.statusCode());
            }
            return JsonParser.parseString(answer.body()).getAsJsonObject();
        });
        RESOURCES.put(name, fetch);
        fetch.whenComplete((json, error) -> {
            if (error != null) RESOURCES.remove(name, fetch);
        });
        return fetch;
    }

    // ---- Errors ----------------------------------------------------------------------------

    /** The failure inside the wrappers a future puts around it. */
    public static Throwable unwrap(Throwable error) {
        Throwable cause = error;
        // Peels nested CompletionException and ExecutionException layers and stops at a wrapper
        // with no cause, returning it as is.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /** What to show the player for a failed request. */
    public static String errorMessage(Throwable error) {
        Throwable cause = unwrap(error);
        if (cause instanceof HypixelApi.ApiException api) {
            return switch (api.reason) {
                case NO_KEY -> "No Hypixel API key set and the SkyMe API server is off – see SkyMe's API settings";
                // Math.max keeps the wait at least 1, so the player never reads "try again in 0
                // s".
                case RATE_LIMITED -> "Too many requests – try again in " + Math.max(1, api.waitSeconds) + " s";
                // The status prefix is added only when a real HTTP status (above 0) was recorded.
                case ERROR -> (api.status > 0 ? "HTTP " + api.status + ": " : "") + api.getMessage();
            };
        }
        // Other failures read like "Couldn't load the data (IOException: message)"; the colon part
        // is left out when there is no message.
        return "Couldn't load the data (" + cause.getClass().getSimpleName()
                + (cause.getMessage() != null ? ": " + cause.getMessage() : "") + ")";
    }

    /** The cause in a few words, for diagnostics. */
    public static String shortReason(Throwable error) {
        Throwable cause = unwrap(error);
        if (cause instanceof HypixelApi.ApiException api) {
            return switch (api.reason) {
                case NO_KEY -> "no API key";
                case RATE_LIMITED -> "rate limited";
                // Without a status, names the source that did not answer, or "Hypixel" when the
                // source is empty.
                case ERROR -> api.status > 0 ? "HTTP " + api.status : "no answer from " + (api.source.isEmpty() ? "Hypixel" : api.source);
            };
        }
        return cause.getClass().getSimpleName();
    }
}
