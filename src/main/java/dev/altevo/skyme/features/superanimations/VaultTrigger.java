package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Experiment Vault trigger. A "You claimed the … rewards!" line for a tracked experiment opens a
 * window of {@link #AFTER_MILLIS}; the reward lines inside it are collected, and when it closes the
 * best reward is recorded and plays the vault scene.
 */
public final class VaultTrigger {

	/** The claim line that opens a window. */
	static final Pattern CLAIM = Pattern.compile("^You claimed the (?<type>\\S+) rewards!");

	/** A reward line, e.g. {@code +[Lvl 1] Name} or a bare {@code +Name}. */
	static final Pattern REWARD = Pattern.compile("^\\s*\\+(?:\\[Lvl \\d+] )?(?<reward>\\S.*)$");

	/** An Enchanting Exp reward, e.g. "1M Enchanting Exp". */
	private static final Pattern EXP = Pattern.compile(
			"^(?<amount>[\\d,.]+[kMB]?) (?:Enchanting )?Exp(?:erience)?$");

	/** A Superpairs clicks reward. */
	private static final Pattern CLICKS =
			Pattern.compile("^\\d+ Superpairs clicks?$");

	/** How long after a claim reward lines are still collected. */
	private static final long AFTER_MILLIS = 1000;

	/** Experiments whose claims open a window. */
	private static final Set<String> EXPERIMENTS = Set.of("Superpairs");

	/** Rewards collected in the open window. */
	private static final List<DropItem> REWARDS = new ArrayList<>();
	/** When the open window's claim arrived, or {@code -1} when none is open. */
	private static long claimAt = -1;
	/** The experiment the open window belongs to. */
	private static String type = "Superpairs";

	private VaultTrigger() {
	}

	/** Registers the chat listener and the timer. */
	public static void init() {
		// This returns true on every path, so reward lines are never hidden. A throwing handler is
		// only logged.
		ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
			if (!overlay && SkyblockState.skyblockFeaturesActive()) {
				try {
					onChat(message, System.currentTimeMillis());
				} catch (Exception exception) {
					SkyMe.LOGGER.error("[SkyMe] Experiment Vault trigger failed", exception);
				}
			}
			return true;
		});
		// Windows are closed by time on each client tick, so no further chat line is needed to
		// close one.
		ClientTickEvents.END_CLIENT_TICK.register(client -> tick(System.currentTimeMillis()));
	}

	/** Handles one chat line at time {@code now}. */
	static void onChat(Component message, long now) {
		// Only active in the "dynamic" mode.
		if (!"dynamic".equals(SkyblockState.mode())) {
			return;
		}
		String plain = ChatFormatting.stripFormatting(message.getString());

		Matcher claim = CLAIM.matcher(plain.strip());
		// find() with the start anchor lets text follow "rewards!".
		if (claim.find()) {
			// A new claim closes whatever window is still open.
			if (claimAt >= 0) {
				finish();
			}
			// A claim for an untracked experiment still closes the old window, but it opens none.
			if (!EXPERIMENTS.contains(claim.group("type"))) {
				return;
			}
			claimAt = now;
			type = claim.group("type");
			return;
		}
		// The limit is inclusive here (> AFTER_MILLIS), while tick closes at >=, so a line at
		// exactly 1000 ms still counts if it arrives first.
		if (claimAt < 0 || now - claimAt > AFTER_MILLIS) {
			return;
		}

		Matcher reward = REWARD.matcher(plain);
		// Lines containing a colon are never rewards, even when they start with "+".
		if (!reward.matches() || plain.contains(":")) {
			return;
		}
		// A window keeps at most 40 rewards. Later ones are dropped.
		if (REWARDS.size() < 40) {
			REWARDS.add(reward(message, reward.group("reward").strip()));
		}
	}

	/** The {@link DropItem} for one reward line. */
	static DropItem reward(Component line, String name) {
		int color = Drops.legacyColor(MiscText.chatMessage(line), 0xFFFFFF);

		Matcher exp = EXP.matcher(name);
		if (exp.matches()) {
			// Exp rewards carry price 0. "500 Exp" is shown as "500 Enchanting Exp".
			return new DropItem(exp.group("amount") + " Enchanting Exp", 0x00AAAA,
					new ItemStack(Items.EXPERIENCE_BOTTLE), 0);
		}

		int lvl = line.getString().contains("[Lvl ") ? 1 : 0;
		CopyBigDrops.Drop probe = new CopyBigDrops.Drop(name, name, 1, false);
		List<String> candidates = new ArrayList<>();
		String rarity = "COMMON";
		if (lvl > 0) {
			// A levelled reward is priced as its level-1 form, with the rarity taken from the line colour.
			rarity = switch (color) {
				case 0x55FF55 -> "UNCOMMON";
				case 0x5555FF -> "RARE";
				case 0xAA00AA -> "EPIC";
				case 0xFFAA00 -> "LEGENDARY";
				case 0xFF55FF -> "MYTHIC";
				default -> "COMMON";
			};
			candidates.add("LVL_1_" + rarity + "_" + name.toUpperCase(Locale.ROOT).replace(' ', '_'));
		} else {
			candidates.addAll(CopyBigDrops.candidateIds(line, probe));
		}

		// The first candidate with a known price wins; otherwise the first candidate at no price.
		String id = candidates.isEmpty() ? Drops.idOf(name) : candidates.getFirst();
		double price = 0;
		for (String cand : candidates) {
			double p = Drops.price(cand);
			if (p > 0) {
				id = cand;
				price = p;
				break;
			}
		}

		ItemStack stack;
		if (id.startsWith("ENCHANTMENT_")) {
			stack = new ItemStack(Items.ENCHANTED_BOOK);
			stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
		} else {
			int quality = List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC").indexOf(rarity);
			// The quality is the rarity's index 0..5, so LEGENDARY gives "GOLDEN_DRAGON;4".
			stack = Drops.stack(lvl > 0 ? name.toUpperCase(Locale.ROOT).replace(' ', '_') + ";" + quality : id, name);
		}

		return new DropItem(lvl > 0 ? "[Lvl 1] " + name : name, color, stack, price);
	}

	/** Closes the open window once {@link #AFTER_MILLIS} have passed since its claim. */
	static void tick(long now) {
		if (claimAt >= 0 && now - claimAt >= AFTER_MILLIS) {
			finish();
		}
	}

	/**
	 * Closes the window and plays its best reward: the highest price, ties broken by {@link #kind}.
	 */
	private static void finish() {
		claimAt = -1;
		DropItem best = null;
		for (DropItem reward : REWARDS) {
			if (best == null || reward.price() > best.price()
					|| (reward.price() == best.price() && kind(reward) > kind(best))) {
				best = reward;
			}
		}
		REWARDS.clear();
		if (best == null) {
			return;
		}

		onClaim(type, best);
	}

	/** Tie-break rank: clicks {@code 0}, Exp {@code 1}, anything else {@code 2}. */
	private static int kind(DropItem item) {
		if (CLICKS.matcher(item.name()).matches()) {
			return 0;
		}
		return item.name().endsWith(" Exp") ? 1 : 2;
	}

	/** Records the claim's best reward and plays the vault scene. */
	static void onClaim(String experiment, DropItem item) {
		SuperAnimationsConfig config = SkyMeConfigManager.get().superAnimations;
		// The floor is at least 1 coin, so a zero-price reward is always a bust, even when
		// minDropValue is 0.
		boolean win = item.price() >= Math.max(1L, config.minDropValue.coins);
		Ledger.record("vault", win, item.name(), item.price());
		if (!config.enabled || !config.vault.enabled) {
			return;
		}
		if (!win && config.vault.playOn == SuperAnimationsConfig.PlayOn.WINS_ONLY) {
			return;
		}
		SuperAnimations.play(new ExperimentVault(experiment, item, win ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST), false);
	}

	/** Close the window by hand and evaluate now. */
	public static void flushForTesting() {
		if (claimAt >= 0) {
			// Ticking at exactly claimAt + AFTER_MILLIS meets tick's >= test and closes the
			// window.
			tick(claimAt + AFTER_MILLIS);
		}
	}

	/** Drop the live state. */
	public static void resetForTesting() {
		REWARDS.clear();
		claimAt = -1;
	}
}
