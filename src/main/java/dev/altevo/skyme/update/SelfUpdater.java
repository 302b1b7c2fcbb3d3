/*
 * Runs the mod's self-update flow on the client. init loads persisted state and re-arms any
 * download that survived a restart. It then hooks title-screen init, client ticks and disconnects,
 * so launch, SkyBlock join and logout can each trigger a check. A check fetches the latest release
 * off-thread and hands the result back through Minecraft's execute, where onResult sets the shared
 * status and announces it by toast, chat card or the title-screen panel. updateNow downloads and
 * stages a jar the same way, persists it as pending and arms a JVM shutdown hook that performs the
 * swap; restartNow stops the client so that hook runs. A generation counter discards callbacks
 * from superseded jobs.
 */
package dev.altevo.skyme.update;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.visuals.TitleSplashes;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Drives SkyMe's in-game self-update: finds newer releases, downloads them,
 * announces them (title-screen panel, chat card, toast) and installs on the
 * next restart.
 */
public final class SelfUpdater {
    /**
     * Names the event that asked for a check; shouldCheck and shouldNotify gate each one
     * differently, and MANUAL is the only trigger that ignores the checkForUpdates toggle, the
     * remind flag and the skipped version.
     */
    public enum Trigger { LAUNCH, JOIN, LOGOUT, MANUAL }

    /**
     * Single shared state read by the panel, the home hint and the command handlers; CHECKING and
     * DOWNLOADING make check and updateNow return early, and DOWNLOADED with a staged jar makes
     * check only re-announce the restart.
     */
    public enum Status { NONE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, DOWNLOADED, FAILED }

    /**
     * Shared toast id, so a repeated update toast updates the existing one
     * instead of stacking a duplicate.
     */
    private static final SystemToast.SystemToastId TOAST_ID = new SystemToast.SystemToastId(8000L);

    /**
     * One panel button: run is its callback, such as updateNow or closePanel, and primary marks
     * the emphasized choice.
     */
    public record Action(Component label, Runnable run, boolean primary) {}

    /**
     * Built fresh by panelContent on every call, so it always reflects the current status; a null
     * result means no panel.
     */
    public record PanelContent(Component title, List<Component> lines, List<Action> actions) {}

    /**
     * Minimum gap between logout-triggered checks: 10 * 60 * 1000 = 600000 ms.
     */
    public static final long LOGOUT_CHECK_GAP_MILLIS = 10 * 60 * 1000L;

    /**
     * Development runs get DisabledHttp instead of RealHttp; installTestHooks can replace this
     * with a fake and removeTestHooks picks it again the same way.
     */
    private static UpdateSource.Http http =
            FabricLoader.getInstance().isDevelopmentEnvironment()
                    ? new UpdateSource.DisabledHttp() : new UpdateSource.RealHttp();
    /**
     * Persisted updater state lives here, holding lastJoinCheck, skippedVersion and any pending
     * staged download.
     */
    private static Path statePath = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("updater.json");
    /**
     * Yields null unless the mod runs from a single regular .jar file; a null jar makes updateNow
     * fail and makes resumePending drop a pending update.
     */
    private static Supplier<@Nullable Path> currentJar = SelfUpdater::findCurrentJar;
    private static Supplier<LocalDate> today = LocalDate::now;
    /**
     * Releases are compared against the core form of SkyMe.VERSION as reduced by Versions.core,
     * not the full string.
     */
    private static String currentVersion = Versions.core(SkyMe.VERSION);
    /**
     * installTestHooks sets this false, so test runs reach arm without registering a JVM shutdown
     * hook.
     */
    private static boolean armShutdownHook = true;
    /**
     * OS flag from the os.name prefix, passed on to the installer and to any rebuilt SwapPlan.
     */
    private static boolean windows = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows");

    private static UpdateState state = new UpdateState();
    /**
     * Set on the first title-screen init whether or not that check was due, so later title screens
     * in the same session never start another LAUNCH check.
     */
    private static boolean launchCheckDone;
    /**
     * Kept only in memory, so it clears on restart; while set, JOIN and LOGOUT checks are skipped
     * and non-manual results are not announced.
     */
    private static boolean remindNextLaunch;
    /**
     * SkyBlock state from the previous tick, used to detect the off-to-on edge that means a join.
     */
    private static boolean wasOnSkyblock;
    /**
     * Half of Long.MIN_VALUE, so the first logout gap check cannot overflow: now (about 1.7e12)
     * minus about -4.6e18 gives about 4.6e18, far above 600000, whereas Long.MIN_VALUE itself
     * would wrap the subtraction to a negative number.
     */
    private static long lastLogoutCheck = Long.MIN_VALUE / 2;

    private static Status status = Status.NONE;
    /**
     * Hides the panel without changing status; a manual check, a new announcement or updateNow
     * clears it again.
     */
    private static boolean panelClosed;
    /**
     * Last fetched release, or the placeholder rebuilt by resumePending; kept even when the
     * release is not announced, so updateNow can still act on it.
     */
    private static UpdateSource.@Nullable Release latest;
    /**
     * Root message of the last download failure, shown on the FAILED panel and cleared when a new
     * download starts.
     */
    private static @Nullable String error;
    /**
     * Result of a completed download; together with DOWNLOADED it makes check short-circuit
     * instead of fetching again.
     */
    private static UpdateInstaller.@Nullable Staged staged;
    /**
     * Currently registered hook, kept so arm can remove it before registering a replacement rather
     * than adding a second one.
     */
    private static @Nullable Thread shutdownHook;
    /**
     * Plan the armed hook will execute; restartNow refuses to stop the game when this is null.
     */
    private static @Nullable SwapPlan armedPlan;
    /** Minecraft's own restart command, captured by "restart now" so the swap
     * hook can start the game again. */
    private static volatile Relauncher.@Nullable Plan relaunch;
    /** Bumped for every async job and by the test reset, so stale async callbacks are ignored. */
    private static int generation;

    private SelfUpdater() {
    }

    /**
     * Loads state and resumes a pending download before any hook is registered, so the first check
     * already sees the saved skippedVersion and a DOWNLOADED status.
     */
    public static void init() {
        state = UpdateState.load(statePath);
        resumePending();

        // Every title-screen init adds a new panel widget; only the first one in a session can
        // start the launch check.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof TitleScreen)) return;
            UpdatePanelWidget panel = UpdatePanelWidget.forTitleScreen(screen);
            Screens.getWidgets(screen).add(panel);
            // The hooks are registered on this screen instance, so they go away with it.
            ScreenEvents.afterTick(screen).register(widget -> panel.refresh());
            ScreenEvents.afterExtract(screen).register((widget, graphics, mouseX, mouseY, delta) ->
                    panel.extractOnTop(graphics, mouseX, mouseY));

            // due is computed before launchCheckDone flips, so the first title screen may check
            // and later ones cannot, even if checking is enabled only afterwards.
            boolean due = shouldCheck(Trigger.LAUNCH, enabled(), launchCheckDone,
                    remindNextLaunch, state.lastJoinCheck, today.get());
            launchCheckDone = true;
            if (due) check(Trigger.LAUNCH);
        });

        // Watches for the tick on which the player goes from off SkyBlock to on it.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean onSkyblock = SkyblockState.isOnSkyblock();
            if (onSkyblock && !wasOnSkyblock) {
                // The join check is delayed by 100 Scheduler units and runs only if the player is
                // still on SkyBlock by then.
                Scheduler.schedule(() -> {
                    if (SkyblockState.isOnSkyblock()) checkOnJoin();
                }, 100);
            }
            wasOnSkyblock = onSkyblock;
        });

        // Runs the logout check through execute, on the client thread, where status and
        // lastLogoutCheck are read and written.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(SelfUpdater::checkOnLogout));
    }

    /** Pure: whether a trigger may perform a network check. */
    public static boolean shouldCheck(Trigger trigger, boolean enabled, boolean launchDone,
            boolean remindNextLaunch, @Nullable String lastJoinCheck, LocalDate today) {
        // LAUNCH checks once per session when enabled. JOIN compares today's ISO date text with
        // lastJoinCheck, so at most one JOIN check per day, and a null lastJoinCheck allows it.
        // LOGOUT has no daily limit here; its time gap is applied in shouldCheckOnLogout.
        return switch (trigger) {
            case LAUNCH -> enabled && !launchDone;
            case JOIN -> enabled && !remindNextLaunch && !today.toString().equals(lastJoinCheck);
            case LOGOUT -> enabled && !remindNextLaunch;
            case MANUAL -> true;
        };
    }

    /** Pure: whether a found update should be announced for this trigger. */
    public static boolean shouldNotify(Trigger trigger, String latestVersion, boolean compatible,
            String current, @Nullable String skippedVersion, boolean remindNextLaunch) {
        // An incompatible or not-newer release is never announced, even on a manual check. After
        // that, a manual check ignores the remind flag and the skip, while other triggers announce
        // only releases that Versions.isNewer ranks above skippedVersion.
        if (!compatible || !Versions.isNewer(latestVersion, current)) return false;
        if (trigger == Trigger.MANUAL) return true;
        if (remindNextLaunch) return false;
        return skippedVersion == null || Versions.isNewer(latestVersion, skippedVersion);
    }

    /**
     * Also refuses while an update is already AVAILABLE. Gap example: last check at 0 gives false
     * at now = 599999 and true at now = 600000.
     */
    public static boolean shouldCheckOnLogout(boolean enabled, boolean remindNextLaunch,
            boolean updateAvailable, long lastLogoutCheckMillis, long nowMillis) {
        return enabled
                && !remindNextLaunch
                && !updateAvailable
                && nowMillis - lastLogoutCheckMillis >= LOGOUT_CHECK_GAP_MILLIS;
    }

    private static boolean enabled() {
        return SkyMeConfigManager.get().general.checkForUpdates;
    }

    /**
     * The timestamp is recorded before the fetch, so a failed check still uses up the ten-minute
     * gap.
     */
    private static void checkOnLogout() {
        long now = System.currentTimeMillis();
        if (!shouldCheckOnLogout(enabled(), remindNextLaunch, status == Status.AVAILABLE,
                lastLogoutCheck, now)) {
            return;
        }
        lastLogoutCheck = now;
        check(Trigger.LOGOUT);
    }

    /**
     * lastJoinCheck is written only after a successful JOIN fetch, so a failed check is retried at
     * the next join.
     */
    private static void checkOnJoin() {
        if (shouldCheck(Trigger.JOIN, enabled(), launchCheckDone, remindNextLaunch,
                state.lastJoinCheck, today.get())) {
            check(Trigger.JOIN);
        }
    }

    /** Manual "Check now" — always checks, regardless of the
     * {@code checkForUpdates} toggle. */
    public static void checkNow() {
        check(Trigger.MANUAL);
    }

    /**
     * Returns early while a fetch or download is running, so at most one such job per status at a
     * time.
     */
    static void check(Trigger trigger) {
        if (status == Status.CHECKING || status == Status.DOWNLOADING) return;
        // Once a jar is staged no new fetch starts; a manual check only reopens the panel and
        // repeats the restart toast.
        if (status == Status.DOWNLOADED && staged != null) {
            if (trigger == Trigger.MANUAL) {
                panelClosed = false;
                toast(Component.translatable("skyme.update.downloaded"),
                        Component.translatable("skyme.update.restart"));
            }
            return;
        }

        // On failure the earlier status comes back, except UP_TO_DATE, which falls back to NONE so
        // an unconfirmed "up to date" is not left showing.
        Status before = status;
        status = Status.CHECKING;
        // A manual check should show its result even if the user had dismissed
        // a previous informational panel.
        if (trigger == Trigger.MANUAL) panelClosed = false;
        // The job's generation and local copies of http, version and target are taken on the
        // client thread, so the worker never reads statics that test hooks may swap.
        int generation = ++SelfUpdater.generation;
        UpdateSource.Http http = SelfUpdater.http;
        String version = currentVersion;
        String minecraft = minecraftTarget();

        // The supplier cannot throw a checked exception, so IOException is wrapped; rootMessage
        // later unwraps every layer, including the CompletionException.
        CompletableFuture.supplyAsync(() -> {
            try {
                return UpdateSource.fetch(http, version, minecraft);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }).whenComplete((release, error) -> Minecraft.getInstance().execute(() -> {
            // A newer job or a test reset bumped the counter, so this result is stale and is
            // dropped.
            if (generation != SelfUpdater.generation) return;
            if (error != null) {
                SkyMe.LOGGER.info("[SkyMe] Update check failed: {}", rootMessage(error));
                status = before == Status.UP_TO_DATE ? Status.NONE : before;
                if (trigger == Trigger.MANUAL) {
                    toast(Component.translatable("skyme.update.checkFailed"),
                            Component.literal(rootMessage(error)));
                    SkyMe.message(Component.translatable("skyme.update.checkFailed")
                            .withStyle(ChatFormatting.RED));
                }
                return;
            }
            // Only JOIN records the day, and only after a successful fetch.
            if (trigger == Trigger.JOIN) {
                state.lastJoinCheck = today.get().toString();
                state.save(statePath);
            }
            onResult(trigger, release);
        }));
    }

    /**
     * Stores the release even when it is not announced, then decides between a quiet result and a
     * full announcement.
     */
    private static void onResult(Trigger trigger, UpdateSource.Release release) {
        latest = release;
        boolean newer = release.compatible() && Versions.isNewer(release.version(), currentVersion);
        if (!shouldNotify(trigger, release.version(), release.compatible(), currentVersion,
                state.skippedVersion, remindNextLaunch)) {
            // Newer but suppressed by a skip or the remind flag gives NONE rather than UP_TO_DATE.
            // Example: current 1.2.0 and skipped latest 1.3.0 leave NONE, so the hint does not
            // claim the game is up to date.
            status = newer ? Status.NONE : Status.UP_TO_DATE;
            if (trigger == Trigger.MANUAL) {
                toast(Component.translatable("skyme.update.upToDate", currentVersion), null);
                SkyMe.message(Component.translatable("skyme.update.upToDate", currentVersion)
                        .withStyle(ChatFormatting.GREEN));
            }
            return;
        }

        status = Status.AVAILABLE;
        panelClosed = false;
        TitleSplashes.onUpdateFound();
        Minecraft minecraft = Minecraft.getInstance();
        // Toasts on manual and logout triggers or when a player is in a world; a launch result on
        // the title screen relies on the panel. The chat card needs a player.
        if (trigger == Trigger.MANUAL || trigger == Trigger.LOGOUT || minecraft.player != null) {
            toast(Component.translatable("skyme.update.available.short", release.version()),
                    Component.translatable("skyme.update.available.toast", currentVersion));
        }
        if (minecraft.player != null) sendChatNotification(release);
    }

    /** Called by both panel buttons and the {@code now} command. */
    public static void updateNow() {
        // Reads latest once into a local so the checks and the download use the same release.
        UpdateSource.Release release = latest;
        if (release == null || status == Status.CHECKING || status == Status.DOWNLOADING || status == Status.DOWNLOADED) {
            // Re-announce a pending restart instead of silently ignoring the press.
            if (status == Status.DOWNLOADED) {
                toast(Component.translatable("skyme.update.downloaded"),
                        Component.translatable("skyme.update.restart"));
            }
            return;
        }
        // Quietly ignores a release that is incompatible or not newer than the running version.
        if (!release.compatible() || !Versions.isNewer(release.version(), currentVersion)) return;
        // The jar is resolved on the client thread; a null is thrown inside the async job, so it
        // reaches the normal FAILED path.
        Path jar = currentJar.get();
        status = Status.DOWNLOADING;
        panelClosed = false;
        error = null;
        int generation = ++SelfUpdater.generation;
        SkyMe.message(Component.translatable("skyme.update.downloading", release.version())
                .withStyle(ChatFormatting.GRAY));

        UpdateSource.Http http = SelfUpdater.http;
        String minecraft = minecraftTarget();
        // The current pid and the OS flag go into staging, which builds the swap plan.
        long pid = ProcessHandle.current().pid();
        boolean windows = SelfUpdater.windows;
        CompletableFuture.supplyAsync(() -> {
            try {
                if (jar == null) throw new IOException("SkyMe isn't running from a jar (development build)");
                return UpdateInstaller.downloadAndStage(http, release, jar, minecraft, pid, windows);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }).whenComplete((result, err) -> Minecraft.getInstance().execute(() -> {
            if (generation != SelfUpdater.generation) return;
            if (err != null) {
                error = rootMessage(err);
                status = Status.FAILED;
                SkyMe.LOGGER.warn("[SkyMe] Update failed: {}", error);
                toast(Component.translatable("skyme.update.failed.title"), Component.literal(error));
                SkyMe.message(Component.translatable("skyme.update.failed", error)
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // The plan is saved as pending before the hook is armed, so resumePending can re-arm
            // it if the game restarts without installing it.
            staged = result;
            status = Status.DOWNLOADED;
            UpdateState.Pending pending = new UpdateState.Pending();
            pending.version = result.version();
            pending.staged = result.plan().staged().toString();
            pending.oldJar = result.plan().oldJar().toString();
            pending.dest = result.plan().dest().toString();
            state.pending = pending;
            state.save(statePath);
            arm(result.plan());
            // Announce the install with a toast plus an in-chat card with the
            // immediate-restart option.
            toast(Component.translatable("skyme.update.downloaded"),
                    Component.translatable("skyme.update.restart"));
            // Chat card: the restart button runs the restart command, its hover text depends on
            // restartReopens, and the later button has only a hover.
            SkyMe.message(Component.translatable("skyme.update.downloaded")
                    .withStyle(ChatFormatting.GREEN)
                    .append(" ")
                    .append(Component.translatable("skyme.update.restartNow.button")
                            .withStyle(net.minecraft.network.chat.Style.EMPTY
                                    .withColor(ChatFormatting.AQUA)
                                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/skyme update restart"))
                                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                            Component.translatable(restartReopens()
                                                    ? "skyme.update.restartNow.hover"
                                                    : "skyme.update.restartNow.hover.close")))))
                    .append(" ")
                    .append(Component.translatable("skyme.update.restartLater.button")
                            .withStyle(net.minecraft.network.chat.Style.EMPTY
                                    .withColor(ChatFormatting.GRAY)
                                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                            Component.translatable("skyme.update.restartLater.hover"))))));
        }));
    }

    /**
     * Only AVAILABLE is reset to NONE, which hides the panel; a download already running or staged
     * is left alone.
     */
    public static void remindNextLaunch() {
        remindNextLaunch = true;
        if (status == Status.AVAILABLE) status = Status.NONE;
        SkyMe.message(Component.translatable("skyme.update.reminded").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Persisted, so the skip keeps applying through shouldNotify after restarts; it does nothing
     * before any release has been fetched.
     */
    public static void skipVersion() {
        UpdateSource.Release release = latest;
        if (release == null) return;
        state.skippedVersion = release.version();
        state.save(statePath);
        if (status == Status.AVAILABLE) status = Status.NONE;
        SkyMe.message(Component.translatable("skyme.update.skipped", release.version())
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Install the downloaded update by quitting the game gracefully, so the
     * armed shutdown hook swaps the jar on JVM exit and, when possible, starts
     * Minecraft again. Used by the "Restart now" chat button and panel action.
     */
    public static void restartNow() {
        // The staged file is checked again because it may have been removed since the hook was
        // armed.
        SwapPlan plan = armedPlan;
        if (plan == null || !Files.isRegularFile(plan.staged())) {
            SkyMe.message(Component.translatable("skyme.update.restartNow.nothing")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Capture Minecraft's own restart command now so the swap hook can
        // start the game again.
        relaunch = Relauncher.prepare(plan.staged());
        SkyMe.LOGGER.info("[SkyMe] Restarting for the update ({})",
                relaunch != null ? "the game starts again by itself"
                        : "start it again yourself");
        // Stop the client gracefully; the already-armed hook installs the
        // staged jar on JVM exit.
        Minecraft.getInstance().stop();
    }

    /** @return whether {@link #restartNow()} can restart the game automatically;
     * otherwise the game closes and the user starts it again. */
    public static boolean restartReopens() {
        return Relauncher.supported();
    }

    /**
     * UP_TO_DATE and FAILED are informational and reset to NONE; AVAILABLE and DOWNLOADED keep
     * their status, so they can be acted on later.
     */
    public static void closePanel() {
        panelClosed = true;
        if (status == Status.UP_TO_DATE || status == Status.FAILED) {
            status = Status.NONE;
        }
    }

    /**
     * Skipped entirely under test hooks; otherwise it replaces any earlier hook so each JVM exit
     * runs at most one swap.
     */
    private static void arm(SwapPlan plan) {
        if (!armShutdownHook) return;
        Thread previous = shutdownHook;
        if (previous != null) {
            try {
                // removeShutdownHook throws IllegalStateException once the JVM is already shutting
                // down; the old hook then stays and the new one is added as well.
                Runtime.getRuntime().removeShutdownHook(previous);
            } catch (IllegalStateException ignored) {
            }
        }
        // The staged file is checked only when the hook runs.
        armedPlan = plan;
        Thread hook = new Thread(() -> {
            // Contain failures so a bad swap never aborts the JVM or keeps it alive.
            try {
                // The staged file is checked at exit time; relaunch is read from the hook thread,
                // which is why that field is volatile.
                if (Files.isRegularFile(plan.staged())) {
                    UpdateInstaller.launch(plan);
                }
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Couldn't start the update swap", e);
            }
            // Start Minecraft again only after the swap handoff, and only if
            // "restart now" prepared it.
            Relauncher.Plan rerun = relaunch;
            if (rerun == null) return;
            try {
                Relauncher.launch(rerun, plan.staged().getParent());
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Couldn't start Minecraft again after the update", e);
            }
        }, "SkyMe update swap");
        Runtime.getRuntime().addShutdownHook(hook);
        shutdownHook = hook;
    }

    /**
     * Re-arm a download that survived a restart. Called once, from {@link #init}.
     */
    private static void resumePending() {
        // Three outcomes: clean up if already installed, drop a missing or invalid download, or
        // rebuild the plan and arm it.
        UpdateState.Pending pending = state.pending;
        if (pending == null) return;
        Path staged = Path.of(pending.staged);
        // The running version is equal to or newer than the pending one, so the swap has already
        // happened.
        if (!Versions.isNewer(pending.version, currentVersion)) {
            // The running jar is the update (or newer). Not a failure — just nothing
            // left to do, so remove what download stored and stop offering a restart.
            cleanStaging(staged.getParent());
            state.pending = null;
            state.save(statePath);
            return;
        }
        Path old = currentJar.get();
        // Without a current jar or a staged file there is nothing to swap, and keeping the entry
        // would keep offering a restart.
        if (old == null || !Files.isRegularFile(staged)) {
            // The staged jar is gone or the install has no "current jar".
            // Drop the offer, or the title screen shows "Restart now" forever.
            state.pending = null;
            state.save(statePath);
            return;
        }
        try {
            // What was stored comes back from user-writable storage, so verify
            // the staged jar again before offering it.
            UpdateInstaller.checkJar(staged, pending.version);
        } catch (IOException e) {
            SkyMe.LOGGER.warn("[SkyMe] The waiting update is no longer valid: {}", e.getMessage());
            state.pending = null;
            state.save(statePath);
            return;
        }
        // The plan is rebuilt with this process's pid, and the backup name sits next to the staged
        // jar, matching the name cleanStaging deletes.
        SwapPlan plan = new SwapPlan(old.toAbsolutePath(), staged, Path.of(pending.dest),
                staged.resolveSibling("previous-skyme.jar.bak"), ProcessHandle.current().pid(), windows);
        SelfUpdater.staged = new UpdateInstaller.Staged(pending.version, staged, plan);
        // The release details were not persisted. What matters is knowing a
        // verified jar is waiting; keep the panel honest instead of fabricating notes.
        latest = new UpdateSource.Release(pending.version, List.of(), "pending", null, minecraftTarget(), true);
        status = Status.DOWNLOADED;
        arm(plan);
    }

    /**
     * Delete our own leftovers in the staging directory, then the directory
     * itself if nothing else is left in it.
     */
    private static void cleanStaging(@Nullable Path dir) {
        // Acts only on a directory named skyme-update and deletes only the listed leftover names,
        // so unknown files survive and keep the directory.
        if (dir == null || !dir.getFileName().toString().equals("skyme-update") || !Files.isDirectory(dir)) return;
        try (Stream<Path> entries = Files.list(dir)) {
            for (Path entry : entries.toList()) {
                String name = entry.getFileName().toString();
                if (name.endsWith(".update") || name.endsWith(".part")
                        || name.equals("previous-skyme.jar.bak")
                        || name.equals("skyme-swap.cmd") || name.equals("skyme-swap.sh")) {
                    Files.deleteIfExists(entry);
                }
            }
            // Take the directory out only when it is really empty.
            try (Stream<Path> rest = Files.list(dir)) {
                if (rest.findAny().isEmpty()) Files.deleteIfExists(dir);
            }
        } catch (IOException e) {
            SkyMe.LOGGER.debug("[SkyMe] Couldn't clean {}", dir, e);
        }
    }

    /**
     * Sends a header, one gray line per release note, then one line of three clickable command
     * buttons.
     */
    private static void sendChatNotification(UpdateSource.Release release) {
        SkyMe.message(Component.translatable("skyme.update.available", release.version(), currentVersion)
                .withStyle(ChatFormatting.GOLD));
        for (String note : release.notes()) {
            SkyMe.message(Component.literal(" • " + note).withStyle(ChatFormatting.GRAY));
        }
        SkyMe.message(Component.empty()
                .append(chatButton("skyme.update.now", "/skyme update now", ChatFormatting.GREEN))
                .append(" ")
                .append(chatButton("skyme.update.remind", "/skyme update remind", ChatFormatting.AQUA))
                .append(" ")
                .append(chatButton("skyme.update.skip", "/skyme update skip", ChatFormatting.GRAY)));
    }

    /**
     * The hover key is the label key plus .hover, e.g. skyme.update.now becomes
     * skyme.update.now.hover.
     */
    private static Component chatButton(String key, String command, ChatFormatting color) {
        return Component.literal("[").append(Component.translatable(key)).append("]")
                .withStyle(net.minecraft.network.chat.Style.EMPTY
                        .withColor(color)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(command))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                Component.translatable(key + ".hover"))));
    }

    /**
     * The custom UI adds a new UpdateToast each time; the vanilla path reuses TOAST_ID, so a
     * repeat replaces the visible toast.
     */
    private static void toast(Component title, @Nullable Component description) {
        Minecraft minecraft = Minecraft.getInstance();
        if (SkyMeUi.custom()) {
            minecraft.gui.toastManager().addToast(new UpdateToast(title, description));
        } else {
            SystemToast.addOrUpdate(minecraft.gui.toastManager(), TOAST_ID, title, description);
        }
    }

    /**
     * Null when the user closed the panel or the status has nothing to show.
     */
    public static @Nullable PanelContent panelContent() {
        if (panelClosed) return null;
        UpdateSource.Release release = latest;
        return switch (status) {
            case AVAILABLE -> {
                if (release == null) yield null;
                List<Component> lines = new ArrayList<>();
                for (String note : release.notes()) lines.add(Component.literal("• " + note));
                yield new PanelContent(Component.translatable("skyme.update.available",
                        release.version(), currentVersion), lines, List.of(
                        new Action(Component.translatable("skyme.update.now"), SelfUpdater::updateNow, true),
                        new Action(Component.translatable("skyme.update.remind"), SelfUpdater::remindNextLaunch, false),
                        new Action(Component.translatable("skyme.update.skip"), SelfUpdater::skipVersion, false)));
            }
            case DOWNLOADED -> new PanelContent(Component.translatable("skyme.update.downloaded"),
                    List.of(Component.translatable("skyme.update.restart")),
                    // closePanel() leaves DOWNLOADED alone, so the pending update
                    // stays installable while the panel is hidden.
                    List.of(new Action(Component.translatable("skyme.update.restartNow.button.plain"), SelfUpdater::restartNow, true),
                            new Action(Component.translatable("skyme.update.restartLater.button.plain"), SelfUpdater::closePanel, false)));
            // Retry reruns updateNow with the same latest release; a null error shows as an empty
            // line.
            case FAILED -> new PanelContent(Component.translatable("skyme.update.failed.title"),
                    List.of(Component.literal(error != null ? error : ""),
                            Component.translatable("skyme.update.failed.kept")),
                    List.of(new Action(Component.translatable("skyme.update.retry"), SelfUpdater::updateNow, true),
                            new Action(Component.translatable("skyme.update.close"), SelfUpdater::closePanel, false)));
            // No actions while downloading, so the panel cannot start a second job.
            case DOWNLOADING -> new PanelContent(Component.translatable("skyme.update.downloading",
                    release != null ? release.version() : ""), List.of(), List.of());
            case NONE, CHECKING, UP_TO_DATE -> null;
        };
    }

    /** Home-tab status/next-step hint. */
    public static Component homeHint() {
        // Covers every status, so the home tab always has a hint.
        UpdateSource.Release release = latest;
        return switch (status) {
            case UP_TO_DATE -> Component.translatable("skyme.update.hint.upToDate", currentVersion);
            case AVAILABLE -> Component.translatable("skyme.update.hint.available",
                    release != null ? release.version() : "");
            case CHECKING -> Component.translatable("skyme.update.hint.checking");
            case DOWNLOADING -> Component.translatable("skyme.update.hint.downloading");
            case DOWNLOADED -> Component.translatable("skyme.update.hint.downloaded");
            case FAILED -> Component.translatable("skyme.update.hint.failed");
            case NONE -> Component.translatable("skyme.update.hint.check", currentVersion);
        };
    }

    /**
     * Null unless an update is currently AVAILABLE, so suppressed or already staged releases are
     * not reported.
     */
    public static @Nullable String availableVersion() {
        UpdateSource.Release release = latest;
        return status == Status.AVAILABLE && release != null ? release.version() : null;
    }

    public static Status status() {
        return status;
    }

    /**
     * The build suffix in SkyMe.VERSION wins; otherwise the installed Minecraft version is used,
     * or an empty string if that container is missing.
     */
    static String minecraftTarget() {
        String suffix = Versions.buildSuffix(SkyMe.VERSION);
        if (suffix != null) return suffix;
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    /**
     * Returns null for directory origins, multi-path origins and files whose name does not end in
     * .jar, compared case-insensitively.
     */
    private static @Nullable Path findCurrentJar() {
        return FabricLoader.getInstance().getModContainer("skyme")
                .map(container -> {
                    ModOrigin origin = container.getOrigin();
                    if (origin.getKind() != ModOrigin.Kind.PATH || origin.getPaths().size() != 1) {
                        return null;
                    }
                    Path path = origin.getPaths().getFirst();
                    return Files.isRegularFile(path)
                            && path.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".jar")
                            ? path : null;
                }).orElse(null);
    }

    private static String rootMessage(Throwable error) {
        Throwable cursor = error;
        // Walks to the deepest cause, stopping at a self-referencing cause so the loop ends.
        while (cursor.getCause() != null && cursor.getCause() != cursor) {
            cursor = cursor.getCause();
        }
        String message = cursor.getMessage();
        // Example: a CompletionException wrapping a RuntimeException wrapping
        // IOException("timeout") gives "timeout"; a blank or null message gives the class name,
        // such as "IOException".
        return message == null || message.isBlank() ? cursor.getClass().getSimpleName() : message;
    }

    /** Test seam — replaces all externally visible dependencies at once. */
    public static void installTestHooks(UpdateSource.Http http, Path statePath,
            Supplier<@Nullable Path> currentJar, Supplier<LocalDate> today,
            String currentVersion, boolean windows) {
        // Swaps every external dependency, disables hook arming, then resets the runtime state
        // against the new statePath.
        SelfUpdater.http = http;
        SelfUpdater.statePath = statePath;
        SelfUpdater.currentJar = currentJar;
        SelfUpdater.today = today;
        SelfUpdater.currentVersion = Versions.core(currentVersion);
        SelfUpdater.armShutdownHook = false;
        SelfUpdater.windows = windows;
        resetLaunchForTesting();
    }

    /** Test seam: allow LAUNCH and leave all asynchronous mutable state isolated. */
    public static void resetLaunchForTesting() {
        // Bumping the generation makes any in-flight fetch or download callback drop its result;
        // state is reloaded from the current statePath.
        generation++;
        state = UpdateState.load(statePath);
        launchCheckDone = false;
        remindNextLaunch = false;
        status = Status.NONE;
        panelClosed = false;
        latest = null;
        error = null;
        staged = null;
    }

    /** Test seam: run an automatic trigger only if its production guard permits it. */
    public static boolean triggerForTesting(Trigger trigger) {
        // Mirrors the title-screen logic: LAUNCH is marked done whether or not it was due.
        boolean due = shouldCheck(trigger, enabled(), launchCheckDone, remindNextLaunch,
                state.lastJoinCheck, today.get());
        if (trigger == Trigger.LAUNCH) launchCheckDone = true;
        if (due) check(trigger);
        return due;
    }

    public static UpdateState stateForTesting() { return state; }
    public static UpdateInstaller.@Nullable Staged stagedForTesting() { return staged; }
    public static @Nullable String errorForTesting() { return error; }
    /**
     * True exactly when check and updateNow would return early on the busy guard.
     */
    public static boolean busyForTesting() { return status == Status.CHECKING || status == Status.DOWNLOADING; }

    /**
     * Restores production dependencies and resets state; launchCheckDone is then set true so a
     * later title screen does not start a launch check.
     */
    public static void removeTestHooks() {
        http = FabricLoader.getInstance().isDevelopmentEnvironment()
                ? new UpdateSource.DisabledHttp() : new UpdateSource.RealHttp();
        statePath = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("updater.json");
        currentJar = SelfUpdater::findCurrentJar;
        today = LocalDate::now;
        currentVersion = Versions.core(SkyMe.VERSION);
        windows = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows");
        resetLaunchForTesting();
        launchCheckDone = true;
    }
}
