package dev.altevo.skyme.features.misc.spotify;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Owns the {@code powershell.exe} child that talks to WinRT SMTC: starting it, watching its stdout
 * from a daemon reader thread, and killing the tree when it's no longer needed. A worker
 * confines the blocking stdin writes. The owner calls {@link #tick} from the render thread, which
 * only consumes lines the stdout thread already parsed and stored, so it never waits on the helper.
 *
 * <p>One child runs only while it is needed and is stopped after 30s of being unneeded. It restarts
 * with backoff after dying. PowerShell's own startup cost is paid only while music is needed.
 */
public final class SmtcHelper implements SpotifySource {

	private static final String SCRIPT = "/assets/skyme/spotify/smtc.ps1";
	/**
	 * Cap on the encoded script's length, under the {@code CreateProcess} command-line limit, past
	 * which the spawn fails. A regression aborts at load, not at run.
	 */
	private static final int MAX_ENCODED = 32_000;
	/** Grace before the helper stops after music is no longer needed; bounds the idle re-spawn rate. */
	private static final long LINGER_MS = 30_000;
	/** First restart delay, doubling per quick death up to {@link #MAX_BACKOFF_MS}. */
	private static final long FIRST_BACKOFF_MS = 2_000;
	/** Cap on the restart backoff. */
	private static final long MAX_BACKOFF_MS = 120_000;
	/** A run at least this long is healthy even if it later dies, so it resets the back-off. */
	private static final long HEALTHY_MS = 60_000;
	/**
	 * Watchdog once answering: the helper emits on every change and heartbeats idle, so 8s of
	 * silence is a hang.
	 */
	private static final long SILENT_MS = 8_000;
	/**
	 * Boot window before the helper's first line, covering its first SMTC requests, which can stall
	 * on a cold start. This window is the catch-all rather than a tight estimate.
	 */
	private static final long FIRST_LINE_MS = 25_000;
	/**
	 * Consecutive failures after which we surface "unavailable" instead of "Spotify Off", so a host
	 * where Windows PowerShell can't spawn or hangs reports it. The retry backs off and never gives up.
	 */
	private static final int UNAVAILABLE_AFTER = 3;
	/** Cap on a single stdout line; well above any real snapshot, below runaway growth. */
	private static final int MAX_LINE = 2_200_000;
	/** Accepted command lines; anything else is dropped rather than written to stdin. {@code cover} pokes a fetch. */
	private static final Pattern COMMAND = Pattern.compile(
		"toggle|next|prev|cover|shuffle [01]|repeat [012]|seek \\d{1,9}|rate \\d{2,4}|match [a-z0-9._-]{1,40}");

	/** Poll cadence the helper uses when the owner asks for fast updates. */
	private static final int FAST_RATE_MS = 150;
	/** Poll cadence otherwise, when position can be sampled slower. */
	private static final int SLOW_RATE_MS = 600;

	/**
	 * Test only: when non-null, the started child is told to follow the session whose AUMID contains
	 * this text instead of what Windows reports now-playing, so an integration test picks its own
	 * player.
	 */
	public static @Nullable String appForTesting;

	private static @Nullable String encodedScript;
	private static boolean loggedScriptError;

	/** Runs the stdin writes off the render thread, one line at a time. Shut down in {@link #shutdown}. */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "SkyMe Spotify helper input");
		thread.setDaemon(true);
		return thread;
	});

	private volatile SpotifyState state = SpotifyState.OFFLINE;
	// Cover the stdout thread decoded, swapped whole so a reader never catches the bytes half-replaced
	private volatile SpotifyCover.@Nullable Image cover;
	// When a line arrived, for the watchdog; volatile to read the reader's write.
	private volatile long lastLineAt;
	// Set on the first snapshot or cover from the current helper and cleared on each start; until then
	// the watchdog allows FIRST_LINE_MS instead of SILENT_MS.
	private volatile boolean answered;
	// The last version handed to a decoded cover; raised on the reader thread
	private int coverVersion;
	// When the helper last reported not playing, for clamping a stale position once playback starts
	private long lastNotPlayingNanos;

	// Owned by the render thread; the reader threads only read generation.
	private @Nullable Process process;
	// The helper's stdin; send/stop copy it to a local so a restart nulling the field can't race them
	private @Nullable OutputStream stdin;
	// A counter a restart raises before starting the next helper, so snapshots from the old one can't land on the new
	private volatile int generation;
	private long startedAt;
	private long lastNeededAt;
	private long nextStartAt;
	private int failures;
	private int sentRate = -1;
	private boolean loggedStartError;
	private boolean loggedEndError;
	// Tail of the helper's stderr; it's a pipe, so nothing surfaces unless we read it
	private StringBuffer errors = new StringBuffer();
	private boolean shutDown;

	/** Latest state for the widget; never null. Reassigned whole so a reader sees either old or new. */
	@Override
	public SpotifyState state() {
		return state;
	}

	/** Latest album art, or {@code null} until the first decode lands. */
	@Override
	public SpotifyCover.@Nullable Image cover() {
		return cover;
	}

	/** Whether a helper is running and has delivered a state or cover line. */
	@Override
	public boolean live() {
		// The process is read without synchronization, so this is meaningful only on the render
		// thread that owns it.
		return process != null && answered;
	}

	/** Whether the PowerShell child is currently running, whether or not it has answered yet. */
	public boolean running() {
		// The field is copied once so the null check and isAlive see the same process.
		Process process = this.process;
		return process != null && process.isAlive();
	}

	/**
	 * Maintain the helper against {@code needed}: reaps a dead or silent helper, starts or stops one,
	 * and sets its poll rate from {@code fast}. Render thread only.
	 */
	@Override
	public void tick(boolean needed, boolean fast) {
		if (shutDown) {
			return;
		}
		long now = System.currentTimeMillis();
		if (needed) {
			lastNeededAt = now;
		}
		// lastNeededAt stays 0 until the first needed tick, so nothing spawns before music is ever
		// wanted. A need at t keeps the helper active until just before t + 30s.
		boolean active = lastNeededAt != 0 && now - lastNeededAt < LINGER_MS;

		Process process = this.process;
		if (process != null) {
			if (!process.isAlive()) {
				ended(now, "exited with code " + safeExitCode(process));
				process = null;
			} else {
				long silent = now - lastLineAt;
				// Before its first answer the helper gets the longer boot window
				if (silent > (answered ? SILENT_MS : FIRST_LINE_MS)) {
					kill(process);
					ended(now, "stopped answering");
					process = null;
				}
			}
		}

		if (process == null) {
			if (active && now >= nextStartAt) {
				start(now);
			}
			return;
		}

		if (!active) {
			stop();
			return;
		}

		// Re-adapt its poll rate only when the needed cadence actually flips, so a steady
		// cadence costs no extra stdin line per render tick.
		int rate = fast ? FAST_RATE_MS : SLOW_RATE_MS;
		if (rate != sentRate) {
			sentRate = rate;
			send("rate " + rate);
		}
	}

	/**
	 * Send one command line to the helper. Queued to a worker because the stdin pipe buffer holds only a
	 * few KB and a blocking write could wait on a helper still parsing a cover line, stalling render.
	 * {@code cover} resends the art on demand. Only the verbs the helper accepts are written; anything
	 * else is dropped.
	 */
	@Override
	public void send(String command) {
		// Bounds: seek takes up to 9 digits and rate takes 2 to 4 digits, which covers both 150
		// and 600. Every accepted command is pure ASCII, which the encoding below relies on.
		if (!COMMAND.matcher(command).matches()) {
			return;
		}
		OutputStream stdin = this.stdin;
		if (stdin == null) {
			return;
		}
		byte[] line = (command + "\n").getBytes(StandardCharsets.US_ASCII);
		try {
			writer.execute(() -> {
				try {
					stdin.write(line);
					stdin.flush();
				} catch (IOException ignored) {
				}
			});
		} catch (RejectedExecutionException ignored) {
			// Shut down first; the helper is dead anyway so the command has nowhere to go.
		}
	}

	/** Stop the helper as the game exits. Idempotent. */
	@Override
	public void shutdown() {
		// The flag is set first so a racing tick can't restart the helper. shutdownNow then
		// interrupts a pending stop() wait, which falls into its kill branch.
		shutDown = true;
		Process process = this.process;
		this.process = null;
		stdin = null;
		if (process != null) {
			kill(process);
		}
		writer.shutdownNow();
	}

	private void start(long now) {
		String encoded = encodedScript();
		if (encoded == null) {
			// The bundled script is missing or over the length cap, a build defect no retry fixes
			nextStartAt = Long.MAX_VALUE;
			state = SpotifyState.UNAVAILABLE;
			return;
		}

		ProcessBuilder builder = new ProcessBuilder(
			powershell(), "-NoLogo", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded);
		Process child;
		try {
			child = builder.start();
		} catch (IOException | RuntimeException e) {
			// The helper is a nice-to-have, so a PowerShell that can't run just leaves SpotifyState.UNAVAILABLE.
			failures++;
			nextStartAt = now + backoff();
			state = SpotifyState.UNAVAILABLE;
			if (!loggedStartError) {
				loggedStartError = true;
				SkyMe.LOGGER.warn("[SkyMe] Spotify Controller: couldn't start Windows PowerShell ({}); trying again later", e.toString());
			}
			return;
		}

		process = child;
		stdin = child.getOutputStream();
		startedAt = now;
		lastLineAt = now;
		// Until this child answers, the watchdog allows FIRST_LINE_MS, counted from the spawn time
		// set just above.
		answered = false;
		lastNotPlayingNanos = 0;
		// A fresh child has no rate yet. -1 matches neither cadence, so the first tick against it
		// always sends one.
		sentRate = -1;
		// This is raised before the reader starts and captured by value. Every line is tagged with
		// its child, and handle() drops any line whose tag no longer matches.
		int gen = ++generation;

		Thread reader = new Thread(() -> read(child, gen), "SkyMe Spotify helper output");
		reader.setDaemon(true);
		reader.start();

		// The reader thread gets its own buffer, so a later restart that swaps the field can't mix
		// an old child's stderr into the new child's tail, which ended() logs.
		errors = new StringBuffer();
		StringBuffer errors = this.errors;
		Thread errorReader = new Thread(() -> readErrors(child, errors), "SkyMe Spotify helper errors");
		errorReader.setDaemon(true);
		errorReader.start();

		// Points it at the test player, if one is set
		String app = appForTesting;
		if (app != null) {
			// The match verb only allows [a-z0-9._-] up to 40 chars. send() silently drops a test
			// value with uppercase or other characters.
			send("match " + app);
		}
	}

	/**
	 * Release the helper once nothing has wanted it for {@link #LINGER_MS}. Closing stdin lets
	 * the loop exit; a queued wait force-kills it after a second as a fallback; then the process is forgotten.
	 */
	private void stop() {
		Process process = this.process;
		OutputStream stdin = this.stdin;
		this.process = null;
		this.stdin = null;
		// This is raised even when there's no process, so any line still draining from the dropped
		// child is ignored.
		generation++; // anything still in flight is from the helper we're dropping
		if (process == null) {
			return;
		}
		// Only a stopped helper that never answered keeps its failure count.
		if (answered) {
			failures = 0;
		} // closing a helper that answered is not evidence it can't run
		try {
			writer.execute(() -> {
				try {
					if (stdin != null) {
						stdin.close();
					}
				} catch (IOException ignored) {
				}
				try {
					// The wait runs on the writer thread, so the render thread never blocks for
					// the one-second grace.
					if (!process.waitFor(1, TimeUnit.SECONDS)) {
						kill(process);
					}
				} catch (InterruptedException e) {
					kill(process);
					Thread.currentThread().interrupt();
				}
			});
		} catch (RejectedExecutionException ignored) {
			// With the writer already shut down, there's no thread to wait on, so the child is
			// killed at once.
			kill(process);
		}
	}

	private void ended(long now, String reason) {
		// A run that lived HEALTHY_MS was fine before it died, so treat it as the first failure and
		// open with a short backoff rather than inheriting the whole streak and leaving a real gap.
		boolean healthy = now - startedAt >= HEALTHY_MS;
		process = null;
		stdin = null;
		generation++; // anything still draining stdout is from the helper that just died
		// Example: three quick deaths bring failures to 3, so the state shows unavailable and the
		// next try is 8s away. A death after 60s of running resets failures to 1, giving OFFLINE
		// and a 2s wait.
		failures = healthy ? 1 : failures + 1;
		state = failures >= UNAVAILABLE_AFTER ? SpotifyState.UNAVAILABLE : SpotifyState.OFFLINE;
		nextStartAt = now + backoff();
		String tail = errors.toString().strip();
		// Warn once for an unhealthy death; a healthy one and any later ones go to debug
		if (!loggedEndError && !healthy) {
			loggedEndError = true;
			SkyMe.LOGGER.warn("[SkyMe] Spotify Controller helper {}; next try in {} ms{}", reason, nextStartAt - now, tail.isEmpty() ? "" : ": " + tail);
		} else {
			SkyMe.LOGGER.debug("[SkyMe] Spotify Controller helper {}; next try in {} ms", reason, nextStartAt - now);
		}
	}

	/**
	 * Worked numbers: failures 1 gives 2000 << 0 = 2s, 3 gives 8s, and 7 gives 128s, which is
	 * capped to 120s. The shift is capped at 10, so a long streak can't overflow the long. Zero
	 * failures still yields 2s.
	 */
	private long backoff() {
		// Doubled per consecutive failure up to the cap: 2s, 4s, 8s, ... 2 minutes.
		return Math.min(MAX_BACKOFF_MS, FIRST_BACKOFF_MS << Math.min(10, Math.max(0, failures - 1)));
	}

	private static void kill(Process process) {
		try {
			// Descendants are collected while the parent is still alive. Killing only
			// powershell.exe could leave its children running.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		} catch (RuntimeException ignored) {
		}
	}

	private static String safeExitCode(Process process) {
		try {
			return Integer.toString(process.exitValue());
		} catch (RuntimeException e) {
			return "?";
		}
	}

	/** Reads a helper's stdout on its own daemon thread, line by line, straight into the volatile snapshot. */
	private void read(Process process, int gen) {
		try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII)) {
			StringBuilder line = new StringBuilder(512);
			boolean overflow = false;
			char[] chunk = new char[8192];
			int read;
			while ((read = in.read(chunk)) > 0) {
				for (int i = 0; i < read; i++) {
					char c = chunk[i];
					if (c == '\n') {
						if (!overflow) {
							handle(line, gen);
						}
						// A newline always ends the current line, including after an overflow, so
						// the next line starts clean.
						line.setLength(0);
						overflow = false;
					} else if (c == '\r') {
						// Tolerate a CRLF writer.
					} else if (!overflow) {
						if (line.length() >= MAX_LINE) {
							// A malformed helper writing forever without a newline must not grow the
							// heap, and dropping the data would splice the surviving halves into a
							// valid snapshot that would pass for real data. Skip to the next newline.
							overflow = true;
							line.setLength(0);
						} else {
							line.append(c);
						}
					}
				}
			}
		} catch (IOException | RuntimeException ignored) {
			// Reached when the child is killed; tick() reaps
		}
	}

	/** Drains stderr so the helper's errors can reach the log: it's a pipe, so nothing shows otherwise. */
	private static void readErrors(Process process, StringBuffer into) {
		try (Reader in = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
			char[] chunk = new char[1024];
			int read;
			while ((read = in.read(chunk)) > 0) {
				// Keep a bit, and keep draining past it, so a chatty helper can't fill the pipe and block.
				int room = 2000 - into.length();
				if (room > 0) {
					into.append(chunk, 0, Math.min(room, read));
				}
			}
		} catch (IOException | RuntimeException ignored) {
			// Reached when the child is killed; nothing to keep
		}
	}

	private void handle(CharSequence line, int gen) {
		// Lines not starting with '{' are ignored entirely and don't reset the watchdog.
		if (gen != generation || line.isEmpty() || line.charAt(0) != '{') {
			return;
		}
		lastLineAt = System.currentTimeMillis(); // any line, even an error, proves it's alive
		JsonObject json;
		try {
			JsonElement element = JsonParser.parseString(line.toString());
			if (!element.isJsonObject()) {
				return;
			}
			json = element.getAsJsonObject();
		} catch (RuntimeException e) {
			// A malformed line is skipped.
			return;
		}

		if (json.has("session")) {
			long now = System.nanoTime();
			// Both the parse and the stale-snapshot clamp use the same nanoTime reading, so they
			// agree on "now".
			SpotifyState parsed = SpotifyState.parse(json, now);
			// Build the clamped replacement as a local and publish it only after the generation
			// re-check, so a line from a helper we stopped can't flip answered or the state.
			SpotifyState next = parsed;
			if (!parsed.playing()) {
				// Remember when playback was last seen stopped
				lastNotPlayingNanos = now;
			} else if (lastNotPlayingNanos != 0 && parsed.atNanos() < lastNotPlayingNanos) {
				// A playing snapshot timed before the last not-playing one is stale; pin its
				// time to that moment so advancing it can't jump backwards.
				next = parsed.withPosition(parsed.positionMs(), lastNotPlayingNanos);
			}
			// Drop it if the helper was replaced while parsing.
			if (gen != generation) {
				return;
			}
			state = next;
			answered = true;
			return;
		}

		if (json.has("cover")) {
			SpotifyCover.Image decoded = decodeCover(json);
			// Checked after the decode, so an old helper's cover can't land or clear the
			// watchdog's boot window for the new one.
			if (gen != generation) {
				return;
			}
			cover = decoded;
			answered = true;
			return;
		}

		JsonElement error = json.get("error");
		if (error != null) {
			SkyMe.LOGGER.debug("[SkyMe] Spotify Controller helper: {}", error);
		}
	}

	/**
	 * Decode a cover line's payload and tag it with a new version. Called only from the reader
	 * thread.
	 */
	private SpotifyCover.@Nullable Image decodeCover(JsonObject json) {
		JsonElement data = json.get("data");
		// A missing or non-string data field also clears the art rather than keeping the old
		// image.
		if (data == null || !data.isJsonPrimitive() || !data.getAsJsonPrimitive().isString()) {
			return null;
		}
		String base64 = data.getAsString();
		// The null is published at the cover assignment below. An empty payload therefore clears
		// the shown art and still counts as an answer.
		if (base64.isEmpty()) {
			// An empty payload means there is no art
			return null;
		}

		int[] pixels;
		try {
			pixels = SpotifyCover.decode(Base64.getDecoder().decode(base64));
		} catch (IllegalArgumentException e) {
			// Malformed base64 from a broken helper; skipped the same way a malformed snapshot is
			return null;
		}
		// The version is raised before the generation check in handle(). A discarded cover still
		// consumes a number, so versions only ever increase.
		return pixels == null ? null : new SpotifyCover.Image(++coverVersion, pixels);
	}

	/** The Windows PowerShell host, resolved from %SystemRoot% so the ambient PATH can't supply a {@code powershell.exe}; the bare name only if the file is gone. */
	private static String powershell() {
		// If SystemRoot is unset, blank or lacks the file, the bare name falls back to the normal
		// executable search.
		String root = System.getenv("SystemRoot");
		if (root != null && !root.isBlank()) {
			Path candidate = Path.of(root, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
			if (Files.isRegularFile(candidate)) {
				return candidate.toString();
			}
		}
		return "powershell.exe";
	}

	/** The helper script, UTF-16LE encoded for {@code -EncodedCommand}; {@code null} if it can't be loaded or is too long. */
	public static @Nullable String encodedScript() {
		// Only a successful load is cached. A failure returns null each time but logs once,
		// through loggedScriptError.
		if (encodedScript != null) {
			return encodedScript;
		}
		try (InputStream in = SmtcHelper.class.getResourceAsStream(SCRIPT)) {
			if (in == null) {
				throw new IOException("missing " + SCRIPT);
			}
			String encoded = encode(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// Worked numbers: base64 of UTF-16LE takes 8/3 chars per script char. So 12,000 kept
			// chars become 24,000 bytes, which is 32,000 encoded chars, exactly the cap.
			if (encoded.length() > MAX_ENCODED) {
				// Defense in depth: a script this long would fail the spawn with no exception we'd see.
				throw new IOException("script too long: " + encoded.length());
			}
			encodedScript = encoded;
			return encoded;
		} catch (IOException e) {
			if (!loggedScriptError) {
				loggedScriptError = true;
				SkyMe.LOGGER.error("[SkyMe] Spotify Controller: can't load its helper script", e);
			}
			return null;
		}
	}

	/**
	 * Strip blank lines and whole-line comments, then UTF-16LE encode for {@code -EncodedCommand}.
	 * Each kept line gets a newline so a trailing {@code #} comment can't swallow a statement that
	 * follows it. Static and pure so tests can pin it without touching powershell.
	 */
	static String encode(String script) {
		StringBuilder builder = new StringBuilder(script.length());
		// CRLF input is handled because strip() removes the trailing '\r'. Leading indentation is
		// dropped too.
		for (String line : script.split("\n")) {
			String trimmed = line.strip();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}
			builder.append(trimmed).append('\n');
		}
		return Base64.getEncoder().encodeToString(builder.toString().getBytes(StandardCharsets.UTF_16LE));
	}
}
