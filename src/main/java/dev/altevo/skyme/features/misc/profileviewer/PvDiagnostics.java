/*
 * Reports profile-viewer load failures. report unwraps the error and drops API errors whose notice
 * is flagged as shown. It then suppresses a repeat of the same player, subject and reason for five
 * minutes, writes the sentence and a multi-line log to the game log, and queues a chat message on
 * the client thread. Players who are not maintainers get a gray sentence from friendlyLine, while
 * maintainers get a yellow line with a clickable [Copy log] that copies the buildLog text. The
 * dedupe map, the last line and log, and a maintainer override are static state that the test
 * helpers read and reset.
 */
package dev.altevo.skyme.features.misc.profileviewer;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.api.HypixelApi;
import dev.altevo.skyme.update.UpstreamWatcher;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import org.jspecify.annotations.Nullable;

/**
 * Turns a profile-viewer failure into something a user can paste into a bug report. Every report
 * also lands in the game log.
 */
public final class PvDiagnostics {

    /** Don't repeat the same report inside this window. */
    private static final long REPEAT_MINUTES = 5;
    /**
     * Maps a dedupe key to the epoch milliseconds of its last post; only resetForTesting removes
     * entries, and the concurrent map lets reports arrive from any thread.
     */
    private static final Map<String, Long> POSTED = new ConcurrentHashMap<>();

    // Kept for tests.
    private static volatile @Nullable String lastLine;
    private static volatile @Nullable String lastLog;
    /**
     * When non-null, replaces the UpstreamWatcher maintainer check in report; null restores the
     * real check.
     */
    private static volatile @Nullable Boolean maintainerForTesting;

    private PvDiagnostics() {}

    /**
     * Logs a failure and posts it to chat at most once per window: a friendly line for players,
     * a copyable log for maintainers.
     */
    static void report(
            String who, @Nullable UUID id, String what, String reason, @Nullable Throwable error, @Nullable String details
    ) {
        Throwable cause = error != null ? ProfileViewer.unwrap(error) : null;
        // Skip API errors whose notice was already shown.
        if (cause instanceof HypixelApi.ApiException aex && aex.noticeShown) return;

        // Only the player name is lower-cased, so failures for "Steve" and "steve" share one key
        // while what and reason stay case-sensitive.
        String dedupe = who.toLowerCase(Locale.ROOT) + "|" + what + "|" + reason;
        long now = System.currentTimeMillis();
        Long last = POSTED.get(dedupe);
        // The window is 5 * 60 * 1000 = 300000 ms: an identical report 299 seconds after the last
        // returns here, and one at 301 seconds posts again.
        if (last != null && now - last < REPEAT_MINUTES * 60 * 1000) return;
        // The timestamp is stored before any chat step, so the window also applies when the method
        // returns early for a missing client.
        POSTED.put(dedupe, now);

        String line = "Profile Viewer couldn't load " + who + "'s " + what + " (" + reason + "). ";
        String log = buildLog(who, id, what, reason, cause, details);
        // lastLine always holds the maintainer wording with the link text, even when a player is
        // shown the friendly sentence instead.
        lastLine = line + "[Copy log]";
        lastLog = log;
        // trim drops the trailing space that the chat line keeps before the appended link.
        ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] {}\n{}", line.trim(), log);

        Minecraft mc = Minecraft.getInstance();
        // Without a client instance the report stays in the log only.
        if (mc == null) return;
        Boolean forced = maintainerForTesting;
        boolean maintainer = forced != null ? forced : UpstreamWatcher.isMaintainer();
        if (!maintainer) {
            String friendly = friendlyLine(who, what, reason, cause);
            // Chat messages go through mc.execute so they are posted on the client thread.
            mc.execute(() -> SkyMe.message(Component.literal(friendly).withStyle(ChatFormatting.GRAY)));
            return;
        }
        mc.execute(() -> SkyMe.message(Component.literal(line).withStyle(ChatFormatting.YELLOW)
                .append(Component.literal("[Copy log]").withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent.CopyToClipboard(log))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.literal("Copies a short diagnostic log to your clipboard (nothing is sent anywhere)")))))));
    }

    /** The calm sentence for players, phrased by what actually went wrong. */
    public static String friendlyLine(String who, String what, String reason, @Nullable Throwable error) {
        // Checks run in order and the first match wins, so reason "no such player" gives the
        // not-found sentence even when error is null.
        String r = reason.toLowerCase(Locale.ROOT);
        // A trailing " page" is cut so that what "Dungeons page" reads as "Dungeons" in the
        // sentence.
        String it = what.endsWith(" page") ? what.substring(0, what.length() - " page".length()) : what;
        if (r.contains("no uuid") || r.contains("no such player")) return "Couldn't find a player called " + who + ".";
        if (r.contains("no skyblock profiles")) return who + " has no SkyBlock profiles yet.";
        // && binds tighter than ||, so this means no error, or "api is off", or a reason holding
        // both "no " and "data"; reason "no dungeon data" therefore gets the API-settings
        // sentence.
        if (error == null || r.contains("api is off") || r.contains("no ") && r.contains("data")) {
            return "No " + it + " data found for " + who + " \u2013 their API settings might be off.";
        }
        return "Couldn't load " + who + "'s " + it + " right now \u2013 try again in a moment.";
    }

    /** The text a {@code [Copy log]} click puts on the clipboard. */
    static String buildLog(String who, @Nullable UUID id, String what, String reason, @Nullable Throwable error, @Nullable String details) {
        StringBuilder out = new StringBuilder("SkyMe Profile Viewer log\n");
        // Instant.toString gives ISO-8601 UTC, here cut to whole seconds.
        line(out, "Time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        // Falls back to "?" when no mod container named minecraft is found.
        line(out, "Version", "SkyMe " + SkyMe.VERSION + ", Minecraft " + FabricLoader.getInstance()
                .getModContainer("minecraft").map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?"));
        line(out, "Player", who + " (" + (id != null ? id : "UUID unknown") + ")");
        line(out, "What", what);
        line(out, "Reason", reason);
        // API errors add request and result lines, plus lines prefixed "Earlier " for each
        // suppressed ApiException; suppressed throwables of other types are skipped.
        if (error instanceof HypixelApi.ApiException aex) {
            apiLines(out, "", aex);
            for (Throwable t : aex.getSuppressed()) {
                if (t instanceof HypixelApi.ApiException earlier) apiLines(out, "Earlier ", earlier);
            }
        } else if (error != null) {
            line(out, "Error", error.getClass().getName() + ": " + error.getMessage());
            StackTraceElement[] st = error.getStackTrace();
            // At most the top four stack frames, fewer when the trace is shorter.
            for (int i = 0; i < Math.min(4, st.length); i++) line(out, "  at", st[i].toString());
        }
        if (details != null && !details.isBlank()) line(out, "Details", details);
        line(out, "API", HypixelApi.diagnosticsSummary());
        // stripTrailing removes the newline that the last line() call leaves, and the whole text
        // passes through HypixelApi.redact before it is returned.
        return HypixelApi.redact(out.toString().stripTrailing());
    }

    private static void apiLines(StringBuilder out, String prefix, HypixelApi.ApiException aex) {
        // An empty path or source prints "?" or "no key", and a status of zero or below prints "no
        // HTTP answer" instead of a code.
        line(out, prefix + "Request", (aex.path.isEmpty() ? "?" : "GET " + aex.path) + " via "
                + (aex.source.isEmpty() ? "no key" : aex.source));
        line(out, prefix + "Result", (aex.status > 0 ? "HTTP " + aex.status : "no HTTP answer")
                + " \u2013 " + aex.reason + ": " + aex.getMessage());
        if (!aex.detail.isEmpty()) line(out, prefix + "Detail", aex.detail);
        if (!aex.body.isEmpty()) line(out, prefix + "Response", aex.body);
    }

    /**
     * Every entry is "label: value" followed by a newline.
     */
    private static void line(StringBuilder out, String label, String value) {
        out.append(label).append(": ").append(value).append('\n');
    }

    // region tests helper
    public static @Nullable String lastLineForTesting() { return lastLine; }

    public static @Nullable String lastLogForTesting() { return lastLog; }

    public static void setMaintainerForTesting(@Nullable Boolean value) { maintainerForTesting = value; }

    /**
     * maintainerForTesting is left as set; tests clear it with setMaintainerForTesting(null).
     */
    public static void resetForTesting() {
        POSTED.clear();
        lastLine = null;
        lastLog = null;
    }
    // endregion
}
