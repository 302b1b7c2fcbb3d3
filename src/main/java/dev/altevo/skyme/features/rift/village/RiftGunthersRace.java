/*
 * Shows the Gunther's race route only while a race runs, and hides other players meanwhile. init
 * registers the repo constant and rebuilds the route on every reload. Chat lines set the racing
 * flag and reset the route on a start, and a world change ends the race. Rendering and entity
 * hiding both read that flag and the current settings.
 */
package dev.altevo.skyme.features.rift.village;

import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.ParkourHelper;
import dev.altevo.skyme.util.render.WorldRender;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Gunther's race (West Village): the course from the "RiftGunthersRace" repo constant ("locations":
 * ["x:y:z", ...]) is shown as a parkour route, the next lookAhead checkpoints coloured, while a race
 * runs (from the start message to the finish or fail message); other players are hidden meanwhile.
 */
public final class RiftGunthersRace {
    static final String REPO = "RiftGunthersRace";
    static final Pattern START = Pattern.compile("^RACE STARTED!.*$");
    static final Pattern END = Pattern.compile("^(?:RACE FINISHED|RACE CANCELLED|RACE FAILED).*$");

    private static @Nullable ParkourHelper parkour = null;
    private static @Nullable JsonObject lastData = null;
    private static boolean racing = false;

    private RiftGunthersRace() {
    }

    static RiftVillageConfig.GunthersRace config() {
        return RiftVillage.config().gunthersRace;
    }

    static void init() {
        MiscRepo.registerSkyHanniConstant(REPO);
        MiscRepo.onReload(RiftGunthersRace::onRepoReload);
        // The direct call builds the route at start-up too, not only after a reload.
        onRepoReload();
    }

    static void onRepoReload() {
        JsonObject data = MiscRepo.getConstant(REPO);
        // The identity check skips rebuilding when the reload hands back the same object; a
        // missing constant, or one without "locations", keeps the current route.
        if (data == null || data == lastData || !data.has("locations")) return;
        lastData = data;
        List<Vec3> locations = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("locations")) {
            // Each entry is "x:y:z", so "10:70.5:-3" becomes Vec3(10, 70.5, -3); an entry with
            // fewer than three parts or a non-number throws.
            String[] c = element.getAsString().split(":");
            locations.add(new Vec3(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2])));
        }
        parkour = new ParkourHelper(locations, List.of(), 1.0, 1.0, () -> {
        });
        // A freshly built route gets the current settings copied onto it right away.
        updateConfig();
    }

    /** Copies the colour and look-ahead settings onto the route. */
    public static void updateConfig() {
        // Read once into a local, so the null check and the writes below use the same route even
        // if a reload replaces it.
        ParkourHelper helper = parkour;
        if (helper == null) return;
        helper.rainbowColor = config().rainbowColor;
        helper.monochromeColor = config().monochromeColor;
        // The configured look-ahead is raised by one before it goes to the route.
        helper.lookAhead = config().lookAhead + 1;
    }

    static void onChat(String message) {
        // Colour codes and surrounding spaces are removed so the anchored patterns match the bare
        // text.
        String text = MiscText.removeColor(message).strip();
        if (START.matcher(text).matches()) {
            racing = true;
            // The route is reset on every start, including a restart that had no finish message
            // before it.
            if (parkour != null) parkour.reset();
        } else if (END.matcher(text).matches()) {
            racing = false;
        }
    }

    static void onWorldChange() {
        // A world change ends the race, since no finish message may arrive.
        racing = false;
    }

    public static boolean shouldHide(Entity entity) {
        // The local player is never hidden; only other Player entities are, and only while a race
        // runs in the Rift with both settings on.
        return racing && config().enabled && config().hidePlayers && RiftApi.inRift()
                && entity instanceof Player && entity != Minecraft.getInstance().player;
    }

    static void onRenderWorld(WorldRender render) {
        ParkourHelper helper = parkour;
        if (racing && config().enabled && helper != null) helper.render(render);
    }
}
