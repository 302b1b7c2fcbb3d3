/*
 * Wires the Rift village features into the client. A guarded one-time init sets up each feature,
 * then registers Fabric listeners for inventories, chat, ticks, world changes, block updates,
 * clicks, item use and world rendering. Each listener passes the event on to the matching feature
 * handlers, each call wrapped in safe with a label. Chat handlers and render handlers run only
 * inside the Rift; tick and world-change handlers get no such check here.
 */
package dev.altevo.skyme.features.rift.village;

import static dev.altevo.skyme.features.rift.village.VillageUtil.safe;

import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.features.rift.village.kloon.KloonHacking;
import dev.altevo.skyme.util.render.WorldRender;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.InteractionResult;

public final class RiftVillage {
	private static boolean initialized = false;

	private RiftVillage() {
	}

	/**
	 * Reads the village section of the shared Rift config on each call, so callers see the current
	 * section, not a stored copy.
	 */
	public static RiftVillageConfig config() {return RiftApi.config().village;}

	/**
	 * The flag together with synchronized means repeated or concurrent calls set up features and
	 * register listeners only once; a second registration would run every handler twice per event.
	 */
	public static synchronized void init() {
		if (initialized) return;
		initialized = true;

		RiftVillageStorage.init();
		KloonHacking.init();
		VerminHighlighter.init();
		VerminTracker.init();
		RiftGunthersRace.init();
		VoltHighlighter.init();
		RiftWiltedBerberisHelper.init();
		WoodenButtonsHelper.init();

		MiscInventory.onFullyOpened(inventory -> {
			safe("vermin tracker", () -> VerminTracker.onInventoryFullyOpened(inventory.title, inventory.items()));
			safe("wooden buttons", () -> WoodenButtonsHelper.onInventoryFullyOpened(inventory.title));
		});
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
			// Only container screens matter: a remove listener is hooked to that one screen, so
			// the close handlers run when that screen is taken down.
			if (!(screen instanceof AbstractContainerScreen<?>)) return;
			ScreenEvents.remove(screen).register(removedScreen -> {
				safe("kloon hacking", KloonHacking::onInventoryClose);
				safe("wooden buttons", WoodenButtonsHelper::onInventoryClose);
			});
		});

		// Returning false from this callback drops the game message; overlay messages and anything
		// outside the Rift pass through without reaching any handler.
		ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
			if (overlay || !RiftApi.inRift()) return true;
			// A one-slot array is used because a lambda cannot assign a local variable; only the
			// vermin tracker can turn it false and so hide the message.
			boolean[] allow = {true};
			safe("rift village chat", () -> {
				// Kloon gets the text with colors removed, while Gunther's race and the vermin
				// tracker get the raw text; the wooden buttons handler gets both.
				String originalMessageText = MiscText.chatMessage(message);
				String messageText = MiscText.removeColor(originalMessageText);
				safe("kloon hacking", () -> KloonHacking.onChat(messageText));
				safe("gunther's race", () -> RiftGunthersRace.onChat(originalMessageText));
				safe("wooden buttons", () -> WoodenButtonsHelper.onChat(originalMessageText, messageText));
				safe("vermin tracker", () -> allow[0] = VerminTracker.onChat(originalMessageText));
			});
			return allow[0];
		});

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			safe("kloon hacking", KloonHacking::onTick);
			safe("vermin tracker", VerminTracker::onTick);
			safe("agaricus cap", RiftAgaricusCap::onTick);
			safe("wilted berberis", RiftWiltedBerberisHelper::onTick);
			safe("wooden buttons", WoodenButtonsHelper::onTick);
		});
		ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
			safe("gunther's race", RiftGunthersRace::onWorldChange);
			safe("agaricus cap", RiftAgaricusCap::reset);
			safe("wooden buttons", WoodenButtonsHelper::onWorldChange);
		});
		DungeonsWorldEvents.BLOCK_STATE_UPDATE.register((pos, oldState, newState) ->
				safe("wilted berberis", () -> RiftWiltedBerberisHelper.onBlockChange(pos, oldState, newState)));
		AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
			// Each of these callbacks always returns PASS, so the features only observe clicks and
			// item use and never cancel them.
			if (world.isClientSide()) {
				safe("wilted berberis", () -> RiftWiltedBerberisHelper.onLeftClickBlock(pos));
				safe("wooden buttons", () -> WoodenButtonsHelper.onBlockClick(pos));
			}
			return InteractionResult.PASS;
		});
		UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
			if (world.isClientSide()) {
				safe("wooden buttons", () -> {
					WoodenButtonsHelper.onBlockClick(hitResult.getBlockPos());
					WoodenButtonsHelper.onItemUse(player.getItemInHand(hand));
				});
			}
			return InteractionResult.PASS;
		});
		UseItemCallback.EVENT.register((player, world, hand) -> {
			if (world.isClientSide()) safe("wooden buttons", () -> WoodenButtonsHelper.onItemUse(player.getItemInHand(hand)));
			return InteractionResult.PASS;
		});

		// Render setup runs before this listener is registered; the listener returns early outside
		// the Rift, so no waypoints or highlights are drawn elsewhere.
		WorldRender.init();
		WorldRender.register(event -> {
			if (!RiftApi.inRift()) return;
			safe("kloon waypoints", () -> KloonHacking.onRenderWorld(event));
			safe("gunther's race", () -> RiftGunthersRace.onRenderWorld(event));
			safe("agaricus cap", () -> RiftAgaricusCap.onRenderWorld(event));
			safe("volt crux", () -> VoltHighlighter.onRenderWorld(event));
			safe("wilted berberis", () -> RiftWiltedBerberisHelper.onRenderWorld(event));
			safe("wooden buttons", () -> WoodenButtonsHelper.onRenderWorld(event));
		});
	}
}
