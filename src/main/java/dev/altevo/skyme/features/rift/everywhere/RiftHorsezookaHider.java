/*
 * Decides whether a horse entity should be hidden: only in the rift, with the option on, while the
 * player's main hand holds the item whose internal name is HORSEZOOKA.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.rift.RiftApi;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.Horse;

public final class RiftHorsezookaHider {
	private static final String HORSEZOOKA = "HORSEZOOKA";

	private RiftHorsezookaHider() {
	}

	/**
	 * The checks run cheapest first: the type test, then the rift and config flags, then the held
	 * item. Any non-horse or a missing player yields false.
	 */
	public static boolean shouldHide(Entity entity) {
		if (!(entity instanceof Horse)) return false;
		if (!RiftApi.inRift() || !RiftEverywhere.config().horsezookaHider) return false;
		Minecraft client = Minecraft.getInstance();
		return client.player != null && HORSEZOOKA.equals(MiscItems.internalName(client.player.getMainHandItem()));
	}
}
