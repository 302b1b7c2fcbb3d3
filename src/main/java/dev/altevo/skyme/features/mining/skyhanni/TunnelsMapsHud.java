/*
 * Draws a clickable Tunnels Maps waypoint panel, both as a regular HUD element and over the
 * vanilla inventory screen, where its entries can be clicked. buildDisplay turns the waypoint
 * state from TunnelsMaps into rows of text segments, and each segment may carry tooltip lines and
 * left or right click actions. display() caches those rows until markDirty is called or 500 ms
 * pass, and render, the inventory draw and click all read that same list. draw and click lay
 * segments out the same way, so a click lands on the segment drawn under the pointer. init must
 * run once, before any inventory opens, because the screen hooks dereference the static instance.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** Tunnels Maps HUD: every waypoint-setting interaction (left or right click) is a segment of a row in the
 *  display, rebuilt on change and shared by render + input. Mouse clicks are handled while the inventory
 *  is open (ScreenMouseEvents). */
public final class TunnelsMapsHud extends HudElement {
    public static final String HUD_ID = "sh_tunnel_maps";
    private static final int LINE_HEIGHT = 10;
    private static final int SPACING = 4;

    private static TunnelsMapsHud instance;
    /**
     * Creates the single instance, registers it with HudManager and hooks each newly built
     * inventory screen for drawing and clicking.
     */
    static void init() {
        instance = new TunnelsMapsHud();
        HudManager.register(instance);
        // Inventory integration: the HUD is drawn and clicked while the vanilla inventory is open,
        // via the overlay API.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof InventoryScreen)) return;
            ScreenOverlays.register(screen, (s, ge, mx, my, tick) ->
                    ShMining.safe("tunnel maps in inventory", () -> instance.drawInInventory(ge, mx, my)));
            ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
                // A one-element array lets the lambda passed to ShMining.safe record the result,
                // since a captured local cannot be assigned. It stays false if the click throws
                // inside safe.
                boolean[] handled = {false};
                ShMining.safe("tunnel maps click", () ->
                        handled[0] = instance.click(event.x(), event.y(), event.button()));
                // allowMouseClick lets the click through only when this returns true, so a click
                // that ran a segment action never reaches the inventory.
                return !handled[0];
            });
        });
    }

    // ---- the one display model: lines rebuilt on change (or after 500 ms), read by render and click ----
    record Seg(String text, List<String> tips, @Nullable Runnable left, @Nullable Runnable right) {
        static Seg text(String s) { return new Seg(s, List.of(), null, null); }
    }
    /**
     * A row with an optional alternate segment list, which replaces segs while the pointer is over
     * the row. height is in pixels, normally LINE_HEIGHT.
     */
    record Row(List<Seg> segs, @Nullable List<Seg> hovered, int height) {
        static Row of(Seg... segs) { return new Row(List.of(segs), null, LINE_HEIGHT); }
    }
    private static List<Row> display = List.of();
    private static boolean dirty = true;
    private static long lastBuild = 0;

    static void markDirty() { dirty = true; }

    /**
     * Rebuilds when marked dirty or when more than 500 ms have passed since the last build, so
     * state changes made outside this class still show within half a second.
     */
    static List<Row> display() {
        long now = System.currentTimeMillis();
        if (dirty || now - lastBuild > 500) {
            dirty = false;
            lastBuild = now;
            display = buildDisplay();
        }
        return display;
    }

    /** Everything is a line: active, override and next as links, then the location tree. */
    static List<Row> buildDisplay() {
        List<Row> rows = new ArrayList<>();
        GraphNode campfire = TunnelsMaps.campfire();
        String active = TunnelsMaps.active();

        // Top block: waypoint state.
        if (active.isEmpty()) {
            // With no active waypoint the top block is one blank row, two lines tall, which keeps
            // the location list at the same height.
            rows.add(new Row(List.of(), null, LINE_HEIGHT * 2)); // empty spacing line
        } else if (campfire != null && TunnelsMaps.goal() == campfire && !active.equals(campfire.name)) {
            rows.add(Row.of(Seg.text("§6Override for " + campfire.name)));
            rows.add(Row.of(new Seg("§eMake §f" + active + " §eactive", List.of(), TunnelsMaps::setNextGoal, null)));
        } else {
            rows.add(Row.of(new Seg("§6Active: §f" + active, List.of("§eClick to disable current Waypoint"),
                    TunnelsMaps::clearPath, null)));
            if (TunnelsMaps.hasNext())
                rows.add(Row.of(new Seg("§eNext Spot", List.of(), TunnelsMaps::setNextGoal, null)));
        }

        rows.addAll(locationsDisplay(campfire));
        return rows;
    }

    /** Location tree where every name links (left click = set active; the campfire also has right
     *  click = override). Fairy Souls collapse into one header row that expands into its souls on hover. */
    private static List<Row> locationsDisplay(@Nullable GraphNode campfire) {
        List<Row> rows = new ArrayList<>();
        // Without a named campfire node no location tree is built, so the display holds only the
        // top block.
        if (campfire == null || campfire.name == null) return rows;
        String campfireName = campfire.name;

        rows.add(Row.of(Seg.text("§6Locations:")));
        rows.add(Row.of(new Seg(campfireName, List.of("§eLeft Click to set active", "§eRight Click for override"),
                () -> TunnelsMaps.guiSetActive(campfireName), TunnelsMaps::campfireOverride)));

        var cfg = TunnelsMaps.config();
        if (!cfg.excludeFairy) {
            List<Seg> segs = new ArrayList<>();
            // The expanded list starts with the same header text, so the header stays in place
            // when the row expands on hover.
            segs.add(Seg.text("§dFairy Souls"));
            for (String name : TunnelsMaps.fairySouls().keySet()) {
                // Souls whose names start with "§dFairy Soul " are shown by their suffix only, in
                // brackets.
                String short_ = name.startsWith("§dFairy Soul ") ? name.substring("§dFairy Soul ".length()) : name;
                segs.add(new Seg("§d[" + short_ + "]", List.of(), () -> TunnelsMaps.guiSetActive(name), null));
            }
            // The collapsed row shows only the header. The segs list becomes its hovered
            // alternative, so individual souls can only be seen and clicked while hovering.
            rows.add(new Row(List.of(Seg.text("§dFairy Souls")), segs, LINE_HEIGHT));
        }
        // Compact mode puts every gemstone mineshaft on one row as short labels, with the full
        // name as tooltip. Otherwise each mineshaft gets its own row.
        if (cfg.compactGemstone) {
            List<Seg> segs = new ArrayList<>();
            for (String mineshaft : TunnelsMaps.gemstones().keySet())
                segs.add(new Seg(compactGemstoneName(mineshaft), List.of(mineshaft),
                        () -> TunnelsMaps.guiSetActive(mineshaft), null));
            rows.add(new Row(segs, null, LINE_HEIGHT));
        } else {
            for (var entry : TunnelsMaps.gemstones().entrySet()) {
                String mineshaft = entry.getKey();
                rows.add(Row.of(new Seg(mineshaft, List.of(),
                        () -> TunnelsMaps.guiSetActive(mineshaft), null)));
            }
        }
        for (var entry : TunnelsMaps.normalLocations().entrySet()) {
            String name = entry.getKey();
            rows.add(Row.of(new Seg(name, List.of(),
                    () -> TunnelsMaps.guiSetActive(name), null)));
        }
        return rows;
    }

    /** First color code of the name plus the first word of the repo name of its "ROUGH_" item. */
    static String compactGemstoneName(String mineshaft) {
        // color holds the first "§x" pair in the name, and hasColor stays null until such a pair
        // is found. A trailing '§' with no following character is ignored because the loop stops
        // one character early.
        String color = "";
        Boolean hasColor = null;
        for (int i = 0; i + 1 < mineshaft.length(); i++) {
            if (mineshaft.charAt(i) == '§') {
                color = "§" + mineshaft.charAt(i + 1);
                hasColor = false;
                break;
            }
        }
        String item = MiscText.removeColor(mineshaft);
        // Example: "§cRuby Gemstone" has its color removed and "stone" cut off, giving "Ruby Gem".
        // That becomes "ROUGH_RUBY_GEM" for the repo lookup, and the first word of the returned
        // name gets the "§c" prefix.
        if (item.endsWith("stone")) item = item.substring(0, item.length() - "stone".length());
        String repo = CombatUtils.repoItemName(("ROUGH_" + item).toUpperCase(Locale.ROOT).replace(' ', '_'));
        int space = repo.indexOf(' ');
        String gemstone = MiscText.removeColor(space < 0 ? repo : repo.substring(0, space));
        return (hasColor != null ? color : "") + gemstone;
    }

    @Override public boolean isEnabled() { return TunnelsMaps.config().enable; }

    /** Hidden while the inventory is open; drawInInventory draws it there. */
    @Override public boolean shouldRender() {
        // The normal HUD pass skips the inventory screen, because drawInInventory draws the
        // element there with hover and click support.
        if (Minecraft.getInstance().gui.screen() instanceof InventoryScreen) return false;
        return TunnelsMaps.isEnabled() && TunnelsMaps.campfire() != null;
    }

    private static List<Row> rows(boolean editor) {
        // In the editor, a display of one row or fewer has no location tree. A fixed sample layout
        // is shown instead, so the element can be sized and placed.
        if (editor && display().size() <= 1) {
            return List.of(
                    new Row(List.of(), null, LINE_HEIGHT * 2),
                    Row.of(Seg.text("§6Locations:")),
                    Row.of(Seg.text("§6Campfire")),
                    Row.of(Seg.text("§dFairy Souls")),
                    Row.of(Seg.text("§cRuby Gemstone")),
                    Row.of(Seg.text("§9Glacite Walker")));
        }
        return display();
    }

    /** Width of a row: segment widths separated by SPACING pixels. */
    private static int rowWidth(Font font, List<Seg> segs) {
        int width = 0;
        for (int i = 0; i < segs.size(); i++) {
            if (i > 0) width += SPACING;
            width += font.width(segs.get(i).text());
        }
        return width;
    }

    @Override public int width(boolean editor) {
        Font font = Minecraft.getInstance().font;
        int w = 1;
        // The extra 2 pixels cover the 1-pixel left inset where draw starts each row, plus the
        // same margin on the right. This matches the panel size computed in draw.
        for (Row row : rows(editor)) w = Math.max(w, rowWidth(font, row.segs()) + 2);
        return w + 2 * padding();
    }

    @Override public int height(boolean editor) {
        int h = 0;
        for (Row row : rows(editor)) h += row.height();
        return Math.max(1, h) + 2 * padding();
    }

    private static int padding() { return SkyMeUi.custom() ? SPACING : 0; }

    @Override public void render(GuiGraphicsExtractor graphics, boolean editor, float tickDelta) {
        // The pointer at (-1,-1) stays left of x = 0 even after the padding is subtracted, so no
        // row counts as hovered.
        draw(graphics, rows(editor), -1, -1); // off-hover: always shows each row's main lines
    }

    /** Draws the rows; returns the segment under (mx,my), or null. Shared by the world render and the
     *  inventory draw. Hovered rows render their .hovered() segments instead of their main ones. */
    private @Nullable Seg draw(GuiGraphicsExtractor graphics, List<Row> rows, double mx, double my) {
        Font font = Minecraft.getInstance().font;
        int pad = padding();
        // The panel background is sized from the rows passed in, using the same formula as width
        // and height.
        if (pad > 0) {
            int w = 1, h = 0;
            for (Row row : rows) {
                w = Math.max(w, rowWidth(font, row.segs()) + 2);
                h += row.height();
            }
            SkyMeUi.hudPanel(graphics, 0, 0, w + 2 * pad, Math.max(1, h) + 2 * pad);
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(pad, pad);
        // Mouse coordinates are moved into the same padded space as the translated drawing.
        double lmx = mx - pad, lmy = my - pad;
        Seg hovered = null;
        int y = 0;
        for (Row row : rows) {
            List<Seg> segs = row.segs();
            // A row counts as hovered across the wider of its two segment lists, so an expanded
            // row stays open while the pointer moves over segments past the collapsed header.
            boolean hovering = lmy >= y && lmy < y + row.height()
                    && lmx >= 0 && lmx < Math.max(rowWidth(font, segs), row.hovered() != null ? rowWidth(font, row.hovered()) : 0);
            if (hovering && row.hovered() != null) segs = row.hovered();
            int x = 1;
            for (Seg seg : segs) {
                int w = font.width(seg.text());
                graphics.text(font, seg.text(), x, y + 1, 0xFFFFFFFF, true);
                // The hit-test uses the segment list actually drawn, so on a hovered row the
                // returned segment comes from the expanded list.
                if (lmy >= y && lmy < y + row.height() && lmx >= x && lmx < x + w) hovered = seg;
                x += w + SPACING;
            }
            y += row.height();
        }
        graphics.pose().popMatrix();
        return hovered;
    }

    // ---- inventory integration: draw + click while the inventory is open ----

    private boolean visibleInInventory() {
        return TunnelsMaps.isEnabled() && TunnelsMaps.campfire() != null
                && !HudManager.hiddenByPlayer(this);
    }

    /**
     * Converts screen mouse coordinates into the element's unscaled local space using its HUD
     * bounds. The tooltip is still placed at the raw screen position.
     */
    private void drawInInventory(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!visibleInInventory()) return;
        HudManager.Bounds b = HudManager.bounds(this, false);
        graphics.pose().pushMatrix();
        graphics.pose().translate(b.x(), b.y());
        graphics.pose().scale(b.scale(), b.scale());
        Seg hovered = draw(graphics, display(), (mouseX - b.x()) / b.scale(), (mouseY - b.y()) / b.scale());
        graphics.pose().popMatrix();
        if (hovered != null && !hovered.tips().isEmpty()) {
            List<FormattedCharSequence> tip = new ArrayList<>();
            for (String line : hovered.tips()) tip.add(Component.literal(line).getVisualOrderText());
            graphics.setTooltipForNextFrame(tip, mouseX, mouseY);
        }
    }

    /** Returns true if the click ran a segment's action (so the inventory never sees it). */
    private boolean click(double mouseX, double mouseY, int button) {
        // Only the left (0) and right (1) buttons can run actions; any other button passes through
        // to the inventory.
        if (!visibleInInventory() || (button != 0 && button != 1)) return false;
        HudManager.Bounds b = HudManager.bounds(this, false);
        // The same conversion as drawInInventory, with the padding subtracted as draw does after
        // its translate.
        double lmx = (mouseX - b.x()) / b.scale() - padding(), lmy = (mouseY - b.y()) / b.scale() - padding();
        Font font = Minecraft.getInstance().font;
        int y = 0;
        for (Row row : display()) {
            if (lmy >= y && lmy < y + row.height()) {
                // The expanded list is used whenever a row has one. A click inside that row's band
                // is over the row, so this matches what draw showed.
                List<Seg> segs = row.hovered() != null ? row.hovered() : row.segs();
                int x = 1;
                for (Seg seg : segs) {
                    int w = font.width(seg.text());
                    if (lmx >= x && lmx < x + w) {
                        Runnable action = button == 0 ? seg.left() : seg.right();
                        // A segment with no action for this button does not consume the click.
                        if (action == null) return false;
                        action.run();
                        // The action may change the waypoint state, so the rows are rebuilt on the
                        // next frame instead of waiting out the 500 ms cache.
                        markDirty();
                        return true;
                    }
                    x += w + SPACING;
                }
                // Clicks in a row's band but beside its segments hit nothing. Rows do not overlap,
                // so the search stops here.
                return false;
            }
            y += row.height();
        }
        return false;
    }

    private TunnelsMapsHud() {
        super(HUD_ID, Component.translatable("skyme.mining.sh.tunnelMaps.hud"));
    }

    /**
     * Default position is 20 pixels from the left and top edges, whatever the screen size.
     */
    @Override public int defaultX(int screenWidth, int screenHeight, int elementWidth) { return 20; }
    @Override public int defaultY(int screenWidth, int screenHeight, int elementHeight) { return 20; }
}
