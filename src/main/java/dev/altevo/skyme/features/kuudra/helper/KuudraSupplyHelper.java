/*
 * Tracks Elle's supply recoveries during phase 1 of a Kuudra run and shows them as a HUD panel,
 * rewritten chat lines and world markers. init registers the HUD element, a chat listener that
 * feeds onChat, a chat-modify hook that swaps pickup messages for timed ones, and a world render
 * callback. State lives in static fields: the run-start message resets it and records startRun,
 * and each later pickup message updates the counts and the last picker. The HUD rows, the chat
 * replacement and the stored pickup time all measure elapsed time from that start.
 */
package dev.altevo.skyme.features.kuudra.helper;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.KuudraConfig;
import dev.altevo.skyme.features.dungeons.core.Waypoint;
import dev.altevo.skyme.features.kuudra.core.KuudraRunState;
import dev.altevo.skyme.features.kuudra.core.KuudraSupply;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.features.kuudra.splits.KuudraSplits;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class KuudraSupplyHelper extends HudElement {
	public static final String HUD_ID = "kuudra_supply_helper";
	/**
	 * Optional bracketed rank, optional space, a name of 1 to 16 word characters, then two
	 * one-digit counts; "[MVP+] Steve recovered one of Elle's supplies! (2/6)" yields Steve, 2 and
	 * 6.
	 */
	private static final Pattern SUPPLY_PICK_UP = Pattern.compile(
		"(?:\\[[^]]*])? ?(\\w{1,16}) recovered one of Elle's supplies! \\((\\d)/(\\d)\\)");
	private static final Pattern RUN_START =
		Pattern.compile("^\\[NPC] Elle: Okay adventurers, I will go and fish up Kuudra!$");
	private static final int RED = 0xFF5555;
	private static final int YELLOW = 0xFFFF55;
	/**
	 * Stays zero until a run-start message is seen, and shouldRender requires it to be positive,
	 * so the panel is hidden before that.
	 */
	private static long startRun;
	private static int supplies;
	private static int suppliesTotal;
	private static @Nullable String lastPickup;

	private KuudraSupplyHelper() {
		super(HUD_ID, Component.translatable("skyme.hud.kuudraSupplyHelper"));
	}

	public static void init() {
		HudManager.register(new KuudraSupplyHelper());
		ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
			// Action-bar messages are skipped; returning true always lets the message through
			// unchanged.
			if (!overlay)
				KuudraUtil.safe("kuudra supply helper chat",
					() -> onChat(ChatFormatting.stripFormatting(message.getString())));
			return true;
		});
		ShChatEvents.onModify(event -> KuudraUtil.safe("kuudra supply time", () -> {
			Component replacement = supplyTimeLine(event.cleanMessage);
			if (replacement != null)
				event.replaceComponent(replacement, "kuudra supply time");
		}));
		WorldRender.init();
		WorldRender.register(render -> KuudraUtil.safe("kuudra supply helper render", () -> extractRendering(render)));
	}

	/**
	 * Ignores null text and anything outside Kuudra; pickups arriving outside phase 1 are dropped,
	 * so the counts only reflect phase-1 recoveries.
	 */
	static void onChat(@Nullable String message) {
		if (message == null || !KuudraUtil.isInKuudra())
			return;
		if (RUN_START.matcher(message).matches()) {
			startRun = KuudraRunState.now();
			supplies = 0;
			suppliesTotal = 0;
			lastPickup = null;
			return;
		}
		Matcher matcher = SUPPLY_PICK_UP.matcher(message);
		if (!matcher.matches() || KuudraRunState.phase() != 1)
			return;
		supplies = Integer.parseInt(matcher.group(2));
		suppliesTotal = Integer.parseInt(matcher.group(3));
		// Stores the name plus the grey-coded elapsed time since startRun; rows later prefixes it
		// with gold.
		lastPickup = matcher.group(1) + " §7" + KuudraSplits.formatTime(KuudraRunState.now() - startRun);
	}

	/**
	 * Returns null whenever the message should be left as it is; otherwise a prefixed line
	 * carrying the picker, elapsed time and the same counts.
	 */
	static @Nullable Component supplyTimeLine(String message) {
		if (!KuudraUtil.isInKuudra() || !KuudraUtil.config().supplyTimeMessages
			|| KuudraRunState.phase() != 1)
			return null;
		Matcher matcher = SUPPLY_PICK_UP.matcher(message);
		if (!matcher.matches())
			return null;
		String replacement = "§6" + matcher.group(1) + " §a§lrecovered a supply in "
			+ KuudraSplits.formatTime(KuudraRunState.now() - startRun) + "! §r§8(" + matcher.group(2)
			+ "/" + matcher.group(3) + ")";
		return SkyMe.prefix().append(Component.literal(replacement));
	}

	private static void extractRendering(WorldRender render) {
		if (!KuudraUtil.isInKuudra() || KuudraRunState.phase() != 1)
			return;
		KuudraConfig config = KuudraUtil.config();
		// Draws a drop-off beacon only for supplies that both have a pile and are active.
		if (config.supplyPileWaypoints)
			for (KuudraSupply supply : KuudraSupply.values())
				if (supply.hasPile() && supply.isActive())
					KuudraPanel.beacon(render, "§ePlace Here!", supply.dropOffSpot, RED);
		// Each open pile's crate spot, drawn in the style chosen for supplies and fuel.
		if (config.supplyWaypoints)
			for (KuudraSupply supply : KuudraSupply.values())
				if (supply.hasPile() && supply.isActive())
					new Waypoint(supply.pickUpSpot, Component.literal(supply.name()), true,
						() -> KuudraUtil.config().suppliesAndFuelWaypointType, WorldRender.rgb(YELLOW), 0.5f, 5, true, false)
						.extractRendering(render);
		// Unlike the markers above, labels go on every supply except None, active or not, at the
		// block centre with scale 2.
		if (config.supplyPickupLabels)
			for (KuudraSupply supply : KuudraSupply.values())
				if (supply != KuudraSupply.None)
					render.submitText(Component.literal("§e" + supply.name()),
						Vec3.atCenterOf(supply.pickUpSpot), 2.0f, false);
	}

	/**
	 * Names of open piles in the enum's declaration order, using the same hasPile and isActive
	 * test as the world markers.
	 */
	static List<String> openPiles() {
		List<String> piles = new ArrayList<>();
		for (KuudraSupply supply : KuudraSupply.values())
			if (supply.hasPile() && supply.isActive())
				piles.add(supply.name());
		return piles;
	}

	/**
	 * In preview mode returns fixed sample rows so the panel can be sized and placed without a
	 * live run.
	 */
	static List<KuudraPanel.Row> rows(boolean preview) {
		List<KuudraPanel.Row> result = new ArrayList<>();
		if (preview) {
			result.add(new KuudraPanel.Row("§7Supplies", "§e2§8/§e6"));
			result.add(new KuudraPanel.Row("§7Time", "§f31.20s"));
			result.add(new KuudraPanel.Row("§7Last", "§6Steve §723.45s"));
			result.add(new KuudraPanel.Row("§7Open piles", "§c4"));
			result.add(new KuudraPanel.Row("", "§cTriangle§7, §cX§7, §cShop"));
			result.add(new KuudraPanel.Row("", "§cxCannon"));
			return result;
		}
		result.add(new KuudraPanel.Row("§7Supplies",
			suppliesTotal == 0 ? "§e0" : "§e" + supplies + "§8/§e" + suppliesTotal));
		result.add(new KuudraPanel.Row("§7Time", "§f" + KuudraSplits.formatTime(KuudraRunState.now() - startRun)));
		if (lastPickup != null)
			result.add(new KuudraPanel.Row("§7Last", "§6" + lastPickup));
		List<String> piles = openPiles();
		// The count turns green when no pile is open and red otherwise.
		result.add(new KuudraPanel.Row("§7Open piles", (piles.isEmpty() ? "§a" : "§c") + piles.size()));
		// Open piles are listed three per row
		for (int i = 0; i < piles.size(); i += 3) {
			// With four piles, i=0 takes names 0 to 2 and i=3 takes name 3 alone, giving the
			// two-row layout seen in the preview.
			List<String> chunk = piles.subList(i, Math.min(piles.size(), i + 3));
			result.add(new KuudraPanel.Row("", "§c" + String.join("§7, §c", chunk)));
		}
		return result;
	}

	private static String title() {
		return "§6§lSupplies";
	}

	@Override
	public boolean isEnabled() {
		return KuudraUtil.config().supplyHelperHud;
	}

	@Override
	public boolean shouldRender() {
		return KuudraUtil.isInKuudra() && KuudraRunState.phase() == 1 && startRun > 0;
	}

	@Override
	public int width(boolean preview) {
		// width and height each rebuild the rows, so they track the current state on every call.
		return KuudraPanel.width(title(), rows(preview));
	}

	@Override
	public int height(boolean preview) {
		return KuudraPanel.height(rows(preview));
	}

	@Override
	public void render(GuiGraphicsExtractor extractor, boolean preview, float partialTick) {
		KuudraPanel.render(extractor, title(), rows(preview), 0xFFAA00);
	}

	@Override
	public int defaultX(int screenWidth, int screenHeight, int elementWidth) {
		return 4;
	}

	@Override
	public int defaultY(int screenWidth, int screenHeight, int elementHeight) {
		return 4;
	}

	/**
	 * Clears startRun to zero, which also hides the panel until the next run-start message.
	 */
	public static void resetForTesting() {
		startRun = 0;
		supplies = 0;
		suppliesTotal = 0;
		lastPickup = null;
	}

	public static void chatForTesting(String message) {
		onChat(message);
	}

	public static @Nullable String supplyTimeLineForTesting(String message) {
		Component component = supplyTimeLine(message);
		return component == null ? null : component.getString();
	}

	public static List<String> linesForTesting() {
		// Each row becomes "label: value" with its formatting codes kept.
		return rows(false).stream().map(row -> row.label() + ": " + row.value()).toList();
	}
}
