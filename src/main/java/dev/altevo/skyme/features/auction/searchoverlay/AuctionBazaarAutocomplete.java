/*
 * Registers client-side /bz and /ahs commands whose only job is to offer item-name suggestions and
 * then forward the typed text to the server as a command. Suggestions are served only while the
 * search overlay's commandAutocomplete option is on and the player is on Skyblock. A command that
 * runs with an item also records the search in the matching history.
 */
package dev.altevo.skyme.features.auction.searchoverlay;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Item name completion for the server's /bz and /ahs commands: the commands are answered on the
 * client with suggestions from the item index and passed on to the server unchanged.
 */
public final class AuctionBazaarAutocomplete {
	private AuctionBazaarAutocomplete() {
	}

	private static AuctionBazaarConfig.SearchOverlay config() {
		return SkyMeConfigManager.get().auctionBazaar.searchOverlay;
	}

	public static void init() {
		// The commands are registered again each time the registration event fires, so they
		// survive a dispatcher rebuild.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
			dispatcher.register(command("bz", true));
			dispatcher.register(command("ahs", false));
		});
	}

	/**
	 * The bazaar flag chooses which name list is suggested (bazaar products or auction items) and
	 * which history the search goes into.
	 */
	private static LiteralArgumentBuilder<FabricClientCommandSource> command(String name, boolean bazaar) {
		return ClientCommands.literal(name)
				.executes(context -> {
					// With no argument, the bare command name is passed through to the server.
					Scheduler.sendCommand(name);
					return 1;
				})
				.then(ClientCommands.argument("item", StringArgumentType.greedyString())
						.suggests((context, builder) -> config().commandAutocomplete && SkyblockState.isOnSkyblock()
								? SharedSuggestionProvider.suggest(SearchOverManager.names(bazaar), builder)
								: builder.buildFuture())
						.executes(context -> {
							String item = StringArgumentType.getString(context, "item");
							// The search is recorded before it is sent. remember does nothing when
							// keeping previous searches is off.
							SearchOverManager.remember(bazaar ? SearchOverManager.Kind.BAZAAR : SearchOverManager.Kind.AUCTION, item);
							Scheduler.sendCommand(name + " " + item);
							return 1;
						}));
	}
}
