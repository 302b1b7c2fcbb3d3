/*
 * Lets the user search for a font family online, preview and download its faces, delete installed
 * faces, and pick which installed face each place uses. init lays out one centred panel: a search
 * box with its button, a wrapping row of place buttons, a line naming the current pick, a
 * scrolling list of rows and a footer. Lookups, previews and downloads finish on other threads and
 * hop back through Minecraft.execute, where a result is dropped or narrowed when the lookups
 * counter has moved on since it started. reload rebuilds every row from the last search, the
 * per-face maps and FontLibrary, and tick calls it whenever the library's generation changes.
 * Every choice is written to SkyMeFonts.config and saved at once.
 */
package dev.altevo.skyme.features.fonts;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.ui.SkyMeUi;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
import net.minecraft.client.input.KeyEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The screen for picking fonts.
 *
 * <p>Searches for a font family online, previews and downloads its faces,
 * and chooses which installed face each place uses.
 *
 * @see FontLibrary
 */
public class FontsScreen extends Screen {
  /**
   * Gap between the window edge and the panel, used on both sides and at the top and bottom.
   */
  private static final int MARGIN = 12;
  private static final int PAD = 10;
  /**
   * Height of the title strip. Content starts 8 below it, and the accent line is drawn along its
   * bottom edge.
   */
  private static final int HEADER = 26;
  /**
   * Fixed height of every list entry. Each row's content lays out a label line at +4 and a sample
   * line at +16 inside it.
   */
  private static final int ROW_HEIGHT = 30;
  private static final int BUTTON_HEIGHT = 18;
  /**
   * Drawn in each face's own style, on both the search rows and the installed rows, so faces can
   * be compared.
   */
  private static final String SAMPLE = "The quick brown fox jumps over the lazy dog 0123456789";

  /**
   * Handed back to setScreen by onClose, null included.
   */
  private final @Nullable Screen parent;

  /**
   * Panel and search box rectangles, computed in init and read each frame by extractRenderState to
   * draw the frames behind the widgets.
   */
  private int panelX;
  private int panelY;
  private int panelWidth;
  private int panelHeight;
  private int inputX;
  private int inputY;
  private int inputWidth;
  /**
   * Recreated on every init, so anything that must outlive a resize lives in a field such as
   * typed.
   */
  private @Nullable EditBox input;
  /** Kept by us, so a rebuild does not throw what was typed away. */
  private String typed = "";
  /**
   * Null until the first init. reload does nothing while it is null.
   */
  private @Nullable RowList list;
  /**
   * Right-aligned in the header strip. Null shows nothing.
   */
  private @Nullable Component status;

  /** Where the fonts below are for. {@code null} is everything. */
  private @Nullable FontPlace place;

  /**
   * Index i belongs to index i of the list built from null followed by FontPlace.values().
   * updatePlaceButtons relies on that order to know which button to press.
   */
  private final List<Button> placeButtons = new ArrayList<>();
  /**
   * Resets the selected place to inherit from everything. It exists only after init.
   */
  private @Nullable Button same;
  /**
   * Y of the line naming the current pick, just below the last row of place buttons. The list
   * starts 13 below it.
   */
  private int lineY;

  /** Whether a lookup is in flight. */
  private boolean checking;
  /** What the last search found, faces not yet installed included. */
  private FontDownloader.@Nullable Family found;
  /** Preview font of each face. */
  private final Map<FontDownloader.RemoteFace, String> previews = new HashMap<>();

  /** Faces being downloaded right now. */
  private final Map<FontDownloader.RemoteFace, String> installing = new HashMap<>();
  /** Faces installed during this search. */
  private final Set<FontDownloader.RemoteFace> installed = new LinkedHashSet<>();
  /** Why a face would not load or install, shown where the preview is. */
  private final Map<FontDownloader.RemoteFace, Component> failed = new HashMap<>();

  /** Which search these results belong to. */
  private int lookups;
  /** The library generation the rows were built from. */
  private int libraryGeneration = -1;

  public FontsScreen(final @Nullable Screen parent) {
    super(Component.translatable("skyme.fonts.title"));
    this.parent = parent;
  }

  /**
   * Runs on open and after every resize or return from another screen, building all widgets again
   * from the fields.
   */
  @Override
  protected void init() {
    // The panel is at most 540 wide and centred. On a 400 wide window it is 376 wide at x 12, and
    // it always fills the height minus both margins.
    panelWidth = Math.min(540, width - MARGIN * 2);
    panelHeight = height - MARGIN * 2;
    panelX = (width - panelWidth) / 2;
    panelY = MARGIN;

    final int x = panelX + PAD;
    // This local shadows the screen's width from here on and means the width inside the padding.
    final int width = panelWidth - PAD * 2;

    // Moves down the panel as each band is placed.
    int cursor = panelY + HEADER + 8;
    // The search box and the one button that answers it.
    final Button check = button(Component.translatable("skyme.fonts.check"), this::check);
    inputX = x;
    inputY = cursor;
    // The box takes whatever the check button leaves, with a 4 px gap, and is never narrower than
    // 60.
    inputWidth = Math.max(60, width - check.getWidth() - 4);
    // The box sits 5 px inside the area that is drawn. Its own border is turned off, and
    // extractRenderState draws the frame with SkyMeUi.inset.
    input =
        new EditBox(
            font,
            inputX + 5,
            inputY + 5,
            inputWidth - 10,
            9,
            Component.translatable("skyme.fonts.input"));
    input.setBordered(false);
    input.setTextColor(SkyMeUi.TEXT);
    input.setTextShadow(false);
    // The mask keeps only the RGB bits and drops the alpha byte, as every withColor call in this
    // screen does.
    input.setHint(Component.translatable("skyme.fonts.input").withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF));
    input.setMaxLength(300);
    // Puts back what was typed before the rebuild. The responder then keeps the field in step with
    // every edit.
    input.setValue(typed);
    input.setResponder(typed -> this.typed = typed);
    input.setTooltip(Tooltip.create(Component.translatable("skyme.fonts.input.@Tooltip")));
    addRenderableWidget(input);
    check.setPosition(inputX + inputWidth + 4, cursor);
    addRenderableWidget(check);

    // Where the face below is for. The row of places wraps onto a new line
    // when it overflows.
    cursor += BUTTON_HEIGHT + 6;
    final MutableComponent applyTo = Component.translatable("skyme.fonts.applyTo");
    // Place buttons start right of the "apply to" label, which extractRenderState draws at the
    // padding edge on the first button's y.
    int bx = x + font.width(applyTo) + 6;
    placeButtons.clear();
    // Index 0 is null, meaning everything, and the places follow in enum order. updatePlaceButtons
    // builds the same list, so the two must stay in this order.
    final List<@Nullable FontPlace> places = new ArrayList<>();
    places.add(null);
    places.addAll(java.util.List.of(FontPlace.values()));
    for (final FontPlace entry : places) {
      final Component label = placeName(entry);
      final Button button =
          new Button(
              font.width(label) + 10,
              16,
              label,
              () -> {
                place = entry;
                updatePlaceButtons();
                reload();
              });
      button.setTooltip(Tooltip.create(placeTooltip(entry)));
      if (bx + button.getWidth() > x + width) {
        bx = x + font.width(applyTo) + 6;
        cursor += 19;
      }
      button.setPosition(bx, cursor);
      bx += button.getWidth() + 3;
      placeButtons.add(button);
      addRenderableWidget(button);
    }
    // 16 px buttons plus a 5 px gap.
    lineY = cursor + 21;

    // Only shown when there is somewhere to fall back to.
    final MutableComponent sameLabel = Component.translatable("skyme.config.fonts.same");
    // The empty id makes the selected place fall back to everything.
    same = new Button(font.width(sameLabel) + 10, 14, sameLabel, () -> use(""));
    same.setTooltip(Tooltip.create(Component.translatable("skyme.fonts.same.@Tooltip")));
    // Right-aligned on the pick line and raised 3 px to centre the 14 px button on the text.
    same.setPosition(x + width - same.getWidth(), lineY - 3);
    addRenderableWidget(same);
    // Runs after same exists, so its visibility and state match the place that was kept across the
    // rebuild.
    updatePlaceButtons();

    // Where the library is kept.
    final int footerY = panelY + panelHeight - PAD - BUTTON_HEIGHT;
    final Button openFolder =
        button(
            Component.translatable("skyme.fonts.openFolder"),
            () -> {
              // A failure to create the folder is ignored, and openPath is still called on the
              // path.
              try {
                Files.createDirectories(FontLibrary.dir());
              } catch (final IOException ignored) {
                // The OS answers for the missing folder.
              }
              Util.getPlatform().openPath(FontLibrary.dir());
            });
    openFolder.setPosition(x, footerY);
    addRenderableWidget(openFolder);
    final Button restore = button(Component.translatable("skyme.fonts.restore"), this::restoreDefaults);
    restore.setTooltip(Tooltip.create(Component.translatable("skyme.fonts.restore.@Tooltip")));
    restore.setPosition(openFolder.getX() + openFolder.getWidth() + 4, footerY);
    addRenderableWidget(restore);
    final Button refresh =
        button(
            Component.translatable("skyme.fonts.refresh"),
            () -> {
              // The library is rescanned first, so the rows that reload builds reflect it.
              FontLibrary.reload();
              reload();
            });
    refresh.setTooltip(Tooltip.create(Component.translatable("skyme.fonts.refresh.@Tooltip")));
    refresh.setPosition(restore.getX() + restore.getWidth() + 4, footerY);
    addRenderableWidget(refresh);
    final Button done = new Button(80, BUTTON_HEIGHT, CommonComponents.GUI_DONE, this::onClose);
    done.setPosition(panelX + panelWidth - PAD - 80, footerY);
    addRenderableWidget(done);

    // The list fills the space between the pick line and the footer, leaving 8 px above the footer
    // buttons.
    final int listTop = lineY + 13;
    list = new RowList(width, footerY - 8 - listTop, listTop);
    list.setX(x);
    addRenderableWidget(list);
    // Builds the first rows and records the library generation that tick compares against.
    reload();
  }

  /**
   * Uses Locale.ROOT, so the derived key stays the same whatever the user's locale.
   */
  private static Component placeName(final @Nullable FontPlace place) {
    return Component.translatable(place == null ? "skyme.fonts.place.everything" : "skyme.fonts.place." + place.name().toLowerCase(Locale.ROOT));
  }

  /**
   * The tooltip keys are derived from the enum name in the same way as placeName.
   */
  private static Component placeTooltip(final @Nullable FontPlace place) {
    return Component.translatable(place == null ? "skyme.config.fonts.everything.@Tooltip" : "skyme.config." + "fonts." + place.name().toLowerCase(Locale.ROOT) + ".@Tooltip");
  }

  /** Keeps the one for the selected place pressed. */
  private void updatePlaceButtons() {
    final List<@Nullable FontPlace> places = new ArrayList<>();
    places.add(null);
    places.addAll(java.util.List.of(FontPlace.values()));
    for (int i = 0; i < placeButtons.size(); i++) {
      placeButtons.get(i).selected = places.get(i) == place;
    }
    if (same != null) {
      // Everything has nothing to fall back to.
      same.visible = place != null;
      // Enabled only when the place holds a value of its own, because with an empty value there is
      // nothing to reset.
      same.active = place != null && !SkyMeFonts.config().get(place).isEmpty();
    }
  }

  /** The raw value the place line is about, once, for the lines that follow. */
  private String pickedValue() {
    final FontsConfig config = SkyMeFonts.config();
    return place == null ? config.everything : config.get(place);
  }

  /** What this place spells, with what it inherits when it has nothing. */
  private Component pickedLine() {
    final FontsConfig config = SkyMeFonts.config();
    final String id = pickedValue();
    final MutableComponent line =
        FontsOptions.faceName(id == null || id.isEmpty() && place == null ? "minecraft" : id).copy();
    if (place != null && (id == null || id.isEmpty())) {
      line.append(Component.literal(" → ").withStyle(Style.EMPTY))
          .append(FontsOptions.faceName(config.everything == null || config.everything.isEmpty() ? "minecraft" : config.everything));
    }
    return Component.translatable("skyme.fonts.current", placeName(place), line);
  }

  /** Uses {@code id} for the selected place. An empty id makes a place fall
   * back to everything, and makes everything use {@code minecraft}. */
  private void use(final String id) {
    final FontsConfig config = SkyMeFonts.config();
    if (place == null) {
      config.everything = id.isEmpty() ? "minecraft" : id;
    } else {
      config.set(place, id);
    }
    // The setting is saved and announced before the rows rebuild. updatePlaceButtons runs again
    // because same's state depends on the new value.
    SkyMeConfigManager.save();
    SkyMeFonts.settingsChanged();
    // Resetting a place names the "same" label. Resetting everything names minecraft, the value
    // that was stored.
    status =
        Component.translatable(
                "skyme.fonts.used",
                id.isEmpty() && place != null ? Component.translatable("skyme.config.fonts.same") : FontsOptions.faceName(id.isEmpty() ? "minecraft" : id),
                placeName(place))
            .withColor(SkyMeUi.GOOD & 0xFFFFFF);
    updatePlaceButtons();
    reload();
  }

  /** Looks the typed name up, then loads a preview of each face it found. */
  private void check() {
    final String query = typed.trim();
    if (query.isEmpty()) {
      status = Component.translatable("skyme.fonts.error.empty").withColor(SkyMeUi.BAD & 0xFFFFFF);
      return;
    }
    // This search gets its own generation. Every callback started for an older one then finds
    // lookups changed and is ignored or narrowed.
    final int generation = ++lookups;
    checking = true;
    found = null;
    // The per-face state of the last search is dropped before the lookup starts, and reload shows
    // the checking row in place of the old results.
    SkyMeFonts.clearPreviews();
    previews.clear();
    installing.clear();
    installed.clear();
    failed.clear();
    status = Component.translatable("skyme.fonts.checking");
    reload();
    FontDownloader.lookup(query)
        .whenComplete(
            (family, error) ->
                Minecraft.getInstance()
                    .execute(
                        () -> {
                          // A newer search or a closed screen makes this result stale. It is
                          // dropped without touching checking, status or the rows.
                          if (generation != lookups) {
                            return;
                          }
                          checking = false;
                          // unwrap turns the failure into a translation key and its arguments for
                          // the status line.
                          if (error != null) {
                            final FontDownloader.FontDownloadException failure =
                                FontDownloader.unwrap(error);
                            status = Component.translatable(failure.key(), failure.args()).withColor(SkyMeUi.BAD & 0xFFFFFF);
                            reload();
                            return;
                          }
                          // When there is no error, the family is used directly.
                          found = family;
                          status = (family.faces().size() == 1
                                  ? Component.translatable("skyme.fonts.found.one", family.name())
                                  : Component.translatable(
                                      "skyme.fonts.found", family.name(), family.faces().size()))
                              .withColor(SkyMeUi.GOOD & 0xFFFFFF);
                          // Each face loads its preview on its own, so one that fails does not
                          // hold up the rest.
                          for (final FontDownloader.RemoteFace face : family.faces()) {
                            loadPreview(generation, face);
                          }
                          reload();
                        }));
  }

  /** Renders one face with itself, or says why it could not. */
  private void loadPreview(final int generation, final FontDownloader.RemoteFace face) {
    FontDownloader.preview(face)
        .whenComplete(
            (bytes, error) ->
                Minecraft.getInstance()
                    .execute(
                        () -> {
                          if (generation != lookups) {
                            return;
                          }
                          if (error != null) {
                            final FontDownloader.FontDownloadException failure =
                                FontDownloader.unwrap(error);
                            failed.put(face, Component.translatable(failure.key(), failure.args()));
                          } else {
                            // When the file cannot be parsed, 0.7 is passed as the cap height. The
                            // string returned by addPreview is what SkyMeFonts.style is later
                            // given to draw the sample.
                            final FontFileInfo info = FontFileInfo.parse(bytes);
                            previews.put(
                                face,
                                SkyMeFonts.addPreview(
                                    bytes, info == null ? 0.7F : info.capHeight()));
                          }
                        }));
  }

  /** Downloads one face and installs it. A face already downloading is
   * skipped. */
  private void download(final FontDownloader.RemoteFace face) {
    final FontDownloader.Family family = found;
    if (family == null || installing.containsKey(face)) {
      return;
    }
    // Taken from the current search so the callback can tell whether that search is still shown.
    final int generation = lookups;
    installing.put(face, "");
    failed.remove(face);
    FontDownloader.install(family, face)
        .whenComplete(
            (ignored, error) ->
                Minecraft.getInstance()
                    .execute(
                        () -> {
                          // Always removed, so the row's button is enabled again even for a stale
                          // result.
                          installing.remove(face);
                          if (error != null) {
                            final FontDownloader.FontDownloadException failure =
                                FontDownloader.unwrap(error);
                            final Component reason = Component.translatable(failure.key(), failure.args());
                            // failed and installed describe the shown search only, so a stale
                            // result updates just the status line.
                            if (generation == lookups) {
                              failed.put(face, reason);
                            }
                            status = reason.copy().withColor(SkyMeUi.BAD & 0xFFFFFF);
                          } else {
                            if (generation == lookups) {
                              installed.add(face);
                            }
                            status = Component.translatable("skyme.fonts.installed", family.name() + " " + face.style())
                                .withColor(SkyMeUi.GOOD & 0xFFFFFF);
                          }
                          // Rebuilds the rows so the installed markers and the library section
                          // show the new file.
                          reload();
                        }));
  }

  /** Downloads every face the last search found that is not installed yet. */
  private void downloadAll() {
    final FontDownloader.Family family = found;
    if (family == null) {
      return;
    }
    for (final FontDownloader.RemoteFace face : family.faces()) {
      if (!installed.contains(face) && !isInstalled(family, face)) {
        download(face);
      }
    }
  }

  /** Whether this face is already in the library. */
  private static boolean isInstalled(
      final FontDownloader.Family family, final FontDownloader.RemoteFace face) {
    for (final FontLibrary.Face installed : FontLibrary.family(family.name())) {
      if (installed.style().equalsIgnoreCase(face.style())) {
        return true;
      }
    }
    return false;
  }

  /** Asks before removing anything. */
  private void confirmDelete(final FontLibrary.Face face) {
    minecraft.gui.setScreen(
        new ConfirmScreen(
            confirmed -> {
              if (confirmed) {
                delete(face);
              }
              minecraft.gui.setScreen(this);
            },
            Component.translatable("skyme.fonts.confirmDelete"),
            Component.literal(face.displayName()),
            CommonComponents.GUI_YES,
            CommonComponents.GUI_NO));
  }

  /** Removes a face. A place pointing at it points at the default instead,
   * so what is on screen never simply vanishes. */
  private void delete(final FontLibrary.Face face) {
    final FontsConfig config = SkyMeFonts.config();
    boolean changed = false;
    if (face.id().equals(config.everything)) {
      config.everything = "minecraft";
      changed = true;
    }
    for (final FontPlace place : FontPlace.values()) {
      if (face.id().equals(config.get(place))) {
        config.set(place, "");
        changed = true;
      }
    }
    if (changed) {
      SkyMeConfigManager.save();
    }
    // The status reports whether FontLibrary.delete succeeded, naming the face either way.
    final boolean deleted = FontLibrary.delete(face);
    status =
        Component.translatable(
                deleted ? "skyme.fonts.deleted" : "skyme.fonts.deleteFailed", face.displayName())
            .withColor((deleted ? SkyMeUi.GOOD : SkyMeUi.BAD) & 0xFFFFFF);
    // Cleared so a deleted face no longer reads as installed on the search rows. done() then asks
    // the library alone.
    installed.clear();
    reload();
  }

  /** Puts back the fonts SkyMe ships. */
  private void restoreDefaults() {
    try {
      FontLibrary.restoreDefaults();
      status = Component.translatable("skyme.fonts.restored").withColor(SkyMeUi.GOOD & 0xFFFFFF);
    } catch (final IOException exception) {
      SkyMe.LOGGER.warn("[SkyMe] Couldn't restore the default fonts", exception);
      status = Component.translatable("skyme.fonts.error.save").withColor(SkyMeUi.BAD & 0xFFFFFF);
    }
    reload();
  }

  /** Rebuilds the rows from the search and the library, keeping the scroll
   * position. */
  private void reload() {
    if (list == null) {
      return;
    }
    libraryGeneration = FontLibrary.generation();
    final double scroll = list.scrollAmount();
    list.clearRows();

    final FontDownloader.Family family = found;
    // Row order is the checking line, then the search results with their header, licence row and
    // one row per face, then the installed section.
    if (checking) {
      list.addRow(new TextRow(Component.translatable("skyme.fonts.checking"), SkyMeUi.TEXT_MUTED));
    }
    // What a search found.
    if (family != null) {
      list.addRow(
          new HeaderRow(Component.translatable("skyme.fonts.online", family.name(), family.sourceName())));
      list.addRow(new LicenceRow(family));
      for (final FontDownloader.RemoteFace face : family.faces()) {
        list.addRow(new RemoteRow(family, face));
      }
    }

    list.addRow(new HeaderRow(Component.translatable("skyme.fonts.installedFonts")));
    // The vanilla font comes first.
    list.addRow(new InstalledRow(null));
    // Each family gets a header styled from its first face, followed by one row per face.
    for (final String name : FontLibrary.families()) {
      final List<FontLibrary.Face> faces = FontLibrary.family(name);
      list.addRow(new FamilyRow(name, faces.getFirst()));
      for (final FontLibrary.Face face : faces) {
        list.addRow(new InstalledRow(face));
      }
    }
    // Shown under the vanilla row when the library holds no faces.
    if (FontLibrary.faces().isEmpty()) {
      list.addRow(new TextRow(Component.translatable("skyme.fonts.none"), SkyMeUi.TEXT_MUTED));
    }

    list.setScrollAmount(scroll);
  }

  /** Watches for installed fonts to appear and vanish. */
  @Override
  public void tick() {
    if (libraryGeneration != FontLibrary.generation()) {
      reload();
    }
  }

  /**
   * Enter in the search box is consumed here, so it does not also reach the default key handling.
   */
  @Override
  public boolean keyPressed(final KeyEvent event) {
    // Enter in the search box searches.
    if (input != null
        && input.isFocused()
        && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
      check();
      return true;
    }
    return super.keyPressed(event);
  }

  @Override
  public void extractRenderState(
      final GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick) {
    // The frames are drawn before super, which draws the widgets on top of them.
    SkyMeUi.panel(graphics, panelX, panelY, panelWidth, panelHeight);
    graphics.fill(
        panelX + 3,
        panelY + 3,
        panelX + panelWidth - 3,
        panelY + HEADER,
        SkyMeUi.PANEL_RAISED);
    SkyMeUi.accentLine(graphics, panelX + 3, panelY + HEADER, panelWidth - 6);
    graphics.text(font, title, panelX + PAD, panelY + 9, SkyMeUi.TEXT, false);
    if (status != null) {
      // The status gets the space between the title and the right padding. When too wide, it is
      // cut to that space less 6 and ends in an ellipsis, keeping the status style.
      final int left = panelX + PAD + font.width(title) + 12;
      final int right = panelX + panelWidth - PAD;
      Component shown = status;
      if (font.width(shown) > right - left) {
        shown =
            Component.literal(font.plainSubstrByWidth(shown.getString(), right - left - 6) + "…").withStyle(shown.getStyle());
      }
      graphics.text(font, shown, right - font.width(shown), panelY + 9, SkyMeUi.TEXT_MUTED, false);
    }

    // The frame behind the borderless search box is lit while the box has focus.
    SkyMeUi.inset(
        graphics,
        inputX,
        inputY,
        inputWidth,
        BUTTON_HEIGHT,
        input != null && input.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
    if (!placeButtons.isEmpty()) {
      graphics.text(font, Component.translatable("skyme.fonts.applyTo"), panelX + PAD, placeButtons.getFirst().getY() + 4, SkyMeUi.TEXT_MUTED, false);
      Component picked = pickedLine();
      // Leaves room for the same button and its 6 px gap only while that button is visible.
      final int available = panelWidth - PAD * 2 - (same == null || !same.visible ? 0 : same.getWidth() + 6);
      if (font.width(picked) > available) {
        // A shortened line is rebuilt as plain text, so it loses the styling of the face names.
        picked = Component.literal(font.plainSubstrByWidth(picked.getString(), available - 6) + "…");
      }
      graphics.text(font, picked, panelX + PAD, lineY, SkyMeUi.TEXT, false);
    }
    if (list != null) {
      // A 2 px frame around the list, which draws no background of its own.
      SkyMeUi.inset(
          graphics,
          list.getX() - 2,
          list.getY() - 2,
          list.getWidth() + 4,
          list.getHeight() + 4,
          SkyMeUi.SLOT);
    }
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
  }

  @Override
  public void removed() {
    SkyMeFonts.clearPreviews();
    lookups++;
    super.removed();
  }

  @Override
  public void onClose() {
    minecraft.gui.setScreen(parent);
  }

  // ── Test hooks ────────────────────────────────────────────────────────

  /** The rows, as words, in order. */
  public List<String> rowsForTesting() {
    final List<String> out = new ArrayList<>();
    if (list == null) {
      return out;
    }
    for (final Row row : list.children()) {
      out.add(row.text());
    }
    return out;
  }

  /** Searches for {@code name} exactly as typing would. */
  public void checkForTesting(final String name) {
    typed = name;
    if (input != null) {
      input.setValue(name);
    }
    check();
  }

  public boolean checkingForTesting() {
    return checking;
  }

  public FontDownloader.@Nullable Family foundForTesting() {
    return found;
  }

  /** How many face previews have loaded so far. */
  public int previewsForTesting() {
    return previews.size();
  }

  /** How many faces are being installed right now. */
  public int installingForTesting() {
    return installing.size();
  }

  public @Nullable Component statusForTesting() {
    return status;
  }

  /** Picks a place and a face, exactly as the button and the row do. {@code null}
   * place is {@code everything}. */
  public void useForTesting(final @Nullable FontPlace place, final String id) {
    this.place = place;
    updatePlaceButtons();
    use(id);
  }

  /** Downloads one of the faces the last search found, exactly as its button. */
  public void downloadForTesting(final int index) {
    if (found != null) {
      download(found.faces().get(index));
    }
  }

  /** Removes a face, exactly as {@code Delete} does once it is confirmed. */
  public void deleteForTesting(final FontLibrary.Face face) {
    delete(face);
  }

  public void scrollForTesting(final double amount) {
    if (list != null) {
      list.setScrollAmount(amount);
    }
  }

  // ── Rows ──────────────────────────────────────────────────────────────

  /** The scrolling list of rows, drawn without its own background. */
  private final class RowList extends ContainerObjectSelectionList<Row> {
    RowList(final int width, final int height, final int top) {
      super(Minecraft.getInstance(), width, height, top, ROW_HEIGHT);
    }

    void clearRows() {
      this.clearEntries();
    }

    void addRow(final Row row) {
      this.addEntry(row);
    }

    @Override
    public int getRowWidth() {
      // 10 px narrower than the list, which leaves room for the scrollbar 6 px in from the right
      // edge.
      return this.width - 10;
    }

    @Override
    protected int scrollBarX() {
      return this.getRight() - 6;
    }

    @Override
    protected void extractListBackground(final GuiGraphicsExtractor graphics) {
    }

    @Override
    protected void extractListSeparators(final GuiGraphicsExtractor graphics) {
    }
  }

  /**
   * widgets doubles as the focus and narration children, so the list routes clicks and narration
   * to the row's buttons. Subclasses add their buttons in their constructors.
   */
  private abstract static class Row extends ContainerObjectSelectionList.Entry<Row> {
    protected final List<AbstractWidget> widgets = new ArrayList<>();

    @Override
    public List<? extends GuiEventListener> children() {
      return widgets;
    }

    @Override
    public List<? extends NarratableEntry> narratables() {
      return widgets;
    }

    /** The row as plain text, for tests. */
    abstract String text();

    /** Lays a row's buttons out from the content's right edge and returns
     * the x just left of them. */
    protected int layoutButtons(final java.util.List<Button> row) {
      int x = this.getContentX() + this.getContentWidth() - 4;
      for (int i = row.size() - 1; i >= 0; i--) {
        final Button button = row.get(i);
        x -= button.getWidth();
        button.setPosition(x, this.getContentY() + (this.getContentHeight() - button.getHeight()) / 2);
        x -= 3;
      }
      return x;
    }
  }

  /**
   * Marked with "# " in tests. The label sits near the bottom of the row, followed by a faint rule
   * to the right edge.
   */
  private static final class HeaderRow extends Row {
    private final Component label;

    HeaderRow(final Component label) {
      this.label = label;
    }

    @Override
    String text() {
      return "# " + label.getString();
    }

    @Override
    public void extractContent(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final boolean hovered,
        final float partialTick) {
      final Font font = Minecraft.getInstance().font;
      final int y = this.getContentY() + this.getContentHeight() - 12;
      graphics.text(font, label, this.getContentX() + 4, y, 0xFF55CDFC, false);
      graphics.fill(this.getContentX() + 8 + font.width(label), y + 4, this.getContentX() + this.getContentWidth(), y + 5, SkyMeUi.withAlpha(0xFF55CDFC, 96));
    }
  }

  /**
   * Centred vertically, assuming 8 px of text height.
   */
  private static final class TextRow extends Row {
    private final Component label;
    private final int color;

    TextRow(final Component label, final int color) {
      this.label = label;
      this.color = color;
    }

    @Override
    String text() {
      return label.getString();
    }

    @Override
    public void extractContent(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final boolean hovered,
        final float partialTick) {
      graphics.text(Minecraft.getInstance().font, label, this.getContentX() + 6, this.getContentY() + (this.getContentHeight() - 8) / 2, this.color, false);
    }
  }

  /** The licence of the family the last search found, with a button that
   * downloads all of its faces. */
  private final class LicenceRow extends Row {
    private final FontDownloader.Family family;
    private final Button all;

    LicenceRow(final FontDownloader.Family family) {
      this.family = family;
      all = button(Component.translatable("skyme.fonts.downloadAll"), FontsScreen.this::downloadAll).color(SkyMeUi.GOOD);
      all.setHeight(16);
      widgets.add(all);
    }

    @Override
    String text() {
      return "licence: " + family.licence();
    }

    @Override
    public void extractContent(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final boolean hovered,
        final float partialTick) {
      final Font font = Minecraft.getInstance().font;
      final int wrap = layoutButtons(java.util.List.of(all)) - 4;
      final int x = this.getContentX() + 6;
      final int width = wrap - x;
      graphics.text(
          font,
          font.plainSubstrByWidth(Component.translatable("skyme.fonts.licence", family.licence()).getString(), width),
          x,
          this.getContentY() + 5,
          family.restricted() ? SkyMeUi.WARN : SkyMeUi.TEXT,
          false);
      graphics.text(
          font,
          font.plainSubstrByWidth(
              (family.restricted()
                      ? Component.translatable("skyme.fonts.licence.restricted")
                      : Component.translatable("skyme.fonts.licence.open"))
                  .getString(),
              width),
          x,
          this.getContentY() + 16,
          SkyMeUi.TEXT_MUTED,
          false);
      // Entries draw their own widgets, so the button is drawn by hand here.
      all.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
  }

  /** A face the last search found online. */
  private final class RemoteRow extends Row {
    private final FontDownloader.Family family;
    private final FontDownloader.RemoteFace face;
    private final Button download;

    RemoteRow(final FontDownloader.Family family, final FontDownloader.RemoteFace face) {
      this.family = family;
      this.face = face;
      download = button(Component.translatable("skyme.fonts.download"), () -> FontsScreen.this.download(face)).color(SkyMeUi.GOOD);
      download.setHeight(16);
      widgets.add(download);
    }

    @Override
    String text() {
      return face.style() + " " + face.weight() + (previews.containsKey(face) ? " [preview]" : "") + (done() ? " [installed]" : "");
    }

    /** Ours this session, or here before we started. */
    private boolean done() {
      // Combines this session's installs with the library, so a face kept from before counts too.
      return installed.contains(face) || isInstalled(family, face);
    }

    @Override
    public void extractContent(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final boolean hovered,
        final float partialTick) {
      final Font font = Minecraft.getInstance().font;
      final int x = this.getContentX();
      final int y = this.getContentY();
      SkyMeUi.control(graphics, x, y, this.getContentWidth(), this.getContentHeight(), hovered, true);

      // The button's state, label and width are worked out again each frame from installing and
      // done(), then laid out at the new width.
      final boolean busy = installing.containsKey(face);
      download.active = !busy && !done();
      download.setMessage(Component.translatable(busy ? "skyme.fonts.downloading" : done() ? "skyme.fonts.isInstalled" : "skyme.fonts.download"));
      download.setWidth(font.width(download.getMessage()) + 14);
      final int wrap = layoutButtons(List.of(download)) - 4;

      graphics.text(font, family.name() + " " + face.style() + " · " + face.weight(), x + 6, y + 4, SkyMeUi.TEXT_MUTED, false);
      // A failure is shown in place of the preview.
      final String shown = previews.get(face);
      // A failure takes the preview's place. The preview comes next, and a loading line shows
      // until either arrives.
      final Component reason = failed.get(face);
      if (reason != null) {
        graphics.text(font, font.plainSubstrByWidth(reason.getString(), wrap - x - 6), x + 6, y + 16, SkyMeUi.BAD, false);
      } else if (shown != null) {
        graphics.text(font, fit(font, SAMPLE, SkyMeFonts.style(shown), wrap - x - 6), x + 6, y + 16, SkyMeUi.TEXT, false);
      } else {
        graphics.text(font, Component.translatable("skyme.fonts.loadingPreview"), x + 6, y + 16, SkyMeUi.TEXT_MUTED, false);
      }
      download.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
  }

  /**
   * The family name is drawn bold in the style of its first face.
   */
  private static final class FamilyRow extends Row {
    private final String family;
    private final FontLibrary.Face first;

    FamilyRow(final String family, final FontLibrary.Face first) {
      this.family = family;
      this.first = first;
    }

    @Override
    String text() {
      return "## " + family;
    }

    @Override
    public void extractContent(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final boolean hovered,
        final float partialTick) {
      final Font font = Minecraft.getInstance().font;
      final int y = this.getContentY() + this.getContentHeight() - 11;
      final MutableComponent name = Component.literal(family).withStyle(SkyMeFonts.style(first.id()).withBold(true));
      graphics.text(font, name, this.getContentX() + 4, y, SkyMeUi.TEXT, false);

      // A family with no source that is in DEFAULT_FAMILIES reads as built in. Otherwise it shows
      // the source, then " · " and the licence when there is one. With both empty the string is
      // blank and nothing is drawn.
      final String source =
          first.source().isEmpty() && FontLibrary.DEFAULT_FAMILIES.contains(family)
              ? Component.translatable("skyme.fonts.builtIn").getString()
              : (first.source().isEmpty() ? "" : first.source()) + (first.licence().isEmpty() ? "" : " · " + first.licence());
      if (!source.isBlank()) {
        final int x = this.getContentX() + 10 + font.width(name);
        final int width = this.getContentX() + this.getContentWidth() - x - 4;
        graphics.text(font, font.plainSubstrByWidth(source, width), x, y, SkyMeUi.TEXT_MUTED, false);
      }
    }
  }

  /** A face you have, or the vanilla font when {@code face} is null. */
  private final class InstalledRow extends Row {
    private final FontLibrary.@Nullable Face face;
    private final Button use;
    private final @Nullable Button delete;

    InstalledRow(final FontLibrary.@Nullable Face face) {
      this.face = face;
      final String id = face == null ? "minecraft" : face.id();
      use = button(Component.translatable("skyme.fonts.use"), () -> FontsScreen.this.use(id));
      use.setHeight(16);
      widgets.add(use);
      if (face != null) {
        delete = button(Component.translatable("skyme.fonts.delete"), () -> FontsScreen.this.confirmDelete(face)).color(SkyMeUi.BAD);
        delete.setHeight(16);
        widgets.add(delete);
      } else {
        delete = null;
      }
    }

    /** The id this row stands for; the vanilla row is {@code minecraft}. */
    private String value() {
      return face == null ? "minecraft" : face.id();
    }

    /** The names of the places that use this face. */
    private String usedIn() {
      // Everything counts as minecraft when unset, so the vanilla row lists it then. Places are
      // compared on their stored value, so a place that inherits is not listed under the face it
      // inherits.
      final List<String> places = new ArrayList<>();
      final FontsConfig config = SkyMeFonts.config();
      final String everything = config.everything == null || config.everything.isEmpty() ? "minecraft" : config.everything;
      if (everything.equals(value())) {
        places.add(placeName(null).getString());
      }
      for (final FontPlace place : FontPlace.values()) {
        if (config.get(place).equals(value())) {
          places.add(placeName(place).getString());
        }
      }
      return String.join(", ", places);
    }

    @Override
    String text() {
      final String where = usedIn();
      return (face == null ? "Minecraft" : face.displayName()) + (where.isEmpty() ? "" : " [" + where + "]");
    }

    @Override
    public void extractContent(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final boolean hovered,
        final float partialTick) {
      final Font font = Minecraft.getInstance().font;
      final int x = this.getContentX();
      final int y = this.getContentY();
      final String selected = pickedValue();
      // Same rule as pickedLine. Everything with no value marks the vanilla row, while a place
      // holding an empty value marks no row, which leaves every Use button active.
      final boolean current = value().equals(selected == null || selected.isEmpty() && place == null ? "minecraft" : selected);
      SkyMeUi.control(graphics, x, y, this.getContentWidth(), this.getContentHeight(), hovered, true);
      if (current) {
        graphics.fill(x + 1, y + 1, x + 3, y + this.getContentHeight() - 1, SkyMeUi.ACCENT);
      }

      // The face already used for this place cannot be used again.
      use.active = !current;
      use.setMessage(Component.translatable(current ? "skyme.fonts.inUse" : "skyme.fonts.use"));
      use.setWidth(font.width(use.getMessage()) + 14);
      // The use button goes left of the delete button.
      final java.util.List<Button> buttons = delete == null ? java.util.List.of(use) : java.util.List.of(use, delete);
      final int wrap = layoutButtons(buttons) - 4;
      final int width = wrap - (x + 6);

      final String style = face == null ? Component.translatable("skyme.fonts.minecraft").getString() : face.style() + " · " + face.weight();
      final String where = usedIn();
      // The style and weight are followed by the places using this face, and the whole line is cut
      // to fit the space left of the buttons.
      graphics.text(font, font.plainSubstrByWidth(style + (where.isEmpty() ? "" : "  ✔ " + where), width), x + 6, y + 4, SkyMeUi.TEXT_MUTED, false);
      graphics.text(font, fit(font, SAMPLE, SkyMeFonts.style(value()), width), x + 6, y + 16, SkyMeUi.TEXT, false);
      for (final Button button : buttons) {
        button.extractRenderState(graphics, mouseX, mouseY, partialTick);
      }
    }
  }

  /**
   * Cuts the styled text to the width, treating a negative width as 0, then puts it in display
   * order through Language.
   */
  private static FormattedCharSequence fit(
      final Font font, final String text, final Style style, final int width) {
    final FormattedText fitted = font.substrByWidth(Component.literal(text).withStyle(style), Math.max(0, width));
    return Language.getInstance().getVisualOrder(fitted);
  }

  /** A themed button sized to its label. */
  private Button button(final Component label, final Runnable action) {
    return new Button(font.width(label) + 14, BUTTON_HEIGHT, label, action);
  }

  /** A themed button with a colour for what it is for. */
  private static final class Button
      extends AbstractButton {
    private final Runnable action;
    private int textColor;
    boolean selected;

    Button(final int width, final int height, final Component label, final Runnable action) {
      super(0, 0, width, height, label);
      this.action = action;
    }

    /**
     * Returns the button itself, so it can be chained onto the factory.
     */
    Button color(final int color) {
      this.textColor = color;
      return this;
    }

    @Override
    public void onPress(final InputWithModifiers modifiers) {
      action.run();
    }

    @Override
    protected void extractContents(
        final GuiGraphicsExtractor graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick) {
      if (selected) {
        SkyMeUi.roundedFill(graphics, this.getX(), this.getY(), this.width, this.height, SkyMeUi.ACCENT);
        graphics.fill(
            this.getX() + 1,
            this.getY() + 1,
            this.getX() + this.width - 1,
            this.getY() + this.height - 1,
            SkyMeUi.withAlpha(SkyMeUi.ACCENT, isHoveredOrFocused() ? 112 : 72));
      } else {
        SkyMeUi.control(graphics, this.getX(), this.getY(), this.width, this.height, isHoveredOrFocused(), this.active);
      }
      final Font font = Minecraft.getInstance().font;
      // Inactive buttons use muted text.
      final int color = this.active ? (textColor != 0 ? textColor : SkyMeUi.TEXT) : SkyMeUi.TEXT_MUTED;
      graphics.text(font, getMessage(), this.getX() + (this.width - font.width(getMessage())) / 2, this.getY() + (this.height - 8) / 2, color, false);
    }

    @Override
    protected void updateWidgetNarration(
        final NarrationElementOutput output) {
      defaultButtonNarrationText(output);
    }
  }
}
