/*
 * On joining a server or on request, compares upstream GitHub repositories listed in a bundled
 * JSON manifest against the commits SkyMe last synced, and posts the findings to chat. check hands
 * findChanges to CompletableFuture.supplyAsync, which calls the compare, pulls and releases
 * endpoints through get, then returns to the client thread via Minecraft.execute to call report.
 * report fills PENDING_ACK with each change's key and latest marker, and acknowledge copies those
 * into the config's acknowledgedUpstream map. findChanges reads that map and hides an item while
 * its stored marker still matches. The running and checkedThisSession flags stop checks from
 * overlapping or repeating within a session.
 */
package dev.altevo.skyme.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.Scheduler;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

/**
 * Manifest-driven upstream diff checker.
 *
 * <p>Reads {@code skyme-upstream.json}, lists new upstream commits via the GitHub compare API,
 * and reports any that touch paths SkyMe vendored, along with relevant pull requests and new
 * releases. The maintainer acknowledges a batch to clear it; acknowledged versions persist in the
 * config. Checks only run for the maintainer, gated on the current username.
 */
public final class UpstreamWatcher {
    /**
     * One client is shared by every API call; connection attempts give up after 10 seconds, and
     * get sets a separate 15-second limit for each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Most recent per-change ack payload, applied to config on {@code /skyme upstream ack}. */
    private static final java.util.Map<String, String> PENDING_ACK = new java.util.LinkedHashMap<>();
    /**
     * Caps the PR file-list requests made in one check across all repos; addPullRequest counts
     * them through the shared fileChecks array, and once the cap is reached the remaining PRs can
     * only match by title keyword.
     */
    private static final int MAX_PR_FILE_CHECKS = 10;
    /**
     * Only this many change lines are printed; the rest are summarised by count but still go into
     * PENDING_ACK.
     */
    private static final int MAX_LINES = 10;

    /**
     * Set when the join-triggered check is scheduled, so later joins skip it; check resets it when
     * the result arrives with no player, so the next join retries.
     */
    private static boolean checkedThisSession = false;
    /**
     * Set in check before the async work starts and cleared on the client thread when the future
     * completes, whether it succeeded or failed.
     */
    private static boolean running = false;

    private UpstreamWatcher() {}

    /**
     * Both the automatic and the manual check return early unless the current session username
     * equals a fixed name, ignoring case.
     */
    public static boolean isMaintainer() {
        return "SampleMaintainer".equalsIgnoreCase(Minecraft.getInstance().getUser().getName());
    }

    /**
     * The join listener schedules a silent check, after a delay of 200 in Scheduler's units, only
     * on the first join of the session, for the maintainer, and while the config's
     * upstreamUpdateChecker option is on.
     */
    public static void init() {
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> {
            if (checkedThisSession || !isMaintainer()
                    || !SkyMeConfigManager.get().general.upstreamUpdateChecker) return;
            checkedThisSession = true;
            Scheduler.schedule(() -> check(false), 200);
        });
    }

    /** Runs the upstream diff. {@code verbose} chats a result (or a failure) even when clean. */
    public static void check(boolean verbose) {
        // A request made while a check is running is dropped, so a manual check during the
        // automatic one prints nothing at all, not even the checking message.
        if (running || !isMaintainer()) return;
        running = true;
        if (verbose) SkyMe.message(Component.translatable("skyme.upstream.checking").withStyle(ChatFormatting.GRAY));
        // An immutable copy taken on the client thread gives the background task a fixed snapshot
        // instead of the live config map.
        java.util.Map<String, String> acknowledged = java.util.Map.copyOf(SkyMeConfigManager.get().acknowledgedUpstream);

        // Any exception from findChanges, such as a manifest read failure, rate limiting or
        // malformed JSON, completes the future exceptionally and arrives as error; the callback
        // then moves to the client thread, where chat output and PENDING_ACK are handled.
        CompletableFuture.supplyAsync(() -> findChanges(acknowledged))
                .whenComplete((changes, error) -> Minecraft.getInstance().execute(() -> {
                    // Cleared before the error check, so a failed run still allows the next check.
                    running = false;
                    if (error != null) {
                        SkyMe.LOGGER.warn("[SkyMe] Upstream check failed", error);
                        if (verbose) SkyMe.message(Component.translatable("skyme.upstream.failed").withStyle(ChatFormatting.RED));
                        return;
                    }
                    // If the player left the world during the check, nothing is reported and the
                    // session flag is reset, so the next join runs the check again.
                    if (Minecraft.getInstance().player == null) { checkedThisSession = false; return; }
                    report(changes, verbose);
                }));
    }

    /**
     * putAll replaces any older marker stored under the same key; clearing PENDING_ACK afterwards
     * means a second call reports that there is nothing to acknowledge.
     */
    public static void acknowledge() {
        if (PENDING_ACK.isEmpty()) {
            SkyMe.message(Component.translatable("skyme.upstream.nothingToAck").withStyle(ChatFormatting.GRAY));
            return;
        }
        SkyMeConfigManager.update(config -> config.acknowledgedUpstream.putAll(PENDING_ACK));
        PENDING_ACK.clear();
        SkyMe.message(Component.translatable("skyme.upstream.acknowledged").withStyle(ChatFormatting.GREEN));
    }

    /**
     * Builds changes with four kinds of key: repo@branch:path for vendored paths, repo@branch#many
     * for oversized diffs, repo#number for PRs and repo#release for releases. Each change carries
     * its latest marker (a commit sha, a timestamp or a tag) and is dropped when acknowledged
     * already holds that same marker for its key.
     */
    private static List<Change> findChanges(java.util.Map<String, String> acknowledged) {
        JsonObject manifest = loadManifest();
        // If the manifest has no synced object, every source group below is skipped with a
        // warning.
        JsonObject synced = manifest.has("synced") ? manifest.getAsJsonObject("synced") : new JsonObject();
        List<Change> changes = new ArrayList<>();

        // Group sources by repo@branch so each repo is diffed once.
        java.util.Map<String, List<JsonObject>> bySource = new java.util.LinkedHashMap<>();
        for (var element : manifest.getAsJsonArray("sources")) {
            JsonObject source = element.getAsJsonObject();
            // For example, two sources that both name repo a/b on branch main share the key
            // a/b@main and need only one compare request.
            bySource.computeIfAbsent(source.get("repo").getAsString() + "@" + source.get("branch").getAsString(),
                    k -> new ArrayList<>()).add(source);
        }

        for (var entry : bySource.entrySet()) {
            // Taking repo and branch from the group's first source is enough, because every source
            // in a group has the same values by the way the key is built.
            String repo = entry.getValue().getFirst().get("repo").getAsString();
            String branch = entry.getValue().getFirst().get("branch").getAsString();
            if (!synced.has(entry.getKey())) {
                SkyMe.LOGGER.warn("[SkyMe] No synced commit for {} in skyme-upstream.json "
                        + "(run scripts/check_upstream.py --update-synced)", entry.getKey());
                continue;
            }
            String syncedSha = synced.get(entry.getKey()).getAsString();
            // The branch is URL-encoded so that a name with special characters stays a single path
            // segment; the synced sha is inserted unencoded.
            String branchPart = URLEncoder.encode(branch, StandardCharsets.UTF_8);
            var response = get("https://api.github.com/repos/" + repo + "/compare/" + syncedSha + "..." + branchPart);
            // A null response (any non-200 status except 403 and 429) or one without a files list
            // skips this group silently.
            if (!(response instanceof JsonObject compare) || !compare.has("files")) continue;
            JsonArray commits = compare.getAsJsonArray("commits");
            if (commits == null || commits.isEmpty()) continue;
            // The last commit in the list is used as the ack marker for every change in this
            // group, so any new upstream commit makes acknowledged paths reappear, because the
            // file list still spans back to syncedSha.
            String latestSha = commits.get(commits.size() - 1).getAsJsonObject().get("sha").getAsString();

            List<String> files = new ArrayList<>();
            for (var file : compare.getAsJsonArray("files")) {
                var fileObject = file.getAsJsonObject();
                files.add(fileObject.get("filename").getAsString());
                // For a rename, the old name is recorded as well, so a vendored path that was
                // moved away upstream still counts as touched.
                if (fileObject.has("previous_filename")) files.add(fileObject.get("previous_filename").getAsString());
            }

            // Too large a diff to match per path: report it once for the whole source.
            boolean truncated = files.size() >= 300 || compare.get("total_commits").getAsInt() > 250;
            if (truncated) {
                String manyKey = entry.getKey() + "#many";
                if (!latestSha.equals(acknowledged.get(manyKey))) {
                    changes.add(new Change(manyKey, latestSha, "Many upstream changes (see the GitHub upstream issue)",
                            repo, null, "https://github.com/" + repo + "/compare/" + syncedSha + "..." + latestSha));
                }
                continue;
            }
            for (JsonObject source : entry.getValue()) {
                for (var pathEntry : source.getAsJsonObject("paths").entrySet()) {
                    String path = pathEntry.getKey();
                    String changeKey = entry.getKey() + ":" + path;
                    // A path matches a file only exactly or as a directory prefix: src/foo matches
                    // src/foo/Bar.java but not src/foobar.txt.
                    boolean relevant = files.stream().anyMatch(f -> f.equals(path) || f.startsWith(path + "/"));
                    if (!relevant || latestSha.equals(acknowledged.get(changeKey))) continue;
                    // The link starts at the commit stored for this path in the manifest, not at
                    // the group's synced sha, so it shows everything since that path's own sync.
                    changes.add(new Change(changeKey, latestSha, source.get("feature").getAsString(), repo, path,
                            "https://github.com/" + repo + "/compare/" + pathEntry.getValue().getAsString() + "..." + latestSha));
                }
            }
        }

        // Relevant upstream PRs and new upstream releases.
        findMergedPullRequests(manifest, acknowledged, changes);

        // releases maps each repo to the tag last reviewed; a change is raised only when the
        // latest tag differs from both that tag and the acknowledged one.
        for (var entry : manifest.getAsJsonObject("releases").entrySet()) {
            String key = entry.getKey();
            String latest = latestRelease(key);
            String releaseKey = key + "#release";
            // latest is null when the repo has no release or the request returned a non-200
            // status.
            if (latest == null || latest.equals(entry.getValue().getAsString()) || latest.equals(acknowledged.get(releaseKey))) continue;
            changes.add(new Change(releaseKey, latest, "New release " + latest, key, null,
                    "https://github.com/" + key + "/releases/tag/" + URLEncoder.encode(latest, StandardCharsets.UTF_8)));
        }
        return changes;
    }

    /** What to do with a PR found while scanning a repo's recently closed PRs. */
    public enum PrDecision {
        /** Not a candidate: already known, unmerged, or merged before the watched span. */
        SKIP,
        /** Report immediately: a watched or bring PR. */
        REPORT,
        /** Merged in the watched span: reported only if a keyword or vendored path matches. */
        CHECK_RELEVANCE
    }

    /**
     * The order of checks decides the result: known beats everything; a bring PR passes while open
     * or once merged, whatever its date; an unmerged non-bring PR is skipped; a merged watched PR
     * is reported at any date. The rest need a merge time at or after since, so with since null
     * only bring and watched PRs can be reported. A bring PR closed without merging reaches the
     * mergedAt check and is skipped.
     */
    public static PrDecision classifyPr(String key, boolean open, String mergedAt, String since,
                                        java.util.Set<String> known, java.util.Set<String> watched,
                                        java.util.Set<String> bring) {
        if (known.contains(key)) return PrDecision.SKIP;
        // A bring PR is reported while still open as well as once merged.
        if (bring.contains(key) && (open || mergedAt != null)) return PrDecision.REPORT;
        if (mergedAt == null) return PrDecision.SKIP;
        if (watched.contains(key)) return PrDecision.REPORT;
        // ISO-8601 timestamps compare fine as strings.
        return since != null && mergedAt.compareTo(since) >= 0 ? PrDecision.CHECK_RELEVANCE : PrDecision.SKIP;
    }

    /**
     * Scans each repo's 100 most recently updated closed PRs, then fetches individually any bring
     * PR that was not handled in that scan.
     */
    private static void findMergedPullRequests(JsonObject manifest, java.util.Map<String, String> acknowledged,
                                               List<Change> changes) {
        // Only the keys of knownPrs and watchedPrs are used; their values are ignored.
        java.util.Set<String> knownPrs = manifest.has("knownPrs")
                ? manifest.getAsJsonObject("knownPrs").keySet()
                : java.util.Set.of();
        java.util.Set<String> watchedPrs = manifest.has("watchedPrs")
                ? manifest.getAsJsonObject("watchedPrs").keySet()
                : java.util.Set.of();
        java.util.Set<String> bringPrs = new java.util.LinkedHashSet<>();
        if (manifest.has("bringPrs")) {
            for (var element : manifest.getAsJsonArray("bringPrs")) bringPrs.add(element.getAsString());
        }
        String prsSince = manifest.has("prsSince") ? manifest.get("prsSince").getAsString() : null;
        // Maps a feature name to a case-insensitive regex applied to PR titles; addPullRequest
        // takes the first match in manifest order.
        java.util.Map<String, Pattern> keywords = new java.util.LinkedHashMap<>();
        if (manifest.has("prKeywords")) {
            for (var entry : manifest.getAsJsonObject("prKeywords").entrySet()) {
                keywords.put(entry.getKey(), Pattern.compile(entry.getValue().getAsString(), Pattern.CASE_INSENSITIVE));
            }
        }

        // Paths are merged per repo across all branches; for a duplicate path, putIfAbsent keeps
        // the feature of the first source listed.
        java.util.Map<String, java.util.Map<String, String>> pathsByRepo = new java.util.LinkedHashMap<>();
        for (var element : manifest.getAsJsonArray("sources")) {
            JsonObject source = element.getAsJsonObject();
            String repo = source.get("repo").getAsString();
            // Repos under this owner prefix are left out of the PR scan, although the compare pass
            // above still covers them.
            if (repo.startsWith("example-owner/")) continue;
            for (String path : source.getAsJsonObject("paths").keySet()) {
                pathsByRepo.computeIfAbsent(repo, r -> new java.util.LinkedHashMap<>())
                        .putIfAbsent(path, source.get("feature").getAsString());
            }
        }

        // seen, shared across repos and the bring pass, keeps a PR from being added twice; the
        // single-element array lets addPullRequest increase one shared counter.
        java.util.Set<String> seen = new java.util.HashSet<>();
        int[] fileChecks = {0};
        for (var repoEntry : pathsByRepo.entrySet()) {
            String repo = repoEntry.getKey();
            var prs = get("https://api.github.com/repos/" + repo
                    + "/pulls?state=closed&sort=updated&direction=desc&per_page=100");
            if (!(prs instanceof com.google.gson.JsonArray array)) continue;
            for (var element : array) {
                addPullRequest(repo, element.getAsJsonObject(), repoEntry.getValue(), keywords,
                        prsSince, knownPrs, watchedPrs, bringPrs, acknowledged, seen, fileChecks, changes);
            }
        }

        // Bring PRs missing from the recently-closed list are fetched one by one.
        for (String ref : bringPrs) {
            // A ref such as owner/repo#123 splits at the last '#' into owner/repo and 123; refs
            // without '#' are ignored.
            int hash = ref.lastIndexOf('#');
            if (seen.contains(ref) || knownPrs.contains(ref) || hash < 0) continue;
            String repo = ref.substring(0, hash);
            var response = get("https://api.github.com/repos/" + repo + "/pulls/" + ref.substring(hash + 1));
            // Requiring a number field separates a real PR object from any other JSON body.
            if (response instanceof JsonObject pr && pr.has("number")) {
                addPullRequest(repo, pr, pathsByRepo.getOrDefault(repo, java.util.Map.of()), keywords,
                        prsSince, knownPrs, watchedPrs, bringPrs, acknowledged, seen, fileChecks, changes);
            }
        }
    }

    private static void addPullRequest(String repo, JsonObject pr,
                                       java.util.Map<String, String> featurePaths,
                                       java.util.Map<String, Pattern> keywords, String since,
                                       java.util.Set<String> known, java.util.Set<String> watched,
                                       java.util.Set<String> bring,
                                       java.util.Map<String, String> acknowledged,
                                       java.util.Set<String> seen, int[] fileChecks,
                                       List<Change> changes) {
        int number = pr.get("number").getAsInt();
        String key = repo + "#" + number;
        boolean open = "open".equals(pr.get("state").getAsString());
        String mergedAt = pr.has("merged_at") && !pr.get("merged_at").isJsonNull() ? pr.get("merged_at").getAsString() : null;
        // key uses the same repo#number form as the manifest's PR lists, so the set lookups in
        // classifyPr can match it.
        PrDecision decision = classifyPr(key, open, mergedAt, since, known, watched, bring);
        // Open PRs report their last-updated date until they merge; merged ones report the merge date.
        String latestAt = mergedAt != null ? mergedAt : pr.get("updated_at").getAsString();
        // seen.add runs only for non-SKIP decisions and before the ack test, so an acknowledged PR
        // is still marked as handled.
        if (decision == PrDecision.SKIP || !seen.add(key) || latestAt.equals(acknowledged.get(key))) return;

        String title = pr.get("title").getAsString();
        String feature = null;
        for (var keyword : keywords.entrySet()) {
            if (keyword.getValue().matcher(title).find()) {
                feature = keyword.getKey();
                break;
            }
        }
        // The file check is counted even when its request fails, and only the first 100 files of a
        // PR are examined.
        if (feature == null && fileChecks[0] < MAX_PR_FILE_CHECKS) {
            fileChecks[0]++;
            var files = get("https://api.github.com/repos/" + repo + "/pulls/" + number + "/files?per_page=100");
            if (files instanceof com.google.gson.JsonArray fileArray) {
                fileLoop:
                for (var fileElement : fileArray) {
                    String filename = fileElement.getAsJsonObject().get("filename").getAsString();
                    for (var featurePath : featurePaths.entrySet()) {
                        if (filename.equals(featurePath.getKey()) || filename.startsWith(featurePath.getKey() + "/")) {
                            feature = featurePath.getValue();
                            break fileLoop;
                        }
                    }
                }
            }
        }
        // Relevance-gated PRs with no SkyMe feature match are ignored silently.
        if (feature == null && decision == PrDecision.CHECK_RELEVANCE) return;
        // For example, merged PR 42 titled Fix X with feature Y gives "Merged PR #42: Fix X (Y)";
        // an open bring PR 7 gives "PR #7 (marked bring, still open): " followed by its title.
        String label = (mergedAt != null ? "Merged PR #" : "PR #") + number
                + (mergedAt == null ? " (marked bring, still open)" : "") + ": " + title
                + (feature != null ? " (" + feature + ")" : "");
        changes.add(new Change(key, latestAt, label, repo, null, pr.get("html_url").getAsString()));
    }

    /**
     * The manifest is read again from the classpath root on each call; any failure becomes an
     * IllegalStateException, which fails the whole check when it happens inside findChanges.
     */
    private static JsonObject loadManifest() {
        try (var stream = UpstreamWatcher.class.getResourceAsStream("/skyme-upstream.json")) {
            if (stream == null) throw new IllegalStateException("skyme-upstream.json missing from jar");
            return JsonParser.parseReader(new java.io.InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read upstream manifest", e);
        }
    }

    /**
     * Returns the tag_name of the repo's latest release, or null when the response lacks one.
     */
    private static String latestRelease(String repo) {
        var response = get("https://api.github.com/repos/" + repo + "/releases/latest");
        return response instanceof JsonObject release && release.has("tag_name") ? release.get("tag_name").getAsString() : null;
    }

    /**
     * Returns parsed JSON for status 200 and null for other statuses, except 403 and 429, which
     * throw so the whole check fails. I/O errors and interrupts are wrapped as
     * IllegalStateException, and an interrupt restores the thread's interrupt flag first.
     */
    private static JsonElement get(String url) {
        try {
            var request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept", "application/vnd.github+json")
                    .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
                    .GET()
                    .build();
            // send blocks the calling thread, which is why check runs findChanges through
            // supplyAsync.
            var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) return JsonParser.parseString(response.body());
            SkyMe.LOGGER.warn("[SkyMe] GitHub API {} returned {}", url, response.statusCode());
            if (response.statusCode() == 403 || response.statusCode() == 429) {
                // Surface rate-limiting as a failed check so a manual run reports it.
                throw new IllegalStateException("GitHub rate limit");
            }
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void report(List<Change> changes, boolean verbose) {
        // Cleared first, so a clean result leaves nothing to acknowledge; a clean result from a
        // non-verbose check prints nothing.
        PENDING_ACK.clear();
        if (changes.isEmpty()) {
            if (verbose) SkyMe.message(Component.translatable("skyme.upstream.upToDate").withStyle(ChatFormatting.GREEN));
            return;
        }
        SkyMe.message(Component.translatable("skyme.upstream.header", changes.size())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        int shown = 0;
        for (var change : changes) {
            PENDING_ACK.put(change.key, change.latest);
            // With 13 changes, for example, the first 10 get lines, the more message reports 3,
            // and all 13 are in PENDING_ACK for dismissal.
            if (++shown > MAX_LINES) continue;
            SkyMe.message(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(change.feature).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" (" + change.repo
                            + (change.path != null ? " → " + shortPath(change.path) : "") + ") ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(link("[View changes]", change.url)));
        }
        if (changes.size() > MAX_LINES) {
            SkyMe.message(Component.translatable("skyme.upstream.more", changes.size() - MAX_LINES)
                    .withStyle(ChatFormatting.GRAY));
        }
        String prsUrl = prsPage();
        // The PR footer appears only when a PR change is present, meaning a key that contains '#'
        // but ends in neither #release nor #many, and a page URL is set.
        if (!prsUrl.isEmpty() && changes.stream().anyMatch(change ->
                change.key.contains("#") && !change.key.endsWith("#release") && !change.key.endsWith("#many"))) {
            SkyMe.message(Component.translatable("skyme.upstream.prsFooter").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(" ")).append(link("[Open PR page]", prsUrl)));
        }
        // Clicking Dismiss runs /skyme upstream ack, the command the PENDING_ACK comment says
        // applies the batch.
        SkyMe.message(Component.translatable("skyme.upstream.footer").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(" "))
                .append(Component.literal("[Dismiss]")
                        .withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)
                                .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/skyme upstream ack"))
                                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                        Component.translatable("skyme.upstream.dismiss.hover"))))));
    }

    /**
     * Returns underlined aqua text that opens url when clicked and shows url on hover.
     */
    private static Component link(String text, String url) {
        return Component.literal(text).withStyle(Style.EMPTY
                .withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))));
    }

    /**
     * Keeps only the last path segment, so src/main/Foo.java becomes Foo.java; a path with no
     * slash is returned unchanged.
     */
    private static String shortPath(String path) {
        int lastSlash = path.lastIndexOf('/');
        return lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
    }

    /**
     * key and latest form the ack pair; feature holds the display label, which for releases and
     * PRs is a whole sentence; path is set only for vendored-path changes.
     */
    private record Change(String key, String latest, String feature, String repo, String path, String url) {}

    /** The PR page URL: a local override wins over the manifest value; empty when neither has one. */
    private static String prsPage() {
        try {
            // The override file is skyme/upstream-local.json in the Fabric config directory; read
            // or parse errors are logged at debug level, and the manifest value is used instead.
            java.nio.file.Path local = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                    .resolve("skyme").resolve("upstream-local.json");
            if (java.nio.file.Files.exists(local)) {
                JsonObject override = JsonParser.parseString(java.nio.file.Files.readString(local)).getAsJsonObject();
                if (override.has("prsPage")) return override.get("prsPage").getAsString();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.debug("[SkyMe] Couldn't read upstream-local.json", e);
        }
        JsonObject manifest = loadManifest();
        return manifest.has("prsPage") ? manifest.get("prsPage").getAsString() : "";
    }
}
