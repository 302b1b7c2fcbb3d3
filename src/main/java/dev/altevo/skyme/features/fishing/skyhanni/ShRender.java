package dev.altevo.skyme.features.fishing.skyhanni;

import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationHelper;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * SkyHanni-style render helpers used by the fishing / Crimson Isle ports. Provides the small
 * vocabulary of 3D world-render primitives that ported features lean on: filled boxes, beacon
 * beams, dynamic-sized text, world-anchored strings, crosshair lines, and a duration formatter —
 * each backed by our existing {@link WorldRender} plumbing.
 */
public final class ShRender {

  /** Base text scale; {@link #drawString} renders at twice this. */
  public static final double DEFAULT_STRING_SCALE = 0.53333333;

  private ShRender() {}

  /**
   * Render a SkyHanni-style waypoint cube on {@code position}: a filled translucent box and,
   * when {@code beam} is set and the camera is more than 5 blocks away, a beacon beam.
   */
  public static void drawWaypointFilled(
      WorldRender render,
      Vec3 position,
      int color,
      boolean throughWalls,
      boolean beam) {
    Vec3 camera = WorldRender.camera().position();
    double distSq = camera.distanceToSqr(position);
    // Alpha scales with distance so waypoints near the player aren't overwhelming.
    float fillAlpha = (float) Math.clamp(0.1f + 0.005f * distSq, 0.2f, 1.0f);
    AABB box =
        new AABB(
                position.x, position.y, position.z, position.x + 1, position.y + 1, position.z + 1)
            .inflate(0.002);
    render.submitFilledBox(box, WorldRender.rgb(color), fillAlpha, throughWalls);
    if (beam && distSq > 25.0 /* 5 blocks away */) {
      // The beam starts at the block above position, so it rises from the top of the cube.
      BlockPos top = BlockPos.containing(position.x, position.y + 1, position.z);
      render.submitBeaconBeam(top, WorldRender.rgb(color));
    }
  }

  /** A beacon beam at the block containing {@code position}. */
  public static void beaconBeam(WorldRender render, Vec3 position, int color) {
    // Unlike drawWaypointFilled, the beam starts at the block containing position itself.
    BlockPos top = BlockPos.containing(position);
    render.submitBeaconBeam(top, WorldRender.rgb(color));
  }

  /** Dynamic-size text label anchored to a world position (delegates to CrimsonIsleReputationHelper). */
  public static void drawDynamicText(
      WorldRender render, Vec3 position, String text, double locationAboveEntity) {
    CrimsonIsleReputationHelper.drawDynamicText(render, position, text, locationAboveEntity);
  }

  /** Text label at a world position (SkyHanni's {@code drawString}). */
  public static void drawString(
      WorldRender render, Vec3 position, String text, boolean shadow) {
    render.submitText(
        Component.literal(text), position, (float) (DEFAULT_STRING_SCALE * 2.0), shadow);
  }

  /** Line from the crosshair to a world point. */
  public static void drawLineToCrosshair(
      WorldRender render, Vec3 target, int color, int lineWidth, boolean onTop) {
    // Starts on the crosshair line two blocks ahead, so the line has visible length from the
    // camera.
    Vec3 eye = crosshairLocation();
    render.submitLinesFromPoints(
        new Vec3[] {eye, target},
        WorldRender.rgb(color),
        alpha(color),
        lineWidth,
        !onTop);
  }

  /** Two blocks in front of the camera on the crosshair line. */
  public static Vec3 crosshairLocation() {
    Camera camera = WorldRender.camera();
    Vector3fc fwd = camera.forwardVector();
    Vec3 pos = camera.position();
    return pos.add(fwd.x() * 2.0, fwd.y() * 2.0, fwd.z() * 2.0);
  }

  /**
   * The local player's eye position. Falls back to the camera position when no player entity is
   * present. Uses the per-frame delta tracker so the value interpolates smoothly between ticks.
   */
  public static Vec3 eyeLocation() {
    Minecraft client = Minecraft.getInstance();
    if (client.player == null) return WorldRender.camera().position();
    float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
    return client.player.getEyePosition(partial);
  }

  /** Partial-tick interpolated position of any entity for the current frame. */
  public static Vec3 exactLocation(Entity entity) {
    Minecraft client = Minecraft.getInstance();
    float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
    return entity.getPosition(partial);
  }

  /** Pulls the alpha byte out of an ARGB int and remaps it to {@code [0, 1]}. */
  public static float alpha(int color) {
    // >>> keeps the sign bit out; 0x80FF0000 gives 128/255, about 0.502.
    return ((color >>> 24) & 0xff) / 255.0f;
  }

  /**
   * Parses a SkyHanni chroma colour string of five colon-separated fields; the first is skipped,
   * the rest are alpha, red, green and blue (0..255). Unparseable input returns {@code fallback}.
   */
  public static int parseChroma(String chroma, int fallback) {
    if (chroma == null) return fallback;
    String[] parts = chroma.split(":");
    if (parts.length != 5) return fallback;
    try {
      // [0] skipped, [1] alpha (0..255), [2] R, [3] G, [4] B
      int alpha = Integer.parseInt(parts[1].trim()) & 0xff;
      int r = Integer.parseInt(parts[2].trim()) & 0xff;
      int g = Integer.parseInt(parts[3].trim()) & 0xff;
      int b = Integer.parseInt(parts[4].trim()) & 0xff;
      return (alpha << 24) | (r << 16) | (g << 8) | b;
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  /**
   * Pretty-formats a millisecond duration in SkyHanni's style: {@code 1y 216d 17h 48m 30s}.
   * Zero units are skipped; with {@code formatZeros}, zero units after the first non-zero one are
   * kept.
   */
  public static String formatDuration(
      long durationMillis, boolean showMilliSeconds, boolean formatZeros) {
    // Negative input gives "Soon". Under one second only tenths are shown, whatever the flags: 450
    // gives "0.4s".
    if (durationMillis < 0) {
      return "Soon";
    }
    long duration = durationMillis;
    if (duration < 1000) {
      return "0." + duration / 100 + "s";
    }

    // A year is counted as a flat 365 days.
    long[] factors = {365 * 24 * 60 * 60 * 1000L, 24 * 60 * 60 * 1000L, 60 * 60 * 1000L, 60 * 1000L, 1000L};
    String[] names = {"y", "d", "h", "m", "s"};

    long[] units = new long[factors.length];
    long restDuration = duration;
    for (int i = 0; i < factors.length; i++) {
      units[i] = restDuration / factors[i];
      restDuration %= factors[i];
    }

    // Defaults to the seconds index; for durations of at least 1000 ms some unit is non-zero
    // anyway.
    int skipStart = factors.length - 1;
    for (int index = 0; index < units.length; index++) {
      if (units[index] != 0L) {
        skipStart = index;
        break;
      }
    }

    StringBuilder builder = new StringBuilder();
    for (int index = 0; index < units.length; index++) {
      boolean shouldSkip = units[index] == 0L;
      // With formatZeros, 3,600,000 ms gives "1h 0m 0s" instead of "1h".
      if (formatZeros && index >= skipStart) {
        shouldSkip = false;
      }
      if (!shouldSkip) {
        // Locale.US fixes the grouping separator: 1234 years gives "1,234y".
        String formatted = String.format(Locale.US, "%,d", units[index]);
        if (index == units.length - 1 && showMilliSeconds) {
          // Tenths attach only to seconds. With formatZeros off, 60,500 ms gives "1m" because the
          // zero seconds unit is skipped.
          formatted += "." + restDuration / 100;
        }
        builder.append(formatted).append(names[index]).append(' ');
      }
    }
    return builder.toString().trim();
  }
}
