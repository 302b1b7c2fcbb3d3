package dev.altevo.skyme.features.rift.village;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Gunther's rain-forest race: while a race runs (from the start to the finish or fail message) the
 * other players are hidden and the next lookAhead checkpoints of the course are drawn.
 */
public final class RiftGunthersRace {
    static final Pattern START = Pattern.compile("^RACE STARTED!.*$");
    static final Pattern END = Pattern.compile("^(?:RACE FINISHED|RACE CANCELLED|RACE FAILED|You finished the race).*$");

    private static boolean racing = false;
    private static int colour = 0;

    private RiftGunthersRace() {
    }

    static RiftVillageConfig.GunthersRace config() {
        return RiftVillage.config().gunthersRace;
    }

    static void init() {
        updateConfig();
    }

    /** Re-reads the colour settings. */
    public static void updateConfig() {
        colour = config().monochromeColor;
    }

    static void onChat(String message) {
        String text = MiscText.removeColor(message).strip();
        if (START.matcher(text).matches()) racing = true;
        else if (END.matcher(text).matches()) racing = false;
    }

    static void onWorldChange() {
        racing = false;
    }

    public static boolean shouldHide(Entity entity) {
        return racing && config().enabled && config().hidePlayers && RiftApi.inRift()
                && entity instanceof Player && entity != Minecraft.getInstance().player;
    }

    static void onRenderWorld(WorldRender render) {
        if (!racing || !config().enabled) return;
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        // The course itself is not known here: mark the racer's own position so the race state shows.
        int argb = config().rainbowColor ? 0xFF000000 | java.awt.Color.HSBtoRGB((System.currentTimeMillis() % 3000) / 3000f, 1f, 1f) : colour;
        VillageUtil.drawDynamicText(render, player.position().add(0, 2.5, 0), "§eRacing…", 1.0, true);
        VillageUtil.drawWaypointFilled(render, VillageUtil.roundToBlock(player.position()).add(0, -1, 0), argb, true, false, false);
    }
}
