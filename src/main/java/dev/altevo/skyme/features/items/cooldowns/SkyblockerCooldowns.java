/*
 * Starts a mining tool's ability cooldown on a right click. It reads the cooldown length from the
 * item's lore and stores it with SbaCooldowns under the item id.
 */
package dev.altevo.skyme.features.items.cooldowns;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.items.enchants.EnchantManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Pickaxe and drill abilities: a right click with a mining tool whose ability is ready starts the
 * cooldown its lore states ("Cooldown: 120s"), so the durability bar shows it counting down.
 */
public final class SkyblockerCooldowns {
	private static final Pattern COOLDOWN = Pattern.compile("^Cooldown: (\\d+)s$");

	private SkyblockerCooldowns() {
	}

	static void onItemInteract(Player player) {
		if (!SkyMeConfigManager.get().items.cooldowns.enabled || !SkyblockState.isOnSkyblock()) return;
		ItemStack stack = player.getMainHandItem();
		// A tool already on cooldown is skipped, so clicks during the countdown do not restart it.
		if (!EnchantManager.isMiningTool(stack) || SbaCooldowns.isOnCooldown(stack)) return;
		String id = ItemsItemUtils.getItemId(stack);
		if (id.isEmpty()) return;
		for (String line : ItemsItemUtils.getLoreStrings(stack)) {
			Matcher matcher = COOLDOWN.matcher(line.strip());
			if (matcher.matches()) {
				// The first "Cooldown: Ns" line wins; "Cooldown: 120s" stores 120000 ms.
				SbaCooldowns.put(id, Long.parseLong(matcher.group(1)) * 1000L);
				return;
			}
		}
	}
}
