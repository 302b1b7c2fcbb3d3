/*
 * Keeps the warp names read from a repo constant and merges those matching the last typed word
 * into /warp completions. init registers the constant and a reload callback; each reload swaps in
 * a new immutable list through the volatile field, so suggestions always reads a whole list, never
 * a half-built one. It does not register with TabCompletion: suggestions takes the input and the
 * original completions itself and returns null to mean the completions stay unchanged.
 */
package dev.altevo.skyme.features.misc.tabcomplete;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Completes {@code /warp <name>} from SkyHanni's {@code Warps.warpCommands} list.
 */
public final class WarpTabComplete {
    /** Name of the SkyHanni repo constant holding the warps. */
    static final String REPO_CONSTANT = "Warps";

    /**
     * Empty until the first successful reload; a reload whose data lacks a warpCommands array
     * leaves the previous list in place.
     */
    private static volatile List<String> warps = List.of();

    private WarpTabComplete() {}

    public static void init() {
        MiscRepo.registerSkyHanniConstant(REPO_CONSTANT);

        MiscRepo.init();
        MiscRepo.onReload(WarpTabComplete::reload);
    }

    private static void reload() {
        final JsonObject data = MiscRepo.getConstant(REPO_CONSTANT);
        if (data == null || !(data.get("warpCommands") instanceof JsonArray arr))
            return;
        final List<String> next = new ArrayList<>();
        for (final var e : arr) {
            // Non-primitive entries, such as nested objects or arrays, are skipped.
            if (e.isJsonPrimitive()) next.add(e.getAsString());
        }
        warps = List.copyOf(next);
    }

    static boolean isEnabled() {
        if (!SkyblockState.skyblockFeaturesActive()) return false;
        return SkyMeConfigManager.get().misc.tabCompleteWarps;
    }

    /** Returns the merged suggestion list (original completions + matching warps), or {@code null}
     *  if we should not override. */
    public static @Nullable List<String> suggestions(String input, List<String> completions) {
        if (!isEnabled() || !input.startsWith("/")) return null;
        final String trimmed = input.substring(1);
        final int firstSpace = trimmed.indexOf(' ');
        // A bare "/warp" with no space yet gets no suggestions; the argument must have started.
        if (firstSpace < 0) return null;
        if (!trimmed.substring(0, firstSpace).equalsIgnoreCase("warp")) return null;

        final String lastWord = input.substring(input.lastIndexOf(' ') + 1);
        final Set<String> injected = new LinkedHashSet<>();
        for (final String w : warps) {
            if (w.regionMatches(true, 0, lastWord, 0, lastWord.length())) {
                injected.add(w.startsWith("/") ? w.substring(1) : w);
            }
        }
        if (injected.isEmpty()) return null;

        final List<String> merged = new ArrayList<>(completions);
        for (final String w : injected) {
            final String lower = w.toLowerCase(Locale.ROOT);
            // Leaves out warps the originals already hold in any letter case, e.g. an original
            // "Hub" keeps "hub" from being added twice.
            if (merged.stream().noneMatch(s -> s.toLowerCase(Locale.ROOT).equals(lower))) {
                merged.add(w);
            }
        }
        return merged;
    }

    /** Read-only view of the loaded warps, for tests. */
    public static List<String> warpsForTesting() {
        return warps;
    }
}
