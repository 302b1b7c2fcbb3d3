package dev.altevo.skyme.util.repo;

import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.hannimisc.HanniMisc;

import io.github.moulberry.repo.NEUConstants;
import io.github.moulberry.repo.NEURecipeCache;
import io.github.moulberry.repo.NEURepoFile;
import io.github.moulberry.repo.NEURepository;
import io.github.moulberry.repo.data.ItemOverlays;
import io.github.moulberry.repo.data.NEUItem;
import io.github.moulberry.repo.data.NEURecipe;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Downloads and loads the NotEnoughUpdates item repository.
 * <p>
 * SkyMe downloads the repo from the NEU GitHub repository itself, storing it under
 * {@code <config>/skyme/neu-repo/}.
 * <p>
 * If SkyMe has downloaded the repo before, the previous copy is loaded first and updated in the
 * background afterwards. If no copy exists at all, an existing copy of another mod is used, and the
 * repo is downloaded; if that download fails too, everything that depends on the repo stays
 * unavailable for this session. The whole network fallback chain runs in the background - nothing
 * ever blocks on the repository.
 * <p>
 * Use {@link #runAsyncAfterLoad(Runnable)} to react to the repository finishing to load (or
 * reloading after an update). Tasks registered while the repository is already loaded run
 * immediately.
 * <p>
 * Loading is lazy: it only kicks in when a feature that needs the repository is enabled.
 */
public final class NeuRepoManager {

    /** Latest commit on the default branch of the NEU REPO. */
    private static final String COMMIT_URL = "https://api.github.com/repos/NotEnoughUpdates/NotEnoughUpdates-REPO/commits/master";

    /**
     * Also serves as the marker that the latest commit could not be fetched.
     */
    private static final String BRANCH = "master";

    /** Snapshot archive of the NEU REPO at a given commit. */
    private static final String ZIP_URL = "https://github.com/NotEnoughUpdates/NotEnoughUpdates-REPO/archive/%s.zip";

    /** The folders of the repository that NEU-REPO reads, everything else is dropped. */
    private static final Set<String> EXTRACTED_FOLDERS = Set.of("items", "itemsOverlay", "constants");

    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    /** SkyMe's own copy of the NEU repository. */
    private static final Path LOCAL_REPO_DIR = CONFIG_DIR.resolve("skyme").resolve("neu-repo");
    /**
     * Kept outside neu-repo so the folder swap in download never removes it.
     */
    private static final Path COMMIT_FILE = CONFIG_DIR.resolve("skyme").resolve("neu-repo-commit.txt");
    /** Existing copies of the same NEU repository, used when SkyMe has no usable copy of its own. */
    private static final List<Path> FALLBACK_DIRS = List.of(
            CONFIG_DIR.resolve("skyblocker").resolve("item-repo"),
            CONFIG_DIR.resolve("notenoughupdates").resolve("repo")
    );

    /**
     * NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Each background load and after-load task gets its own virtual thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    private static final List<Runnable> AFTER_LOAD_TASKS = new CopyOnWriteArrayList<>();
    /**
     * Conditions that demand the repository on their own, besides {@link #needed()}'s built-in
     * checks. Checked lazily, every time {@link #startIfNeeded()} runs.
     */
    private static final List<BooleanSupplier> DEMAND = new CopyOnWriteArrayList<>();
    private static volatile @Nullable NEURepository repo;
    private static volatile int generation = 0;
    private static volatile @Nullable NEURecipeCache recipeCache;
    private static volatile @Nullable ItemOverlays stackOverlays;
    /**
     * Guarded by the lock of the synchronized startIfNeeded.
     */
    private static boolean started = false;

    private NeuRepoManager() {}

    public static void init() {
        // Check the need at client start.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> startIfNeeded());
    }

    /**
     * Whether loading the NEU repository is needed at all: when the museum overlay is enabled,
     * when {@link HanniMisc} needs it, or when a {@link #addDemand(BooleanSupplier) registered
     * demand} holds.
     */
    private static boolean needed() {
        // The config flag and HanniMisc are checked before the registered demands.
        if (SkyMeConfigManager.get().containers.museumOverlay || HanniMisc.needsNeuRepo()) return true;
        for (BooleanSupplier demand : DEMAND) {
            if (demand.getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * Registers a condition that demands the NEU repository whenever it holds. It is re-evaluated
     * every time {@link #startIfNeeded()} runs.
     */
    public static void addDemand(BooleanSupplier demand) {
        DEMAND.add(demand);
    }

    /** Whether the {@code skyme-test} mod used by the in-game tests is loaded. */
    private static boolean inGameTests() {
        return FabricLoader.getInstance().isModLoaded("skyme-test");
    }

    /**
     * Starts loading the repository if a feature that needs it is enabled and nothing started it
     * yet. Idempotent, and a no-op while the in-game test mod is loaded, since the tests drive the
     * repository explicitly.
     */
    public static synchronized void startIfNeeded() {
        // needed() is re-checked on every call until loading starts once. After that, started
        // stays true even if loading fails, so there is no retry this session.
        if (started || !needed() || inGameTests()) return;
        started = true;
        CompletableFuture.runAsync(NeuRepoManager::loadRepository, EXECUTOR).exceptionally(throwable -> {
            SkyMe.LOGGER.error("[SkyMe NEU Repo] Encountered unknown exception while loading the NEU repository", throwable);
            return null;
        });
    }

    private static void loadRepository() {
        // Serve whatever is on disk right away, so repo-backed features become usable immediately.
        Path source = isUsable(LOCAL_REPO_DIR)
                ? LOCAL_REPO_DIR
                : FALLBACK_DIRS.stream().filter(NeuRepoManager::isUsable).findFirst().orElse(null);
        // Fallback copies are only read, never written. The update below still targets
        // LOCAL_REPO_DIR.
        if (source != null && load(source)) runAfterLoadTasks();

        // Then bring the repository up to date - a fresh download when there is no own copy, plus
        // an update check on every later start. Any failure leaves the disk copy in charge.
        try {
            String latestCommit = latestCommitOrBranch();
            String installedCommit = Files.isRegularFile(COMMIT_FILE)
                    ? Files.readString(COMMIT_FILE, StandardCharsets.UTF_8).trim() : "";
            // Skipped when GitHub answered with the installed commit, or could not be reached and
            // an own copy exists. Without an own copy, the branch archive is fetched and "master"
            // is stored. That never equals a real SHA later, so the next reachable start downloads
            // again.
            if (isUsable(LOCAL_REPO_DIR) && (latestCommit.equals(installedCommit) || latestCommit.equals(BRANCH))) return;

            download(latestCommit);
            // Written only after a successful download, so a failed one keeps the old commit and
            // is retried next start.
            Files.writeString(COMMIT_FILE, latestCommit, StandardCharsets.UTF_8);
            SkyMe.LOGGER.info("[SkyMe NEU Repo] NEU Repository was updated to {}", latestCommit);
            if (load(LOCAL_REPO_DIR)) runAfterLoadTasks();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe NEU Repo] Unable to update the NEU repository from GitHub", e);
        }
    }

    /**
     * A folder counts only with items/ and constants/museum.json, the parts the museum overlay
     * relies on.
     */
    private static boolean isUsable(Path repoDir) {
        return Files.isDirectory(repoDir.resolve("items"))
                && Files.isRegularFile(repoDir.resolve("constants").resolve("museum.json"));
    }

    /** Loads the given directory into a fresh {@link NEURepository} and swaps it in. */
    private static boolean load(Path repoDir) {
        try {
            // The fields are assigned only after reload() succeeds. A failing load keeps the
            // previous repository and caches in place.
            NEURepository newRepo = NEURepository.of(repoDir);
            NEURecipeCache newCache = NEURecipeCache.forRepo(newRepo);
            ItemOverlays newOverlays = ItemOverlays.forRepo(newRepo);
            newRepo.reload();
            repo = newRepo;
            // Bumped on every swap, so caches built from the previous repository can tell they are
            // stale.
            generation++;
            recipeCache = newCache;
            stackOverlays = newOverlays;
            SkyMe.LOGGER.info("[SkyMe NEU Repo] Loaded the NEU repository from {}", repoDir);
            return true;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe NEU Repo] Encountered unknown exception while loading the NEU repository from {}", repoDir, e);
            return false;
        }
    }

    private static void runAfterLoadTasks() {
        // Each task runs separately, so one throwing does not stop the others.
        AFTER_LOAD_TASKS.forEach(task -> CompletableFuture.runAsync(task, EXECUTOR).exceptionally(throwable -> {
            SkyMe.LOGGER.error("[SkyMe NEU Repo] Encountered unknown exception while running after load task", throwable);
            return null;
        }));
    }

    /** The latest commit of the NEU REPO, or {@code master} when GitHub cannot be reached. */
    private static String latestCommitOrBranch() throws InterruptedException {
        try {
            return latestCommit();
        } catch (IOException | RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe NEU Repo] Couldn't ask GitHub for the latest NEU repo commit: {}", e.getMessage());
            return BRANCH;
        }
    }

    private static String latestCommit() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(COMMIT_URL))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
                .GET().build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("GitHub returned HTTP " + response.statusCode() + " for the latest NEU repo commit");
        }
        // A missing or non-string "sha" throws a RuntimeException, which latestCommitOrBranch
        // turns into BRANCH.
        return JsonParser.parseString(response.body()).getAsJsonObject().get("sha").getAsString();
    }

    /**
     * Downloads the NEU REPO snapshot at {@code commit} and swaps it in for the disk copy. Only
     * the folders NEU-REPO reads are extracted, and the data is unchanged.
     */
    private static void download(String commit) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(ZIP_URL.formatted(commit)))
                .timeout(Duration.ofMinutes(5))
                .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
                .GET().build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // The body stream is closed so the unread error response does not hold the connection.
            response.body().close();
            throw new IOException("GitHub returned HTTP " + response.statusCode() + " for the NEU repo zip");
        }

        // Extraction goes into a sibling folder, so a broken or partial download never touches the
        // live copy, which is only replaced after the isUsable check.
        Path extractDir = LOCAL_REPO_DIR.resolveSibling("neu-repo.download");
        deleteRecursively(extractDir);
        Files.createDirectories(extractDir);

        try (ZipInputStream zip = new ZipInputStream(response.body())) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // GitHub archives wrap everything in one root folder, which is stripped. For
                // example "NotEnoughUpdates-REPO-abc/items/FOO.json" becomes "items/FOO.json" and
                // is kept, while "NotEnoughUpdates-REPO-abc/README.md" has no second slash and is
                // skipped.
                int slash = name.indexOf('/');
                if (slash < 0) continue; // The archive root folder itself
                String relativePath = name.substring(slash + 1);
                int nextSlash = relativePath.indexOf('/');
                if (nextSlash < 0 || !EXTRACTED_FOLDERS.contains(relativePath.substring(0, nextSlash))) continue;

                // Normalizing before the prefix check catches entries whose ".." segments would
                // climb out of extractDir.
                Path target = extractDir.resolve(relativePath).normalize();
                if (!target.startsWith(extractDir)) continue; // Zip slip guard
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // File entries may come before their folder entry, so parents are created here
                    // too.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes and leaves the zip stream open for the
                    // next entry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        if (!isUsable(extractDir)) {
            throw new IOException("The downloaded NEU repo is incomplete");
        }

        // Order matters: the old copy is moved aside, then the new one moved in. If the second
        // move fails, the previous data stays in neu-repo.old and LOCAL_REPO_DIR is missing, so
        // the next start falls back to FALLBACK_DIRS.
        Path oldDir = LOCAL_REPO_DIR.resolveSibling("neu-repo.old");
        deleteRecursively(oldDir);
        if (Files.exists(LOCAL_REPO_DIR)) Files.move(LOCAL_REPO_DIR, oldDir);
        Files.move(extractDir, LOCAL_REPO_DIR);
        try {
            deleteRecursively(oldDir);
        } catch (IOException e) {
            // Not fatal - the new copy is already in place
            SkyMe.LOGGER.warn("[SkyMe NEU Repo] Could not delete the previous NEU repo copy", e);
        }
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path entry : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(entry);
            }
        }
    }

    /**
     * Runs the given task once the repository is loaded. Runs it immediately if the repository is
     * already loaded, and again in the future every time the repository reloads. Tasks run
     * asynchronously on a background thread.
     */
    public static void runAsyncAfterLoad(Runnable task) {
        // Added before the check, so a load finishing right after is still picked up by
        // runAfterLoadTasks.
        AFTER_LOAD_TASKS.add(task);
        if (repo != null) {
            CompletableFuture.runAsync(task, EXECUTOR).exceptionally(throwable -> {
                SkyMe.LOGGER.error("[SkyMe NEU Repo] Encountered unknown exception while running after load task", throwable);
                return null;
            });
        }
    }

    /**
     * Downloads a fresh copy of the NEU repo for the tests. Blocks on the network and bypasses the
     * config gate and the load trigger - in-game tests only. Returns {@link #LOCAL_REPO_DIR}.
     */
    public static Path downloadForTesting() throws IOException, InterruptedException {
        String commit = latestCommitOrBranch();
        download(commit);
        Files.writeString(COMMIT_FILE, commit, StandardCharsets.UTF_8);
        return LOCAL_REPO_DIR;
    }

    /**
     * Loads a repo directory for the tests, synchronously and ungated, running after load tasks
     * immediately.
     */
    public static boolean loadForTesting(Path repoDir) {
        if (!isUsable(repoDir)) return false;
        if (!load(repoDir)) return false;
        // Runs on the calling thread, so a task's exception reaches the test.
        AFTER_LOAD_TASKS.forEach(Runnable::run);
        return true;
    }

    /** Unloads the repository, keeping after load tasks registered. For tests. */
    public static void unloadForTesting() {
        // Bumping generation makes derived caches drop data from the unloaded repository.
        repo = null;
        generation++;
        recipeCache = null;
        stackOverlays = null;
    }

    /**
     * Generation number bumped on every (re)load and unload. Repository-derived caches can compare
     * their own build generation against this and rebuild on mismatch.
     */
    public static int generation() {
        return generation;
    }

    /** Whether the repository is currently loaded and usable. */
    public static boolean isLoaded() {
        return repo != null;
    }

    /** Runs the given action for every item of the repository. */
    public static void forEachItem(Consumer<NEUItem> action) {
        // The volatile field is read once, so the null check and the use see the same repository
        // even if a reload swaps it in between.
        NEURepository currentRepo = repo;
        if (currentRepo != null) {
            currentRepo.getItems().getItems().values().forEach(action);
        }
    }

    /** The item with the given Skyblock ID (NEU internal name), if the repository has it. */
    public static @Nullable NEUItem getItemByNeuId(String neuId) {
        NEURepository currentRepo = repo;
        return currentRepo != null ? currentRepo.getItems().getItemBySkyblockId(neuId) : null;
    }

    public static @Nullable NEUConstants getConstants() {
        NEURepository currentRepo = repo;
        return currentRepo != null ? currentRepo.getConstants() : null;
    }

    /** The repository file with the given name, or null when the repository is not loaded. */
    public static @Nullable NEURepoFile file(String name) {
        NEURepository currentRepo = repo;
        return currentRepo != null ? currentRepo.file(name) : null;
    }

    /** The recipes of the repository. Empty when the repository is not loaded. */
    public static Map<String, Set<NEURecipe>> getRecipes() {
        // Read once for the same reason as repo, and Map.of() stands in when nothing is loaded.
        NEURecipeCache cache = recipeCache;
        return cache != null ? cache.getRecipes() : Map.of();
    }

    /**
     * Item overlay files compatible with the given version. Empty when the repository is not
     * loaded.
     */
    public static Map<String, ItemOverlays.ItemOverlayFile> getStackOverlays(int version) {
        ItemOverlays overlays = stackOverlays;
        return overlays != null ? overlays.getMostUpToDateCompatibleWith(version) : Map.of();
    }
}
