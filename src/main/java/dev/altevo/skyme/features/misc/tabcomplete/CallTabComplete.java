package dev.altevo.skyme.features.misc.tabcomplete;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Makes {@code /call <name>} completable from the abiphone contacts in the NEU repo constant
 * {@code abiphone}. Acts as a {@link TabCompletion} listener: contacts matching what the user
 * typed are added as suggestions on top of the original completions.
 */
public final class CallTabComplete {
    /** Name of the NEU repo constant holding the abiphone contacts. */
    static final String REPO_CONSTANT = "abiphone";

    /** Null until a reload has loaded the contacts. */
    private static volatile @Nullable Set<String> abiphoneContacts = null;

    private CallTabComplete() {}

    public static void init() {
        MiscRepo.registerNeuConstant(REPO_CONSTANT, null);
        MiscRepo.init();
        MiscRepo.onReload(CallTabComplete::reload);
        TabCompletion.register(CallTabComplete::onTabCompletion);
    }

    private static void reload() {
        JsonObject data = MiscRepo.getConstant(REPO_CONSTANT);
        // If the constant is not loaded yet, the previously loaded contacts stay in place instead
        // of being cleared.
        if (data == null) return;

        LinkedHashSet<String> next = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            // Schema: { "<id>": { "callNames": ["<name>", "<alt-name>"] } }. Names are added
            // whole, without splitting on whitespace.
            JsonObject obj = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : null;
            JsonElement names = obj != null ? obj.get("callNames") : null;
            if (names instanceof JsonArray arr) {
                // Names keep their case as given, since matching in addSuggestion ignores case;
                // duplicates across entries collapse in the set.
                for (JsonElement n : arr) next.add(n.getAsString());
            } else {
                // Fallback if the entry has some other shape — keep the key as a plain name.
                next.add(e.getKey().toLowerCase(Locale.ROOT));
            }
        }
        // Publishing the finished set in one volatile write means onTabCompletion never sees a
        // half-built set.
        abiphoneContacts = next;
    }

    static void onTabCompletion(TabCompletion completion) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        if (!SkyMeConfigManager.get().misc.tabCompleteCall) return;
        // TabCompletion lowercases the command, so "/Call" and "/CALL" also pass this check.
        if (!completion.command.equals("call")) return;
        // The volatile field is read once so that the null check and the use see the same set.
        Set<String> contacts = abiphoneContacts;
        if (contacts != null) completion.addSuggestions(contacts);
    }

    /** Copy of the loaded contacts, for tests. */
    public static List<String> contactsForTesting() {
        Set<String> copy = abiphoneContacts;
        // Returns a fresh list, which is empty before the first successful reload.
        return copy == null ? List.of() : new ArrayList<>(copy);
    }
}
