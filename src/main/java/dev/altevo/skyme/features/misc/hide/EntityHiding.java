/*
 * Hides bones, players standing at NPCs and some presents on Skyblock, deciding per entity in
 * shouldHide. A start-of-tick handler fills the static state that shouldHide reads. It refreshes a
 * skeleton-helmet flag every fifth tick and keeps a map of NPC positions keyed by entity id, built
 * from newly spawned remote players. When the local player loads, the map and the JerryPresent
 * data are cleared, and unloading an entity drops its entry. Until init registers these handlers,
 * shouldHide sees an empty map and a false helmet flag.
 */
package dev.altevo.skyme.features.misc.hide;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.warnings.MinionWarnings;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Per-tick entity visibility decisions backed by the world entity list. */
public final class EntityHiding {
	private static final Minecraft CLIENT = Minecraft.getInstance();
	/**
	 * round(2.5 * 2.5) = round(6.25) = 6, so an entity counts as near at a squared distance of 6
	 * or less, about 2.45 blocks.
	 */
	private static final int HIDE_RADIUS_SQUARED = (int) Math.round(2.5 * 2.5);

	/**
	 * Each position is taken once, when the NPC is first seen, and is not updated afterwards.
	 */
	private static final Int2ObjectOpenHashMap<Vec3> NPC_LOCATIONS = new Int2ObjectOpenHashMap<>();

	private static boolean wearingSkeletonHelmet = false;
	private static int timerTick = 0;
	/**
	 * Set on the first tick failure, so only that exception is logged and later ones are caught
	 * silently.
	 */
	private static boolean loggedError = false;

	private EntityHiding() {
	}

	public static void init() {
		ClientTickEvents.START_CLIENT_TICK.register(client -> {
			try {
				onTickStart(client);
			} catch (Exception e) {
				if (!loggedError) {
					loggedError = true;
					SkyMe.LOGGER.error("[SkyMe] Entity hiding tick failed (further errors are not logged)", e);
				}
			}
		});

		ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			// The local player loading marks a new world, so stale NPC ids and present data are
			// dropped.
			if (entity == CLIENT.player) {
				NPC_LOCATIONS.clear();
				JerryPresent.clear();
			}
		});

		ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> NPC_LOCATIONS.remove(entity.getId()));
	}

	private static MiscConfig.EntityHiding config() {
		return SkyMeConfigManager.get().misc.entityHiding;
	}

	public static boolean shouldHide(Entity entity) {
		if (!SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive()) {
			return false;
		}

		MiscConfig.EntityHiding hiding = config();
		// A bone is hidden only while the helmet flag is set and the bone item rides an invisible
		// armor stand.
		if (hiding.hideBones && wearingSkeletonHelmet
				&& entity instanceof ItemEntity itemEntity
				&& entity.getVehicle() instanceof ArmorStand armorStand
				&& armorStand.isInvisible()
				&& itemEntity.getItem().getItem().equals(Items.BONE)) {
			return true;
		}

		if (CLIENT.level != null && hiding.hidePlayersNearNpcs) {
			// NPCs themselves stay visible, and with an empty map isNearNPC returns false, so no
			// player is hidden.
			if (entity instanceof RemotePlayer
					&& !MinionWarnings.isGuest()
					&& !SkyblockState.isInDungeon()
					&& !isNPC(entity)
					&& isNearNPC(entity)) {
				return true;
			}
		}

		if (hiding.hideOtherPlayersPresents) {
			JerryPresent state = JerryPresent.get(entity.getUUID());
			if (state != null && state.shouldHide()) {
				return true;
			}
		}

		return false;
	}

	static boolean isNearNPC(Entity entity) {
		ObjectIterator<Vec3> iterator = NPC_LOCATIONS.values().iterator();
		while (iterator.hasNext()) {
			if (entity.distanceToSqr(iterator.next()) <= HIDE_RADIUS_SQUARED) {
				return true;
			}
		}
		return false;
	}

	static boolean isNPC(Entity entity) {
		if (entity instanceof RemotePlayer player) {
			// A remote player counts as an NPC when its UUID is version 2, its health is exactly
			// 20 and it is not sleeping.
			return entity.getUUID().version() == 2 && player.getHealth() == 20 && !player.isSleeping();
		}
		return false;
	}

	private static void onTickStart(Minecraft client) {
		if (!SkyblockState.isOnSkyblock()) {
			return;
		}

		net.minecraft.client.player.LocalPlayer player = client.player;
		// The counter advances only on Skyblock ticks, so the helmet check runs on the 5th, 10th,
		// 15th and later multiples of those.
		timerTick++;
		if (timerTick % 5 == 0 && player != null) {
			checkIfWearingSkeletonHelmet(player);
		}

		if (client.level == null) {
			return;
		}

		for (Entity entity : client.level.entitiesForRendering()) {
			if (entity instanceof LivingEntity livingEntity) {
				onEntityTick(livingEntity);
			}
		}
	}

	private static void checkIfWearingSkeletonHelmet(net.minecraft.client.player.LocalPlayer player) {
		var stack = player.getItemBySlot(EquipmentSlot.HEAD);
		wearingSkeletonHelmet = !stack.isEmpty() && "SKELETON_HELMET".equals(ItemUtils.getItemId(stack));
	}

	private static void onEntityTick(LivingEntity entity) {
		// Only entities in their first 20 client ticks are examined, so detection happens just
		// after spawn.
		if (entity.tickCount >= 20) {
			return;
		}

		if (config().hideOtherPlayersPresents) {
			JerryPresent.detectJerryPresent(entity);
		}

		if (!(entity instanceof net.minecraft.client.player.RemotePlayer)
				|| MinionWarnings.isGuest()
				|| SkyblockState.isInDungeon()) {
			return;
		}

		float health = entity.getHealth();
		if (NPC_LOCATIONS.containsKey(entity.getId())) {
			// A recorded NPC whose health leaves 20 is dropped, but only while it is still within
			// that 20-tick window.
			if (health != 20) {
				NPC_LOCATIONS.remove(entity.getId());
			}
			return;
		}

		if (isNPC(entity)) {
			NPC_LOCATIONS.put(entity.getId(), entity.position());
		}
	}

	public static int npcCountForTesting() {
		return NPC_LOCATIONS.size();
	}
}
