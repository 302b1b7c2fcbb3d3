package dev.altevo.skyme.features.dungeons.secrets.custom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonsExtraConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Custom dungeon waypoint packs: the JSON file format plus file storage under
 * {@code config/skyme/dungeon-waypoints/}.
 */
public final class CustomWaypointPacks {
	private static final Gson GSON = new GsonBuilder()
			.setPrettyPrinting()
			.disableHtmlEscaping()
			.create();

	/**
	 * The pack folder.
	 */
	static Path folder = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("dungeon-waypoints");

	private CustomWaypointPacks() {
	}

	/**
	 * One waypoint: its room-relative block, color, render flags, box, optional title and optional type.
	 */
	public record Waypoint(BlockPos pos, int color, boolean filled, boolean depth,
						   AABB box, @Nullable String title, DungeonsExtraConfig.@Nullable CustomWaypointType type) {
		boolean isSecret() {
			return type == DungeonsExtraConfig.CustomWaypointType.SECRET;
		}
	}

	public static Path folder() {
		return folder;
	}

	/**
	 * Creates the pack folder if needed and bootstraps a default pack when there are none.
	 */
	static void ensureDefault() {
		try {
			Files.createDirectories(folder);
			// A default pack is written only when the folder holds no .json file. "{}" parses as
			// an empty room map.
			if (listPackNames().isEmpty()) {
				Files.writeString(file("default"), "{}", StandardCharsets.UTF_8);
			}
		} catch (IOException exception) {
			SkyMe.LOGGER.warn("[SkyMe] Could not create the dungeon waypoint packs folder", exception);
		}
	}

	private static Path file(String name) {
		return folder.resolve(name + ".json");
	}

	/**
	 * The pack names on disk, sorted by name.
	 */
	public static List<String> listPackNames() {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		// The listing is not recursive. Names sort lexically and case-sensitively.
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(path -> path.getFileName().toString())
					.filter(name -> name.endsWith(".json"))
					.map(name -> name.substring(0, name.length() - ".json".length()))
					.sorted()
					.toList();
		} catch (IOException exception) {
			// A listing failure reads as no packs at all.
			return List.of();
		}
	}

	/**
	 * Loads one pack; an unreadable file counts as empty (and is reported).
	 */
	static Map<String, List<Waypoint>> loadPack(String name) {
		Path path = file(name);
		// A missing file gives a fresh mutable empty map, the same as an unreadable one.
		if (!Files.isRegularFile(path)) {
			return new LinkedHashMap<>();
		}
		try {
			return fromJson(JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)));
		} catch (Exception exception) {
			SkyMe.LOGGER.warn("[SkyMe] Could not read dungeon waypoint pack {}", name, exception);
			return new LinkedHashMap<>();
		}
	}

	/**
	 * Rewrites one pack from the given waypoints.
	 */
	static void savePack(String name, Map<String, List<Waypoint>> waypointsByRoom) {
		try {
			Files.createDirectories(folder);
			// The whole file is replaced with the given map; nothing is merged.
			Files.writeString(file(name), GSON.toJson(toJson(waypointsByRoom)), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			SkyMe.LOGGER.warn("[SkyMe] Could not save dungeon waypoint pack {}", name, exception);
		}
	}

	/**
	 * Creates an empty pack file, or reports why not (null means success).
	 */
	static @Nullable String createPack(String name) {
		if (!isValidPackName(name)) {
			return "Invalid pack name!";
		}
		if (Files.exists(file(name))) {
			return "Pack '" + name + "' already exists!";
		}
		savePack(name, new LinkedHashMap<>());
		return null;
	}

	/**
	 * Deletes a pack, refusing the last remaining one.
	 */
	static @Nullable String deletePack(String name) {
		if (!Files.exists(file(name))) {
			return "Pack '" + name + "' does not exist!";
		}
		// The count includes the pack being deleted, so at least one pack is always left.
		if (listPackNames().size() <= 1) {
			return "Cannot delete the only pack!";
		}
		try {
			Files.delete(file(name));
			return null;
		} catch (IOException exception) {
			return "Failed to delete pack!";
		}
	}

	/**
	 * Renames a pack file (null means success).
	 */
	static @Nullable String renamePack(String name, String newName) {
		// Only the new name is validated; the old one just has to exist.
		if (!isValidPackName(newName)) {
			return "Invalid pack name!";
		}
		if (!Files.exists(file(name))) {
			return "Pack '" + name + "' does not exist!";
		}
		if (Files.exists(file(newName))) {
			return "Pack '" + newName + "' already exists!";
		}
		try {
			// There is no REPLACE_EXISTING, so a target that appears after the check makes the
			// move fail.
			Files.move(file(name), file(newName));
			return null;
		} catch (IOException exception) {
			return "Failed to rename pack!";
		}
	}

	/**
	 * Non-empty, short, and filesystem-safe (pack names become file names).
	 */
	static boolean isValidPackName(String name) {
		// Only letters, digits, space, underscore and hyphen, at most 64 chars, so a name can't
		// hold a path separator.
		return name != null && !name.isBlank() && name.length() <= 64
				&& name.matches("[A-Za-z0-9 _\\-]+")
				&& !name.equals(".") && !name.equals("..");
	}

	/**
	 * Shareable base64 blob (gzipped JSON) of a pack set.
	 */
	public static String encode(Map<String, List<Waypoint>> waypointsByRoom) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The gzip stream is closed by try-with-resources before toByteArray, so its trailer is
		// written.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(GSON.toJson(toJson(waypointsByRoom)).getBytes(StandardCharsets.UTF_8));
		} catch (IOException exception) {
			throw new IllegalStateException(exception);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Reads either a shared base64 blob or raw JSON text, so copied pack files import as well.
	 * Null when the text parses as neither.
	 */
	public static @Nullable Map<String, List<Waypoint>> decode(@Nullable String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		if (trimmed.isEmpty()) {
			return null;
		}
		try {
			String json;
			// A leading "{" means raw JSON, such as a pasted pack file. Anything else must be
			// base64 of gzip.
			if (trimmed.startsWith("{")) {
				json = trimmed;
			} else {
				try (GZIPInputStream gzip = new GZIPInputStream(
						new ByteArrayInputStream(Base64.getDecoder().decode(trimmed)))) {
					json = new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			JsonElement parsed = JsonParser.parseString(json);
			// Non-object JSON yields null rather than an empty map, so bad input stays distinct
			// from an empty pack.
			if (!parsed.isJsonObject()) {
				return null;
			}
			return fromJson(parsed);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Top-level shape: {@code { roomName: [waypoints...] }}; rooms without waypoints are skipped.
	 */
	static JsonObject toJson(Map<String, List<Waypoint>> waypointsByRoom) {
		JsonObject rooms = new JsonObject();
		waypointsByRoom.forEach((room, waypoints) -> {
			// Empty rooms are not written, matching fromJson dropping them, so a save/load round
			// trip is stable.
			if (waypoints.isEmpty()) {
				return;
			}
			JsonArray array = new JsonArray();
			for (Waypoint waypoint : waypoints) {
				JsonObject entry = new JsonObject();
				JsonObject blockPos = new JsonObject();
				blockPos.addProperty("x", waypoint.pos().getX());
				blockPos.addProperty("y", waypoint.pos().getY());
				blockPos.addProperty("z", waypoint.pos().getZ());
				entry.add("blockPos", blockPos);
				// Eight uppercase hex digits, RGBA order.
				entry.addProperty("color", String.format("%08X", argbToRgba(waypoint.color())));
				entry.addProperty("filled", waypoint.filled());
				entry.addProperty("depth", waypoint.depth());
				JsonObject aabb = new JsonObject();
				aabb.addProperty("minX", waypoint.box().minX);
				aabb.addProperty("minY", waypoint.box().minY);
				aabb.addProperty("minZ", waypoint.box().minZ);
				aabb.addProperty("maxX", waypoint.box().maxX);
				aabb.addProperty("maxY", waypoint.box().maxY);
				aabb.addProperty("maxZ", waypoint.box().maxZ);
				entry.add("aabb", aabb);
				// Optional keys, omitted when unused.
				if (waypoint.title() != null) {
					entry.addProperty("title", waypoint.title());
				}
				if (waypoint.type() != null) {
					entry.addProperty("type", waypoint.type().name());
				}
				array.add(entry);
			}
			rooms.add(room, array);
		});
		return rooms;
	}

	/**
	 * Parses the room map; non-array rooms and entries that aren't objects or lack a position
	 * are skipped, and rooms left empty are dropped.
	 */
	static Map<String, List<Waypoint>> fromJson(JsonElement json) {
		Map<String, List<Waypoint>> waypointsByRoom = new LinkedHashMap<>();
		if (!json.isJsonObject()) {
			return waypointsByRoom;
		}
		// LinkedHashMap keeps rooms in file order.
		for (Map.Entry<String, JsonElement> room : json.getAsJsonObject().entrySet()) {
			if (!room.getValue().isJsonArray()) {
				continue;
			}
			List<Waypoint> waypoints = new ArrayList<>();
			for (JsonElement element : room.getValue().getAsJsonArray()) {
				Waypoint waypoint = waypointFromJson(element);
				if (waypoint != null) {
					waypoints.add(waypoint);
				}
			}
			if (!waypoints.isEmpty()) {
				waypointsByRoom.put(room.getKey(), waypoints);
			}
		}
		return waypointsByRoom;
	}

	private static @Nullable Waypoint waypointFromJson(JsonElement element) {
		if (!element.isJsonObject()) {
			return null;
		}
		JsonObject entry = element.getAsJsonObject();
		BlockPos pos;
		if (entry.has("blockPos") && entry.get("blockPos").isJsonObject()) {
			JsonObject blockPos = entry.getAsJsonObject("blockPos");
			// A missing or non-numeric x/y/z throws, and the caller treats the whole pack as
			// unreadable.
			pos = new BlockPos(blockPos.get("x").getAsInt(), blockPos.get("y").getAsInt(), blockPos.get("z").getAsInt());
		} else if (entry.has("x")) {
			// Flattened form: coordinates at the top level.
			pos = new BlockPos(entry.get("x").getAsInt(), entry.get("y").getAsInt(), entry.get("z").getAsInt());
		} else {
			return null;
		}
		// Default colour when absent: opaque ARGB 0xFF55FF55.
		int color = 0xFF55FF55;
		if (entry.has("color") && entry.get("color").isJsonPrimitive()) {
			// Either an RGBA hex string or a plain ARGB integer.
			if (entry.get("color").getAsJsonPrimitive().isNumber()) {
				// Numbers are taken as ARGB unchanged, with no byte swap.
				color = entry.get("color").getAsInt();
			} else {
				// This is parsed as long so values with the top bit set, e.g. FF5555FF, don't
				// overflow. The cast keeps the low 32 bits.
				color = rgbaToArgb((int) Long.parseLong(entry.get("color").getAsString(), 16));
			}
		}
		boolean filled = entry.has("filled") && entry.get("filled").getAsBoolean();
		boolean depth = entry.has("depth") && entry.get("depth").getAsBoolean();
		// The default box is one unit cube. A present aabb with minX needs all six keys or it
		// throws like a bad position.
		AABB box = new AABB(0, 0, 0, 1, 1, 1);
		if (entry.has("aabb") && entry.get("aabb").isJsonObject() && entry.getAsJsonObject("aabb").has("minX")) {
			JsonObject aabb = entry.getAsJsonObject("aabb");
			box = new AABB(aabb.get("minX").getAsDouble(), aabb.get("minY").getAsDouble(), aabb.get("minZ").getAsDouble(),
					aabb.get("maxX").getAsDouble(), aabb.get("maxY").getAsDouble(), aabb.get("maxZ").getAsDouble());
		}
		// Blank titles become null, so toJson omits them.
		String title = entry.has("title") && !entry.get("title").isJsonNull() ? entry.get("title").getAsString() : null;
		if (title != null && title.isBlank()) {
			title = null;
		}
		DungeonsExtraConfig.CustomWaypointType type = null;
		if (entry.has("type") && !entry.get("type").isJsonNull()) {
			try {
				type = DungeonsExtraConfig.CustomWaypointType.valueOf(entry.get("type").getAsString());
			} catch (IllegalArgumentException ignored) {
				type = null;
			}
		}
		// A boolean secret flag stands in for a missing type; NONE reads back as untagged.
		if (type == null && entry.has("secret") && entry.get("secret").getAsBoolean()) {
			type = DungeonsExtraConfig.CustomWaypointType.SECRET;
		}
		// NONE is normalized to null, so it is never written back (toJson writes only non-null
		// types).
		if (type == DungeonsExtraConfig.CustomWaypointType.NONE) {
			type = null;
		}
		return new Waypoint(pos, color, filled, depth, box, title, type);
	}

	/**
	 * Our color is ARGB; the pack format is RGBA hex.
	 */
	static int argbToRgba(int argb) {
		// Rotates left by 8, moving alpha from the top byte to the bottom: 0xFF55FF55 becomes
		// 0x55FF55FF.
		return (argb << 8) | ((argb >>> 24) & 0xFF);
	}

	static int rgbaToArgb(int rgba) {
		// Inverse rotation: 0x55FF55FF becomes 0xFF55FF55.
		return (rgba >>> 8) | ((rgba & 0xFF) << 24);
	}
}
