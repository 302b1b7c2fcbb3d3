/*
 * Draws the Heart of the Forest panel for one profile: a perk grid placed by the repo's perk
 * coordinates and coloured by one preset's levels, a strip of five preset buttons, and, when there
 * is room, a scrolling column of summary cards. render first checks that the profile has
 * skill-tree data and that the repo is loaded and has perks. It then rebuilds the cached cards
 * when the repo or the viewed preset changes, draws the tree, then the cards, and shows the last
 * hovered tooltip. Clicking a preset button changes viewSlot, and the next frame rebuilds the
 * cards for it. The button positions come from the last rendered frame, so mouseClicked relies on
 * render having run first.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The HOTF perk tree drawn from the NEU repo's layout, with the profile's levels, beside the
 * HOTF cards. Values are evaluated with {@link HotfExpr} against
 * {@code level}/{@code level0}/{@code maxLevel}; a notice is shown instead when the NEU repo is
 * missing.
 */
final class HotfView implements FView {
	/**
	 * Side of each square preset button in pixels; buttons are BUTTON + 2 apart, and the tree
	 * height budget subtracts one button row.
	 */
	private static final int BUTTON = 13;
	/**
	 * Outline colour for a disabled perk that is not hovered; hover and ability outlines are
	 * chosen by the same if/else chain.
	 */
	private static final int OFF = 0xFFFF5555;
	private static final ItemStack ROOTS = new ItemStack(Items.MANGROVE_ROOTS);

	private final ForagingData data;
	/**
	 * Scroll state for the card column; wheel and key input feed it, and FCards.flow reads it each
	 * frame.
	 */
	private final FScroll scroll = new FScroll(11);
	/**
	 * Perk tooltips keyed by "slot:perkId", so each preset keeps its own; cleared only when the
	 * repo instance changes.
	 */
	private final Map<String, List<Component>> tooltips = new HashMap<>();
	/**
	 * Perk icons keyed by "perkId:level", because the icon expression can depend on the level.
	 */
	private final Map<String, ItemStack> icons = new HashMap<>();
	/**
	 * Preset shown in the tree; starts at the profile's selected preset, or 1 when none is
	 * selected.
	 */
	private int viewSlot;
	/**
	 * Cards last built for builtWith and builtSlot; null until the first render that reaches a
	 * usable repo.
	 */
	private @Nullable List<FCards.Card> cards;
	private @Nullable ForagingRepo builtWith;
	private int builtSlot;

	// Preset-button strip origin, recomputed each frame so clicks hit what's on screen.
	private int buttonsX;
	private int buttonsY;

	HotfView(final ForagingData data) {
		this.data = data;
		final ForagingData.Preset active = data.selectedPreset();
		// Slot 1 is only a default; if the profile has no preset there, the tree shows its "no
		// perks" line.
		this.viewSlot = active != null ? active.slot() : 1;
	}

	@Override
	public void render(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w, final int h) {
		if (!data.hasSkillTree) {
			FCards.notice(g, "No Heart of the Forest data on this profile", x, y, w, h);
			return;
		}
		final ForagingRepo repo = ForagingRepo.get();
		if (repo == null) {
			FCards.notice(
				g,
				ForagingRepo.failed()
					? "The perk tree needs the NEU item repository, which isn't available"
					: "Loading the HOTF layout from the NEU repo…",
				x,
				y,
				w,
				h
			);
			return;
		}
		if (repo.perks.isEmpty()) {
			FCards.notice(g, "The NEU item repository has no Heart of the Forest layout, so the perk tree can't be drawn", x, y, w, h);
			return;
		}
		// The repo is compared by identity, so a reloaded repo instance drops all memoized
		// tooltips and icons, even when its content is unchanged.
		if (builtWith != repo) {
			tooltips.clear();
			icons.clear();
		}
		// Cards depend on both the repo and the viewed preset, so a change in either rebuilds
		// them.
		if (cards == null || builtWith != repo || builtSlot != viewSlot) {
			cards = cards(repo);
			builtWith = repo;
			builtSlot = viewSlot;
		}

		// Grid size comes from the largest perk coordinates; a maxX of 6 gives 7 columns.
		final int cols = repo.maxX + 1;
		final int rows = repo.maxY + 1;
		// Cells size to the panel height, kept between 12 and 18 px.
		final int treeH = h - 14 - BUTTON - 10;
		// Example: with h = 200, treeH is 200 - 14 - 13 - 10 = 163; with 7 rows, 163 / 7 - 1 = 22,
		// which is clamped to 18, giving treeW = 7 * 19 + 9 = 142.
		final int cell = Math.clamp(treeH / rows - 1, 12, 18);
		final int treeW = cols * (cell + 1) + 9;

		// The fixed 32 covers the header and the button strip, because the grid starts at buttonsY
		// + BUTTON + 5, which is y + 32.
		List<Component> tip = tree(g, repo, mx, my, x, y, treeW, 32 + rows * (cell + 1) + 3, cell);

		final int rx = x + treeW + 4;
		final int rw = w - treeW - 4;
		// Cards are skipped when fewer than 90 px remain; when they are drawn, a hovered card
		// tooltip replaces the tree's tooltip.
		if (rw >= 90) {
			final List<Component> cardsTip = FCards.flow(g, cards, scroll, mx, my, rx, y, rw, h);
			if (cardsTip != null) tip = cardsTip;
		}
		if (tip != null) PvKit.tooltip(g, tip, mx, my);
	}

	/**
	 * Draws the tree card with its token count, preset buttons, preset label and perk grid, and
	 * returns the tooltip for whatever is hovered.
	 */
	private @Nullable List<Component> tree(
		final GuiGraphicsExtractor g,
		final ForagingRepo repo,
		final int mx,
		final int my,
		final int x,
		final int y,
		final int w,
		final int h,
		final int cell
	) {
		final Font font = PvKit.font();
		// Null when the viewed slot has no preset data; the grid is then replaced by a notice.
		final ForagingData.Preset preset = data.presets.get(viewSlot);
		PvKit.card(g, x, y, w, h);
		PvKit.icon(g, ROOTS, x + 4, y + 2, 10);
		PvKit.label(g, "HOTF tree", x + 17, y + 4, true);
		// A negative tokensSpent counts as unknown and shows no count.
		final String spent = preset == null || preset.tokensSpent() < 0 ? "" : preset.tokensSpent() + " tokens";
		if (!spent.isEmpty()) PvKit.textRight(g, spent, x + w - 5, y + 4, 0xFFFFC857);

		List<Component> tip = null;
		// The hover box is exactly the width of the right-aligned text.
		if (!spent.isEmpty() && PvKit.hovered(mx, my, x + w - 5 - font.width(spent), y + 2, font.width(spent), 10)) {
			// preset is non-null here, because spent is only non-empty when a preset exists.
			tip = List.of(FCards.line("§2Tokens of the Forest"), FCards.line("§7Spent in preset " + viewSlot + ": §e" + preset.tokensSpent()));
		}

		// Stored in fields so mouseClicked can hit-test the same positions on later input.
		buttonsX = x + 5;
		buttonsY = y + 14;
		// Five buttons are always drawn; slots without a preset are dimmed, drop the label shadow
		// and cannot be hovered or clicked.
		for (int i = 1; i <= 5; i++) {
			final int bx = buttonsX + (i - 1) * (BUTTON + 2);
			final boolean has = data.presets.containsKey(i);
			final boolean hov = has && PvKit.hovered(mx, my, bx, buttonsY, BUTTON, BUTTON);
			SkyMeUi.roundedFill(
				g,
				bx,
				buttonsY,
				BUTTON,
				BUTTON,
				i == viewSlot
					? SkyMeUi.withAlpha(SkyMeUi.ACCENT, 90)
					: hov
						? 0xFF2A303A
						: 0xFF181C23
			);
			if (i == viewSlot) g.outline(bx, buttonsY, BUTTON, BUTTON, SkyMeUi.ACCENT);
			final String label = String.valueOf(i);
			g.text(font, label, bx + (BUTTON - font.width(label)) / 2 + 1, buttonsY + 3, has ? 0xFFE6EAF0 : 0xFF4A505A, has);
			// An underline marks the preset in use on the profile, which need not be the one being
			// viewed.
			if (i == data.selectedSlot) {
				g.fill(bx + 3, buttonsY + BUTTON - 2, bx + BUTTON - 3, buttonsY + BUTTON - 1, PvKit.progressColor());
			}
			if (hov) {
				tip = List.of(
					FCards.line("§aPreset " + i),
					FCards.line(i == data.selectedSlot ? "§aIn use" : "§7Not in use"),
					FCards.line("§8Click to view")
				);
			}
		}
		final String slotLabel =
			"Preset " + viewSlot + (viewSlot == data.selectedSlot ? " · in use" : "");
		// The label starts after the five buttons: 5 * 15 + 2 = 77 px right of buttonsX.
		final int lx = buttonsX + 5 * (BUTTON + 2) + 2;
		g.text(font, PvKit.fit(slotLabel, x + w - 5 - lx), lx, buttonsY + 3, 0xFFA3ACB9, false);

		if (preset == null) {
			g.text(font, PvKit.fit("No perks in this preset", w - 10), x + 5, buttonsY + BUTTON + 8, 0xFFA3ACB9, false);
			return tip;
		}

		final int gx = x + 5;
		final int gy = buttonsY + BUTTON + 5;
		for (final ForagingRepo.Perk perk : repo.perks) {
			final int cx = gx + perk.x() * (cell + 1);
			final int cy = gy + perk.y() * (cell + 1);
			// A missing perk reads as level 0, and stored levels above maxLevel are capped.
			final int level = Math.min(preset.levels().getOrDefault(perk.id(), 0), perk.maxLevel());
			// Only a levelled perk can show as disabled; a level-0 entry in the disabled set is
			// ignored.
			final boolean disabled = level > 0 && preset.disabled().contains(perk.id());
			// Marks the perk that is this preset's selected axe ability.
			final boolean isAbility = perk.ability() && perk.id().equals(preset.ability());
			final boolean hov = PvKit.hovered(mx, my, cx, cy, cell, cell);
			// Three fill shades separate maxed, partly levelled and unlevelled perks.
			SkyMeUi.roundedFill(
				g,
				cx,
				cy,
				cell,
				cell,
				level >= perk.maxLevel() ? 0xFF2B2516 : level > 0 ? 0xFF1B2A1F : 0xFF181C23
			);
			final ItemStack stack = icon(repo, perk, level);
			// Icons are at most 16 px and leave a 1 px margin: cell 18 gives a 16 px icon at
			// offset 1, and cell 12 gives 10 px at offset 1.
			final int is = Math.min(16, cell - 2);
			final int io = (cell - is) / 2;
			PvKit.icon(g, stack, cx + io, cy + io, is);
			// The level number is only overlaid at full icon size and for perks that have more
			// than one level.
			if (level > 0 && perk.maxLevel() > 1 && is == 16) {
				g.itemDecorations(font, stack, cx + io, cy + io, (level >= perk.maxLevel() ? "§6" : "§f") + level);
			}
			if (disabled) g.fill(cx + 1, cy + 1, cx + cell - 1, cy + cell - 1, 0x90401010);
			// Only one outline is drawn, in priority order: hover, then disabled, then selected
			// ability.
			if (hov) {
				g.outline(cx, cy, cell, cell, SkyMeUi.ACCENT);
			} else if (disabled) {
				g.outline(cx, cy, cell, cell, OFF);
			} else if (isAbility) {
				g.outline(cx, cy, cell, cell, 0xFFFFC857);
			}
			if (hov) {
				// Built once per slot and perk, then reused; the level, disabled and ability flags
				// captured on first hover stay until the repo changes.
				tip = tooltips.computeIfAbsent(viewSlot + ":" + perk.id(), k -> perkTooltip(repo, perk, level, disabled, isAbility));
			}
		}
		return tip;
	}

	private ItemStack icon(final ForagingRepo repo, final ForagingRepo.Perk perk, final int level) {
		// Evaluates the perk's item expression at this level; any result that is not a String
		// falls back to an oak log.
		return icons.computeIfAbsent(perk.id() + ":" + level, k -> {
			final Object item = HotfExpr.eval(perk.item(), vars(perk, level), repo.functions);
			return item instanceof String id ? FIcons.vanilla(id) : new ItemStack(Items.OAK_LOG);
		});
	}

	/**
	 * Both level and level0 are bound to the same level value, and all three variables are
	 * doubles.
	 */
	private static Map<String, Object> vars(final ForagingRepo.Perk perk, final int level) {
		final Map<String, Object> vars = new HashMap<>();
		vars.put("level", (double) level);
		vars.put("level0", (double) level);
		vars.put("maxLevel", (double) perk.maxLevel());
		return vars;
	}

	/**
	 * Builds the tooltip: name coloured by progress, level or ability state, lore with the stat
	 * filled in, the next-level cost when not maxed, and flags.
	 */
	private List<Component> perkTooltip(
		final ForagingRepo repo,
		final ForagingRepo.Perk perk,
		final int level,
		final boolean disabled,
		final boolean ability
	) {
		final List<Component> lines = new ArrayList<>();
		final boolean maxed = level >= perk.maxLevel();
		lines.add(FCards.line((maxed ? "§6" : level > 0 ? "§a" : "§c") + perk.name()));
		if (perk.ability()) {
			lines.add(FCards.line("§7Ability " + (level > 0 ? "§aunlocked" : "§clocked")));
		} else {
			lines.add(FCards.line("§7Level " + (maxed ? "§6" : "§e") + level + "§7/§e" + perk.maxLevel()));
		}
		String stat = "";
		if (perk.stat() != null) {
			// Show the effect once the perk is unlocked (level 0 would print the buff at nothing);
			// locked perks show the level-1 numbers as a preview.
			final Object v = HotfExpr.eval(perk.stat(), vars(perk, Math.max(1, level)), repo.functions);
			// A Double goes through trim, so 2.0 prints "2"; other results print as text, and null
			// becomes empty.
			stat = v instanceof Double d ? trim(d) : v == null ? "" : String.valueOf(v);
		}
		// The blank spacer line is only added when there is lore below it.
		if (!perk.lore().isEmpty()) lines.add(Component.empty());
		// Each "{stat}" placeholder in the lore is replaced, with an empty string when the perk
		// has no stat.
		for (final String line : perk.lore()) lines.add(FCards.line(line.replace("{stat}", stat)));
		// Locked perks read the level-1 numbers, so say so.
		if (level == 0 && perk.stat() != null) lines.add(FCards.line("§8(numbers at level 1)"));
		// Maxed perks have no next-level cost.
		if (!maxed && perk.cost() != null) {
			// Cost is evaluated at the current level, so it is the price of the next level.
			final Object cost = HotfExpr.eval(perk.cost(), vars(perk, level), repo.functions);
			// A plain powder name is used as-is; anything else is evaluated as an expression.
			final Object powder = perk.powder() instanceof String s && !s.startsWith("(")
				? s
				: HotfExpr.eval(perk.powder(), vars(perk, level), repo.functions);
			// Without a repo cost line, a plain one is used.
			final String format = powder instanceof String p ? repo.powderCostLines.get(p) : null;
			// Only a positive Double cost is shown, rounded to a whole number before formatting.
			if (cost instanceof Double d && d > 0) {
				lines.add(Component.empty());
				lines.add(
					FCards.line((format == null || format.isEmpty() ? "§7Cost: §e{cost}" : format).replace("{cost}", PvKit.full(Math.round(d))))
				);
			}
		}
		if (disabled) lines.add(FCards.line("§cDisabled"));
		if (ability) lines.add(FCards.line("§aSelected ability"));
		return lines;
	}

	/**
	 * Builds the card column for the viewed preset: HOTF summary, whispers, today's counters, and
	 * perks the repo layout does not know.
	 */
	private List<FCards.Card> cards(final ForagingRepo repo) {
		final ForagingData.Preset preset = data.presets.get(viewSlot);
		final List<FCards.Card> out = new ArrayList<>();
		final FCards.Card hotf = new FCards.Card("Heart of the Forest", FIcons.of(Items.MANGROVE_ROOTS));
		hotf.add(FSkills.hotf(data, repo));
		if (preset != null) {
			hotf.add(
				FCards.stat(
					FIcons.of(Items.EMERALD),
					"Tokens spent",
					preset.tokensSpent() >= 0 ? String.valueOf(preset.tokensSpent()) : "–",
					0xFFFFC857,
					List.of(
						FCards.line("§2Tokens of the Forest"),
						FCards.line("§7Spent in preset " + viewSlot + ": §e" + Math.max(0, preset.tokensSpent()))
					)
				)
			);
			// The ability name falls back from the repo's perk name, to "None" for an empty id, to
			// a prettified id.
			final ForagingRepo.Perk abilityPerk = repo.perkById.get(preset.ability());
			final String abilityName = abilityPerk != null ? abilityPerk.name() : preset.ability().isEmpty() ? "None" : ForagingRepo.pretty(preset.ability());
			hotf.add(
				FCards.stat(
					FIcons.of(Items.OAK_SAPLING),
					"Ability",
					abilityName,
					preset.ability().isEmpty() ? 0xFFA3ACB9 : 0xFFFFC857,
					List.of(FCards.line("§6Axe ability"), FCards.line("§7Selected: §e" + abilityName))
				)
			);
			// The card shows the viewed preset's level, while its tooltip lists every preset.
			final int center = preset.levels().getOrDefault("center_of_the_forest", 0);
			hotf.add(FCards.stat(FIcons.of(Items.MANGROVE_WOOD), "Center of the Forest", String.valueOf(center), 0xFFE6EAF0, centerTooltip()));
		}
		// A lastReset of 0 or less is treated as never reset and adds no row.
		if (data.lastReset > 0L) {
			final String date = HuntingView.DATE.format(Instant.ofEpochMilli(data.lastReset));
			hotf.add(FCards.stat(FIcons.of(Items.CLOCK), "Last reset", PvKit.fit(date, 90), 0xFFE6EAF0, List.of(FCards.line("§7HOTF last reset: §e" + date))));
		}
		hotf.add(FCards.stat(FIcons.of(Items.BOOK), "Free ability refund", data.refundFree ? "§aYes" : "§7No", 0xFFE6EAF0, null));
		out.add(hotf);
		out.add(OverviewView.whispers(data, viewSlot, "Whispers · preset " + viewSlot));
		out.add(dailies());
		if (preset != null) {
			final FCards.Card other = new FCards.Card("Other perks", FIcons.of(Items.STRIPPED_OAK_LOG));
			// Collects levelled perk ids missing from the repo layout; the card is only added if
			// at least one was found.
			for (final Map.Entry<String, Integer> e : preset.levels().entrySet()) {
				if (repo.perkById.containsKey(e.getKey())) continue;
				final String name = ForagingRepo.pretty(e.getKey());
				final boolean off = preset.disabled().contains(e.getKey());
				final List<Component> tip = new ArrayList<>(
					List.of(FCards.line("§a" + name), FCards.line("§7Level: §e" + e.getValue()), FCards.line("§8Not in the NEU repo's HOTF layout yet"))
				);
				if (off) tip.add(FCards.line("§cDisabled"));
				other.add(
					FCards.stat(
						FIcons.of(Items.STRIPPED_OAK_LOG),
						name,
						(off ? "§c" : "") + "Lv " + e.getValue(),
						0xFFE6EAF0,
						tip
					)
				);
			}
			if (!other.rows.isEmpty()) out.add(other);
		}
		return out;
	}

	private List<Component> centerTooltip() {
		final List<Component> lines = new ArrayList<>();
		lines.add(FCards.line("§2Center of the Forest"));
		// Lines follow the iteration order of the presets map.
		for (final ForagingData.Preset p : data.presets.values()) {
			lines.add(
				FCards.line(
					"§7Preset " + p.slot() + ": §e" + p.levels().getOrDefault("center_of_the_forest", 0) + (p.slot() == data.selectedSlot ? " §a(in use)" : "")
				)
			);
		}
		return lines;
	}

	/**
	 * Builds the "Today" card from the daily counters, zeroing any whose day stamp is not today.
	 */
	private FCards.Card dailies() {
		final FCards.Card card = new FCards.Card("Today", FIcons.of(Items.SUNFLOWER));
		// Trees and gifts share one day stamp, log types have their own; counts from another day
		// read as nothing.
		final boolean cutToday = ForagingData.today(data.dailyTreesDay);
		final boolean logsToday = ForagingData.today(data.dailyLogsDay);
		final long cut = cutToday ? data.dailyTrees : 0L;
		final long gifts = cutToday ? data.dailyGifts : 0L;
		final List<String> logs = logsToday ? data.dailyLogs : List.of();
		card.add(FCards.stat(FIcons.of(Items.IRON_AXE), "Trees cut", PvKit.full(cut), 0xFFE6EAF0, List.of(
			FCards.line("§aTrees cut today: §e" + PvKit.full(cut)),
			FCards.line(cutToday ? "§8Resets every day (UTC)" : "§8Nothing cut today yet")
		)));
		card.add(FCards.stat(FIcons.of(Items.CHEST), "Tree gifts", PvKit.full(gifts), 0xFFE6EAF0, List.of(FCards.line("§aTree gifts today: §e" + PvKit.full(gifts)))));
		final List<Component> logsTip = new ArrayList<>();
		logsTip.add(FCards.line("§aLog types cut today: §e" + logs.size()));
		for (final String name : logs) logsTip.add(FCards.line("§8 • §7" + ForagingRepo.pretty(name)));
		card.add(FCards.stat(FIcons.of(Items.OAK_LOG), "Log types", String.valueOf(logs.size()), 0xFFE6EAF0, logsTip));
		if (!data.dailyEffect.isEmpty()) {
			final String effect = ForagingRepo.pretty(data.dailyEffect);
			card.add(FCards.stat(FIcons.of(Items.GLOW_BERRIES), "Daily effect", PvKit.fit(effect, 90), 0xFFFFC857, List.of(FCards.line("§aDaily effect: §e" + effect))));
		}
		return card;
	}

	@Override
	public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
		// Only the left button acts, and only when tree data exists.
		if (button != 0 || !data.hasSkillTree) return false;
		for (int i = 1; i <= 5; i++) {
			final int bx = buttonsX + (i - 1) * (BUTTON + 2);
			// Uses the button positions from the last render; slots without a preset ignore
			// clicks.
			if (data.presets.containsKey(i) && PvKit.hovered((int) mouseX, (int) mouseY, bx, buttonsY, BUTTON, BUTTON)) {
				// The next render sees builtSlot differ from viewSlot and rebuilds the cards.
				viewSlot = i;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(final double mouseX, final double mouseY, final double dy) {
		return scroll.wheel(mouseX, mouseY, dy);
	}

	@Override
	public boolean keyPressed(final int key) {
		return scroll.key(key);
	}

	@Override
	public @Nullable String missing() {
		return data.hasSkillTree ? null : "No Heart of the Forest data on this profile";
	}

	@Override
	public List<String> texts() {
		// Returns the headings this view draws, with the current preset number filled in.
		return List.of("HOTF tree", "Preset " + viewSlot, "Heart of the Forest", "Whispers · preset " + viewSlot, "Today");
	}

	/**
	 * Whole values print with no decimal point, and others are rounded to two places, so 3.0 gives
	 * "3" and 0.125 gives Math.round(12.5) / 100.0, or "0.13".
	 */
	private static String trim(final double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(Math.round(d * 100) / 100.0);
	}
}
