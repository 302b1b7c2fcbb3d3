/*
 * Adds whisper-cost information to Heart of the Forest perk tooltips. Opening or updating that
 * menu feeds its items to onInventory, which reads the "Forest Whispers" count from the heart item
 * into static state. Hovering a perk runs onTooltip, which looks up the perk's cost curve, derives
 * its level state from the lore and passes everything to CurrencyPerHotxPerk.handle to write the
 * lines. The currency line appears only after some heart item has been read, because `known` stays
 * false until then.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ForagingConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.mining.skyhanni.CurrencyPerHotxPerk;
import dev.altevo.skyme.features.mining.skyhanni.CurrencyPerHotxPerk.Perk;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import static dev.altevo.skyme.features.mining.skyhanni.CurrencyPerHotxPerk.Perk.pow;

public final class WhispersPerHotfPerk {
    static final String INVENTORY = "Heart of the Forest";

    /**
     * Allows leading formatting codes before "Level", so a raw line such as "§7Level 25" yields
     * level 25.
     */
    private static final Pattern LEVEL = Pattern.compile("(?:§.)*Level (?<level>\\d+).*");
    /**
     * The last clean lore line matching any of these alternatives marks the perk as locked.
     */
    private static final Pattern NOT_UNLOCKED =
            Pattern.compile("Requires.*|.*Forest!|Click to unlock!");
    /**
     * The digit class may match nothing, so "Forest Whispers: " with no number still matches and
     * is stored as 0.
     */
    private static final Pattern WHISPER_HEART =
            Pattern.compile("Forest Whispers: (?<whisper>[\\d,]*)");

    // Cost curve per perk.
    static final Map<String, Perk> PERKS = Map.ofEntries(
            Map.entry("Sweep", pow(50, 3.0)),
            Map.entry("Foraging Fortune", pow(50, 3.105)),
            Map.entry("Strength Boost", pow(50, 3.1)),
            Map.entry("Speed Boost", pow(50, 3.1)),
            Map.entry("Luck of the Forest", pow(40, 3.07)),
            Map.entry("Daily Wishes", new Perk(100, level -> 200.0 + (double) level * 18.0)),
            Map.entry("250 Gifts", pow(40, 3.07)),
            Map.entry("Deep Waters", pow(50, 2.9)),
            Map.entry("Efficient Forager", pow(100, 2.6)),
            Map.entry("Collector", pow(50, 2.9)),
            Map.entry("Forest Strength", pow(50, 3.4)),
            Map.entry("Hunter's Luck", pow(50, 3.2)),
            Map.entry("Galatea's Might", pow(50, 3.2)),
            Map.entry("Essence Fortune", pow(50, 3.2)),
            Map.entry("Forest Speed", pow(50, 3.4)),
            Map.entry("Half Empty", pow(25, 4.1)),
            Map.entry("Ricochet", pow(10, 5.5)),
            Map.entry("Half Full", pow(25, 4.1))
    );

    /**
     * Holds the last parsed whisper count; nothing in this class resets it, so it carries over
     * between menu visits.
     */
    private static long whispersCurrent = 0L;
    private static boolean known = false;

    // Testing hooks.
    static boolean inMenuForTesting = false;
    static boolean shiftForTesting = false;

    private WhispersPerHotfPerk() {
    }

    /**
     * Register once; each later tooltip and inventory event runs through these handlers.
     */
    static void init() {
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            // Tooltip callbacks off the client thread are ignored, so the static state is only
            // touched from one thread.
            if (!Minecraft.getInstance().isSameThread()) {
                return;
            }
            try {
                onTooltip(stack, lines);
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] HotF perk whispers failed", exception);
            }
        });
        // Both the full open and later slot updates re-read the currency, so the count follows
        // changes while the menu stays open.
        MiscInventory.onFullyOpened(event -> onInventory(event.title, event.items()));
        // Track the whisper currency from the hotf container items.
        MiscInventory.onUpdated(event -> onInventory(event.title, event.items()));
    }

    private static ForagingConfig.Hotf config() {
        return SkyMeConfigManager.get().foraging.hotf;
    }

    // --- Whisper currency ---

    /** find the heart item, skip if name is not "Heart of the Forest", parse lore lines for "Forest Whispers: N", store. */
    static void onInventory(String title, Map<Integer, ItemStack> items) {
        if (!SkyblockState.skyblockFeaturesActive() || !title.equals(INVENTORY)) {
            return;
        }
        for (ItemStack item : items.values()) {
            if (!MiscItems.cleanName(item).equals("Heart of the Forest")) {
                continue;
            }
            for (String line : MiscItems.cleanLore(item)) {
                Matcher matcher = WHISPER_HEART.matcher(line);
                if (!matcher.matches()) {
                    continue;
                }
                // Commas are stripped before parsing, so "1,234" becomes 1234, and an empty
                // capture becomes "0".
                whispersCurrent = Long.parseLong(matcher.group("whisper").replace(",", "").isEmpty()
                        ? "0"
                        : matcher.group("whisper").replace(",", ""));
                known = true;
                // Stops at the first matching line of the first matching heart item.
                return;
            }
        }
    }

    // --- Perk tooltip ---

    static void onTooltip(ItemStack item, List<Component> lines) {
        // limit to SkyBlock
        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }

        ForagingConfig.Hotf config = config();
        // limit to option being enabled
        if (!config.whispersSpent && !config.whispersFor10Levels && !config.currentWhispers && !config.whispersToMax) {
            return;
        }

        if (!inMenuForTesting && !MiscInventory.openInventoryName().equals(INVENTORY)) {
            return;
        }

        Perk perk = PERKS.get(MiscItems.cleanName(item));
        if (perk == null) {
            return;
        }

        List<String> loreRaw = MiscItems.lore(item);
        List<String> clean = MiscItems.cleanLore(item);
        // Both lore lists are needed later: state reads the first raw line and the last clean
        // line.
        if (loreRaw.isEmpty() || clean.isEmpty()) {
            return;
        }

        CurrencyPerHotxPerk.handle(
                lines,
                perk,
                state(perk, loreRaw, clean),
                "Whispers",
                new CurrencyPerHotxPerk.Options(
                        config.whispersSpent,
                        config.whispersSpentDesign,
                        config.whispersFor10Levels,
                        config.currentWhispers,
                        config.whispersToMax
                ),
                () -> known ? "§3" + MiscText.addSeparators(whispersCurrent) + " Forest Whispers" : null,
                shiftForTesting || Minecraft.getInstance().hasShiftDown()
        );
    }

    /** Unlock/level state of a perk from its lore. */
    static CurrencyPerHotxPerk.PerkState state(Perk perk, List<String> loreRaw, List<String> clean) {
        // A locked perk returns level 0 with both flags false, before any level parsing.
        if (NOT_UNLOCKED.matcher(clean.getLast()).matches()) {
            return new CurrencyPerHotxPerk.PerkState(0, false, false);
        }
        Matcher matcher = LEVEL.matcher(loreRaw.getFirst());
        // If the first raw line has no "Level N", the perk is treated as being at its max level,
        // so the maxed flag becomes true.
        int level = matcher.matches() ? Integer.parseInt(matcher.group("level")) : perk.maxLevel();
        // Maxed is level >= maxLevel, so a level above the curve's maximum also counts as maxed.
        return new CurrencyPerHotxPerk.PerkState(level, true, level >= perk.maxLevel());
    }

    // --- Testing hooks ---

    public static void setMenuForTesting(boolean inMenu, boolean shiftDown) {
        inMenuForTesting = inMenu;
        shiftForTesting = shiftDown;
    }

    public static void tooltipForTesting(ItemStack item, List<Component> lines) {
        onTooltip(item, lines);
    }

    public static void inventoryForTesting(String title, Map<Integer, ItemStack> items) {
        onInventory(title, items);
    }
}
