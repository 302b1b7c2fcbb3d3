/*
 * Keeps a cache of other players' shared capes and sends the local player's own selection to the
 * cape server. tick runs both sides on the client thread. It fires a delayed or retried share.
 * Every LOOKUP_TICKS ticks it also gathers nearby and tab-list players whose cache entry is
 * missing or stale, and fetches them as one background batch that fills REMOTE. Sharing asks the
 * server for a challenge, signs it with the profile key into request headers, and then posts
 * either a catalog reference or re-encoded image bytes. finishShare brings the outcome back to the
 * client thread and schedules retries. Renderers read the cache through textureKey, remote and
 * frametime.
 */
package dev.altevo.skyme.features.capes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.ProfileKeyPair;

import org.jspecify.annotations.Nullable;

/**
 * Shares the chosen cape with SkyMe and shows everyone else's. A player who never uses
 * the mod has no record and gets no override, so their vanilla cape is untouched.
 * Sharing is signed with the player's profile key.
 */
public final class CapeSync {
    private CapeSync() {
    }

    static final String BASE = "https://api.skyme.dev/capes";
    /**
     * A server id must be exactly 40 lowercase hex characters before it is signed or put into a
     * URL.
     */
    private static final Pattern CHALLENGE = Pattern.compile("^[0-9a-f]{40}$");
    private static final String PROOF_LABEL = "skyme-capes-v2";

    /**
     * Lookups run once per 60 ticks. Players in the world are refreshed after 30 seconds and
     * tab-list players after ten minutes. One request carries at most 64 UUIDs.
     */
    private static final int LOOKUP_TICKS = 60;
    private static final long CACHE_MILLIS = 10 * 60_000L;
    private static final long IN_VIEW_MILLIS = 30_000L;
    private static final int MAX_BATCH = 64;
    private static final int MAX_LOOKUP_BYTES = 256 * 1024;

    private static final int SHARE_DELAY_TICKS = 60;
    private static final int MAX_SHARE_TRIES = 4;

    /** What is known about one player; {@code none} is a definite "no SkyMe cape". */
    public record Remote(String kind, String id, int frames, int frametime, long at,
                         @Nullable String textureKey) {
        /**
         * Deriving textureKey here gives cached "none" entries a null key, and catalog ids the
         * catalog does not know get one too.
         */
        Remote(String kind, String id, int frames, int frametime, long at) {
            this(kind, id, frames, frametime, at, keyOf(kind, id));
        }

        /**
         * True whenever no texture key resolved, not only for kind "none"; for example, a builtin
         * id missing from the catalog also reads as none.
         */
        boolean none() {
            return textureKey == null;
        }
    }

    /**
     * The background lookup writes both maps while the client thread reads them. PENDING holds the
     * UUIDs of the batch in flight so a later tick does not request them again.
     */
    private static final Map<UUID, Remote> REMOTE = new ConcurrentHashMap<>();
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    private static int lookupTicks;
    /**
     * The fields marked volatile are the ones written by background tasks. The lookup backoff
     * starts at 5000 ms.
     */
    private static volatile long backoffUntil;
    private static volatile long backoffMillis = 5000;
    private static volatile boolean lookupRunning;

    /**
     * -1 means no share is scheduled; a positive value counts ticks down to shareNow.
     */
    private static int shareCountdown = -1;
    private static volatile boolean sharing;
    private static boolean sharedThisSession;
    private static long shareRetryAt;
    private static int shareTries;
    private static @Nullable Result lastResult;
    private static volatile @Nullable String lastCause;
    public static volatile @Nullable ProfileKeyPair keyPairForTesting = null;

    /**
     * Builtin and official ids resolve through the catalog, and uploads map to "remote:" plus
     * their hash; any other kind gives null.
     */
    private static @Nullable String keyOf(String kind, String id) {
        return switch (kind) {
            case CapeRef.BUILTIN -> {
                var entry = CapeCatalog.find(new CapeRef(CapeRef.BUILTIN, id));
                yield entry != null ? entry.textureKey() : null;
            }
            case CapeRef.OFFICIAL -> {
                var entry = CapeCatalog.find(new CapeRef(CapeRef.OFFICIAL, id));
                yield entry != null ? entry.textureKey() : null;
            }
            case CapeRef.UPLOAD -> "remote:" + id;
            default -> null;
        };
    }

    /** Texture key for a player's shared cape, or null when none applies. */
    public static @Nullable String textureKey(UUID player) {
        var remote = REMOTE.get(player);
        return remote == null ? null : remote.textureKey();
    }

    public static @Nullable Remote remote(UUID player) {
        return REMOTE.get(player);
    }

    public static int frametime(UUID player) {
        var remote = REMOTE.get(player);
        // Unknown players get a frametime of 2.
        return remote == null ? 2 : remote.frametime();
    }

    // ------------------------------------------------------------------ receiving

    static void tick(Minecraft minecraft) {
        // The decrement only happens while the count is positive, so -1 stays idle. A retry fires
        // once its time has passed and no share is running, and zeroing shareRetryAt makes it fire
        // just once.
        if (shareCountdown > 0 && --shareCountdown == 0) shareNow();
        if (shareRetryAt != 0 && Util.getMillis() >= shareRetryAt && !sharing) {
            shareRetryAt = 0;
            shareNow();
        }

        // The share handling above runs on every tick. Everything below runs only when the counter
        // reaches LOOKUP_TICKS.
        if (++lookupTicks < LOOKUP_TICKS) return;
        lookupTicks = 0;
        if (!Capes.config().enabled || minecraft.level == null
                || minecraft.getConnection() == null) return;
        if (lookupRunning || Util.getMillis() < backoffUntil) return;
        // The insertion-ordered set drops players found in both the world and the tab list, and it
        // adds world players first, so the batch cap favours players in view.
        var wanted = new LinkedHashSet<UUID>();
        var self = minecraft.getUser().getProfileId();
        long now = Util.getMillis();
        for (var player : minecraft.level.players()) {
            want(wanted, player.getUUID(), self, now, IN_VIEW_MILLIS);
        }
        // Tab-list players are looked up too, with a longer cache age.
        for (var entry : minecraft.getConnection().getListedOnlinePlayers()) {
            if (wanted.size() >= MAX_BATCH) break;
            want(wanted, entry.getProfile().id(), self, now, CACHE_MILLIS);
        }
        if (!wanted.isEmpty()) lookup(new ArrayList<>(wanted));
    }

    private static void want(Set<UUID> wanted, @Nullable UUID uuid, UUID self, long now,
                             long maxAge) {
        if (uuid == null || wanted.size() >= MAX_BATCH) return;
        // Only version-4 UUIDs are requested. The local player and UUIDs already in flight are
        // skipped.
        if (uuid.version() != 4 || uuid.equals(self) || PENDING.contains(uuid)) return;
        if (due(REMOTE.get(uuid), now, maxAge)) wanted.add(uuid);
    }

    static boolean due(@Nullable Remote remote, long now, long maxAge) {
        // Stale means strictly older than maxAge: an entry stored at 1000 is not due at now 31000
        // with maxAge 30000, but it is due at 31001.
        return remote == null || now - remote.at() > maxAge;
    }

    static long inViewMillis() {
        return IN_VIEW_MILLIS;
    }

    private static void lookup(List<UUID> batch) {
        // Flags are set before the task starts so the next tick cannot launch an overlapping batch
        // for the same players.
        lookupRunning = true;
        PENDING.addAll(batch);
        var ids = new StringBuilder();
        for (var uuid : batch) {
            if (!ids.isEmpty()) ids.append(',');
            ids.append(UndashedUuid.toString(uuid));
        }
        CompletableFuture.runAsync(() -> {
            try {
                var response = CapeHttp.get(BASE + "?u=" + ids, MAX_LOOKUP_BYTES);
                if (!response.ok()) throw new IOException("status " + response.status());
                var root = JsonParser.parseString(response.text()).getAsJsonObject();
                var capes = root.has("capes") && root.get("capes").isJsonObject()
                        ? root.getAsJsonObject("capes") : new JsonObject();
                long now = Util.getMillis();
                // Every requested UUID gets an entry, even one missing from the reply, so it is
                // not asked for again until its entry ages past maxAge.
                for (var uuid : batch) {
                    var element = capes.get(UndashedUuid.toString(uuid));
                    var entry = element != null && element.isJsonObject()
                            ? parse(element.getAsJsonObject(), now) : null;
                    // Players without a usable reply are cached as "none" too.
                    REMOTE.put(uuid, entry != null ? entry : new Remote("none", "", 1, 1, now));
                }
                // Success resets the backoff. Each failure blocks lookups for the current backoff
                // and then doubles it: 5 s, 10 s, 20 s, and so on up to 300000 ms.
                backoffMillis = 5000;
            } catch (IOException | RuntimeException e) {
                backoffUntil = Util.getMillis() + backoffMillis;
                backoffMillis = Math.min(5 * 60_000L, backoffMillis * 2);
            } finally {
                // Runs on every outcome, parse errors included, so a failed batch never leaves its
                // players stuck as pending.
                PENDING.removeAll(batch);
                lookupRunning = false;
            }
        });
    }

    /**
     * Builtin and official entries need an id matching CapeRef.ID and take their frametime from
     * the catalog. Upload entries use the hash as id, need 1 to 64 frames, and have their
     * frametime clamped. Other kinds, or fields of the wrong JSON type, give null, which the
     * lookup caches as none.
     */
    static @Nullable Remote parse(JsonObject entry, long now) {
        try {
            var kind = entry.has("kind") ? entry.get("kind").getAsString() : "";
            return switch (kind) {
                case CapeRef.BUILTIN, CapeRef.OFFICIAL -> {
                    var id = entry.has("id") ? entry.get("id").getAsString() : "";
                    yield CapeRef.ID.matcher(id).matches()
                            ? new Remote(kind, id, 1, frametimeOf(kind, id), now) : null;
                }
                case CapeRef.UPLOAD -> {
                    var sha = entry.has("sha") ? entry.get("sha").getAsString() : "";
                    // Missing fields default to 1 frame and a frametime of 2.
                    int frames = entry.has("frames") ? entry.get("frames").getAsInt() : 1;
                    int frametime = entry.has("frametime") ? entry.get("frametime").getAsInt() : 2;
                    if (!CapeCatalog.SHA256.matcher(sha).matches()) yield null;
                    if (frames < 1 || frames > 64) yield null;
                    yield new Remote(kind, sha, frames,
                            CapeStore.clampFrametime(frametime), now);
                }
                default -> null;
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int frametimeOf(String kind, String id) {
        var entry = CapeCatalog.find(new CapeRef(kind, id));
        return entry == null ? 2 : entry.frametime();
    }

    /**
     * Size, pixel-count and strip-shape limits for shared images, checked before the
     * animation is decoded.
     */
    static boolean withinSharingLimits(byte[] png) {
        // Length and the PNG signature are checked first, so pngSize only reads PNG data. The
        // width must be at least 32, and checkStrip returns null when the shape is acceptable. The
        // pixel count is multiplied as a long so large sizes cannot overflow int.
        if (png.length > 8388608 || !CapeImages.isPng(png)) return false;
        int[] size = CapeImages.pngSize(png);
        if (size[0] < 32) return false;
        if (CapeImages.checkStrip(size[0], size[1]) != null) return false;
        return (long) size[0] * size[1] <= 8388608L
                && size[1] <= 16384;
    }

    /**
     * Loads a shared upload by its hash, from the disk cache when it matches and from the
     * server otherwise, and decodes it.
     */
    static CapeImages.@Nullable Animation remoteTexture(String sha, int frametime)
            throws IOException {
        // Requiring a hash keeps the cache file name to hex digits.
        if (!CapeCatalog.SHA256.matcher(sha).matches()) return null;
        var path = CapeCatalog.cacheDir().resolve("shared").resolve(sha + ".png");
        byte[] data = Files.isRegularFile(path) && Files.size(path) <= 8388608L
                ? Files.readAllBytes(path) : null;
        // A cached file is used only if its hash matches. Otherwise the download must match the
        // hash and the limits before it is written to the cache.
        if (data == null || !CapeImages.sha256(data).equals(sha)) {
            var response = CapeHttp.get(BASE + "/img/" + sha, 8388608);
            if (!response.ok()) return null;
            if (!CapeImages.sha256(response.body()).equals(sha)) return null;
            if (!withinSharingLimits(response.body())) return null;
            data = response.body();
            CapeCatalog.writeCache(path, data);
        }
        // Cached bytes are held to the same limits before decoding.
        if (!withinSharingLimits(data)) return null;
        var frames = CapeImages.readCapePng(data);
        return frames == null ? null
                : new CapeImages.Animation(frames, CapeStore.clampFrametime(frametime));
    }

    // ------------------------------------------------------------------- sharing

    public static void scheduleShare() {
        // Starts a fresh sequence of up to MAX_SHARE_TRIES attempts, the first one
        // SHARE_DELAY_TICKS after this call, and cancels any pending retry.
        shareTries = 0;
        shareRetryAt = 0;
        shareCountdown = SHARE_DELAY_TICKS;
    }

    static void joined() {
        if (sharedThisSession) return;
        // The flag is set before the none check, so a join with no cape selected also uses up this
        // session's automatic share.
        sharedThisSession = true;
        if (Capes.config().selected().isNone()) return;
        scheduleShare();
    }

    private record Payload(String kind, @Nullable String id, byte @Nullable [] png, int frametime) {
    }

    /** What happened to a share attempt, kept so it can be seen even when the chat is not. */
    enum Result { OK, RETRY, LIMITED, FULL, NO_SESSION, SKIPPED }

    private static void shareNow() {
        // A request that arrives while a share is in flight is re-armed for 20 ticks instead of
        // being dropped.
        if (sharing) {
            shareCountdown = 20;
            return;
        }
        var minecraft = Minecraft.getInstance();
        // With capes off, no cape is shared.
        var ref = Capes.config().enabled ? Capes.config().selected() : CapeRef.NO_CAPE;
        var name = minecraft.getUser().getName();
        var uuid = minecraft.getUser().getProfileId();
        sharing = true;
        CompletableFuture.runAsync(() -> {
            // Cleared at the start of each attempt so the logged cause belongs to this attempt
            // only.
            lastCause = null;
            Result result;
            try {
                var payload = payload(ref);
                // A null payload means an image could not be prepared, and it is treated as a
                // retry.
                result = payload == null ? Result.RETRY : send(name, uuid, payload);
            } catch (RuntimeException | OutOfMemoryError e) {
                // A failure while preparing the image, memory included, counts as a retry.
                result = Result.RETRY;
            }
            final var outcome = result;
            // The outcome goes back to the client thread, where finishShare updates the
            // non-volatile retry state.
            minecraft.execute(() -> finishShare(outcome));
        });
    }

    private static void finishShare(Result result) {
        sharing = false;
        lastResult = result;
        SkyMe.LOGGER.info("[SkyMe] Cape sharing: {}{}", result,
                lastCause == null ? "" : " (" + lastCause + ")");
        switch (result) {
            case OK -> { }
            case RETRY -> {
                if (++shareTries < MAX_SHARE_TRIES) {
                    // The retry delay doubles: after the first failure shareTries is 1 and the
                    // delay is 15 s, then 30 s, then 60 s. The fourth failure reaches
                    // MAX_SHARE_TRIES and posts a chat message instead.
                    shareRetryAt = Util.getMillis() + 15_000L * (1L << (shareTries - 1));
                } else {
                    SkyMe.message(Component.translatable("skyme.capes.share.failed")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            case LIMITED -> SkyMe.message(Component.translatable("skyme.capes.share.limited")
                    .withStyle(ChatFormatting.YELLOW));
            case FULL -> SkyMe.message(Component.translatable("skyme.capes.share.full")
                    .withStyle(ChatFormatting.YELLOW));
            case NO_SESSION -> SkyMe.message(Component.translatable("skyme.capes.share.noSession")
                    .withStyle(ChatFormatting.GRAY));
            case SKIPPED -> { }
        }
    }

    private static @Nullable Payload payload(CapeRef ref) {
        // Builtin capes are sent as references. Official capes are sent only if the catalog knows
        // them, and otherwise the shared cape is cleared with kind none. Uploaded, library and
        // community images are decoded and re-encoded, then sent as bytes. Null comes only from a
        // failed image preparation or a community image that cannot be obtained.
        return switch (ref.kind()) {
            case CapeRef.BUILTIN -> new Payload(ref.kind(), ref.id(), null, 1);
            case CapeRef.OFFICIAL -> CapeCatalog.find(ref) == null
                    ? new Payload(CapeRef.NONE, null, null, 1)
                    : new Payload(ref.kind(), ref.id(), null, 1);
            case CapeRef.OWNED -> {
                // An owned cape is only shared as the official cape with the same texture.
                var assigned = officialFor(CapeCatalog.find(ref));
                yield assigned == null
                        ? new Payload(CapeRef.NONE, null, null, 1)
                        : new Payload(CapeRef.OFFICIAL, assigned.ref().id(), null, 1);
            }
            case CapeRef.UPLOAD, CapeRef.LIBRARY -> {
                // Missing stored bytes clear the shared cape instead of causing a retry.
                var png = CapeStore.bytes(ref);
                yield png == null ? new Payload(CapeRef.NONE, null, null, 1)
                        : upload(png, CapeStore.frametime(ref));
            }
            case CapeRef.COMMUNITY -> {
                var entry = CapeCatalog.find(ref);
                var png = entry == null ? null : communityBytes(entry);
                yield png == null ? null : upload(png, 2);
            }
            default -> new Payload(CapeRef.NONE, null, null, 1);
        };
    }

    /** The official catalog entry with the same texture key, or null. */
    static CapeCatalog.@Nullable Entry officialFor(CapeCatalog.@Nullable Entry owned) {
        if (owned == null) return null;
        // The first official entry whose texture key matches wins.
        for (var official : CapeCatalog.official()) {
            if (official.textureKey().equals(owned.textureKey())) return official;
        }
        return null;
    }

    private static @Nullable Payload upload(byte[] png, int frametime) {
        var frames = CapeImages.readCapePng(png);
        if (frames == null) return null;
        try {
            return new Payload(CapeRef.UPLOAD, null, CapeImages.encodeForSharing(frames),
                    CapeStore.clampFrametime(frametime));
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    private static byte @Nullable [] communityBytes(CapeCatalog.Entry entry) {
        // The key has the form community:<number>:<hash>. The number names the cache file and the
        // download, and the bytes are kept only if their SHA-256 equals the hash.
        var parts = entry.textureKey().substring("community:".length()).split(":");
        if (parts.length != 2) return null;
        try {
            var file = CapeCatalog.cacheDir().resolve("skinmc_" + parts[0] + ".png");
            byte[] png = Files.isRegularFile(file) ? Files.readAllBytes(file)
                    : SkinMcLibrary.download(Long.parseLong(parts[0]));
            return png != null && CapeImages.sha256(png).equals(parts[1]) ? png : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** What the server verifies: label, server id and profile id joined by {@code |}. */
    static byte[] proofText(String serverId, String profileId) {
        return proofText(PROOF_LABEL, serverId, profileId);
    }

    private static byte[] proofText(String label, String serverId, String profileId) {
        // For example, label "L", server id "S" and profile "P" give the UTF-8 bytes of "L|S|P".
        return (label + "|" + serverId + "|" + profileId).getBytes(StandardCharsets.UTF_8);
    }

    /** Signed proof headers, empty when no usable profile key is available. */
    static Map<String, String> proof(String serverId, UUID profileId) {
        return proof(PROOF_LABEL, serverId, profileId);
    }

    /**
     * The test key pair takes precedence. Otherwise this waits up to 15 seconds for the profile
     * key pair. No key, an expired key, or any exception gives an empty map, which send reports as
     * NO_SESSION. The headers carry the undashed profile id, the key expiry in epoch milliseconds,
     * the encoded public key with its signature, and a SHA256withRSA signature over proofText.
     */
    public static Map<String, String> proof(String label, String serverId, UUID profileId) {
        try {
            var keys = keyPairForTesting;
            if (keys == null) {
                keys = Minecraft.getInstance().getProfileKeyPairManager()
                        .prepareKeyPair()
                        .get(15, TimeUnit.SECONDS)
                        .orElse(null);
            }
            if (keys == null) {
                return Map.of();
            }
            var public_ = keys.publicKey().data();
            // Expired keys are not used.
            if (public_.hasExpired()) {
                return Map.of();
            }

            var uuid = UndashedUuid.toString(profileId);
            var signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.privateKey());
            signature.update(proofText(label, serverId, uuid));

            var base64 = Base64.getEncoder();
            return Map.of(
                    "X-SkyMe-Profile", uuid,
                    "X-SkyMe-Key-Expires", String.valueOf(public_.expiresAt().toEpochMilli()),
                    "X-SkyMe-Key", base64.encodeToString(public_.key().getEncoded()),
                    "X-SkyMe-Key-Signature", base64.encodeToString(public_.keySignature()),
                    "X-SkyMe-Signature", base64.encodeToString(signature.sign()));
        } catch (Exception e) {
            SkyMe.LOGGER.debug("[SkyMe] Cape sharing: no profile key");
            return Map.of();
        }
    }

    private static Result send(String name, UUID uuid, Payload payload) {
        try {
            // A new challenge is fetched for each attempt. A 429 reply gives LIMITED, which
            // finishShare reports without scheduling a retry.
            var challenge = CapeHttp.get(BASE + "/challenge", 4096);
            if (challenge.status() == 429) return Result.LIMITED;
            if (!challenge.ok()) {
                lastCause = "challenge status " + challenge.status();
                return Result.RETRY;
            }
            var serverId = JsonParser.parseString(challenge.text()).getAsJsonObject()
                    .get("serverId").getAsString();
            if (!CHALLENGE.matcher(serverId).matches()) return Result.RETRY;

            var headers = proof(serverId, uuid);
            if (headers.isEmpty()) return Result.NO_SESSION;

            // Image payloads go to the upload endpoint. References are posted as JSON with name,
            // server id and cape kind, and the id is left out when it is null, as for a none
            // payload.
            if (payload.png() != null) {
                return uploadPng(name, serverId, payload.png(), payload.frametime(), headers);
            }

            var body = new JsonObject();
            body.addProperty("name", name);
            body.addProperty("serverId", serverId);
            var cape = new JsonObject();
            cape.addProperty("kind", payload.kind());
            if (payload.id() != null) cape.addProperty("id", payload.id());
            body.add("cape", cape);
            return result(CapeHttp.send(new CapeHttp.Request("POST", URI.create(BASE + "/set"),
                    body.toString(), headers), 64 * 1024));
        } catch (IOException | RuntimeException e) {
            lastCause = e.getClass().getSimpleName();
            return Result.RETRY;
        }
    }

    private static Result result(CapeHttp.Response response) {
        // Status 429 and 507 are mapped before the body is parsed, so a non-JSON body with those
        // statuses still gets a specific result. OK needs both an ok status and success true;
        // anything else is a retry with its cause recorded.
        if (response.status() == 429) return Result.LIMITED;
        if (response.status() == 507) return Result.FULL;
        try {
            var json = JsonParser.parseString(response.text()).getAsJsonObject();
            if (response.ok() && json.has("success") && json.get("success").getAsBoolean()) {
                return Result.OK;
            }
            lastCause = "status " + response.status()
                    + (json.has("cause") ? ": " + cause(json.get("cause").getAsString()) : "");
        } catch (RuntimeException e) {
            lastCause = "status " + response.status();
        }
        return Result.RETRY;
    }

    /** Keeps only printable ASCII, at most 120 characters, before it reaches a log line. */
    private static String cause(String raw) {
        // For example, a cause containing a newline has it removed, and a 200-character cause is
        // cut to its first 120 characters.
        var clean = raw.replaceAll("[^\\x20-\\x7E]", "");
        return clean.length() > 120 ? clean.substring(0, 120) : clean;
    }

    private static Result uploadPng(String name, String serverId, byte[] png, int frametime,
                                    Map<String, String> headers) throws IOException {
        // An oversized image is skipped rather than retried.
        if (png.length > 8388608) return Result.SKIPPED;
        // The name is URL-encoded. The server id goes in as it is, because it already matched
        // CHALLENGE.
        var url = BASE + "/upload"
                + "?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "&serverId=" + serverId
                + "&frametime=" + CapeStore.clampFrametime(frametime);
        return result(CapeHttp.send(new CapeHttp.Request("POST", URI.create(url), null,
                headers, png), 64 * 1024));
    }

    // ------------------------------------------------------------------- testing

    public static void resetForTesting() {
        // Setting lookupTicks to LOOKUP_TICKS makes the next tick run a lookup straight away.
        REMOTE.clear();
        PENDING.clear();
        backoffUntil = 0;
        backoffMillis = 5000;
        lookupTicks = LOOKUP_TICKS;
        shareCountdown = -1;
        shareRetryAt = 0;
        shareTries = 0;
        sharedThisSession = false;
        lastResult = null;
    }

    public static void shareNowForTesting() {
        shareCountdown = -1;
        shareNow();
    }

    public static boolean sharingForTesting() {
        return sharing;
    }

    public static @Nullable String lastResultForTesting() {
        return lastResult == null ? null : lastResult.name();
    }

    public static void lookupForTesting(List<UUID> batch) {
        lookup(batch);
    }

    public static boolean lookupRunningForTesting() {
        return lookupRunning;
    }
}
