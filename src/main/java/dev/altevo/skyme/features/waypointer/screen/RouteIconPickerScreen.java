/*
 * A modal screen for choosing an item as a route icon, with an optional glint flag. init lazily
 * builds a search index of every registered item, lays out the panel, and calls filter to fill the
 * shown list. When there is no query, suggestions come first on their own rows. Rendering records
 * the hovered cell, which mouseClicked then reads to change the selection. Save reports
 * RouteIcon.of(id, glint), the zone-default button reports an empty spec, and Cancel reports
 * nothing before returning to the parent screen.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.core.RouteIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Modal item picker for {@link RouteIcon} specs: searches every registered item, previews the
 * icon, offers a glint toggle, and can reset a route to its zone default. Picks are
 * reported through the supplied callback; nothing is written to disk here.
 */
public final class RouteIconPickerScreen extends Screen {
  /**
   * Side of one grid cell in pixels. Each icon is drawn 16 px wide, inset 2 px inside its cell.
   */
  private static final int CELL = 20;
  private static final int MAX_W = 372;
  private static final int MAX_H = 320;
  private static final int PREVIEW = 36;

  /** Items offered before any search text is typed (stored ids, priority order). */
  static final List<String> SUGGESTED =
      List.of(
          "minecraft:diamond_pickaxe",
          "minecraft:iron_pickaxe",
          "minecraft:prismarine_shard",
          "minecraft:amethyst_shard",
          "minecraft:red_stained_glass",
          "minecraft:orange_stained_glass",
          "minecraft:lime_stained_glass",
          "minecraft:light_blue_stained_glass",
          "minecraft:yellow_stained_glass",
          "minecraft:packed_ice",
          "minecraft:clay_ball",
          "minecraft:emerald",
          "minecraft:diamond",
          "minecraft:gold_ingot",
          "minecraft:wither_skeleton_skull",
          "minecraft:bone",
          "minecraft:ender_eye",
          "minecraft:blaze_rod",
          "minecraft:fishing_rod",
          "minecraft:nether_wart",
          "minecraft:wheat",
          "minecraft:oak_sapling",
          "minecraft:chest",
          "minecraft:compass");

  /**
   * search is a lowercase string that joins the display name, the id without any "minecraft:"
   * prefix with underscores turned into spaces, and the full id.
   */
  private record Entry(Item item, String id, String search) {}

  private final Screen parent;
  private final String zoneId;
  private final Consumer<String> onPicked;

  /**
   * all is built once and kept across init calls (such as resizes). shown is the current filtered
   * view, in display order.
   */
  private List<Entry> all = List.of();
  private List<Entry> shown = List.of();
  /**
   * A null selectedId means no explicit icon, so the header previews the zone default.
   */
  private String selectedId;
  private boolean glint;
  private int scroll;
  /**
   * The number of SUGGESTED ids actually present in all. filter recomputes it and leaves it at 0
   * while a query is active.
   */
  private int suggestedCount;

  private EditBox searchBox;
  private GuiTokens.StyledCheckbox glintBox;

  private int panelX;
  private int panelY;
  private int panelW;
  private int panelH;
  private int gridX;
  private int gridY;
  private int gridW;
  private int gridH;
  private int cols;
  /**
   * hovered is reset and recomputed on every frame, and mouseClicked uses it as the click target.
   */
  private Entry hovered;

  public RouteIconPickerScreen(
      Screen parent, String routeIcon, String zoneId, Consumer<String> onPicked) {
    super(Component.translatable("waypointer.screen.route_icon.title"));
    this.parent = parent;
    this.zoneId = zoneId;
    this.onPicked = onPicked;
    String normalized = RouteIcon.normalize(routeIcon);
    // An empty normalized spec means no selection. Otherwise the item id and glint are both taken
    // from the stored spec.
    this.selectedId = normalized.isEmpty() ? null : RouteIcon.itemId(normalized);
    this.glint = RouteIcon.glint(normalized);
  }

  public static void open(
      Screen parent, String routeIcon, String zoneId, Consumer<String> onPicked) {
    MinecraftCompat.setScreen(
        Minecraft.getInstance(), new RouteIconPickerScreen(parent, routeIcon, zoneId, onPicked));
  }

  @Override
  protected void init() {
    // entries() walks the whole item registry, so it runs only on the first init.
    if (all.isEmpty()) {
      all = entries();
    }
    // The panel keeps a 16 px margin on every side and is capped at 372×320, then centered.
    panelW = Math.min(MAX_W, width - 32);
    panelH = Math.min(MAX_H, height - 32);
    panelX = (width - panelW) / 2;
    panelY = (height - panelH) / 2;

    int innerX = panelX + 16;
    int innerW = panelW - 32;

    // The search box sits below the 36 px header preview, with 16 px of top padding and an 8 px
    // gap.
    int searchY = panelY + 16 + PREVIEW + 8;
    // Retain any in-progress search on resize.
    String previousSearch = searchBox == null ? "" : searchBox.getValue();
    searchBox =
        new EditBox(
            font,
            innerX,
            searchY,
            innerW,
            20,
            Component.translatable("waypointer.screen.route_icon.search"));
    searchBox.setHint(Component.translatable("waypointer.screen.route_icon.search"));
    searchBox.setMaxLength(64);
    searchBox.setValue(previousSearch);
    // Every edit jumps back to the top before filtering, because the old offset is meaningless for
    // a new result list.
    searchBox.setResponder(
        text -> {
          scroll = 0;
          filter();
        });
    addRenderableWidget(searchBox);

    int buttonY = panelY + panelH - 16 - 20;
    gridX = innerX;
    gridY = searchY + 20 + 8;
    gridW = innerW;
    // The grid fills the space between the search box and the button row, but never shrinks below
    // 20 px.
    gridH = Math.max(20, buttonY - 8 - gridY);
    // 6 px are reserved for the 3 px left inset and the scrollbar strip. For a full-size panel,
    // innerW is 340, which gives (340 − 6) / 20 = 16 columns.
    cols = Math.max(1, (gridW - 6) / CELL);

    glintBox =
        GuiTokens.styledCheckbox(
            innerX,
            buttonY,
            20,
            Component.translatable("waypointer.screen.route_icon.glint"),
            glint,
            value -> glint = value,
            null);
    addRenderableWidget(glintBox);

    int buttonW = 64;
    MutableComponent reset = Component.translatable("waypointer.screen.route_icon.zone_default");
    int resetW = font.width(reset) + 16;
    // Buttons are placed right to left with 4 px gaps: Save, then Cancel, then the zone-default
    // button, whose width fits its label.
    int rightEdge = panelX + panelW - 16;
    addRenderableWidget(
        GuiTokens.styledButton(
            rightEdge - buttonW,
            buttonY,
            buttonW,
            20,
            Component.translatable("waypointer.screen.color_picker.save"),
            b -> save(),
            null));
    addRenderableWidget(
        GuiTokens.styledButton(
            rightEdge - buttonW * 2 - 4,
            buttonY,
            buttonW,
            20,
            Component.translatable("gui.cancel"),
            b -> onClose(),
            null));
    addRenderableWidget(
        GuiTokens.styledButton(
            rightEdge - buttonW * 2 - 8 - resetW,
            buttonY,
            resetW,
            20,
            reset,
            b -> {
              // An empty spec tells the caller to fall back to the zone default icon.
              onPicked.accept("");
              onClose();
            },
            null));

    // filter must run after gridH and cols are set, because its scroll clamp depends on them
    // through maxScroll.
    filter();
    setInitialFocus(searchBox);
  }

  /** Every registered item, keyed for search. */
  private static List<Entry> entries() {
    List<Entry> built = new ArrayList<>();
    for (Item item : RouteIcons.allItems()) {
      String id = RouteIcons.id(item);
      String name = new ItemStack(item).getHoverName().getString();
      String tail = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
      // For the id "minecraft:gold_ingot", the tail becomes "gold ingot", so both the spaced and
      // the underscored forms can be matched.
      String search = (name + " " + tail.replace('_', ' ') + " " + id).toLowerCase(Locale.ROOT);
      built.add(new Entry(item, id, search));
    }
    return List.copyOf(built);
  }

  private void filter() {
    String query = searchBox == null ? "" : searchBox.getValue().strip().toLowerCase(Locale.ROOT);
    List<Entry> result = new ArrayList<>();
    suggestedCount = 0;
    if (query.isEmpty()) {
      // Suggestions are added in SUGGESTED order. An id with no registered item is skipped and
      // does not count toward suggestedCount.
      for (String id : SUGGESTED) {
        for (Entry entry : all) {
          if (entry.id().equals(id)) {
            result.add(entry);
            suggestedCount++;
            break;
          }
        }
      }
      // Registry items are appended in their own order, and every suggested id is excluded so
      // nothing appears twice.
      for (Entry entry : all) {
        if (!SUGGESTED.contains(entry.id())) {
          result.add(entry);
        }
      }
    } else {
      // Every whitespace-separated term must be a substring of the entry's search text, in any
      // order. For example, "ingot gold" matches gold_ingot. The query is stripped first, so no
      // empty leading term appears.
      String[] terms = query.split("\\s+");
      for (Entry entry : all) {
        boolean ok = true;
        for (String term : terms) {
          ok &= entry.search().contains(term);
        }
        if (ok) {
          result.add(entry);
        }
      }
    }
    shown = result;
    // The old offset is clamped so a shorter result list cannot leave the view scrolled past its
    // end.
    scroll = Math.min(scroll, maxScroll());
  }

  private int suggestedRows() {
    boolean searching = searchBox != null && !searchBox.getValue().isBlank();
    // This is ceiling division: 24 suggestions with 16 columns take 2 rows. There are no
    // suggestion rows while the search box holds non-blank text.
    return !searching && suggestedCount != 0 ? (suggestedCount + cols - 1) / cols : 0;
  }

  /** Packed cell index, with the suggestions rows first and the rest starting on a fresh row. */
  private int cell(int position) {
    int suggested = suggestedRows() > 0 ? suggestedCount : 0;
    // Later entries are pushed to the next full row. With 24 suggestions, 16 columns and 2 rows,
    // position 24 maps to 24 + 32 − 24 = 32, which is row 2, column 0.
    return position < suggested ? position : position + suggestedRows() * cols - suggested;
  }

  private int contentHeight() {
    int rows = shown.isEmpty() ? 0 : (cell(shown.size() - 1) / cols) + 1;
    // The extra 8 px is the divider gap between suggestion rows and the rest.
    return rows * CELL + (suggestedRows() > 0 ? 8 : 0);
  }

  private int maxScroll() {
    return Math.max(0, contentHeight() - gridH);
  }

  private int rowY(int row) {
    // Rows after the suggestions are shifted down by the 8 px divider gap, and every row moves up
    // by the scroll offset.
    int divider = suggestedRows() > 0 && row >= suggestedRows() ? 8 : 0;
    return gridY + row * CELL + divider - scroll;
  }

  private String currentSpec() {
    return selectedId == null ? "" : RouteIcon.of(selectedId, glint);
  }

  private void save() {
    onPicked.accept(currentSpec());
    onClose();
  }

  @Override
  public void extractRenderState(
      GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    // Dims the parent screen, then draws the panel on top.
    graphics.fill(0, 0, width, height, 0x80000000);
    graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, GuiTokens.panel(0xC0101216));

    int headerX = panelX + 16;
    int headerY = panelY + 16;
    // With no selection, the header previews the zone's default icon instead of an empty slot.
    RouteIcons.slotted(
        graphics,
        selectedId == null ? RouteIcon.zoneDefault(zoneId) : currentSpec(),
        headerX,
        headerY,
        PREVIEW,
        32);
    int titleX = headerX + PREVIEW + 8;
    graphics.text(font, title, titleX, headerY + 5, 0xFFE6E9EC, false);
    Component subtitle =
        selectedId == null
            ? Component.translatable("waypointer.screen.route_icon.using_zone")
            : RouteIcons.stack(currentSpec()).getHoverName();
    int subtitleMax = panelX + panelW - 16 - titleX;
    graphics.text(
        font,
        GuiTokens.ellipsize(font, subtitle.getString(), subtitleMax),
        titleX,
        headerY + 19,
        0xFFB0B6BE,
        false);

    hovered = null;
    graphics.fill(gridX, gridY, gridX + gridW, gridY + gridH, 0x28000000);
    // The scissor clips partly scrolled cells to the grid area until disableScissor.
    graphics.enableScissor(gridX, gridY, gridX + gridW, gridY + gridH);

    int rows = suggestedRows();
    if (rows > 0) {
      // rowY(rows) already includes the 8 px gap, so subtracting 5 places the 1 px line inside
      // that gap, above the first non-suggested row.
      int dividerY = rowY(rows) - 4 - 1;
      graphics.fill(gridX + 3, dividerY, gridX + gridW - 9, dividerY + 1, 0x30FFFFFF);
    }

    for (int position = 0; position < shown.size(); position++) {
      int index = cell(position);
      int row = index / cols;
      int y = rowY(row) + 3;
      // Positions map to rows in increasing order, so drawing can stop at the first cell whose top
      // edge is below the grid.
      if (y > gridY + gridH) {
        break;
      }
      if (y + CELL < gridY) {
        continue;
      }
      int x = gridX + 3 + (index % cols) * CELL;
      Entry entry = shown.get(position);
      // The hover test also requires the pointer to be inside the grid, so clipped cells outside
      // the visible area cannot be hovered or clicked.
      boolean hover =
          mouseX >= x
              && mouseX < x + CELL
              && mouseY >= y
              && mouseY < y + CELL
              && mouseY >= gridY
              && mouseY < gridY + gridH;
      boolean selected = entry.id().equals(selectedId);
      if (selected) {
        graphics.fill(x, y, x + CELL, y + CELL, 0x404FB3C4);
        outline(graphics, x, y, x + CELL, y + CELL, 0xFF4FB3C4);
      } else if (hover) {
        graphics.fill(x, y, x + CELL, y + CELL, 0x18FFFFFF);
      }
      if (hover) {
        hovered = entry;
      }
      // The selected cell previews with glint when it is enabled.
      String preview = selected && glint ? entry.id() + "*" : entry.id();
      RouteIcons.draw(graphics, preview, x + 2, y + 2, 16);
    }
    graphics.disableScissor();

    if (shown.isEmpty()) {
      Component noResults = Component.translatable("waypointer.screen.route_icon.no_results");
      graphics.text(
          font,
          noResults,
          gridX + (gridW - font.width(noResults)) / 2,
          gridY + gridH / 2 - 4,
          0xFF80868E,
          false);
    }
    drawScrollbar(graphics);

    if (glintBox != null) {
      graphics.text(
          font,
          Component.translatable("waypointer.screen.route_icon.glint"),
          glintBox.getX() + 20 + 4,
          GuiTokens.opticalTextY(glintBox.getY(), 20),
          0xFFE6E9EC,
          false);
    }

    // Widgets are drawn after the grid and labels. The tooltip is requested afterwards so it is
    // drawn over everything else.
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    if (hovered != null) {
      graphics.setTooltipForNextFrame(
          font,
          List.of(
              new ItemStack(hovered.item()).getHoverName().getVisualOrderText(),
              Component.literal(hovered.id()).withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText()),
          mouseX,
          mouseY);
    }
  }

  private void drawScrollbar(GuiGraphicsExtractor graphics) {
    int max = maxScroll();
    if (max <= 0) {
      return;
    }
    int barX = gridX + gridW - 4;
    // The thumb's size is proportional to how much of the content is visible, with a 16 px
    // minimum. A 200 px grid over 400 px of content gives a 100 px thumb.
    int thumb = Math.max(16, (gridH * gridH) / contentHeight());
    // The thumb moves linearly from the top of the grid at scroll 0 to the bottom at max.
    int thumbY = gridY + (gridH - thumb) * scroll / max;
    graphics.fill(barX, gridY + 2, barX + 2, gridY + gridH - 2, 0x18FFFFFF);
    graphics.fill(barX, thumbY, barX + 2, thumbY + thumb, 0x60FFFFFF);
  }

  private static void outline(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color) {
    graphics.fill(x1, y1, x2, y1 + 1, color);
    graphics.fill(x1, y2 - 1, x2, y2, color);
    graphics.fill(x1, y1, x1 + 1, y2, color);
    graphics.fill(x2 - 1, y1, x2, y2, color);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // Only the left button picks. Since sameAsSelected is read before the update, a first click
    // just selects, and a double click on the already-selected item saves.
    if (event.button() == 0 && hovered != null) {
      boolean sameAsSelected = hovered.id().equals(selectedId);
      selectedId = hovered.id();
      if (doubleClick && sameAsSelected) {
        save();
      }
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    if (mouseX >= gridX && mouseX < gridX + gridW && mouseY >= gridY && mouseY < gridY + gridH) {
      // Each wheel notch moves two rows (40 px), clamped to the range 0 through maxScroll.
      scroll =
          Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(scrollY * CELL * 2)));
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  @Override
  public void onClose() {
    // Returning to the parent does not call onPicked, so closing here without Save or the
    // zone-default button leaves the route unchanged.
    MinecraftCompat.setScreen(minecraft, parent);
  }
}
