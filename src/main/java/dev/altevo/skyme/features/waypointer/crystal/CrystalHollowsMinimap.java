/*
 * Draws a heads-up minimap of the Crystal Hollows. The tracker supplies the lobby's sightings and
 * the navigation target, and the config decides whether the map shows, its size, corner, scale and
 * position. extractRenderState gathers this state each frame and passes it to the static draw.
 * draw paints the frame, title, background and grid first, then markers, labels, the target line
 * and the player arrow clipped to the map square, and last a footer with the target's name and
 * distance. Each marker box and each placed label goes into a shared list of occupied rectangles,
 * so later labels avoid what is already drawn.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class CrystalHollowsMinimap implements HudElement {

    private final CrystalHollowsTracker tracker;
    private final WaypointerConfig config;

    public CrystalHollowsMinimap(CrystalHollowsTracker tracker, WaypointerConfig config) {
        this.tracker = tracker;
        this.config = config;
    }

    public void install() {
        // Registers this element under the id waypointer:crystal_hollows_minimap, placed ahead of
        // the vanilla chat element in the HUD order.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("waypointer", "crystal_hollows_minimap"), this);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft client = Minecraft.getInstance();
        Screen screen = MinecraftCompat.screen(client);
        // The map draws only when the feature and the minimap option are both on, the tracker is
        // active, and a player and level exist. It also needs either no screen open or only the
        // chat screen, so it stays up while the player types.
        if (!config.crystalHollowsEnabled() || !config.crystalHollowsMinimap() || !tracker.active()
                || client.player == null || client.level == null
                || screen != null && !(screen instanceof ChatScreen)) {
            return;
        }
        StructureSighting target = tracker.compassNavigationTarget();
        // Whether a target exists is passed to fit, so the layout can reserve room for the
        // navigation footer that draw adds below the map.
        CrystalHollowsMinimapLayout layout = CrystalHollowsMinimapLayout.fit(
                g.guiWidth(), g.guiHeight(), config.crystalHollowsMinimapSize(),
                config.crystalHollowsMinimapCorner(), target != null, config.minimapScale(),
                config.minimapCustomPosition(), config.minimapPositionX(), config.minimapPositionY());
        // fit returns null when the map cannot be placed; nothing is drawn that frame.
        if (layout == null) return;
        LocalPlayer player = client.player;
        // With no lobby the map gets an empty list; otherwise only sightings whose structure
        // detection is enabled are passed on.
        draw(g, layout, player.getX(), player.getY(), player.getZ(), player.getYRot(),
                tracker.lobby() == null ? List.of()
                : tracker.lobby().sightings().stream().filter(tracker::detectionEnabled).toList(),
                target, config.crystalHollowsMinimapLabels(),
                config.crystalHollowsShowRoughMarkers());
    }

    /**
     * Static and driven only by its arguments plus the client font, so any caller with a layout
     * can draw the same map.
     */
    public static void draw(GuiGraphicsExtractor g, CrystalHollowsMinimapLayout layout,
            double playerX, double playerY, double playerZ, float playerYaw,
            List<StructureSighting> sightings, StructureSighting customTarget,
            boolean showLabels, boolean showRoughMarkers) {
        Font font = Minecraft.getInstance().font;
        int x = layout.mapX();
        int y = layout.mapY();
        int mapSize = layout.size();

        // The frame, background and grid go in this first stratum; markers, labels and the arrow
        // go in the next one, above them.
        g.nextStratum();
        panel(g, layout.x(), layout.y(), layout.width(), layout.height(), 0xFF39454D);
        // The outer panel in the lighter colour shows as a one-pixel rim around this inset, darker
        // panel.
        panel(g, layout.x() + 1, layout.y() + 1, layout.width() - 2, layout.height() - 2, 0xF213191F);
        g.fill(layout.x() + 3, layout.y(), layout.x() + layout.width() - 3, layout.y() + 1, 0xFF52616A);
        gem(g, x + 3, layout.y() + 10, 0xFF4FB3C4);
        int titleX = x + 12;
        int titleWidth = x + mapSize - titleX;
        // Uses the full title when it fits the width from titleX to the map's right edge,
        // otherwise the short title, and clips either to that width.
        String title = font.plainSubstrByWidth(
                font.width(text("title")) <= titleWidth ? text("title") : text("short_title"), titleWidth);
        // Centres the glyph ink in a 19-pixel header that starts one pixel below the frame top.
        // For ink height 7 this gives (19 - 7) / 2 = 6, so the text sits at layout.y() + 7.
        drawText(g, title, titleX, Math.round(layout.y() + 1 + (19 - inkHeight(title)) / 2.0F), 0xFFE6E9EC);

        g.fill(x, y - 2, x + mapSize, y - 1, 0xFF2D3C44);
        boolean magma = playerY < 64.0;
        // For odd sizes the right and bottom quadrants take the extra pixel; size 101 gives halves
        // of 50 and 51.
        int half = mapSize / 2;
        if (magma) {
            region(g, x, y, mapSize, mapSize, 0xFF493026, 0xFF291F20);
        } else {
            region(g, x, y, half, half, 0xFF294D3D, 0xFF1B302A);
            region(g, x + half, y, mapSize - half, half, 0xFF294751, 0xFF1C2D38);
            region(g, x, y + half, half, mapSize - half, 0xFF493D2D, 0xFF302921);
            region(g, x + half, y + half, mapSize - half, mapSize - half, 0xFF353D56, 0xFF252B40);
            // Faint cross dividing the four quadrants.
            g.pose().pushMatrix();
            // Offsets the one-pixel divider by half a pixel so it is centred on the map midline;
            // size 100 puts it at 49.5.
            g.pose().translate(x + mapSize / 2.0F - 0.5F, y);
            g.fill(0, 0, 1, mapSize, 0x304FB3C4);
            g.pose().popMatrix();
            g.pose().pushMatrix();
            g.pose().translate(x, y + mapSize / 2.0F - 0.5F);
            g.fill(0, 0, mapSize, 1, 0x304FB3C4);
            g.pose().popMatrix();
        }
        // Grid values 256, 384, 512, 640 and 768 are projected to map offsets. Multiples of 256
        // get 3-pixel edge ticks and the rest get 2-pixel ticks, on all four edges. The inner loop
        // draws a faint dot at every grid crossing.
        for (int uv = 256; uv < 824; uv += 128) {
            int offset = layout.project(uv);
            int tick = uv % 256 == 0 ? 3 : 2;
            g.fill(x + offset, y, x + offset + 1, y + tick, 0x608CA3AB);
            g.fill(x, y + offset, x + tick, y + offset + 1, 0x608CA3AB);
            g.fill(x + offset, y + mapSize - tick, x + offset + 1, y + mapSize, 0x608CA3AB);
            g.fill(x + mapSize - tick, y + offset, x + mapSize, y + offset + 1, 0x608CA3AB);
            for (int v = 256; v < 824; v += 128) {
                int vv = layout.project(v);
                g.fill(x + offset, y + vv, x + offset + 1, y + vv + 1, 0x248CA3AB);
            }
        }

        g.nextStratum();
        // Sightings outside the layout bounds, rough ones when rough markers are off, and the
        // nucleus are dropped. The nucleus has its own drawing.
        List<StructureSighting> map = sightings.stream()
                .filter(sighting -> CrystalHollowsMinimapLayout.contains(sighting.x(), sighting.z())
                        && (showRoughMarkers || !sighting.approximate())
                        && sighting.structure() != CrystalHollowsStructure.CRYSTAL_NUCLEUS)
                .toList();
        // Reserved boxes, centred on their marker pixel: 17 px for the target, 11 px per sighting
        // and 15 px for the player. The nucleus rectangle is padded by 3 px on every side. Labels
        // placed later must not overlap any of these.
        List<CrystalHollowsMinimapLayout.Rect> occupied = new ArrayList<>();
        if (customTarget != null && CrystalHollowsMinimapLayout.contains(customTarget.x(), customTarget.z())) {
            occupied.add(new CrystalHollowsMinimapLayout.Rect(
                    x + layout.marker(customTarget.x()) - 8, y + layout.marker(customTarget.z()) - 8, 17, 17));
        }
        for (StructureSighting sighting : map) {
            occupied.add(new CrystalHollowsMinimapLayout.Rect(
                    x + layout.marker(sighting.x()) - 5, y + layout.marker(sighting.z()) - 5, 11, 11));
        }
        int px = x + layout.marker(playerX);
        int py = y + layout.marker(playerZ);
        occupied.add(new CrystalHollowsMinimapLayout.Rect(px - 7, py - 7, 15, 15));
        CrystalHollowsMinimapLayout.Rect nucleusRect = layout.nucleus();
        occupied.add(new CrystalHollowsMinimapLayout.Rect(nucleusRect.x() - 3, nucleusRect.y() - 3,
                nucleusRect.width() + 6, nucleusRect.height() + 6));
        // Quadrant names are centred in their quadrant. The rectangle each call returns is added
        // to occupied; a zero-size one means the name was skipped.
        if (showLabels) {
            if (magma) {
                occupied.add(centered(g, text("magma"), x + mapSize / 2.0F, y + 13, mapSize - 12, 0xFFE6B493,
                        occupied, new CrystalHollowsMinimapLayout.Rect(x, y, mapSize, mapSize)));
            } else {
                occupied.add(centered(g, text("jungle"), x + mapSize / 4.0F, y + mapSize / 4.0F,
                        half - 8, 0xFFA3CBB0, occupied, new CrystalHollowsMinimapLayout.Rect(x, y, half, half)));
                occupied.add(centered(g, text("mithril"), x + mapSize * 3 / 4.0F, y + mapSize / 4.0F,
                        half - 8, 0xFFA5CED8, occupied, new CrystalHollowsMinimapLayout.Rect(x + half, y,
                                mapSize - half, half)));
                occupied.add(centered(g, text("goblin"), x + mapSize / 4.0F, y + mapSize * 3 / 4.0F,
                        half - 8, 0xFFD0BD99, occupied, new CrystalHollowsMinimapLayout.Rect(x, y + half,
                                half, mapSize - half)));
                occupied.add(centered(g, text("precursor"), x + mapSize * 3 / 4.0F, y + mapSize * 3 / 4.0F,
                        half - 8, 0xFFB6C0DF, occupied, new CrystalHollowsMinimapLayout.Rect(x + half, y + half,
                                mapSize - half, mapSize - half)));
            }
        }
        // Clips everything up to disableScissor to the map square. The footer below it is drawn
        // afterwards, unclipped.
        g.enableScissor(x, y, x + mapSize, y + mapSize);
        if (customTarget != null && CrystalHollowsMinimapLayout.contains(customTarget.x(), customTarget.z())) {
            // The dotted line is drawn before the markers so they paint over it.
            line(g, px, py, x + layout.marker(customTarget.x()), y + layout.marker(customTarget.z()), 0xC0F4D99F);
        }
        // The nucleus drops its inner crystal when the player is inside the map bounds and the
        // player pixel lies within 5 px of the nucleus centre on both axes.
        nucleus(g, nucleusRect, magma, CrystalHollowsMinimapLayout.contains(playerX, playerZ)
                && Math.abs(px + 0.5 - (nucleusRect.x() + nucleusRect.width() / 2.0)) < 5.0
                && Math.abs(py + 0.5 - (nucleusRect.y() + nucleusRect.height() / 2.0)) < 5.0);
        for (StructureSighting sighting : map) {
            boolean rough = sighting.approximate();
            int sx = x + layout.marker(sighting.x());
            int sy = y + layout.marker(sighting.z());
            // Forces the structure colour opaque, then blends it 30% toward a pale tint.
            int colour = mix(0xFF000000 | sighting.structure().rgb(), 0xFFF2F8EF, 0.30);
            // A dark radius-4 diamond sits behind each marker as an outline. Rough sightings get a
            // hollow radius-3 diamond on top, exact ones a shaded gem.
            diamond(g, sx, sy, 4, 0xFF101216, true);
            if (rough) {
                diamond(g, sx, sy, 3, colour, false);
            } else {
                gem(g, sx, sy, colour);
            }
            if (showLabels) {
                String abbreviation = abbreviation(sighting.structure());
                // A sighting counts as selected when it matches the target on both structure and
                // position; selected labels pass 11 rather than 8 to layout.label.
                boolean selected = customTarget != null
                        && sighting.structure() == customTarget.structure()
                        && sighting.position().equals(customTarget.position());
                CrystalHollowsMinimapLayout.Rect label = layout.label(sx, sy, inkWidth(abbreviation),
                        occupied, selected ? 11 : 8);
                // When label finds no free spot, the marker stays but gets no label.
                if (label == null) continue;
                // The backing panel is the label rectangle widened by 2 px on each side, starting
                // 1 px above, with a fixed height of 11. It is reserved before drawing, so later
                // labels avoid it.
                CrystalHollowsMinimapLayout.Rect panel = new CrystalHollowsMinimapLayout.Rect(
                        label.x() - 2, label.y() - 1, label.width() + 4, 11);
                occupied.add(panel);
                panel(g, panel.x(), panel.y(), panel.width(), panel.height(), 0xBC111B22);
                g.text(font, abbreviation, label.x(), label.y() + 1, 0xFFE6E9EC, false);
            }
        }
        if (customTarget != null && CrystalHollowsMinimapLayout.contains(customTarget.x(), customTarget.z())) {
            int tx = x + layout.marker(customTarget.x());
            int ty = y + layout.marker(customTarget.z());
            // Corner brackets around the navigation target.
            for (int sx : new int[] {-1, 1}) {
                for (int sy : new int[] {-1, 1}) {
                    int cx = tx + sx * 6;
                    int cy = ty + sy * 6;
                    g.fill(Math.min(cx, cx - sx * 2), cy, Math.max(cx, cx - sx * 2) + 1, cy + 1, 0xFFFFE6A5);
                    g.fill(cx, Math.min(cy, cy - sy * 2), cx + 1, Math.max(cy, cy - sy * 2) + 1, 0xFFFFE6A5);
                }
            }
        }
        if (CrystalHollowsMinimapLayout.contains(playerX, playerZ)) {
            g.pose().pushMatrix();
            // The pivot is the player's marker centre. Yaw is offset by 180 degrees because the
            // arrow is built pointing to negative Y, and map Z grows downward.
            g.pose().translate(x + layout.markerCenter(playerX), y + layout.markerCenter(playerZ));
            g.pose().rotate((float) Math.toRadians(playerYaw + 180.0F));
            // The arrow's pixel columns run from -h to h inclusive, so shifting by half a pixel
            // centres that column span on the pivot.
            g.pose().translate(-0.5F, -0.5F);
            arrow(g);
            g.pose().popMatrix();
        }
        g.disableScissor();
        // The footer appears only when there is a target and the layout reserved space for it.
        if (customTarget != null && layout.navigation()) {
            String structureName = Component.translatable("waypointer.crystal.structure."
                    + customTarget.structure().id()).getString();
            g.fill(x, y + mapSize + 1, x + mapSize, y + mapSize + 2, 0xFF2B3B42);
            String distance = Math.round(Math.hypot(customTarget.y() - playerY,
                    Math.hypot(customTarget.x() - playerX, customTarget.z() - playerZ))) + "m";
            // The name is clipped so the distance text and a 7-pixel gap still fit on the same
            // row.
            String clipped = font.plainSubstrByWidth(structureName,
                    mapSize - (font.width(distance) + 7));
            // Both footer texts are centred vertically between the divider row and the frame's
            // last inner row.
            int bottom = layout.y() + layout.height() - 1;
            int contentTop = y + mapSize + 2;
            drawText(g, clipped, x, Math.round(contentTop + (bottom - contentTop - inkHeight(clipped)) / 2.0F), 0xFFFFE6A5);
            drawText(g, distance, x + mapSize - inkWidth(distance),
                    Math.round(contentTop + (bottom - contentTop - inkHeight(distance)) / 2.0F), 0xFFB0B6BE);
        }
    }

    /**
     * Draws the core as a square with cut corners, a top highlight and a bottom shadow, with
     * rivets on large sizes. Unless the player is on it, a small crystal is drawn in the middle.
     */
    private static void nucleus(GuiGraphicsExtractor g, CrystalHollowsMinimapLayout.Rect rect,
            boolean magma, boolean playerOnCore) {
        int x = rect.x();
        int y = rect.y();
        int size = rect.width();
        int inset = Math.max(2, size / 6);
        for (int row = 0; row < size; row++) {
            // Each row is indented by the inset minus its distance from the nearest top or bottom
            // edge, floored at 0. For size 18 the inset is 3, so rows 0, 1 and 2 are indented by
            // 3, 2 and 1, and the middle rows by 0.
            int ix = Math.max(0, inset - Math.min(row, size - 1 - row));
            g.fill(x + ix, y + row, x + size - ix, y + row + 1, 0xFF536971);
            // The first and last rows are left as border. Interior rows are filled one pixel in
            // from the edge, with a lighter shade above the middle.
            if (row > 0 && row < size - 1) {
                g.fill(x + ix + 1, y + row, x + size - ix - 1, y + row + 1,
                        row < size / 2 ? 0xFF28383E : 0xFF223037);
            }
        }
        g.fill(x + inset, y, x + size - inset, y + 1, 0xFF82979B);
        g.fill(x + inset, y + size - 1, x + size - inset, y + size, 0xFF172329);
        // Bit 0 of i picks the left or right column and bit 1 the top or bottom row, so indices 0
        // to 3 cover all four corners 3 px in. Magma mode uses two shared colours, otherwise each
        // corner gets its own.
        if (size >= 14) {
            int[] rivets = magma ? new int[] {0xFFA77858, 0xFFA77858, 0xFFCB9862, 0xFFCB9862}
                    : new int[] {0xFF89AC8E, 0xFF8CB4BB, 0xFFBBA078, 0xFF929FBF};
            for (int i = 0; i < 4; i++) {
                int rx = x + ((i & 1) == 0 ? 3 : size - 5);
                int ry = y + ((i & 2) == 0 ? 3 : size - 5);
                g.fill(rx, ry, rx + 2, ry + 2, rivets[i]);
            }
        }
        if (playerOnCore) return;

        // The crystal is at most 9 px and at least 4 px smaller than the core, with parity matched
        // to size so it centres evenly. Size 18 gives min(9, 14) = 9, reduced to 8.
        int baseSize = Math.min(9, size - 4);
        if ((baseSize & 1) != (size & 1)) baseSize--;
        int by = y + (size - baseSize) / 2;
        int center = x + size / 2;
        // For even sizes the crystal's light body spans the two middle columns; for odd sizes it
        // spans one.
        int left = center - ((size & 1) == 0 ? 1 : 0);
        for (int row = 0; row < baseSize; row++) {
            // Middle rows widen by one pixel on each side. The dark fill extends one pixel further
            // as an outline, and the rightmost column of each row takes the darker edge colour.
            int outset = row == 0 || row == baseSize - 1 ? 0 : 1;
            g.fill(left - outset - 1, by + row, center + outset + 2, by + row + 1, 0xFF13242B);
            g.fill(left - outset, by + row, center + 1, by + row + 1, row < baseSize / 2
                    ? 0xFFB5EFE5 : 0xFF69BFC5);
            g.fill(center + 1, by + row, center + outset + 1, by + row + 1, 0xFF378FA5);
        }
        g.fill(left, by, center + 1, by + 2, 0xFFE0FAEB);
    }

    private static String abbreviation(CrystalHollowsStructure structure) {
        // A switch expression over the enum with no default must name every constant, so adding a
        // structure without an abbreviation here fails to compile.
        return switch (structure) {
            case JUNGLE_TEMPLE -> "JT";
            case MINES_OF_DIVAN -> "MD";
            case GOBLIN_QUEENS_DEN -> "QD";
            case LOST_PRECURSOR_CITY -> "PC";
            case KHAZAD_DUM -> "B";
            case FAIRY_GROTTO -> "FG";
            case DRAGONS_LAIR -> "DL";
            case CORLEONE -> "C";
            case KING_YOLKAR -> "KY";
            case ODAWA -> "O";
            case KEY_GUARDIAN -> "KG";
            case XALX -> "X";
            case CRYSTAL_NUCLEUS -> "N";
            case WISHING_TARGET -> "?";
        };
    }

    /**
     * Caches translated minimap strings by short key. They are resolved only once per Language
     * instance.
     */
    private static final Map<String, String> TEXT = new HashMap<>();
    private static Language textLanguage;

    private static String text(String key) {
        Language current = Language.getInstance();
        // Compares by reference: when the client installs a different Language object, the cached
        // strings are discarded and translated again.
        if (current != textLanguage) {
            TEXT.clear();
            textLanguage = current;
        }
        return TEXT.computeIfAbsent(key, value -> Component.translatable(
                "waypointer.crystal.minimap." + value).getString());
    }

    // Font width includes one trailing spacing pixel; the ink width leaves it out.
    private static int inkWidth(String text) {
        // Clamped so an empty string measures 0 rather than -1.
        return Math.max(0, Minecraft.getInstance().font.width(text) - 1);
    }

    private static int inkHeight(String text) {
        // Reports 8 px when any character is non-ASCII or one of the descender letters g, j, p, q,
        // y, and 7 px otherwise. Callers use this to centre text vertically.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 127 || "gjpqy".indexOf(c) >= 0) return 8;
        }
        return 7;
    }

    private static void drawText(GuiGraphicsExtractor g, String text, float x, float y, int colour) {
        // Positions the text through the pose, so fractional coordinates work; push and pop keep
        // the shift from leaking into later draws.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.text(Minecraft.getInstance().font, text, 0, 0, colour, false);
        g.pose().popMatrix();
    }

    private static CrystalHollowsMinimapLayout.Rect centered(GuiGraphicsExtractor g, String text,
            float centerX, float centerY, int maxWidth, int colour,
            List<CrystalHollowsMinimapLayout.Rect> occupied,
            CrystalHollowsMinimapLayout.Rect bounds) {
        Font font = Minecraft.getInstance().font;
        // Shrinks text to fit maxWidth but never enlarges it. Width 42 with ink 50 scales to 0.84;
        // ink 70 would be 0.6, below the 0.70 cutoff, so the label is skipped.
        float scale = Math.min(1.0F, (float) maxWidth / Math.max(1, inkWidth(text)));
        if (scale < 0.70F) return new CrystalHollowsMinimapLayout.Rect((int) centerX, (int) centerY, 0, 0);
        float scaledWidth = inkWidth(text) * scale;
        float scaledHeight = inkHeight(text) * scale;
        // Tries the centre first, then 12, 24 and 36 px below and above in turn. The first spot
        // whose padded box stays 2 px inside the bounds vertically and overlaps nothing occupied
        // is drawn. Horizontal bounds are not tested.
        for (int offset : new int[] {0, 12, -12, 24, -24, 36, -36}) {
            int drawnX = Math.round(centerX - scaledWidth / 2.0F);
            int drawnY = Math.round(centerY - scaledHeight / 2.0F) + offset;
            CrystalHollowsMinimapLayout.Rect rect = new CrystalHollowsMinimapLayout.Rect(
                    drawnX - 2, drawnY - 1, (int) Math.ceil(scaledWidth) + 4,
                    (int) Math.ceil(scaledHeight) + 2);
            if (rect.y() >= bounds.y() + 2 && rect.y() + rect.height() <= bounds.y() + bounds.height() - 2
                    && occupied.stream().noneMatch(rect::overlaps)) {
                g.pose().pushMatrix();
                g.pose().translate(drawnX, drawnY);
                g.pose().scale(scale, scale);
                g.text(font, text, 0, 0, colour, false);
                g.pose().popMatrix();
                return rect;
            }
        }
        // When no spot fits, a zero-size rectangle at the centre is returned, so callers can add
        // it to occupied without effect.
        return new CrystalHollowsMinimapLayout.Rect((int) centerX, (int) centerY, 0, 0);
    }

    private static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        // A filled rectangle with stepped corners. Inner columns span the full height, columns 1
        // and w-2 lose one pixel at each end, and the outermost columns lose two.
        g.fill(x + 2, y, x + w - 2, y + h, argb);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, argb);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, argb);
        g.fill(x, y + 2, x + 1, y + h - 2, argb);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, argb);
    }

    private static void region(GuiGraphicsExtractor g, int x, int y, int w, int h,
            int top, int bottom) {
        g.fillGradient(x, y, x + w, y + h, top, bottom);
    }

    /**
     * Interpolates each RGB channel linearly and forces the result opaque, ignoring input alpha.
     * Channel 0x40 toward 0xF2 at 0.30 gives 64 + 178 * 0.3 = 117.4, rounded to 117.
     */
    private static int mix(int from, int to, double ratio) {
        int out = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            out |= (int) Math.round(a + (b - a) * ratio) << shift;
        }
        return out;
    }

    private static void gem(GuiGraphicsExtractor g, int x, int y, int colour) {
        // The solid diamond gets a lighter streak on the column left of centre, from two rows
        // above down to the centre row. A darker streak fills the two rows below centre.
        diamond(g, x, y, 3, colour, true);
        g.fill(x - 1, y - 2, x, y + 1, mix(colour, 0xFFFFFFFF, 0.50));
        g.fill(x, y + 1, x + 1, y + 3, mix(colour, 0xFF111B22, 0.35));
    }

    private static void diamond(GuiGraphicsExtractor g, int x, int y, int radius, int colour,
            boolean solid) {
        // Rows are bounded by Manhattan distance; radius 3 gives seven rows of width 1, 3, 5, 7,
        // 5, 3, 1. The hollow form draws only the two end pixels of each row.
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = radius - Math.abs(dy);
            if (solid) {
                g.fill(x - dx, y + dy, x + dx + 1, y + dy + 1, colour);
            } else {
                g.fill(x - dx, y + dy, x - dx + 1, y + dy + 1, colour);
                g.fill(x + dx, y + dy, x + dx + 1, y + dy + 1, colour);
            }
        }
    }

    private static void arrow(GuiGraphicsExtractor g) {
        // The tip is at y = -5 and the arrow widens by one pixel per side every two rows. This
        // pass draws each row two pixels tall and one pixel wider on each side, leaving a dark
        // outline around the fill.
        for (int row = 0; row < 7; row++) {
            int halfWidth = row / 2;
            g.fill(-halfWidth - 1, row - 5, halfWidth + 2, row - 3, 0xFF101820);
        }
        for (int row = 0; row < 7; row++) {
            int halfWidth = row / 2;
            if (row < 5) {
                g.fill(-halfWidth, row - 5, halfWidth + 1, row - 4, 0xFFF1F8FA);
            } else {
                // The last two rows skip column 0, leaving a notch in the tail.
                g.fill(-halfWidth, row - 5, 0, row - 4, 0xFFF1F8FA);
                g.fill(1, row - 5, halfWidth + 1, row - 4, 0xFFF1F8FA);
            }
        }
    }

    private static void line(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int colour) {
        // Steps along the longer axis and plots every third pixel, starting at the start point.
        // The end pixel is plotted only when steps is a multiple of 3; equal endpoints give a
        // single pixel.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i += 3) {
            double ratio = steps == 0 ? 0 : i / (double) steps;
            int x = (int) Math.round(x0 + (x1 - x0) * ratio);
            int y = (int) Math.round(y0 + (y1 - y0) * ratio);
            g.fill(x, y, x + 1, y + 1, colour);
        }
    }

}
