/*
 * Rewrites Hypixel SkyBlock item tooltips so a customized item shows a chosen dye, rune, rarity,
 * recomb mark, skin or even another repo item's lore in place of its own. init registers a tooltip
 * callback in an early phase that calls apply. apply asks larp for the item's settings, which
 * source reads from a shared look or the local config and larp then trims to what the item's own
 * data does not already carry. apply then finds the item's lore inside the tooltip, builds a
 * replacement block and decorates the name. Lazily rebuilt repo indexes (keyed on the repo
 * generation), a re-entry flag and a one-entry price cache are the shared state. shownRarity,
 * tooltipStyle and pricedAs let other code see the larped rarity and item without building a
 * tooltip.
 */
package dev.altevo.skyme.features.customization;

import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ArmorCustomizationConfig;
import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.enchants.EnchantManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.component.DataComponents;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

public final class Larper {
	private Larper() {
	}

	/**
	 * Tooltip event phase this feature registers in; init orders it ahead of the other phases.
	 */
	private static final Identifier PHASE = SkyMe.id("larper");

	/**
	 * Repo id that asItem returns for the mod's own space helmet model.
	 */
	public static final String SPACE_HELMET_ID = "DCTR_SPACE_HELM";

	/**
	 * Namespace prefix of item models that index collects into byModel and that asItem looks up
	 * there.
	 */
	private static final String HYPIXEL_MODELS = "hypixel_skyblock:";
	/**
	 * Prefix of the dye lore line, also put before the item name when a dye is larped.
	 */
	private static final String DYE_MARK = "✿ ";

	// A skin, as a mark on the item's first line.
	private static final String SKIN_MARK = "✦";

	// Hypixel's rarity line, optionally wrapped in the obfuscated recomb marks.
	private static final Pattern RARITY_LINE = Pattern.compile(
			"^(?<mark>[a-z] )?(?<before>(?:[A-Z]+ )*?)"
					+ "(?<rarity>VERY SPECIAL|UNCOMMON|COMMON|RARE|EPIC|LEGENDARY|MYTHIC|DIVINE|SPECIAL|ULTIMATE|ADMIN)"
					+ "(?<after>(?: [A-Z0-9][A-Z0-9 ]*?)?)(?<end> [a-z])?$");

	/**
	 * Matches a whole sentence starting with "Requires" and ending in a period or exclamation
	 * mark, optionally after one of two symbols and a space; isRequirement also demands a red
	 * colour.
	 */
	private static final Pattern REQUIREMENT = Pattern.compile("^(?:[☠❣] )?Requires .+[.!]$");

	/**
	 * RGB values compared against firstColor, which yields plain RGB or -1.
	 */
	private static final int RED = 0xFF5555;
	private static final int DARK_RED = 0xAA0000;
	/**
	 * Star glyphs that recolor leaves in their own colour, along with everything after them.
	 */
	private static final Pattern STARS = Pattern.compile("[✪➊➋➌➍➎]");

	// Repo items indexed by hypixel model and by head texture, rebuilt once per repo generation.
	private static volatile int indexFor = -1;
	/**
	 * Each index map is built in full inside index and published with one assignment, so readers
	 * see either a complete old map or a complete new one.
	 */
	private static volatile Map<String, List<String>> byModel = Map.of();
	private static volatile Map<String, List<String>> helmetsByTexture = Map.of();
	private static volatile Map<String, List<String>> skinsByTexture = Map.of();

	// Guards tooltipStyle against re-entry.
	private static boolean inStyle;

	/**
	 * Gate for larp and apply; tooltipStyle checks only the config flag.
	 */
	public static boolean enabled() {
		return ArmorCustomization.config().larperMode && SkyblockState.skyblockFeaturesActive();
	}

	/**
	 * A shared look wins over the local config. Someone else's shared look is used only when it
	 * opts into larping and the open screen is not a trade, auction or purchase menu. Without a
	 * shared look, the config is used only if the item is customized. Null means nothing to larp.
	 */
	private static @Nullable Source source(String uuid) {
		var shared = ItemLooks.shared(uuid);
		if (shared != null) {
			if (!ItemLooks.mine(shared)
					&& (!shared.larp() || untrustedMenu())) return null;
			// The dye id is re-derived through dyeId, so a stored id that no longer fits the
			// stored colours is replaced or dropped. named only records that a custom name exists.
			return new Source(dyeId(shared.dyeId(), shared.dye(), shared.anim()),
					shared.rune(), shared.model(), shared.head(), shared.headAnim(),
					shared.dye(), shared.anim(), shared.name() != null, shared.rarity(),
					shared.recomb(), shared.item());
		}
		if (!ArmorCustomization.isCustomized(uuid)) return null;
		var config = ArmorCustomization.config();
		var dye = config.customDyeColors.get(uuid);
		var anim = config.customAnimatedDyes.get(uuid);
		// A recomb entry counts only when it is exactly TRUE; a missing entry is false.
		return new Source(dyeId(config.customDyeIds.get(uuid), dye, anim),
				config.customRunes.get(uuid), config.customItemModel.get(uuid),
				config.customHelmetTextures.get(uuid),
				config.customAnimatedHelmetTextures.get(uuid), dye, anim,
				config.customItemNames.containsKey(uuid), config.customRarities.get(uuid),
				Boolean.TRUE.equals(config.customRecombs.get(uuid)),
				config.customItemAs.get(uuid));
	}

	// What a customization shows on top of the item's real state.
	public record Larp(
			@Nullable String dyeId,
			ArmorCustomizationConfig.@Nullable Rune rune,
			@Nullable String asItem,
			boolean named,
			@Nullable SkyblockItemRarity rarity,
			boolean recomb,
			@Nullable String skinId
	) {
	}

	/**
	 * Raw settings before larp filters them against the item's real state.
	 */
	private record Source(
			@Nullable String dyeId,
			ArmorCustomizationConfig.@Nullable Rune rune,
			@Nullable String model,
			@Nullable String head,
			@Nullable String headAnim,
			@Nullable Integer dye,
			ArmorCustomizationConfig.@Nullable AnimatedDye anim,
			boolean named,
			@Nullable String rarity,
			boolean recomb,
			@Nullable String item
	) {
	}

	// A rarity line split into the prefix that precedes the rarity, the rarity itself, the
	// suffix that follows it, and whether it carries the obfuscated marks of a recombed line.
	record RarityLine(String before, SkyblockItemRarity rarity, String after, boolean marked) {
	}

	// Runs in its own phase, ordered before the default phase and the other tooltip phases.
	static void init() {
		// Each ordering makes PHASE run before the named phase, so callbacks in those phases
		// already see the larped lines.
		ItemTooltipCallback.EVENT.addPhaseOrdering(PHASE, Event.DEFAULT_PHASE);
		ItemTooltipCallback.EVENT.addPhaseOrdering(PHASE, SkyMe.id("items_sba_first"));
		ItemTooltipCallback.EVENT.addPhaseOrdering(PHASE,
				SkyMe.id("inventory_tooltips_before"));
		ItemTooltipCallback.EVENT.register(PHASE, (stack, context, type, lines) -> {
			// Calls from any other thread return with the tooltip untouched.
			if (!Minecraft.getInstance().isSameThread()) return;
			try {
				apply(stack, lines);
			} catch (RuntimeException exception) {
				ItemsErrors.log("Larper Mode", exception);
			}
		});
	}

	/**
	 * Each setting survives only where the item lacks the real thing. The dye is kept only when
	 * the custom data has no dye_item, and the rune only when its runes compound is empty. The
	 * rarity name is turned into an enum, and an unknown name or UNKNOWN becomes null.
	 */
	public static @Nullable Larp larp(ItemStack stack) {
		if (stack.isEmpty() || !enabled()) return null;

		var uuid = ArmorCustomization.uuid(stack);
		if (uuid.isEmpty()) return null;

		var source = source(uuid);
		if (source == null) return null;

		var held = ItemUtils.getCustomData(stack);
		var dye = source.dyeId() != null && held.getStringOr("dye_item", "").isEmpty()
				? source.dyeId() : null;

		var rune = source.rune() != null && held.getCompoundOrEmpty("runes").isEmpty()
				? source.rune() : null;

		// An item that already is the shown item needs no substitution.
		var as = asItem(source.item(), source.model(), source.head());
		if (as != null && as.equals(ItemUtils.getItemId(stack))) as = null;

		// The recomb mark is only added where the item has no rarity upgrade of its own.
		var rarity = source.rarity() != null
				? SkyblockItemRarity.byName(source.rarity())
				.filter(value -> value != SkyblockItemRarity.UNKNOWN).orElse(null) : null;
		// When the item is shown as another item, the real item's rarity_upgrades says nothing
		// about the shown one, so the mark is kept regardless.
		var recomb = source.recomb() && (as != null
				|| held.getIntOr("rarity_upgrades", 0) <= 0);

		var skinId = skinFor(source.head(), source.headAnim());

		// A custom name alone does not make a Larp; callers treat null as plain, uncustomized.
		if (dye == null && rune == null && as == null && rarity == null && !recomb
				&& skinId == null) return null;

		return new Larp(dye, rune, as, source.named(), rarity, recomb, skinId);
	}

	// The rune a look adds, unless the item already carries one.
	public static ArmorCustomizationConfig.@Nullable Rune rune(ItemStack stack) {
		// Follows the same ownership and larp-flag rule for shared looks as source, but checks
		// neither enabled() nor the open menu.
		if (stack.isEmpty()) return null;
		var uuid = ArmorCustomization.uuid(stack);
		if (uuid.isEmpty()) return null;

		var shared = ItemLooks.shared(uuid);
		var rune = shared != null
				? (ItemLooks.mine(shared) || shared.larp() ? shared.rune() : null)
				: ArmorCustomization.config().customRunes.get(uuid);
		if (rune == null) return null;

		return ItemUtils.getCustomData(stack).getCompoundOrEmpty("runes").isEmpty()
				? rune : null;
	}

	// A known dye id is kept only if it fits the colours; otherwise the colour is mapped
	// back to the one repo dye that has it, if exactly one does.
	private static @Nullable String dyeId(@Nullable String known,
			@Nullable Integer color, ArmorCustomizationConfig.@Nullable AnimatedDye anim) {
		// For example, a stored id whose repo colour differs from the stored colour falls through
		// to dyeFor, which may find another id or none.
		if (known != null && dyeMatches(known, color, anim)) return known;
		return dyeFor(color, anim);
	}

	/**
	 * Needs exactly one matching repo dye; a second match returns null. An animated look needs at
	 * least two keyframes. Its first keyframe must equal a repo dye's first colour, and then every
	 * keyframe must pass dyeMatches. A static colour is first checked against the vanilla dyes.
	 * Each repo map stays locked while it is iterated.
	 */
	static @Nullable String dyeFor(@Nullable Integer color,
			ArmorCustomizationConfig.@Nullable AnimatedDye anim) {
		String found = null;
		if (anim != null) {
			if (anim.keyframes() == null || anim.keyframes().size() < 2) return null;
			// Masking with 0xFFFFFF drops the alpha byte, so ARGB and RGB values compare equal.
			var bright = anim.keyframes().getFirst().color() & 0xFFFFFF;
			synchronized (RepoDyeColors.ANIMATED_DYES) {
				for (var dye : RepoDyeColors.ANIMATED_DYES.entrySet()) {
					var keyframes = dye.getValue();
					if (keyframes == null || keyframes.size() < 2
							|| (keyframes.getFirst() & 0xFFFFFF) != bright) continue;
					if (!dyeMatches(dye.getKey(), color, anim)) continue;
					// Ambiguous colour: two repo dyes fit, so neither is named.
					if (found != null) return null;
					found = dye.getKey();
				}
			}
			return found;
		}
		if (color == null) return null;
		var rgb = color & 0xFFFFFF;
		// A vanilla dye colour never names a repo dye.
		synchronized (RepoDyeColors.VANILLA_DYES) {
			if (RepoDyeColors.VANILLA_DYES.values().stream()
					.anyMatch(value -> (value & 0xFFFFFF) == rgb)) return null;
		}
		synchronized (RepoDyeColors.STATIC_DYES) {
			for (var dye : RepoDyeColors.STATIC_DYES.entrySet()) {
				if (dye.getValue() == null
						|| (dye.getValue() & 0xFFFFFF) != rgb) continue;
				if (found != null) return null;
				found = dye.getKey();
			}
		}
		return found;
	}

	/**
	 * The animated check is a subset test. With repo colours {A, B, C}, keyframes A, B, A match,
	 * and a keyframe D fails, even though C never appears. A static dye needs a non-null primary
	 * whose RGB equals the repo colour.
	 */
	static boolean dyeMatches(String id, @Nullable Integer primary,
			ArmorCustomizationConfig.@Nullable AnimatedDye anim) {
		// An animated dye matches when every keyframe colour is one of the dye's colours.
		if (anim != null) {
			var colors = RepoDyeColors.ANIMATED_DYES.get(id);
			if (colors == null || colors.isEmpty() || anim.keyframes() == null) return false;

			var rgbs = new HashSet<Integer>();
			for (var color : colors) rgbs.add(color & 0xFFFFFF);
			for (var keyframe : anim.keyframes()) {
				if (!rgbs.contains(keyframe.color() & 0xFFFFFF)) return false;
			}
			return true;
		}

		var expected = RepoDyeColors.STATIC_DYES.get(id);
		return primary != null && expected != null
				&& (expected & 0xFFFFFF) == (primary & 0xFFFFFF);
	}

	/**
	 * Tried in order: the explicit item if the repo knows it, the space helmet model, a hypixel
	 * model through byModel, then a head texture through the helmet index. The helmet index only
	 * answers when exactly one helmet has that texture.
	 */
	static @Nullable String asItem(@Nullable String item, @Nullable String model,
			@Nullable String head) {
		if (item != null && NeuItemStacks.getItemStack(item) != null) return item;
		if ("skyme:space_helmet".equals(model)) return SPACE_HELMET_ID;

		if (model != null && model.startsWith(HYPIXEL_MODELS)) {
			index();
			var items = byModel.get(model);
			if (items == null) return null;
			if (items.size() == 1) return items.getFirst();

			// A model several items share cannot name one, unless one of them
			// carries the model's own path as its id.
			var id = model.substring(model.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
			return items.contains(id) ? id : null;
		}

		// Reached only when the model is absent or not a hypixel model; a hypixel model that
		// misses returns null without trying the head.
		if (head != null) {
			index();
			var items = helmetsByTexture.get(head);
			return items != null && items.size() == 1 ? items.getFirst() : null;
		}

		return null;
	}

	/**
	 * Scans every repo item once per repo generation; later calls with the same generation return
	 * at once.
	 */
	private static void index() {
		var version = NeuItemStacks.generation();
		if (version == indexFor) return;

		var byModel = new HashMap<String, List<String>>();
		var helmets = new HashMap<String, List<String>>();
		var skins = new HashMap<String, List<String>>();
		for (var entry : NeuItemStacks.allItems().entrySet()) {
			var stack = entry.getValue();

			var model = stack.get(DataComponents.ITEM_MODEL);
			if (model != null && model.toString().startsWith(HYPIXEL_MODELS)) {
				byModel.computeIfAbsent(model.toString(),
						key -> new ArrayList<>(1)).add(entry.getKey());
			}

			// Only player heads can be helmets or skins here.
			if (!stack.is(Items.PLAYER_HEAD)) continue;
			// The helmet test comes first, so a head whose last lore line ends in HELMET goes to
			// helmets even if it also looks like a skin.
			var head = isHelmet(stack);
			if (!(head || isSkin(stack))) continue;
			var texture = ItemsItemUtils.getHeadTexture(stack);
			if (!texture.isEmpty()) {
				(head ? helmets : skins).computeIfAbsent(texture,
						key -> new ArrayList<>(1)).add(entry.getKey());
			}
		}

		Larper.byModel = byModel;
		Larper.helmetsByTexture = helmets;
		Larper.skinsByTexture = skins;
		// indexFor is written last. A thread whose volatile read sees the new generation therefore
		// also sees the three new maps.
		Larper.indexFor = version;
	}

	/**
	 * A cosmetic item: its last lore line ends in COSMETIC and its name contains "Skin".
	 */
	static boolean isSkin(ItemStack stack) {
		var lore = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
		var name = stack.get(DataComponents.CUSTOM_NAME);
		return !lore.isEmpty() && name != null
				&& ChatFormatting.stripFormatting(lore.getLast().getString()).strip()
				.endsWith("COSMETIC")
				&& ChatFormatting.stripFormatting(name.getString()).contains("Skin");
	}

	// A static head texture resolves through the repo's texture index, an animated one by id.
	static @Nullable String skinFor(@Nullable String head, @Nullable String headAnim) {
		// Unlike the helmet lookup, several skins sharing a texture still yield the first one. The
		// animated id is tried only when there is no static texture.
		if (head != null) {
			index();
			var skins = skinsByTexture.get(head);
			return skins == null || skins.isEmpty() ? null : skins.getFirst();
		}
		return headAnim != null ? skinById(headAnim) : null;
	}

	// The repo skin for an id, trying the id and its pet skin form, then ever shorter
	// prefixes cut at underscores.
	static @Nullable String skinById(String id) {
		// For "A_B_C" this tries A_B_C, PET_SKIN_A_B_C, A_B, PET_SKIN_A_B, A and PET_SKIN_A. A cut
		// at index 0 or no underscore empties the candidate and ends the loop.
		var candidate = id;
		while (!candidate.isEmpty()) {
			for (var key : new String[] {candidate, "PET_SKIN_" + candidate}) {
				var stack = NeuItemStacks.getItemStack(key);
				if (stack != null && isSkin(stack)) return key;
			}

			int cut = candidate.lastIndexOf('_');
			candidate = cut > 0 ? candidate.substring(0, cut) : "";
		}
		return null;
	}

	// The skin an item actually wears, read from its own data.
	static @Nullable String realSkin(ItemStack stack) {
		// The item's skin key is read first, and a PET falls back to the skin field inside
		// petInfo. A petInfo that cannot be parsed or is not a JSON object makes the method return
		// null.
		var data = ItemUtils.getCustomData(stack);

		var skin = data.getStringOr("skin", "");
		if (skin.isEmpty() && "PET".equals(ItemUtils.getItemId(stack))) {
			// A pet keeps it in petInfo, a JSON string.
			try {
				var info = JsonParser.parseString(data.getStringOr("petInfo", ""));
				var value = info.getAsJsonObject().has("skin")
						? info.getAsJsonObject().get("skin") : null;
				if (value != null && value.isJsonPrimitive()) skin = value.getAsString();
			} catch (RuntimeException ignored) {
				return null;
			}
		}
		return skin.isEmpty() ? null : skinById(skin);
	}

	/**
	 * A helmet is a head whose last lore line, stripped of formatting, ends in HELMET.
	 */
	private static boolean isHelmet(ItemStack stack) {
		var lore = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
		return !lore.isEmpty() && ChatFormatting.stripFormatting(lore.getLast().getString())
				.strip().endsWith("HELMET");
	}

	// Trade, auction and purchase menus, where shared looks of other players are not shown.
	private static boolean untrustedMenu() {
		// Only container screens count; their title is matched against UNTRUSTED_MENU.
		var screen = Minecraft.getInstance().gui.screen();
		return screen instanceof AbstractContainerScreen
				&& UNTRUSTED_MENU.matcher(screen.getTitle().getString()).matches();
	}

	// Replaces the item's own lore range in the tooltip with the larped lore, then marks the name.
	static void apply(ItemStack stack, List<Component> tooltip) {
		// Index 0 of the tooltip is treated as the name throughout.
		if (tooltip.isEmpty() || !enabled()) return;

		var uuid = ArmorCustomization.uuid(stack);
		if (uuid.isEmpty()) return;

		// Asks for a shared look of items that have none yet.
		if (ItemLooks.shared(uuid) == null && !ArmorCustomization.isCustomized(uuid)) {
			// Requested only when the item has neither a shared look nor a local customization.
			ItemLooks.want(uuid);
		}

		// A skin comes from the larp, else from the item's real data. So an uncustomized item with
		// a real skin still gets a skin line and mark, through an empty Larp that skips every
		// other step.
		var settings = larp(stack);
		var head = settings != null && settings.skinId() != null
				? settings.skinId() : realSkin(stack);
		if (settings == null && head == null) {
			return;
		}
		if (settings == null) {
			settings = new Larp(null, null, null, false, null, false, null);
		}

		var lore = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
		// If the lore is not found, the lore edits are skipped and only the name decorations below
		// apply.
		var start = loreStart(tooltip, lore);
		if (start >= 0) {
			// Works on a copy so the tooltip range can be swapped out in one step at the end.
			var block = new ArrayList<>(tooltip.subList(start, start + lore.size()));

			// The shown item's lore stands in for this one's, without its requirements.
			SkyblockItemRarity rarity = null;
			// The shown item's repo lore replaces the block entirely, and its name replaces the
			// tooltip name unless the item has a custom name.
			if (settings.asItem() != null) {
				var target = NeuItemStacks.getItemStack(settings.asItem());
				if (target != null) {
					block = new ArrayList<>(
							target.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
					dropRequirements(block);
					var targetName = target.get(DataComponents.CUSTOM_NAME);
					if (!settings.named() && targetName != null) {
						tooltip.set(0, Component.empty().append(targetName));
					}
				}
			} else if ("PET".equals(ItemUtils.getItemId(stack))) {
				// Pets pass their own rarity as the fallback for when no rarity line parses.
				rarity = SkyblockItemRarity.of(stack);
			}

			if (settings.rarity() != null || settings.recomb()) {
				// A non-null result is the (old, new) rarity pair, used to recolour the name from
				// the old rarity colour to the new one.
				var larped = larpRarity(block, rarity, settings.rarity(), settings.recomb());
				if (larped != null && !settings.named()) {
					tooltip.set(0, recolor(tooltip.get(0), larped[0], larped[1]));
				}
			}

			// Each insertDye goes right after the last blank line, so when one exists the skin
			// line ends up directly above the dye line.
			if (settings.rune() != null) insertRune(stack, block, RepoRunes.line(settings.rune()));
			if (settings.dyeId() != null) insertDye(block, dyeLine(settings.dyeId()));
			if (head != null) insertDye(block, skinLine(head));

			// The removed range uses the original lore size, because the block may now be longer
			// or shorter.
			tooltip.subList(start, start + lore.size()).clear();
			tooltip.addAll(start, block);
		}

		// Added even when the lore was not found in the tooltip.
		if (settings.dyeId() != null) {
			tooltip.set(0, Component.empty()
					.append(Component.literal(DYE_MARK)
							.withStyle(dyeStyle(settings.dyeId())))
					.append(tooltip.get(0)));
		}

		// A name that already carries the skin mark is left as is.
		if (head != null
				&& !tooltip.get(0).getString().contains(SKIN_MARK)) {
			tooltip.set(0, Component.empty()
					.append(tooltip.get(0))
					.append(Component.literal(" " + SKIN_MARK)
							.withStyle(dyeStyle(head))));
		}
	}

	// The last line shaped like a rarity line.
	static int rarityLineIndex(List<Component> tooltip) {
		// Scans from the bottom, where the rarity line normally sits.
		for (int i = tooltip.size() - 1; i >= 0; i--) {
			if (RARITY_LINE.matcher(plain(tooltip.get(i))).matches()) return i;
		}
		return -1;
	}

	/**
	 * "VERY SPECIAL" maps to VERY_SPECIAL. marked needs a single lowercase letter both at the
	 * start and at the end. For example, "a LEGENDARY CHESTPLATE a" gives before "", rarity
	 * LEGENDARY, after " CHESTPLATE", marked true. "SHINY RARE SWORD" gives before "SHINY ".
	 */
	static @Nullable RarityLine parseRarityLine(Component line) {
		var matcher = RARITY_LINE.matcher(plain(line));
		if (!matcher.matches()) return null;

		var rarity = SkyblockItemRarity.byName(matcher.group("rarity").replace(' ', '_'))
				.orElse(null);
		if (rarity == null) return null;

		return new RarityLine(matcher.group("before"), rarity, matcher.group("after"),
				matcher.group("mark") != null && matcher.group("end") != null);
	}

	/**
	 * One step up; DIVINE, VERY_SPECIAL, ULTIMATE, ADMIN and any other value stay as they are.
	 */
	static SkyblockItemRarity recombobulated(SkyblockItemRarity rarity) {
		return switch (rarity) {
			case COMMON -> SkyblockItemRarity.UNCOMMON;
			case UNCOMMON -> SkyblockItemRarity.RARE;
			case RARE -> SkyblockItemRarity.EPIC;
			case EPIC -> SkyblockItemRarity.LEGENDARY;
			case LEGENDARY -> SkyblockItemRarity.MYTHIC;
			case MYTHIC -> SkyblockItemRarity.DIVINE;
			case SPECIAL -> SkyblockItemRarity.VERY_SPECIAL;
			default -> rarity;
		};
	}

	/**
	 * Shared by the rebuilt rarity line and by recolor, which compares name colours against it.
	 */
	public static ChatFormatting formatting(SkyblockItemRarity rarity) {
		return switch (rarity) {
			case COMMON -> ChatFormatting.WHITE;
			case UNCOMMON -> ChatFormatting.GREEN;
			case RARE -> ChatFormatting.BLUE;
			case EPIC -> ChatFormatting.DARK_PURPLE;
			case LEGENDARY -> ChatFormatting.GOLD;
			case MYTHIC -> ChatFormatting.LIGHT_PURPLE;
			case SPECIAL, VERY_SPECIAL -> ChatFormatting.RED;
			case DIVINE -> ChatFormatting.AQUA;
			case ULTIMATE, ADMIN -> ChatFormatting.DARK_RED;
			default -> ChatFormatting.DARK_GRAY;
		};
	}

	/**
	 * The unmarked form is one bold, non-italic literal. The marked form has the same plain text
	 * as the input pattern expects, letter-space-text-space-letter, so parseRarityLine reads it
	 * back as marked.
	 */
	static Component rarityLine(RarityLine line) {
		var style = Style.EMPTY.withColor(formatting(line.rarity()))
				.withBold(true).withItalic(false);
		var text = line.before() + line.rarity() + line.after();
		if (!line.marked()) {
			return Component.literal(text).setStyle(style);
		}

		// A recombed line is wrapped in obfuscated marks.
		return Component.empty()
				.append(Component.literal("a").setStyle(style.withObfuscated(true)))
				.append(Component.literal(" ").withStyle(inner ->
						inner.withItalic(false)))
				.append(Component.literal(text + " ").setStyle(style))
				.append(Component.literal("a").setStyle(style.withObfuscated(true)));
	}

	// Rewrites the rarity line for the chosen rarity and recomb. Returns the parsed and the
	// shown rarity, or null when the shown rarity is unchanged or unknown.
	static SkyblockItemRarity @Nullable [] larpRarity(List<Component> tooltip,
			@Nullable SkyblockItemRarity fallback, @Nullable SkyblockItemRarity override, boolean recomb) {
		// For example, on "EPIC CHESTPLATE" with no override and recomb set, the target becomes
		// LEGENDARY and the line is rewritten as marked. The result is [EPIC, LEGENDARY]. An
		// already marked line is not raised again. An override is raised too, so LEGENDARY plus
		// recomb shows MYTHIC. With only the pet fallback, nothing is rewritten, but the pair is
		// still returned.
		var index = rarityLineIndex(tooltip);
		var line = index >= 0 ? parseRarityLine(tooltip.get(index)) : null;
		var parsed = line != null ? line.rarity() : fallback;
		if (parsed == null || parsed == SkyblockItemRarity.UNKNOWN) return null;

		var base = override != null ? override : parsed;
		var marked = line != null && line.marked();

		var target = base;
		if (recomb && !marked) {
			target = recombobulated(base);
			marked = line != null;
		}
		if (line != null && (target != line.rarity() || marked != line.marked())) {
			tooltip.set(index, rarityLine(new RarityLine(line.before(), target,
					line.after(), marked)));
		}

		// Null when the shown rarity equals the parsed one, even if only the mark changed.
		return target == parsed ? null : new SkyblockItemRarity[] {parsed, target};
	}

	// Recolours the parts of a name drawn in the old rarity's colour to the new one's.
	static Component recolor(Component name, SkyblockItemRarity from, SkyblockItemRarity to) {
		// shade is the RGB of the old rarity's legacy colour; only segments in exactly that colour
		// are recoloured.
		var shade = TextColor.fromLegacyFormat(formatting(from)).getValue();
		var colour = TextColor.fromLegacyFormat(formatting(to));
		var recolored = Component.empty();
		name.visit((style, string) -> {
			// Strings with legacy colour codes are split by those codes.
			var segment = string.indexOf('§') >= 0 ? NeuItemStacks.fromLegacy(string)
					: Component.literal(string).setStyle(style);
			segment.visit((inner, text) -> {
				// Empty segments are skipped, so no empty literals are appended.
				if (text.isEmpty()) return Optional.empty();
				if (inner.getColor() == null || inner.getColor().getValue() != shade) {
					recolored.append(Component.literal(text).setStyle(inner));
					return Optional.empty();
				}
				// Stars and everything after them keep their own colour.
				var matcher = STARS.matcher(text);
				int cut = matcher.find() ? matcher.start() : text.length();
				if (cut > 0) recolored.append(Component.literal(text.substring(0, cut))
						.setStyle(inner.withColor(colour)));
				if (cut < text.length()) recolored.append(Component.literal(text.substring(cut))
						.setStyle(inner));
				return Optional.empty();
			}, Style.EMPTY);
			return Optional.empty();
		}, Style.EMPTY);
		return recolored;
	}

	// The rarity the larped tooltip shows, or null where it shows the item's own.
	public static @Nullable SkyblockItemRarity shownRarity(ItemStack stack) {
		// Repeats apply's rarity logic on a scratch copy of the lore, leaving every tooltip
		// untouched.
		var settings = larp(stack);
		if (settings == null
				|| settings.rarity() == null && !settings.recomb()
				&& settings.asItem() == null) return null;

		SkyblockItemRarity fallback = null;
		List<Component> block;
		if (settings.asItem() != null) {
			var target = NeuItemStacks.getItemStack(settings.asItem());
			if (target == null) return null;
			block = new ArrayList<>(target.getOrDefault(DataComponents.LORE,
					ItemLore.EMPTY).lines());
		} else {
			block = new ArrayList<>(stack.getOrDefault(DataComponents.LORE,
					ItemLore.EMPTY).lines());
			if ("PET".equals(ItemUtils.getItemId(stack))) {
				fallback = SkyblockItemRarity.of(stack);
			}
		}

		// parsed is read before larpRarity, which may rewrite the block.
		var index = rarityLineIndex(block);
		var line = index >= 0 ? parseRarityLine(block.get(index)) : null;
		var parsed = line != null ? line.rarity() : fallback;

		var rarity = larpRarity(block, fallback, settings.rarity(), settings.recomb());
		if (rarity != null) return rarity[1];
		// With a substituted item the target's own rarity already differs from the real item's, so
		// it is returned even when unchanged.
		return settings.asItem() != null ? parsed : null;
	}

	// Swaps the rarity in a hypixel tooltip style for the shown one, if the atlas has that sprite.
	public static @Nullable Identifier tooltipStyle(ItemStack stack, @Nullable Identifier style) {
		// While inStyle is set, a nested call returns the style unchanged.
		if (style == null || inStyle || !style.getNamespace().equals("hypixel_skyblock")
				|| !ArmorCustomization.config().larperMode) return style;

		inStyle = true;
		try {
			var rarity = shownRarity(stack);
			if (rarity == null) return style;

			var path = style.getPath();
			String current = null;
			// Picks the longest rarity name in the path, so "very_special" wins over "special" and
			// "uncommon" over "common".
			for (var candidate : SkyblockItemRarity.values()) {
				var name = candidate.name().toLowerCase(Locale.ROOT);
				if (candidate != SkyblockItemRarity.UNKNOWN && path.contains(name)
						&& (current == null || name.length() > current.length())) {
					current = name;
				}
			}
			if (current == null) return style;

			var wanted = rarity.name().toLowerCase(Locale.ROOT);
			if (current.equals(wanted)) return style;

			var swapped = style.withPath(path.replace(current, wanted));
			// The swap is kept only when the GUI atlas has a real sprite at
			// "tooltip/<path>_background"; otherwise the original style stays.
			TextureAtlas atlas = Minecraft.getInstance().getAtlasManager()
					.getAtlasOrThrow(AtlasIds.GUI);
			return atlas.getSprite(swapped.withPath(sprite -> "tooltip/" + sprite
					+ "_background")) != atlas.missingSprite() ? swapped : style;
		} catch (RuntimeException exception) {
			return style;
		} finally {
			inStyle = false;
		}
	}

	// The stack a larped item is priced as: the shown item, carrying the recomb if larped.
	public static ItemStack pricedAs(ItemStack stack) {
		// Without a substituted item, the stack is priced as itself.
		var larp = larp(stack);
		if (larp == null || larp.asItem() == null) {
			return stack;
		}

		var proxied = NeuItemStacks.getItemStack(larp.asItem());
		if (proxied == null) {
			return stack;
		}

		// For example "X|true|2". The single-entry cache hits only for the same stack instance and
		// the same key.
		var key = larp.asItem() + "|" + larp.recomb() + "|" + stack.getCount();
		if (stack == pricedFrom && key.equals(pricedKey) && priced != null) {
			return priced;
		}

		// A recomb larp is priced as one rarity upgrade on the shown item.
		var result = proxied.copyWithCount(stack.getCount());
		if (larp.recomb()) {
			CustomData.update(DataComponents.CUSTOM_DATA, result, data -> data.putInt(
					"rarity_upgrades", 1));
		}

		pricedFrom = stack;
		pricedKey = key;
		priced = result;
		return result;
	}

	private static @Nullable ItemStack pricedFrom;

	private static @Nullable String pricedKey;

	private static @Nullable ItemStack priced;

	// Where the item's own lore starts in the tooltip, or -1 if it is not there.
	static int loreStart(List<Component> tooltip, List<Component> lore) {
		// Empty lore yields 1, a zero-length range right after the name, so apply inserts without
		// removing anything.
		if (lore.isEmpty()) return 1;

		var name = lore.getFirst().getString();
		// Starts at 1 to skip the name, compares plain text line by line and returns the first
		// full match.
		for (int i = 1; i + lore.size() <= tooltip.size(); i++) {
			if (!tooltip.get(i).getString().equals(name)) continue;

			boolean match = true;
			for (int j = 1; j < lore.size() && match; j++) {
				match = tooltip.get(i + j).getString().equals(lore.get(j).getString());
			}
			if (match) return i;
		}
		return -1;
	}

	private static boolean blank(Component line) {
		return line.getString().isBlank();
	}

	// Recognised by their red colour and their sentence shape.
	static boolean isRequirement(Component line) {
		// Both the colour of the first text and the sentence shape must match.
		var style = firstColor(line);
		if (style != RED && style != DARK_RED) return false;
		return REQUIREMENT.matcher(plain(line)).matches();
	}

	/**
	 * Walks backwards so removals don't shift unvisited lines. After removing a requirement, a
	 * now-doubled blank is removed too. For example, [stat, blank, req, blank, rarity] becomes
	 * [stat, blank, rarity].
	 */
	static void dropRequirements(List<Component> lore) {
		for (var i = lore.size() - 1; i >= 0; i--) {
			if (!isRequirement(lore.get(i))) continue;

			lore.remove(i);
			if (i > 0 && i < lore.size() && blank(lore.get(i - 1)) && blank(lore.get(i))) {
				lore.remove(i);
			}
		}
	}

	/**
	 * Goes right after the last blank line, which starts the final paragraph.
	 */
	static void insertDye(List<Component> lore, Component dye) {
		for (var i = lore.size() - 1; i >= 0; i--) {
			if (!blank(lore.get(i))) continue;
			lore.add(i + 1, dye);
			return;
		}

		// Lore of zero or one line gets the line at the top.
		if (lore.size() <= 1) {
			lore.addFirst(dye);
			return;
		}

		// Without a blank line, goes in its own paragraph above the last line.
		lore.add(lore.size() - 1, Component.empty());
		lore.add(lore.size() - 1, dye);
	}

	// The rune goes below the enchant block, else below the stat block, else at the top.
	static void insertRune(ItemStack stack, List<Component> lore, Component rune) {
		// For example, in [enchant, blank, rarity], end is 1, so the rune goes in at 2. A blank is
		// then added before the rarity, giving [enchant, blank, rune, blank, rarity]. A block that
		// runs to the end of the lore gets a blank and then the rune appended.
		int end = runeBlockEnd(stack, lore);
		if (end < 0) {
			lore.addFirst(rune);
			if (lore.size() > 1 && !blank(lore.get(1))) lore.add(1, Component.empty());
			return;
		}

		if (end >= lore.size()) {
			lore.add(Component.empty());
			lore.add(rune);
		} else {
			lore.add(end + 1, rune);
			if (end + 2 < lore.size() && !blank(lore.get(end + 2))) lore.add(end + 2, Component.empty());
		}
	}

	// The exclusive end index of the block the rune joins, or -1.
	private static int runeBlockEnd(ItemStack stack, List<Component> lore) {
		// The first enchant line wins, and its block ends at the next blank line or at the lore's
		// end.
		for (int i = 0; i < lore.size(); i++) {
			if (!EnchantManager.isEnchantLine(stack, plain(lore.get(i)))) continue;

			int end = i;
			while (end < lore.size() && !blank(lore.get(end))) end++;
			return end;
		}

		for (int i = 0; i < lore.size(); i++) {
			var stat = plain(lore.get(i));
			// A line opens the stat block if it is gray and stat-shaped, or if it starts with
			// "Gemstones:".
			if (!(STAT.matcher(stat).matches()
					&& firstColor(lore.get(i)) == GRAY)
					&& !stat.startsWith("Gemstones:")) continue;

			int end = i;
			while (end < lore.size() && !blank(lore.get(end))) end++;
			return end;
		}

		return -1;
	}

	/**
	 * Matches lines such as "Strength: +50" or "Crit Chance: +10%".
	 */
	private static final Pattern STAT = Pattern.compile("^[A-Z][A-Za-z' ]{1,30}?: [+-][\\d,.]+(?:%|x|s)?.*$");

	private static final Pattern UNTRUSTED_MENU = Pattern.compile(
			"^(?:You {2,}\\S.*|.*Auction.*|Confirm Purchase|Confirm Bid)$");

	/**
	 * Formatting codes are stripped and whitespace trimmed; a null result becomes "".
	 */
	private static String plain(Component line) {
		var string = ChatFormatting.stripFormatting(line.getString());
		return string == null ? "" : string.strip();
	}

	private static final int GRAY = 0xAAAAAA;

	/**
	 * RGB of the first non-empty segment, or -1 if that segment has no colour or there is no text
	 * at all.
	 */
	private static int firstColor(Component line) {
		var color = new int[] {-1};
		line.visit((style, string) -> {
			if (string.isEmpty()) return Optional.empty();
			color[0] = style.getColor() != null ? style.getColor().getValue() : -1;
			return Optional.of(true);
		}, Style.EMPTY);
		return color[0];
	}

	// The dye's colour: from its repo name, else its repo colour, else grey.
	static Style dyeStyle(String dyeId) {
		// The colour of the first coloured, non-blank part of the repo name. Without one, it falls
		// back to the static colour, then the first animated colour, then gray. skinLine and the
		// skin mark also call this with a skin id.
		TextColor color = null;

		var dye = NeuItemStacks.getItemStack(dyeId);
		var named = dye != null ? dye.get(DataComponents.CUSTOM_NAME) : null;
		if (named != null) {
			var colors = new TextColor[] {null};
			named.visit((style, string) -> {
				if (string.isBlank() || style.getColor() == null) return Optional.empty();
				colors[0] = style.getColor();
				return Optional.of(true);
			}, Style.EMPTY);
			color = colors[0];
		}

		if (color == null) {
			var solid = RepoDyeColors.STATIC_DYES.get(dyeId);
			var stops = RepoDyeColors.ANIMATED_DYES.get(dyeId);
			if (solid == null && stops != null && !stops.isEmpty()) {
				solid = stops.getFirst();
			}

			if (solid != null) {
				color = TextColor.fromRgb(solid & 0xFFFFFF);
			} else {
				color = TextColor.fromLegacyFormat(ChatFormatting.GRAY);
			}
		}
		return Style.EMPTY.withColor(color).withItalic(false);
	}

	/**
	 * The repo name wins, else the id without a leading "DYE_" prettified. A trailing " Dye" is
	 * cut, so "X Dye" gives "X" and dyeLine shows "X Dyed".
	 */
	static String dyeName(String dyeId) {
		var dye = NeuItemStacks.getItemStack(dyeId);
		var named = dye != null ? dye.get(DataComponents.CUSTOM_NAME) : null;
		var name = named != null ? ChatFormatting.stripFormatting(named.getString()).strip()
				: RepoRunes.pretty(dyeId.startsWith("DYE_") ? dyeId.substring(4) : dyeId);
		return name.endsWith(" Dye") ? name.substring(0, name.length() - 4) : name;
	}

	// A skin's repo name, falling back to its prettified id.
	public static Component skinLine(String skinId) {
		// Coloured through dyeStyle with the skin id.
		var skin = NeuItemStacks.getItemStack(skinId);
		var named = skin != null ? skin.get(DataComponents.CUSTOM_NAME) : null;
		var name = named != null ? ChatFormatting.stripFormatting(named.getString()).strip()
				: RepoRunes.pretty(skinId);
		return Component.literal(SKIN_MARK + " " + name).withStyle(dyeStyle(skinId));
	}

	public static Component dyeLine(String dyeId) {
		return Component.literal(DYE_MARK + dyeName(dyeId) + " Dyed")
				.withStyle(dyeStyle(dyeId));
	}

	/**
	 * The given list is treated as a whole tooltip, so its first element plays the item name.
	 */
	public static List<Component> larpedForTesting(ItemStack stack, List<Component> lore) {
		var tooltip = new ArrayList<>(lore);
		apply(stack, tooltip);
		return tooltip;
	}

	// Forces the repo index to be rebuilt on next use.
	public static void resetForTesting() {
		// Also drops nothing else: the old maps stay until index runs again.
		indexFor = -1;
	}
}
