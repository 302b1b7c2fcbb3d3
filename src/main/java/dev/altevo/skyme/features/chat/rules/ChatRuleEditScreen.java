/*
 * Dialog that edits one ChatRule in place: every widget callback writes straight into the rule, so
 * the live check under the rows always reflects the current inputs. init lays out seven
 * label-and-field rows on a fixed grid. extractRenderState draws the labels, a match count against
 * ChatRules.recent() and the first matching message, at positions taken from the same grid. tick
 * enables Save only while the rule compiles. Save passes the rule to onSave and returns to the
 * parent; the pick button opens ChatRulePickScreen and receives its result through picked().
 */
package dev.altevo.skyme.features.chat.rules;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Add/edit dialog for one rule: compact rows with a live match check, a pattern picker, and a recent-chat sample line. */
public class ChatRuleEditScreen extends Screen {
    /**
     * This is the vertical step between rows; init and extractRenderState both put row i at top +
     * i * ROW, so changing it moves fields and labels together.
     */
    private static final int ROW = 22;
    /**
     * Height of the whole block, used to centre it; the buttons end exactly 200 pixels below top.
     */
    private static final int CONTENT_HEIGHT = 200;
    private static final int LABEL_WIDTH = 92;

    private final Screen parent;
    private final ChatRule rule;
    private final Consumer<ChatRule> onSave;

    private EditBox nameBox;
    private EditBox patternBox;
    private EditBox replacementBox;
    private CycleButton<ChatRule.Format> replacementFormatButton;
    private CycleButton<Boolean> replacementPingButton;
    private Button saveButton;
    private int left;
    private int fieldWidth;
    private int top;

    public ChatRuleEditScreen(final Screen parent, final ChatRule rule, final Consumer<ChatRule> onSave) {
        super(Component.translatable("skyme.chatRules.editTitle"));
        this.parent = parent;
        this.rule = rule;
        this.onSave = onSave;
    }

    @Override
    protected void init() {
        // Example: a 400-wide screen gives width 340, left 30, fieldWidth 248 and halfWidth 122,
        // so paired buttons are 122 wide with a 4-pixel gap.
        final int width = Math.min(340, this.width - 24);
        this.left = (this.width - width) / 2;
        // [label][field .............][format/option pair] -- every row lines up its field column
        this.fieldWidth = width - LABEL_WIDTH;
        final int fieldLeft = this.left + LABEL_WIDTH;
        final int halfWidth = (this.fieldWidth - 4) / 2;
        // Centres the block on screen but keeps at least 26 pixels above it for the title, which
        // is drawn at top - 20.
        int y = Math.max(26, (this.height - CONTENT_HEIGHT) / 2 + 8);
        this.top = y;

        this.nameBox = new EditBox(this.font, fieldLeft, y, this.fieldWidth, 20, Component.translatable("skyme.chatRules.name"));
        this.nameBox.setMaxLength(64);
        this.nameBox.setValue(this.rule.name);
        this.nameBox.setHint(Component.translatable("skyme.chatRules.name.hint").withStyle(ChatFormatting.DARK_GRAY));
        // Responders assign on every keystroke, so the next tick or frame checks the rule against
        // the new value.
        this.nameBox.setResponder(name -> this.rule.name = name);
        this.addRenderableWidget(this.nameBox);

        y += ROW;
        this.addRenderableWidget(CycleButton.<ChatRule.Match>builder(ChatRule.Match::label, this.rule.match)
                .withValues(ChatRule.Match.values()).displayOnlyValue()
                .create(fieldLeft, y, halfWidth, 20, Component.translatable("skyme.chatRules.match"),
                        (button, value) -> this.rule.match = value));
        this.addRenderableWidget(CycleButton.<ChatRule.Format>builder(ChatRule.Format::label, this.rule.format)
                .withValues(ChatRule.Format.values()).displayOnlyValue()
                .create(fieldLeft + halfWidth + 4, y, halfWidth, 20, Component.translatable("skyme.chatRules.format"),
                        (button, value) -> this.rule.format = value));

        y += ROW;
        this.patternBox = new EditBox(this.font, fieldLeft, y, this.fieldWidth, 20, Component.translatable("skyme.chatRules.pattern"));
        this.patternBox.setMaxLength(512);
        this.patternBox.setValue(this.rule.pattern);
        this.patternBox.setHint(Component.translatable("skyme.chatRules.pattern.hint").withStyle(ChatFormatting.DARK_GRAY));
        this.patternBox.setResponder(value -> this.rule.pattern = value);
        this.addRenderableWidget(this.patternBox);

        y += ROW;
        this.addRenderableWidget(CycleButton.booleanBuilder(Component.translatable("skyme.chatRules.regex.on"), Component.translatable("skyme.chatRules.regex.off"), this.rule.regex)
                .displayOnlyValue()
                .create(fieldLeft, y, halfWidth, 20, Component.translatable("skyme.chatRules.regex"),
                        (button, value) -> this.rule.regex = value));
        this.addRenderableWidget(CycleButton.<Boolean>onOffBuilder(this.rule.ignoreCase)
                .create(fieldLeft + halfWidth + 4, y, halfWidth, 20, Component.translatable("skyme.chatRules.ignoreCase"),
                        (button, value) -> this.rule.ignoreCase = value));

        y += ROW;
        this.addRenderableWidget(CycleButton.<ChatRule.Action>builder(ChatRule.Action::label, this.rule.action)
                .withValues(ChatRule.Action.values()).displayOnlyValue()
                .create(fieldLeft, y, this.fieldWidth, 20, Component.translatable("skyme.chatRules.action"),
                        (button, value) -> {
                            this.rule.action = value;
                            // Runs again here so the replacement rows show or hide as soon as the
                            // action changes.
                            this.updateReplacement();
                        }));

        y += ROW;
        this.replacementBox = new EditBox(this.font, fieldLeft, y, this.fieldWidth, 20, Component.translatable("skyme.chatRules.replacement"));
        this.replacementBox.setMaxLength(512);
        this.replacementBox.setValue(this.rule.replacement);
        this.replacementBox.setHint(Component.translatable("skyme.chatRules.replacement.hint").withStyle(ChatFormatting.DARK_GRAY));
        this.replacementBox.setResponder(value -> this.rule.replacement = value);
        this.addRenderableWidget(this.replacementBox);

        y += ROW;
        this.replacementFormatButton = this.addRenderableWidget(CycleButton.<ChatRule.Format>builder(ChatRule.Format::label, this.rule.replacementFormat)
                .withValues(ChatRule.Format.values())
                .create(fieldLeft, y, halfWidth, 20, Component.translatable("skyme.chatRules.format"),
                        (button, value) -> this.rule.replacementFormat = value));
        this.replacementPingButton = this.addRenderableWidget(CycleButton.<Boolean>onOffBuilder(this.rule.replacementPing)
                .create(fieldLeft + halfWidth + 4, y, halfWidth, 20, Component.translatable("skyme.chatRules.replacementPing"),
                        (button, value) -> this.rule.replacementPing = value));

        // Skips past the last row and leaves room for the status and sample lines at top + 155 and
        // top + 166; the buttons land at top + 180.
        y += ROW + 26;
        // This reduces to (width - 8) / 3: three buttons with two 4-pixel gaps, for example 110
        // each in a 340-wide dialog.
        final int buttonWidth = (this.left + width - this.left - 8) / 3;
        this.addRenderableWidget(Button.builder(Component.translatable("skyme.chatRules.pick"),
                        button -> this.minecraft.gui.setScreen(new ChatRulePickScreen(this, this.rule.format, this::picked))).bounds(this.left, y, buttonWidth, 20).build());
        this.saveButton = this.addRenderableWidget(Button.builder(Component.translatable("skyme.chatRules.save"), button -> {
            this.onSave.accept(this.rule);
            this.minecraft.gui.setScreen(this.parent);
        }).bounds(this.left + buttonWidth + 4, y, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose())
                .bounds(this.left + 2 * (buttonWidth + 4), y, buttonWidth, 20).build());

        // This call must come after the replacement widgets are created, because it dereferences
        // them to set their starting visibility.
        this.updateReplacement();
        this.setInitialFocus(this.patternBox);
    }

    private void picked(final String pattern) {
        // In regex mode the picked message is quoted so its characters match literally; in
        // wildcard mode it is stored as is. Setting this screen again re-initialises it, and the
        // rebuilt pattern box then loads the new rule.pattern.
        this.rule.pattern = this.rule.regex ? Pattern.quote(pattern) : pattern;
        this.minecraft.gui.setScreen(this);
    }

    private void updateReplacement() {
        // Hides rows 5 and 6 unless the action is REPLACE; extractRenderState skips their labels
        // under the same condition.
        final boolean replace = this.rule.action == ChatRule.Action.REPLACE;
        this.replacementBox.visible = replace;
        this.replacementFormatButton.visible = replace;
        this.replacementPingButton.visible = replace;
    }

    @Override
    public void tick() {
        super.tick();
        // saving is only allowed while the pattern compiles
        if (this.saveButton != null) this.saveButton.active = this.rule.error() == null;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
        super.extractRenderState(graphics, mouseX, mouseY, a);
        graphics.centeredText(this.font, this.title, this.width / 2, this.top - 20, -1);
        if (SkyMeUi.custom()) {
            // The accent line is 40 pixels wider than the title and centred under it.
            final int rule = this.font.width(this.title) + 40;
            SkyMeUi.accentLine(graphics, this.width / 2 - rule / 2, this.top - 9, rule, 0xFF55CDFC);
        }
        // The order matches the rows built in init: label i is drawn at top + i * ROW + 6, which
        // puts the text partway down its 20-high field.
        final String[] labels = {"name", "match", "pattern", "regex", "action", "replacement", "replacementOptions"};
        for (int i = 0; i < labels.length; i++) {
            if (i >= 5 && this.rule.action != ChatRule.Action.REPLACE) continue;
            final int y = this.top + i * ROW + 6;
            graphics.text(this.font, Component.translatable("skyme.chatRules.label." + labels[i]), this.left, y, 0xFFA0A0A0);
        }
        // Works out to top + 155, just below the last field, which ends at top + 152.
        final int status = this.top + ROW * 7 - 2 + 3;
        // Text is clipped to width - 2 * left, which is the dialog's width.
        graphics.text(this.font, this.font.substrByWidth(this.checkLine(), this.width - 2 * this.left).getString(), this.left, status, this.checkColor());
        final Component sample = this.sampleLine();
        if (sample != null) {
            graphics.text(this.font, this.font.substrByWidth(sample, this.width - 2 * this.left).getString(), this.left, status + 11, 0xFF808080);
        }
    }

    private Component checkLine() {
        final String error = this.rule.error();
        if (error != null) {
            // Any error other than the "empty" marker is a PatternSyntaxException description,
            // which is passed into the badRegex message.
            return error.equals("empty")
                    ? Component.translatable("skyme.chatRules.check.empty")
                    : Component.translatable("skyme.chatRules.check.badRegex", error);
        }
        final List<ChatRules.RecentMessage> recent = ChatRules.recent();
        // Shows how many of the recent messages the rule would catch, out of recent.size().
        final long hits = recent.stream().filter(message -> this.rule.matches(message.raw(), message.formatted())).count();
        return Component.translatable("skyme.chatRules.check.matches", hits, recent.size());
    }

    private int checkColor() {
        return this.rule.error() != null ? 0xFFFF6B6B : 0xFFA0A0A0;
    }

    private @Nullable Component sampleLine() {
        if (this.rule.error() != null) return null;
        for (final ChatRules.RecentMessage message : ChatRules.recent()) {
            if (this.rule.matches(message.raw(), message.formatted())) {
                // Shows the first matching recent message in the same form the rule tested, raw or
                // formatted.
                return Component.literal("› " + (this.rule.format == ChatRule.Format.FORMATTED ? message.formatted() : message.raw()));
            }
        }
        return null;
    }

    @Override
    public void onClose() {
        // Cancel comes here too, so it returns to the parent without calling onSave.
        this.minecraft.gui.setScreen(this.parent);
    }
}
