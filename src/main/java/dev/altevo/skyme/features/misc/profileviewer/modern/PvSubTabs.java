/*
 * Draws a column of 20-pixel icon buttons that picks one entry from a fixed list, and turns clicks
 * and Tab presses into a new pick. render must run before mouseClicked, because it records the
 * strip's position and height and settles the scroll window that click hit-testing reuses. Each
 * choice is written to a static map that every strip shares, keyed by the caller's string, so a
 * new strip built with the same key starts on the entry last picked.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

// A vertical strip of icon tabs
public final class PvSubTabs {
    // The strip's total width, for the layouts to reserve
    public static final int WIDTH = 22;

    private static final int SIZE = 20;
    private static final int GAP = 2;
    // Remembers the chosen entry per key
    private static final Map<String, Integer> REMEMBERED = new ConcurrentHashMap<>();

    /**
     * The two-argument form leaves the hint empty, which makes the hover tooltip show the Tab /
     * Shift+Tab reminder instead.
     */
    public record Entry(String name, ItemStack icon, String hint) {
        public Entry(String name, ItemStack icon) {
            this(name, icon, "");
        }
    }

    private final String key;
    private final List<Entry> entries;
    private int selected;
    private int scroll;
    private int lastX;
    private int lastY;
    private int lastHeight;

    public PvSubTabs(String key, List<Entry> entries) {
        this.key = key;
        // The copy stops later changes to the caller's list from shifting indexes under selected.
        this.entries = List.copyOf(entries);
        int saved = REMEMBERED.getOrDefault(key, 0);
        // A remembered index can be out of range when a key is reused with fewer entries: with 3
        // entries a saved 7 becomes 2, and an empty list gives 0.
        this.selected = Math.clamp(saved, 0, Math.max(0, entries.size() - 1));
    }

    public int selected() {
        return selected;
    }

    public String selectedName() {
        // An empty list still leaves selected at 0, so this guard keeps get(0) from throwing.
        return entries.isEmpty() ? "" : entries.get(selected).name();
    }

    public void select(int index) {
        // Out-of-range indexes are ignored rather than stored, so the remembered value is always a
        // valid index for this list.
        if (index < 0 || index >= entries.size()) {
            return;
        }
        selected = index;
        REMEMBERED.put(key, index);
    }

    public int size() {
        return entries.size();
    }

    // Draws the strip with its top-left corner at (x, y)
    public void render(GuiGraphicsExtractor graphics, int x, int y, int panelHeight, int mouseX, int mouseY) {
        lastX = x;
        lastY = y;
        lastHeight = panelHeight;
        int step = SIZE + GAP;
        // Counts the whole buttons that fit, with the last one needing no trailing gap: a
        // 100-pixel panel gives (100 + 2) / 22 = 4, and at least one is always shown.
        int visible = Math.max(1, (panelHeight + GAP) / step);
        // Slides the window just enough to keep the selection in view: with 4 visible and entry 6
        // selected from scroll 0, scroll becomes 3, showing entries 3 to 6.
        if (selected < scroll) {
            scroll = selected;
        }
        if (selected >= scroll + visible) {
            scroll = selected - visible + 1;
        }
        // A contracting panel can only reveal room above, never blank space below
        scroll = Math.clamp(scroll, 0, Math.max(0, entries.size() - visible));

        for (int i = scroll; i < Math.min(entries.size(), scroll + visible); i++) {
            int buttonY = y + (i - scroll) * step;
            boolean hovered = PvKit.hovered(mouseX, mouseY, x, buttonY, SIZE, SIZE);
            boolean active = i == selected;
            SkyMeUi.control(graphics, x, buttonY, SIZE, SIZE, hovered || active, true);
            if (active) {
                graphics.fill(x + 1, buttonY + 2, x + 2, buttonY + SIZE - 2, SkyMeUi.ACCENT);
            }
            graphics.fill(x + 2, buttonY + 2, x + 18, buttonY + 18, SkyMeUi.pick(0x00000000, 0x40FFFFFF));
            PvKit.icon(graphics, entries.get(i).icon(), x + 2, buttonY + 2, 16);
            if (hovered) {
                Entry entry = entries.get(i);
                PvKit.tooltip(graphics, entry.hint().isEmpty()
                        ? List.of(Component.literal(entry.name())
                                .withStyle(ChatFormatting.WHITE),
                                Component.literal("Tab / Shift+Tab to switch")
                                        .withStyle(ChatFormatting.DARK_GRAY))
                        : List.of(Component.literal(entry.name())
                                .withStyle(ChatFormatting.WHITE),
                                Component.literal(entry.hint())
                                        .withStyle(ChatFormatting.GRAY)),
                        mouseX, mouseY);
            }
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY) {
        if (mouseX < lastX || mouseX >= lastX + SIZE || mouseY < lastY || mouseY >= lastY + lastHeight) {
            return false;
        }
        // Turns the pixel offset into a slot within the window: 30 pixels down hits slot scroll +
        // 1, while 21 pixels falls in the 2-pixel gap after the first button and is rejected by
        // the remainder check below.
        int slot = scroll + (int) ((mouseY - lastY) / (SIZE + GAP));
        if (slot >= entries.size() || (mouseY - lastY) % (SIZE + GAP) >= SIZE) {
            return false;
        }
        select(slot);
        return true;
    }

    // Tab cycles to the next entry, backward to the previous one
    public boolean keyPressed(int keyCode, boolean backward) {
        // With fewer than two entries there is nothing to cycle to, so the key is left for other
        // handlers.
        if (keyCode != GLFW.GLFW_KEY_TAB || entries.size() < 2) {
            return false;
        }
        // Adding size - 1 steps back by one without going negative: with 5 entries, going backward
        // from 0 gives (0 + 4) % 5 = 4.
        select((selected + (backward ? entries.size() - 1 : 1)) % entries.size());
        return true;
    }
}
