package dev.altevo.skyme.features.clientvisuals;

import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * Weather overrides, optionally restricted to Skyblock islands via {@link SkyblockState} +
 * {@link FishingHudLocation#current()}.
 */
public final class ClientWeather {
    /** Rain sounds by their path under the {@code minecraft} namespace, silenced by {@code muteRain}. */
    private static final List<String> RAIN_SOUNDS = List.of("weather.rain", "weather.rain.above");
    /** Thunder sounds by their path under the {@code minecraft} namespace, silenced by {@code muteThunder}. */
    private static final List<String> THUNDER_SOUNDS = List.of("entity.lightning_bolt.thunder", "entity.lightning_bolt.impact");

    private ClientWeather() {}

    private static ClientVisualsConfig.Weather config() {
        return SkyMeConfigManager.get().clientVisuals.weather;
    }

    /** Whether the overrides are engaged here and now: enabled and in scope. */
    static boolean active() {
        ClientVisualsConfig.Weather w = config();
        return w.enabled && inScope(w.scope, w.islands);
    }

    /** Everywhere always matches; otherwise only on Skyblock, on one of the listed islands. */
    static boolean inScope(ClientVisualsConfig.Scope scope, List<FishingHudLocation> islands) {
        if (scope == ClientVisualsConfig.Scope.EVERYWHERE) return true;
        // Any scope other than EVERYWHERE needs Skyblock and a listed island. An empty island list
        // therefore never matches.
        return SkyblockState.isOnSkyblock() && islands.contains(FishingHudLocation.current());
    }

    /** The rain intensity to render: the override when engaged, otherwise the server's own. */
    public static float rainLevel(float serverValue) {
        // Out of scope or disabled, the server's value passes through unchanged.
        if (!active()) return serverValue;
        return switch (config().weather) {
            case SERVER -> serverValue;
            case CLEAR -> 0.0F;
            // A thunderstorm needs the rain sheet to stand under the thunder.
            case RAIN, THUNDER -> 1.0F;
        };
    }

    /** The thunder intensity to render: the override when engaged, otherwise the server's own. */
    public static float thunderLevel(float serverValue) {
        if (!active()) return serverValue;
        return switch (config().weather) {
            case SERVER -> serverValue;
            // Forcing thunder to 0 under RAIN stops a server storm from thundering while the
            // override asks for plain rain.
            case CLEAR, RAIN -> 0.0F;
            case THUNDER -> 1.0F;
        };
    }

    /** Whether rain rendering is hidden. */
    public static boolean hideRain() {
        // The hide flags only take effect while the override is engaged. Out of scope, the
        // server's weather shows as normal.
        return active() && config().hideRain;
    }

    /** Whether clouds are hidden. */
    public static boolean hideClouds() {
        return active() && config().hideClouds;
    }

    /** Whether lightning is hidden. */
    public static boolean hideLightning() {
        return active() && config().hideLightning;
    }

    /** Whether a weather sound is muted. */
    public static boolean muted(Identifier id) {
        // Only the minecraft namespace is matched, so another mod's sound with the same path is
        // never muted.
        if (!active() || !"minecraft".equals(id.getNamespace())) return false;
        ClientVisualsConfig.Weather w = config();
        String path = id.getPath();
        // Paths must match exactly. For example, "weather.rain.above" is muted by muteRain.
        return (w.muteRain && RAIN_SOUNDS.contains(path)) || (w.muteThunder && THUNDER_SOUNDS.contains(path));
    }

}
