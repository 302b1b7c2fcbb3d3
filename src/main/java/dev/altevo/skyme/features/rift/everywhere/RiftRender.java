/*
 * Helpers for drawing rift markers in the world: a filled waypoint box with an optional beacon
 * beam, a plain beam, and floating text. They measure distance from the camera, fading the box
 * near the viewer, skipping beams within 5 blocks, and keeping distant text at most 50 blocks away
 * so it stays readable.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RiftRender {
	private RiftRender() {
	}

	public static void drawWaypointFilled(WorldRender render, Vec3 position, int color, boolean throughWalls, boolean beam, double size) {
		double distanceSq = WorldRender.camera().position().distanceToSqr(position);
		// Opacity grows with squared distance and is clamped to 0.2 to 1: up close it is 0.2, and
		// from a squared distance of 180 (about 13.4 blocks) it is fully opaque.
		float alpha = (float) Math.clamp(0.1f + 0.005f * distanceSq, 0.2f, 1f);
		// The box covers the block at position, grown by size on every side, and then by 0.002
		// more, so it sits just outside the block's faces.
		render.submitFilledBox(new AABB(position.x - size, position.y - size, position.z - size, position.x + 1 + size, position.y + 1 + size, position.z + 1 + size).inflate(0.002), WorldRender.rgb(color),
				alpha, throughWalls);
		// Beams are skipped within 5 blocks (25 squared) because a beam would fill the view up
		// close.
		if (distanceSq > 25 && beam) {
			render.submitBeaconBeam(BlockPos.containing(position.x, position.y + 1, position.z), WorldRender.rgb(color));
		}
	}

	public static void beaconBeam(WorldRender render, Vec3 position, int color) {
		double distanceSq = WorldRender.camera().position().distanceToSqr(position);
		if (distanceSq > 25) {
			render.submitBeaconBeam(BlockPos.containing(position.x, position.y + 1, position.z), WorldRender.rgb(color));
		}
	}

	public static void drawDynamicText(WorldRender render, Vec3 position, String text, double scale, boolean throughWalls) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null) return;
		Vec3 camera = WorldRender.camera().position();
		double playerX = camera.x;
		double playerY = camera.y + client.player.getEyeHeight(client.player.getPose());
		double playerZ = camera.z;
		double distance = Math.sqrt((position.x - playerX) * (position.x - playerX) + (position.y - playerY) * (position.y - playerY) + (position.z - playerZ) * (position.z - playerZ));
		distance = Math.max(distance, 5);
		if (distance < 4.5) return;
		// Text scales with distance up to 50 blocks, so at 24 blocks with a scale of 1 the size is
		// 2 before the final doubling.
		double textSize = Math.min(distance, 50) / 12.0 * scale;
		// Beyond 50 blocks the text is pulled toward the viewer: at 100 blocks the ratio is 2, so
		// it is drawn halfway along the line at the size used for 50 blocks.
		double ratio = distance / Math.min(distance, 50);
		double targetX = position.x + 0.5;
		// The label rises with distance, so at 30 blocks it floats 2 blocks above the target.
		double targetY = position.y + 20 * distance / 300.0;
		double targetZ = position.z + 0.5;
		double renderX = playerX + (targetX - playerX) / ratio;
		double renderY = playerY + (targetY - playerY) / ratio;
		double renderZ = playerZ + (targetZ - playerZ) / ratio;
		render.submitText(Component.literal(text), new Vec3(renderX, renderY, renderZ), (float) (textSize * 2), throughWalls);
	}
}
