/*
 * Builds one centred panel where the user types a preset name, saves presets or takes a backup,
 * and browses existing presets and backups in a scrolling list with apply and delete buttons on
 * each file. init lays out the panel and its widgets, then reload rebuilds the list from
 * SettingsBackups. Each action ends by calling reload or by opening a screen, and returning to
 * this screen runs init again, which reloads the rows. Applying and deleting go through a
 * ConfirmScreen whose callback comes back here, opens the config screen, or opens a fresh instance
 * of this screen. The typed name and the status message are kept in fields, so they outlast the
 * widget rebuild done by each init.
 */
package dev.altevo.skyme.features.misc.hudqol;

import dev.isxander.yacl3.gui.YACLScreen;
import dev.altevo.skyme.config.SkyMeConfigScreen;
import dev.altevo.skyme.ui.SkyMeUi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Screen for saving, loading and deleting settings presets and for creating,
 * restoring and deleting settings backups.
 */
public class SettingsBackupScreen extends Screen {
    /**
     * Gap between the screen edges and the panel. It is also the panel's top offset.
     */
    private static final int MARGIN = 12;
    private static final int PAD = 10;
    /**
     * Height of the title bar. The input row starts 8 px below it.
     */
    private static final int HEADER = 26;
    /**
     * Passed to the list as the height of every row, whether header, text or file.
     */
    private static final int ROW_HEIGHT = 26;
    /**
     * Height of the input row and the footer buttons. Buttons inside file rows are 2 px shorter.
     */
    private static final int BUTTON_HEIGHT = 18;

    /**
     * Screen shown on close. After a successful apply, its type decides whether the config screen
     * or a refreshed copy of this screen opens.
     */
    private final @Nullable Screen parent;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int nameX;
    private int nameY;
    private int nameWidth;
    private @Nullable EditBox nameBox;
    /**
     * Mirrors the edit box through its responder. init builds a new EditBox each time, so this is
     * what keeps the typed text.
     */
    private String typedName = "";
    private @Nullable RowList list;
    /**
     * Drawn right-aligned in the title bar. When null, nothing is drawn there.
     */
    private @Nullable Component status;

    public SettingsBackupScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.misc.hudQol.backups.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel is at most 460 px wide and is centred. For example, a screen 400 px wide gives
        // 400 - 24 = 376 px, with panelX = 12.
        panelWidth = Math.min(460, this.width - MARGIN * 2);
        panelHeight = this.height - MARGIN * 2;
        panelX = (this.width - panelWidth) / 2;
        panelY = MARGIN;
        int inputX = panelX + PAD;
        int inputWidth = panelWidth - PAD * 2;
        int inputY = panelY + HEADER + 8;

        // Both buttons are built before the edit box because their text-based widths decide how
        // much room the name field gets.
        Button presetButton = button(Component.translatable("skyme.misc.hudQol.backups.savePreset"), this::savePreset);
        Button backupButton = button(Component.translatable("skyme.misc.hudQol.backups.backupNow"), this::backupNow);
        this.nameX = inputX;
        this.nameY = inputY;
        // The name field takes what is left after both buttons and two 4 px gaps, but never less
        // than 60. For example, inputWidth 440 with buttons 80 and 90 gives 440 - 80 - 90 - 8 =
        // 262.
        this.nameWidth = Math.max(60, inputWidth - presetButton.getWidth() - backupButton.getWidth() - 8);
        // The box has no border and is inset 5 px. The frame around it is the inset drawn in
        // extractRenderState at BUTTON_HEIGHT tall.
        this.nameBox = new EditBox(this.font, this.nameX + 5, this.nameY + 5,
                this.nameWidth - 10, 9,
                Component.translatable("skyme.misc.hudQol.backups.presetName"));
        this.nameBox.setBordered(false);
        this.nameBox.setTextColor(SkyMeUi.TEXT);
        this.nameBox.setTextShadow(false);
        // Masking with 0xFFFFFF drops the alpha byte, leaving only the RGB part for the hint
        // colour.
        this.nameBox.setHint(Component.translatable("skyme.misc.hudQol.backups.presetName").withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF));
        this.nameBox.setMaxLength(48);
        // Restores text typed before a resize or before a return from a confirm dialog.
        this.nameBox.setValue(typedName);
        this.nameBox.setResponder(value -> typedName = value);
        addRenderableWidget(this.nameBox);

        presetButton.setPosition(this.nameX + this.nameWidth + 4, inputY);
        backupButton.setPosition(presetButton.getX() + presetButton.getWidth() + 4, inputY);
        addRenderableWidget(presetButton);
        addRenderableWidget(backupButton);

        int footerY = panelY + panelHeight - PAD - BUTTON_HEIGHT;
        // Creates the backup directory first, ignoring failure, then opens that directory's parent
        // in the system file viewer.
        Button folderButton = button(Component.translatable("skyme.misc.hudQol.backups.openFolder"), () -> {
            try {
                Files.createDirectories(SettingsBackups.backupDir());
            } catch (IOException ignored) {
            }
            Util.getPlatform().openPath(SettingsBackups.backupDir().getParent());
        });
        folderButton.setPosition(inputX, footerY);
        addRenderableWidget(folderButton);
        // Fixed at 80 px wide and right-aligned against the panel padding.
        Button done = new Button(80, BUTTON_HEIGHT, CommonComponents.GUI_DONE, this::onClose);
        done.setPosition(panelX + panelWidth - PAD - 80, footerY);
        addRenderableWidget(done);

        // The list fills the space between the input row and the footer, with 8 px gaps. For
        // example, a screen 300 px high gives footerY = 12 + 276 - 10 - 18 = 260, top = 46 + 18 +
        // 8 = 72, and listHeight = 260 - 8 - 72 = 180.
        int top = inputY + BUTTON_HEIGHT + 8;
        int listHeight = footerY - 8 - top;
        this.list = new RowList(inputWidth, listHeight, top);
        this.list.setX(inputX);
        addRenderableWidget(this.list);
        reload();
    }

    /**
     * Rebuilds every row in a fixed order: the presets header, then the presets or a "none" line,
     * then the same for backups. If either listing throws, both sections show their empty
     * messages. It does nothing before init has created the list.
     */
    private void reload() {
        if (this.list == null) return;
        // Read before the rows are cleared and applied again at the end, so rebuilding after an
        // action keeps the user's place in the list.
        double scroll = this.list.scrollAmount();
        this.list.clearRows();
        List<Path> presets;
        List<Path> backups;
        try {
            presets = SettingsBackups.listPresets();
            backups = SettingsBackups.listBackups();
        } catch (IOException error) {
            presets = List.of();
            backups = List.of();
        }
        this.list.addRow(new HeaderRow(Component.translatable("skyme.misc.hudQol.backups.presets")));
        if (presets.isEmpty()) this.list.addRow(new TextRow(Component.translatable("skyme.misc.hudQol.backups.noPresets")));
        for (Path preset : presets) this.list.addRow(new FileRow(preset, true));
        this.list.addRow(new HeaderRow(Component.translatable("skyme.misc.hudQol.backups.backups")));
        if (backups.isEmpty()) this.list.addRow(new TextRow(Component.translatable("skyme.misc.hudQol.backups.noBackups")));
        for (Path backup : backups) this.list.addRow(new FileRow(backup, false));
        this.list.setScrollAmount(scroll);
    }

    /**
     * A null result from SettingsBackups.savePreset is shown as the need-a-name message in the bad
     * colour. On success, both the field and the box are cleared so the next name starts empty.
     */
    private void savePreset() {
        Path saved = SettingsBackups.savePreset(typedName);
        status = saved == null
                ? Component.translatable("skyme.misc.hudQol.backups.needName").withColor(SkyMeUi.BAD & 0xFFFFFF)
                : Component.translatable("skyme.misc.hudQol.backups.saved", SettingsBackups.presetName(saved))
                .withColor(SkyMeUi.GOOD & 0xFFFFFF);
        if (saved != null) {
            typedName = "";
            if (this.nameBox != null) this.nameBox.setValue("");
        }
        reload();
    }

    /**
     * A null result is reported as the unchanged message. Neither message is given a colour, so it
     * takes the muted status colour.
     */
    private void backupNow() {
        Path backup = SettingsBackups.backup();
        status = backup == null
                ? Component.translatable("skyme.misc.hudQol.backups.unchanged")
                : Component.translatable("skyme.misc.hudQol.backups.backedUp");
        reload();
    }

    /**
     * Labels the file by preset name or backup date. On Yes with a successful apply, it opens a
     * new config screen when the parent is a YACLScreen; otherwise it opens a new instance of this
     * screen carrying the loaded message. A failed apply sets the failure status and returns here,
     * and No just returns.
     */
    private void confirmApply(Path file, boolean preset) {
        MutableComponent target = Component.literal(preset ? SettingsBackups.presetName(file)
                : SettingsBackups.backupDate(file));
        Minecraft.getInstance().gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                if (SettingsBackups.apply(file)) {
                    if (this.parent instanceof YACLScreen) {
                        Minecraft.getInstance().gui.setScreen(SkyMeConfigScreen.create(null));
                    } else {
                        SettingsBackupScreen refreshed = new SettingsBackupScreen(this.parent);
                        refreshed.status = Component.translatable("skyme.misc.hudQol.backups.loaded", target)
                                .withColor(SkyMeUi.GOOD & 0xFFFFFF);
                        Minecraft.getInstance().gui.setScreen(refreshed);
                    }
                } else {
                    status = Component.translatable("skyme.misc.hudQol.backups.failed").withColor(SkyMeUi.BAD & 0xFFFFFF);
                    Minecraft.getInstance().gui.setScreen(this);
                }
            } else {
                Minecraft.getInstance().gui.setScreen(this);
            }
        }, Component.translatable(preset ? "skyme.misc.hudQol.backups.confirmPreset"
                : "skyme.misc.hudQol.backups.confirmRestore"),
                Component.translatable("skyme.misc.hudQol.backups.confirmText", target),
                CommonComponents.GUI_YES, CommonComponents.GUI_NO));
    }

    /**
     * The result of delete is not checked. Returning to this screen runs init, and init's reload
     * drops the deleted row.
     */
    private void confirmDelete(Path file, boolean preset) {
        MutableComponent target = Component.literal(preset ? SettingsBackups.presetName(file)
                : SettingsBackups.backupDate(file));
        Minecraft.getInstance().gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) SettingsBackups.delete(file);
            Minecraft.getInstance().gui.setScreen(this);
        }, Component.translatable("skyme.misc.hudQol.backups.confirmDelete"), target,
                CommonComponents.GUI_YES, CommonComponents.GUI_NO));
    }

    /**
     * Draws the panel, the title bar and the frames first. super then draws the widgets on top of
     * them.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        SkyMeUi.panel(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        graphics.fill(this.panelX + 3, this.panelY + 3,
                this.panelX + this.panelWidth - 3, this.panelY + HEADER, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, this.panelX + 3, this.panelY + HEADER, this.panelWidth - 6);
        graphics.text(this.font, this.title, this.panelX + PAD, this.panelY + 9, SkyMeUi.TEXT, false);
        if (this.status != null) {
            int statusWidth = this.font.width(this.status);
            // Right-aligned at the title's height, so a long status can run into the title.
            graphics.text(this.font, this.status, this.panelX + this.panelWidth - PAD - statusWidth, this.panelY + 9, SkyMeUi.TEXT_MUTED, false);
        }
        boolean focused = this.nameBox != null && this.nameBox.isFocused();
        // The name frame switches colour while the box has focus.
        SkyMeUi.inset(graphics, this.nameX, this.nameY, this.nameWidth, BUTTON_HEIGHT, focused ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
        if (this.list != null) {
            // The frame sits 2 px outside the list on every side.
            SkyMeUi.inset(graphics, this.list.getX() - 2, this.list.getY() - 2,
                    this.list.getWidth() + 4, this.list.getHeight() + 4, SkyMeUi.SLOT);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // A null parent closes the GUI entirely.
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    /**
     * Returns each row's text in list order. Before init it returns an empty list.
     */
    public List<String> rowsForTesting() {
        List<String> rows = new ArrayList<>();
        if (this.list != null) for (Row row : this.list.children()) rows.add(row.text());
        return rows;
    }

    /**
     * The width fits the text plus 7 px on each side.
     */
    private Button button(Component text, Runnable action) {
        return new Button(this.font.width(text) + 14, BUTTON_HEIGHT, text, action);
    }

    /** A small flat button with an optional text colour (default text colour when 0). */
    private static final class Button extends AbstractButton {
        private final Runnable action;
        /**
         * Zero means the default text colour.
         */
        private int textColor = 0;

        Button(int width, int height, Component message, Runnable action) {
            super(0, 0, width, height, message);
            this.action = action;
        }

        /**
         * Returns this so a colour can be chained onto construction.
         */
        Button color(int argb) {
            this.textColor = argb;
            return this;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            action.run();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            SkyMeUi.control(graphics, getX(), getY(), this.width, this.height, isHoveredOrFocused(), this.active);
            Font font = Minecraft.getInstance().font;
            // An inactive button always uses the muted colour and ignores its custom colour.
            int color = this.active ? (this.textColor != 0 ? this.textColor : SkyMeUi.TEXT) : SkyMeUi.TEXT_MUTED;
            // Centres the text, taking the glyph height as 8 px.
            graphics.text(font, getMessage(), getX() + (this.width - font.width(getMessage())) / 2,
                    getY() + (this.height - 8) / 2, color, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            defaultButtonNarrationText(narration);
        }
    }

    private final class RowList extends ContainerObjectSelectionList<Row> {
        RowList(int width, int height, int top) {
            super(Minecraft.getInstance(), width, height, top, ROW_HEIGHT);
        }

        void clearRows() {
            clearEntries();
        }

        void addRow(Row row) {
            addEntry(row);
        }

        @Override
        public int getRowWidth() {
            // Rows are 10 px narrower than the list. This leaves room for the scrollbar, which
            // sits 6 px inside the right edge.
            return width - 10;
        }

        @Override
        protected int scrollBarX() {
            return this.getRight() - 6;
        }

        /**
         * Left empty so the SLOT inset drawn by the screen shows through instead of the default
         * list background.
         */
        @Override
        protected void extractListBackground(GuiGraphicsExtractor graphics) {}

        @Override
        protected void extractListSeparators(GuiGraphicsExtractor graphics) {}
    }

    private abstract static class Row extends ContainerObjectSelectionList.Entry<Row> {
        /**
         * The same list serves as both the input children and the narration sources, so clicks and
         * narration reach the row's buttons.
         */
        protected final List<AbstractWidget> widgets = new ArrayList<>();

        @Override
        public List<? extends GuiEventListener> children() {
            return widgets;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return widgets;
        }

        /**
         * Plain-text form of the row, used by rowsForTesting.
         */
        abstract String text();
    }

    private static final class HeaderRow extends Row {
        private final Component label;

        HeaderRow(Component label) {
            this.label = label;
        }

        @Override
        String text() {
            // The "# " prefix marks headers in the test output.
            return "# " + label.getString();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            // The label sits 12 px above the bottom of the row. A one-pixel rule runs from just
            // past the label to the row's right edge, 4 px below the label's top.
            int y = getContentY() + getContentHeight() - 12;
            graphics.text(font, this.label, getContentX() + 4, y, -11153924, false);
            graphics.fill(getContentX() + 8 + font.width(this.label), y + 4,
                    getContentX() + getContentWidth(), y + 5, SkyMeUi.withAlpha(-11153924, 96));
        }
    }

    private static final class TextRow extends Row {
        private final Component label;

        TextRow(Component label) {
            this.label = label;
        }

        @Override
        String text() {
            return this.label.getString();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            // The text is centred vertically, assuming glyphs 8 px tall.
            graphics.text(font, this.label, getContentX() + 6,
                    getContentY() + (getContentHeight() - 8) / 2, SkyMeUi.TEXT_MUTED, false);
        }
    }

    /**
     * One preset or backup, showing its name, a summary of how it differs from the current
     * settings, and apply and delete buttons.
     */
    private final class FileRow extends Row {
        private final Path file;
        private final boolean preset;
        private final String name;
        private final String detail;
        private final List<Button> buttons;

        FileRow(Path file, boolean preset) {
            this.file = file;
            this.preset = preset;
            this.name = preset ? SettingsBackups.presetName(file) : SettingsBackups.backupDate(file);
            // Maps the count to a message: a negative count means unreadable, 0 means same, 1 uses
            // the singular message, and larger counts use the plural message with the number.
            int differences = SettingsBackups.differences(file);
            this.detail = differences < 0
                    ? Component.translatable("skyme.misc.hudQol.backups.unreadable").getString()
                    : differences == 0
                    ? Component.translatable("skyme.misc.hudQol.backups.same").getString()
                    : differences == 1
                    ? Component.translatable("skyme.misc.hudQol.backups.differsOne").getString()
                    : Component.translatable("skyme.misc.hudQol.backups.differs", differences).getString();

            Button apply = button(Component.translatable(preset
                    ? "skyme.misc.hudQol.backups.load" : "skyme.misc.hudQol.backups.restore"),
                    () -> confirmApply(file, preset)).color(SkyMeUi.GOOD);
            // Load/restore is only enabled when the file is readable and differs from the current
            // settings.
            apply.active = differences > 0;
            apply.setTooltip(Tooltip.create(Component.translatable(preset
                    ? "skyme.misc.hudQol.backups.load.@Tooltip"
                    : "skyme.misc.hudQol.backups.restore.@Tooltip")));
            this.buttons = List.of(apply, button(Component.translatable("skyme.misc.hudQol.backups.delete"),
                    () -> confirmDelete(file, preset)).color(SkyMeUi.BAD));
            // Buttons are made 2 px shorter than BUTTON_HEIGHT so they fit inside the row's
            // control frame.
            for (Button button : this.buttons) button.setHeight(BUTTON_HEIGHT - 2);
            widgets.addAll(this.buttons);
        }

        @Override
        String text() {
            return this.name + " · " + this.detail;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Font font = Minecraft.getInstance().font;
            int x = getContentX();
            int y = getContentY();
            int rowHeight = getContentHeight();
            SkyMeUi.control(graphics, x, y, getContentWidth(), rowHeight, hovered, true);
            // Lay the buttons out right to left along the row's right edge.
            int buttonsRight = x + getContentWidth() - 4;
            // Walks the buttons in reverse so delete ends up rightmost. For example, with x = 0,
            // content width 400 and buttons 50 and 60 wide: delete lands at 336, apply at 283, and
            // buttonsRight ends at 280.
            for (int i = this.buttons.size() - 1; i >= 0; i--) {
                Button button = this.buttons.get(i);
                buttonsRight -= button.getWidth();
                button.setPosition(buttonsRight, y + (rowHeight - (BUTTON_HEIGHT - 2)) / 2);
                buttonsRight -= 3;
            }
            // Both text lines are cut to the space left of the buttons. In the example above, 280
            // - 4 - 6 = 270 px.
            int textWidth = buttonsRight - 4 - (x + 6);
            graphics.text(font, font.plainSubstrByWidth(this.name, textWidth), x + 6, y + rowHeight / 2 - 9,
                    SkyMeUi.TEXT, false);
            graphics.text(font, font.plainSubstrByWidth(this.detail, textWidth), x + 6, y + rowHeight / 2 + 1,
                    SkyMeUi.TEXT_MUTED, false);
            // The buttons are repositioned every frame before drawing, so their click areas follow
            // the row as the list scrolls.
            for (Button button : this.buttons) button.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}
