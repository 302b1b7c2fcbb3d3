package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Chat-side triggers for the drop-celebration cutscenes: rare drops and the Crystal Nucleus loot
 * bundle. Every qualifying event is recorded on the {@link Ledger} before its scene plays.
 *
 * <p>Rare drops reuse {@link CopyBigDrops} for detection, naming and price resolution, adding only
 * the value floor.
 */
public final class Triggers {

    /** "RARE DROP!", "VERY RARE DROP!", "CRAZY RARE DROP!" or "INSANE DROP!". */
    private static final Pattern RARE_DROP = Pattern.compile(
            "^(?<tier>RARE|VERY RARE|CRAZY RARE|INSANE) DROP!\\s+.+");

    /**
     * Predicates over the chat text, registered by other features; a rare-drop line any of them
     * accepts is skipped here.
     */
    private static final List<Predicate<String>> CLAIMS =
            new CopyOnWriteArrayList<>();

    /** The value/toggle config, read fresh so changes apply live. */
    private static SuperAnimationsConfig config() {
        return SkyMeConfigManager.get().superAnimations;
    }

    /**
     * Per-line dispatcher. Runs the Crystal Nucleus accumulator and the rare-drop path off the same
     * lines, guarded together.
     */
    static boolean onChat(Component message, boolean overlay) {
        // Action-bar lines and lines outside Skyblock are ignored. Every path returns true, so
        // this trigger never hides a chat line.
        if (overlay || !SkyblockState.skyblockFeaturesActive()) {
            return true;
        }
        // Both handlers share one guard, so if the nucleus step throws, the rare-drop step is
        // skipped for that line. The error is only logged.
        try {
            String plain = message.getString();
            // The nucleus accumulator sees every line, including rare-drop lines, so the bundle
            // line count stays accurate.
            onNucleusLine(message, plain);
            onRareDrop(message, plain);
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Super Animations chat trigger failed", exception);
        }
        return true;
    }

    // ---- rare drops -----------------------------------------------------------------------------

    /**
     * The rarity a "… DROP!" prefix encodes: {@code 0} RARE · {@code 1} VERY RARE ·
     * {@code 2} CRAZY RARE · {@code 3} INSANE.
     *
     * @return the tier index, or {@code -1} if the text is not a rare-drop line
     */
    public static int rareDropTier(String text) {
        String clean = ChatFormatting.stripFormatting(text).strip();
        // This keeps player chat such as "Name: RARE DROP! …" from passing as a drop.
        if (clean.contains(":")) {
            // A line containing a colon is never treated as a drop line.
            return -1;
        }
        Matcher matcher = RARE_DROP.matcher(clean);
        if (!matcher.matches()) {
            return -1;
        }
        return switch (matcher.group("tier")) {
            case "VERY RARE" -> 1;
            case "CRAZY RARE" -> 2;
            case "INSANE" -> 3;
            // The pattern admits only four tiers, so any other match here is "RARE".
            default -> 0; // "RARE"
        };
    }

    /** Registers a predicate whose matching rare-drop lines this trigger skips. */
    public static void claim(Predicate<String> predicate) {
        CLAIMS.add(predicate);
    }

    private static void onRareDrop(Component message, String plain) {
        int tier = rareDropTier(plain);
        if (tier < 0) {
            return;
        }
        // Claims are checked before any parsing or pricing. The copy-on-write list lets features
        // register claims while a line is being checked.
        for (Predicate<String> claim : CLAIMS) {
            if (claim.test(plain)) {
                return;
            }
        }

        // No parsable drop, or a pet: nothing to celebrate here.
        CopyBigDrops.Drop drop = CopyBigDrops.parse(plain);
        if (drop == null) {
            return;
        }
        if (drop.pet()) {
            return;
        }

        List<String> candidates = CopyBigDrops.candidateIds(message, drop);
        String itemId = null;
        double each = 0;
        // The first candidate with a positive price is used, so the order candidateIds returns
        // matters. If no candidate has a price, nothing is recorded or played.
        for (String candidate : candidates) {
            double price = Drops.price(candidate);
            if (price > 0) {
                itemId = candidate;
                each = price;
                break;
            }
        }
        if (itemId == null) {
            return;
        }
        // This check comes before the value floor and the ledger, so an item that DropClaims
        // reports as claimed leaves no trace here.
        if (DropClaims.claimed(itemId)) {
            return;
        }

        // The whole stack is compared with the floor. For example, 250,000 each × 4 = 1,000,000.
        double value = each * drop.count();
        if (value < config().minDropValue.coins) {
            return;
        }

        String name = drop.count() > 1 ? drop.name() + " x" + drop.count() : drop.name();
        ItemStack stack = Drops.stack(itemId, drop.name());
        int shown = Drops.colorOf(stack.getHoverName(), -1);
        // If the item's own name has no colour (-1) or is plain white, the colour is taken from
        // the chat segment that shows the drop name.
        int legendary = shown == -1 || shown == 0xFFFFFF ? itemColor(message, drop.name()) : shown;
        DropItem item = new DropItem(name, legendary, stack, value);
        // The drop is recorded before the toggles are checked, so the ledger keeps it even when
        // the scene is off or a slayer scene takes over.
        Ledger.record("rareDrop", true, name, value);

        SuperAnimationsConfig config = config();
        if (config.enabled && config.rareDrop.enabled && !SlayerTrigger.takesOver()) {
            SuperAnimations.play(new RareDropFinale(item, tier), false);
        }
    }

    /**
     * The colour of the first segment of {@code message} whose text contains {@code name}, or white
     * if none carries one.
     */
    private static int itemColor(Component message, String name) {
        // A one-element array, because a value captured by the lambda must be effectively final.
        int[] found = {-1};
        message.visit((style, text) -> {
            // Only the first coloured segment containing the name is kept. Returning empty lets
            // the visit run over every segment.
            if (found[0] == -1 && text.contains(name) && style.getColor() != null) {
                found[0] = style.getColor().getValue();
            }
            return Optional.empty();
        }, Style.EMPTY);
        return found[0] == -1 ? 0xFFFFFF : found[0];
    }

    // ---- Crystal Nucleus wheel ------------------------------------------------------------------

    private static final Pattern BAR = Pattern.compile("^▬{20,}$");
    /** A loot line: four-space indent, the item, optional {@code " xN"}. */
    private static final Pattern LOOT_LINE = Pattern.compile("^ {4}(?<name>\\S.*?)(?: x(?<amount>[\\d,]+))?\\s*$");
    /** Lines after which a bundle that never closed is abandoned. */
    private static final int MAX_LOOT_LINES = 60;

    /**
     * This is true from the bundle header until its closing bar or the line cap. LOOT and
     * lootLines belong only to that open bundle.
     */
    private static boolean inLoot;
    private static final List<DropItem> LOOT = new ArrayList<>();
    /** Loot lines seen in the current bundle — a bundle that never closes stops accumulating here. */
    private static int lootLines;

    private static void onNucleusLine(Component message, String line) {
        String plain = ChatFormatting.stripFormatting(line);
        // A new header always restarts accumulation and discards any unfinished bundle.
        if (plain.strip().equals("CRYSTAL NUCLEUS LOOT BUNDLE")) {
            inLoot = true;
            LOOT.clear();
            lootLines = 0;
            return;
        }
        if (!inLoot) {
            return;
        }

        // A bundle that never reaches its closing bar is dropped after MAX_LOOT_LINES lines.
        if (++lootLines > MAX_LOOT_LINES) {
            inLoot = false;
            LOOT.clear();
            return;
        }

        if (BAR.matcher(plain.strip()).matches()) {
            inLoot = false;
            // The loot is copied before clearing, so the clear does not empty the list the scene
            // receives. An empty bundle plays nothing.
            List<DropItem> run = List.copyOf(LOOT);
            LOOT.clear();
            if (!run.isEmpty()) {
                onNucleusRun(run);
            }
            return;
        }

        DropItem item = lootItem(message, plain);
        if (item != null) {
            LOOT.add(item);
        }
    }

    /**
     * The {@link DropItem} a loot line denotes, or {@code null} if it isn't one. Powder rewards are
     * excluded.
     */
    static @Nullable DropItem lootItem(Component message, String plain) {
        // The text is matched unstripped because the four-space indent marks a loot line. The lazy
        // name leaves " x1,250" to the amount group.
        Matcher matcher = LOOT_LINE.matcher(plain);
        if (!matcher.matches()) {
            return null;
        }
        String name = Drops.stripSymbols(matcher.group("name"));
        if (name.isEmpty() || name.contains(" Powder")) {
            return null;
        }
        int amount = 1;
        if (matcher.group("amount") != null) {
            try {
                // Commas are removed, so "1,250" becomes 1250. An amount past the int range falls
                // back to 1.
                amount = Integer.parseInt(matcher.group("amount").replace(",", ""));
            } catch (NumberFormatException ignored) {
                amount = 1;
            }
        }
        String id = Drops.idOf(name);
        // This is the stack value. An unpriced item is worth 0 times the amount.
        double value = Drops.price(id) * amount;
        // Component colour first, legacy formatting codes as the fallback.
        int color = Drops.colorOf(message, -1);
        if (color == -1) {
            color = Drops.legacyColor(MiscText.chatMessage(message), 0xFFFFFF);
        }
        return new DropItem(amount > 1 ? name + " x" + amount : name, color,
                Drops.stack(id, name), value);
    }

    /** Records an opened bundle by its priciest item and plays the wheel. */
    private static void onNucleusRun(List<DropItem> loot) {
        // The caller passes only non-empty lists. On equal prices, the earliest item stays best.
        DropItem best = loot.getFirst();
        for (DropItem item : loot) {
            if (item.price() > best.price()) {
                best = item;
            }
        }

        SuperAnimationsConfig config = config();
        // A bust is recorded too, even when the scene is disabled.
        boolean win = best.price() >= config.minDropValue.coins;
        Ledger.record("nucleus", win, best.name(), best.price());

        if (!config.enabled || !config.nucleus.enabled) {
            return;
        }
        if (!win && config.nucleus.playOn == SuperAnimationsConfig.PlayOn.WINS_ONLY) {
            return;
        }
        SuperAnimations.play(new NucleusWheel(loot, win ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST), false);
    }

    /** Test hook: drop the live state. */
    public static void resetForTesting() {
        inLoot = false;
        LOOT.clear();
        lootLines = 0;
    }

    private Triggers() {
    }
}
