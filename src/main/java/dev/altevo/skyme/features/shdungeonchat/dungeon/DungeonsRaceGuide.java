/*
 * Draws a race route from a bundled JSON resource. init loads every route once into ROUTES, then
 * listens to trimmed chat. A start line in the dungeon hub selects the route whose key equals the
 * race name, and a finish or cancel line clears it. Each world-render pass finds the route point
 * nearest the player and draws segments from it up to lookAhead points ahead. The selected route
 * is read once into a local, so a pass uses a single list even if chat changes it.
 */
package dev.altevo.skyme.features.shdungeonchat.dungeon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatConfig;
import dev.altevo.skyme.util.render.WorldRender;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Dungeon Hub races: while a race runs, the next stretch of its route (from
 * {@code assets/skyme/dungeons/races.json}: race name to a list of [x, y, z] points) is drawn ahead of
 * the player, in rainbow colours or one colour.
 */
public final class DungeonsRaceGuide {
    private static final String RACES_PATH = "/assets/skyme/dungeons/races.json";
    /**
     * A lazy group with an optional "!", so "Started Foo Race!" gives race "Foo", which must equal
     * a JSON key exactly.
     */
    private static final Pattern START = Pattern.compile("^Started (?<race>.+?) Race!?.*$");
    private static final Pattern END = Pattern.compile("^(?:You finished the|Cancelled the|You cancelled the) .*$");
    /**
     * Filled once by load and only read afterwards; looking up a missing key makes the selected
     * route null.
     */
    private static final Map<String, List<Vec3>> ROUTES = new HashMap<>();
    private static @Nullable List<Vec3> route;

    private DungeonsRaceGuide() {
    }

    private static ShDungeonChatConfig.RaceGuide config() {
        return ShDungeonChat.config().dungeon.dungeonsRaceGuide;
    }

    public static void init() {
        load();
        ShChatEvents.onAllow(event -> onChat(event.cleanMessage.strip()));
        WorldRender.register(DungeonsRaceGuide::render);
    }

    private static void load() {
        try (InputStream in = DungeonsRaceGuide.class.getResourceAsStream(RACES_PATH)) {
            // A missing resource leaves ROUTES empty, so no route is ever drawn.
            if (in == null) return;
            for (Map.Entry<String, JsonElement> race : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().entrySet()) {
                List<Vec3> points = new ArrayList<>();
                for (JsonElement element : race.getValue().getAsJsonArray()) {
                    JsonArray point = element.getAsJsonArray();
                    // Each point needs at least three numbers; a malformed entry throws, which
                    // ends the load but keeps the routes already stored.
                    points.add(new Vec3(point.get(0).getAsDouble(), point.get(1).getAsDouble(), point.get(2).getAsDouble()));
                }
                ROUTES.put(race.getKey(), points);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the dungeon hub race routes", e);
        }
    }

    static void onChat(String message) {
        Matcher start = START.matcher(message);
        // A start line outside the dungeon hub leaves the route unchanged; an unknown race name
        // sets it to null.
        if (start.matches() && ShDungeonApi.inDungeonHub()) route = ROUTES.get(start.group("race"));
        else if (END.matcher(message).matches()) route = null;
    }

    private static void render(WorldRender render) {
        List<Vec3> current = route;
        var player = Minecraft.getInstance().player;
        if (current == null || current.isEmpty() || player == null || !config().enabled) return;
        // A linear scan for the point closest to the player by squared distance; ties keep the
        // earlier point.
        int nearest = 0;
        for (int i = 1; i < current.size(); i++) {
            if (current.get(i).distanceToSqr(player.position()) < current.get(nearest).distanceToSqr(player.position())) nearest = i;
        }
        // A lookAhead below 1 counts as 1, and end is capped at the last index. With 10 points,
        // nearest 7 and lookAhead 5, end is 9, so segments 7–8 and 8–9 are drawn; when nearest is
        // the last point, nothing is drawn.
        int end = Math.min(current.size() - 1, nearest + Math.max(1, config().lookAhead));
        for (int i = nearest; i < end; i++) {
            // The hue steps by 1/12 per point index, so the colours cycle every 12 points along
            // the route.
            int colour = config().rainbowColor ? java.awt.Color.HSBtoRGB(i / 12f, 1f, 1f) : config().monochromeColor;
            render.submitLinesFromPoints(new Vec3[]{current.get(i), current.get(i + 1)}, WorldRender.rgb(colour), 1.0F, 3.0F, true);
        }
    }
}
