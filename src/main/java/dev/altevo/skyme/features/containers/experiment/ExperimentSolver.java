package dev.altevo.skyme.features.containers.experiment;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ContainersConfig;
import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.container.StackDisplayModifier;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Objects;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.intellij.lang.annotations.Language;

/**
 * Base for solvers of the experiment containers: Chronomatron, Superpairs and Ultrasequencer.
 * Holds the shared game state, the remembered slot items, the Metaphysical max-clicks phase and
 * its popup, and registers the per-screen tick and overlay handlers.
 */
public abstract sealed class ExperimentSolver extends SimpleContainerSolver implements StackDisplayModifier permits ChronomatronSolver, SuperpairsSolver, UltrasequencerSolver {
    /** Stage the experiment is currently in. */
    public enum State {REMEMBER, WAIT, SHOW, END}

    /** Duration of the max-clicks popup's grow-in animation. */
    private static final float POPUP_GROW_MILLIS = 150.0f;

    /** Current stage of the experiment. */
    private State state = State.REMEMBER;

    /** Slot-index to remembered item mapping for the current experiment. */
    private final Int2ObjectMap<ItemStack> slots = new Int2ObjectOpenHashMap<>();
    /** Gates one-shot error logging so a persistently-failing tick doesn't spam the log. */
    private boolean tickErrorLogged = false;
    /** Whether the current experiment is Metaphysical (decided by the title suffix at {@link #start} time). */
    private boolean metaphysical = false;
    /** Set once the max-clicks phase is reached. */
    private boolean maxClicks = false;
    /** Epoch millis of when {@link #maxClicks} was first set, for the popup's grow-in animation. */
    private long maxClicksAt = 0;

    protected ExperimentSolver(@Language("RegExp") String titleRegex) {
        super(titleRegex);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Int2ObjectMap<ItemStack> getSlots() {
        return slots;
    }

    /** Delegates to the subclass's switch within the experiments config. */
    @Override
    public final boolean isEnabled() {
        return isEnabled(SkyMeConfigManager.get().containers.experiments);
    }

    /** Per-subclass enable switch within the experiments group. */
    protected abstract boolean isEnabled(ContainersConfig.Experiments experiments);

    /**
     * Whether clicks that would guess wrong should be dropped. Follows the blockIncorrectClicks
     * setting through {@link SafetySwitch}; once the max-clicks phase is reached and
     * allowWrongClicksAfterMaxClicks is enabled, wrong clicks are let through.
     */
    protected boolean shouldBlockIncorrectClicks() {
        ContainersConfig.Experiments experiments = SkyMeConfigManager.get().containers.experiments;
        // This override is checked before the safety switch, so after max clicks it wins over
        // blockIncorrectClicks.
        if (maxClicks && experiments.allowWrongClicksAfterMaxClicks) return false;
        return SafetySwitch.allowed(experiments.blockIncorrectClicks);
    }

    /** Resets state and registers this solver's screen handlers on [screen]. */
    @Override
    public void start(AbstractContainerScreen<?> screen) {
        this.state = State.REMEMBER;
        // Metaphysical is decided only here. resume and reset leave it and maxClicks unchanged.
        this.metaphysical = screen.getTitle().getString().endsWith("(Metaphysical)");
        this.maxClicks = false;
        registerTick(screen);
    }

    /** Re-registers this solver's screen handlers on [screen], preserving the current state. */
    @Override
    public void resume(AbstractContainerScreen<?> screen) {
        registerTick(screen);
    }

    /** Registers an end-of-tick handler running the subclass's {@link #tick} and an overlay drawing the max-clicks popup; the first failure of either is logged once. */
    private void registerTick(AbstractContainerScreen<?> screen) {
        // Both handlers run against the screen they were registered on, not the callback argument.
        // They share tickErrorLogged, which nothing here clears, so this solver logs at most one
        // failure across both handlers.
        ScreenEvents.afterTick(screen).register(currentScreen -> {
            try {
                tick(screen);
            } catch (Exception e) {
                if (!tickErrorLogged) {
                    tickErrorLogged = true;
                    SkyMe.LOGGER.error("[SkyMe] Experiment solver {} failed", getClass().getSimpleName(), e);
                }
            }
        });
        ScreenOverlays.register(screen, (currentScreen, context, mouseX, mouseY, a) -> {
            try {
                extractMaxClicksPopup(screen, context);
            } catch (Exception e) {
                if (!tickErrorLogged) {
                    tickErrorLogged = true;
                    SkyMe.LOGGER.error("[SkyMe] Experiment solver {} failed", getClass().getSimpleName(), e);
                }
            }
        });
    }

    /**
     * Call from a subclass when a shown sequence of [shown] items is detected, with [limit] as the
     * sequence cap. For Metaphysical experiments, once [shown] exceeds [limit] minus the configured
     * metaphysical serums, the max-clicks phase is entered and, if the popup is enabled, a sound is
     * played. No-op for non-Metaphysical experiments.
     */
    protected void patternShown(int shown, int limit) {
        ContainersConfig.Experiments experiments = SkyMeConfigManager.get().containers.experiments;
        // The !maxClicks guard makes this fire once per experiment, so the sound plays once. For
        // example, with limit 15 and 3 serums, the phase begins at the first shown count above 12.
        if (!maxClicks && metaphysical && shown > limit - experiments.metaphysicalSerums) {
            maxClicks = true;
            maxClicksAt = System.currentTimeMillis();
            if (experiments.maxClicksPopup) {
                SkyMeSounds.play(SkyMeSound.EXPERIMENT_MAX_CLICKS, () -> Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.0f)));
            }
        }
    }

    /** Test hook: sets the Metaphysical flag without opening a real screen and clears any max-clicks phase. */
    public void setMetaphysicalForTesting(boolean metaphysical) {
        this.metaphysical = metaphysical;
        this.maxClicks = false;
    }

    /** Whether the max-clicks phase has been reached for the current experiment. */
    public boolean maxClicksReached() {
        return maxClicks;
    }

    /** Whether the max-clicks popup is currently showing. */
    public boolean maxClicksPopupShown() {
        return maxClicks && SkyMeConfigManager.get().containers.experiments.maxClicksPopup;
    }

    /** Draws a grow-in popup card near the top center announcing the max-clicks phase. */
    private void extractMaxClicksPopup(Screen screen, GuiGraphicsExtractor context) {
        if (!maxClicks || !SkyMeConfigManager.get().containers.experiments.maxClicksPopup) return;
        Font font = Minecraft.getInstance().font;
        MutableComponent main = Component.translatable("skyme.containers.experiments.maxClicks").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        MutableComponent dismiss = Component.translatable("skyme.containers.experiments.maxClicks.done").withStyle(ChatFormatting.WHITE);
        int width = Math.max(font.width(main), font.width(dismiss)) + 20;
        // Two text lines plus 13 pixels of padding. With a 9-pixel line height this gives 31.
        int height = font.lineHeight * 2 + 13;
        // Fraction of the grow-in elapsed, capped at 1. For example, 75 ms after the phase starts
        // t is 0.5 and the scale is 0.8. From 150 ms on, the scale stays at 1.0.
        float t = Math.min(1.0f, (System.currentTimeMillis() - maxClicksAt) / POPUP_GROW_MILLIS);
        float scale = 0.6f + 0.4f * t;
        context.nextStratum();
        context.pose().pushMatrix();
        // The origin is moved to the card's center so the following scale grows it outward from
        // the middle. At full size the top edge sits 4 pixels below the screen top.
        context.pose().translate(screen.width / 2f, 4f + height / 2f);
        context.pose().scale(scale);
        // Using width - width / 2 for the right edge keeps odd widths exact. A width of 101 spans
        // -50 to 51, so no column is lost to integer division.
        context.fill(-width / 2, -height / 2, width - width / 2, height - height / 2, 0xFFFFAA00);
        // Inset by one pixel on every side, so the first fill shows as a one-pixel orange border
        // around this dark body.
        context.fill(-width / 2 + 1, -height / 2 + 1, width - width / 2 - 1, height - height / 2 - 1, 0xF0141014);
        context.text(font, main, -font.width(main) / 2, -height / 2 + 5, 0xFFFFFFFF, true);
        // Starts 7 + lineHeight below the top, leaving a 2-pixel gap under the first line, which
        // starts at 5.
        context.text(font, dismiss, -font.width(dismiss) / 2, -height / 2 + 7 + font.lineHeight, 0xFFFFFFFF, true);
        context.pose().popMatrix();
    }

    @Override
    public void reset() {
        // This clears the stage and the remembered items but keeps the Metaphysical and max-clicks
        // flags.
        this.state = State.REMEMBER;
        this.slots.clear();
    }

    /** Per-tick logic; the base wraps it in a try/catch so a failing tick logs once instead of spamming. */
    protected abstract void tick(AbstractContainerScreen<?> screen);

    /** For Superpairs and Ultrasequencer in the show state, displays the remembered item at that slot. */
    @Override
    public ItemStack modifyDisplayStack(int index, ItemStack stack) {
        // Chronomatron and any other subclass always get the stack unchanged.
        if (!(this instanceof SuperpairsSolver) && !(this instanceof UltrasequencerSolver)) return stack;
        if (getState() != State.SHOW) return stack;
        ItemStack solver = getSlots().get(index);
        // Slots with no remembered item keep their real stack.
        return solver != null ? solver : stack;
    }
}
