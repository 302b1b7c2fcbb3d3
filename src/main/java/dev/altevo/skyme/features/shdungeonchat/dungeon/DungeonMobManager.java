package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatConfig;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Per-mob dungeon helpers:
 * <ul>
 *   <li><b>Fel helper</b> — when a <i>Fels</i> is spawned on the ground (it only counts as a
 *       target while it has not moved since spawn), draw a thin line to it and/or a filled
 *       waypoint box.</li>
 * </ul>
 *
 * <p>Lifecycle subscriptions and the WorldRender hook are permanent; per-frame work and helpers are
 * gated on {@link ShDungeonApi#inDungeon()}.
 */
public final class DungeonMobManager {

	/**
	 * A Fels sits in at most one of these sets: moving takes it out of this one and puts it in
	 * FEL_MOVING.
	 */
	private static final Set<ShDungeonMobs.Mob> FEL_ON_THE_GROUND = new HashSet<>();
	/**
	 * Keeps a moved Fels from being re-added as on the ground if its spawn is reported again.
	 */
	private static final Set<ShDungeonMobs.Mob> FEL_MOVING = new HashSet<>();

	private DungeonMobManager() {
	}

	public static void init() {
		ShDungeonMobs.onSpawn(DungeonMobManager::handleFel);
		// Despawn clears both sets so they don't keep mobs that are gone.
		ShDungeonMobs.onDespawn(m -> {
			FEL_ON_THE_GROUND.remove(m);
			FEL_MOVING.remove(m);
		});
		ShDungeonMobs.onMove(entity -> {
			if (!ShDungeonApi.inDungeon()) {
				return;
			}
			ShDungeonMobs.Mob m = ShDungeonMobs.mobOf(entity);
			// A Fels that moves is no longer on the ground.
			if (m != null && FEL_ON_THE_GROUND.remove(m)) {
				FEL_MOVING.add(m);
			}
		});

		WorldRender.register(DungeonMobManager::render);
	}

	private static void handleFel(ShDungeonMobs.Mob mob) {
		if (!mob.name.equals("Fels")) {
			return;
		}
		// Only enqueued while the Fels has not yet moved.
		if (FEL_MOVING.contains(mob)) {
			return;
		}
		FEL_ON_THE_GROUND.add(mob);
		ShDungeonMobs.addToTrack(mob.baseEntity);
	}

	private static void render(WorldRender event) {
		if (!ShDungeonApi.inDungeon() || FEL_ON_THE_GROUND.isEmpty()) {
			return;
		}
		ShDungeonChatConfig.Fel f = ShDungeonChat.config().dungeon.fel;
		int color = f.color;
		if (f.line) {
			for (ShDungeonMobs.Mob m : FEL_ON_THE_GROUND) {
				// The Fels is only lined to if a block ray from the eye reaches half a block above
				// its feet within 30 blocks; the line itself ends lower, at 0.15.
				if (!canBeSeen(m.baseEntity.position().add(0, .5, 0), 30)) {
					continue;
				}
				drawLineToCrosshair(event, m.baseEntity.position().add(0, .15, 0), color, 3);
			}
		}
		if (f.highlight) {
			for (ShDungeonMobs.Mob m : FEL_ON_THE_GROUND) {
				// The highlight has no line-of-sight or distance check, so it shows through walls.
				drawWaypointFilled(event, m.baseEntity.position().add(-0.5, -0.23, -0.5), color);
			}
		}
	}

	// Draws a filled box around the location in a darker shade of the requested color, fading
	// slightly with distance from the camera.
	private static void drawWaypointFilled(WorldRender event, Vec3 location, int colorRGBA) {
		float minDist = 0.8f;
		float maxDist = 1f;
		// This is squared distance: at 4 blocks d² = 16 and alpha = 0.92; from about 6.3 blocks
		// (d² = 40) it stays at the 0.8 floor.
		float distance = (float) WorldRender.camera().position().distanceToSqr(location);
		float alpha = Math.clamp(1f - (0.005f * distance), minDist, maxDist);

		// A negative pad shrinks the unit box to 0.6 wide; with the caller's -0.5 offset it spans
		// x-0.3 to x+0.3 around the mob.
		double ex = -0.2;
		AABB box = new AABB(
				location.x - ex, location.y - ex, location.z - ex,
				location.x + 1 + ex, location.y + 1 + ex, location.z + 1 + ex
		).inflate(0.002f);

		float[] rgb = WorldRender.rgb(colorRGBA);
		// Darker fill: scale RGB by 0.9.
		event.submitFilledBox(box,
				new float[]{rgb[0] * 0.9f, rgb[1] * 0.9f, rgb[2] * 0.9f},
				(colorRGBA >>> 24) / 255f * alpha, false);
	}

	// Approximation: starts at a point just in front of the camera along its forward vector so the
	// line appears to originate at the crosshair.
	private static void drawLineToCrosshair(WorldRender event, Vec3 target, int colorRGBA, int lineWidth) {
		var camera = WorldRender.camera();
		var fwd = camera.forwardVector();
		// The line starts one forward-vector step in front of the camera rather than at the camera
		// itself.
		Vec3 start = camera.position().add(fwd.x(), fwd.y(), fwd.z());
		event.submitLinesFromPoints(new Vec3[]{start, target}, WorldRender.rgb(colorRGBA),
				(colorRGBA >>> 24) / 255f, lineWidth, false);
	}

	private static boolean canBeSeen(Vec3 location, double maxDistance) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) {
			return false;
		}
		Vec3 eye = mc.player.getEyePosition();
		// The cheap distance test runs first so the raycast is skipped for far mobs.
		if (eye.distanceTo(location) >= maxDistance) {
			return false;
		}
		var hit = mc.level.clip(new ClipContext(eye, location,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
		// MISS means no collider block lies between eye and point; fluids don't block.
		return hit.getType() == HitResult.Type.MISS;
	}

	// --- Test-only state inspection ---------------------------------------------------------------

	public static int[] countsForTesting() {
		// Order is [on the ground, moving].
		return new int[]{FEL_ON_THE_GROUND.size(), FEL_MOVING.size()};
	}
}
