package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.item.ItemUtils;

import java.time.DayOfWeek;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Scatha farming assistant: worm spawn and kill counters, cooldown and Tunnel Vision tracking,
 * pet drop handling and the daily farming streak. All state is client-side.
 */
public final class ScathaFarming {

	// Chat messages: stew eaten, Stoneworm charm, pickaxe ability cooldown; and the lore
	// cooldown line of a pickaxe ability.
	private static final Pattern STEW_EATEN = Pattern.compile("^EW! You ate an? (?<stew>.+?)\\.");
	private static final Pattern STONEWORM_CHARM =
			Pattern.compile("^CHARM! You charmed the Stoneworm and received \\d+ Stoneworm Shards?!$");
	private static final Pattern ABILITY_COOLDOWN = Pattern.compile(
			"^Your pickaxe ability is on cooldown for (?<seconds>\\d+)s\\.?$", Pattern.CASE_INSENSITIVE);
	private static final Pattern LORE_COOLDOWN = Pattern.compile("^Cooldown: (?<seconds>\\d+)s$");

	// Tab list stats: Magic Find and Pet Luck.
	private static final Pattern TAB_MAGIC_FIND = Pattern.compile("Magic Find: \u272F?(?<value>[\\d,.]+)");
	private static final Pattern TAB_PET_LUCK = Pattern.compile("Pet Luck: \u2663?(?<value>[\\d,.]+)");

	static final List<String> STEWS = List.of("Gemstone Goulash", "Effervescent Bouillon", "Dusty Bisque");

	// The Tunnel Vision buff lasts 30 s.
	static final long TUNNEL_VISION_EFFECT = 30_000L;

	static final class Counts {
		int stoneworms;
		int scathas;
		int brans;
		// consecutive spawns of the same worm: positive for Scathas, negative for Stoneworms
		int spawnStreak;

		void reset() { this.stoneworms = 0; this.scathas = 0; this.brans = 0; this.spawnStreak = 0; }
	}

	// lobby = since the current level was entered; session = since the game started.
	static final Counts LOBBY = new Counts();
	static final Counts SESSION = new Counts();

	private static @Nullable ClientLevel lobby = null; // client-level identity for lobby-switch detection
	static long joinedAt = -1L;                       // when the current lobby was entered
	static boolean overlayUp = false;                  // the overlay; resets on a lobby switch
	private static boolean firstChTick = true;        // one-time messages when CH is first joined

	// The 30 s spawn cooldown: forced from a pre-spawn, otherwise started by an own spawn.
	static long cooldownStart = -1L;
	private static boolean cooldownRunning = false;
	// Wall-clock time the cooldown most recently expired.
	static long lastCooldownEnd = -1L;
	static long lastSpawnAt = -1L;                     // the previous own spawn, for the spawn timer message
	static long lastScathaKillAt = -1L;                // last Scatha kill, paired with Block Bran gains and pet drops

	// Tunnel Vision: start of the 30 s buff, end of its cooldown (from the pickaxe lore or the
	// server's cooldown reply) and when the ready alert is due.
	static long tunnelVisionStart = -1L;
	static long tunnelVisionCooldownEnd = -1L;
	private static long tunnelVisionReadyAt = -1L;
	private static boolean tunnelVisionWasted = false;

	// Crouch tracking for the kill achievements.
	private static long crouchStart = -1L;
	private static boolean crouching = false;

	private static int achievementTicks = 0;          // lobby-time achievement cadence
	private static int lastBrans = -1;                // inventory Block Bran count, for delta detection
	private static long pendingBranAt = -1L;          // a delta arrived — check for a Scatha kill around it
	// A pet drop waits briefly for the Scatha kill it belongs to.
	private static ScathaPets.@Nullable Drop pendingPet = null;
	private static long pendingPetAt = -1L;

	static long statsMenuUntil = -1L;

	private ScathaFarming() {}

	// Config lives in MiningUtil's config (scatha section).
	public static ScathaConfig config() {
		return MiningUtil.config().scatha;
	}

	public static void init() {
		ScathaStorage.init();
		WormTracker.init();
		WormTracker.listen(new WormTracker.Listener() {
			@Override public void preSpawn(long now) { onPreSpawn(now); }
			@Override public void spawn(WormTracker.Worm w, long now) { onSpawn(w, now); }
			@Override public void hit(WormTracker.Worm w, net.minecraft.world.item.ItemStack t, long now) {
				ScathaAchievements.onHit(w, t);
			}
			@Override public void kill(WormTracker.Worm w, boolean byPlayer, long now) {
				onKill(w, byPlayer, now);
			}
			@Override public void despawn(WormTracker.Worm w, long now) {
				ScathaAchievements.unlock(ScathaAchievements.Achievement.WORM_DESPAWN);
			}
		});
		ClientTickEvents.END_CLIENT_TICK.register((Minecraft mc) ->
				safe("tick", () -> tick(mc, System.currentTimeMillis())));
		ClientReceiveMessageEvents.ALLOW_GAME.register((Component text, boolean overlay) -> {
			// Action-bar messages are skipped.
			if (!overlay) safe("chat", () -> onChat(text, System.currentTimeMillis()));
			return true; // listener only; messages are never cancelled here
		});

		ScathaChat.init();
		ScathaDetectors.init();
		ScathaMenus.init();
		ScathaCommands.init();
		HudManager.register(ScathaHud.INSTANCE);
		ScathaRotation.init();
		ScathaPopup.init();
	}

	static void safe(String what, Runnable task) {
		// Logging the exception keeps one failing handler from breaking the event loop. Errors
		// still propagate.
		try { task.run(); } catch (Exception e) { SkyMe.LOGGER.error("[SkyMe] Scatha farming ({}) failed", what, e); }
	}

	// Resets the daily counters when the date has changed; not marked dirty here.
	static ScathaStorage.ProfileData profile() {
		ScathaStorage.ProfileData data = ScathaStorage.profile();
		// The ISO date string doubles as the key for the daily counters.
		String today = java.time.LocalDate.now().toString();
		if (!today.equals(data.today)) {
			data.today = today;
			data.todayStoneworms = 0;
			data.todayScathas = 0;
			data.todaySpawnStreak = 0;
			data.todayBlockBrans = 0;
		}
		return data;
	}

	// In Crystal Hollows the overlay shows after a farming event in this lobby, or always
	// with showImmediately.
	static boolean overlayVisible() {
		return MiningUtil.isInCrystalHollows() && (overlayUp || config().showImmediately);
	}

	static void tick(Minecraft mc, long now) {
		// The level is compared by reference, so any new ClientLevel instance counts as a new
		// lobby. Session counts and Tunnel Vision times are kept across the switch.
		if (mc.level != lobby) {
			lobby = mc.level;
			LOBBY.reset();
			overlayUp = false;
			firstChTick = true;
			joinedAt = now;
			cooldownStart = -1L;
			cooldownRunning = false;
			lastSpawnAt = -1L;
			lastBrans = -1;
			pendingBranAt = -1L;
		}
		// The timeout check runs before the Crystal Hollows check, so a held drop is still
		// recorded after leaving.
		if (pendingPet != null && now - pendingPetAt >= 2000L) {
			ScathaPets.Drop drop = pendingPet;
			pendingPet = null;
			onPet(drop, now); // no matching worm kill arrived; still record + alert
		}

		// Tunnel Vision times run out even outside Crystal Hollows, but the ready alert is played
		// only inside it.
		tickTunnelVision(now);

		LocalPlayer player = mc.player;
		if (player == null || !MiningUtil.isInCrystalHollows()) return;

		// firstChTick is set again on every lobby switch, so these messages repeat once per lobby.
		if (firstChTick && mc.gui.screen() == null) { // only once no screen is open
			firstChTick = false;
			onFirstChTick();
		}

		// Remember when crouching started so a kill can be attributed.
		boolean crouch = player.isCrouching();
		if (crouch && !crouching) crouchStart = now;
		crouching = crouch;

		// Every ~30 s of lobby time (20 tps).
		if (++achievementTicks % (20 * 30) == 0) {
			ScathaAchievements.onLobbyTime(now - joinedAt);
		}

		tickCooldown(now);
		tickBlockBrans(player, now);
	}

	private static void onFirstChTick() {
		ScathaStorage.ProfileData data = profile();
		if (config().bestiaryReminder && data.stonewormKills == 0 && data.scathaKills == 0) {
			SkyMe.message(Component.translatable("skyme.mining.scatha.chat.bestiaryReminder")
					.withStyle((Style s) -> s.withColor(ChatFormatting.YELLOW)
							.withClickEvent(CommandLinks.click("/be Stoneworm"))));
		}
		// Breaks the daily streak if a day was missed.
		updateFarmingStreak(false);
		if (config().muteCrystalHollows) {
			SkyMe.message(Component.translatable("skyme.mining.scatha.chat.muted")
					.withStyle(ChatFormatting.GRAY));
		}
	}

	// Plays the cooldown-end alert once 30 s have passed since the cooldown started.
	private static void tickCooldown(long now) {
		if (cooldownStart < 0L) { cooldownRunning = false; return; }
		if (now - cooldownStart < WormTracker.SPAWN_COOLDOWN) { cooldownRunning = true; return; }
		// The end alert plays only if a tick saw this cooldown still running. A start time already
		// more than 30 s old when first checked is cleared silently.
		if (cooldownRunning) {
			lastCooldownEnd = now;
			ScathaAlerts.play(ScathaAlerts.Alert.COOLDOWN_END, null);
		}
		cooldownRunning = false;
		cooldownStart = -1L;
	}

	// Starts the 30 s cooldown; without force a running cooldown is kept.
	static void startCooldown(boolean force, long at) {
		if (!force && cooldownStart >= 0L) return;
		cooldownStart = at;
	}

	static long cooldownLeft(long now) {
		// A cooldown started 12 s ago leaves 18000 ms.
		return cooldownStart < 0L ? 0L : Math.max(0L, WormTracker.SPAWN_COOLDOWN - (now - cooldownStart));
	}

	// Plays the Tunnel Vision ready alert and clears the expired buff and cooldown times.
	private static void tickTunnelVision(long now) {
		if (tunnelVisionReadyAt >= 0L && now >= tunnelVisionReadyAt) {
			if (cooldownLeft(now) > 0L) {
				// While the spawn cooldown runs, postpone the alert to 2 s after it ends.
				tunnelVisionReadyAt = cooldownStart + WormTracker.SPAWN_COOLDOWN + 2000L;
			} else {
				tunnelVisionReadyAt = -1L;
				if (MiningUtil.isInCrystalHollows()) {
					ScathaAlerts.play(ScathaAlerts.Alert.TUNNEL_VISION_READY, null);
				}
			}
		}
		if (tunnelVisionStart >= 0L && now - tunnelVisionStart >= TUNNEL_VISION_EFFECT) {
			tunnelVisionStart = -1L;
		}
		if (tunnelVisionCooldownEnd >= 0L && now >= tunnelVisionCooldownEnd) {
			tunnelVisionCooldownEnd = -1L;
		}
	}

	// Counts a Block Bran drop when the inventory count rises within 2 s of a Scatha kill.
	private static void tickBlockBrans(LocalPlayer player, long now) {
		int count = 0;
		List<ItemStack> items = player.getInventory().getNonEquipmentItems();
		for (int i = 0; i < items.size(); i++) {
			if (i == 8) continue; // slot 8 is not counted
			ItemStack stack = items.get(i);
			if (!stack.isEmpty() && "DWARVEN_OS_BLOCK_BRAN".equals(ItemUtils.getItemId(stack))) count += stack.getCount();
		}
		// After a lobby switch lastBrans is -1, so the first count is only a baseline and brans
		// already held are not counted as a drop. A falling count only lowers the baseline.
		if (lastBrans >= 0 && count > lastBrans) pendingBranAt = now;
		lastBrans = count;
		if (pendingBranAt < 0L) return;
		if (now - pendingBranAt >= 2000L) { pendingBranAt = -1L; return; }
		// The rise and the Scatha kill may come in either order, as long as they are less than 2 s
		// apart while the rise is pending.
		if (lastScathaKillAt >= 0L && now - lastScathaKillAt < 2000L) {
			pendingBranAt = -1L;
			ScathaStorage.ProfileData data = profile();
			data.blockBrans++;
			data.todayBlockBrans++;
			LOBBY.brans++;
			SESSION.brans++;
			ScathaStorage.markDirty();
		}
	}

	static void onPreSpawn(long now) {
		// A pre-spawn always restarts the cooldown.
		startCooldown(true, now);
		overlayUp = true;
		ScathaAlerts.play(ScathaAlerts.Alert.PRE_SPAWN, null);
		// A wasted Tunnel Vision that is still active got a worm after all.
		if (tunnelVisionWasted && tunnelVisionStart >= 0L) {
			ScathaAchievements.unlock(ScathaAchievements.Achievement.VISION_RECOVERED);
		}
	}

	static void onSpawn(WormTracker.Worm worm, long now) {
		overlayUp = true;
		if (!worm.bySelf) return; // other players' worms — never counted or alerted
		ScathaStorage.ProfileData data = profile();
		if (worm.scatha) {
			ScathaAlerts.play(ScathaAlerts.Alert.SCATHA_SPAWN, null);
			// A Scatha after any run of Stoneworms drops the negative streak to 0 before counting,
			// so -3 becomes 1, and a Stoneworm after 2 Scathas gives -1. The lobby, session and
			// daily streaks all follow this rule.
			LOBBY.spawnStreak = Math.max(0, LOBBY.spawnStreak) + 1;
			SESSION.spawnStreak = Math.max(0, SESSION.spawnStreak) + 1;
			data.todaySpawnStreak = Math.max(0, data.todaySpawnStreak) + 1;
		} else {
			ScathaAlerts.play(ScathaAlerts.Alert.STONEWORM_SPAWN, null);
			LOBBY.spawnStreak = Math.min(0, LOBBY.spawnStreak) - 1;
			SESSION.spawnStreak = Math.min(0, SESSION.spawnStreak) - 1;
			data.todaySpawnStreak = Math.min(0, data.todaySpawnStreak) - 1;
		}
		if (lastSpawnAt >= 0L && config().spawnTimerMessage) {
			long seconds = (now - lastSpawnAt) / 1000L;
			Component since;
			if (seconds < 60L) {
				since = Component.translatable("skyme.mining.scatha.chat.seconds", seconds);
			} else {
				since = Component.translatable("skyme.mining.scatha.chat.minutes",
						String.format(java.util.Locale.ROOT, "%.1f", Math.floor(seconds / 6.0) / 10.0));
			}
			SkyMe.message(Component.translatable("skyme.mining.scatha.chat.spawnTimer", since).withStyle(ChatFormatting.GRAY));
		}
		ScathaStorage.markDirty();
		ScathaAchievements.onSpawn(worm, now);
		lastSpawnAt = now;
		// After a pre-spawn this keeps the pre-spawn start time.
		startCooldown(false, now); // own spawn — starts the timer unless a pre-spawn already did
	}

	static void onKill(WormTracker.Worm worm, boolean byPlayer, long now) {
		overlayUp = true;
		readTabStats(); // refresh Magic Find and Pet Luck from the tab list
		ScathaStorage.ProfileData data = profile();
		if (worm.scatha) {
			data.scathaKills++;
			data.todayScathas++;
			LOBBY.scathas++;
			SESSION.scathas++;
			lastScathaKillAt = now;
			updateFarmingStreak(true);
		} else {
			data.stonewormKills++;
			data.todayStoneworms++;
			LOBBY.stoneworms++;
			SESSION.stoneworms++;
		}
		ScathaStorage.markDirty();
		LocalPlayer player = Minecraft.getInstance().player;
		// The crouch flag requires crouching at the kill with the crouch begun no later than the
		// worm's spawn. Crouching again after the spawn moves crouchStart and clears it. The next
		// flag is true when the player's Y is at or above the worm tag's Y.
		ScathaAchievements.onKill(worm, byPlayer,
				player != null && player.isCrouching() && crouchStart >= 0L && worm.spawnedAt >= crouchStart,
				player != null && player.getY() - worm.tag().getY() >= 0.0, now);
		// A held pet is matched only to a Scatha kill, never to a Stoneworm.
		if (worm.scatha && pendingPet != null) {
			// The pet message arrived before the kill.
			ScathaPets.Drop drop = pendingPet;
			pendingPet = null;
			onPet(drop, now);
		}
	}

	static void onChat(Component text, long now) {
		if (!MiningUtil.isInCrystalHollows()) return;
		String plain = ChatFormatting.stripFormatting(text.getString()).strip();

		ScathaPets.Drop pet = ScathaPets.petDrop(text);
		if (pet != null) {
			// A pet message less than 2 s after a Scatha kill is counted at once. Otherwise it is
			// held until the next Scatha kill, or for at most 2 s.
			if (lastScathaKillAt >= 0L && now - lastScathaKillAt < 2000L) onPet(pet, now);
			else {
				pendingPet = pet;
				pendingPetAt = now;
			}
			return;
		}
		Matcher stew = STEW_EATEN.matcher(plain);
		if (stew.find()) {
			String name = stew.group("stew");
			for (String known : STEWS) {
				if (known.equalsIgnoreCase(name)) {
					// The total is read before the add so the message shows the change. No message
					// appears when the total did not change.
					float beforeTotal = stewMagicFind(profile());
					profile().stews.add(known);
					ScathaStorage.markDirty();
					valueUpdated("stews", beforeTotal, stewMagicFind(profile()));
				}
			}
			return;
		}
		if (STONEWORM_CHARM.matcher(plain).matches()) {
			ScathaAchievements.unlock(ScathaAchievements.Achievement.STONEWORM_CHARM);
			return;
		}
		if (plain.equals("Your Nothing-in-a-Bottle transformed into a Scatha-in-a-Bottle!")) {
			ScathaAchievements.unlock(ScathaAchievements.Achievement.SCATHA_BOTTLED);
			return;
		}
		onTunnelVisionChat(plain, now);
	}

	// Tunnel Vision from chat: on use the cooldown end comes from the held pickaxe's lore; a use
	// within 15 s of the spawn cooldown start counts as wasted. The ready message and the
	// server's cooldown reply correct the tracked times.
	static void onTunnelVisionChat(String plain, long now) {
		if (plain.equalsIgnoreCase("You used your Tunnel Vision Pickaxe Ability!")) {
			LocalPlayer player = Minecraft.getInstance().player;
			int cooldown = player == null ? -1 : tunnelVisionCooldown(player.getMainHandItem());
			// Without a cooldown line in the lore, no end is tracked and no ready alert is set.
			if (cooldown >= 0) {
				tunnelVisionCooldownEnd = now + cooldown * 1000L;
				tunnelVisionReadyAt = tunnelVisionCooldownEnd;
			}
			tunnelVisionWasted = false;
			tunnelVisionStart = now;
			if (cooldownStart >= 0L) {
				long since = now - cooldownStart;
				// The waste check needs a tracked spawn cooldown: a use 8 s after its start is
				// wasted and unlocks the achievement, while 12 s is wasted only.
				if (since < 15000L) { // used within 15 s of the cooldown start
					tunnelVisionWasted = true;
					if (since < 10000L) {
						ScathaAchievements.unlock(ScathaAchievements.Achievement.VISION_WASTED); // within 10 s
					}
				}
			}
		} else if (plain.equalsIgnoreCase("Tunnel Vision is now available!")) {
			// Ignored while the buff is still running.
			if (tunnelVisionCooldownEnd >= 0L && now - tunnelVisionStart >= TUNNEL_VISION_EFFECT) {
				tunnelVisionReadyAt = now;
				tunnelVisionCooldownEnd = -1L;
				tunnelVisionWasted = false;
				tunnelVisionStart = -1L;
			}
		} else {
			// The server's cooldown reply replaces the tracked end when it differs by 2 s or more.
			Matcher m = ABILITY_COOLDOWN.matcher(plain);
			if (!m.matches()) return;
			long end = now + Integer.parseInt(m.group("seconds")) * 1000L;
			// A tracked end of 100000 with a reply giving 101500 is kept; a reply giving 102500
			// replaces it.
			if (tunnelVisionCooldownEnd < 0L || Math.abs(tunnelVisionCooldownEnd - end) >= 2000L) {
				tunnelVisionCooldownEnd = end;
				tunnelVisionReadyAt = end;
			}
		}
	}

	// The "Cooldown: Xs" lore line under the Tunnel Vision ability, in seconds; -1 if missing.
	static int tunnelVisionCooldown(net.minecraft.world.item.ItemStack item) {
		boolean inTunnelVision = false;
		for (String line : MiscItems.cleanLore(item)) {
			String t = line.strip();
			// Each "Ability: " line opens a section. Only a Cooldown line inside the Tunnel Vision
			// section is read, and the next ability header closes it.
			if (t.startsWith("Ability: ")) { inTunnelVision = t.startsWith("Ability: Tunnel Vision"); continue; }
			if (!inTunnelVision) continue;
			Matcher m = LORE_COOLDOWN.matcher(t);
			if (m.matches()) return Integer.parseInt(m.group("seconds"));
		}
		return -1;
	}

	static void onPet(ScathaPets.Drop drop, long now) {
		ScathaStorage.ProfileData data = profile();
		Integer lastPetAt = data.scathaKillsAtLastPet;
		if (drop.rarity() != null) {
			switch (drop.rarity()) {
				case RARE -> data.rarePets++;
				case EPIC -> data.epicPets++;
				case LEGENDARY -> data.legendaryPets++;
			}
		}
		// Checked before the baseline is reset below.
		boolean backToBack = lastPetAt != null && data.scathaKills == lastPetAt + 1;
		if (config().dryStreakMessage) {
			// Kills since the last pet, not counting this one: a pet at 40 kills and 45 kills now
			// give 4. Without a baseline the count starts from 0. A negative value prints nothing.
			int drySpawns = data.scathaKills - 1 - (lastPetAt == null ? 0 : lastPetAt);
			if (drySpawns > 0) {
				MutableComponent msg = Component.translatable("skyme.mining.scatha.chat.dryStreak",
						Component.literal(String.valueOf(drySpawns)).withStyle(ChatFormatting.RED));
				// The tracked kills may be incomplete: the dry streak is then a lower bound.
				if (data.dryStreakUnsure) msg.append(Component.translatable("skyme.mining.scatha.chat.dryStreakUnsure"));
				SkyMe.message(msg.withStyle(ChatFormatting.YELLOW));
			} else if (drySpawns == 0) {
				SkyMe.message(Component.translatable("skyme.mining.scatha.chat.backToBack").withStyle(ChatFormatting.GOLD));
			}
		}
		// The next dry streak counts from this kill.
		data.scathaKillsAtLastPet = data.scathaKills;
		data.dryStreakUnsure = false;
		ScathaStorage.markDirty();
		ScathaAchievements.onPet(data, backToBack);
		MutableComponent quality = drop.rarity() == null ? Component.literal("?")
				: Component.literal(drop.rarity().label.toUpperCase(java.util.Locale.ROOT)).withStyle(drop.rarity().color);
		ScathaAlerts.play(ScathaAlerts.Alert.PET_DROP, quality);
		// Unknown rarity: gold.
		int rgb = drop.rarity() == null ? 0xFFAA00 : drop.rarity().rgb;
		LocalPlayer player = Minecraft.getInstance().player;
		if (config().petDropFirework && player != null) {
			net.minecraft.world.phys.Vec3 eye = player.getEyePosition().add(player.getForward());
			player.level().createFireworks(eye.x, eye.y, eye.z, 0.0, 0.0, 0.0, List.of(new net.minecraft.world.item.component.FireworkExplosion(
					net.minecraft.world.item.component.FireworkExplosion.Shape.SMALL_BALL,
					it.unimi.dsi.fastutil.ints.IntList.of(rgb), it.unimi.dsi.fastutil.ints.IntList.of(),
					false, true)));
		}
		if (config().petDropPopup) {
			ScathaPopup.show(drop.rarity());
		}
		if (config().petDropScreenshot) {
			// Taken a little later through the scheduler.
			Minecraft mc = Minecraft.getInstance();
			Scheduler.schedule(() -> net.minecraft.client.Screenshot.grab(mc.gameDirectory, "SkyMe_Scatha_Pet_"
					+ net.minecraft.util.Util.getFilenameFormattedDateTime() + ".png",
					mc.gameRenderer.mainRenderTarget(), 1, SkyMe::message), 10);
		}
	}

	// Daily farming streak by local date. With farmed=false it only breaks a streak whose last
	// farmed day is before yesterday; with farmed=true it counts today once.
	static void updateFarmingStreak(boolean farmed) {
		ScathaStorage.ProfileData data = profile();
		java.time.LocalDate today = java.time.LocalDate.now();
		String todayKey = today.toString();
		String yesterdayKey = today.minusDays(1).toString();
		String last = data.lastFarmedDay;
		if (!farmed) {
			// Without a last farmed day there is nothing to break. Dates are compared as LocalDate
			// ISO strings in the local time zone.
			if (last != null && !todayKey.equals(last) && !yesterdayKey.equals(last)
					&& data.farmingStreak != 0) {
				data.farmingStreak = 0;
				ScathaStorage.markDirty();
				if (config().dailyStreakMessages) {
					SkyMe.message(Component.translatable("skyme.mining.scatha.chat.streakBroken").withStyle(ChatFormatting.RED));
				}
			}
			return;
		}
		// Later kills on the same day leave the streak and the messages alone.
		if (todayKey.equals(last)) return; // already farmed today
		// A restart means a nonzero streak whose last farmed day is not yesterday. A streak of 0
		// starts as a plain day 1. A streak of 5 last farmed three days ago drops to 1 with the
		// restart message.
		boolean restarted = !(yesterdayKey.equals(last) || data.farmingStreak == 0);
		data.farmingStreak = yesterdayKey.equals(last) ? data.farmingStreak + 1 : 1;
		boolean newBest = data.farmingStreak > data.farmingStreakBest;
		if (newBest) data.farmingStreakBest = data.farmingStreak;
		data.lastFarmedDay = todayKey;
		ScathaStorage.markDirty();
		if (config().dailyStreakMessages) {
			if (restarted) {
				SkyMe.message(Component.translatable("skyme.mining.scatha.chat.streakRestarted").withStyle(ChatFormatting.RED));
			} else {
				MutableComponent days = Component.translatable(data.farmingStreak == 1
						? "skyme.mining.scatha.chat.day" : "skyme.mining.scatha.chat.days",
						data.farmingStreak).withStyle(ChatFormatting.GREEN);
				if (newBest) days.append(Component.translatable("skyme.mining.scatha.chat.newBest").withStyle(ChatFormatting.GOLD));
				SkyMe.message(Component.translatable("skyme.mining.scatha.chat.streak", days).withStyle(ChatFormatting.YELLOW));
			}
		}
		DayOfWeek day = today.getDayOfWeek();
		ScathaAchievements.onFarmingStreak(data.farmingStreak, day);
	}

	// Reads Magic Find and Pet Luck from the tab list; the first match of each is used.
	static void readTabStats() {
		Float mf = null;
		Float pl = null;
		for (String line : MiningUtil.tabListStrings()) {
			if (mf == null) mf = parseNumber(TAB_MAGIC_FIND.matcher(line));
			if (pl == null) pl = parseNumber(TAB_PET_LUCK.matcher(line));
		}
		ScathaStorage.ProfileData data = profile();
		// Only increases are saved.
		if (mf != null && mf > (data.magicFind == null ? 0f : data.magicFind)) {
			valueUpdated("magicFind", data.magicFind == null ? -1f : data.magicFind, mf);
			data.magicFind = mf;
			ScathaStorage.markDirty();
		}
		if (pl != null && pl > (data.petLuck == null ? 0f : data.petLuck)) {
			valueUpdated("petLuck", data.petLuck == null ? -1f : data.petLuck, pl);
			data.petLuck = pl;
			ScathaStorage.markDirty();
		}
	}

	static @Nullable Float parseNumber(Matcher m) {
		if (!m.find()) return null;
		try {
			// Commas are thousands separators, so "1,234.5" gives 1234.5. A text the regex accepts
			// but Float rejects, such as "1.2.3", gives null.
			return Float.parseFloat(m.group("value").replace(",", ""));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Each stew adds 1 Magic Find and each attribute level (clamped to 1..10) adds 0.5.
	static float stewMagicFind(ScathaStorage.ProfileData data) {
		return data.stews.size();
	}

	static float attributeMagicFind(ScathaStorage.ProfileData data) {
		float total = 0.0f;
		for (int level : data.attributes.values()) {
			// Levels 3 and 12 give 1.5 + 5 = 6.5; level 0 counts as 1 and gives 0.5.
			total += 0.5f * Math.clamp(level, 1, 10);
		}
		return total;
	}

	// Sum of the known Magic Find sources; -1 when none is known.
	static float totalMagicFind(ScathaStorage.ProfileData data) {
		float total = -1.0f;
		if (data.magicFind != null) total = data.magicFind;
		// The max turns the -1 "unknown" marker into 0 before adding. No tab value, bestiary 5 and
		// two stews give 7.
		if (data.bestiaryMagicFind != null) total = Math.max(0.0f, total) + data.bestiaryMagicFind;
		if (!data.attributes.isEmpty()) total = Math.max(0.0f, total) + attributeMagicFind(data);
		if (!data.stews.isEmpty()) total = Math.max(0.0f, total) + stewMagicFind(data);
		return total;
	}

	static float effectiveMagicFind(ScathaStorage.ProfileData data) {
		float total = totalMagicFind(data);
		// The result is -1 when either the Magic Find total or Pet Luck is unknown.
		return total < 0.0f || data.petLuck == null ? -1.0f : total + data.petLuck;
	}

	static void valueUpdated(String stat, float before, float after) {
		if (!config().valueUpdatedMessages || before == after) return;
		Component old = Component.literal(before < 0.0f ? "?" : format(before)).withStyle(ChatFormatting.GRAY);
		Component now = Component.literal(format(after)).withStyle(ChatFormatting.GREEN);
		SkyMe.message(Component.translatable("skyme.mining.scatha.chat.saved." + stat, old, now).withStyle(ChatFormatting.GRAY));
	}

	static String format(float value) {
		// Whole values print without a decimal point: 12.0 shows as "12" and 12.4 as "12.4".
		return value == Math.rint(value) ? String.valueOf((int) value) : String.format(java.util.Locale.ROOT, "%.1f", value);
	}

	// A PET item on the head whose petInfo names SCATHA.
	static boolean wearsScathaHelmet(LocalPlayer player) {
		ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
		return "PET".equals(ItemUtils.getItemId(head))
				&& ItemUtils.getCustomData(head).getStringOr("petInfo", "").contains("\"type\":\"SCATHA\"");
	}

	// Test hooks -------------------------------------------------------------------------------

	public static void resetForTesting() {
		LOBBY.reset();
		SESSION.reset();
		overlayUp = false;
		cooldownStart = -1L;
		cooldownRunning = false;
		lastCooldownEnd = -1L;
		lastSpawnAt = -1L;
		lastScathaKillAt = -1L;
		tunnelVisionStart = -1L;
		tunnelVisionCooldownEnd = -1L;
		tunnelVisionReadyAt = -1L;
		tunnelVisionWasted = false;
		pendingPet = null;
		pendingBranAt = -1L;
		lastBrans = -1;
		// Lobby time counts from the reset. The lobby reference is kept, so the next tick on
		// another level resets again.
		joinedAt = System.currentTimeMillis();
	}

	public static void chatForTesting(Component message) {
		onChat(message, System.currentTimeMillis());
	}

	public static int lobbyScathasForTesting() {
		return LOBBY.scathas;
	}

	public static int lobbyStonewormsForTesting() {
		return LOBBY.stoneworms;
	}

	public static int lobbySpawnStreakForTesting() {
		return LOBBY.spawnStreak;
	}

	public static long cooldownLeftForTesting() {
		return cooldownLeft(System.currentTimeMillis());
	}

	public static boolean overlayVisibleForTesting() {
		return overlayVisible();
	}

	public static void tunnelVisionChatForTesting(String plain, long now) {
		onTunnelVisionChat(plain, now);
	}

	public static long tunnelVisionCooldownEndForTesting() {
		return tunnelVisionCooldownEnd;
	}

	public static int tunnelVisionCooldownForTesting(net.minecraft.world.item.ItemStack item) {
		return tunnelVisionCooldown(item);
	}

}
