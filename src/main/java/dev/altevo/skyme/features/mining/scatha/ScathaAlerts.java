/*
 * Shows a colored, bold title and plays a sound for Scatha farming events, and each kind of event
 * can be turned on or off in the config. Each Alert constant holds its config test, title color,
 * SkyMe sound id, vanilla sound supplier, pitch and title length in ticks. play() reads these
 * values, replaces any title still shown for the same alert, and records the alert in static
 * state. When a player exists, play() also stores the sound time. recentlyPlayed() reads that
 * time, and takePlayedForTesting() drains the record list.
 */
package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/// SkyBlock: Title and sound alert logic.
public final class ScathaAlerts {
	/**
	 * The last argument is the title duration in ticks passed to TitleContainer.addTitle; PET_DROP
	 * stays up for 150 ticks, three times SCATHA_SPAWN's 50.
	 */
	public enum Alert {
		PRE_SPAWN(c -> c.preSpawnAlert, ChatFormatting.YELLOW, SkyMeSound.SCATHA_PRE_SPAWN, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f, 25),
		STONEWORM_SPAWN(c -> c.stonewormSpawnAlert, ChatFormatting.YELLOW, SkyMeSound.SCATHA_STONEWORM_SPAWN, () -> SoundEvents.PLAYER_LEVELUP, 0.5f, 30),
		SCATHA_SPAWN(c -> c.scathaSpawnAlert, ChatFormatting.RED, SkyMeSound.SCATHA_SPAWN, () -> SoundEvents.PLAYER_LEVELUP, 0.8f, 50),
		PET_DROP(c -> c.petDropAlert, ChatFormatting.GOLD, SkyMeSound.SCATHA_PET_DROP, () -> SoundEvents.WITHER_DEATH, 0.8f, 150),
		COOLDOWN_END(c -> c.cooldownEndAlert, ChatFormatting.GREEN, SkyMeSound.SCATHA_COOLDOWN_END, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.75f, 40),
		BEDROCK_WALL(c -> c.bedrockWallAlert, ChatFormatting.GRAY, SkyMeSound.SCATHA_WARNING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.5f, 30),
		CRAWLING(c -> c.crawlingAlert, ChatFormatting.YELLOW, SkyMeSound.SCATHA_WARNING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.5f, 40),
		OBSTACLE(c -> c.obstacleAlert, ChatFormatting.YELLOW, SkyMeSound.SCATHA_WARNING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.5f, 40),
		OLD_LOBBY(c -> c.oldLobbyAlert, ChatFormatting.RED, SkyMeSound.SCATHA_WARNING, () -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.5f, 70),
		HIGH_HEAT(c -> c.highHeatAlert, ChatFormatting.RED, SkyMeSound.SCATHA_HIGH_HEAT, () -> SoundEvents.FIRECHARGE_USE, 1.0f, 50),
		TUNNEL_VISION_READY(c -> c.tunnelVisionReadyAlert, ChatFormatting.GREEN, SkyMeSound.SCATHA_TUNNEL_VISION, () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 30),
		GOBLIN(c -> c.goblinAlert, ChatFormatting.DARK_GREEN, SkyMeSound.SCATHA_GOBLIN, () -> SoundEvents.PLAYER_LEVELUP, 1.25f, 40),
		JERRY(c -> c.jerryAlert, ChatFormatting.AQUA, SkyMeSound.SCATHA_JERRY, () -> SoundEvents.PLAYER_LEVELUP, 1.5f, 55),
		ANTI_SLEEP(c -> c.antiSleepAlert, ChatFormatting.GRAY, SkyMeSound.SCATHA_ANTI_SLEEP, () -> SoundEvents.BELL_BLOCK, 1.0f, 60),
		ACHIEVEMENT(c -> c.achievementAlert, ChatFormatting.GOLD, SkyMeSound.SCATHA_ACHIEVEMENT, () -> SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 60);

		final Predicate<ScathaConfig> enabled;
		final ChatFormatting color;
		final SkyMeSound sound;
		/**
		 * Resolved only inside the sound callback; NOTE_BLOCK_PLING is a holder and is unwrapped
		 * with value() there.
		 */
		final Supplier<SoundEvent> event;
		final float pitch;
		final int ticks;

		Alert(Predicate<ScathaConfig> enabled, ChatFormatting color, SkyMeSound sound, Supplier<SoundEvent> event, float pitch, int ticks) {
			this.enabled = enabled;
			this.color = color;
			this.sound = sound;
			this.event = event;
			this.pitch = pitch;
			this.ticks = ticks;
		}

		/**
		 * Built from the lower-cased constant name, so HIGH_HEAT gives
		 * skyme.mining.scatha.alert.high_heat.
		 */
		public String key() {
			return "skyme.mining.scatha.alert." + name().toLowerCase();
		}
	}

	/**
	 * Keeps at most one live title per alert, so a repeated alert replaces its title instead of
	 * stacking a second one.
	 */
	private static final Map<Alert, Title> SHOWN = new EnumMap<>(Alert.class);
	/**
	 * Every enabled play() call appends here, even when no player exists; only
	 * takePlayedForTesting() empties it.
	 */
	private static final List<Alert> PLAYED = new ArrayList<>();
	/**
	 * Epoch milliseconds of the last alert sound; the starting value of zero keeps
	 * recentlyPlayed() false at startup.
	 */
	private static long lastSoundAt = 0;

	private ScathaAlerts() {
	}

	public static boolean enabled(Alert alert) {
		return alert.enabled.test(ScathaFarming.config());
	}

	public static void play(Alert alert, @Nullable Component detail) {
		// A disabled alert does nothing at all: no title, no record and no sound.
		if (!enabled(alert)) return;
		PLAYED.add(alert);
		MutableComponent title = Component.translatable(alert.key()).withStyle(alert.color, ChatFormatting.BOLD);
		// Bold is switched off on the detail so the alert's bold style does not carry into it.
		if (detail != null)
			title.append(Component.literal(" ").append(detail.copy().withStyle(s -> s.withBold(false))));
		// The old title is taken down first so that a re-fired alert restarts its full duration.
		Title previous = SHOWN.remove(alert);
		if (previous != null) TitleContainer.removeTitle(previous);
		Title shown = new Title(title);
		SHOWN.put(alert, shown);
		TitleContainer.addTitle(shown, alert.ticks);

		// Without a player the title is still queued, but no sound plays and lastSoundAt stays
		// unchanged.
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) {
			lastSoundAt = System.currentTimeMillis();
			SkyMeSounds.play(alert.sound, () -> player.playSound(alert.event.get(), 1f, alert.pitch));
			// A pet drop also queues a chest-open sound at pitch 0.95 under the same SkyMe sound
			// id.
			if (alert == Alert.PET_DROP)
				SkyMeSounds.play(alert.sound, () -> player.playSound(SoundEvents.CHEST_OPEN, 1f, 0.95f));
		}
	}

	/// Whether any scatha alert sound fired within the last three seconds.
	static boolean recentlyPlayed(long now) {
		// With lastSoundAt at 10000, a now of 12999 gives true and a now of 13000 gives false.
		return now - lastSoundAt < 3000;
	}

	public static List<Alert> takePlayedForTesting() {
		// The snapshot is taken before clearing, so the caller's list keeps its entries.
		List<Alert> copy = List.copyOf(PLAYED);
		PLAYED.clear();
		return copy;
	}
}
