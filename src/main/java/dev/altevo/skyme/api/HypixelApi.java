package dev.altevo.skyme.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Hypixel GET client with a per-path response cache, deduplication of concurrent requests, and two
 * sources: the user's own keys and the SkyMe API server. Each source has its own backoff.
 */
public final class HypixelApi {

	private static final String BASE = "https://api.hypixel.net";
	/** The default SkyMe API server – the bridge for users without their own key. */
	static final String PROXY_BASE = "https://api.skyme.dev";
	/** Exactly the endpoints the SkyMe API server is willing to relay (hex uuid as parameter). */
	private static final Pattern PROXY_PATHS = Pattern.compile(
			"/v2/(?:skyblock/(?:profiles\\?uuid|museum\\?profile|garden\\?profile"
					+ "|bingo\\?uuid|auction\\?player)"
					+ "|status\\?uuid|player\\?uuid|guild\\?player)="
					+ "[0-9a-fA-F-]{32,36}");

	/** Shared polite limit for the server. */
	static final int PROXY_BUCKET_SIZE = 20;
	private static final long PROXY_REFILL_MS = 3000; // 1 token / 3 s = 20/min, with burst

	/** Parallel threads toward the server. */
	static final int PROXY_MAX_IN_FLIGHT = 2;

	private static final long BACKOFF_BASE_MS = 5_000;
	private static final long BACKOFF_MAX_MS = 5 * 60_000;
	private static final long PROXY_UNAVAILABLE_MS = 10 * 60_000; // 503/403 from the server: don't ask again for 10 min
	private static final long PROXY_UNREACHABLE_MS = 60_000;      // server unreachable: short pause, then retry
	private static final long NOTICE_EVERY_MS = 10_000;

	public static final String PROXY_SOURCE = "SkyMe API server";

	/** Max. length of answer excerpts in errors/crash reports. */
	private static final int SNIPPET_CHARS = 300;
	private static final Pattern KEY_LIKE = Pattern.compile(
			"(?i)((?:api[-_ ]?key|\\bkey)[\"']?\\s*[:=]\\s*[\"']?)[^\\s\"',;&}]{6,}");

	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();

	/** HTTP layer – replaceable in tests. */
	private static final Transport DEFAULT_TRANSPORT = HypixelApi::sendHttp;
	/** Shared daemon threads for requests to the SkyMe API server – at most 2 run in parallel. */
	private static final ExecutorService PROXY_EXECUTOR = Executors.newFixedThreadPool(
			PROXY_MAX_IN_FLIGHT, runnable -> {
				// With only two threads, any further SkyMe API server fetches wait in the executor
				// queue instead of running in parallel.
				Thread thread = new Thread(runnable, PROXY_SOURCE);
				thread.setDaemon(true);
				return thread;
			});

	/**
	 * Entries are never dropped when they expire. They are only overwritten by a later store or
	 * wiped by onKeysChanged and setTestTransport.
	 */
	private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();
	private static final Map<String, CompletableFuture<JsonObject>> IN_FLIGHT = new ConcurrentHashMap<>();
	/** Slots rejected this session (e.g. expired dev key) – not retried even if tried again. */
	private static final Set<String> REJECTED = ConcurrentHashMap.newKeySet();

	/** Shared 429 backoff. Own fetch pool and proxy executor are separate, hence separate limiters. */
	private static final Backoff OWN = new Backoff();
	private static final Backoff PROXY = new Backoff();

	private static volatile Transport transport = DEFAULT_TRANSPORT;
	/** Token-bucket state of the SkyMe API server. */
	private static double proxyTokens = PROXY_BUCKET_SIZE;
	private static long proxyTokensAt = System.currentTimeMillis();
	/** Until then, no further requests are sent to the SkyMe API server. */
	private static volatile long proxyUnavailableUntil = 0;
	/** Last "Slow down" chat line – purely for spam protection. */
	private static volatile long lastNoticeAt = 0;

	private HypixelApi() {
	}

	/** HTTP layer – testable seam. */
	@FunctionalInterface
	public interface Transport {
		Reply send(URI uri, Map<String, String> headers) throws IOException, InterruptedException;
	}

	/**
	 * Keys went away or changed: errors from now on are not for keys that no longer exist –
	 * so everything learned under the old keys is wiped.
	 */
	static void onKeysChanged() {
		REJECTED.clear();
		CACHE.clear();
		proxyUnavailableUntil = 0;
	}

	/** Is there at least one own, usable key in the config right now? */
	public static boolean hasOwnKey() {
		ApiKeys.Keys keys = ApiKeys.get();
		return isSet(keys.primary) || isSet(keys.secondary) || isSet(keys.development);
	}

	private static boolean isSet(@Nullable String key) {
		return key != null && !key.isBlank();
	}

	private static boolean proxyEnabled() {
		return SkyMeConfigManager.get().api.useSkyMeServer;
	}

	/**
	 * Runs a Hypixel GET request for {@code path} (incl. query). Own keys and, if enabled,
	 * the SkyMe API server, in the configured key order.
	 *
	 * @param need {@link Need#NOW} for someone waiting for an answer, {@link Need#PREFETCH}
	 *             for background prefetches.
	 */
	public static CompletableFuture<JsonObject> get(String path, Duration ttl, Need need) {
		// A cache hit hands every caller the same JsonObject that stays in the cache, so a caller
		// that mutates it changes what later callers get.
		Cached cached = CACHE.get(path);
		if (cached != null && cached.expiresAt > System.currentTimeMillis())
			return CompletableFuture.completedFuture(cached.body);

		boolean hasKey = hasOwnKey();
		// PROXY_PATHS must match the whole path, so an extra query parameter keeps the request on
		// own keys. PREFETCH never goes to the server.
		boolean viaProxy = need == Need.NOW && proxyEnabled()
				&& PROXY_PATHS.matcher(path).matches();

		synchronized (HypixelApi.class) {
			// Deduplication is keyed by path only: a second caller joins the first caller's
			// future, and the first caller's ttl and need apply.
			CompletableFuture<JsonObject> inFlight = IN_FLIGHT.get(path);
			if (inFlight != null) return inFlight;
			CompletableFuture<JsonObject> created;
			try {
				created = route(path, ttl, need, hasKey, viaProxy);
			} catch (ApiException e) {
				// route throws synchronously for hold-backs and missing keys. Such failures are
				// not registered in IN_FLIGHT, so the next call decides afresh.
				return CompletableFuture.failedFuture(new CompletionException(e));
			}
			IN_FLIGHT.put(path, created);
			// The two-argument remove only drops this future's own entry, never a newer one for
			// the same path. An already-failed future is removed at once, still under the lock.
			created.whenComplete((ignored, error) -> IN_FLIGHT.remove(path, created));
			return created;
		}
	}

	/** Without an own key only the server is tried; with both, the key order decides which goes first. */
	private static CompletableFuture<JsonObject> route(String path, Duration ttl, Need need,
													   boolean hasKey, boolean viaProxy) {
		if (!hasKey)
			return viaProxy
					? startProxy(path, ttl, need)
					: startOwn(path, ttl, need, false); // no key at all: "No key set"
		if (!viaProxy)
			return startOwn(path, ttl, need, true);    // not relayed by the server: own key only

		boolean serverFirst = SkyMeConfigManager.get().api.keyOrder
				== SkyMeConfig.KeyOrder.SERVER_FIRST;
		Supplier<CompletableFuture<JsonObject>> own = () -> startOwn(path, ttl, need, true);
		Supplier<CompletableFuture<JsonObject>> proxy = () -> startProxy(path, ttl, need);
		Supplier<CompletableFuture<JsonObject>> first = serverFirst ? proxy : own;
		Supplier<CompletableFuture<JsonObject>> second = serverFirst ? own : proxy;

		return attempt(first).exceptionallyCompose(error -> {
			// Only NO_KEY moves on to the second source. A rate limit or HTTP error from the first
			// source is passed through without trying the other one.
			if (!noUsableKey(error)) return CompletableFuture.failedFuture(error);
			return attempt(second).exceptionallyCompose(secondError -> {
				// The second error carries the first one as suppressed.
				Throwable secondCause = unwrap(secondError), firstCause = unwrap(error);
				// Throwable.addSuppressed rejects suppressing an exception into itself, hence the
				// identity check.
				if (secondCause != firstCause) secondCause.addSuppressed(firstCause);
				return CompletableFuture.failedFuture(secondError);
			});
		});
	}

	private static Throwable unwrap(Throwable error) {
		// Unwraps one level only, matching how this class wraps every ApiException in a single
		// CompletionException.
		return error instanceof CompletionException && error.getCause() != null
				? error.getCause() : error;
	}

	private static CompletableFuture<JsonObject> attempt(
			Supplier<CompletableFuture<JsonObject>> supplier) {
		try {
			return supplier.get();
		} catch (ApiException e) {
			return CompletableFuture.failedFuture(new CompletionException(e));
		}
	}

	private static boolean noUsableKey(Throwable error) {
		Throwable cause = unwrap(error);
		return cause instanceof ApiException api && api.reason == ApiException.Reason.NO_KEY;
	}

	/** The own-key fetch; fails with NO_KEY when no key is set. */
	private static CompletableFuture<JsonObject> startOwn(String path, Duration ttl, Need need,
														  boolean hasKey) {
		if (!hasKey)
			throw new ApiException(ApiException.Reason.NO_KEY,
					"No valid Hypixel API key set (/skyme → API)");
		// The backoff is checked before anything is sent, so a held-back request never reaches
		// Hypixel.
		long wait = OWN.remainingMs();
		if (wait > 0) {
			throw holdBack(need,
					"Slow down – the Hypixel API is rate-limited, try again in "
							+ seconds(wait) + "s", OWN_SOURCE, path, wait);
		}
		// No executor is given, so own-key fetches run on the common ForkJoinPool, separate from
		// PROXY_EXECUTOR.
		return CompletableFuture.supplyAsync(() -> fetchOwn(path, ttl));
	}

	// ------------------------------------------------------------------
	// Own keys
	// ------------------------------------------------------------------

	private static final String OWN_SOURCE = "own key";

	private static JsonObject fetchOwn(String path, Duration ttl) {
		List<Slot> usable = usableSlots();
		// Empty because every set slot was rejected earlier, or because no key is set any more.
		// rejectedError tells the two apart.
		if (usable.isEmpty())
			throw rejectedError(path);

		List<String> rejectedNames = new ArrayList<>();
		String lastRejectedBody = "";
		for (Slot slot : usable) {
			Reply reply = call(URI.create(BASE + path), Map.of("API-Key", slot.key),
					slot.name, path);
			// Slots are tried in primary, secondary, development order. Only a 403 moves on to the
			// next slot; 429 and every other status end the loop at once.
			switch (reply.status()) {
				case 200 -> {
					OWN.success();
					return store(path, reply.body(), ttl, slot.name);
				}
				case 403 -> {
					REJECTED.add(slot.name);
					rejectedNames.add(slot.name);
					lastRejectedBody = reply.body();
					SkyMe.LOGGER.warn(
							"[SkyMe] Hypixel rejected the {} API key ({}), trying the next one",
							slot.name, ApiKeys.mask(slot.key));
				}
				case 429 -> {
					// ratelimit-reset is preferred, then retry-after, then 60 s. The wait actually
					// used is the larger of this hint and the exponential backoff.
					long seconds = reply.headerLong("ratelimit-reset",
							reply.headerLong("retry-after", 60));
					long wait = OWN.failure(seconds * 1000);
					throw new ApiException(ApiException.Reason.RATE_LIMITED,
							"Rate limited for " + seconds(wait) + "s", 429, slot.name, path,
							snippet(reply.body()), "", seconds(wait), false);
				}
				default -> {
					// Only 5xx statuses count towards the backoff, with no minimum. Other 4xx
					// statuses fail without delaying later requests.
					if (reply.status() >= 500) OWN.failure(0);
					throw new ApiException(ApiException.Reason.ERROR,
							"Hypixel API returned HTTP " + reply.status() + cause(reply.body()),
							reply.status(), slot.name, path, snippet(reply.body()),
							"", 0, false);
				}
			}
		}
		// Reached only when every tried slot answered 403. NO_KEY lets route fall back to the
		// SkyMe API server.
		throw new ApiException(ApiException.Reason.NO_KEY,
				"All Hypixel API keys were rejected (expired dev key?)", 403,
				String.join("+", rejectedNames), path, snippet(lastRejectedBody), "", 0, false);
	}

	private static ApiException rejectedError(String path) {
		if (REJECTED.isEmpty())
			return new ApiException(ApiException.Reason.NO_KEY,
					"No valid Hypixel API key set (/skyme → API)");
		return new ApiException(ApiException.Reason.NO_KEY,
				"All Hypixel API keys were rejected (expired dev key?)", 403,
				String.join("+", REJECTED), path, "", "rejected earlier this session", 0, false);
	}

	/** Cause hint from Hypixel's error body ({@code "cause": "..."}), "" if absent – appended to the error message. */
	private static String cause(@Nullable String body) {
		if (body == null || body.isBlank()) return "";
		try {
			JsonObject json = JsonParser.parseString(body).getAsJsonObject();
			if (!json.has("cause") || !json.get("cause").isJsonPrimitive()) return "";
			String cause = redact(json.get("cause").getAsString());
			return ": " + (cause.length() > 120 ? cause.substring(0, 120) + "…" : cause);
		} catch (RuntimeException ignored) {
			return "";
		}
	}

	// ------------------------------------------------------------------
	// SkyMe API server (switchable, two shared threads)
	// ------------------------------------------------------------------

	private static CompletableFuture<JsonObject> startProxy(String path, Duration ttl, Need need) {
		long now = System.currentTimeMillis();
		// Unavailable: exactly the NO_KEY hint a keyless setup gets – no
		// error run up front, the setup screen tells the user what needs to be done.
		if (now < proxyUnavailableUntil) {
			// Status 0 marks that nothing was sent. The NO_KEY reason lets route fall back to an
			// own key.
			throw proxyUnavailable(0, path, "", "not asked again for "
					+ seconds(proxyUnavailableUntil - now) + "s after an earlier failure");
		}

		long wait = PROXY.remainingMs();
		if (wait > 0) {
			throw holdBack(need, "Slow down – SkyMe's API server is rate-limited, try again in "
					+ seconds(wait) + "s", PROXY_SOURCE, path, wait);
		}

		// Shared token bucket: one token refills every PROXY_REFILL_MS.
		proxyTokens = Math.min(PROXY_BUCKET_SIZE,
				proxyTokens + (now - proxyTokensAt) / (double) PROXY_REFILL_MS);
		// The timestamp moves forward even when no token is taken, because the elapsed time has
		// already been credited to proxyTokens.
		proxyTokensAt = now;
		if (proxyTokens < 1) {
			// Time until the bucket holds one whole token. Example: 0.4 tokens left gives 0.6 ×
			// 3000 = 1800 ms, shown as 2 s.
			long tokenWait = (long) Math.ceil((1 - proxyTokens) * PROXY_REFILL_MS);
			throw holdBack(need, "Slow down – SkyMe's API server is rate-limited, try again in "
					+ seconds(tokenWait) + "s", PROXY_SOURCE, path, tokenWait);
		}
		proxyTokens--;

		return CompletableFuture.supplyAsync(() -> fetchProxy(path, ttl), PROXY_EXECUTOR);
	}

	private static JsonObject fetchProxy(String path, Duration ttl) {
		Reply reply;
		try {
			reply = call(URI.create(PROXY_BASE + path), Map.of(), PROXY_SOURCE, path);
		} catch (ApiException unreachable) {
			// Server unreachable: leave it alone for a while.
			if (unreachable.reason == ApiException.Reason.ERROR) {
				// call only raises ERROR for I/O failures and interrupts, so any failure to get an
				// answer pauses the server for one minute.
				proxyUnavailableUntil = System.currentTimeMillis() + PROXY_UNREACHABLE_MS;
				throw proxyUnavailable(0, path, "", unreachable.getMessage());
			}
			throw unreachable;
		}
		int status = reply.status();
		if (status == 200) {
			PROXY.success();
			String cacheState = reply.headers().get("x-skyme-cache");
			boolean stale = "STALE".equalsIgnoreCase(cacheState);
			// STALE data from the server is cached for at most a minute.
			Duration effectiveTtl = stale && ttl.toMinutes() >= 1 ? Duration.ofMinutes(1) : ttl;
			return store(path, reply.body(), effectiveTtl, PROXY_SOURCE);
		}
		if (status == 429) {
			long wait = PROXY.failure(reply.headerLong("retry-after", 60) * 1000);
			throw new ApiException(ApiException.Reason.RATE_LIMITED,
					"Slow down – SkyMe's API server is rate-limited, try again in " + seconds(wait) + "s",
					429, PROXY_SOURCE, path, snippet(reply.body()), "", seconds(wait), false);
		}
		// Both statuses pause the server for ten minutes and surface as NO_KEY, so route can still
		// fall back to an own key.
		if (status == 503 || status == 403) {
			// Same hint for the user as a missing key (own key or server in the setup screen).
			proxyUnavailableUntil = System.currentTimeMillis() + PROXY_UNAVAILABLE_MS;
			throw proxyUnavailable(status, path, snippet(reply.body()), "");
		}
		// Other 4xx statuses fail without any backoff.
		if (status >= 500) PROXY.failure(0);
		throw new ApiException(ApiException.Reason.ERROR,
				"SkyMe's API server returned HTTP " + status + cause(reply.body()), status,
				PROXY_SOURCE, path, snippet(reply.body()), "", 0, false);
	}

	/** Server out of play (unreachable / 503 / 403): same hint as for missing keys. */
	private static ApiException proxyUnavailable(int status, String path, String body, String detail) {
		return new ApiException(ApiException.Reason.NO_KEY,
				"No Hypixel API key set and SkyMe's API server isn't available right now"
						+ " (/skyme → API). Get your own free key at developer.hypixel.net",
				status, PROXY_SOURCE, path, body, detail, 0, false);
	}

	private static JsonObject store(String path, String body, Duration ttl, String source) {
		JsonObject json;
		try {
			json = JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new ApiException(ApiException.Reason.ERROR,
					sourceName(source) + " sent an unreadable answer",
					200, source, path, snippet(body), e.getClass().getSimpleName(), 0, false);
		}
		// A body with success=false is never cached, even though it arrived with HTTP 200.
		if (json.has("success") && json.get("success").isJsonPrimitive()
				&& !json.get("success").getAsBoolean()) {
			throw new ApiException(ApiException.Reason.ERROR,
					sourceName(source) + " answered success=false" + cause(body),
					200, source, path, snippet(body), "", 0, false);
		}
		// Expiry is counted from the moment of storing. A zero ttl yields an entry that get never
		// serves.
		CACHE.put(path, new Cached(json, System.currentTimeMillis() + ttl.toMillis()));
		return json;
	}

	/** "The Hypixel API" or "SkyMe's API server" – for messages in the running text. */
	private static String sourceName(String source) {
		return PROXY_SOURCE.equals(source) ? "SkyMe's API server" : "The Hypixel API";
	}

	/**
	 * Slow-down path: builds a RATE_LIMITED error without sending anything; for
	 * {@link Need#NOW} a throttled chat notice is shown as well.
	 */
	private static ApiException holdBack(Need need, String message, String source, String path,
										 long wait) {
		long now = System.currentTimeMillis();
		// One chat notice per 10 s at most, shared by both sources. PREFETCH never notifies.
		boolean notify = need == Need.NOW && now - lastNoticeAt >= NOTICE_EVERY_MS;
		if (notify) {
			lastNoticeAt = now;
			Minecraft client = Minecraft.getInstance();
			// The chat line is posted to the client thread, because holdBack runs on caller or
			// pool threads.
			if (client != null)
				client.execute(() -> SkyMe.message(
						Component.literal(message).withStyle(ChatFormatting.YELLOW)));
		}
		return new ApiException(ApiException.Reason.RATE_LIMITED, message,
				0, source, path, "", "held back by SkyMe (not sent)", seconds(wait), notify);
	}

	private static long seconds(long millis) {
		// Rounds up and never goes below 1. Example: 1800 ms gives 2, 3001 ms gives 4, and 0 gives
		// 1.
		return Math.max(1, (millis + 999) / 1000);
	}

	// ------------------------------------------------------------------

	/** One HTTP answer: status, body and headers. */
	public record Reply(int status, String body, Map<String, String> headers) {
		long headerLong(String name, long fallback) {
			try {
				String value = headers.get(name);
				// Header values of 0 or less become 1. A non-numeric value falls back.
				return value == null ? fallback : Math.max(1, Long.parseLong(value.trim()));
			} catch (NumberFormatException ignored) {
				return fallback;
			}
		}
	}

	/** Where a request should go. */
	public enum Need {
		/** Someone is waiting: may also fall back to the SkyMe API server. Notices the slow-down in chat. */
		NOW,
		/** Background prefetch: own keys only. */
		PREFETCH
	}

	private static Reply call(URI uri, Map<String, String> headers, String source, String path) {
		Map<String, String> withUA = new LinkedHashMap<>(headers);
		// The headers are copied into a mutable map because callers pass Map.of. The User-Agent
		// always overrides any caller value.
		withUA.put("User-Agent", "SkyMe/" + SkyMe.VERSION);
		try {
			return transport.send(uri, withUA);
		} catch (InterruptedException interrupted) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			throw new ApiException(ApiException.Reason.ERROR, "Interrupted",
					0, source, path, "", "InterruptedException", 0, false);
		} catch (IOException e) {
			throw new ApiException(ApiException.Reason.ERROR, "Network error: " + e.getMessage(),
					0, source, path, "", e.getClass().getSimpleName() + ": " + e.getMessage(),
					0, false);
		}
	}

	/** Redacted, whitespace-collapsed excerpt of an answer body, at most SNIPPET_CHARS characters. */
	public static String snippet(@Nullable String body) {
		if (body == null || body.isEmpty()) return "";
		// Redaction runs before whitespace collapsing and truncation, so a key is replaced while
		// it is still whole and contiguous.
		String snippet = redact(body).replaceAll("\\s+", " ").trim();
		return snippet.length() > SNIPPET_CHARS
				? snippet.substring(0, SNIPPET_CHARS) + "…" : snippet;
	}

	/**
	 * Redacts all recognizable key shapes: configured key values themselves and
	 * {@code key: …}-shaped values (heuristic – also applies to foreign keys in foreign answers).
	 */
	public static String redact(@Nullable String text) {
		if (text == null || text.isEmpty()) return "";
		String redacted = text;
		ApiKeys.Keys keys = ApiKeys.get();
		for (String key : new String[]{keys.primary, keys.secondary, keys.development}) {
			// Keys shorter than 4 characters are not replaced, so very short values do not blank
			// out unrelated text. Matching ignores case.
			if (isSet(key) && key.trim().length() >= 4)
				redacted = Pattern.compile(Pattern.quote(key.trim()), Pattern.CASE_INSENSITIVE)
						.matcher(redacted).replaceAll("<key>");
		}
		// Group 1 keeps the label and separator. Example: "apiKey": "abcdef12" becomes "apiKey":
		// "<key>". Values under 6 characters stay.
		return KEY_LIKE.matcher(redacted).replaceAll("$1<key>");
	}

	/** Anonymized state summary for crash reports. Never contains a key, only its indicator. */
	public static String diagnosticsSummary() {
		ApiKeys.Keys keys = ApiKeys.get();
		List<String> present = new ArrayList<>();
		if (isSet(keys.primary)) present.add("primary");
		if (isSet(keys.secondary)) present.add("secondary");
		if (isSet(keys.development)) present.add("development");
		long now = System.currentTimeMillis();
		String server = !proxyEnabled() ? "off"
				: now < proxyUnavailableUntil
						? "on (paused " + seconds(proxyUnavailableUntil - now) + "s after a failure)"
						: "on";
		return "own keys set: " + (present.isEmpty() ? "none" : String.join(", ", present))
				+ "; rejected this session: " + (REJECTED.isEmpty() ? "none" : String.join(", ", new TreeSet<>(REJECTED)))
				+ "; SkyMe API server: " + server
				+ "; key order: " + SkyMeConfigManager.get().api.keyOrder
				+ "; backoff left: own " + Math.max(0, OWN.remainingMs() / 1000) + "s, server "
				+ Math.max(0, PROXY.remainingMs() / 1000) + "s";
	}

	private static Reply sendHttp(URI uri, Map<String, String> headers)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(uri)
				.timeout(Duration.ofSeconds(15))
				.GET();
		headers.forEach(request::header);
		HttpResponse<String> response = HTTP.send(request.build(),
				HttpResponse.BodyHandlers.ofString());
		Map<String, String> headerValues = new LinkedHashMap<>();
		response.headers().map().forEach((name, values) -> {
			// Header names are lower-cased and only the first value is kept, so lookups such as
			// retry-after must use lower-case names.
			if (!values.isEmpty()) headerValues.put(name.toLowerCase(Locale.ROOT), values.getFirst());
		});
		return new Reply(response.statusCode(), response.body(), headerValues);
	}

	private static List<Slot> usableSlots() {
		ApiKeys.Keys keys = ApiKeys.get();
		List<Slot> slots = new ArrayList<>();
		addSlot(slots, "primary", keys.primary);
		addSlot(slots, "secondary", keys.secondary);
		addSlot(slots, "development", keys.development);
		return slots;
	}

	private static void addSlot(List<Slot> slots, String name, @Nullable String key) {
		// The trimmed key is what gets sent. Blank slots and slots rejected this session are left
		// out.
		if (key != null && !key.isBlank() && !REJECTED.contains(name))
			slots.add(new Slot(name, key.trim()));
	}

	public static CompletableFuture<List<String>> testKeys() {
		return CompletableFuture.supplyAsync(() -> {
			ApiKeys.Keys keys = ApiKeys.get();
			List<String> results = new ArrayList<>();
			String[][] slots = {
					{"Primary", keys.primary},
					{"Secondary", keys.secondary},
					{"Development", keys.development}
			};
			for (String[] slot : slots) {
				// Unlike usableSlots, this checks every set key, including ones rejected this
				// session.
				if (slot[1] == null || slot[1].isBlank()) {
					results.add(slot[0] + ": not set");
					continue;
				}
				try {
					// Lightweight counts endpoint as a key check.
					Reply reply = call(URI.create(BASE + "/v2/counts"),
							Map.of("API-Key", slot[1].trim()),
							slot[0].toLowerCase(Locale.ROOT), "/v2/counts");
					String label = switch (reply.status()) {
						case 200 -> "valid";
						case 403 -> "invalid or expired";
						case 429 -> "valid, but rate limited right now";
						default -> "HTTP " + reply.status();
					};
					results.add(slot[0] + " " + ApiKeys.mask(slot[1]) + ": " + label);
				} catch (ApiException e) {
					results.add(slot[0] + ": " + e.getMessage());
				}
			}
			results.add(proxyStatus());
			// An explicit test starts over: errors from before the test are forgotten.
			onKeysChanged();
			return results;
		});
	}

	/** Answer line for the test; tells exactly when the server is used and when not. */
	private static String proxyStatus() {
		if (!proxyEnabled())
			return "SkyMe API server: switched off (/skyme → API)";
		String usage = hasOwnKey()
				? "SkyMe API server (not used, your own key comes first)"
				: "SkyMe API server (used while you have no key)";
		try {
			Reply reply = call(URI.create(PROXY_BASE + "/health"), Map.of(),
					PROXY_SOURCE, "/health");
			if (reply.status() == 429) return usage + ": rate-limited right now, try again in a minute";
			if (reply.status() != 200) return usage + ": unavailable (HTTP " + reply.status() + ")";
			JsonObject json = JsonParser.parseString(reply.body()).getAsJsonObject();
			// getAsBoolean on a non-boolean value throws, which ends up as "unexpected answer"
			// below.
			if (!json.has("configured") || !json.get("configured").getAsBoolean())
				return usage + ": reachable, but not set up yet";
			return usage + ": online";
		} catch (ApiException e) {
			return usage + ": unreachable";
		} catch (RuntimeException e) {
			return usage + ": unexpected answer";
		}
	}

	/** A response does not have to be a live HTTP – tests and alternative layers fill it directly. */
	public static void setTestTransport(@Nullable Transport test) {
		transport = test != null ? test : DEFAULT_TRANSPORT;
		// An in-flight run from the old layer would still deliver a stale answer – so clear it as well.
		synchronized (HypixelApi.class) {
			IN_FLIGHT.clear();
			REJECTED.clear();
			CACHE.clear();
			OWN.reset();
			PROXY.reset();
			proxyTokens = PROXY_BUCKET_SIZE;
			proxyTokensAt = System.currentTimeMillis();
			proxyUnavailableUntil = 0;
			lastNoticeAt = 0;
		}
	}

	/** Shared exponential backoff for one limiter (own-key pool, SkyMe's API server). */
	private static final class Backoff {
		private int failures;
		private long until;

		synchronized long remainingMs() {
			return until - System.currentTimeMillis();
		}

		/** Registers a failure (429 or 5xx). {@code minMs} is Hypixel's or the server's {@code retry-after/reset} hint. */
		synchronized long failure(long minMs) {
			// The cap keeps the shift below bounded: 5000 << 15 still fits a long, and the result
			// is capped at five minutes anyway.
			failures = Math.min(failures + 1, 16);
			// Example with no larger hint: 5 s, 10 s, 20 s … up to 300 s from the seventh failure
			// on. A retry-after of 60 s wins over the first 5 s.
			long wait = Math.max(minMs, Math.min(BACKOFF_MAX_MS, BACKOFF_BASE_MS << (failures - 1)));
			until = System.currentTimeMillis() + wait;
			return wait;
		}

		/** A request got through normally: the next backoff starts at the base again. */
		synchronized void success() {
			// until is left unchanged. Only the growth of the next wait restarts from the base.
			failures = 0;
		}

		synchronized void reset() {
			failures = 0;
			until = 0;
		}
	}

	private record Cached(JsonObject body, long expiresAt) {
	}

	private record Slot(String name, String key) {
	}

	/**
	 * The only exception this class raises. reason drives the fallback (NO_KEY) and the slow-down
	 * handling (RATE_LIMITED).
	 */
	public static class ApiException extends RuntimeException {
		public enum Reason {NO_KEY, RATE_LIMITED, ERROR}
		public final Reason reason;

		/**
		 * HTTP status of the response (0 = no answer: unreachable, backoff, throttled).
		 * {@code source} names the key slot (primary / secondary / development) or
		 * {@link HypixelApi#PROXY_SOURCE}, {@code path} the fetched endpoint.
		 *
		 * <p>Crash-report contract: no answer body contains a key (see {@link #body});
		 * the SkyMe API server never saw the user's keys in the first place.</p>
		 */
		public final int status;
		public final String source;
		public final String path;
		public final String body;
		/** Non-HTTP detail (network error class, reason string, server cause). */
		public final String detail;
		/** Rounded-up seconds for the Reason.RATE_LIMITED path (wait times); 0 otherwise. */
		public final long waitSeconds;
		/** Whether the throttled chat notice was already shown for this error. */
		public final boolean noticeShown;

		ApiException(Reason reason, String message) {
			this(reason, message, 0, "", "", "", "", 0, false);
		}

		ApiException(Reason reason, String message, int status, String source, String path,
					 String body, String detail, long waitSeconds, boolean noticeShown) {
			super(message);
			this.reason = reason;
			this.status = status;
			this.source = source;
			this.path = path;
			this.body = body;
			this.detail = detail;
			this.waitSeconds = waitSeconds;
			this.noticeShown = noticeShown;
		}
	}
}
