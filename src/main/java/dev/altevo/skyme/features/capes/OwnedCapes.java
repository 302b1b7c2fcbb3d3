package dev.altevo.skyme.features.capes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * The capes on the player's own Minecraft account, read from Mojang's profile service
 * and changed through it.
 */
public final class OwnedCapes {
    private static final String PROFILE = "https://api.minecraftservices.com/minecraft/profile";
    private static final int MAX_BYTES = 256 * 1024;

    public enum State { NOT_LOADED, LOADING, READY, NONE, ERROR, SIGN_IN }

    private static volatile List<CapeCatalog.Entry> entries = List.of();
    private static volatile State state = State.NOT_LOADED;
    private static volatile @Nullable String activeId;

    private OwnedCapes() {
    }

    public static List<CapeCatalog.Entry> entries() {
        return entries;
    }

    public static State state() {
        return state;
    }

    /** The uuid stored in a cape's {@code capeRef}; {@code null} when nothing is active. */
    public static @Nullable String activeId() {
        return activeId;
    }

    /** The live account's access token, or {@code null} when there is no usable one. */
    private static @Nullable String token() {
        String token = Minecraft.getInstance().getUser().getAccessToken();
        // A token shorter than 32 characters counts as no session. refresh then reports NONE, and
        // activate completes with false.
        return token != null && token.length() >= 32 ? token : null;
    }

    /**
     * Loads the signed-in account's capes. Unless {@code force} is set, a finished load
     * is kept; a load already running is never started twice.
     */
    public static void refresh(boolean force) {
        // Only LOADING blocks a forced refresh. NONE, ERROR and SIGN_IN are always retried, and
        // READY is reused unless force is set.
        if (state == State.LOADING || (!force && state == State.READY)) return;
        String token = token();
        // With the test stub set, the request still goes out, and auth(null) sends no
        // Authorization header.
        if (token == null && CapeHttp.stubForTesting == null) {
            // No session -> nothing is signed in.
            state = State.NONE;
            return;
        }
        state = State.LOADING;
        CompletableFuture.runAsync(() -> {
            try {
                CapeHttp.Response response = CapeHttp.send(new CapeHttp.Request(
                        "GET", URI.create(PROFILE), null, auth(token)), MAX_BYTES);
                if (response.status() == 401 || response.status() == 403) {
                    // Mojang refused the sign-in for the cape list.
                    SkyMe.LOGGER.info("[SkyMe] Capes: Mojang didn't accept the sign-in for the cape list ({})", response.status());
                    entries = List.of();
                    state = State.SIGN_IN;
                    return;
                }
                if (response.status() == 404) {
                    entries = List.of();
                    state = State.NONE;
                    return;
                }
                // Other failures leave entries and activeId as they were; only state turns ERROR.
                if (!response.ok()) {
                    SkyMe.LOGGER.info("[SkyMe] Capes: Mojang's cape list answered {}", response.status());
                    state = State.ERROR;
                    return;
                }
                read(response.text());
            } catch (IOException | RuntimeException e) {
                state = State.ERROR;
            }
        });
    }

    private static Map<String, String> auth(@Nullable String token) {
        return token == null ? Map.of() : Map.of("Authorization", "Bearer " + token);
    }

    static void read(String json) {
        List<CapeCatalog.Entry> out = new ArrayList<>();
        String active = null;
        // A body whose root is not a JSON object throws out of read. refresh turns that into
        // ERROR, and activate turns it into false.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.has("capes") && root.get("capes").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("capes")) {
                try {
                    JsonObject cape = element.getAsJsonObject();
                    String id = cape.get("id").getAsString();
                    String hash = CapeCatalog.mojangHash(cape.get("url").getAsString());
                    // A missing id or url throws and is skipped by the catch below. An id that
                    // fails OWNED_ID, or a url with no hash, is dropped here.
                    if (!CapeRef.OWNED_ID.matcher(id).matches() || hash == null) continue;
                    String name = cape.has("alias") ? cape.get("alias").getAsString() : "Cape";
                    boolean isActive = cape.has("state") && "ACTIVE".equals(cape.get("state").getAsString());
                    if (isActive) active = id;
                    out.add(new CapeCatalog.Entry(new CapeRef("owned", id), CapeCatalog.Group.OWNED, name,
                            isActive ? "active" : "", false, "mojang:" + hash, 1, null));
                } catch (RuntimeException ignored) {
                    // A single malformed cape must not hide the rest.
                }
            }
        }
        // state is the last volatile write, so a reader that sees READY or NONE also sees this
        // call's entries and activeId.
        entries = List.copyOf(out);
        activeId = active;
        // A list with no usable capes reports NONE, the same as a 404.
        state = out.isEmpty() ? State.NONE : State.READY;
    }

    /**
     * Makes an owned cape the active one. {@code capeId} is {@code null} to remove the
     * active cape.
     */
    public static CompletableFuture<Boolean> activate(@Nullable String capeId) {
        String token = token();
        if (token == null && CapeHttp.stubForTesting == null) return CompletableFuture.completedFuture(false);
        // capeId is placed into the JSON body unescaped, so only ids matching OWNED_ID are sent.
        if (capeId != null && !CapeRef.OWNED_ID.matcher(capeId).matches()) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                CapeHttp.Response response = CapeHttp.send(capeId == null
                        ? new CapeHttp.Request("DELETE", URI.create(PROFILE + "/capes/active"), null, auth(token))
                        : new CapeHttp.Request("PUT", URI.create(PROFILE + "/capes/active"),
                        "{\"capeId\":\"" + capeId + "\"}", auth(token)), MAX_BYTES);
                // A rejected request leaves the cached list untouched.
                if (!response.ok()) return false;
                // Apply what Mojang now reports instead of assuming the request succeeded.
                read(response.text());
                return true;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        });
    }
}
