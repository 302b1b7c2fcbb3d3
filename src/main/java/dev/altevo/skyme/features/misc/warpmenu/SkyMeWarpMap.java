package dev.altevo.skyme.features.misc.warpmenu;

import com.mojang.blaze3d.platform.Window;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.score.DungeonsMayor;
import dev.altevo.skyme.features.itemlist.npc.ItemListNpcs;
import dev.altevo.skyme.ui.SkyMeUi;

import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The /warp menu drawn as an island map over a dark gradient. Islands are drawn from
 * SkyMe's own art ({@link WarpMapData}); the island under the mouse rises and glows, and a
 * card beside it lists its warps. Clicking a row, or an island itself, closes the menu and
 * sends the warp command. The server menu's items are only read, to learn which islands and
 * warps are locked.
 */
public final class SkyMeWarpMap {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final Identifier BACKGROUND = SkyMe.id("textures/gui/warpmap/background.png");
    private static final Identifier CLOUDS = SkyMe.id("textures/gui/warpmap/clouds.png");
    private static final Identifier LOCK = SkyMe.id("textures/gui/warpmap/lock.png");
    // Hypixel's clock, for the December check on Jerry's Workshop
    private static final ZoneId HYPIXEL_ZONE = ZoneId.of("America/New_York");
    private static final long SKYBLOCK_EPOCH = 1560275700000L;
    /**
     * One SkyBlock year is 124 hours, so a month is 124 * 3,600,000 / 12 = 37,200,000 ms, or 10 h
     * 20 min.
     */
    private static final long SKYBLOCK_MONTH_MS = 124L * 60 * 60 * 1000 / 12; // 1 SkyBlock year = 124 hours
    private static final int LATE_WINTER = 11; // last month of the SkyBlock year

    private static final int HOVER_ANIMATION_MS = 160; // time for the active island to rise
    private static final int CLOUD_MS_PER_PIXEL = 220;

    private static final int HEADER = 13; // gui px of header above the map
    private static final int ROW_HEIGHT = 11;

    private double scale = 1;
    private int originX, originY; // top-left of the map blit, in window px
    private int mapWidth, mapHeight;
    private double guiScale = 1;

    private Map<String, WarpMapData.MenuState> menu = Map.of();

    private WarpMapData.@Nullable Placement hovered;
    private WarpMapData.@Nullable Placement active; // the island whose card is shown
    private long activeSince;

    private int cardX, cardY, cardWidth, cardHeight;
    private boolean cardShown;
    private final List<Row> rows = new ArrayList<>();
    private @Nullable Row hoveredRow;
    private int toggleX, toggleY, toggleWidth, toggleHeight; // gui px, the header switch

    /** When set, receives the warp command instead of it being sent to the server. This is
     * static process-wide state, so a test that sets it should clear it again. */
    public static @Nullable Consumer<String> commandSinkForTesting = null;

    /** One warp listed in the card: positions are gui px, valid after a frame's render. */
    private record Row(WarpMapData.Warp warp, int x, int y, int width, boolean locked) {
        boolean contains(double mouseX, double mouseY) {
            // The ranges are half-open. The vertical band runs from y - 1 up to y + ROW_HEIGHT -
            // 1, one px above the text baseline row.
            return mouseX >= x && mouseX < x + width
                && mouseY >= y - 1 && mouseY < y + ROW_HEIGHT - 1;
        }
    }

    /** Whether this frame should use the map instead of the vanilla/custom-menu UI. */
    public static boolean wanted() {
        return SkyMeConfigManager.get().misc.menus.skymeWarpMap;
    }

    public void render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Window window = MC.getWindow();
        Font font = MC.font;
        layout(window);
        this.menu = WarpMapData.readMenu(menuItems(screen));
        List<WarpMapData.Placement> placements = WarpMapData.placements();

        graphics.nextStratum();
        graphics.fillGradient(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xE80C0E12, 0xF8080A0D);

        updateHover(mouseX, mouseY);

        // everything below is drawn in window px and brought back to gui px at the end
        var pose = graphics.pose();
        pose.pushMatrix();
        // From here on, coordinates are window px. This lets the map land on whole screen pixels
        // instead of being rounded to gui px.
        pose.scale((float) (1 / guiScale));
        // One gui pixel expressed in window px, never less than 1. It sizes the frame, and the
        // shadow is offset by three of them.
        int pad = Math.max(1, (int) Math.round(guiScale));
        int originX = this.originX, originY = this.originY;
        int right = this.originX + (int) Math.round(mapWidth * scale);
        int bottom = this.originY + (int) Math.round(mapHeight * scale);
        graphics.fill(originX - pad + 3 * pad, originY - pad + 3 * pad,
            right + pad + 3 * pad, bottom + pad + 3 * pad, SkyMeUi.SHADOW);
        graphics.fill(originX - pad, originY - pad, right + pad, bottom + pad, SkyMeUi.PANEL);
        pose.pushMatrix();
        pose.translate(originX, originY);
        pose.scale((float) scale);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND,
            0, 0, 0, 0, mapWidth, mapHeight, mapWidth, mapHeight);
        // The cloud offset, in map px, moves one pixel every 220 ms and wraps at mapWidth. It is
        // always in [0, mapWidth), and mapWidth must be positive for the %.
        int cloudAt = (int) ((System.currentTimeMillis() / CLOUD_MS_PER_PIXEL) % mapWidth);
        // The texture is drawn from u = cloudAt at x = 0, and the part it leaves bare on the right
        // is filled from u = 0. Together the two strips scroll seamlessly.
        graphics.blit(RenderPipelines.GUI_TEXTURED, CLOUDS,
            0, 0, cloudAt, 0, mapWidth - cloudAt, mapHeight, mapWidth, mapHeight);
        // At offset 0 the first strip already covers the full width, so the second would be empty.
        if (cloudAt > 0) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, CLOUDS,
                mapWidth - cloudAt, 0, 0, 0, cloudAt, mapHeight, mapWidth, mapHeight);
        }

        // the island the pending warp is heading to is drawn glowing
        String pending = ItemListNpcs.pendingWarp();
        WarpMapData.Island target = pending == null ? null : WarpMapData.byCommand(pending);
        for (var placement : placements) {
            // The active island is skipped here and drawn last, so it sits on top of its
            // neighbours.
            if (placement != this.active) {
                drawIsland(graphics, placement, 0, placement.island() == target);
            }
        }
        if (this.active != null) {
            float t = Mth.clamp((System.currentTimeMillis() - this.activeSince)
                / (float) HOVER_ANIMATION_MS, 0, 1);
            // Over the 160 ms after becoming active, the lift steps 0 → 1 → 2 map px: round(t*2)
            // is 0 below t = 0.25, 1 up to 0.75, and 2 after that.
            drawIsland(graphics, this.active, Math.round(t * 2), true);
        }
        pose.popMatrix();
        graphics.fill(originX, originY - pad, right, originY, SkyMeUi.ACCENT);
        pose.popMatrix();

        // header: window px to gui px for text
        int left = (int) Math.floor(originX / guiScale);
        int rightGui = (int) Math.ceil(right / guiScale);
        int headerY = (int) Math.floor(originY / guiScale) - HEADER + 1;
        MutableComponent heading = Component.translatable("skyme.misc.menus.warpMap.title");
        graphics.text(font, heading, left + 1, headerY + 2, 0xFFF0F4FA, true);
        int headingRight = drawToggle(graphics, font, rightGui, headerY, mouseX, mouseY);
        MutableComponent hint = Component.translatable("skyme.misc.menus.warpMap.hint");
        int hintX = left + font.width(heading) + 9;
        // The hint is drawn only if it ends at least 6 gui px before the switch. Otherwise it is
        // dropped entirely rather than clipped.
        if (hintX + font.width(hint) < headingRight - 6) {
            graphics.text(font, hint, hintX, headerY + 2, 0xFFA6AFBC, false);
        }

        // the card is drawn above the map
        graphics.nextStratum();
        drawCard(graphics, font, mouseX, mouseY);
    }

    /** Recompute the map area from the current window size. */
    private void layout(Window window) {
        this.mapWidth = WarpMapData.mapWidth();
        this.mapHeight = WarpMapData.mapHeight();
        this.guiScale = window.getGuiScale();
        int width = window.getWidth(), height = window.getHeight();
        double header = HEADER * guiScale;
        double gap = 4 * guiScale;
        // The largest scale that fits the map beside a 4-gui-px gap on each side, and below the
        // header plus 6 gui px. For example, with a 1920x1080 window, gui scale 2 and a 480x270
        // map: min((1920-16)/480, (1080-26-12)/270) = min(3.97, 3.86) = 3.86, which becomes a
        // scale of 3.
        double fit = Math.min((width - 2 * gap) / mapWidth, (height - header - 6 * guiScale) / mapHeight);
        // whole numbers while the map fits get crisp pixels;
        // only small windows scale down to fractions
        this.scale = fit >= 1 ? Math.floor(fit) : Math.max(0.25, fit);
        int drawnWidth = (int) Math.round(mapWidth * scale);
        int drawnHeight = (int) Math.round(mapHeight * scale);
        this.originX = (width - drawnWidth) / 2;
        // Centered in the area below the header, not in the whole window, so the header always has
        // its HEADER gui px above the map.
        this.originY = (int) Math.round((height - drawnHeight - header) / 2 + header);
    }

    /** The client's view of the server menu: the items of every slot outside the player's inventory. */
    private static List<ItemStack> menuItems(Screen screen) {
        List<ItemStack> items = new ArrayList<>();
        // Without a container screen or a player the list is empty. Every island then counts as
        // unlocked, except Jerry's Workshop out of season.
        if (screen instanceof AbstractContainerScreen<?> container && MC.player != null) {
            for (Slot slot : container.getMenu().slots) {
                // Only slots of the server menu are read; the player's own inventory slots are
                // left out.
                if (slot.container != MC.player.getInventory()) {
                    items.add(slot.getItem());
                }
            }
        }
        return items;
    }

    /** Gui px to map-local coordinates. */
    private double toMapX(double mouseX) {
        // This is the inverse of the map blit transform: gui px to window px, then the origin and
        // scale are removed.
        return (mouseX * guiScale - originX) / scale;
    }

    private double toMapY(double mouseY) {
        return (mouseY * guiScale - originY) / scale;
    }

    /** The island whose art is opaque under the point (gui px), topmost first. */
    private WarpMapData.@Nullable Placement islandAt(double mouseX, double mouseY) {
        double x = toMapX(mouseX), y = toMapY(mouseY);
        List<WarpMapData.Placement> placements = WarpMapData.placements();
        // the active island is drawn lifted and on top, so it wins
        if (this.active != null && this.active.opaqueAt(x, y + 2)) {
            return this.active;
        }
        // drawn bottom-up, so check top-down
        for (int i = placements.size() - 1; i >= 0; i--) {
            var placement = placements.get(i);
            if (placement.opaqueAt(x, y)) {
                return placement;
            }
        }
        return null;
    }

    private void updateHover(int mouseX, int mouseY) {
        this.hovered = islandAt(mouseX, mouseY);
        // the card and the span between it and its island keep the active island
        boolean mouseOnCard = this.cardShown
            && mouseX >= this.cardX && mouseX < this.cardX + this.cardWidth
            && mouseY >= this.cardY && mouseY < this.cardY + this.cardHeight;
        // Priority order: the mouse on the card keeps the current island, then an island under the
        // mouse, then the span between island and card, otherwise nothing.
        WarpMapData.Placement next = mouseOnCard ? this.active
            : this.hovered != null ? this.hovered
            : this.active != null && betweenIslandAndCard(mouseX, mouseY) ? this.active : null;
        // The timestamp resets only when the active island changes, which restarts the rise
        // animation. It does not reset on every frame.
        if (next != this.active) {
            this.active = next;
            this.activeSince = System.currentTimeMillis();
        }
    }

    /** Whether the point (gui px) lies in the span between the active island and its card,
     * so moving the mouse from one to the other doesn't drop the hover. */
    private boolean betweenIslandAndCard(int mouseX, int mouseY) {
        if (this.active == null || !this.cardShown) {
            return false;
        }
        double islandLeft = (this.originX + this.active.x() * this.scale) / this.guiScale;
        double islandRight = (this.originX + (this.active.x() + this.active.width()) * this.scale) / this.guiScale;
        double islandTop = (this.originY + this.active.y() * this.scale) / this.guiScale;
        double islandBottom = (this.originY + (this.active.y() + this.active.height()) * this.scale) / this.guiScale;
        double left = Math.min(islandLeft, this.cardX);
        double right = Math.max(islandRight, this.cardX + this.cardWidth);
        // Only the vertical overlap of island and card counts. If they don't overlap vertically,
        // top ≥ bottom and no point matches.
        double top = Math.max(islandTop, this.cardY); // the part inside the span between them
        double bottom = Math.min(islandBottom, this.cardY + this.cardHeight);
        return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
    }

    private void drawIsland(GuiGraphicsExtractor graphics, WarpMapData.Placement placement, int lift, boolean selected) {
        boolean locked = isLocked(placement.island());
        int x = placement.x(), y = placement.y() - lift; // lifted up: the island rises out of the map
        int width = placement.width(), height = placement.height();
        // active or warping to: a pulsing glow traces the whole island, grey when locked
        if (selected) {
            // The alpha swings between 0xBE and 0xFF (190..255), with a period of 2π * 220 ≈ 1.38
            // s.
            int alpha = (int) (0xBE + 0x41 * (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 220.0)));
            int color = locked ? 0xFFA6AFBC : 0xFF55CDFC;
            graphics.blit(RenderPipelines.GUI_TEXTURED, placement.glowTexture(), x, y, 0, 0,
                width, height, width, height, SkyMeUi.withAlpha(color, alpha));
        }
        // locked islands use their locked art
        graphics.blit(RenderPipelines.GUI_TEXTURED, locked ? placement.lockedTexture() : placement.texture(),
            x, y, 0, 0, width, height, width, height);
        if (locked) {
            // centered horizontally, a third of the way down the island
            graphics.blit(RenderPipelines.GUI_TEXTURED, LOCK,
                x + width / 2 - 4, y + height / 3, 0, 0, 9, 10, 9, 10);
        }
    }

    /** Whether the island is locked: the server menu's state when it lists the island, otherwise
     * only Jerry's Workshop outside its season. */
    public boolean isLocked(WarpMapData.Island island) {
        // A menu entry for the island always decides. Only Jerry's Workshop falls back to the
        // season check, and every other island without an entry counts as unlocked.
        var state = menu.get(island.id());
        if (state != null) {
            return state.locked();
        }
        return island.id().equals("jerry") && !jerryInSeason();
    }

    static boolean jerryInSeason() {
        // Either rule is enough: the in-game last month of the year, or real-world December on the
        // New York clock.
        return currentSkyblockMonth() == LATE_WINTER || ZonedDateTime.now(HYPIXEL_ZONE).getMonth() == Month.DECEMBER;
    }

    /** The current SkyBlock month (0-11) from the clock. */
    static int currentSkyblockMonth() {
        // Whole months since the epoch, wrapped to 0-11. A clock before the epoch makes the
        // difference negative, and Java's % then gives a negative month, which never equals
        // LATE_WINTER.
        return (int) (((System.currentTimeMillis() - SKYBLOCK_EPOCH) / SKYBLOCK_MONTH_MS) % 12);
    }

    /** Whether the mayor's Chivalrous Carnival perk is active. */
    static boolean carnivalActive() {
        for (String perk : DungeonsMayor.getActivePerks()) {
            if ("Chivalrous Carnival".equalsIgnoreCase(perk)) {
                return true;
            }
        }
        return false;
    }

    /** All warps the card lists for an island: its known warps, plus any warp the server menu
     * lists that SkyMe doesn't know. The carnival warp is hidden unless Chivalrous Carnival is
     * active. */
    private List<Row> rowsOf(WarpMapData.Island island) {
        List<Row> listed = new ArrayList<>();
        var entry = menu.get(island.id());
        boolean groupLocked = isLocked(island);
        List<String> knownCommands = new ArrayList<>();
        for (var warp : island.warps()) {
            if (warp.command().equals("carnival") && !carnivalActive()) {
                continue;
            }
            boolean locked = groupLocked;
            // A warp missing from the entry's map, or mapped to null, keeps the island-wide state.
            if (entry != null && Boolean.TRUE.equals(entry.warpsLocked().get(warp.command()))) {
                locked = true;
            }
            listed.add(new Row(warp, 0, 0, 0, locked));
            knownCommands.add(warp.command());
        }
        if (entry != null) {
            // Warps the menu lists but the island doesn't know are appended after the known ones,
            // in the map's iteration order.
            entry.warpsLocked().forEach((command, locked) -> {
                if (knownCommands.contains(command)) {
                    return;
                }
                // Builds a display name from the command. For example, "dungeon_hub" becomes
                // "Dungeon hub". The command must be non-empty.
                String name = command.substring(0, 1).toUpperCase(Locale.ROOT) + command.substring(1).replace('_', ' ');
                listed.add(new Row(new WarpMapData.Warp(command, name), 0, 0, 0, groupLocked || locked));
            });
        }
        return listed;
    }

    private void drawCard(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY) {
        // The rows and the card state are rebuilt on every frame. With no active island, clicks
        // and hover tests see no card and no rows.
        this.rows.clear();
        this.hoveredRow = null;
        this.cardShown = this.active != null;
        if (this.active == null) {
            return;
        }
        var island = this.active.island();
        boolean locked = isLocked(island);
        List<Row> listed = rowsOf(island);

        MutableComponent header = Component.literal(island.name());
        MutableComponent status = null;
        int statusColor = SkyMeUi.TEXT_MUTED;
        if (locked) {
            // Jerry's Workshop locked without a menu entry is out of season
            boolean seasonal = island.id().equals("jerry") && !this.menu.containsKey("jerry");
            status = Component.translatable(seasonal ? "skyme.misc.menus.warpMap.season" : "skyme.misc.menus.warpMap.locked");
            statusColor = seasonal ? SkyMeUi.WARN : SkyMeUi.BAD;
        }

        int width = font.width(header) + 12;
        if (status != null) {
            width = Math.max(width, font.width(status) + 12);
        }
        for (var row : listed) {
            // The name and the right-aligned command share a line. The 26 px covers 6 px of inset
            // on each side plus the gap between them.
            width = Math.max(width, font.width(row.warp().name()) + font.width("/warp " + row.warp().command()) + 26);
        }
        // For example, with a 9 px line height, no status and 3 rows: 4 + 9 + 3 + 33 + 5 = 54 gui
        // px.
        int height = 4 + font.lineHeight + 3
            + (status != null ? font.lineHeight + 3 : 0)
            + ROW_HEIGHT * listed.size() + 5;

        // beside the island it points at; flip sides and clamp to stay on the window
        double wingLeft = (this.originX + this.active.x() * this.scale) / this.guiScale;
        double wingRight = (this.originX + (this.active.x() + this.active.width()) * this.scale) / this.guiScale;
        // The card's top lines up with a point 4 map px below the island's top.
        double wingY = (this.originY + (this.active.y() + 4) * this.scale) / this.guiScale;
        int gap = 2;
        int rightX = (int) Math.round(wingRight) + gap;
        int leftX = (int) Math.round(wingLeft) - gap - width;
        boolean rightFits = rightX + width <= graphics.guiWidth() - 4;
        boolean leftFits = leftX >= 4;
        double roomRight = graphics.guiWidth() - wingRight;
        // The right side is preferred when it fits and either the left doesn't fit or the right
        // has at least as much room. If neither side fits, the card goes right and is then
        // clamped.
        int x = rightFits && (!leftFits || roomRight >= wingLeft) ? rightX
            : leftFits ? leftX : rightX;
        // The Math.max keeps the clamp range valid when the card is wider than the window. The
        // card is then pinned 4 px from the left edge.
        x = Mth.clamp(x, 4, Math.max(4, graphics.guiWidth() - width - 4));
        int y = Mth.clamp((int) Math.round(wingY), 4, Math.max(4, graphics.guiHeight() - height - 4));
        this.cardX = x;
        this.cardY = y;
        this.cardWidth = width;
        this.cardHeight = height;

        SkyMeUi.panel(graphics, x, y, width, height, SkyMeUi.PANEL, locked ? SkyMeUi.OUTLINE : SkyMeUi.ACCENT);
        SkyMeUi.accentLine(graphics, x + 3, y + 4 + font.lineHeight + 3, width - 6);
        graphics.text(font, header, x + 6, y + 4, locked ? SkyMeUi.TEXT_MUTED : SkyMeUi.TEXT, false);
        // The first row starts 4 px below the accent line, which sits 3 px under the header text.
        int rowY = y + 4 + font.lineHeight + 7;
        if (status != null) {
            graphics.text(font, status, x + 6, rowY, statusColor, false);
            rowY += font.lineHeight + 3;
        }
        // while the island itself is hovered, the first row (what clicking the island warps to)
        // is highlighted
        boolean defaultRowHovered = this.hovered == this.active;
        for (int i = 0; i < listed.size(); i++) {
            var row = listed.get(i);
            // Rows are stored with gui positions. Clicks and the test helpers read them until the
            // next frame rebuilds them.
            var drawn = new Row(row.warp(), x + 2, rowY, width - 4, row.locked());
            this.rows.add(drawn);
            boolean hot = drawn.contains(mouseX, mouseY);
            if (hot) {
                this.hoveredRow = drawn;
            }
            // Clicking the island sends the first row, so that row is highlighted whenever the
            // island itself is hovered.
            boolean preselect = i == 0 && defaultRowHovered;
            if (hot || preselect) {
                SkyMeUi.roundedFill(graphics, drawn.x(), rowY - 2, drawn.width(), ROW_HEIGHT, SkyMeUi.HOVER);
                graphics.fill(drawn.x(), rowY - 1, drawn.x() + 1,
                    rowY + ROW_HEIGHT - 3, hot ? SkyMeUi.ACCENT_WARM : SkyMeUi.ACCENT);
            }
            graphics.text(font, drawn.warp().name(), x + 6, rowY,
                drawn.locked() ? SkyMeUi.TEXT_MUTED
                    : hot ? SkyMeUi.ACCENT_WARM
                    : preselect ? SkyMeUi.ACCENT : SkyMeUi.TEXT, false);
            String command = "/warp " + drawn.warp().command();
            graphics.text(font, command, x + width - 6 - font.width(command), rowY,
                drawn.locked() ? SkyMeUi.withAlpha(SkyMeUi.BAD, 0xC0) : SkyMeUi.TEXT_MUTED, false);
            rowY += ROW_HEIGHT;
        }
    }

    /** The header switch that turns the map off, drawn with its knob in the on position. Returns its left edge for the hint flow to steer around. */
    private int drawToggle(GuiGraphicsExtractor graphics, Font font, int rightGui, int headerY, int mouseX, int mouseY) {
        MutableComponent label = Component.translatable("skyme.misc.menus.warpMap.toggle");
        int trackWidth = 13, trackHeight = 7;
        int width = font.width(label) + trackWidth + 12;
        int height = trackHeight + 4;
        this.toggleX = rightGui - width;
        this.toggleY = headerY;
        this.toggleWidth = width;
        this.toggleHeight = height;
        boolean hot = mouseX >= this.toggleX && mouseX < this.toggleX + width
            && mouseY >= this.toggleY && mouseY < this.toggleY + height;
        SkyMeUi.control(graphics, this.toggleX, this.toggleY, width, height, hot, true);
        graphics.text(font, label, this.toggleX + 4, this.toggleY + 2,
            hot ? SkyMeUi.ACCENT_WARM : SkyMeUi.TEXT, false);

        // the track, with the knob at its right end
        int trackX = this.toggleX + width - trackWidth - 4, trackY = this.toggleY + 2;
        SkyMeUi.roundedFill(graphics, trackX, trackY, trackWidth, trackHeight, SkyMeUi.withAlpha(SkyMeUi.GOOD, 0xC0));
        int knobSize = trackHeight - 2;
        // The knob starts at trackX + 7 and is 5 px wide, which leaves 1 px of track showing past
        // it on the right.
        SkyMeUi.roundedFill(graphics, trackX + trackWidth - trackHeight + 1, trackY + 1, knobSize, knobSize, SkyMeUi.HIGHLIGHT);
        return this.toggleX;
    }

    // left clicks only: the switch turns the map off, a card row warps to that row, the rest
    // of the card swallows the click, and an island warps to its first row
    public void mouseClicked(MouseButtonEvent event) {
        if (event.button() != 0) {
            return;
        }
        double mouseX = event.x(), mouseY = event.y();
        // The switch bounds are the ones stored by the last drawToggle call.
        if (mouseX >= this.toggleX && mouseX < this.toggleX + this.toggleWidth
            && mouseY >= this.toggleY && mouseY < this.toggleY + this.toggleHeight) {
            // Saved at once, so wanted() turns false on the next frame.
            SkyMeConfigManager.get().misc.menus.skymeWarpMap = false;
            SkyMeConfigManager.save();
            return;
        }
        // These rows come from the last rendered frame, and locked rows are sent like any other.
        for (var row : this.rows) {
            if (row.contains(mouseX, mouseY)) {
                warp(row.warp().command());
                return;
            }
        }
        // inside the card but not on a row: swallow the click so it can't warp to whatever sits
        // under the card
        if (this.cardShown && mouseX >= this.cardX && mouseX < this.cardX + this.cardWidth
            && mouseY >= this.cardY && mouseY < this.cardY + this.cardHeight) {
            return;
        }
        // clicking the island warps to its default: the first row, which the card lists first
        var hit = islandAt(mouseX, mouseY);
        if (hit != null) {
            // Uses the same row list as the card, so the carnival rule and the ordering match what
            // the card shows.
            var rows = rowsOf(hit.island());
            if (!rows.isEmpty()) {
                warp(rows.getFirst().warp().command());
            }
        }
    }

    /** Remember the chosen warp, close the menu and send the warp command. */
    private static void warp(String command) {
        ItemListNpcs.warpChosen(command);
        // The screen closes and the warp is remembered even when there is no player to send the
        // command.
        MC.gui.setScreen(null);
        if (MC.player != null) {
            String line = "/warp " + command;
            if (commandSinkForTesting != null) {
                commandSinkForTesting.accept(line);
            } else {
                // sendCommand takes the command without its leading slash.
                MC.player.connection.sendCommand(line.substring(1));
            }
        }
    }

    /**
     * Test helper: window pixels at an interior pixel of an island's art, the one nearest a point
     * centered horizontally and 40% down its box. Found from the art, never hardcoded, so the
     * returned point is a pixel that answers {@link #islandAt}.
     */
    public double[] islandWindowPoint(String id) {
        for (var placement : WarpMapData.placements()) {
            if (!placement.island().id().equals(id)) {
                continue;
            }
            double targetX = placement.x() + placement.width() / 2.0;
            double targetY = placement.y() + placement.height() * 0.4;
            double best = Double.MAX_VALUE;
            double[] point = null;
            for (int py = 0; py < placement.height(); py++) {
                for (int px = 0; px < placement.width(); px++) {
                    double sampleX = placement.x() + px + 0.5;
                    double sampleY = placement.y() + py + 0.5;
                    // interior only: the neighbours and the pixel three below must be opaque too
                    if (!placement.opaqueAt(sampleX, sampleY) || !placement.opaqueAt(sampleX - 1, sampleY)
                        || !placement.opaqueAt(sampleX + 1, sampleY) || !placement.opaqueAt(sampleX, sampleY - 1)
                        || !placement.opaqueAt(sampleX, sampleY + 3)) {
                        continue;
                    }
                    double distance = (sampleX - targetX) * (sampleX - targetX)
                        + (sampleY - targetY) * (sampleY - targetY);
                    if (distance < best) {
                        best = distance;
                        // Converted to window px, the same space that mouse events arrive in
                        // before the gui scale.
                        point = new double[]{originX + sampleX * scale, originY + sampleY * scale};
                    }
                }
            }
            // When no interior pixel is found, the search goes on to any other placement with the
            // same id before giving up.
            if (point != null) {
                return point;
            }
        }
        throw new IllegalArgumentException("No island " + id);
    }

    /** Window pixels on the currently drawn card's row for {@code command}. */
    public double[] rowWindowPoint(String command) {
        for (Row row : rows) {
            if (row.warp().command().equals(command)) {
                // Horizontally centered in the row, 3 gui px below its top, scaled to window px.
                return new double[]{(row.x() + row.width() / 2.0) * guiScale, (row.y() + 3) * guiScale};
            }
        }
        throw new IllegalArgumentException("No card row for /warp " + command);
    }

    /** Window pixels at the center of the drawn switch. */
    public double[] toggleWindowPoint() {
        return new double[]{(this.toggleX + this.toggleWidth / 2.0) * guiScale, (this.toggleY + this.toggleHeight / 2.0) * guiScale};
    }

    // small readback getters, used by screen-driving tests to assert intent
    public @Nullable String activeIslandId() {
        return this.active == null ? null : this.active.island().id();
    }

    public boolean isLocked(String islandId) {
        var island = WarpMapData.byId(islandId);
        return island != null && isLocked(island);
    }

    public double scale() {
        return this.scale;
    }
}
