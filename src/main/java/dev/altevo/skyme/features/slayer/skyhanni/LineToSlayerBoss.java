package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.fishing.skyhanni.ShRender;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A world line from the cursor to the slayer boss entity currently being fought.
 *
 * <ul>
 *   <li>The boss is read from {@link SlayerManager#getBossFight()} each frame.</li>
 *   <li>Only shown while fighting the owned slayer ({@link SlayerManager#isFightingOwnedSlayer()}).</li>
 *   <li>"Is the boss visible" means frustum-visible and {@link CombatUtils#canBeSeen} (line of sight
 *       past blocks).</li>
 *   <li>The line targets one block above the entity origin.</li>
 *   <li>Part of the slayer enabled toggle ({@link Slayers#active()}).</li>
 * </ul>
 *
 * <p>The tracked target is {@code null} when disabled, so nothing is submitted.
 */
public final class LineToSlayerBoss {

  /** Maximum distance for the line-of-sight check. */
  private static final double VIEW_DISTANCE = 30.0;

  private LineToSlayerBoss() {}

  /**
   * Registers this module's world render pass on {@link WorldRender}. The render step samples the
   * tracked entity live; the gate (returning {@code null}) suppresses the submit when disabled.
   */
  public static void init() {
    WorldRender.register(render -> Slayers.safe("line to slayer boss", () -> extractRendering(render)));
  }

  private static SlayerConfig.BossLine config() {
    return Slayers.config().bossLine;
  }

  /**
   * The boss to lead the line to, or {@code null} to suppress it: disabled, or no tracked fight for
   * the slayer currently taken.
   */
  @Nullable
  public static Entity target() {
    // Cheapest checks first; any disabled switch or a fight for someone else's slayer returns
    // null, so nothing is drawn.
    if (!config().enabled || !Slayers.active() || !SlayerManager.isFightingOwnedSlayer()) return null;
    var fight = SlayerManager.getBossFight();
    if (fight == null) return null;
    var boss = fight.boss;
    // A tracked fight can still hold a boss entity that has been removed or has died; no line is
    // drawn to it.
    if (boss.isRemoved() || !boss.isAlive()) return null;
    // The visibility test runs only when the option asks for it; otherwise a boss behind walls
    // still gets a line.
    if (config().onlyWhenVisible && !canBeSeen(boss)) return null;
    return boss;
  }

  /**
   * The entity is frustum-visible and unobstructed from the player's eye within the look distance.
   */
  private static boolean canBeSeen(Entity entity) {
    // The frustum test comes first, so an off-screen boss never reaches the line-of-sight check.
    if (!Minecraft.getInstance().gameRenderer.mainCamera().getCullFrustum().isVisible(entity.getBoundingBox())) {
      return false;
    }
    return CombatUtils.canBeSeen(entity, VIEW_DISTANCE);
  }

  private static void extractRendering(WorldRender render) {
    var entity = target();
    // Null covers every gate in target(), so a disabled feature submits nothing this frame.
    if (entity == null) return;
    // One block above the entity origin.
    var mid = entity
      .getPosition(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true))
      .add(0, 1, 0);
    var line = config();
    // One configured colour supplies both the RGB and the alpha of the line.
    render.submitLineFromCursor(mid, WorldRender.rgb(line.color), ShRender.alpha(line.color), line.width);
  }
}
