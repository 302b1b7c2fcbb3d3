/*
 * Adds a profit line, and optionally the Kismet Feather cost, to the tooltips of chest heads in a
 * Croesus run menu. The tooltip callback checks the thread, config, feature state and screen
 * title. result then turns the head's name and lore into chest contents through
 * DungeonChestCalculator and computes the result once per stack instance. Cached results stay
 * until markDirty clears them all.
 */
package dev.altevo.skyme.features.items.dungeonprofit;

import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * In a Croesus run menu, adds each chest head's profit to its tooltip, priced from the loot its lore
 * lists.
 */
public final class CroesusProfit {
	/** "Catacombs - Floor VII" or "Master Mode Catacombs - Floor III": the menu listing one run's chests. */
	private static final Pattern RUN_MENU = Pattern.compile("^(?:Master Mode )?(?:The )?Catacombs - (?:Floor [IVX]+|Entrance)$");
	/** Results by chest head, dropped when prices or rerolls change. */
	private static final Map<ItemStack, DungeonChestCalculator.Result> CACHE = new IdentityHashMap<>();

	private CroesusProfit() {
	}

	public static void init() {
		ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
			// Tooltips built off the client thread are ignored, since the cache is an
			// unsynchronized map and the open screen is read here.
			if (!Minecraft.getInstance().isSameThread() || !config().croesusProfit || !SkyblockState.skyblockFeaturesActive()) return;
			if (!(Minecraft.getInstance().gui.screen() instanceof ContainerScreen screen) || !isRunMenu(screen.getTitle().getString())) return;
			DungeonChestCalculator.Result result = result(stack);
			if (result == null) return;
			lines.add(Component.literal("Profit:").withStyle(ChatFormatting.GOLD)
					.append(DungeonProfitPrices.getProfitText(result.profit(), result.incomplete())));
			// The feather line only appears when the calculator applied a reroll cost and the user
			// enabled the line.
			if (result.kismetApplied() && config().showKismetFeatherLoss) {
				lines.add(Component.literal("Kismet Feather: -" + DungeonProfitPrices.formatInteger(result.kismetCost()) + " Coins")
						.withStyle(ChatFormatting.GRAY));
			}
		});
	}

	static ItemsConfig.DungeonProfit config() {
		return DungeonProfitPrices.config();
	}

	/** The result for a chest head, computed once per head until marked dirty. */
	static DungeonChestCalculator.Result result(ItemStack stack) {
		if (!isChestHead(stack)) return null;
		// Keyed by identity, so a new stack instance for the same head is computed anew; a null
		// result is not stored, so unreadable heads are retried on each tooltip.
		return CACHE.computeIfAbsent(stack, head -> {
			String kind = DungeonChestCalculator.chestType(head.getHoverName().getString());
			DungeonChestCalculator.Contents contents = DungeonChestCalculator.fromLore(kind, ItemsItemUtils.getLore(head));
			return contents == null ? null : DungeonChestCalculator.compute(contents, options());
		});
	}

	public static void markDirty() {
		CACHE.clear();
	}

	public static boolean isRunMenu(String title) {
		String plain = ChatFormatting.stripFormatting(title);
		// Formatting codes are stripped first, so a colored "Master Mode Catacombs - Floor III"
		// still matches.
		return plain != null && RUN_MENU.matcher(plain.strip()).matches();
	}

	/** A player head named after a chest kind. */
	public static boolean isChestHead(ItemStack stack) {
		// The hover name must parse as a chest kind, e.g. "Bedrock Chest" or just "Bedrock".
		return stack.is(Items.PLAYER_HEAD) && DungeonChestCalculator.chestType(stack.getHoverName().getString()) != null;
	}

	/** The calculator options the user chose. */
	public static DungeonChestCalculator.Options options() {
		return new DungeonChestCalculator.Options(config().includeEssence, config().includeKismet);
	}

	/** The chest heads of a run menu with their results, for the overlay. */
	static void forEachHead(List<ItemStack> stacks, java.util.function.BiConsumer<ItemStack, DungeonChestCalculator.Result> action) {
		for (ItemStack stack : stacks) {
			DungeonChestCalculator.Result result = result(stack);
			// Stacks that are not chest heads, or whose contents could not be read, are skipped.
			if (result != null) action.accept(stack, result);
		}
	}
}
