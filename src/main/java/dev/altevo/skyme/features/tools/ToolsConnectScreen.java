/*
 * Presents a centred panel where the player pastes a key into a field that draws each character as
 * a bullet, then saves, tests or removes the stored key. init lays out every widget from a panel
 * height worked out in advance, and extractRenderState draws the panel text at the same offsets,
 * so the two must change together. Saving goes through ToolsKey.parse and ToolsKey.set, clears the
 * field, and rebuilds the widgets so Test and Remove follow the new key state. It then starts a
 * live check whose callbacks overwrite the status line. Closing returns to the screen passed in as
 * parent.
 */
package dev.altevo.skyme.features.tools;

import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.home.FlatButton;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Masked paste-and-test form for the SkyMe Tools key. The field draws only
 * bullets, and saving runs a live check right away.
 */
public class ToolsConnectScreen extends Screen {

    static final String ACCOUNT = "https://skyme.example/app/#/account";
    private static final int W = 320;
    private static final int H = 16;

    private final @Nullable Screen parent;
    private @Nullable EditBox box;
    private @Nullable Component status;
    private int panelX, panelY, panelH, keyY, statusY;

    public ToolsConnectScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.tools.connect.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Panel width is capped at W but shrinks to leave 12 pixels on each side; a 300-wide
        // screen gives 276.
        int w = Math.min(W, width - 24);
        // Counts the wrapped help lines, 10 pixels each; the render pass splits the same text at
        // the same width, so the reserved height and the drawn text agree.
        int help = font.split(Component.translatable("skyme.tools.connect.help"), w - 20).size();

        // Fixed slots so the panel height is known before any widget exists.
        panelH = 28 + help * 10 + 6 + 12 + 22 + 24 + 18 + H + 10;
        panelX = (width - w) / 2;
        // Centred vertically, but never closer than 4 pixels to the top when the panel is taller
        // than the screen.
        panelY = Math.max(4, (height - panelH) / 2);
        int x = panelX + 10;

        // The current-key line sits below the title, the accent line and the help text; the field
        // starts 12 pixels lower.
        keyY = panelY + 28 + help * 10 + 6;
        int fieldY = keyY + 12;
        box = new EditBox(font, x + 4, fieldY + 4, w - 28, 9,
                Component.translatable("skyme.tools.connect.box"));
        box.setBordered(false);
        box.setMaxLength(200);
        box.setHint(Component.translatable("skyme.tools.connect.box").withStyle(ChatFormatting.DARK_GRAY));
        // The formatter swaps the visible text for one bullet per character, so the box holds the
        // key but never draws it.
        box.addFormatter((s, i) -> FormattedCharSequence.forward("•".repeat(s.length()), Style.EMPTY));
        addRenderableWidget(box);
        setInitialFocus(box);

        int row = fieldY + H + 6;
        // Buttons sit 6 pixels under the field, and the status line sits 8 pixels under the
        // buttons.
        statusY = row + H + 8;

        Component save = Component.translatable("skyme.tools.connect.save");
        FlatButton saveBtn = new FlatButton(x, row, font.width(save) + 16, H, save, this::save);
        addRenderableWidget(saveBtn);
        Component test = Component.translatable("skyme.tools.connect.test");
        FlatButton testBtn = new FlatButton(saveBtn.getX() + saveBtn.getWidth() + 4, row, font.width(test) + 16, H,
                test, this::test);
        // Test and Remove are disabled while no key is stored; this is only re-evaluated when
        // rebuildWidgets runs init again.
        testBtn.active = ToolsKey.isSet();
        addRenderableWidget(testBtn);
        Component remove = Component.translatable("skyme.tools.connect.remove");
        FlatButton removeBtn = new FlatButton(testBtn.getX() + testBtn.getWidth() + 4, row,
                font.width(remove) + 16, H, remove, () -> {
            ToolsKey.set("");
            status = Component.translatable("skyme.tools.connect.removed").withStyle(ChatFormatting.YELLOW);
            // Rebuild so that Test and Remove turn inactive now that the key is cleared.
            rebuildWidgets();
        });
        removeBtn.active = ToolsKey.isSet();
        addRenderableWidget(removeBtn);

        // Bottom row: site link, then back.
        int bottom = panelY + panelH - 10 - H;
        Component account = Component.translatable("skyme.tools.connect.account");
        addRenderableWidget(new FlatButton(x, bottom, font.width(account) + 16, H, account,
                () -> ConfirmLinkScreen.confirmLinkNow(this, ACCOUNT)));
        FlatButton back = new FlatButton(0, bottom, font.width(CommonComponents.GUI_BACK) + 16, H,
                CommonComponents.GUI_BACK, this::onClose);
        // Back is right-aligned, which needs its width, so it is built at x 0 and moved
        // afterwards.
        back.setX(panelX + w - 10 - back.getWidth());
        addRenderableWidget(back);
    }

    /** Validate and store. Only a well-formed key is stored. */
    public void save() {
        // parse takes the first key-shaped token, so a pasted line with extra text still yields
        // the key; a null box counts as empty input.
        String key = ToolsKey.parse(box != null ? box.getValue() : "");
        if (key == null) {
            status = Component.translatable("skyme.tools.connect.notAKey").withStyle(ChatFormatting.RED);
            return;
        }
        ToolsKey.set(key);
        if (box != null) box.setValue(""); // never leave the secret in widget state
        status = Component.translatable("skyme.tools.connect.saved").withStyle(ChatFormatting.GREEN);
        // Rebuilding runs init again, which creates a fresh empty box and re-enables Test and
        // Remove; status is a field, so the saved message survives.
        rebuildWidgets();
        // The check replaces the saved message, first with loading and then with its result.
        test();
    }

    /** One live check against the "me" endpoint. */
    public void test() {
        // Status reads loading until one of the two callbacks replaces it with success or the
        // error text.
        status = Component.translatable("skyme.tools.loading").withStyle(ChatFormatting.GRAY);
        ToolsApi.get("me", ToolsApi.params(), 0,
                data -> status = Component.translatable("skyme.tools.connect.works")
                        .withStyle(ChatFormatting.GREEN),
                err -> status = Component.literal(err).withStyle(ChatFormatting.RED));
    }

    /** Lets tests drive the form without reaching the widgets. */
    public void pasteForTesting(String text) {
        if (box != null) box.setValue(text);
    }

    public @Nullable Component statusForTesting() { return status; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Width is recomputed exactly as in init, so the drawn panel matches the widget layout.
        int w = Math.min(W, width - 24);
        SkyMeUi.panel(g, panelX, panelY, w, panelH);
        g.text(font, title, panelX + 10, panelY + 9, SkyMeUi.TEXT, false);
        SkyMeUi.accentLine(g, panelX + 3, panelY + 22, w - 6);

        int y = panelY + 28;
        // Same split and width as in init, so the line count matches the space reserved in panelH.
        for (FormattedCharSequence seq : font.split(Component.translatable("skyme.tools.connect.help"), w - 20)) {
            g.text(font, seq, panelX + 10, y, SkyMeUi.TEXT_MUTED, false);
            y += 10;
        }
        Component current = ToolsKey.isSet()
                ? Component.translatable("skyme.tools.connect.current", ToolsKey.masked())
                : Component.translatable("skyme.tools.connect.none");
        g.text(font, current, panelX + 10, keyY, SkyMeUi.TEXT, false);

        if (box != null) {
            // Draws a frame around the borderless box with 4 pixels of padding, using another
            // shade while the box has focus.
            SkyMeUi.inset(g, box.getX() - 4, box.getY() - 4, box.getWidth() + 8, H,
                    box.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
        }
        if (status != null) {
            g.text(font, status, panelX + 10, statusY, SkyMeUi.TEXT, false);
        }
        // Widgets are drawn last, on top of the panel.
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    @Override
    public void onClose() {
        // A null parent is passed through as it is.
        minecraft.gui.setScreen(parent);
    }
}
