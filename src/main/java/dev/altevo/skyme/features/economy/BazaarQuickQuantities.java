/*
 * Builds up to four buttons for a sign input screen and the text notes drawn beside them. Each
 * getButtons call first runs pickSuggestions, which replaces the static notes and hint.
 * extractNotes draws from that state afterwards, and notesForTesting reads it too, so both reflect
 * the latest getButtons call. Slots 0-2 show suggested amounts when there are any, otherwise the
 * configured quick quantities. Slot 3 pastes a short numeric clipboard value. Every button writes
 * its value into the first sign line through onButtonPressed, but only once SignOpenGuard reports
 * the buttons armed.
 */
package dev.altevo.skyme.features.economy;

import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.inventory.sign.SignOpenGuard;
import dev.altevo.skyme.features.misc.attribute.ShardOrderAmounts;
import dev.altevo.skyme.features.shinventory.BazaarPurchaseHelper;
import dev.altevo.skyme.features.shinventory.CraftMaterialCollector;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

import org.apache.commons.lang3.math.NumberUtils;
import org.jspecify.annotations.Nullable;

public final class BazaarQuickQuantities {

    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Buttons stack downward from y 65 in 20-pixel steps, so the quick slots sit at 65, 85 and 105
     * and the paste button sits at 125.
     */
    private static final int BUTTON_WIDTH = 50;
    private static final int BUTTON_HEIGHT = 20;
    private static final int FIRST_BUTTON_Y = 65;
    private static final int NOTE_GAP = 4;
    private static final int MIN_NOTE_WIDTH = 40;

    // A suggested amount for a quick slot; 'line' is drawn above 'name' beside
    // the button, 'tooltip' shows on hover.
    private record Note(int amount, String line, String name, Component tooltip) {
    }

    /**
     * Always replaced with a new immutable list, never mutated; an empty list means there are no
     * suggestion buttons.
     */
    private static List<Note> notes = List.of();
    // Shown instead of the notes when there are no suggestion amounts.
    private static String @Nullable [] hint = null;

    private BazaarQuickQuantities() {
    }

    public static AuctionBazaarConfig.BazaarQuickQuantities config() {
        return SkyMeConfigManager.get().auctionBazaar.bazaarQuickQuantities;
    }

    /**
     * Returns four slots indexed 0-2 for amounts and 3 for paste; any entry may be null, so
     * callers must skip nulls. The x argument is the panel width, not a button position.
     */
    public static @Nullable Button[] getButtons(int x, String[] signText, long openTime) {
        Button[] buttons = new Button[4];
        AuctionBazaarConfig.BazaarQuickQuantities config = config();
        pickSuggestions(config);
        // Suggestions still produce buttons when the feature is disabled; with neither, all four
        // entries are null.
        if (!config.enabled && notes.isEmpty()) return buttons;

        int buttonX = buttonX(x);
        int pasteY = FIRST_BUTTON_Y + 3 * BUTTON_HEIGHT;
        int[] quick = {config.slot1Quantity, config.slot2Quantity, config.slot3Quantity};
        for (int i = 0; i < quick.length; i++) {
            int y = FIRST_BUTTON_Y + i * BUTTON_HEIGHT;
            // Notes take precedence slot by slot. With two notes, slots 0 and 1 show them and slot
            // 2 falls back to slot3Quantity, but only if the feature is enabled. Only the first
            // three notes can get a button.
            if (i < notes.size()) {
                // Suggested amount, carrying its note as tooltip.
                Note note = notes.get(i);
                int amount = note.amount();
                buttons[i] = Button.builder(Component.nullToEmpty(String.valueOf(amount)), button -> {
                            // amount is a fresh local on each iteration, so each lambda keeps its
                            // own value; the guard compares openTime with the current millis when
                            // the button is pressed, not when it is built.
                            if (SignOpenGuard.buttonsArmed(openTime, Util.getMillis())) {
                                onButtonPressed(signText, amount);
                            }
                        })
                        .bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                        .tooltip(Tooltip.create(note.tooltip()))
                        .build();
            } else if (config.enabled) {
                int amount = quick[i];
                buttons[i] = Button.builder(Component.nullToEmpty(String.valueOf(amount)), button -> {
                    if (SignOpenGuard.buttonsArmed(openTime, Util.getMillis())) onButtonPressed(signText, amount);
                }).bounds(buttonX, y, BUTTON_WIDTH, BUTTON_HEIGHT).build();
            }
        }

        // The paste button exists only with the feature enabled, even when suggestions filled the
        // other slots.
        if (!config.enabled) return buttons;

        // Commas are stripped first, so a clipboard of "1,234" becomes "1234" and passes the
        // length check below.
        String clipboard = CLIENT.keyboardHandler.getClipboard().replace(",", "");
        // At most five characters, such as "99999", and it must be a number literal that
        // NumberUtils.isCreatable accepts; the string itself, not a parsed number, is written to
        // the sign.
        if (clipboard.length() <= 5 && NumberUtils.isCreatable(clipboard)) {
            MutableComponent text = Component.literal(clipboard);
            text.withStyle((newStyle) -> newStyle.withColor(ChatFormatting.AQUA));
            buttons[3] = Button.builder(text, button -> {
                        if (SignOpenGuard.buttonsArmed(openTime, Util.getMillis())) {
                            onButtonPressed(signText, clipboard);
                        }
                    })
                    .bounds(buttonX, pasteY, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build();
        }

        return buttons;
    }

    /**
     * Craft suggestions win when enabled and non-empty; otherwise a shard plan may fill the notes
     * or the hint. At most one of notes and hint is set afterwards.
     */
    private static void pickSuggestions(AuctionBazaarConfig.BazaarQuickQuantities config) {
        // Clear the previous sign's suggestions before picking new ones.
        notes = List.of();
        hint = null;
        if (config.craftSuggestions) {
            List<CraftMaterialCollector.Suggestion> suggestions = CraftMaterialCollector.orderSuggestions();
            if (!suggestions.isEmpty()) {
                notes = suggestions.stream().map(BazaarQuickQuantities::craftNote).toList();
                return;
            }
        }
        // Otherwise suggest shard amounts, if a shard was opened.
        String item = config.shardSuggestions ? BazaarPurchaseHelper.openedShard() : null;
        ShardOrderAmounts.Plan plan = item == null ? null : ShardOrderAmounts.plan(item);
        if (plan == null) return;
        // Every hint has exactly two strings, because extractNotes and notesForTesting read
        // indices 0 and 1. Only the last branch creates buttons, one note per amount.
        if (!plan.known()) {
            hint = new String[]{"§8Open your Attribute Menu", "§8to see the amounts"};
        } else if (plan.maxed()) {
            hint = new String[]{"§a§lMAXED", plan.name()};
        } else if (plan.amounts().isEmpty()) {
            hint = new String[]{"§aYou own enough to max", plan.name()};
        } else {
            notes = plan.amounts().stream().map(amount -> shardNote(plan, amount)).toList();
        }
    }

    private static Note craftNote(CraftMaterialCollector.Suggestion suggestion) {
        return new Note(suggestion.amount(),
                "§7Needed to craft §fx" + suggestion.crafts(),
                suggestion.resultName(),
                Component.literal("§7This amount is needed to craft §fx" + suggestion.crafts() + " " + suggestion.resultName()));
    }

    private static Note shardNote(ShardOrderAmounts.Plan plan, ShardOrderAmounts.Amount amount) {
        // A max-level amount is labelled differently from an intermediate level, and the same text
        // is reused in both the side line and the tooltip.
        String level = amount.max() ? "§amax level §7(" + amount.level() + ")" : "§flevel " + amount.level();
        return new Note(amount.amount(), "§7Needed for " + level, plan.name(),
                Component.literal("§7This amount takes " + plan.name() + " §7to " + level
                        + "\n§7You own §b" + plan.owned() + "§7, syphoned §b" + plan.syphoned() + "§7/" + plan.total()));
    }

    /**
     * Example for a panel width of 400: buttonX is 250, so text starts at 250 + 50 + 4 = 304 with
     * 400 - 304 - 4 = 92 pixels available. Below 40 pixels nothing is drawn.
     */
    public static void extractNotes(GuiGraphicsExtractor extractor, int panelWidth) {
        if (notes.isEmpty() && hint == null) return;
        Font font = CLIENT.font;
        int x = buttonX(panelWidth) + BUTTON_WIDTH + NOTE_GAP;
        int available = panelWidth - x - NOTE_GAP;
        if (available < MIN_NOTE_WIDTH) return;
        for (int i = 0; i < notes.size(); i++) {
            // Each note is drawn one pixel below the top of its button row; a hint always uses the
            // first row.
            int y = FIRST_BUTTON_Y + i * BUTTON_HEIGHT + 1;
            extractNote(extractor, font, notes.get(i).line(), notes.get(i).name(), x, y, available);
        }
        if (hint != null) {
            extractNote(extractor, font, hint[0], hint[1], x, FIRST_BUTTON_Y + 1, available);
        }
    }

    private static void extractNote(GuiGraphicsExtractor extractor, Font font, String line, String name, int x, int y, int available) {
        // Two lines per note, one line height apart, each cut to the available width.
        extractor.text(font, fit(font, line, available), x, y, -1, true);
        extractor.text(font, fit(font, name, available), x, y + font.lineHeight, -1, true);
    }

    /**
     * Text that is too wide is cut so that the cut part plus "..." still fits in the available
     * width.
     */
    private static String fit(Font font, String text, int available) {
        if (font.width(text) <= available) {
            return text;
        }
        return font.plainSubstrByWidth(text, available - font.width("...")) + "...";
    }

    /**
     * Half the panel width plus one button width, for example 400 gives 250; extractNotes derives
     * the note column from the same value.
     */
    private static int buttonX(int panelWidth) {
        return panelWidth / 2 + BUTTON_WIDTH;
    }

    // What the slots would show right now, pre-formatted - tests verify
    // behaviour without needing a live sign screen.
    public static List<String> notesForTesting() {
        // Mirrors extractNotes: a hint is reported as one joined string, otherwise each note
        // becomes "amount line name".
        if (hint != null) {
            return List.of(hint[0] + " " + hint[1]);
        }
        return notes.stream().map(note -> note.amount() + " " + note.line() + " " + note.name()).toList();
    }

    // Writes the value into the sign's first line, then closes the sign if configured.
    static void onButtonPressed(String[] signText, int value) {
        onButtonPressed(signText, String.valueOf(value));
    }

    /**
     * The caller's array is modified in place, which is how the chosen value reaches the sign.
     * Closing goes through the current screen's onClose.
     */
    static void onButtonPressed(String[] signText, String value) {
        signText[0] = value;
        if (config().closeSignOnUse && CLIENT.gui.screen() != null) {
            CLIENT.gui.screen().onClose();
        }
    }
}
