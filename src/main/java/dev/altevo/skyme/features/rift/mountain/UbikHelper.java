/*
 * Gives advice in the Rift's Split or Steal container, based on who the player last interacted
 * with and how many choices they have made since. init registers one shared solver and an
 * entity-use listener; the listener records the opponent's name and resets the round count. While
 * the container is open, getColors highlights the recommended button and modifyDisplayStack adds
 * advice lines to the button lore. Each button click advances the round count through onClickSlot.
 * All of this state is static, so it survives between container openings until the player
 * interacts with another entity.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.container.StackDisplayModifier;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

import static java.util.Map.entry;

/// Advice for the Rift's Split-or-Steal game: against Ubik, split once and
/// then copy his last move; against anyone else, steal.
public final class UbikHelper extends SimpleContainerSolver implements StackDisplayModifier {

    /// Motes you get when both players split.
    static final int SPLIT_BOTH = 3000;
    /// Motes you get when you steal and they split.
    static final int STEAL_FROM_SPLIT = 5000;
    /// Motes you get when both players steal.
    static final int STEAL_BOTH = 1000;

    /// Search radius for name-tag armor stands around a clicked entity.
    private static final double NAME_TAG_RANGE = 3;

    /**
     * Accepts an optional prefix ending in whitespace, then split or steal in any case, then an
     * optional ! or period. For example, "Click to Split!" matches as split, while "Splitter" does
     * not match.
     */
    private static final Pattern BUTTON = Pattern.compile(
        "(?i)^(?:.*\\s)?(?<choice>split|steal)[!.]?$"
    );

    /**
     * Keys are lowercase and are matched as substrings of the opponent's name. The first key found
     * while iterating wins.
     */
    private static final Map<String, Integer> SPLIT_RATES = Map.<String, Integer>ofEntries(
        entry("dr. emmett", 100),
        entry("lost wizard", 100),

        entry("motes grubber", 0),
        entry("shania", 0),
        entry("jerry", 0),
        entry("seymoure", 0),
        entry("phaser", 0),
        entry("maddox", 0),

        entry("seskel", 80),
        entry("tybalt", 80),
        entry("tel kar", 80),
        entry("unbound explorer", 80),
        entry("dr. phear", 80),
        entry("julian", 80),
        entry("ramero", 80),
        entry("joliet", 80),

        entry("eleanor", 70),

        entry("mushroom guy", 40),
        entry("alchemist", 40),
        entry("gunther", 40),
        entry("skylark", 40),
        entry("yoshua", 40),
        entry("marcia", 40),
        entry("obo", 40),

        entry("plumber joe", 20),
        entry("finplex", 20),
        entry("blacksmith", 20),

        entry("arora", 55),
        entry("barry", 55),
        entry("soma", 55)
    );

    public enum Choice { SPLIT, STEAL }

    /**
     * The single solver whose static state is shared by the callback and every override below.
     */
    static final UbikHelper INSTANCE = new UbikHelper();

    /**
     * An empty opponent is never treated as Ubik, so until the first entity interaction the advice
     * is Steal.
     */
    private static String opponent = "";
    private static int rounds = 0;

    private UbikHelper() {
        super("^Split or Steal$");
    }

    /**
     * Must run once at startup, because without it neither the solver nor the opponent tracking is
     * active.
     */
    static void init() {
        ContainerSolverManager.registerSolver(INSTANCE);
        UseEntityCallback.EVENT.register(
            (player, level, hand, entity, hitResult) -> {
                // Only client-side uses inside the Rift replace the opponent, and each one
                // restarts the round count at zero.
                if (level.isClientSide() && RiftApi.inRift()) {
                    opponent = nameOf(entity);
                    rounds = 0;
                }
                // Returning PASS leaves the interaction to proceed normally.
                return InteractionResult.PASS;
            }
        );
    }

    /**
     * Tries the entity's own custom name first. Next it tries a name-tag armor stand within three
     * blocks, skipping blank tags and the CLICK prompt. Finally it falls back to the entity's
     * plain name.
     */
    private static String nameOf(Entity entity) {
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        for (ArmorStand stand : entity.level().getEntitiesOfClass(
            ArmorStand.class,
            entity.getBoundingBox().inflate(NAME_TAG_RANGE),
            Entity::hasCustomName
        )) {
            String name = stand.getCustomName() == null
                ? "" : stand.getCustomName().getString();
            if (!name.isBlank() && !name.equalsIgnoreCase("CLICK")) {
                return name;
            }
        }
        return entity.getName().getString();
    }

    /**
     * A case-insensitive substring test, so any name containing "ubik" counts.
     */
    public static boolean isUbik(String name) {
        return name.toLowerCase(Locale.ROOT).contains("ubik");
    }

    /// What to do, or null when Ubik's last move should be copied.
    public static @Nullable Choice advice(String opponent, int rounds) {
        // Against anyone other than Ubik, Steal is always at least as good; see expectedMotes.
        // Against Ubik, round 0 gives SPLIT, and later rounds give null.
        if (!isUbik(opponent)) {
            return Choice.STEAL;
        }
        return rounds == 0 ? Choice.SPLIT : null;
    }

    /// {@return the choice a button item offers, or null for any other item}
    public static @Nullable Choice buttonOf(String cleanItemName) {
        Matcher matcher = BUTTON.matcher(cleanItemName.trim());
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group("choice").equalsIgnoreCase("split")
            ? Choice.SPLIT : Choice.STEAL;
    }

    /// {@return the matched Split rate for this opponent, or null when this
    /// opponent isn't listed}
    public static @Nullable Integer splitRate(String opponent) {
        // Returns null when no key is a substring, and the caller then omits the rate lines.
        String lower = opponent.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Integer> entry : SPLIT_RATES.entrySet()) {
            if (lower.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /// {@return the expected Motes for your own choice, against an
    /// opponent who splits rate% of the time}
    public static int expectedMotes(Choice own, int rate) {
        // Worked example at rate 80: Steal gives 5000×0.8 + 1000×0.2 = 4200, while Split gives
        // 3000×0.8 = 2400. At rate 0 the results are 1000 and 0. At rate 100 they are 5000 and
        // 3000.
        double split = rate / 100.0;
        return (int) Math.round(
            own == Choice.SPLIT
                ? SPLIT_BOTH * split
                : STEAL_FROM_SPLIT * split + STEAL_BOTH * (1 - split)
        );
    }

    /// The callout lines to display on a button, or empty when there is
    /// nothing to say about it this round.
    public static List<String> adviceLines(String opponent, int rounds, Choice button) {
        List<String> lines = new ArrayList<>();
        Choice recommended = advice(opponent, rounds);
        // Against Ubik after round 0, both buttons show the copy line. In round 0, only the Split
        // button gets a line.
        if (isUbik(opponent)) {
            if (recommended == null) {
                lines.add("§eSkyMe: copy Ubik's last move");
            } else if (recommended == button) {
                lines.add("§aSkyMe: open with Split, then copy him");
            }
        } else if (recommended == button) {
            lines.add("§aSkyMe: the best choice");
            lines.add("§7Pays more whatever they pick.");
            Integer rate = splitRate(opponent);
            if (rate != null) {
                NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
                lines.add("§7They split about §e" + rate
                    + "%§7 of the time.");
                lines.add("§7Average: Steal §a"
                    + format.format(expectedMotes(Choice.STEAL, rate))
                    + "§7, Split §c"
                    + format.format(expectedMotes(Choice.SPLIT, rate))
                    + "§7 Motes.");
            }
        }
        return lines;
    }

    @Override
    public boolean isEnabled() {
        return RiftMountain.config().mountaintop.ubikHelper && RiftApi.inRift();
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> items) {
        // When the advice is null, nothing is highlighted, because the helper doesn't track Ubik's
        // last move.
        Choice recommended = advice(opponent, rounds);
        List<ColorHighlight> colors = new ArrayList<>();
        if (recommended == null) {
            return colors;
        }
        for (Int2ObjectMap.Entry<ItemStack> slot : items.int2ObjectEntrySet()) {
            // Highlights only non-empty slots numbered below 54 whose cleaned name parses as the
            // recommended button.
            if (slot.getIntKey() < 54
                && !slot.getValue().isEmpty()
                && buttonOf(MiscItems.cleanName(slot.getValue())) == recommended) {
                colors.add(ColorHighlight.green(slot.getIntKey()));
            }
        }
        return colors;
    }

    @Override
    public ItemStack modifyDisplayStack(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return stack;
        }
        Choice button = buttonOf(MiscItems.cleanName(stack));
        if (button == null) {
            return stack;
        }
        List<String> lines = adviceLines(opponent, rounds, button);
        if (lines.isEmpty()) {
            return stack;
        }
        // Works on a copy so the original stack's lore is left unchanged.
        ItemStack display = stack.copy();
        List<Component> lore = new ArrayList<>(stack.getOrDefault(
            DataComponents.LORE, ItemLore.EMPTY
        ).lines());
        // A blank line separates the existing lore from the advice.
        lore.add(Component.empty());
        for (String line : lines) {
            // Lore text renders in italics by default, so italics are switched off here.
            lore.add(Component.literal(line).setStyle(Style.EMPTY.withItalic(false)));
        }
        display.set(DataComponents.LORE, new ItemLore(lore));
        return display;
    }

    @Override
    public boolean onClickSlot(
        int slot,
        ItemStack stack,
        int containerRows,
        int buttonNum
    ) {
        // Only clicks on a Split or Steal button advance the round. This is what moves the Ubik
        // advice from opening Split to copying his last move.
        if (buttonOf(MiscItems.cleanName(stack)) != null) {
            rounds++;
        }
        return false;
    }

    /// Tests drive the state directly instead of through the entity event.
    public static void setOpponentForTesting(String name) {
        // Resets the round count exactly as an entity interaction does.
        opponent = name;
        rounds = 0;
    }
}
