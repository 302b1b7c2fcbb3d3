/*
 * Shows a player profile's Rift progress as one profile-viewer page with four sub-pages: an
 * overview card grid, a timecharm list, two find panels for soul pieces and eyes, and zone and
 * quest lists. The constructor parses the profile into RiftData once and precomputes the overview
 * cards. Each render call redraws the selected sub-page inside its own scroll viewport, records
 * the drawn height for the next frame's scroll limits, and rebuilds the list of click targets and
 * the hovered tooltip. Mouse and key handlers then act on the layout left by the most recent
 * render. When parsing fails or the profile has no Rift data, every page shows a single notice
 * instead.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.rift;

import dev.altevo.skyme.features.misc.profileviewer.inventory.Pet;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.ui.SkyMeUi;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * The Rift tab: owns its sub-tabs (Overview / Timecharms / Montezuma & Porhtal's eyes / Zones &
 * quests) and one {@link RiftScroll} per subpage. Overview links into the other subpages by
 * clicking a card.
 */
public class RiftTab implements PvModernPage {

    /**
     * Sub-tab indices, in the same order as the entries built in subTabs(). Tile targets 1, 2 and
     * 3 refer to these values.
     */
    private static final int OVERVIEW = 0;
    private static final int TIMECHARMS = 1;
    private static final int SOULS = 2;
    private static final int ZONES = 3;

    /**
     * Layout sizes in pixels: gap between cards, height of a page header, height of an overview
     * card, height of a find, boundary or quest row, and height of a timecharm row.
     */
    private static final int GAP = 3;
    private static final int HEADER = 12;
    private static final int TILE_H = 30;
    private static final int ROW = 11;
    private static final int CHARM_ROW = 22;

    /**
     * ARGB colours for row hover, dividers, icon plates, found and missing marks, and the motes
     * and enigma accents.
     */
    private static final int ROW_HOVER = 0xFF222833;
    private static final int DIVIDER = 0xFF14181E;
    private static final int ICON_PLATE = 0xFF465064;
    private static final int ICON_PLATE_EDGE = 0xFF5A667D;
    private static final int FOUND = 0xFF55FF55;
    private static final int MISSING = 0xFFFF5555;
    private static final int MOTES = 0xFFFF77FF;
    private static final int ENIGMA = 0xFFD27BFF;

    /**
     * English month names keep dates the same whatever the JVM locale. The time zone is applied
     * separately in date() and dateTime().
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter DATE_TIME =
        DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm", Locale.ENGLISH);

    /** Icons used in more than one place. */
    private static final RiftData.Icon PRISM = new RiftData.Icon("RIFT_PRISM", Items.AMETHYST_SHARD);
    /**
     * The ";3" suffix is kept as part of the repo id that RiftAssets resolves.
     */
    private static final RiftData.Icon MONTEZUMA =
        new RiftData.Icon("FRACTURED_MONTEZUMA_SOUL;3", Items.BONE);
    private static final RiftData.Icon PORHTAL = new RiftData.Icon("PORHTAL_RIFT_NPC", Items.ENDER_EYE);
    private static final RiftData.Icon CHARM = new RiftData.Icon("RIFT_TROPHY_WYLDLY_SUPREME", Items.CLOCK);
    /**
     * A null id means RiftAssets falls back to the vanilla item alone.
     */
    private static final RiftData.Icon MAP = new RiftData.Icon(null, Items.FILLED_MAP);

    /** One Overview gallery card. */
    private record Tile(String name, RiftData.Icon icon, String value, int valueColor, String sub,
        double fill, boolean maxed, List<Component> tooltip, int target) {
    }

    /**
     * A clickable rectangle recorded during render and checked by mouseClicked on the next click.
     */
    private record Hit(int x, int y, int width, int height, Runnable action) {
    }

    /**
     * Null only when RiftData failed to parse. Every path that reads it first checks missing.
     */
    private final @Nullable RiftData data;
    /**
     * The notice text shown in place of the page. Null means data is present and usable.
     */
    private final @Nullable String missing;

    /**
     * Overview cards, built once in the constructor and only when data is usable.
     */
    private final List<Tile> tiles = new ArrayList<>();
    private PvSubTabs subTabs = subTabs();
    /**
     * Last seen asset repo stamp. A change triggers rebuilding the sub-tab icons and the pet in
     * render.
     */
    private long repoStamp = RiftAssets.repoStamp();

    /**
     * One scroll state per sub-page, indexed like the sub-tab indices, so each page keeps its own
     * offset when switching tabs.
     */
    private final RiftScroll[] scrolls = {
        new RiftScroll(), new RiftScroll(), new RiftScroll(), new RiftScroll()
    };
    /**
     * Content height of each page from its last draw. It is fed to the scroll on the next frame
     * and starts at 0 until the page is drawn once.
     */
    private final int[] contentHeights = new int[4];
    /**
     * Cleared at the start of every render and refilled by drawTile. A click therefore only hits
     * cards drawn in the latest frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    /** The reconstructed Montezuma pet, if any. */
    private @Nullable Pet montezuma;
    /** When the attempt that produced {@link #montezuma} started — retried while it is unresolved. */
    private long montezumaTried;

    /**
     * Hover results for the current frame. An item tooltip takes priority over text lines when
     * both are set.
     */
    private @Nullable List<Component> tooltip;
    private @Nullable ItemStack tooltipItem;
    /**
     * Viewport bounds saved by render so mouseClicked can ignore clicks outside the visible
     * content area.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    public RiftTab(PvContext context) {
        RiftData parsed;
        // Any exception while parsing the profile is treated as unreadable data rather than
        // letting the page fail to open.
        try {
            parsed = new RiftData(context.playerProfile());
        } catch (Exception e) {
            parsed = null;
        }
        this.data = parsed;
        // Three outcomes: parse failed, parsed without Rift data, or parsed with data. Only the
        // last leaves missing null.
        this.missing = parsed == null
            ? "Couldn't read the Rift data of this profile"
            : parsed.hasData ? null
            : "No Rift data \u2013 this player hasn't been to the Rift on this profile";
        // The pet, the guide and the tiles are prepared only for usable data. The other cases
        // never render beyond the notice.
        if (parsed != null && missing == null) {
            montezuma = parsed.buildMontezuma();
            // Records the attempt time so refreshMontezuma waits 2 seconds before retrying an
            // unresolved pet.
            montezumaTried = System.currentTimeMillis();
            RiftAssets.loadGuide();
            buildTiles(parsed);
        }
    }

    /**
     * Builds the overview cards in display order. A fill of -1 means a card shows no progress bar.
     * A target of -1 means it is not clickable; any other target is the sub-tab it opens.
     */
    private void buildTiles(RiftData d) {
        tiles.add(new Tile("Motes", new RiftData.Icon("SKYBLOCK_MOTE", Items.DYE.pink()),
            PvKit.compact(d.motes), MOTES, PvKit.compact(d.lifetimeMotes) + " lifetime", -1,
            false, List.of(title("Motes", MOTES),
            pair("Purse ", PvKit.full(d.motes)),
            pair("Lifetime earned ", PvKit.full(d.lifetimeMotes)),
            pair("Mote orbs picked up ", PvKit.full(d.orbs))), -1));

        // A mutable copy so optional lines can be appended after the fixed ones.
        List<Component> visitLines = new ArrayList<>(List.of(
            title("Rift visits", 0xFFFFFFFF),
            pair("Visits ", PvKit.full(d.visits))));
        // Pass usage is listed only when at least one pass was used.
        if (d.passes > 0L) {
            visitLines.add(pair("Rift passes used ", PvKit.full(d.passes)));
        }
        // A zero timestamp means no free entry is recorded, so a dash is shown instead of a date.
        visitLines.add(pair("Last free entry ",
            d.lastFreeEntry > 0L ? dateTime(d.lastFreeEntry) + " (" + ago(d.lastFreeEntry) + ")" : "\u2013"));
        visitLines.add(pair("Rift Prism used ", d.prismConsumed ? "Yes" : "No"));
        tiles.add(new Tile("Visits", PRISM, PvKit.full(d.visits), 0xFFE6EAF0,
            d.lastFreeEntry > 0L ? "Free: " + ago(d.lastFreeEntry) : "No free entry", -1,
            false, visitLines, -1));

        // The displayed level is capped at 5 so values above the top tier still read as 5/5.
        int level = Math.min(d.vampire.level, 5);
        List<Component> vampireLines = new ArrayList<>();
        vampireLines.add(title("Riftstalker Bloodfiend " + level,
            d.vampireMaxed() ? 0xFFFFAA00 : FOUND));
        vampireLines.add(pair("Total XP ", PvKit.full(d.vampireXp)));
        if (d.vampireMaxed()) {
            vampireLines.add(Component.literal("Max level (5)").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            // Shows progress inside the current level, for example "To level 3 " with levelXP and
            // nextLevelXP from the parsed level.
            vampireLines.add(pair("To level " + (level + 1) + " ",
                PvKit.full(d.vampire.levelXP) + " / " + PvKit.full(d.vampire.nextLevelXP)));
        }
        // Exactly five tier kill lines are added, one per index 0 to 4 of vampireKills.
        for (int tier = 0; tier < 5; tier++) {
            vampireLines.add(pair("Tier " + (tier + 1) + " kills ", PvKit.full(d.vampireKills[tier])));
        }
        tiles.add(new Tile("Vampire", new RiftData.Icon("RIFTSTALKER_BLOODFIEND_1_BOSS", Items.REDSTONE),
            level + "/5", d.vampireMaxed() ? 0xFFFFC857 : 0xFFE6EAF0,
            PvKit.compact(d.vampireXp) + " XP", d.vampire.fill, d.vampireMaxed(),
            vampireLines, -1));

        // The enigma total is fixed at 52. Fill is found/52.0, so 26 souls gives a half-full bar,
        // and "Missing" is clamped to 0 if the count exceeds 52.
        tiles.add(new Tile("Enigma", new RiftData.Icon("SKYBLOCK_ENIGMA_SOUL", Items.ENDER_EYE),
            d.enigmaSouls + "/52", d.enigmaSouls >= 52 ? 0xFFFFC857 : ENIGMA,
            d.enigmaCloak ? "Cloak bought" : "No cloak yet", d.enigmaSouls / 52.0,
            d.enigmaSouls >= 52, List.of(title("Enigma Souls", ENIGMA),
            pair("Found ", d.enigmaSouls + " / 52"),
            pair("Missing ", String.valueOf(Math.max(0, 52 - d.enigmaSouls))),
            pair("Enigma Cloak ", d.enigmaCloak ? "Bought" : "Not bought")), -1));

        // The timecharm total comes from the parsed list size. Math.max(1, total) keeps the fill
        // from dividing by zero.
        int charmTotal = d.timecharms.size();
        tiles.add(new Tile("Timecharms", CHARM, d.timecharmsSecured + "/" + charmTotal,
            d.timecharmsSecured >= charmTotal ? 0xFFFFC857 : 0xFFE6EAF0,
            charmTotal - d.timecharmsSecured + " missing",
            d.timecharmsSecured / (double) Math.max(1, charmTotal),
            d.timecharmsSecured >= charmTotal, List.of(title("Timecharms", FOUND),
                pair("Secured ", d.timecharmsSecured + " / " + charmTotal),
                hint("Click for the full list")), 1));

        int montezumaTotal = d.piecesTotal;
        List<Component> montezumaLines = new ArrayList<>(List.of(
            title("Montezuma", 0xFFAA00AA),
            pair("Soul pieces ", d.piecesFound + " / " + montezumaTotal),
            pair("Pet ", d.montezumaUnlocked
                ? "Unlocked" + (d.montezumaTier.isEmpty() ? "" : " \u00b7 " + d.montezumaTier)
                : "Not unlocked")));
        // Unrecognised piece keys are listed in grey after the known counts, followed by one "Not
        // counted" hint.
        unknownLines(montezumaLines, "Unknown piece", d.unknownPieces);
        montezumaLines.add(hint("Click for the pieces"));
        // Target 2 opens the combined Montezuma and eyes page.
        tiles.add(new Tile("Montezuma", MONTEZUMA, d.piecesFound + "/" + montezumaTotal,
            d.piecesFound >= montezumaTotal ? 0xFFFFC857 : 0xFFE6EAF0,
            d.montezumaUnlocked
                ? (d.montezumaTier.isEmpty() ? "Pet unlocked" : d.montezumaTier + " pet")
                : "Pet not unlocked", d.piecesFound / (double) Math.max(1, montezumaTotal),
            d.piecesFound >= montezumaTotal, montezumaLines, 2));

        int eyesTotal = d.eyesTotal;
        List<Component> eyeLines = new ArrayList<>(List.of(
            title("Porhtal's Eyes", 0xFFFF55FF),
            pair("Found ", d.eyesFound + " / " + eyesTotal)));
        unknownLines(eyeLines, "Unknown eye", d.unknownEyes);
        eyeLines.add(hint("Click for the list"));
        tiles.add(new Tile("Porhtal's Eyes", PORHTAL, d.eyesFound + "/" + eyesTotal,
            d.eyesFound >= eyesTotal ? 0xFFFFC857 : 0xFFE6EAF0,
            (eyesTotal - d.eyesFound) + " locked",
            d.eyesFound / (double) Math.max(1, eyesTotal),
            d.eyesFound >= eyesTotal, eyeLines, 2));

        // Five burgers is the full count. For example, 3 eaten shows "2 left to eat" with a 0.6
        // fill.
        tiles.add(new Tile("Burgers", new RiftData.Icon("MCGRUBBER_BURGER", Items.COOKED_BEEF),
            d.burgers + "/5", d.burgers >= 5 ? 0xFFFFC857 : 0xFFE6EAF0,
            d.burgers >= 5 ? "All eaten" : (5 - d.burgers) + " left to eat", d.burgers / 5.0,
            d.burgers >= 5, List.of(title("McGrubber's Burger", 0xFFAA00AA),
            pair("Eaten ", d.burgers + " / 5")), -1));

        // A card with no bar: the duration string is both the value and the first tooltip line,
        // and the raw seconds are listed below it.
        tiles.add(new Tile("\u00c4vae\u00eckx", new RiftData.Icon(null, Items.OAK_STAIRS),
            duration(d.secondsSitting), 0xFFAA55FF, "Sat together", -1, false,
            List.of(title("\u00c4vae\u00eckx", 0xFFAA55FF),
                pair("Time sitting with \u00c4vae\u00eckx ", duration(d.secondsSitting)),
                pair("Seconds ", PvKit.full(d.secondsSitting))), -1));

        List<Component> zoneLines = new ArrayList<>(List.of(
            title("Zone unlocks", 0xFF55FFFF),
            pair("Purchased boundaries ", String.valueOf(d.boundaries.size()))));
        // Counts every quest line across all regions. The same lines are drawn on the Zones page.
        int questSteps = 0;
        for (RiftData.QuestRegion region : d.quests) {
            questSteps += region.lines().size();
        }
        zoneLines.add(pair("Quest steps started ", String.valueOf(questSteps)));
        zoneLines.add(hint("Click for zones and quests"));
        tiles.add(new Tile("Zone unlocks", MAP, String.valueOf(d.boundaries.size()), 0xFFE6EAF0,
            questSteps + " quest steps", -1, false, zoneLines, 3));

        // The tooltip lists every saved counter, or a single grey line when there are none.
        List<Component> rawLines = new ArrayList<>();
        rawLines.add(title("Rift stats", MISSING));
        for (RiftData.Counter counter : d.counters) {
            rawLines.add(pair(counter.label() + " ", PvKit.full(counter.value())));
        }
        if (d.counters.isEmpty()) {
            rawLines.add(Component.literal("No Rift counters saved").withStyle(ChatFormatting.GRAY));
        }
        // The subtitle switches between "None saved", singular "1 counter" and a plural count.
        tiles.add(new Tile("Rift stats", new RiftData.Icon("LEECH_SUPREME_MINIBOSS", Items.IRON_SWORD),
            String.valueOf(d.counters.size()), 0xFFE6EAF0,
            d.counters.isEmpty() ? "None saved"
                : (d.counters.size() == 1 ? "1 counter" : d.counters.size() + " counters"),
            -1, false, rawLines, -1));
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
        int x, int y, int width, int height) {
        // Per-frame state is reset first so hover and click targets never carry over from a frame
        // where something else was under the mouse.
        hits.clear();
        tooltip = null;
        tooltipItem = null;
        RiftData d = data;
        if (missing != null || d == null) {
            drawNotice(graphics, missing == null ? "No Rift data" : missing, x, y, width, height);
            return;
        }
        // Runs before the stamp check, so a pending retry and a repo change can both rebuild the
        // pet in one frame.
        refreshMontezuma(d);

        // Repo data changed: rebuild the sub-tab icons and the pet.
        long stamp = RiftAssets.repoStamp();
        // A new stamp means the asset data changed. The icons cached in the sub-tabs and the pet
        // are rebuilt from it.
        if (stamp != repoStamp) {
            repoStamp = stamp;
            subTabs = subTabs();
            montezuma = d.buildMontezuma();
            montezumaTried = System.currentTimeMillis();
        }

        // The sub-tab strip takes the left 22 pixels. The content starts after a further 4-pixel
        // gap.
        subTabs.render(graphics, x, y, height, mouseX, mouseY);

        // Content sits to the right of the sub-tab strip.
        int contentX = x + 22 + 4;
        int contentWidth = width - 22 - 4;
        int page = subTabs.selected();
        RiftScroll scroll = scrolls[page];
        // update() returns the scroll offset, given the height measured on the previous frame.
        // Subtracting it from y moves the whole page up.
        int scrollY = y - scroll.update(contentX, y, contentWidth, height, contentHeights[page]);
        // Leaves 5 pixels for the scroll bar when the page is taller than the viewport.
        int innerWidth = scroll.scrollable() ? contentWidth - 5 : contentWidth;
        viewX = contentX;
        viewY = y;
        viewWidth = contentWidth;
        viewHeight = height;
        // When the mouse is outside the viewport, the hover position is moved to -1 << 30, far off
        // any drawn row. Clipped content then cannot show hover or tooltips.
        int hoverX = scroll.inView(mouseX, mouseY) ? mouseX : -1 << 30;
        int hoverY = scroll.inView(mouseX, mouseY) ? mouseY : -1 << 30;

        // The scissor clips scrolled content to the viewport rectangle.
        graphics.enableScissor(contentX, y, contentX + contentWidth, y + height);
        // Each page draw returns its total height in pixels. The default branch covers the
        // Overview index.
        int used = switch (page) {
            case TIMECHARMS -> drawTimecharms(graphics, d, hoverX, hoverY, contentX, scrollY, innerWidth);
            case SOULS -> drawSouls(graphics, d, hoverX, hoverY, contentX, scrollY, innerWidth);
            case ZONES -> drawZones(graphics, d, hoverX, hoverY, contentX, scrollY, innerWidth);
            default -> drawOverview(graphics, d, hoverX, hoverY, contentX, scrollY, innerWidth);
        };
        // Stored for the next frame's scroll limit. This is why a page's scroll range lags its
        // content by one frame.
        contentHeights[page] = used;
        graphics.disableScissor();
        // The bar is drawn after the scissor is removed, so it is not clipped with the content.
        scroll.drawBar(graphics);

        // Tooltips are drawn last, with the real mouse position, so they sit above all page
        // content.
        if (tooltipItem != null) {
            PvKit.itemTooltip(graphics, tooltipItem, mouseX, mouseY);
        } else if (tooltip != null) {
            PvKit.tooltip(graphics, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Draws a header line, then the tile grid in row-major order. Returns the height used so the
     * scroll can size itself.
     */
    private int drawOverview(GuiGraphicsExtractor graphics, RiftData d, int mouseX, int mouseY,
        int x, int y, int width) {
        Font font = PvKit.font();
        PvKit.label(graphics, "The Rift", x, y + 2, false);
        // The right-hand summary is trimmed to fit beside the header label, leaving a 10-pixel
        // gap.
        String right = PvKit.fit(PvKit.compact(d.motes) + " motes \u00b7 " + PvKit.full(d.visits) + " visits",
            width - font.width("THE RIFT") - 10);
        graphics.text(font, right, x + width - font.width(right), y + 2,
            SkyMeUi.TEXT_MUTED, false);

        // Three columns from 420 pixels wide, otherwise two. At width 430 each tile is (430 -
        // 2*3)/3 = 141 pixels wide.
        int columns = width >= 420 ? 3 : 2;
        int tileWidth = (width - GAP * (columns - 1)) / columns;
        for (int i = 0; i < tiles.size(); i++) {
            int tileX = x + (i % columns) * (tileWidth + GAP);
            int tileY = y + HEADER + (i / columns) * (TILE_H + GAP);
            drawTile(graphics, tiles.get(i), mouseX, mouseY, tileX, tileY, tileWidth);
        }
        // The row count rounds up. With 11 tiles in 3 columns that is 4 rows, giving 12 + 4*33 - 3
        // = 141; in 2 columns it is 12 + 6*33 - 3 = 207. The trailing gap is removed.
        return HEADER + ((tiles.size() + columns - 1) / columns) * (TILE_H + GAP) - GAP;
    }

    /**
     * Draws one overview card. When hovered, it sets the tooltip and, for linked cards, registers
     * a click that switches sub-tab.
     */
    private void drawTile(GuiGraphicsExtractor graphics, Tile tile, int mouseX, int mouseY,
        int x, int y, int width) {
        Font font = PvKit.font();
        boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, width, TILE_H);
        // The hover highlight is only passed for cards that link somewhere, so plain cards do not
        // look clickable.
        PvKit.card(graphics, x, y, width, TILE_H, hovered && tile.target() >= 0);

        iconWell(graphics, RiftAssets.stack(tile.icon()), x + 4, y + 5);

        int textX = x + 28;
        int right = x + width - 5;
        // The value gets at most half the text width, right-aligned. The name then gets what is
        // left minus 4 pixels.
        String value = PvKit.fit(tile.value(), (right - textX) / 2);
        PvKit.textRight(graphics, value, right, y + 4, tile.valueColor());
        graphics.text(font, PvKit.fit(tile.name(), right - textX - font.width(value) - 4), textX,
            y + 4, 0xFFA3ACB9, false);
        // Cards with a bar put the subtitle higher and a 3-pixel bar under it. Cards without one
        // centre the subtitle lower at y + 17.
        if (tile.fill() >= 0.0) {
            graphics.text(font, PvKit.fit(tile.sub(), right - textX), textX, y + 14,
                0xFFE6EAF0, false);
            PvKit.bar(graphics, textX, y + 24, right - textX, 3, tile.fill(), tile.maxed());
        } else {
            graphics.text(font, PvKit.fit(tile.sub(), right - textX), textX, y + 17,
                0xFFE6EAF0, false);
        }

        if (hovered) {
            tooltip = tile.tooltip();
            if (tile.target() >= 0) {
                // The action reads subTabs at click time, so it uses whichever sub-tab strip is
                // current then.
                hits.add(new Hit(x, y, width, TILE_H, () -> subTabs.select(tile.target())));
            }
        }
    }

    /**
     * Draws a header with a progress bar, then one card holding a 22-pixel row per timecharm.
     * Returns the total height.
     */
    private int drawTimecharms(GuiGraphicsExtractor graphics, RiftData d, int mouseX, int mouseY,
        int x, int y, int width) {
        Font font = PvKit.font();
        PvKit.label(graphics, "Timecharms", x, y + 2, false);
        String right = d.timecharmsSecured + "/" + d.timecharms.size() + " secured";
        graphics.text(font, right, x + width - font.width(right), y + 2,
            SkyMeUi.TEXT_MUTED, false);
        // The bar counts as maxed once secured reaches the list size. Math.max(1, ...) guards the
        // fill for an empty list.
        PvKit.bar(graphics, x, y + HEADER, width, 3,
            d.timecharmsSecured / (double) Math.max(1, d.timecharms.size()),
            d.timecharmsSecured >= d.timecharms.size());

        int cardY = y + HEADER + 7;
        // Rows start 2 pixels into the card. For 8 charms the card is 8*22 + 4 = 180 pixels, and
        // the page returns 12 + 7 + 180 = 199.
        int cardHeight = d.timecharms.size() * CHARM_ROW + 4;
        PvKit.card(graphics, x, cardY, width, cardHeight);
        for (int i = 0; i < d.timecharms.size(); i++) {
            RiftData.Timecharm charm = d.timecharms.get(i);
            int rowY = cardY + 2 + i * CHARM_ROW;
            boolean hovered = PvKit.hovered(mouseX, mouseY, x + 2, rowY, width - 4, CHARM_ROW);
            if (hovered) {
                SkyMeUi.roundedFill(graphics, x + 2, rowY, width - 4, CHARM_ROW, ROW_HOVER);
            }
            // A 1-pixel divider sits above every row except the first.
            if (i > 0) {
                graphics.fill(x + 4, rowY - 1, x + width - 4, rowY, DIVIDER);
            }

            ItemStack stack = RiftAssets.stack(charm.icon());
            iconWell(graphics, stack, x + 4, rowY + 1);
            int textX = x + 28;
            int right2 = x + width - 6;
            String status = charm.secured() ? "\u2714 Obtained" : "\u2716 Missing";
            PvKit.textRight(graphics, status, right2, rowY + 2,
                charm.secured() ? FOUND : MISSING);
            // The charm name gets the width left after the right-aligned status. Unsecured names
            // are greyed instead of using the charm colour.
            PvKit.text(graphics, PvKit.fit(charm.name(), right2 - textX - font.width(status) - 6),
                textX, rowY + 2, charm.secured() ? charm.color() : 0xFFA3ACB9);
            // The visit count is shown only for secured charms with a positive count. An empty
            // label keeps the full width for the date line.
            String visitLabel = charm.secured() && charm.visits() > 0
                ? "visit " + PvKit.full(charm.visits()) : "";
            if (!visitLabel.isEmpty()) {
                graphics.text(font, visitLabel, right2 - font.width(visitLabel), rowY + 12,
                    0xFFA3ACB9, false);
            }
            // Secured charms show a date and age when a timestamp exists, else just "Secured".
            String secured = charm.secured()
                ? (charm.timestamp() > 0L ? date(charm.timestamp()) + " \u00b7 " + ago(charm.timestamp()) : "Secured")
                : "Not secured yet";
            graphics.text(font, PvKit.fit(secured, right2 - textX - font.width(visitLabel) - 6),
                textX, rowY + 12, 0xFFA3ACB9, false);

            if (hovered) {
                tooltip = charmTooltip(charm, stack);
            }
        }
        return HEADER + 7 + cardHeight;
    }

    /**
     * Builds the hover lines for one charm: status, optional secured time and visit count, then up
     * to 12 lore lines from the resolved item, after a blank line.
     */
    private static List<Component> charmTooltip(RiftData.Timecharm charm, ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(title(charm.name(), charm.color()));
        lines.add(pair("Status ", charm.secured() ? "Obtained" : "Not obtained"));
        if (charm.secured() && charm.timestamp() > 0L) {
            lines.add(pair("Secured ", dateTime(charm.timestamp()) + " (" + ago(charm.timestamp()) + ")"));
        }
        if (charm.secured() && charm.visits() > 0) {
            lines.add(pair("Found after ", PvKit.full(charm.visits()) + " Rift visits"));
        }
        // The item's lore is present only when the asset stack carries a LORE component. Otherwise
        // the tooltip ends at the status lines.
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null && !lore.lines().isEmpty()) {
            lines.add(Component.empty());
            lines.addAll(lore.lines().subList(0, Math.min(12, lore.lines().size())));
        }
        return lines;
    }

    /**
     * Lays out the Montezuma and eyes panels side by side when at least 280 pixels wide, else
     * stacked with a gap. Returns the combined height.
     */
    private int drawSouls(GuiGraphicsExtractor graphics, RiftData d, int mouseX, int mouseY,
        int x, int y, int width) {
        boolean split = width >= 280;
        int panelWidth = split ? (width - GAP) / 2 : width;

        // Uses the reconstructed pet's icon when available, otherwise the static Montezuma asset.
        ItemStack montezumaStack = montezuma != null ? montezuma.getIcon() : RiftAssets.stack(MONTEZUMA);
        String montezumaStatus = !d.montezumaUnlocked ? "Pet not unlocked"
            : "Pet" + (d.montezumaTier.isEmpty() ? "" : " \u00b7 " + d.montezumaTier)
                + (montezuma != null ? " \u00b7 Lvl " + montezuma.getLevel() : "");
        List<Component> montezumaTooltip = new ArrayList<>(List.of(
            title("Montezuma", 0xFFAA00AA),
            pair("Pet ", d.montezumaUnlocked ? "Unlocked" : "Not unlocked"),
            pair("Soul pieces ", d.piecesFound + " / " + d.piecesTotal),
            pair("Rift time ", "+" + (10 + 15 * d.piecesFound) + "s"),
            pair("Mana regen ", "+" + (2 * d.piecesFound) + "% (Epic)")));
        unknownLines(montezumaTooltip, "Unknown piece", d.unknownPieces);
        // The resolved pet item is passed as the header hover item, so its own tooltip replaces
        // the text lines once the pet resolves.
        int montezumaHeight = drawFinds(graphics, mouseX, mouseY, x, y, panelWidth, "Montezuma",
            montezumaStack, montezumaStatus,
            d.montezumaUnlocked ? FOUND : 0xFFA3ACB9,
            montezumaTooltip, montezuma != null && montezuma.isResolved() ? montezuma.getIcon() : null, "Soul pieces",
            d.piecesFound, d.piecesTotal, d.pieces,
            unknownTooltip("Soul pieces", d.piecesFound, d.piecesTotal,
                "Unknown piece", d.unknownPieces));

        int rightX = split ? x + panelWidth + GAP : x;
        // When stacked, the eyes panel starts below the Montezuma panel plus one gap.
        int rightY = split ? y : y + montezumaHeight + GAP;
        int eyesFound = d.eyesFound;
        List<Component> eyesTooltip = new ArrayList<>(List.of(
            title("Porhtal's Eyes", 0xFFFF55FF),
            pair("Found ", eyesFound + " / " + d.eyesTotal),
            pair("Locked ", String.valueOf(d.eyesTotal - eyesFound))));
        unknownLines(eyesTooltip, "Unknown eye", d.unknownEyes);
        // The eyes panel has no header item, so its header hover always shows the text lines.
        int eyesHeight = drawFinds(graphics, mouseX, mouseY, rightX, rightY, panelWidth, "Porhtal's Eyes",
            RiftAssets.stack(PORHTAL), eyesFound + "/" + d.eyesTotal + " eyes found",
            eyesFound >= d.eyesTotal ? FOUND : 0xFFA3ACB9, eyesTooltip,
            null, "Eyes", eyesFound, d.eyesTotal, d.eyes,
            unknownTooltip("Eyes", eyesFound, d.eyesTotal, "Unknown eye", d.unknownEyes));

        // Side by side, the taller panel sets the height. Stacked, the heights add with one gap
        // between them.
        return split ? Math.max(montezumaHeight, eyesHeight) : montezumaHeight + GAP + eyesHeight;
    }

    /** One Montezuma/Eyes panel; returns its height. */
    private int drawFinds(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
        int width, String name, ItemStack stack, String subtitle, int subtitleColor,
        List<Component> hero, @Nullable ItemStack heroItem, String barLabel, int found, int total,
        List<RiftData.Find> rows, List<Component> total0) {
        // The header spans the top 26 pixels, the count and bar follow, and rows begin at y + 46.
        // Each area sets its own tooltip on hover. A later area overwrites an earlier one, so the
        // last matching region wins.
        Font font = PvKit.font();
        // For 10 rows the card is 46 + 10*11 + 3 = 159 pixels high. The same value is returned.
        int height = 46 + rows.size() * ROW + 3;
        PvKit.card(graphics, x, y, width, height);

        iconWell(graphics, stack, x + 4, y + 4);
        PvKit.text(graphics, PvKit.fit(name, width - 34), x + 28, y + 5, 0xFFE6EAF0);
        graphics.text(font, PvKit.fit(subtitle, width - 34), x + 28, y + 15, subtitleColor, false);
        // Header hover prefers the item tooltip when an item is given. Only one of the two tooltip
        // fields is set here.
        if (PvKit.hovered(mouseX, mouseY, x, y, width, 26)) {
            if (heroItem != null) {
                tooltipItem = heroItem;
            } else {
                tooltip = hero;
            }
        }

        String count = found + "/" + total;
        graphics.text(font, barLabel, x + 5, y + 29, 0xFFA3ACB9, false);
        PvKit.textRight(graphics, count, x + width - 5, y + 29,
            found >= total ? 0xFFFFC857 : 0xFFE6EAF0);
        PvKit.bar(graphics, x + 5, y + 39, width - 10, 3, found / (double) Math.max(1, total),
            found >= total);
        // Hovering the count and bar strip shows the summary list passed as total0, including any
        // unknown keys.
        if (PvKit.hovered(mouseX, mouseY, x, y + 27, width, 17)) {
            tooltip = total0;
        }

        int rowY = y + 46;
        for (RiftData.Find find : rows) {
            boolean hovered = PvKit.hovered(mouseX, mouseY, x + 2, rowY - 1, width - 4, ROW);
            if (hovered) {
                SkyMeUi.roundedFill(graphics, x + 2, rowY - 1, width - 4, ROW, ROW_HOVER);
            }
            PvKit.text(graphics, find.found() ? "\u2714" : "\u2716", x + 5, rowY + 1,
                find.found() ? FOUND : MISSING);
            int textX = x + 15;
            int right = x + width - 5;
            // The place text is right-aligned and capped at half the row's text width minus 4
            // pixels, never negative. The name gets the remaining width.
            String place = PvKit.fit(find.place(), Math.max(0, (right - textX) / 2 - 4));
            graphics.text(font, place, right - font.width(place), rowY + 1,
                0xFFA3ACB9, false);
            String piece = PvKit.fit(find.name(), right - textX - font.width(place) - 4);
            // Found names use the styled text helper. Missing ones are drawn in plain grey.
            if (find.found()) {
                PvKit.text(graphics, piece, textX, rowY + 1, 0xFFE6EAF0);
            } else {
                graphics.text(font, piece, textX, rowY + 1, 0xFFA3ACB9, false);
            }
            if (hovered) {
                tooltip = findTooltip(find);
            }
            rowY += ROW;
        }
        return height;
    }

    /**
     * Builds a find's tooltip from its status, place and guide hint. The hint is word-wrapped into
     * grey italic lines no wider than 200 pixels.
     */
    private static List<Component> findTooltip(RiftData.Find find) {
        List<Component> lines = new ArrayList<>();
        lines.add(title(find.name(), find.found() ? FOUND : MISSING));
        lines.add(pair("Status ", find.found() ? "Found" : "Missing"));
        if (!find.place().isEmpty()) {
            lines.add(pair("Where ", find.place()));
        }
        String text = RiftAssets.hint(find.guideId());
        if (!text.isEmpty()) {
            StringBuilder line = new StringBuilder();
            for (String word : text.split(" ")) {
                // A line is emitted before adding a word that would exceed 200 pixels. A single
                // word longer than that still gets a line of its own, because the check needs a
                // non-empty line.
                if (!line.isEmpty() && PvKit.font().width(line + " " + word) > 200) {
                    lines.add(Component.literal(line.toString())
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                    line.setLength(0);
                }
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            // Flushes the last partial line. An all-empty hint never enters this block.
            if (!line.isEmpty()) {
                lines.add(Component.literal(line.toString())
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        return lines;
    }

    /**
     * Draws a boundary card in one or two columns, then a quest card grouped by region. Returns
     * both heights plus the gap.
     */
    private int drawZones(GuiGraphicsExtractor graphics, RiftData d, int mouseX, int mouseY,
        int x, int y, int width) {
        Font font = PvKit.font();
        // Two columns from 240 pixels wide. The 10 subtracted is the 5-pixel inset on each side.
        int columns = width >= 240 ? 2 : 1;
        int cellWidth = (width - 10) / columns;

        // Rows start 18 below the card top, under the card title.
        int boundRows = (d.boundaries.size() + columns - 1) / columns;
        // An empty list still reserves one row for the notice. For 5 boundaries in 2 columns, 3
        // rows give 18 + 33 + 3 = 54 pixels.
        int boundHeight = 18 + (d.boundaries.isEmpty() ? 1 : boundRows) * ROW + 3;
        PvKit.card(graphics, x, y, width, boundHeight);
        PvKit.label(graphics, "Zone unlocks", x + 5, y + 5, true);
        String right = d.boundaries.size() + " purchased";
        graphics.text(font, right, x + width - 5 - font.width(right), y + 5,
            0xFFA3ACB9, false);
        if (d.boundaries.isEmpty()) {
            graphics.text(font, PvKit.fit("No boundaries purchased yet", width - 10), x + 5, y + 19,
                0xFFA3ACB9, false);
        }
        for (int i = 0; i < d.boundaries.size(); i++) {
            String boundary = d.boundaries.get(i);
            // Boundaries fill row by row: an even index goes left and an odd index goes right when
            // there are two columns.
            int cellX = x + 5 + (i % columns) * cellWidth;
            int rowY = y + 18 + (i / columns) * ROW;
            boolean hovered = PvKit.hovered(mouseX, mouseY, cellX - 2, rowY - 1, cellWidth, ROW);
            if (hovered) {
                SkyMeUi.roundedFill(graphics, cellX - 2, rowY - 1, cellWidth, ROW, ROW_HOVER);
            }
            PvKit.icon(graphics, RiftAssets.stack(zoneIcon(boundary)), cellX, rowY - 1, 10);
            PvKit.text(graphics, PvKit.fit(RiftData.pretty(boundary), cellWidth - 16), cellX + 13,
                rowY + 1, 0xFFE6EAF0);
            if (hovered) {
                // The tooltip shows the prettified name and then the raw key, so the stored id
                // stays visible.
                tooltip = List.of(title(RiftData.pretty(boundary), 0xFF55FFFF),
                    Component.literal("Boundary purchased").withStyle(ChatFormatting.GRAY),
                    Component.literal(boundary).withStyle(ChatFormatting.DARK_GRAY));
            }
        }

        int questY = y + boundHeight + GAP;
        // Each region takes one header row plus one row per quest line.
        int questRows = 0;
        for (RiftData.QuestRegion region : d.quests) {
            questRows += 1 + region.lines().size();
        }
        // Adds 2 pixels per region to match the spacing added after each region's lines below. An
        // empty list still reserves one row for the notice.
        int questHeight = 18 + Math.max(1, questRows) * ROW + d.quests.size() * 2 + 3;
        PvKit.card(graphics, x, questY, width, questHeight);
        PvKit.label(graphics, "Quest progress", x + 5, questY + 5, true);
        if (d.quests.isEmpty()) {
            graphics.text(font, PvKit.fit("No quest steps saved yet", width - 10), x + 5, questY + 19,
                0xFFA3ACB9, false);
        }
        int rowY = questY + 18;
        int right0 = x + width - 5;
        for (RiftData.QuestRegion region : d.quests) {
            PvKit.icon(graphics, RiftAssets.stack(region.icon()), x + 5, rowY - 1, 10);
            PvKit.text(graphics, PvKit.fit(region.name(), width - 22), x + 18, rowY + 1, 0xFFFFC857);
            rowY += ROW;
            for (RiftData.QuestLine line : region.lines()) {
                boolean hovered = PvKit.hovered(mouseX, mouseY, x + 2, rowY - 1, width - 4, ROW);
                if (hovered) {
                    SkyMeUi.roundedFill(graphics, x + 2, rowY - 1, width - 4, ROW, ROW_HOVER);
                }
                PvKit.icon(graphics, RiftAssets.stack(line.icon()), x + 12, rowY - 1, 10);
                // The progress value gets up to half the width right of the indent at x + 25. The
                // label takes the rest minus 4 pixels.
                String value = PvKit.fit(line.value(), (right0 - x - 25) / 2);
                PvKit.textRight(graphics, value, right0, rowY + 1,
                    line.done() ? FOUND : 0xFFE6EAF0);
                graphics.text(font, PvKit.fit(line.label(), right0 - x - 25 - font.width(value) - 4),
                    x + 25, rowY + 1, 0xFFA3ACB9, false);
                if (hovered) {
                    tooltip = List.of(title(line.label(), line.done() ? FOUND : 0xFFFFFFFF),
                        pair("Region ", region.name()),
                        pair("Progress ", line.value()));
                }
                rowY += ROW;
            }
            // A 2-pixel spacer after each region, counted in questHeight above.
            rowY += 2;
        }
        return boundHeight + GAP + questHeight;
    }

    /**
     * Picks a boundary icon by case-insensitive substring, checked in order, so the first match
     * wins. Keys matching nothing get the map icon.
     */
    private static RiftData.Icon zoneIcon(String boundary) {
        String key = boundary.toLowerCase(Locale.ROOT);
        if (key.contains("wyld")) {
            return new RiftData.Icon("RIFT_TROPHY_WYLDLY_SUPREME", Items.OAK_SAPLING);
        }
        if (key.contains("lagoon")) {
            return new RiftData.Icon(null, Items.LILY_PAD);
        }
        // "dreadfarm" also contains "farm". The extra test only makes the intended match explicit.
        if (key.contains("dreadfarm") || key.contains("farm")) {
            return new RiftData.Icon(null, Items.WHEAT);
        }
        if (key.contains("plaza") || key.contains("village")) {
            return new RiftData.Icon(null, Items.BELL);
        }
        if (key.contains("cave") || key.contains("living")) {
            return new RiftData.Icon("RIFT_TROPHY_LAZY_LIVING", Items.PACKED_ICE);
        }
        if (key.contains("colosseum")) {
            return new RiftData.Icon("RIFT_TROPHY_SLIME", Items.SLIME_BALL);
        }
        if (key.contains("castle") || key.contains("chateau") || key.contains("stillgore")) {
            return new RiftData.Icon("RIFT_TROPHY_VAMPIRIC", Items.STONE_BRICKS);
        }
        if (key.contains("mountain")) {
            return new RiftData.Icon("RIFT_TROPHY_MOUNTAIN", Items.SNOW_BLOCK);
        }
        if (key.contains("wizard") || key.contains("tower")) {
            return new RiftData.Icon(null, Items.ENCHANTING_TABLE);
        }
        if (key.contains("gallery")) {
            return new RiftData.Icon(null, Items.PAINTING);
        }
        return MAP;
    }

    /**
     * Builds the strip in the order of the sub-tab index constants. Icons are resolved now, which
     * is why render rebuilds it when the repo stamp changes.
     */
    private static PvSubTabs subTabs() {
        return new PvSubTabs("rift", List.of(
            new PvSubTabs.Entry("Overview", RiftAssets.stack(PRISM)),
            new PvSubTabs.Entry("Timecharms", RiftAssets.stack(CHARM)),
            new PvSubTabs.Entry("Montezuma & Porhtal's eyes", RiftAssets.stack(MONTEZUMA)),
            new PvSubTabs.Entry("Zones & quests", RiftAssets.stack(MAP))));
    }

    /** Retry the Montezuma lookup every couple of seconds until it resolves. */
    private void refreshMontezuma(RiftData d) {
        // No retry when there is no pet at all or it already resolved. Otherwise it waits at least
        // 2000 ms since the last attempt.
        if (montezuma == null || montezuma.isResolved()
            || System.currentTimeMillis() - montezumaTried < 2000L) {
            return;
        }
        montezumaTried = System.currentTimeMillis();
        montezuma = d.buildMontezuma();
    }

    /**
     * Appends one dark-grey line per unrecognised key and a single trailing hint. It adds nothing
     * for an empty list.
     */
    private static void unknownLines(List<Component> lines, String label, List<String> unknown) {
        if (unknown.isEmpty()) {
            return;
        }
        for (String key : unknown) {
            lines.add(Component.literal(label + " (" + key + ")").withStyle(ChatFormatting.DARK_GRAY));
        }
        lines.add(hint("Not counted: not a known one yet"));
    }

    /**
     * Builds the count-bar tooltip for a find panel: name, found/total, then any unknown keys.
     */
    private static List<Component> unknownTooltip(String name, int found, int total, String label,
        List<String> unknown) {
        List<Component> lines = new ArrayList<>(List.of(
            title(name, 0xFFFFFFFF), pair("Found ", found + " / " + total)));
        unknownLines(lines, label, unknown);
        return lines;
    }

    /**
     * Draws a 20x20 plate with a 1-pixel highlight strip near its top and the 16-pixel item inset
     * by 2 pixels.
     */
    private static void iconWell(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
        SkyMeUi.roundedFill(graphics, x, y, 20, 20, ICON_PLATE);
        graphics.fill(x + 2, y + 1, x + 18, y + 2, ICON_PLATE_EDGE);
        PvKit.icon(graphics, stack, x + 2, y + 2, 16);
    }

    /**
     * Wraps the message to the card width minus 16 and centres it, assuming 10 pixels per line.
     * With height 100 and 2 lines, the text starts at y + 40.
     */
    private static void drawNotice(GuiGraphicsExtractor graphics, String message, int x, int y,
        int width, int height) {
        Font font = PvKit.font();
        PvKit.card(graphics, x, y, width, height);
        List<FormattedCharSequence> lines = font.split(Component.literal(message), width - 16);
        int lineY = y + (height - lines.size() * 10) / 2;
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, x + (width - font.width(line)) / 2, lineY,
                0xFFA3ACB9, true);
            lineY += 10;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // With no data there are no sub-tabs or targets to act on, so the click passes through.
        if (missing != null) {
            return false;
        }
        // The sub-tab strip is checked before the content, since it lies outside the content
        // viewport.
        if (subTabs.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        // Clicks outside the last rendered viewport are ignored. This covers cards scrolled out of
        // view that are still in hits.
        if (!PvKit.hovered((int) mouseX, (int) mouseY, viewX, viewY, viewWidth, viewHeight)) {
            return false;
        }
        // Iterates a copy of the hit list. Running an action therefore cannot disturb the loop,
        // and the first matching target consumes the click.
        for (Hit hit : List.copyOf(hits)) {
            if (PvKit.hovered((int) mouseX, (int) mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
                hit.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // Wheel input goes only to the selected page's scroll state.
        return missing == null
            && scrolls[subTabs.selected()].wheel(mouseX, mouseY, amount);
    }

    @Override
    public boolean keyPressed(int keyCode, boolean shift, boolean control) {
        // Key presses with control held are left to other handlers. Otherwise the sub-tab strip
        // gets the key first and the page scroll gets it second.
        if (missing != null || control) {
            return false;
        }
        return subTabs.keyPressed(keyCode, shift) || scrolls[subTabs.selected()].key(keyCode);
    }

    @Override
    public @Nullable String summary() {
        RiftData d = data;
        if (missing != null || d == null) {
            return null;
        }
        return "Rift: " + PvKit.compact(d.motes) + " motes, " + d.timecharmsSecured + "/"
            + d.timecharms.size() + " timecharms, " + d.enigmaSouls + "/52 Enigma Souls, "
            + d.piecesFound + "/" + d.piecesTotal + " Montezuma, " + d.eyesFound + "/" + d.eyesTotal
            + " eyes, Vampire " + Math.min(d.vampire.level, 5);
    }

    @Override
    public @Nullable String missingData() {
        return missing;
    }

    /**
     * Flattens the visible texts into plain strings: tile lines, charms, pieces, eyes, zones and
     * quest lines. When data is missing it returns just the notice message.
     */
    public List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        RiftData d = data;
        if (missing != null || d == null) {
            texts.add(missing);
            return texts;
        }
        for (Tile tile : tiles) {
            texts.add(tile.name() + " " + tile.value() + " " + tile.sub());
        }
        for (RiftData.Timecharm charm : d.timecharms) {
            texts.add(charm.name() + (charm.secured() ? " Obtained" : " Missing"));
        }
        for (RiftData.Find piece : d.pieces) {
            texts.add(piece.name() + (piece.found() ? " found" : " missing"));
        }
        for (RiftData.Find eye : d.eyes) {
            texts.add(eye.name() + (eye.found() ? " found" : " missing"));
        }
        for (String boundary : d.boundaries) {
            texts.add("Zone " + RiftData.pretty(boundary));
        }
        for (RiftData.QuestRegion region : d.quests) {
            for (RiftData.QuestLine line : region.lines()) {
                texts.add(region.name() + ": " + line.label() + " " + line.value());
            }
        }
        return texts;
    }

    private static MutableComponent title(String name, int color) {
        // A tooltip heading in the given ARGB colour.
        return Component.literal(name).withColor(color);
    }

    private static MutableComponent pair(String label, String value) {
        // A grey label followed by a white value, the format used for most tooltip rows.
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
            .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    private static MutableComponent hint(String text) {
        return Component.literal(text).withStyle(ChatFormatting.DARK_GRAY);
    }

    private static String date(long epochMillis) {
        // Both formatters render the epoch time in the JVM's default time zone.
        return DATE.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    private static String dateTime(long epochMillis) {
        return DATE_TIME.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /** "3d ago" style age. */
    static String ago(long epochMillis) {
        // Ages are floored at each unit. 90 seconds reads "1m ago", 40 days reads "1mo ago" using
        // 30-day months, and 400 days reads "1y ago". A future timestamp gives a negative count
        // and reads "just now".
        long seconds = (System.currentTimeMillis() - epochMillis) / 1000L;
        if (seconds < 60L) {
            return "just now";
        }
        if (seconds < 3600L) {
            return seconds / 60L + "m ago";
        }
        if (seconds < 86_400L) {
            return seconds / 3600L + "h ago";
        }
        long days = seconds / 86_400L;
        if (days < 31L) {
            return days + "d ago";
        }
        if (days < 365L) {
            return days / 30L + "mo ago";
        }
        return days / 365L + "y ago";
    }

    /**
     * Shows the two largest units, floored. 3725 seconds reads "1h 2m" and 90000 seconds reads "1d
     * 1h".
     */
    static String duration(long seconds) {
        if (seconds < 60L) {
            return seconds + "s";
        }
        if (seconds < 3600L) {
            return seconds / 60L + "m " + seconds % 60L + "s";
        }
        if (seconds < 86_400L) {
            return seconds / 3600L + "h " + seconds % 3600L / 60L + "m";
        }
        return seconds / 86_400L + "d " + seconds % 86_400L / 3600L + "h";
    }
}
