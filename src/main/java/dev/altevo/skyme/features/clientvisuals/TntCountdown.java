package dev.altevo.skyme.features.clientvisuals;

import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.phys.Vec3;

/**
 * Every primed block of TNT shows its remaining fuse in seconds above it.
 */
public final class TntCountdown {

    /** A full fuse in ticks, the top of the colour scale. */
    private static final float FULL_FUSE = 80;

    private TntCountdown() {
    }

    static void init() {
        WorldRender.register(TntCountdown::render);
    }

    private static ClientVisualsConfig.TntCountdown config() {
        return SkyMeConfigManager.get().clientVisuals.tntCountdown;
    }

    private static void render(WorldRender render) {
        ClientVisualsConfig.TntCountdown config = config();
        Minecraft mc = Minecraft.getInstance();
        if (!config.enabled || mc.level == null) {
            return;
        }

        Vec3 camera = WorldRender.camera().position();
        double maxSqrDistance;
        {
            // The distance is kept between 4 and 128 and squared, so it compares against
            // distanceToSqr without a square root.
            int distance = Math.clamp(config.maxDistance, 4, 128);
            maxSqrDistance = (double) distance * distance;
        }

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof PrimedTnt tnt) || tnt.isInvisible()) {
                continue;
            }
            if (tnt.position().distanceToSqr(camera) > maxSqrDistance) {
                continue;
            }

            // Taking off the partial tick makes the countdown move smoothly between game ticks.
            float tick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            float fuse = Math.max(0, tnt.getFuse() - tick);
            // The label sits half a block above the top of the TNT's bounding box.
            Vec3 pos = tnt.getPosition(tick).add(0, tnt.getBbHeight() + 0.5, 0);

            render.submitText(label(fuse, config), pos, Math.clamp(config.scale, 0.5f, 5), false);
        }
    }

    /** The fuse in seconds with the configured decimals (0 to 2), optionally coloured by how much is left. */
    static Component label(float fuseTicks, ClientVisualsConfig.TntCountdown config) {
        int decimals = Math.clamp(config.decimals, 0, 2);
        // Locale.ROOT always uses a dot for decimals. A 50-tick fuse shows as "3", "2.5" or
        // "2.50".
        String seconds = String.format(Locale.ROOT, "%." + decimals + "f", fuseTicks / 20f);
        int colour = config.colourByTime ? colour(fuseTicks) : 0xFFFFFF;
        return Component.literal(seconds).withStyle(style -> style.withColor(TextColor.fromRgb(colour)));
    }

    /** Green with a full fuse, yellow at half, red with none left. See {@link ClientColours#lerp(int, int, float)}. */
    static int colour(float fuseTicks) {
        // Fuses of 80 ticks or longer are full green. At 60 ticks, t is 0.75, which is halfway
        // between yellow and green.
        float t = Math.clamp(fuseTicks / FULL_FUSE, 0, 1);
        if (t > 0.5f) {
            // The mask drops the alpha, because TextColor.fromRgb takes plain RGB.
            return ClientColours.lerp(0xFFFFFF55, 0xFF55FF55, (t - 0.5f) * 2) & 0xFFFFFF;
        }
        return ClientColours.lerp(0xFFFF5555, 0xFFFFFF55, t * 2) & 0xFFFFFF;
    }
}
