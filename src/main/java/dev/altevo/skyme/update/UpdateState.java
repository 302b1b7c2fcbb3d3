package dev.altevo.skyme.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jspecify.annotations.Nullable;

/** What the updater remembers between launches: the pending-install marker, the release the user
 *  passed on, and the last join check. Stored as JSON and written atomically, so a half-written file
 *  never replaces a good one. */
public final class UpdateState {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/** A staged jar waiting for a restart: the new file sits at `staged`, the old at `oldJar`, and
	 *  `dest` is where the new one belongs. `version` names the release. */
	public static final class Pending {
		public String version = "";
		public String staged = "";
		public String oldJar = "";
		public String dest = "";
	}

	public @Nullable String skippedVersion;
	public @Nullable String lastJoinCheck;
	public @Nullable Pending pending;

	/** Reads the state file: missing gives a clean slate, corrupt gives a clean slate with a log line. */
	static UpdateState load(Path file) {
		try {
			if (Files.exists(file)) {
				UpdateState state = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), UpdateState.class);
				// Gson returns null for an empty file, which falls through to a fresh state.
				if (state != null) {
					return state;
				}
			}
		} catch (Exception e) {
			// Catches Gson's unchecked parse errors as well as I/O.
			SkyMe.LOGGER.warn("[SkyMe] Couldn't read {}, starting fresh", file, e);
		}
		return new UpdateState();
	}

	void save(Path file) {
		try {
			Files.createDirectories(file.getParent());
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
			// The content goes to a sibling ".tmp" first, so a failed write never touches the
			// existing file. The tmp sits on the same directory for the move.
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Save failures are only logged. Callers are not told and keep their in-memory state.
			SkyMe.LOGGER.warn("[SkyMe] Couldn't save {}", file, e);
		}
	}
}
