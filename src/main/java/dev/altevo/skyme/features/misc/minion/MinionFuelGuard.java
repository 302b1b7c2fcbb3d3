/*
 * Cancels clicks on slot 19 (the fuel) and slot 53 in minion menus while a fuel timer is showing.
 * A stopped click is warned about once per minion and slot until the menu closes. The warning's
 * clickable part runs /skyme minionFuel allow, which calls allowOnce and turns the last stopped
 * click into a one-time allowance lasting three minutes. The whole guard depends on the
 * fuelProtection setting passing SafetySwitch.
 */
package dev.altevo.skyme.features.misc.minion;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class MinionFuelGuard extends SimpleContainerSolver {
	public static final long ALLOW_MILLIS = 3 * 60_000L;

	/**
	 * The error note plays at this pitch through the UI sound channel.
	 */
	private static final float ERROR_PITCH = 0.7f;

	static final MinionFuelGuard INSTANCE = new MinionFuelGuard();

	private record Click(String minion, int slot) {}

	/**
	 * The most recently stopped click; it waits for allowOnce to turn it into an allowance.
	 */
	private static @Nullable Click blocked = null;
	/**
	 * The last click that was warned about; repeats of the same click stay silent until the menu
	 * closes.
	 */
	private static @Nullable Click warned = null;

	private static @Nullable Click allowed = null;
	private static long allowedUntil = 0;

	private MinionFuelGuard() {
		// Minion menus, excluding titles with an arrow after "Minion "
		super(".*Minion [^➜].*");
	}

	static void init() {
		ContainerSolverManager.registerSolver(INSTANCE);

		MinionFeatures.onMinionClose(() -> warned = null);
	}

	private static boolean on() {
		return SafetySwitch.allowed(Minions.config().fuelProtection);
	}

	/**
	 * Does nothing when no click is stopped. It consumes the stopped click, so a second allow
	 * without a new stopped click has no effect.
	 */
	static void allowOnce() {
		Click click = blocked;
		if (click == null) return;

		allowed = click;
		allowedUntil = System.currentTimeMillis() + ALLOW_MILLIS;
		blocked = null;

		SkyMe.message(Component.translatable("skyme.misc.minions.fuelProtection.allowed")
				.withStyle(ChatFormatting.GREEN));
	}

	@Override
	public boolean isEnabled() {
		return on();
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> chest) {
		// No highlights are drawn; this solver only intercepts clicks.
		return List.of();
	}

	@Override
	public boolean onClickSlot(int slot, ItemStack cursor, int isShift, int isMiddle) {
		// When stops returns true, the guard stops the click.
		return stops(slot);
	}

	// Keyed to the minion and slot, so an allowance only covers the click it was given for
	static boolean stops(int slot) {
		// Slot 53 is the one the warning calls "pickup".
		if (!on() || (slot != 19 && slot != 53)) return false;
		if (!(Minecraft.getInstance().gui.screen() instanceof ContainerScreen screen)
				|| !(screen.getMenu() instanceof ChestMenu chest)) {
			return false;
		}

		String key = MinionFeatures.openMinionKey();
		// With no timer shown in the fuel slot there is nothing to protect, so the click passes.
		if (key == null || MinionFuel.timeLeft(chest.getSlot(19).getItem()) == null) return false;

		Click click = new Click(key, slot);
		// An allowance that has expired or was given for another minion or slot falls through and
		// the click is stopped.
		if (click.equals(allowed) && System.currentTimeMillis() < allowedUntil) {
			// One-shot: spent on the first matching click
			allowed = null;
			return false;
		}

		// Each stopped click replaces the previous one, so an allow always applies to the latest
		// stopped click.
		blocked = click;

		if (!click.equals(warned)) {
			warned = click;
			// Slot 19 selects the fuel message; slot 53 selects the pickup message.
			warn(slot == 19);
		}

		return true;
	}

	private static void warn(boolean fuelSlot) {
		Minecraft mc = Minecraft.getInstance();

		mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), ERROR_PITCH));

		SkyMe.message(
				Component.translatable("skyme.misc.minions.fuelProtection."
								+ (fuelSlot ? "fuel" : "pickup"))
						.withStyle(ChatFormatting.RED)
						.append(" ")
						.append(Component.translatable("skyme.misc.minions.fuelProtection.allow")
								.withStyle(style -> style.withColor(ChatFormatting.YELLOW)
										.withClickEvent(new ClickEvent.RunCommand("/skyme minionFuel allow"))
										.withHoverEvent(new HoverEvent.ShowText(
												Component.translatable("skyme.misc.minions.fuelProtection.allow.hover"))))));
	}

	public static void allowForTesting() {
		allowOnce();
	}

	public static boolean stopsForTesting(int slot) {
		return stops(slot);
	}

	public static void resetForTesting() {
		blocked = null;
		warned = null;
		allowed = null;
		allowedUntil = 0;
	}
}
