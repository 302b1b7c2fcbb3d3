package dev.altevo.skyme.features.clientvisuals;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.graph.IslandGraphs;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Waypoints where the player died. A death is detected from the Skyblock death
 * message or from the player's own dying state; for the message the position is
 * taken from before the last large position jump among the recent samples.
 * Each death draws a box, optional beam, label and tracer, and may path-find
 * back via the island graph. Points are keyed by island and server.
 */
public final class DeathWaypoints {
	// Skyblock death line; the "and became a ghost" suffix is optional.
	static final Pattern DEATH = Pattern.compile("^\\s*☠ You (?<cause>.+?)(?: and became a ghost)?\\.$");

	/** Number of recent alive positions kept. */
	private static final int HISTORY = 10;

	/** An inter-tick displacement above this reads as a death teleport. */
	private static final double TELEPORT = 6.0;

	/** A jump within this many samples of the death reads as the teleport. */
	private static final int TELEPORT_LOOK_BACK = 4;

	/**
	 * A point counts as reached within this distance, and only after the player has first gone
	 * LEFT away. The gap up to LEFT stops a point being removed while the player is still standing
	 * on it.
	 */
	private static final double REACHED = 3.0;
	private static final double LEFT = 8.0;

	/** A saved death position. */
	public static final class Point {
		final Vec3 pos;
		final String island;
		final String server;
		final long time;
		final String cause;
		/** Set once the player has moved more than LEFT away from the point. */
		boolean left = false;

		Point(Vec3 pos, String island, String server, long time, String cause) {
			this.pos = pos;
			this.island = island;
			this.server = server;
			this.time = time;
			this.cause = cause;
		}

		public Vec3 pos() {
			return this.pos;
		}
	}

	/** Newest death first. */
	private static final List<Point> POINTS = new ArrayList<>();

	/**
	 * Up to HISTORY alive positions, oldest first; positionBeforeTeleport reads it.
	 */
	private static final Deque<Vec3> RECENT = new ArrayDeque<>();
	private static boolean wasDead = false;
	/**
	 * Time of the last recorded death. Both the chat message and the dying state can report the
	 * same death, so onDeath drops any report within 3 s of this.
	 */
	private static long lastDeath = 0;
	/**
	 * Set on each death; expire consumes it once the newest point has been left.
	 */
	private static boolean pendingNavigate = false;

	private DeathWaypoints() {
	}

	private static ClientVisualsConfig.DeathWaypoints config() {
		return SkyMeConfigManager.get().clientVisuals.deathWaypoints;
	}

	static void init() {
		// One renderer covers boxes, beams and labels.
		WorldRender.register(DeathWaypoints::render);

		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			// Action-bar (overlay) messages are ignored; only chat lines can carry the death
			// message.
			if (overlay || !config().enabled || !SkyblockState.isOnSkyblock())
				return;
			try {
				String text = ChatFormatting.stripFormatting(message.getString());
				// A null stripped string is treated as empty, which never matches.
				Matcher death = DEATH.matcher(text == null ? "" : text);
				if (!death.matches())
					return;
				// By the time the message arrives the player may already have been moved, so the
				// position comes from the history.
				onDeath(positionBeforeTeleport(), death.group("cause"));
			} catch (Exception e) {
				SkyMe.LOGGER.error("[SkyMe] Death waypoint failed", e);
			}
		});

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> dispatcher.register(literal("skyme")
				.then(literal("deaths")
						.executes(context -> {
							list();
							return 1;
						})
						.then(literal("clear").executes(context -> {
							POINTS.clear();
							IslandGraphs.stopNavigation();
							SkyMe.message(Component.translatable("skyme.clientVisuals.deaths.cleared"));
							return 1;
						}))
						.then(literal("nav")
								.then(argument("number", IntegerArgumentType.integer(1))
										.executes(context -> {
											navigate(IntegerArgumentType.getInteger(context, "number"));
											return 1;
										})))
						.then(literal("remove")
								.then(argument("number", IntegerArgumentType.integer(1))
										.executes(context -> {
											remove(IntegerArgumentType.getInteger(context, "number"));
											return 1;
										}))))));
	}

	static void tick(Minecraft client) {
		ClientVisualsConfig.DeathWaypoints d = config();
		// Without a world, old positions would feed the jump check in the next world, so history
		// and the death edge are reset.
		if (client.player == null || client.level == null) {
			RECENT.clear();
			wasDead = false;
			return;
		}

		// Death also detected from the player's own dying state.
		boolean dead = client.player.isDeadOrDying();
		// Fires only on the alive-to-dying transition, not on every dying tick.
		if (d.enabled && dead && !wasDead) {
			onDeath(client.player.position(), "");
		}
		wasDead = dead;

		// History holds alive positions only.
		if (!dead) {
			RECENT.addLast(client.player.position());
			while (RECENT.size() > HISTORY) {
				RECENT.removeFirst();
			}
		}

		// Everything below mutates the store, so a disabled feature stops here.
		if (!d.enabled)
			return;
		expire(d, client.player.position());
	}

	/** Where the player stood before the death teleport: the most recent
	 * position followed by a big jump within the last few samples. */
	static @Nullable Vec3 positionBeforeTeleport() {
		Minecraft client = Minecraft.getInstance();
		List<Vec3> samples = new ArrayList<>(RECENT);
		if (client.player != null)
			samples.add(client.player.position());
		// Walks back over the newest gaps only. With 11 samples (10 history plus current), i runs
		// 10..7, so four gaps are checked.
		for (int i = samples.size() - 1; i > 0 && i >= samples.size() - TELEPORT_LOOK_BACK; i--) {
			if (samples.get(i).distanceTo(samples.get(i - 1)) > TELEPORT)
				return samples.get(i - 1);
		}
		// No teleport seen: fall back to the newest sample.
		return samples.isEmpty() ? null : samples.getLast();
	}

	static void onDeath(@Nullable Vec3 pos, String cause) {
		ClientVisualsConfig.DeathWaypoints d = config();
		long now = System.currentTimeMillis();
		// A null position (no samples and no player) records nothing.
		if (pos == null || !d.enabled || now - lastDeath < 3000)
			return;
		lastDeath = now;
		// Newest goes first, so index 0 is "#1" and "nav 1" always targets the latest death.
		POINTS.addFirst(new Point(pos, island(), server(), now, cause == null ? "" : cause));
		// The cap is clamped, so 0 keeps 1 point and 80 keeps 50; the oldest are dropped.
		while (POINTS.size() > Math.clamp(d.maxWaypoints, 1, 50)) {
			POINTS.removeLast();
		}
		// Any earlier pending navigation is replaced, so it always refers to the newest point.
		pendingNavigate = d.autoNavigate;
		if (d.chatMessage) {
			MutableComponent message = Component.translatable("skyme.clientVisuals.deaths.saved", coords(pos));
			// The button is offered only if a route can be found right now.
			if (canNavigate(POINTS.getFirst())) {
				message.append(" ").append(button("skyme.clientVisuals.deaths.showWay", "/skyme deaths nav 1"));
			}
			SkyMe.message(message);
		}
	}

	/** Expiry, reach-detection and auto-navigation, once per client tick. */
	private static void expire(ClientVisualsConfig.DeathWaypoints d, Vec3 player) {
		long now = System.currentTimeMillis();
		// A value of zero or below means points never expire; 5 gives 300000 ms.
		long ttl = d.expireMinutes <= 0 ? Long.MAX_VALUE : d.expireMinutes * 60_000L;
		// Island looked up once for the whole loop.
		String island = island();
		// Expired points go before the loop, so index 0 in the loop is the newest surviving point.
		POINTS.removeIf(p -> now - p.time > ttl);
		for (int i = 0; i < POINTS.size(); i++) {
			Point p = POINTS.get(i);
			if (!visible(p, island, d))
				continue;
			double distance = p.pos.distanceTo(player);
			// Auto-navigate once the player has moved away from the newest death.
			if (distance > LEFT && !p.left) {
				p.left = true;
				// Only the newest point triggers auto-navigation. If it is not visible, the
				// request stays pending.
				if (i == 0 && pendingNavigate) {
					pendingNavigate = false;
					if (canNavigate(p)) {
						IslandGraphs.pathFind(p.pos, label(1), 0xFFFF5555, () -> true);
					}
				}
			}
			// This stops any active navigation, not only one headed to this point.
			if (d.removeWhenReached && p.left && distance < REACHED) {
				// The decrement keeps the next point from being skipped after the removal shifts
				// the list.
				POINTS.remove(i--);
				if (IslandGraphs.isNavigating()) {
					IslandGraphs.stopNavigation();
				}
			}
		}
	}

	private static void render(WorldRender r) {
		ClientVisualsConfig.DeathWaypoints d = config();
		if (!d.enabled || POINTS.isEmpty() || Minecraft.getInstance().player == null)
			return;
		String island = island();
		float[] rgb = WorldRender.rgb(d.colour);
		// Camera position computed once per frame.
		Vec3 camera = WorldRender.camera().position();
		boolean tracerDone = false;
		// Labels use the index over all points, invisible ones included, so numbers match the list
		// and nav commands.
		for (int i = 0; i < POINTS.size(); i++) {
			Point p = POINTS.get(i);
			if (!visible(p, island, d))
				continue;
			BlockPos block = BlockPos.containing(p.pos);
			r.submitOutlinedBox(block, rgb, 3.0f, true);
			r.submitFilledBox(block, rgb, 0.25f, true);
			if (d.beam) {
				r.submitBeaconBeam(block, rgb);
			}
			if (d.label) {
				// Integer minutes, so 90 s shows as 1m and under 60 s as "<1m".
				long minutes = (System.currentTimeMillis() - p.time) / 60_000L;
				MutableComponent text = Component.literal("☠ " + label(i + 1))
						.withStyle(style -> style.withColor(d.colour & 0xFFFFFF))
						.append(Component.literal(" " + (minutes < 1 ? "<1m" : minutes + "m") + " · "
								+ Math.round(p.pos.distanceTo(camera)) + "m").withStyle(ChatFormatting.GRAY));
				// Scale grows with distance so the label reads at range.
				float scale = (float) Math.clamp(p.pos.distanceTo(camera) * 0.2, 1.5, 12.0);
				// The scale above is distance × 0.2 within 1.5..12; 20 blocks gives 4 and 100
				// blocks gives 12.
				r.submitText(text, Vec3.atCenterOf(block).add(0, 1.2, 0), scale, true);
			}
			// One tracer, to the first visible point (the newest death).
			if (d.tracer && !tracerDone) {
				r.submitLineFromCursor(Vec3.atCenterOf(block), rgb, 1.0f, 2.0f);
				tracerDone = true;
			}
		}
	}

	private static boolean visible(Point p, String island, ClientVisualsConfig.DeathWaypoints d) {
		if (!p.island.equals(island))
			return false;
		// Off Skyblock server() is "", which matches every point saved off Skyblock.
		return !d.sameServerOnly || p.server.equals(server());
	}

	/** The store's partition key: Skyblock mode, or server+dimension outside it. */
	static String island() {
		Minecraft client = Minecraft.getInstance();
		// The dimension is part of the key only off Skyblock; with no level it is "".
		String dimension = client.level == null ? "" : client.level.dimension().identifier().toString();
		if (SkyblockState.isOnSkyblock())
			return "sb:" + SkyblockState.mode();
		ServerData server = client.getCurrentServer();
		// A null current server falls back to "local". The IP is lower-cased so case variants
		// share one key.
		return (server == null ? "local" : server.ip.toLowerCase(Locale.ROOT)) + ":" + dimension;
	}

	private static String server() {
		return SkyblockState.isOnSkyblock() ? SkyblockState.serverName() : "";
	}

	/** Pathing needs Skyblock, the point's island being the current one, and a graph for it. */
	private static boolean canNavigate(Point p) {
		return SkyblockState.isOnSkyblock() && p.island.equals(island()) && IslandGraphs.currentIslandGraph() != null;
	}

	private static String label(int number) {
		return Component.translatable("skyme.clientVisuals.deaths.label", number).getString();
	}

	private static String coords(Vec3 pos) {
		// Rounded to whole blocks, so 12.6 shows as 13.
		return Math.round(pos.x) + " " + Math.round(pos.y) + " " + Math.round(pos.z);
	}

	private static Component button(String key, String command) {
		return Component.translatable(key).withStyle(style -> style.withColor(ChatFormatting.YELLOW)
				.withClickEvent(CommandLinks.click(command))
				.withHoverEvent(new HoverEvent.ShowText(Component.translatable(key + ".hover"))));
	}

	private static void list() {
		if (POINTS.isEmpty()) {
			SkyMe.message(Component.translatable("skyme.clientVisuals.deaths.none"));
			return;
		}
		SkyMe.message(Component.translatable("skyme.clientVisuals.deaths.header"));
		String island = island();
		long now = System.currentTimeMillis();
		for (int i = 0; i < POINTS.size(); i++) {
			Point p = POINTS.get(i);
			long minutes = (now - p.time) / 60_000L;
			MutableComponent line = Component.literal("#" + (i + 1) + " ").withStyle(ChatFormatting.GRAY)
					.append(Component.literal(coords(p.pos)).withStyle(ChatFormatting.WHITE))
					.append(Component.literal(" (" + (minutes < 1 ? "<1" : minutes) + "m"
							+ (p.cause.isEmpty() ? "" : ", " + p.cause) + ") ").withStyle(ChatFormatting.DARK_GRAY));
			if (!p.island.equals(island)) {
				line.append(Component.translatable("skyme.clientVisuals.deaths.otherIsland").withStyle(ChatFormatting.DARK_GRAY));
			} else if (canNavigate(p)) {
				line.append(button("skyme.clientVisuals.deaths.showWay", "/skyme deaths nav " + (i + 1)));
			}
			// Numbers are list positions; removing one renumbers every later point.
			line.append(" ").append(button("skyme.clientVisuals.deaths.remove", "/skyme deaths remove " + (i + 1)));
			SkyMe.message(line);
		}
	}

	static void navigate(int number) {
		// The argument type already enforces at least 1; the upper bound can only be checked
		// against the current store.
		if (number < 1 || number > POINTS.size()) {
			SkyMe.message(Component.translatable("skyme.clientVisuals.deaths.unknown", number));
			return;
		}
		Point p = POINTS.get(number - 1);
		// Checked before canNavigate so another island gets its own message rather than "no
		// route".
		if (!p.island.equals(island())) {
			SkyMe.message(Component.translatable("skyme.clientVisuals.deaths.otherIsland"));
			return;
		}
		if (!canNavigate(p)) {
			// Not on Skyblock / no graph for this island.
			SkyMe.message(Component.translatable("skyme.clientVisuals.deaths.noRoute"));
			return;
		}
		IslandGraphs.pathFind(p.pos, label(number), 0xFFFF5555, () -> true);
	}

	private static void remove(int number) {
		if (number < 1 || number > POINTS.size()) {
			SkyMe.message(Component.translatable("skyme.clientVisuals.deaths.unknown", number));
			return;
		}
		POINTS.remove(number - 1);
		SkyMe.message(Component.translatable("skyme.clientVisuals.deaths.removed", number));
	}

	// --- Seams for tests ---

	/** The live store, in place. */
	public static List<Point> pointsForTesting() {
		// The returned list is the store itself; changes made through it act on the live points.
		return POINTS;
	}

	/** Drives the real death path, bypassing the death cooldown. */
	public static void deathForTesting(Vec3 pos, String cause) {
		// Clearing the timestamp lets consecutive calls all pass the 3 s cooldown.
		lastDeath = 0;
		onDeath(pos, cause);
	}

	/** Resets all mutable state, including a queued navigation. */
	public static void resetForTesting() {
		POINTS.clear();
		RECENT.clear();
		lastDeath = 0;
		pendingNavigate = false;
	}
}
