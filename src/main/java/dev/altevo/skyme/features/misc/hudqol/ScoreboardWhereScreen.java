/*
 * Edits which islands a scoreboard line shows on by changing that line's islands list in place
 * through a centred panel of toggle buttons. init sizes the panel from the widest island label and
 * the screen size. It puts an everywhere toggle in the first cell and one toggle per island after
 * it, then adds a Done button. Each toggle applies its change and rebuilds the widgets, so init
 * runs again and the checkmarks and colours match the new list.
 */
package dev.altevo.skyme.features.misc.hudqol;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Where a line shows, as a floating panel of island toggles; an empty selection means everywhere.
 */
public class ScoreboardWhereScreen extends Screen {

    private static final String KEY = "skyme.misc.hudQol.scoreboardEditor.";
    private static final int ROW = 15;
    private static final int PAD = 8;
    private static final int HEADER = 24;

    private final Screen parent;
    private final ScoreboardLine line;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    public ScoreboardWhereScreen(Screen parent, ScoreboardLine line) {
        super(Component.translatable(KEY + "where.title"));
        this.parent = parent;
        this.line = line;
    }

    @Override
    protected void init() {
        ScoreboardLine.Island[] islands = ScoreboardLine.Island.values();
        int wanted = 0;
        for (ScoreboardLine.Island island : islands) {
            wanted = Math.max(wanted, font.width(island.label()) + 26);
        }
        wanted = Math.max(wanted, 110);
        // Three columns when they fit, otherwise two.
        int columns = 3 * wanted + 8 + 2 * PAD <= width - 16 ? 3 : 2;
        // The cells are the islands plus the everywhere toggle, divided with rounding up: 22
        // islands make 23 cells, so 8 rows in three columns or 12 in two.
        int rowsPerCol = (islands.length + 1 + columns - 1) / columns;
        panelWidth = Math.min(width - 16, wanted * columns + 4 * (columns - 1) + 2 * PAD);
        // Column width is worked back from the clamped panel width, so on a narrow screen the
        // buttons shrink instead of overflowing.
        int column = (panelWidth - 2 * PAD - 4 * (columns - 1)) / columns;
        panelHeight = HEADER + 8 + ROW * rowsPerCol + 8 + 16 + 8;
        panelHeight = Math.min(height - 16, panelHeight);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;

        int top = panelY + HEADER + 8;
        addRenderableWidget(toggle(Component.translatable(KEY + "where.everywhere"), line.islands.isEmpty(),
                () -> line.islands.clear(), panelX + PAD, top, column));
        for (int i = 0; i < islands.length; i++) {
            ScoreboardLine.Island island = islands[i];
            // The everywhere toggle takes the first cell.
            int cell = i + 1;
            // Cells fill down each column first: with 8 rows, cell 8 lands at column 1, row 0.
            int col = cell / rowsPerCol, row = cell % rowsPerCol;
            int x = panelX + PAD + col * (column + 4), y = top + row * ROW;
            addRenderableWidget(toggle(island.label(), line.islands.contains(island), () -> {
                // remove returns false when the island was absent, so the same click adds it
                // instead and the list never holds duplicates.
                if (!line.islands.remove(island)) {
                    line.islands.add(island);
                }
            }, x, y, column));
        }

        ScoreboardEditorScreen.Button done = new ScoreboardEditorScreen.Button(80, 16, CommonComponents.GUI_DONE,
                this::onClose);
        done.setPosition(panelX + panelWidth - PAD - 80, panelY + panelHeight - PAD - 16);
        addRenderableWidget(done);
    }

    private ScoreboardEditorScreen.Button toggle(Component label, boolean on, Runnable apply, int x, int y,
            int width) {
        MutableComponent text = Component.literal(on ? "☑ " : "☐ ").append(label);
        ScoreboardEditorScreen.Button button = new ScoreboardEditorScreen.Button(width, 13, text, () -> {
            apply.run();
            // Rebuilding reruns init, so this button's checkmark and the everywhere toggle follow
            // the changed list.
            rebuildWidgets();
        }).color(on ? SkyMeUi.GOOD : 0);
        button.setPosition(x, y);
        return button;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        SkyMeUi.panel(graphics, panelX, panelY, panelWidth, panelHeight);
        graphics.fill(panelX + 3, panelY + 3, panelX + panelWidth - 3, panelY + HEADER, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + HEADER, panelWidth - 6);
        graphics.text(font, title, panelX + PAD, panelY + 8, SkyMeUi.TEXT, false);
        // The panel is drawn before super so the widgets render on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partial);
    }

    @Override
    public void onClose() {
        // The toggles already changed the line in place, so saving here persists their edits.
        SkyMeConfigManager.save();
        minecraft.gui.setScreen(parent);
    }

    public void toggleForTesting(ScoreboardLine.Island island) {
        // A null island acts like the everywhere toggle.
        if (island == null) {
            line.islands.clear();
        } else if (!line.islands.remove(island)) {
            line.islands.add(island);
        }
        rebuildWidgets();
    }
}
