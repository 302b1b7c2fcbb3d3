/*
 * Computes and draws forge-slot countdowns for the mining profile viewer. Each forge item's base
 * duration comes from its NEU forge recipe. Looked-up durations are cached until the repository
 * generation changes. The base is then scaled by the selected preset's Quick Forge level and by
 * the Molten Forge mayor perk. line() wraps this in a 22-pixel row. Its draw recomputes the time
 * left from the wall clock on every call and returns a tooltip only while scrolling is paused and
 * the row is hovered.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.mining;

import dev.altevo.skyme.features.dungeons.score.DungeonsMayor;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.data.NEUForgeRecipe;
import io.github.moulberry.repo.data.NEUItem;
import io.github.moulberry.repo.data.NEURecipe;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Forge-queue timers. The base forge time per item is read from the NEU item repository; the combined
 * Quick Forge x Molten Forge multiplier is applied here.
 */
final class ForgeTimes {
	/**
	 * Keyed by repository id, holding milliseconds, where 0 means no forge recipe; loading results
	 * (-1) are never stored.
	 */
	private static final Map<String, Long> DURATIONS = new ConcurrentHashMap<>();
	/**
	 * Starting at Integer.MIN_VALUE makes the first lookup normally see a changed generation and
	 * reset the cache.
	 */
	private static volatile int durationsGeneration = Integer.MIN_VALUE;

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern(
		"d MMM HH:mm", Locale.ENGLISH).withZone(ZoneId.systemDefault());
	private static final int WELL = 0xFF181C23;

	private final MiningData data;

	ForgeTimes(MiningData data) {
		this.data = data;
	}

	int quickForge() {
		MiningData.Preset selected = data.selected();
		// Without a selected preset the level is 0, which gives multiplier 1; the level is capped
		// at 20, the value where the multiplier stops changing.
		return selected == null ? 0 : Math.min(20, selected.level("quick_forge"));
	}

	static double quickForgeMultiplier(int level) {
		if (level <= 0) return 1;
		if (level >= 20) return 0.70;
		// Level 10 gives 1 - 15/100 = 0.85 and level 19 gives 0.805, while 20 and above jump to
		// 0.70.
		return 1 - (10 + 0.5 * level) / 100;
	}

	static boolean moltenForge() {
		return DungeonsMayor.getActivePerks().contains("Molten Forge");
	}

	/** Pets without a ";" suffix in their id get ";4" appended for the repository lookup. */
	private static String neuId(MiningData.ForgeItem item) {
		if (item.type().equalsIgnoreCase("PETS")
			&& !item.id().contains(";")) return item.id() + ";4";
		return item.id();
	}

	/** Base milliseconds from the NEU forge recipe; 0 without a recipe, -1 while the repository is loading. */
	private static long baseDuration(String neuId) {
		int generation = NeuRepoManager.generation();
		if (generation != durationsGeneration) {
			// the repository reloaded, so cached durations may be stale
			DURATIONS.clear();
			durationsGeneration = generation;
		}
		Long cached = DURATIONS.get(neuId);
		if (cached != null) return cached;
		// The loaded check comes after the cache read, so -1 is returned uncached and the lookup
		// is retried once the repository finishes loading.
		if (!NeuRepoManager.isLoaded()) return -1; // not known yet, don't cache

		long result = 0;
		NEUItem item = NeuRepoManager.getItemByNeuId(neuId);
		if (item != null) {
			for (NEURecipe recipe : item.getRecipes()) {
				if (recipe instanceof NEUForgeRecipe forge && forge.getDuration() > 0) {
					// Recipe durations are in seconds; the first forge recipe with a positive
					// duration wins.
					result = forge.getDuration() * 1000L;
					break;
				}
			}
		}
		DURATIONS.put(neuId, result);
		return result;
	}

	private long duration(MiningData.ForgeItem item) {
		long base = baseDuration(neuId(item));
		// -1 and 0 pass through unscaled so the row can tell "loading" apart from "no recipe".
		if (base <= 0) return base;
		// A base of 3,600,000 ms at Quick Forge 10 with Molten Forge gives 3,600,000 × 0.85 × 0.75
		// = 2,295,000 ms.
		return Math.round(base * quickForgeMultiplier(quickForge())
			* (moltenForge() ? 0.75 : 1));
	}

	MiningCards.Line line(MiningData.ForgeItem item) {
		// The anvil fallback is what name() checks to detect an item missing from the repository.
		Supplier<ItemStack> icon = MiningIcons.repo(neuId(item), Items.ANVIL);
		return new MiningCards.Line() {
			@Override public int height(int width) { return 22; }

			@Override @Nullable
			public List<Component> draw(GuiGraphicsExtractor g, int x, int y,
										int width, int mouseX, int mouseY, boolean scrollPaused) {
				Font font = PvKit.font();
				ItemStack itemStack = icon.get();

				SkyMeUi.roundedFill(g, x, y + 1, 18, 18, WELL);
				g.item(PvKit.renderable(itemStack), x + 1, y + 2);

				long duration = duration(item);
				// The time left is only meaningful for a known duration; otherwise it is 0 and the
				// bar stays empty.
				long remaining = duration > 0
					? item.startTime() + duration - System.currentTimeMillis() : 0;
				String status = duration < 0 ? "\u2026"
					: duration == 0 ? "\u2013"
					: remaining <= 0 ? "Ready" : format(remaining);
				int statusColor = duration > 0 && remaining <= 0
					? 0xFF5BE38A : 0xFFE6EAF0;

				int textX = x + 22;
				PvKit.textRight(g, status, x + width, y + 2, statusColor);
				String name = PvKit.fit(name(item, itemStack),
					x + width - textX - font.width(status) - 4);
				g.text(font, name, textX, y + 2, 0xFFE6EAF0, true);
				// The progress is the elapsed fraction, 1 - remaining/duration, clamped to [0, 1];
				// a finished forge shows a full bar in the maxed colour.
				PvKit.bar(g, textX, y + 14, width - 22, 3,
					duration > 0 ? Math.clamp(1 - remaining / (double) duration, 0, 1) : 0,
					remaining <= 0 && duration > 0 ? PvKit.maxedColor()
						: PvKit.progressColor());

				if (!scrollPaused || !PvKit.hovered(mouseX, mouseY, x, y, width, 22)) {
					return null;
				}
				List<Component> lines = new ArrayList<>();
				lines.add(Component.literal(name(item, itemStack))
					.withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
				lines.add(MiningCards.pair("Slot ", String.valueOf(item.slot())));
				lines.add(MiningCards.pair("Time left ", duration < 0
					? "loading the NEU item repository\u2026"
					: duration == 0
						? "unknown (the NEU item repository has no recipe for it)"
						: remaining <= 0 ? "Ready" : format(remaining)));
				// A start time of 0 or less is treated as unknown, so the Started line is skipped.
				if (item.startTime() > 0) {
					lines.add(MiningCards.pair("Started ",
						DATE.format(Instant.ofEpochMilli(item.startTime()))
							+ " (" + ago(item.startTime()) + ")"));
				}
				if (duration > 0) {
					lines.add(MiningCards.pair("Forge time ", format(duration)));
					lines.add(MiningCards.pair("Done ",
						DATE.format(Instant.ofEpochMilli(item.startTime() + duration))));
				}
				return lines;
			}

			@Override
			public String text() {
				return "Slot " + item.slot() + " " + item.id();
			}
		};
	}

	private static String name(MiningData.ForgeItem item, ItemStack itemStack) {
		if (itemStack.is(Items.ANVIL)) {
			// With no repository item, the name is derived from the id with the ";4" pet suffix
			// removed.
			return MiningData.capitalise(item.id().replace(";4", ""));
		}
		// Removes the pet level placeholder left in repository names.
		return itemStack.getHoverName().getString().replace("[Lvl {LVL}] ", "");
	}

	static String format(long millis) {
		// Negative input is clamped to 0, and only the two largest units are shown: 93,784,000 ms
		// is 93,784 s, which gives "1d 2h".
		long totalSeconds = Math.max(0, millis / 1000);
		long days = totalSeconds / 86400;
		long hours = totalSeconds / 3600 % 24;
		long minutes = totalSeconds / 60 % 60;
		if (days > 0) return days + "d " + hours + "h";
		if (hours > 0) return hours + "h " + minutes + "m";
		if (minutes > 0) return minutes + "m " + totalSeconds % 60 + "s";
		return totalSeconds + "s";
	}

	static String ago(long time) {
		return format(System.currentTimeMillis() - time) + " ago";
	}
}
