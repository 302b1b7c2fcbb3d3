package dev.altevo.skyme.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** Where SkyMe looks for a newer release. GitHub's "latest release" endpoint is primary; the download
 *  site is the mirror and carries the checksum. */
public final class UpdateSource {
	public static final String RELEASES_API =
			"https://api.github.com/repos/example-dev/SkyMe-releases/releases/latest";
	public static final String SITE = "https://updates.example/downloads/";
	public static final String LATEST_JSON = SITE + "latest.json";

	/** Cap on one download. */
	static final long MAX_JAR_BYTES = 64L * 1024 * 1024;

	private UpdateSource() {
	}

	/** One outcome of an HTTP request — any status counts, so callers can tell "no release published"
	 *  (404) from "blocked" (403). */
	public record Response(int status, String body) {
	}

	/** The network, as much of it as the updater needs. */
	public interface Http {
		Response get(String url) throws IOException;

		/** Streams `url` into `dest`, refusing bodies over `maxBytes`. */
		void download(String url, Path dest, long maxBytes) throws IOException;
	}

	/** The download site's `latest.json`: the file that ships, its SHA-256 and the Minecraft version
	 *  named in the jar. */
	public record SiteFile(String version, String file, @Nullable String sha256, String date, String minecraft) {
		public String url() {
			return SITE + file;
		}
	}

	/** The newest published build. */
	public record Release(String version, List<String> notes, String source,
						  @Nullable SiteFile site, @Nullable String minecraft, boolean compatible) {
	}

	/** The release worth offering: GitHub's "latest release" when it answers, the download site
	 *  otherwise. The site is also asked when GitHub's tag is newer than `current`, because the site is
	 *  where the checksum lives. Throws when nothing answers. */
	static Release fetch(Http http, String current, String mcId) throws IOException {
		String gitHub = null;
		List<String> notes = List.of();
		try {
			Response r = http.get(RELEASES_API);
			if (r.status() != 200 || !(JsonParser.parseString(r.body()) instanceof JsonObject o)
					|| !o.has("tag_name")) {
				SkyMe.LOGGER.info("[SkyMe] GitHub releases answered {}, using updates.example", r.status());
			} else {
				String tag = o.get("tag_name").getAsString();
				// An unparseable tag leaves `gitHub` null, so the release comes from the site
				// instead.
				if (Versions.isValid(tag)) {
					gitHub = tag;
					// A missing or JSON-null body yields no notes rather than failing the check.
					notes = notes(o.has("body") && !o.get("body").isJsonNull() ? o.get("body").getAsString() : "");
				}
			}
		} catch (IOException | RuntimeException e) {
			// Timeouts, TLS, DNS, rate limits — every way to fail here means "just use the site".
			SkyMe.LOGGER.info("[SkyMe] GitHub releases unreachable ({}), using updates.example", e.toString());
		}

		SiteFile site = null;
		IOException siteFailure = null;
		// GitHub's tag alone is enough when it is not newer than `current`, so the site is skipped
		// and the release carries no SiteFile. With no usable tag the site is always asked.
		if (gitHub == null || Versions.isNewer(gitHub, current)) {
			try {
				site = fetchSite(http);
			} catch (IOException e) {
				siteFailure = e;
			}
		}

		// GitHub's tag wins over the site's version whenever both answered.
		String version = gitHub != null ? gitHub : site != null ? site.version() : null;
		if (version == null) {
			// Surfaces the site's own failure, since reaching here means GitHub gave no usable tag
			// either.
			throw siteFailure != null ? siteFailure : new IOException("No update source answered");
		}
		String suffix = Versions.buildSuffix(version);
		String core = Versions.core(version);
		// The site file, and with it the checksum, is attached only when it names the same core
		// version being offered. Otherwise it could describe another jar.
		boolean fromSite = site != null && Versions.compare(site.version(), core) == 0;
		// The Minecraft version comes from the site's jar name when attached, else from the tag's
		// build suffix.
		String mc = fromSite ? site.minecraft() : suffix;
		// An unknown Minecraft version counts as compatible.
		boolean compatible = mc == null || mc.equals(mcId);
		return new Release(core, notes, gitHub != null ? "github" : "website", fromSite ? site : null, mc, compatible);
	}

	static SiteFile fetchSite(Http http) throws IOException {
		Response r = http.get(LATEST_JSON);
		if (r.status() != 200) throw new IOException("updates.example answered " + r.status());
		JsonElement parsed;
		try {
			parsed = JsonParser.parseString(r.body());
		} catch (RuntimeException e) {
			throw new IOException("latest.json isn't valid JSON");
		}
		if (!(parsed instanceof JsonObject o) || !o.has("version") || !o.has("file")) {
			throw new IOException("latest.json has no version/file");
		}
		String version = o.get("version").getAsString();
		String file = o.get("file").getAsString();
		String[] parsedName = Versions.parseJarName(file);
		if (!Versions.isValid(version) || parsedName == null) {
			throw new IOException("latest.json names an unexpected file: " + file);
		}
		if (Versions.compare(parsedName[0], version) != 0) {
			// Disagreeing with itself: the checksum beside this file could belong to another jar.
			throw new IOException("latest.json's file " + file + " isn't version " + version);
		}
		String sha = o.has("sha256") && !o.get("sha256").isJsonNull()
				? o.get("sha256").getAsString().trim().toLowerCase(Locale.ROOT) : null;
		// A malformed checksum is dropped rather than failing the check, so the file is still
		// offered, just without a hash.
		if (sha != null && !sha.matches("[0-9a-f]{64}")) {
			sha = null;
		}
		String date = o.has("date") && !o.get("date").isJsonNull() ? o.get("date").getAsString() : "";
		// The version is stored as its core and the Minecraft version as read from the jar name,
		// which `fetch` compares against.
		return new SiteFile(Versions.core(version), file, sha, date, parsedName[1]);
	}

	private static final int MAX_NOTE_LINES = 3;
	private static final int MAX_NOTE_LENGTH = 120;

	/** Turns a release body into a few short lines for a toast: bullets, headings and markdown marks
	 *  stripped, at most three lines, each cut to 120 characters. */
	static List<String> notes(String body) {
		List<String> lines = new java.util.ArrayList<>();
		for (String raw : body.split("\\R")) {
			String line = raw.trim()
					.replaceFirst("^(#+|[-*•]|\\d+\\.)\\s+", "") // bullets and headings
					.replace("**", "")
					.replace("`", "")
					.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.length() > MAX_NOTE_LENGTH) {
				// 119 characters plus the ellipsis keeps each line at exactly 120.
				line = line.substring(0, MAX_NOTE_LENGTH - 1) + "…";
			}
			lines.add(line);
			if (lines.size() == MAX_NOTE_LINES) {
				break;
			}
		}
		return List.copyOf(lines);
	}

	/** The shipping implementation over the JDK client. */
	static final class RealHttp implements Http {
		private static final HttpClient CLIENT = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10))
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();

		private static HttpRequest.Builder request(String url) {
			return HttpRequest.newBuilder(URI.create(url))
					.timeout(Duration.ofSeconds(20))
					.header("User-Agent", "SkyMe/" + SkyMe.VERSION)
					.GET();
		}

		@Override
		public Response get(String url) throws IOException {
			HttpRequest.Builder b = request(url);
			// GitHub's media type is sent only to the API host.
			if (url.startsWith("https://api.github.com/")) {
				b.header("Accept", "application/vnd.github+json");
			}
			try {
				HttpResponse<String> r = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
				return new Response(r.statusCode(), r.body());
			} catch (InterruptedException e) {
				// Restores the interrupt flag before wrapping, so code up the stack still sees the
				// interruption through the IOException-only interface.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted", e);
			}
		}

		@Override
		public void download(String url, Path dest, long maxBytes) throws IOException {
			try {
				HttpResponse<InputStream> r = CLIENT.send(request(url)
						.timeout(Duration.ofMinutes(2)).build(), HttpResponse.BodyHandlers.ofInputStream());
				try (InputStream in = r.body()) {
					// The status is checked inside the try so the body stream is closed on error
					// statuses too.
					if (r.statusCode() != 200) {
						throw new IOException("Download answered " + r.statusCode());
					}
					// The header, -1 when absent, only allows an early refusal. The counting loop
					// below enforces the cap whatever the header says.
					long declared = r.headers().firstValueAsLong("Content-Length").orElse(-1);
					if (declared > maxBytes) {
						throw new IOException("Download is too big (" + declared + " bytes)");
					}
					try (OutputStream out = Files.newOutputStream(dest)) {
						byte[] buf = new byte[64 * 1024];
						long total = 0;
						for (int n; (n = in.read(buf)) >= 0; ) {
							total += n;
							// Throws before writing the chunk that crosses the cap, leaving a
							// partial file at `dest` for the caller to remove.
							if (total > maxBytes) {
								throw new IOException("Download is too big");
							}
							out.write(buf, 0, n);
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted", e);
			}
		}
	}

	/** Answers nothing, so update checks and downloads fail in a development build. */
	static final class DisabledHttp implements Http {
		@Override
		public Response get(String url) throws IOException {
			throw new IOException("Update checks are off in a development build");
		}

		@Override
		public void download(String url, Path dest, long maxBytes) throws IOException {
			throw new IOException("Updates are off in a development build");
		}
	}
}
