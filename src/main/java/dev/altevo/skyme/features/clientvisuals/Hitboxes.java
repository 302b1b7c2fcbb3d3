/*
 * Draws outline boxes around nearby entities each frame, filtered and coloured by category
 * settings from the config. The render callback registered in init checks every entity in the
 * render list in turn: the crosshair-only option, the camera entity, category, invisibility,
 * distance and frustum. An entity that passes is drawn at its interpolated position. Living
 * entities can also get an eye-height slab and a look arrow.
 */
package dev.altevo.skyme.features.clientvisuals;

import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Optional debug overlay for entity boxes.
 */
public final class Hitboxes {
    /** Entity categories with their own toggles and colours. */
	enum Kind { PLAYER, HOSTILE, PASSIVE, ITEM, PROJECTILE }

	private Hitboxes() {
	}

	static void init() {
		WorldRender.register(Hitboxes::render);
	}

	private static ClientVisualsConfig.Hitboxes config() {
		return SkyMeConfigManager.get().clientVisuals.hitboxes;
	}

	private static void render(WorldRender render) {
		ClientVisualsConfig.Hitboxes c = config();
		Minecraft client = Minecraft.getInstance();
		if (!c.enabled || client.level == null || client.player == null)
			return;

		Frustum frustum = client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.cullFrustum;
		Vec3 camera = WorldRender.camera().position();
		// Config values are clamped before use, so a stored distance of 1000 still culls at 256
		// blocks and one of 0 culls at 2.
		double maxDistance = Math.clamp(c.maxDistance, 2, 256);
		float lineWidth = Math.clamp(c.lineWidth, 0.5f, 10f);
		// Vanilla's crosshair target, compared by identity for "only looked at".
		net.minecraft.world.entity.Entity cursorEntity = client.crosshairPickEntity;

		for (Entity entity : client.level.entitiesForRendering()) {
			if (c.onlyLookedAt && entity != cursorEntity)
				continue;
			// The camera entity is skipped in first person, and in other views
			// unless the self option is on.
			if (entity == client.getCameraEntity()
					&& (!c.self || client.options.getCameraType() == CameraType.FIRST_PERSON))
				continue;
			Kind kind = kind(entity, c);
			// Distance is compared squared to avoid a square root; with maxDistance 16 an entity
			// passes only while its squared distance is at most 256.
			if (kind == null || !enabled(c, kind) || entity.isInvisible() || entity.position().distanceToSqr(camera) > maxDistance * maxDistance)
				continue;
			// With no frustum available, culling is skipped and only the earlier checks apply.
			if (frustum != null && (!frustum.isVisible(entity.getBoundingBox())
					|| !client.levelExtractor.isEntityVisible(entity, frustum, camera.x, camera.y, camera.z)))
				continue;
			draw(entity, client.getDeltaTracker().getGameTimeDeltaPartialTick(!client.level.tickRateManager().isEntityFrozen(entity)), colour(c, kind), lineWidth, c);
		}
	}

	private static void draw(Entity entity, float partialTick, int colour, float lineWidth, ClientVisualsConfig.Hitboxes c) {
		Vec3 vanillaPosition = entity.getPosition(partialTick);
		// The bounding box sits at the tick position, so it is shifted to the interpolated
		// position; an entity moving from x=10 to x=10.5 at partial tick 0.5 renders at 10.25,
		// giving an offset of -0.25.
		Vec3 offset = vanillaPosition.subtract(entity.position());
		AABB box = entity.getBoundingBox().move(offset);
		Gizmos.cuboid(box, GizmoStyle.stroke(colour, lineWidth));
		if (!(entity instanceof LivingEntity))
			return;

		// Thin slab at the entity's eye height.
		if (c.eyeHeight) {
			// Eye height is measured from the shifted box's bottom, and the slab is 0.02 blocks
			// thick around it.
			double eyeY = box.minY + entity.getEyeHeight();
			Gizmos.cuboid(new AABB(box.minX, eyeY - 0.01, box.minZ, box.maxX, eyeY + 0.01, box.maxZ), GizmoStyle.stroke(c.eyeHeightColour, lineWidth));
		}
		if (c.lookLine) {
			Vec3 eye = vanillaPosition.add(0, entity.getEyeHeight(), 0);
			// The arrow runs two blocks along the interpolated view direction, starting from the
			// eye.
			Gizmos.arrow(eye, eye.add(entity.getViewVector(partialTick).scale(2)), c.lookLineColour, lineWidth);
		}
	}

	/**
	 * Order sets precedence: players come before the Enemy and LivingEntity checks, and armour
	 * stands, which are living entities, are caught before the PASSIVE fallback. With the option
	 * off they return null and are skipped entirely.
	 */
	static @Nullable Kind kind(Entity entity, ClientVisualsConfig.Hitboxes c) {
		if (entity instanceof Player) return Kind.PLAYER;
		// Armour stands only when enabled, counted as passive.
		if (entity instanceof ArmorStand) return c.armorStands ? Kind.PASSIVE : null;
		if (entity instanceof Enemy) return Kind.HOSTILE;
		if (entity instanceof LivingEntity) return Kind.PASSIVE;
		if (entity instanceof ItemEntity) return Kind.ITEM;
		if (entity instanceof Projectile) return Kind.PROJECTILE;
		return null;
	}

	private static boolean enabled(ClientVisualsConfig.Hitboxes c, Kind kind) {
		// The switch has no default, so a new Kind needs a case here and in colour.
		return switch (kind) {
			case PLAYER -> c.players;
			case HOSTILE -> c.hostile;
			case PASSIVE -> c.passive;
			case ITEM -> c.items;
			case PROJECTILE -> c.projectiles;
		};
	}

	private static int colour(ClientVisualsConfig.Hitboxes c, Kind kind) {
		return switch (kind) {
			case PLAYER -> c.playerColour;
			case HOSTILE -> c.hostileColour;
			case PASSIVE -> c.passiveColour;
			case ITEM -> c.itemColour;
			case PROJECTILE -> c.projectileColour;
		};
	}

    /** Render predicate without the distance, camera and frustum checks. */
    public static boolean drawsForTesting(Entity entity) {
        // Shares kind and enabled with render, so it changes along with the category logic.
        ClientVisualsConfig.Hitboxes c = config();
        Kind kind = kind(entity, c);
        return c.enabled && kind != null && enabled(c, kind) && !entity.isInvisible();
    }
}
