/*
 * Appends the current reward chest's profit to the tooltip of any item whose name contains "Open
 * Reward Chest", but only while a container screen is open.
 */
package dev.altevo.skyme.features.items.dungeonprofit;

import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;

/** Adds the chest's profit to the tooltip of the "Open Reward Chest" button of a dungeon reward chest. */
public final class RewardChestProfit {
	private RewardChestProfit() {
	}

	public static void init() {
		ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
			// The hook does nothing unless it is called on the client thread, with the profit
			// calculator enabled and SkyBlock features active.
			if (!Minecraft.getInstance().isSameThread() || !DungeonProfitPrices.config().enableProfitCalculator
					|| !SkyblockState.skyblockFeaturesActive()) return;
			if (!(Minecraft.getInstance().gui.screen() instanceof ContainerScreen)
					|| !stack.getHoverName().getString().contains("Open Reward Chest")) return;
			DungeonChestCalculator.Result result = DungeonChestCalculator.current(CroesusProfit.options());
			// No line is added when the calculator has no result for the open chest.
			if (result == null) return;
			lines.add(Component.literal("Profit:").withStyle(ChatFormatting.GOLD)
					.append(DungeonProfitPrices.getProfitText(result.profit(), result.incomplete())));
		});
	}
}
