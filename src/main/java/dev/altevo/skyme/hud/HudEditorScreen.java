package dev.altevo.skyme.hud;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.home.SkyMeHomeScreen;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Free-positioning editor for every {@link HudElement}:
 *
 * <ul>
 *   <li><b>Left click</b> dragging an element moves it; with shift held it
 *       snaps to alignment guides and other elements.</li>
 *   <li><b>Left click</b> on a corner resizes it about the opposite (fixed)
 *       corner.</li>
 *   <li><b>Right click</b> resets its position and scale.</li>
 *   <li><b>Middle click</b> opens its settings.</li>
 *   <li><b>Scroll</b> changes its scale; with shift held it can match the
 *       size of another element.</li>
 * </ul>
 *
 * The top strip filters which elements show: <em>location</em> (elements
 * that belong where the player is now), <em>category</em> and <em>type</em>
 * (see {@link HudGroups}), plus a case-insensitive search. Filtered-out
 * elements can neither be dragged nor picked, and the filter never changes
 * whether an element is enabled. Further chips open the element list, the
 * layout being edited and the presets.
 */
public class HudEditorScreen extends Screen {
    private static final int OUTLINE = 0xFF55CDFC;
    private static final int OUTLINE_HOVERED = 0xFFF7A8B8;
    private static final int GRID_LINE = 0x22FFFFFF;
    private static final int CENTER_LINE = 0x40FFFFFF;
    private static final int GUIDE_LINE = 0xFFFFFF55;
    /** Padding inside the popup panels. */
    private static final int FILTER_PAD = 5;
    private static final int CHIP_GAP = 3;
    /** How long Locate pulses its element. */
    private static final long LOCATE_MILLIS = 2400L;
    private static final long PULSE_MILLIS = 600L;
    /** Smallest drawn size of an element's longer side. */
    static final float MIN_PIXELS_LONG = 8f;
    /** Smallest drawn size of an element's shorter side. */
    static final float MIN_PIXELS_SHORT = 4f;

    private final @Nullable Screen parent;
    /** The element being moved, if any. */
    private @Nullable HudElement dragging;
    /** Cursor offset from the element's top-left when the drag started. */
    private double dragOffsetX;
    private double dragOffsetY;
    /** Snapped alignment lines as screen coordinates (-1: none). */
    private int guideX = -1;
    private int guideY = -1;
    /** Elements lined up with the dragged one, outlined along with the guides. */
    private final List<HudManager.Bounds> partners = new ArrayList<>();
    /** The element matched in size by a snapped scroll or resize, outlined briefly. */
    private HudManager.@Nullable Bounds sizePartner;
    /** Whether the match was on width (else height). */
    private boolean sizePartnerWidth;
    private long sizePartnerUntil;
    private @Nullable HudElement resizing;
    /** The fixed corner a resize scales about. */
    private int anchorX;
    private int anchorY;
    private boolean growLeft;
    private boolean growUp;
    private int baseWidth;
    private int baseHeight;
    private float startScale;
    /** The element being pulsed by Locate, and when the pulse started. */
    private @Nullable HudElement locating;
    private long locateStart;

    private enum Popup { NONE, FILTER, ELEMENTS, PRESETS }

    private Popup popup = Popup.NONE;
    private String search = "";
    /** All chips and fields, so they can be drawn and hit-tested together. */
    private final List<AbstractWidget> filterWidgets = new ArrayList<>();
    /** The same controls by key. */
    private final Map<String, AbstractWidget> filterWidgetsByKey = new LinkedHashMap<>();
    private final List<RowLabel> rowLabels = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();
    private @Nullable EditBox searchBox;
    /** The chips always on screen: the Show toggle, the popup openers and the layout chips. */
    private final List<AbstractWidget> topRow = new ArrayList<>();
    private @Nullable AbstractWidget toggle;
    private @Nullable AbstractWidget showingChip;
    private @Nullable AbstractWidget layoutChip;
    private @Nullable AbstractWidget clearChip;
    private @Nullable AbstractWidget presetsChip;
    /** Whether the layout's clear chip waits for its confirming click. */
    private boolean clearArmed = false;
    private int topRowBottom;
    private int panelX, panelY, panelWidth, panelHeight;
    /** The selected preset's name and the name half of the Save row. */
    private String selectedPreset = "";
    private String presetName = "";
    private @Nullable EditBox nameBox;
    /** The action awaiting its confirming second click; empty when none. */
    private String armed = "";
    private @Nullable Component status;
    private long statusUntil;
    /** Index of the first listed-elements row the panel shows, and how many
     * rows fit at once (the panel scrolls beyond that). */
    private int elementsScroll;
    private int elementsTotal;
    private int elementsVisible;
    private int listTop;
    private int rowHeight;

    public HudEditorScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.hudEditor.title"));
        this.parent = parent;
    }

    /**
     * The filter object lives in the config, so chip actions that assign its fields change the
     * stored setting directly. removed() saves it.
     */
    private static SkyMeConfig.HudEditorFilter filter() {
        return SkyMeConfigManager.get().hudEditorFilter;
    }

    /** The visibility check drawing, hit-testing and locating all share:
     * an element has to be enabled and pass the filter. */
    private boolean shown(HudElement element) {
        return element.isEnabled() && matchesFilter(element);
    }

    /** Whether {@code element} passes the editor filter (category, type,
     * search and location). Never looks at whether it is enabled. */
    private boolean matchesFilter(HudElement element) {
        SkyMeConfig.HudEditorFilter f = filter();
        HudGroups.Category category = HudGroups.Category.byName(f.category);
        if (category != null && HudGroups.category(element) != category) return false;

        HudGroups.Type type = HudGroups.Type.byName(f.type);
        if (type != null && HudGroups.type(element) != type) return false;

        // The query is trimmed and lowercased with Locale.ROOT so matching does not depend on the
        // user's locale. An all-space query matches everything.
        String query = search.trim().toLowerCase(Locale.ROOT);
        if (!query.isEmpty()
                && !element.name.getString().toLowerCase(Locale.ROOT).contains(query)) {
            return false;
        }
        return !f.hereOnly || isHere(element);
    }

    /** Whether the element belongs where the player is now: alerts always,
     * categories of the current Skyblock mode's island, elements placed here,
     * and elements outside island-bound categories that would render. */
    private static boolean isHere(HudElement element) {
        HudGroups.Category category = HudGroups.category(element);
        if (category == HudGroups.Category.ALERTS) {
            return true;
        }
        if (SkyblockState.isOnSkyblock()
                && HudGroups.islandCategories(SkyblockState.mode()).contains(category)) {
            return true;
        }
        // placedHere or shouldRender may throw; any exception counts as "not here" so filtering
        // never breaks drawing.
        try {
            return element.placedHere()
                    || !HudGroups.islandBound(category) && element.shouldRender();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Whether any filter narrows the elements shown. */
    private static boolean filterActive(String search) {
        SkyMeConfig.HudEditorFilter f = filter();
        return f.hereOnly
                || !f.category.isEmpty() || !f.type.isEmpty() || !search.isBlank();
    }

    /** What the Show toggle shows: the active filters and how many elements
     * pass them. */
    private Component toggleLabel() {
        SkyMeConfig.HudEditorFilter f = filter();
        List<Component> parts = new ArrayList<>();
        if (f.hereOnly) parts.add(Component.translatable("skyme.hudEditor.filter.view.here"));
        HudGroups.Category category = HudGroups.Category.byName(f.category);
        if (category != null) parts.add(category.label());
        HudGroups.Type type = HudGroups.Type.byName(f.type);
        if (type != null) parts.add(type.label());
        if (!search.isBlank()) {
            parts.add(Component.literal("\"" + search.trim() + "\""));
        }

        // The counts only include enabled elements. For example, a filter passing 3 of 12 enabled
        // elements shows the count 3 of 12.
        int enabled = 0;
        int matching = 0;
        for (HudElement element : HudManager.elements()) {
            if (!element.isEnabled()) continue;
            enabled++;
            if (matchesFilter(element)) matching++;
        }
        MutableComponent scope;
        if (parts.isEmpty()) {
            scope = Component.translatable("skyme.hudEditor.filter.all")
                    .append(" (" + enabled + ")");
        } else {
            scope = Component.empty();
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0) scope.append(" \u00b7 ");
                scope.append(parts.get(i));
            }
            scope.append(" (")
                    .append(Component.translatable("skyme.hudEditor.filter.count",
                            matching, enabled))
                    .append(")");
        }
        return Component.translatable("skyme.hudEditor.filter.show", scope)
                .append(arrow(Popup.FILTER));
    }

    private String arrow(Popup popup) {
        return this.popup == popup ? " \u25b4" : " \u25be";
    }

    /** How many elements will actually show: enabled, passing the filter, and
     * not turned off for the layout being edited. */
    private int showingCount() {
        int shown = 0;
        for (HudElement element : HudManager.elements()) {
            if (!shown(element)) continue;
            if (HudLayouts.hidden(element)) continue;
            shown++;
        }
        return shown;
    }

    /** The label of the Elements button, with the showing count. */
    private Component showingLabel() {
        return Component.translatable("skyme.hudEditor.elements", showingCount())
                .append(arrow(Popup.ELEMENTS));
    }

    /** The label of the Presets button, naming the current preset if any. */
    private Component presetsLabel() {
        String current = HudPresets.current();
        return (current.isEmpty()
                ? Component.translatable("skyme.hudEditor.presets")
                : Component.translatable("skyme.hudEditor.presets.current", current))
                .append(arrow(Popup.PRESETS));
    }

    /** Where the help text ends, so everything placed under it starts below
     * it: the help wraps on narrow windows. */
    private int helpBottom() {
        // These values mirror the drawing. Without the redesign, help is drawn at y 18 with a 9 px
        // line. With it, the card starts at y 4 and has a 22 px header, 10 px per wrapped line and
        // 2 px below; extractHelpPanel uses the same sizes. Two lines give 4 + 22 + 20 + 2 = 48.
        if (!SkyMeUi.custom()) return 18 + 9;
        int width = Math.max(100, this.width - 40);
        int lines = font.split(Component.translatable("skyme.hudEditor.help"), width).size();
        return 4 + 22 + lines * 10 + 2;
    }

    /** Chips are smaller in the redesign. */
    private int chipHeight() {
        return SkyMeUi.custom() ? 12 : 16;
    }

    @Override
    protected void init() {
        // rebuildWidgets calls init again, so every list and reference is reset first. A
        // panelWidth of 0 means no panel, and both hit-testing and drawing check for that.
        filterWidgets.clear();
        filterWidgetsByKey.clear();
        rowLabels.clear();
        fields.clear();
        topRow.clear();
        searchBox = null;
        nameBox = null;
        panelWidth = 0;
        panelHeight = 0;
        int chip = chipHeight();
        int y = helpBottom() + CHIP_GAP;
        // All top-row chips are placed at x 0 and then centred and wrapped
        // onto as many rows as needed by layoutTopRow.
        toggle = addChip("toggle", 0, y, toggleLabel(), popup == Popup.FILTER,
                () -> togglePopup(Popup.FILTER),
                Component.translatable("skyme.hudEditor.filter.@Tooltip"));
        topRow.add(toggle);
        showingChip = addChip("elements", 0, y, showingLabel(), popup == Popup.ELEMENTS,
                () -> togglePopup(Popup.ELEMENTS),
                Component.translatable("skyme.hudEditor.elements.@Tooltip"));
        topRow.add(showingChip);
        // The layout chip only exists when layouts do. Clearing is only
        // offered once there is something to clear.
        layoutChip = null;
        clearChip = null;
        if (HudLayouts.enabled()) {
            HudLayouts.Activity activity = HudLayouts.editing();
            layoutChip = addChip("layout", 0, y, layoutLabel(activity), activity != null,
                    () -> {
                        HudLayouts.cycleEditing();
                        clearArmed = false;
                        rebuildWidgets();
                    },
                    Component.translatable("skyme.hudEditor.layout.@Tooltip"));
            topRow.add(layoutChip);
            // The clear chip exists only while a layout is being edited and that layout has
            // changes of its own.
            if (activity != null && HudLayouts.hasChanges(activity)) {
                clearChip = addChip("layout:clear", 0, y,
                        Component.translatable(clearArmed
                                ? "skyme.hudEditor.layout.clearConfirm"
                                : "skyme.hudEditor.layout.clear"),
                        false, () -> {
                            // The first click arms and relabels the chip, and the second clears.
                            // Cycling the layout disarms it.
                            if (clearArmed) {
                                HudLayouts.clear(activity);
                                clearArmed = false;
                            } else {
                                clearArmed = true;
                            }
                            rebuildWidgets();
                        },
                        Component.translatable("skyme.hudEditor.layout.clear.@Tooltip"));
                topRow.add(clearChip);
            }
        }
        presetsChip = addChip("presets", 0, y, presetsLabel(), popup == Popup.PRESETS,
                () -> togglePopup(Popup.PRESETS),
                Component.translatable("skyme.hudEditor.presets.@Tooltip"));
        topRow.add(presetsChip);
        // The top row is laid out before the popup, because the popup's top is taken from
        // topRowBottom.
        layoutTopRow(y, chip);
        switch (popup) {
            case FILTER -> initFilter(topRowBottom + CHIP_GAP, chip);
            case ELEMENTS -> initElements(topRowBottom + CHIP_GAP, chip);
            case PRESETS -> initPresets(topRowBottom + CHIP_GAP, chip);
            default -> {
            }
        }
    }

    private void togglePopup(Popup target) {
        // Clicking the open popup's chip closes it. Any half-confirmed preset action is dropped
        // when the popup changes.
        popup = popup == target ? Popup.NONE : target;
        armed = "";
        rebuildWidgets();
    }

    /** A preset action chip that needs two clicks: the first arms it and
     * switches its label to the confirming one, the second runs it. */
    private Chip armedChip(String action, Runnable run) {
        String key = "presets:" + action;
        // Whether the chip is armed is read when it is built, to pick its label, and again when it
        // is clicked. row() rebuilds after every chip action, so the label follows.
        boolean arming = armed.equals(action);
        MutableComponent label = Component.translatable(
                "skyme.hudEditor.presets." + action + (arming ? "Confirm" : ""));
        return new Chip(key, label, arming, () -> {
            if (armed.equals(action)) {
                armed = "";
                run.run();
            } else {
                armed = action;
            }
        }, Component.translatable("skyme.hudEditor.presets." + action + ".@Tooltip"));
    }

    private void initFilter(int top, int chip) {
        SkyMeConfig.HudEditorFilter f = filter();
        Component view = Component.translatable("skyme.hudEditor.filter.view");
        Component area = Component.translatable("skyme.hudEditor.filter.area");
        Component type = Component.translatable("skyme.hudEditor.filter.type");
        Component search = Component.translatable("skyme.hudEditor.filter.searchLabel");
        int label = labelWidth(view, area, type, search);

        panelWidth = Math.min(width - 16, 330);
        panelX = (width - panelWidth) / 2;
        panelY = top;
        int chipX = panelX + FILTER_PAD + label;
        int right = panelX + panelWidth - FILTER_PAD;
        int y = panelY + FILTER_PAD;

        List<Chip> views = new ArrayList<>();
        views.add(new Chip("view:all",
                Component.translatable("skyme.hudEditor.filter.view.all"),
                !f.hereOnly, () -> f.hereOnly = false,
                Component.translatable("skyme.hudEditor.filter.view.all.@Tooltip")));
        views.add(new Chip("view:here",
                Component.translatable("skyme.hudEditor.filter.view.here"),
                f.hereOnly, () -> f.hereOnly = true,
                Component.translatable("skyme.hudEditor.filter.view.here.@Tooltip")));
        y = row(view, views, chipX, right, y, chip);

        // Counts of enabled elements per group, shown on each group's chip.
        Map<HudGroups.Category, Integer> byCategory = new EnumMap<>(HudGroups.Category.class);
        Map<HudGroups.Type, Integer> byType = new EnumMap<>(HudGroups.Type.class);
        for (HudElement element : HudManager.elements()) {
            if (!element.isEnabled()) continue;
            byCategory.merge(HudGroups.category(element), 1, Integer::sum);
            byType.merge(HudGroups.type(element), 1, Integer::sum);
        }

        List<Chip> categories = new ArrayList<>();
        categories.add(new Chip("area:any",
                Component.translatable("skyme.hudEditor.filter.any"), f.category.isEmpty(),
                () -> f.category = "", null));
        for (Map.Entry<HudGroups.Category, Integer> entry : byCategory.entrySet()) {
            String key = entry.getKey().name();
            categories.add(new Chip("area:" + key,
                    entry.getKey().label().copy().append(count(entry.getValue())),
                    f.category.equals(key), () -> f.category = key, null));
        }
        y = row(area, categories, chipX, right, y, chip);

        List<Chip> kinds = new ArrayList<>();
        kinds.add(new Chip("type:any",
                Component.translatable("skyme.hudEditor.filter.any"), f.type.isEmpty(),
                () -> f.type = "", null));
        for (Map.Entry<HudGroups.Type, Integer> entry : byType.entrySet()) {
            String key = entry.getKey().name();
            kinds.add(new Chip("type:" + key,
                    entry.getKey().label().copy().append(count(entry.getValue())),
                    f.type.equals(key), () -> f.type = key,
                    Component.translatable(
                            "skyme.hudEditor.type." + key.toLowerCase(Locale.ROOT) + ".@Tooltip")));
        }
        y = row(type, kinds, chipX, right, y, chip);

        // The search box takes the width the clear button leaves over, so
        // both stay on one row.
        rowLabels.add(new RowLabel(search, panelX + FILTER_PAD,
                y + (chip - 8) / 2, mutedColor()));
        Component clearText = Component.translatable("skyme.hudEditor.filter.clear");
        // The search box is kept between 40 and 150 px. For example, 260 px of row, minus a 40 px
        // clear chip and the gap, leaves 217, which is capped to 150.
        int searchWidth = Math.max(40, Math.min(150,
                right - chipX - chipWidth(clearText) - CHIP_GAP));
        EditBox box = addField("search", chipX, y, searchWidth, chip,
                Component.translatable("skyme.hudEditor.filter.search"), 32, this.search, s -> {
                    this.search = s;
                    updateTopRow();
                });
        searchBox = box;
        addChip("clear", chipX + searchWidth + CHIP_GAP, y, clearText, false, () -> {
            f.hereOnly = false;
            f.category = "";
            f.type = "";
            this.search = "";
            rebuildWidgets();
        }, null);
        // The panel ends at the bottom of the search row plus the padding.
        panelHeight = y + (chip + CHIP_GAP) - CHIP_GAP + FILTER_PAD - panelY;
    }

    /** Width of the longest row label, so every chip row starts at the same
     * x instead of jumping around with the label's length. */
    private int labelWidth(Component... labels) {
        int width = 0;
        for (Component label : labels) width = Math.max(width, font.width(label));
        return width + 6;
    }

    private static int mutedColor() {
        return SkyMeUi.custom() ? SkyMeUi.TEXT_MUTED : 0xFFAAAAAA;
    }

    private static int textColor() {
        return SkyMeUi.custom() ? SkyMeUi.TEXT : 0xFFFFFFFF;
    }

    /** How many elements a filter group contains, appended to its chip so the
     * user sees what choosing it buys before doing it. */
    private static Component count(int n) {
        MutableComponent text = Component.literal(" " + n);
        return SkyMeUi.custom()
                ? text.withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF)
                : text.withStyle(ChatFormatting.GRAY);
    }

    /** Selection is shown by colour on the skyme chip, and by a check mark on
     * the vanilla one. */
    private static Component chipText(Component label, boolean selected) {
        return selected && !SkyMeUi.custom()
                ? Component.literal("\u2714 ").withStyle(ChatFormatting.GREEN).append(label)
                : label;
    }

    /** Lays out one row of chips, wrapping onto as many rows as they need, so
     * narrow windows get more rows instead of clipped chips. */
    private int row(Component rowLabel, List<Chip> chips, int chipX, int right, int y, int chipH) {
        rowLabels.add(new RowLabel(rowLabel, panelX + FILTER_PAD,
                y + (chipH - 8) / 2, mutedColor()));
        int x = chipX;
        for (Chip chip : chips) {
            Component label = chipText(chip.label(), chip.selected());
            int w = chipWidth(label);
            // A chip only wraps when it is not the first on its line, so a chip wider than the row
            // is still placed instead of opening an empty line.
            if (x > chipX && x + w > right) {
                x = chipX;
                y += chipH + CHIP_GAP;
            }
            // Every row chip rebuilds after its action, so selection marks and counts refresh.
            addChip(chip.key(), x, y, label, chip.selected(), () -> {
                chip.action().run();
                rebuildWidgets();
            }, chip.tooltip());
            x += w + CHIP_GAP;
        }
        return y + chipH + CHIP_GAP;
    }

    /** A chip's width for its label; placement and wrapping both use it. */
    private int chipWidth(Component label) {
        return font.width(label) + (SkyMeUi.custom() ? 10 : 12);
    }

    private AbstractWidget addChip(String key, int x, int y, Component label,
                                   boolean selected, Runnable action, @Nullable Component tooltip) {
        return addChip(key, x, y, chipWidth(label), chipHeight(), label, selected, action, tooltip);
    }

    private AbstractWidget addChip(String key, int x, int y, int w, int h, Component label,
                                   boolean selected, Runnable action, @Nullable Component tooltip) {
        AbstractWidget chip;
        if (SkyMeUi.custom()) {
            chip = new ChipButton(x, y, w, h, label, selected, action);
            if (tooltip != null) chip.setTooltip(Tooltip.create(tooltip));
        } else {
            Button.Builder builder = Button.builder(label, b -> action.run())
                    .pos(x, y).size(w, h);
            if (tooltip != null) builder.tooltip(Tooltip.create(tooltip));
            chip = builder.build();
        }
        // addWidget registers the control for input only. Drawing happens in extractFilter, so
        // chips can be skipped while an element is dragged.
        addWidget(chip);
        filterWidgets.add(chip);
        // Keys are unique within one init; a repeated key would replace the earlier entry for
        // tests.
        filterWidgetsByKey.put(key, chip);
        return chip;
    }

    /** Adds an editbox and records its area, so the redesign can draw the
     * inset it sits in. */
    private EditBox addField(String key, int x, int y, int w, int h, Component hint, int max,
                             String value, Consumer<String> onChange) {
        // On skyme the borderless box sits inside the drawn inset, with a
        // margin on each side; the vanilla box fills the whole area.
        boolean custom = SkyMeUi.custom();
        // The redesign's box is 8 px narrower than its inset, with 4 px on each side, and one text
        // line tall, centred vertically.
        EditBox box = custom
                ? new EditBox(font, x + 4, y + (h - 8) / 2, w - 8, 9, hint)
                : new EditBox(font, x, y, w, h, hint);
        if (custom) {
            box.setBordered(false);
            box.setTextColor(SkyMeUi.TEXT);
            box.setTextShadow(false);
            box.setHint(hint.copy().withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF));
        } else {
            box.setHint(hint.copy().withStyle(ChatFormatting.DARK_GRAY));
        }
        // The limit is set before the value, so the restored text obeys it.
        box.setMaxLength(max);
        box.setValue(value);
        // The responder is attached after setValue, so filling in the stored text does not fire
        // it.
        box.setResponder(onChange);
        addWidget(box);
        filterWidgets.add(box);
        filterWidgetsByKey.put(key, box);
        fields.add(new Field(x, y, w, h, box));
        return box;
    }

    private void updateTopRow() {
        if (toggle != null) {
            Component label = toggleLabel();
            toggle.setMessage(label);
            toggle.setWidth(chipWidth(label));
        }
        if (showingChip != null) {
            Component label = showingLabel();
            showingChip.setMessage(label);
            showingChip.setWidth(chipWidth(label));
        }
        // The toggle is the first top-row chip, so its y is the row's starting y.
        if (toggle != null) layoutTopRow(toggle.getY(), chipHeight());
    }

    /** Centres the top row's chips, wrapping onto as many rows as they need.
     * Chips change width as their labels do, so this runs on every keystroke
     * in the search box. */
    private void layoutTopRow(int y, int chip) {
        // A 4 px margin is kept on each side. used starts at minus one gap, so the first chip adds
        // no gap; chips of 60, 80 and 70 give 60, 143 and 216.
        int maxWidth = width - 8;
        List<List<AbstractWidget>> rows = new ArrayList<>();
        List<AbstractWidget> row = new ArrayList<>();
        int used = -CHIP_GAP;
        for (AbstractWidget widget : topRow) {
            // The first chip on a row is always placed, even when wider than the window.
            if (!row.isEmpty() && used + CHIP_GAP + widget.getWidth() > maxWidth) {
                rows.add(row);
                row = new ArrayList<>();
                used = -CHIP_GAP;
            }
            row.add(widget);
            used += CHIP_GAP + widget.getWidth();
        }
        if (!row.isEmpty()) rows.add(row);

        int rowY = y;
        for (List<AbstractWidget> items : rows) {
            int total = -CHIP_GAP;
            for (AbstractWidget widget : items) total += CHIP_GAP + widget.getWidth();
            // A row wider than the window gets a negative x and is cut on both sides equally.
            int x = (width - total) / 2;
            for (AbstractWidget widget : items) {
                widget.setX(x);
                widget.setY(rowY);
                x += widget.getWidth() + CHIP_GAP;
            }
            rowY += chip + CHIP_GAP;
        }
        topRowBottom = rowY - CHIP_GAP;
    }

    private static Component layoutLabel(HudLayouts.@Nullable Activity layout) {
        Component name = layout == null
                ? Component.translatable("skyme.hudLayouts.main") : layout.label();
        return Component.translatable("skyme.hudEditor.layout", name).append(" \u25b8");
    }

    private boolean overFilter(double mouseX, double mouseY) {
        // During a drag or resize the panel is neither drawn nor blocks hits, so the element under
        // it stays reachable.
        if (dragging != null || resizing != null) return false;
        if (panelWidth > 0 && mouseX >= panelX && mouseX < panelX + panelWidth
                && mouseY >= panelY && mouseY < panelY + panelHeight) {
            return true;
        }
        for (AbstractWidget widget : filterWidgets) {
            if (mouseX >= widget.getX() && mouseX < widget.getRight()
                    && mouseY >= widget.getY() && mouseY < widget.getBottom()) {
                return true;
            }
        }
        return false;
    }

    private void extractFilter(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        boolean custom = SkyMeUi.custom();
        // Suppressed while an element is moved or resized, or it would cover
        // the very alignment lines the drag shows.
        if (dragging == null && resizing == null) {
            if (panelWidth > 0) {
                if (custom) {
                    SkyMeUi.panel(g, panelX, panelY, panelWidth, panelHeight);
                } else {
                    g.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xE0000000);
                }
                if (popup == Popup.ELEMENTS) extractElementsList(g, mouseX, mouseY);
                for (RowLabel label : rowLabels) {
                    g.text(font, label.text, label.x, label.y, label.color, !custom);
                }
                // The redesign draws its fields as insets, coloured by
                // keyboard focus.
                if (custom) {
                    for (Field field : fields) {
                        SkyMeUi.inset(g, field.x, field.y, field.w, field.h,
                                field.box.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
                    }
                }
            }
            for (AbstractWidget widget : filterWidgets) {
                widget.extractRenderState(g, mouseX, mouseY, delta);
            }
            // Without a panel open, say which layout the edits go to.
            HudLayouts.Activity layout = HudLayouts.editing();
            if (layout != null && panelWidth == 0) {
                Component hint = Component.translatable("skyme.hudEditor.layout.hint", layout.label());
                int w = font.width(hint) + 6;
                int x = (width - w) / 2;
                int y = topRowBottom + CHIP_GAP;
                if (custom) {
                    SkyMeUi.pill(g, font, hint, x, y, SkyMeUi.PANEL_RAISED, SkyMeUi.TEXT);
                } else {
                    g.fill(x, y, x + w, y + font.lineHeight + 2, 0xC0000000);
                    g.text(font, hint, x + 3, y + 2, GUIDE_LINE);
                }
            }
        }

        if (filterActive(search) && HudManager.elements().stream().noneMatch(this::shown)) {
            // Kept below an open panel so the hint is not drawn over it.
            int below = panelWidth > 0 ? panelY + panelHeight + 12 : 0;
            int y = Math.max(height / 2, below);
            g.centeredText(font, Component.translatable("skyme.hudEditor.filter.empty"),
                    width / 2, y, custom ? -5853252 : 0xFFAAAAAA);
        }
    }

    /** Shown elements in layer order, topmost first. */
    private List<HudElement> listedElements() {
        List<HudElement> elements = new ArrayList<>();
        for (HudElement element : HudLayers.topFirst()) {
            if (shown(element)) elements.add(element);
        }
        return elements;
    }

    private void initElements(int top, int chip) {
        panelWidth = Math.min(width - 16, 330);
        panelX = (width - panelWidth) / 2;
        panelY = top;
        rowHeight = chip + 2;
        int labelX = panelX + FILTER_PAD;
        // A second padding is taken off the right, so the scroll bar drawn near the panel's right
        // edge sits clear of the chips.
        int right = panelX + panelWidth - FILTER_PAD - FILTER_PAD;
        int y = panelY + FILTER_PAD;

        Component header = Component.translatable("skyme.hudEditor.elements.header");
        if (HudLayers.customized()) {
            Component reset = Component.translatable("skyme.hudEditor.elements.reset");
            addChip("elements:reset", right - chipWidth(reset), y,
                    reset, false, () -> { HudLayers.resetOrder(); rebuildWidgets(); },
                    Component.translatable("skyme.hudEditor.elements.reset.@Tooltip"));
        }
        rowLabels.add(new RowLabel(header, labelX, y + (chip - 8) / 2, mutedColor()));
        listTop = y + chip + CHIP_GAP;

        List<HudLayers.VanillaPart> fixed = HudLayers.vanilla();
        List<HudElement> listed = listedElements();
        elementsTotal = fixed.size() + listed.size();
        // At least one row is always shown, even when none fits. For example, height 240 and
        // listTop 60 leave 169 px, which fits 12 rows of 14 px.
        int space = height - 6 - FILTER_PAD - listTop;
        elementsVisible = Math.max(1, Math.min(elementsTotal, space / rowHeight));
        // The stored scroll survives rebuilds, so it is clamped again whenever the list may have
        // shrunk.
        elementsScroll = Mth.clamp(elementsScroll, 0, Math.max(0, elementsTotal - elementsVisible));

        // Hide and Show share one width so the row does not shift on toggle.
        Component hide = Component.translatable("skyme.hudEditor.elements.hide");
        Component show = Component.translatable("skyme.hudEditor.elements.show");
        int hideWidth = Math.max(chipWidth(hide), chipWidth(show));
        Component locate = Component.translatable("skyme.hudEditor.elements.locate");
        int locateWidth = chipWidth(locate);
        // Both arrow chips use the width of the up arrow.
        int arrow = chipWidth(Component.literal("\u25b2"));
        for (int i = elementsScroll; i < Math.min(elementsTotal, elementsScroll + elementsVisible); i++) {
            int rowY = listTop + (i - elementsScroll) * rowHeight;
            int textY = rowY + (chip - 8) / 2;
            // Vanilla parts always fill the first rows and cannot be moved. Element rows come
            // after them.
            if (i < fixed.size()) {
                HudLayers.VanillaPart part = fixed.get(i);
                Component tag = Component.translatable("skyme.hudEditor.elements.locked");
                int tagX = right - font.width(tag);
                rowLabels.add(new RowLabel(fit(part.name(), tagX - labelX - 6), labelX, textY, mutedColor()));
                rowLabels.add(new RowLabel(tag, tagX, textY, mutedColor()));
            } else {
                HudElement element = listed.get(i - fixed.size());
                boolean hidden = HudLayouts.hidden(element);
                // Chips are placed right to left with 2 px between them: down, up, Locate, Hide.
                // The name gets what is left.
                int downX = right - arrow;
                addChip("el:down:" + element.id, downX, rowY, arrow, chip,
                        Component.literal("\u25bc"), false,
                        () -> moveLayer(element, false, listed),
                        Component.translatable("skyme.hudEditor.elements.down.@Tooltip"));
                int upX = downX - (arrow + 2);
                addChip("el:up:" + element.id, upX, rowY, arrow, chip,
                        Component.literal("\u25b2"), false,
                        () -> moveLayer(element, true, listed),
                        Component.translatable("skyme.hudEditor.elements.up.@Tooltip"));
                int locateX = upX - (locateWidth + 2);
                addChip("el:locate:" + element.id, locateX, rowY, locateWidth, chip,
                        locate, false, () -> {
                            locating = element;
                            locateStart = Util.getMillis();
                        }, Component.translatable("skyme.hudEditor.elements.locate.@Tooltip"));
                int hideX = locateX - (hideWidth + 2);
                addChip("el:hide:" + element.id, hideX, rowY, hideWidth, chip,
                        hidden ? show : hide, hidden, () -> {
                            // The current hide state is read at click time rather than the
                            // captured one.
                            HudLayouts.setHidden(element, !HudLayouts.hidden(element));
                            rebuildWidgets();
                        }, Component.translatable(hidden
                                ? "skyme.hudEditor.elements.show.@Tooltip"
                                : "skyme.hudEditor.elements.hide.@Tooltip"));
                MutableComponent text = element.name.copy();
                if (hidden) {
                    text = Component.empty().append(text).append(
                            Component.translatable("skyme.hudEditor.elements.hiddenTag"));
                }
                rowLabels.add(new RowLabel(fit(text, hideX - labelX - 6), labelX, textY,
                        hidden ? mutedColor() : textColor()));
            }
        }
        panelHeight = listTop + elementsVisible * rowHeight - 2 + FILTER_PAD - panelY;
    }

    /** Moves a layer one step and keeps its row inside the visible window of
     * the list. */
    private void moveLayer(HudElement element, boolean up, List<HudElement> listed) {
        if (HudLayers.move(element, up, listed)) {
            // The moved row's index counts the vanilla rows first. For example, with 10 visible
            // rows and scroll 0, a row moved to index 10 scrolls the list to 1.
            int row = HudLayers.vanilla().size() + listedElements().indexOf(element);
            if (row < elementsScroll) elementsScroll = row;
            if (row >= elementsScroll + elementsVisible) {
                elementsScroll = row - elementsVisible + 1;
            }
        }
        rebuildWidgets();
    }

    /** Cuts a label to the width the panel leaves for it, so a long element
     * name cannot run under its chips. */
    private Component fit(Component text, int available) {
        if (font.width(text) <= available) return text;
        // The ellipsis width is reserved first. Math.max keeps a too-narrow space to just the
        // ellipsis. The result is plain text, and the row's colour still applies.
        String clipped = font.plainSubstrByWidth(text.getString(), Math.max(0, available - font.width("\u2026")));
        return Component.literal(clipped + "\u2026");
    }

    private void extractElementsList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        boolean custom = SkyMeUi.custom();
        int fixed = HudLayers.vanilla().size();
        int rowX = panelX + 2;
        int rowRight = panelX + panelWidth - 2;
        for (int i = elementsScroll; i < Math.min(elementsTotal, elementsScroll + elementsVisible); i++) {
            // Stripes start one pixel above the row's chips so they frame them.
            int y = listTop + (i - elementsScroll) * rowHeight - 1;
            // Zebra striping plus a rule where the fixed vanilla rows end, so
            // a row's chips read as that row's at a glance.
            if (i % 2 == 1) {
                g.fill(rowX, y, rowRight, y + rowHeight,
                        custom ? SkyMeUi.withAlpha(SkyMeUi.HIGHLIGHT, 96) : 0x18FFFFFF);
            }
            // The rule is skipped when the first element row is the top of the window.
            if (i == fixed && i > elementsScroll) {
                g.fill(rowX, y - 1, rowRight, y, custom ? SkyMeUi.ACCENT : OUTLINE);
            }
        }
        if (elementsTotal > elementsVisible) {
            // trackX holds the track's top y.
            int trackX = listTop;
            int trackH = elementsVisible * rowHeight - 2;
            // The thumb is proportional to the visible share, at least 8 px. For example, a 166 px
            // track with 12 of 30 rows gives 66 px, moving over the remaining 100 px across 18
            // scroll steps.
            int thumb = Math.max(8, trackH * elementsVisible / elementsTotal);
            int thumbY = trackX + (trackH - thumb) * elementsScroll / Math.max(1, elementsTotal - elementsVisible);
            int x = panelX + panelWidth - FILTER_PAD - 2;
            g.fill(x, trackX, x + 2, trackX + trackH,
                    custom ? SkyMeUi.withAlpha(SkyMeUi.OUTLINE, 96) : 0x40FFFFFF);
            g.fill(x, thumbY, x + 2, thumbY + thumb,
                    custom ? SkyMeUi.ACCENT : 0xFFAAAAAA);
        }
    }

    private void initPresets(int top, int chip) {
        panelWidth = Math.min(width - 16, 330);
        panelX = (width - panelWidth) / 2;
        panelY = top;
        Component name = Component.translatable("skyme.hudEditor.presets.name");
        Component saved = Component.translatable("skyme.hudEditor.presets.saved");
        Component picked = Component.translatable("skyme.hudEditor.presets.picked");
        Component reset = Component.translatable("skyme.hudEditor.presets.reset");
        int labelW = labelWidth(name, saved, picked, reset);
        int chipX = panelX + FILTER_PAD + labelW;
        int right = panelX + panelWidth - FILTER_PAD;
        int y = panelY + FILTER_PAD;

        List<String> presets = HudPresets.names();
        // A selection that no longer exists falls back to the current preset, or to none.
        if (!presets.contains(selectedPreset)) {
            selectedPreset = presets.contains(HudPresets.current()) ? HudPresets.current() : "";
        }

        // Name, then Save: picking a preset loads its name here, which is
        // also the name Rename uses.
        rowLabels.add(new RowLabel(name, panelX + FILTER_PAD, y + (chip - 8) / 2, mutedColor()));
        Component saveText = Component.translatable("skyme.hudEditor.presets.save");
        int nameFieldW = Math.max(40, Math.min(150, right - chipX - chipWidth(saveText) - CHIP_GAP));
        nameBox = addField("presets:name", chipX, y, nameFieldW, chip,
                Component.translatable("skyme.hudEditor.presets.namePlaceholder"), 32, presetName,
                s -> presetName = s);
        addChip("presets:save", chipX + nameFieldW + CHIP_GAP, y, saveText, false,
                this::saveNewPreset,
                Component.translatable("skyme.hudEditor.presets.save.@Tooltip"));
        y += chip + CHIP_GAP;

        if (presets.isEmpty()) {
            rowLabels.add(new RowLabel(saved, panelX + FILTER_PAD, y + (chip - 8) / 2, mutedColor()));
            rowLabels.add(new RowLabel(Component.translatable("skyme.hudEditor.presets.none"),
                    chipX, y + (chip - 8) / 2, mutedColor()));
            y += chip + CHIP_GAP;
        } else {
            List<Chip> items = new ArrayList<>();
            for (String entry : presets) {
                // Picking a preset also loads its name into the name field, which Rename then
                // uses.
                items.add(new Chip("preset:" + entry, Component.literal(entry),
                        entry.equals(selectedPreset), () -> {
                            selectedPreset = entry;
                            presetName = entry;
                            armed = "";
                        }, null));
            }
            y = row(saved, items, chipX, right, y, chip);
        }

        // Actions on the selection; load, sync and delete need a second click.
        if (!selectedPreset.isEmpty()) {
            // The name is captured so the actions act on the preset selected when the panel was
            // built.
            String chosen = selectedPreset;
            List<Chip> actions = new ArrayList<>();
            actions.add(armedChip("load", () -> {
                if (HudPresets.load(chosen)) {
                    setStatus(Component.translatable(
                            "skyme.hudEditor.presets.status.loaded", chosen));
                }
            }));
            actions.add(armedChip("sync", () -> {
                if (HudPresets.sync(chosen)) {
                    setStatus(Component.translatable(
                            "skyme.hudEditor.presets.status.synced", chosen));
                }
            }));
            actions.add(new Chip("presets:duplicate",
                    Component.translatable("skyme.hudEditor.presets.duplicate"), false, () -> {
                        armed = "";
                        String copy = HudPresets.duplicate(chosen);
                        if (copy != null) {
                            selectedPreset = copy;
                            presetName = copy;
                            setStatus(Component.translatable(
                                    "skyme.hudEditor.presets.status.duplicated", copy));
                        }
                    }, Component.translatable("skyme.hudEditor.presets.duplicate.@Tooltip")));
            actions.add(new Chip("presets:rename",
                    Component.translatable("skyme.hudEditor.presets.rename"), false, () -> {
                        armed = "";
                        // Rename uses the name typed in the field and adopts whatever name comes
                        // back. Status only shows when the name actually changed.
                        String renamed = HudPresets.rename(chosen, presetName);
                        if (renamed != null) {
                            selectedPreset = renamed;
                            presetName = renamed;
                            if (!renamed.equals(chosen)) {
                                setStatus(Component.translatable(
                                        "skyme.hudEditor.presets.status.renamed", renamed));
                            }
                        }
                    }, Component.translatable("skyme.hudEditor.presets.rename.@Tooltip")));
            actions.add(armedChip("delete", () -> {
                if (HudPresets.delete(chosen)) {
                    selectedPreset = "";
                    setStatus(Component.translatable(
                            "skyme.hudEditor.presets.status.deleted", chosen));
                }
            }));
            y = row(picked, actions, chipX, right, y, chip);
        }

        // Mod defaults replace the working layout, so they need a second
        // click as well.
        List<Chip> resets = new ArrayList<>();
        resets.add(armedChip("defaults", () -> {
            HudPresets.loadModDefaults();
            setStatus(Component.translatable("skyme.hudEditor.presets.status.defaults"));
        }));
        y = row(reset, resets, chipX, right, y, chip);

        // The expiry is checked when the panel is built, so an expired status goes at the next
        // rebuild.
        if (status != null && Util.getMillis() < statusUntil) {
            rowLabels.add(new RowLabel(fit(status, right - panelX - FILTER_PAD * 2),
                    panelX + FILTER_PAD, y + 1,
                    SkyMeUi.custom() ? SkyMeUi.ACCENT : 0xFF55FF55));
            y += 9 + 4;
        }
        panelHeight = y - CHIP_GAP + FILTER_PAD - panelY;
    }

    private void saveNewPreset() {
        armed = "";
        String saved = HudPresets.saveNew(presetName);
        selectedPreset = saved;
        presetName = saved;
        setStatus(Component.translatable("skyme.hudEditor.presets.status.saved", saved));
        // The list just grew: lay out again.
        rebuildWidgets();
    }

    private void setStatus(Component text) {
        status = text;
        // The status stays for 5 s.
        statusUntil = Util.getMillis() + 5000L;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        // Resize cursor over a corner and for the whole of a resize.
        Hit scaled = dragging == null && resizing == null ? hitAt(mouseX, mouseY) : null;
        if (resizing != null || scaled != null && scaled.corner >= 0) {
            g.requestCursor(CursorTypes.RESIZE_ALL);
        }
        if (SkyMeUi.custom()) {
            extractSkyMeStyle(g, scaled, delta);
            extractFilter(g, mouseX, mouseY, delta);
            extractLocate(g);
            return;
        }
        HudElement hovered = active(scaled);
        boolean snap = minecraft.hasShiftDown();

        if (snap) renderGrid(g);
        // Elements are drawn bottom to top; hitAt walks the same order in reverse.
        for (HudElement element : HudLayers.drawOrder()) {
            if (!shown(element)) continue;

            HudManager.Bounds bound = HudManager.bounds(element, true);
            // Translucent backing so the element's whole area shows.
            g.fill(bound.x(), bound.y(), bound.x() + bound.width(),
                    bound.y() + bound.height(), 0x30000000);
            HudManager.renderAt(g, element, true, delta);
            g.outline(bound.x() - 1, bound.y() - 1, bound.width() + 2, bound.height() + 2,
                    element == hovered ? OUTLINE_HOVERED : OUTLINE);
            if (HudLayouts.hidden(element)) {
                hiddenMark(g, element, bound);
            }
        }

        if (hovered != null) {
            handles(g, HudManager.bounds(hovered, true), OUTLINE_HOVERED);
        }
        if (snap && (dragging != null || resizing != null)) {
            extractGuides(g, GUIDE_LINE);
        }
        extractSizePartner(g, GUIDE_LINE);

        g.centeredText(font, Component.translatable("skyme.hudEditor.title")
                .withStyle(ChatFormatting.BOLD), width / 2, 6, -1);
        g.centeredText(font, Component.translatable("skyme.hudEditor.help")
                .withStyle(ChatFormatting.GRAY), width / 2, 18, -1);

        if (hovered != null) {
            HudManager.Bounds bound = HudManager.bounds(hovered, true);
            MutableComponent info = Component.empty()
                    .append(hovered.name)
                    .append(Component.literal(sizeText(bound)).withStyle(ChatFormatting.GRAY));
            // The name goes above the element when 12 px fit there, otherwise below it.
            int y = bound.y() > 12 ? bound.y() - 11 : bound.y() + bound.height() + 3;
            g.text(font, info, bound.x(), y, -1);
        }
        extractFilter(g, mouseX, mouseY, delta);
        extractLocate(g);
    }

    /** The element to highlight: the one a resize or drag has grabbed, else
     * the one under the cursor. */
    private @Nullable HudElement active(@Nullable Hit scaled) {
        if (resizing != null) return resizing;
        if (dragging != null) return dragging;
        return scaled == null ? null : scaled.element();
    }

    /** The scale read-out beside the highlighted element; during a resize it
     * also gives the drawn width and height. */
    private String sizeText(HudManager.Bounds bound) {
        // For example, a scale of 1.25 reads " 125%".
        String text = String.format(" %.0f%%", bound.scale() * 100f);
        if (resizing != null) {
            text += " \u00b7 " + bound.width() + "\u00d7" + bound.height();
        }
        return text;
    }

    /** The redesign's editor look: tinted boxes with corner brackets, the
     * hovered colour reserved for the element in focus, and a floating pill
     * naming it. */
    private void extractSkyMeStyle(GuiGraphicsExtractor g, @Nullable Hit hit, float delta) {
        HudElement hovered = active(hit);
        boolean snap = minecraft.hasShiftDown();

        if (snap) renderSkyMeGrid(g);
        for (HudElement element : HudLayers.drawOrder()) {
            if (!shown(element)) continue;

            HudManager.Bounds bound = HudManager.bounds(element, true);
            boolean focus = element == hovered;
            int tint = focus ? OUTLINE_HOVERED : OUTLINE;
            g.fill(bound.x(), bound.y(), bound.x() + bound.width(),
                    bound.y() + bound.height(), SkyMeUi.withAlpha(tint, focus ? 44 : 22));
            HudManager.renderAt(g, element, true, delta);
            g.outline(bound.x() - 1, bound.y() - 1, bound.width() + 2, bound.height() + 2,
                    SkyMeUi.withAlpha(tint, focus ? 255 : 144));
            corners(g, bound.x() - 1, bound.y() - 1,
                    bound.width() + 2, bound.height() + 2, tint);
            if (HudLayouts.hidden(element)) {
                hiddenMark(g, element, bound);
            }
        }

        if (hovered != null) {
            handles(g, HudManager.bounds(hovered, true), OUTLINE_HOVERED);
        }
        if (snap && (dragging != null || resizing != null)) {
            extractGuides(g, OUTLINE_HOVERED);
        }
        extractSizePartner(g, OUTLINE_HOVERED);

        extractHelpPanel(g);

        if (hovered != null) {
            HudManager.Bounds bound = HudManager.bounds(hovered, true);
            MutableComponent info = Component.empty()
                    .append(hovered.name)
                    .append(Component.literal(sizeText(bound))
                            .withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF));
            int w = font.width(info) + 6;
            // The pill is clamped on screen. Math.max(1, …) keeps the range valid when the pill is
            // wider than the window.
            int x = Mth.clamp(bound.x() - 1, 1, Math.max(1, width - w - 1));
            int y = bound.y() > 15 ? bound.y() - 14 : bound.y() + bound.height() + 3;
            SkyMeUi.roundedFill(g, x - 1, y - 1, w + 2, font.lineHeight + 4, SkyMeUi.ACCENT_WARM);
            SkyMeUi.pill(g, font, info, x, y, SkyMeUi.PANEL_RAISED, SkyMeUi.TEXT);
        }
    }

    /** Held alignment guides shared by the vanilla and skyme drag paints. */
    private void extractGuides(GuiGraphicsExtractor g, int color) {
        // Guides are clamped to the last pixel, so one on the right or bottom edge (equal to width
        // or height) is still drawn.
        int kx = Math.min(guideX, width - 1);
        int ky = Math.min(guideY, height - 1);
        if (guideX >= 0) g.fill(kx, 0, kx + 1, height, color);
        if (guideY >= 0) g.fill(0, ky, width, ky + 1, color);
        for (HudManager.Bounds other : partners) {
            g.outline(other.x() - 2, other.y() - 2, other.width() + 4, other.height() + 4, color);
        }
    }

    /** The "same size" flash both paints share: an outline around the matched
     * element and a note which dimension it matched. */
    private void extractSizePartner(GuiGraphicsExtractor g, int color) {
        HudManager.Bounds partner = sizePartner;
        if (partner == null) return;
        // Shown for as long as a resize lasts; the timer only bounds it
        // afterwards.
        if (Util.getMillis() > sizePartnerUntil && resizing == null) return;
        g.outline(partner.x() - 2, partner.y() - 2, partner.width() + 4, partner.height() + 4, color);
        Component note = Component.translatable(
                sizePartnerWidth ? "skyme.hudEditor.sameWidth" : "skyme.hudEditor.sameHeight");
        // Below the partner when it fits on screen, otherwise above it.
        int y = partner.y() + partner.height() + 3 + font.lineHeight <= height
                ? partner.y() + partner.height() + 3 : Math.max(0, partner.y() - 12);
        g.fill(partner.x() - 1, y - 1, partner.x() + font.width(note) + 2,
                y + font.lineHeight, 0xC0000000);
        g.text(font, note, partner.x() + 1, y, color);
    }

    private void extractLocate(GuiGraphicsExtractor g) {
        HudElement target = locating;
        if (target == null) return;
        long age = Util.getMillis() - locateStart;
        // Locate also ends early if the element is disabled meanwhile.
        if (age > LOCATE_MILLIS || !target.isEnabled()) {
            locating = null;
            return;
        }
        HudManager.Bounds bound = HudManager.bounds(target, true);
        // The phase runs 0–1 every 600 ms. The ring grows 1–9 px as it fades from 255 to 0. At 300
        // ms the ring is 5 px out with alpha 128, and four pulses fit in 2400 ms.
        float phase = (age % PULSE_MILLIS) / (float) PULSE_MILLIS;
        int grow = 1 + Math.round(phase * 8f);
        int alpha = Math.round((1f - phase) * 255f);
        int color = SkyMeUi.custom() ? OUTLINE_HOVERED : OUTLINE_HOVERED;
        g.fill(bound.x(), bound.y(), bound.x() + bound.width(), bound.y() + bound.height(),
                SkyMeUi.withAlpha(color, 64));
        g.outline(bound.x() - 1, bound.y() - 1, bound.width() + 2, bound.height() + 2, color);
        g.outline(bound.x() - 1 - grow, bound.y() - 1 - grow,
                bound.width() + 2 + grow * 2, bound.height() + 2 + grow * 2,
                SkyMeUi.withAlpha(color, alpha));
        g.outline(bound.x() - grow, bound.y() - grow,
                bound.width() + grow * 2, bound.height() + grow * 2,
                SkyMeUi.withAlpha(color, alpha));
    }

    /** The title and instructions as a card of their own, since the skyme
     * look draws no screen background behind them. */
    private void extractHelpPanel(GuiGraphicsExtractor g) {
        Component title = Component.translatable("skyme.hudEditor.title")
                .withStyle(ChatFormatting.BOLD);
        List<FormattedCharSequence> lines = font.split(
                Component.translatable("skyme.hudEditor.help"), Math.max(100, width - 40));
        int textW = font.width(title);
        for (FormattedCharSequence line : lines) textW = Math.max(textW, font.width(line));
        int w = textW + 16;
        // This must stay the same as helpBottom, or the chips would overlap the card or float
        // below it.
        int h = 22 + lines.size() * 10 + 2;
        int x = (width - w) / 2;
        int y = 4;

        // The card is skipped while the element being moved or resized
        // reaches under it, so it never hides that element.
        HudElement moving = dragging != null ? dragging : resizing;
        if (moving != null) {
            HudManager.Bounds bound = HudManager.bounds(moving, true);
            // The overlap test keeps a 2 px margin around the card.
            if (bound.x() < x + w + 2 && bound.x() + bound.width() > x - 2
                    && bound.y() < y + h + 2) {
                return;
            }
        }
        SkyMeUi.panel(g, x, y, w, h);
        g.text(font, title, width / 2 - font.width(title) / 2, y + 5, SkyMeUi.TEXT, false);
        SkyMeUi.accentLine(g, x + 3, y + 17, w - 6);
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i),
                    width / 2 - font.width(lines.get(i)) / 2,
                    y + 22 + i * 10,
                    SkyMeUi.TEXT_MUTED, false);
        }
    }

    /** Dims a HUD that is hidden and says so where it lies, so the editor can
     * still reach it to show it again. The label names the layout when the
     * HUD is hidden only in the active layout, not in the main one. */
    private void hiddenMark(GuiGraphicsExtractor g, HudElement element, HudManager.Bounds bound) {
        g.fill(bound.x(), bound.y(), bound.x() + bound.width(),
                bound.y() + bound.height(), 0xB0200000);
        Component hint = Component.translatable(
                HudLayouts.active() != null && !HudLayouts.hiddenInMain(element)
                        ? "skyme.hudEditor.layout.hidden"
                        : "skyme.hudEditor.hidden");
        // Only where it fits: a long hint against a small element spills over
        // the editor's own controls.
        if (font.width(hint) <= bound.width() + 20) {
            g.centeredText(font, hint,
                    bound.x() + bound.width() / 2,
                    bound.y() + Math.max(0, (bound.height() - 8) / 2), 0xFFFF5555);
        }
    }

    /** Four corner brackets instead of a full rectangle. */
    private static void corners(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // The arms are at most 3 px and at most half the shorter side, so brackets never cross on
        // tiny boxes.
        int arm = Math.min(3, Math.min(w, h) / 2);
        int right = x + w;
        int bottom = y + h;
        g.fill(x - 1, y - 1, x + arm, y + 1, color);
        g.fill(x - 1, y - 1, x + 1, y + arm, color);
        g.fill(right - arm, y - 1, right + 1, y + 1, color);
        g.fill(right - 1, y - 1, right + 1, y + arm, color);
        g.fill(x - 1, bottom - 1, x + arm, bottom + 1, color);
        g.fill(x - 1, bottom - arm, x + 1, bottom + 1, color);
        g.fill(right - arm, bottom - 1, right + 1, bottom + 1, color);
        g.fill(right - 1, bottom - arm, right + 1, bottom + 1, color);
    }

    private static void handles(GuiGraphicsExtractor g, HudManager.Bounds b, int color) {
        for (int i = 0; i < 4; i++) {
            // Corners are numbered 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, the
            // same as cornerAt, and sit on the outline drawn one pixel outside the bounds.
            int x = i == 0 || i == 3 ? b.x() - 1 : b.x() + b.width();
            int y = i == 0 || i == 1 ? b.y() - 1 : b.y() + b.height();
            g.fill(x - 2, y - 2, x + 3, y + 3, 0xFF000000);
            g.fill(x - 1, y - 1, x + 2, y + 2, color);
        }
    }

    private void renderSkyMeGrid(GuiGraphicsExtractor g) {
        int minor = SkyMeUi.withAlpha(OUTLINE, 44);
        int major = SkyMeUi.withAlpha(OUTLINE, 128);
        for (int x = 10; x < width; x += 10) g.fill(x, 0, x + 1, height, minor);
        for (int y = 10; y < height; y += 10) g.fill(0, y, width, y + 1, minor);
        g.fill(width / 2, 0, width / 2 + 1, height, major);
        g.fill(0, height / 2, width, height / 2 + 1, major);
    }

    private void renderGrid(GuiGraphicsExtractor g) {
        for (int x = 10; x < width; x += 10) g.fill(x, 0, x + 1, height, GRID_LINE);
        for (int y = 10; y < height; y += 10) g.fill(0, y, width, y + 1, GRID_LINE);
        g.fill(width / 2, 0, width / 2 + 1, height, CENTER_LINE);
        g.fill(0, height / 2, width, height / 2 + 1, CENTER_LINE);
    }

    /** What the cursor is over: the element and, when it is on one, the
     * corner to drag (-1 for the body). */
    private record Hit(HudElement element, int corner) {}

    private @Nullable Hit hitAt(double mouseX, double mouseY) {
        if (overFilter(mouseX, mouseY)) return null;
        List<HudElement> order = HudLayers.drawOrder();
        // This walks the draw order backwards, so the element drawn on top wins the hit. A corner
        // is tested before the body, so a grab on a corner zone starts a resize.
        for (int i = order.size() - 1; i >= 0; i--) {
            HudElement element = order.get(i);
            if (!shown(element)) continue;

            HudManager.Bounds bound = HudManager.bounds(element, true);
            int corner = cornerAt(bound, mouseX, mouseY);
            if (corner >= 0) return new Hit(element, corner);
            if (bound.contains(mouseX, mouseY)) return new Hit(element, -1);
        }
        return null;
    }

    /** Which corner of an element the cursor sits on: 0 top-left, 1 top-right,
     * 2 bottom-right, 3 bottom-left, -1 none. */
    static int cornerAt(HudManager.Bounds b, double mouseX, double mouseY) {
        // Each corner zone is 5 px on each axis, from 3 px outside the edge to 2 px inside. With x
        // = 100, the left zone is 97 ≤ mouseX < 102. On an element narrower than about 4 px, the
        // zones overlap and the earlier checks win.
        boolean left = mouseX >= b.x() - 3 && mouseX < b.x() + 2;
        boolean right = mouseX >= b.x() + b.width() - 2 && mouseX < b.x() + b.width() + 3;
        boolean top = mouseY >= b.y() - 3 && mouseY < b.y() + 2;
        boolean bottom = mouseY >= b.y() + b.height() - 2 && mouseY < b.y() + b.height() + 3;
        if (left && top) return 0;
        if (right && top) return 1;
        if (right && bottom) return 2;
        if (left && bottom) return 3;
        return -1;
    }

    private @Nullable HudElement elementAt(double mouseX, double mouseY) {
        Hit hit = hitAt(mouseX, mouseY);
        return hit == null ? null : hit.element();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // A click outside an open panel closes it. The same click then goes on to hit-testing, so
        // it can also grab an element.
        if (popup != Popup.NONE && !overFilter(click.x(), click.y())) {
            popup = Popup.NONE;
            armed = "";
            rebuildWidgets();
        }

        Hit hit = hitAt(click.x(), click.y());
        if (hit == null) {
            // On skyme the edit box is smaller than its drawn inset, so a
            // click on the inset's margin focuses the box by hand.
            if (SkyMeUi.custom()) {
                for (Field field : fields) {
                    // Only a click in the inset's margin is focused here. A click on the box
                    // itself, or outside the inset, falls through to the normal handling.
                    if (field.box.isMouseOver(click.x(), click.y()) || click.x() < field.x || click.x() >= field.x + field.w
                                    || click.y() < field.y || click.y() >= field.y + field.h) {
                        continue;
                    }
                    setFocused(field.box);
                    return true;
                }
            }
            return super.mouseClicked(click, doubled);
        }
        HudElement element = hit.element();
        // Grabbing an element drops keyboard focus, so the single-key
        // shortcuts work again instead of typing into a field.
        if (getFocused() != null) {
            setFocused(null);
        }

        // Mouse buttons follow GLFW numbering: 0 left, 1 right, 2 middle. Any other button is
        // passed on.
        if (click.button() == 1) {
            reset(element);
            return true;
        }
        if (click.button() == 2) {
            openSettings(element);
            return true;
        }
        if (click.button() != 0) {
            return super.mouseClicked(click, doubled);
        }

        HudManager.Bounds bound = HudManager.bounds(element, true);
        if (hit.corner() >= 0) {
            startResize(element, bound, hit.corner());
            return true;
        }
        dragging = element;
        // The grab offset is kept so the element moves with the cursor instead of jumping its
        // top-left to it.
        dragOffsetX = click.x() - bound.x();
        dragOffsetY = click.y() - bound.y();
        return true;
    }

    private void startResize(HudElement element, HudManager.Bounds bound, int corner) {
        // Corners 0 and 3 are on the left and 0 and 1 on top. The fixed anchor is the opposite
        // corner.
        growLeft = corner == 0 || corner == 3;
        growUp = corner == 0 || corner == 1;
        anchorX = growLeft ? bound.x() + bound.width() : bound.x();
        anchorY = growUp ? bound.y() + bound.height() : bound.y();
        // Resize divides the cursor's distance from the anchor by these base sizes to get the
        // scale.
        baseWidth = element.width(true);
        baseHeight = element.height(true);
        startScale = bound.scale();
        resizing = element;
    }

    /** Opens an element's settings: its own screen when it has one, otherwise
     * the home screen searching for the element's name and linked settings. */
    private void openSettings(HudElement element) {
        Screen options = element.optionsScreen(this);
        minecraft.gui.setScreen(options != null ? options
                : SkyMeHomeScreen.searchingFor(this, element.name.getString(),
                        HudLinks.settingKeys(element)));
    }

    private List<HudManager.Bounds> others(HudElement self) {
        List<HudManager.Bounds> result = new ArrayList<>();
        for (HudElement other : HudManager.elements()) {
            if (other == self || !shown(other)) continue;
            result.add(HudManager.bounds(other, true));
        }
        return result;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        if (resizing != null) {
            resize(resizing, click.x(), click.y(), minecraft.hasShiftDown());
            return true;
        }
        if (dragging == null) return super.mouseDragged(click, offsetX, offsetY);

        HudManager.Bounds bound = HudManager.bounds(dragging, true);
        SkyMeConfig.HudPosition position = HudManager.editablePosition(dragging);
        // The element is clamped fully on screen. The Math.max(0, …) keeps the range valid when
        // the element is wider or taller than the screen, pinning it to 0.
        double targetX = Mth.clamp(click.x() - dragOffsetX, 0, Math.max(0, width - bound.width()));
        double targetY = Mth.clamp(click.y() - dragOffsetY, 0, Math.max(0, height - bound.height()));
        // Clearing always: letting go of shift mid-drag must not leave the
        // old guides standing where the lines no longer are.
        guideX = -1;
        guideY = -1;
        partners.clear();

        if (minecraft.hasShiftDown()) {
            List<HudManager.Bounds> blockers = others(dragging);
            // Snapping works in whole pixels, so the target is rounded first.
            HudSnapping.Result snapX = HudSnapping.snap((int) Math.round(targetX), bound.width(), width,
                    HudSnapping.targets(width, blockers, true));
            HudSnapping.Result snapY = HudSnapping.snap((int) Math.round(targetY), bound.height(), height,
                    HudSnapping.targets(height, blockers, false));
            targetX = snapX.pos();
            targetY = snapY.pos();
            guideX = snapX.guide();
            guideY = snapY.guide();
            findPartners(blockers);
        }

        // Stored as screen fractions so the position survives resolution changes.
        position.x = (float) (targetX / width);
        position.y = (float) (targetY / height);
        return true;
    }

    /** Collects the elements whose edge or centre lies on a held guide. */
    private void findPartners(List<HudManager.Bounds> blockers) {
        partners.clear();
        for (HudManager.Bounds other : blockers) {
            // Another element is a partner when its left edge, centre (integer-halved) or right
            // edge lies on the vertical guide, or the same along y for the horizontal guide.
            boolean match = (guideX >= 0 && (other.x() == guideX
                    || other.x() + other.width() / 2 == guideX
                    || other.x() + other.width() == guideX))
                    || (guideY >= 0 && (other.y() == guideY
                    || other.y() + other.height() / 2 == guideY
                    || other.y() + other.height() == guideY));
            if (match) partners.add(other);
        }
    }

    /**
     * Scales about the corner that stays put; dividing by the base size keeps
     * the drag 1:1. The axis that moved further from the starting scale
     * decides the factor. With shift held the factor snaps to guides and to
     * other elements' sizes; when the clamp then changes the factor, those
     * hints are dropped.
     */
    private void resize(HudElement element, double mouseX, double mouseY, boolean snap) {
        // A zero base size would divide by zero below, so the resize does nothing until the
        // element has a measurable size.
        if (baseWidth <= 0 || baseHeight <= 0) return;

        // The distance is held at one pixel or more, so dragging past the fixed corner can never
        // give a zero or negative scale.
        double deltaX = Math.max(1, growLeft ? anchorX - mouseX : mouseX - anchorX);
        double deltaY = Math.max(1, growUp ? anchorY - mouseY : mouseY - anchorY);
        float cursor = (float) (deltaX / baseWidth);
        float vertical = (float) (deltaY / baseHeight);
        // The axis whose scale moved further from the starting scale wins. For example, with a
        // base of 100×20 at scale 1, a cursor 150 px right and 22 px down gives 1.5 and 1.1, so
        // the scale becomes 1.5.
        float scale = Math.abs(cursor - startScale) >= Math.abs(vertical - startScale)
                ? cursor : vertical;
        guideX = -1;
        guideY = -1;
        partners.clear();
        sizePartner = null;

        if (snap) {
            List<HudManager.Bounds> blockers = others(element);
            HudSnapping.ScaleResult snapped = HudSnapping.snapScale(scale,
                    baseWidth, baseHeight, anchorX, anchorY, growLeft, growUp,
                    width, height, blockers);
            scale = snapped.scale();
            guideX = snapped.guideX();
            guideY = snapped.guideY();
            findPartners(blockers);
            if (snapped.sameSize() >= 0) {
                sizePartner = blockers.get(snapped.sameSize());
                sizePartnerWidth = snapped.sameWidth();
                // Shown while the resize lasts, and briefly after it.
                sizePartnerUntil = Util.getMillis() + 800L;
            }
        }

        // This is the largest scale that still fits between the fixed corner and the screen edge
        // on both axes. For example, an anchor at x 300 growing left with base width 100 allows
        // 3.0.
        float available = Math.min(
                (float) (growLeft ? anchorX : width - anchorX) / baseWidth,
                (float) (growUp ? anchorY : height - anchorY) / baseHeight);
        float minimum = minScale(element);
        // The maximum is never allowed below the minimum, so the clamp range stays valid when
        // there is little room; the minimum then wins and the element may overhang the edge.
        float maximum = Math.max(minimum,
                Math.min(4f, available));
        float clamped = Mth.clamp(scale, minimum, maximum);
        // A clamped factor no longer sits on the guide or matched size it snapped to, so the hints
        // would be wrong and are cleared.
        if (clamped != scale) {
            guideX = -1;
            guideY = -1;
            partners.clear();
            sizePartner = null;
        }
        scale = clamped;

        int w = HudManager.scaledSize(baseWidth, scale);
        int h = HudManager.scaledSize(baseHeight, scale);
        SkyMeConfig.HudPosition position = HudManager.editablePosition(element);
        position.scale = scale;
        // The top-left is worked out from the fixed corner, so the opposite corner stays put.
        // Growing left puts the left edge at anchor minus the new width, and it is never placed
        // left of 0.
        position.x = (float) Math.max(0, growLeft ? anchorX - w : anchorX) / width;
        position.y = (float) Math.max(0, growUp ? anchorY - h : anchorY) / height;
    }

    /** The smallest scale a drag or scroll may reach: the longer side keeps
     * {@link #MIN_PIXELS_LONG} pixels and the shorter {@link #MIN_PIXELS_SHORT},
     * never below 0.3 and never above 1. */
    static float minScale(HudElement element) {
        int baseW = element.width(true);
        int baseH = element.height(true);
        // An element with no size yet gets the general floor rather than dividing by zero.
        if (baseW <= 0 || baseH <= 0) return 0.3f;
        // For example, a base of 200×10 gives max(8/200, 4/10) = 0.4. A base of 40×40 gives 0.2,
        // which is raised to 0.3. A base of 4×2 gives 2, which is capped at 1.
        float floor = Math.max(MIN_PIXELS_LONG / Math.max(baseW, baseH),
                MIN_PIXELS_SHORT / Math.min(baseW, baseH));
        return Math.min(Math.max(0.3f, floor), 1f);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Releasing any button ends a drag or resize and clears the guides. The size-match flash
        // is left to run out on its own timer.
        dragging = null;
        resizing = null;
        guideX = -1;
        guideY = -1;
        partners.clear();
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        if (popup == Popup.ELEMENTS && panelWidth > 0 && mouseX >= panelX
                && mouseX < panelX + panelWidth && mouseY >= panelY
                && mouseY < panelY + panelHeight) {
            if (amountY != 0) {
                // Each notch moves the list two rows. Scrolling up moves toward the top, and the
                // scroll is kept within 0 and total minus visible rows.
                int target = Mth.clamp(elementsScroll - (int) Math.signum(amountY) * 2,
                        0, Math.max(0, elementsTotal - elementsVisible));
                if (target != elementsScroll) {
                    elementsScroll = target;
                    rebuildWidgets();
                }
            }
            // The scroll is consumed inside the panel even at either end, so it never falls
            // through to scale an element under the panel.
            return true;
        }
        HudElement element = elementAt(mouseX, mouseY);
        // A purely horizontal scroll, or one over empty space, is passed on untouched.
        if (element == null || amountY == 0) return super.mouseScrolled(mouseX, mouseY, amountX, amountY);

        scale(element, amountY, minecraft.hasShiftDown());
        return true;
    }

    /**
     * Changes an element's scale by one step. With {@code snap} the step may
     * instead match another element's size (see
     * {@link HudSnapping#matchSizeStep}); the match is flashed only when the
     * clamp leaves the matched scale untouched.
     */
    private void scale(HudElement element, double scrollY, boolean snap) {
        HudManager.Bounds bound = HudManager.bounds(element, true);
        SkyMeConfig.HudPosition position = HudManager.editablePosition(element);
        // Anchor at the top-left so the element grows from where it is drawn.
        position.x = (float) bound.x() / width;
        position.y = (float) bound.y() / height;
        // Each notch moves the scale by exactly 0.1, whatever the scroll amount.
        float step = scrollY > 0 ? 0.1f : -0.1f;
        float requested = position.scale + step;
        HudManager.Bounds matched = null;
        if (snap) {
            List<HudManager.Bounds> blockers = others(element);
            // The result array holds the new scale, then the matched blocker's index (negative
            // when none), then a positive value when the match was on width.
            float[] result = HudSnapping.matchSizeStep(position.scale,
                    step, element.width(true), element.height(true), blockers);
            requested = result[0];
            if (result[1] >= 0) {
                matched = blockers.get((int) result[1]);
                sizePartnerWidth = result[2] > 0;
            }
        }
        // The scroll step keeps to 0.3–4, and shrinking also stops at minScale. With a floor of
        // 0.4, a scale of 0.45 scrolled down gives 0.35 and is raised to 0.4. The next scroll down
        // at 0.4 leaves it there. A scale already below the floor is never pushed lower.
        float target = Mth.clamp(requested, 0.3f, 4f);
        // Shrinking stops at the minimum scale; at or below it a scroll down
        // leaves the scale as it is.
        if (step < 0) {
            float floor = minScale(element);
            target = position.scale <= floor ? position.scale : Math.max(floor, target);
        }
        position.scale = target;
        // The match is only flashed when the clamp kept the requested scale exactly, because
        // otherwise the sizes no longer agree.
        if (matched != null && target == requested) {
            sizePartner = matched;
            sizePartnerUntil = Util.getMillis() + 1500L;
        }
    }

    /** Scrolls an element's scale one notch, as the mouse wheel does. For the
     * editor tests. */
    public void scrollElementForTesting(HudElement element, double amountY) {
        scale(element, amountY, false);
    }

    /** The same scroll with the size match held, for tests. */
    public void shiftScrollElementForTesting(HudElement element, double amountY) {
        scale(element, amountY, true);
    }

    private boolean typing() {
        for (Field field : fields) {
            if (field.box.isFocused()) return true;
        }
        return false;
    }

    private @Nullable HudElement hoveredElement() {
        // Key shortcuts act on whatever lies under the current mouse position, read in GUI-scaled
        // coordinates.
        return elementAt(minecraft.mouseHandler.getScaledXPos(minecraft.getWindow()),
                minecraft.mouseHandler.getScaledYPos(minecraft.getWindow()));
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Enter or keypad Enter in the preset name field saves a new preset.
        if ((input.key() == 257 || input.key() == 335)
                && nameBox != null && nameBox.isFocused()) {
            saveNewPreset();
            return true;
        }
        // Single-key shortcuts over the hovered element, ignored while typing
        // in a field:
        //   H hide/show the element in the layout being edited
        //   O open the element's settings, if it has its own screen
        //   R reset the element's position and scale
        if (!typing()) {
            // These are GLFW key codes; letters use their uppercase ASCII codes.
            if (input.key() == 72) {
                HudElement hovered = hoveredElement();
                if (hovered != null) {
                    HudLayouts.toggleHidden(hovered);
                    rebuildWidgets();
                    return true;
                }
            }
            if (input.key() == 79) {
                HudElement hovered = hoveredElement();
                // optionsScreen(null) is called here only to probe for a screen. Unlike middle
                // click, O does nothing for an element without its own screen.
                if (hovered != null && hovered.optionsScreen(null) != null) {
                    openSettings(hovered);
                    return true;
                }
            }
            if (input.key() == 82) {
                HudElement hovered = hoveredElement();
                if (hovered != null) {
                    reset(hovered);
                    return true;
                }
            }
        }
        return super.keyPressed(input);
    }

    public @Nullable HudElement draggingForTesting() {
        return dragging;
    }

    /** The element a corner drag is resizing. Public for the editor tests. */
    public @Nullable HudElement resizingForTesting() {
        return resizing;
    }

    public boolean shownForTesting(HudElement element) {
        return shown(element);
    }

    /** Replaces the search text and rebuilds the widgets. */
    public void searchForTesting(String text) {
        search = text;
        rebuildWidgets();
    }

    /** How many elements are currently showing. */
    public int showingCountForTesting() {
        return showingCount();
    }

    /** The alignment guides currently held, as {x, y}: -1 means none. */
    public int[] guidesForTesting() {
        return new int[]{guideX, guideY};
    }

    /** The element being pulsed by Locate, if one is. */
    public @Nullable HudElement locatingForTesting() {
        return locating;
    }

    /** Scrolls the elements list so the element's row sits just below the
     * top. */
    public void showInListForTesting(HudElement element) {
        // The element's row index minus one puts it second in the window, and never before 0.
        elementsScroll = Math.max(0, HudLayers.vanilla().size() + listedElements().indexOf(element) - 1);
        rebuildWidgets();
    }

    /** The centre of the control with the given key, so a test can reach for
     * it with the mouse. Null when no control with that key is on screen. */
    public double @Nullable [] filterControlForTesting(String key) {
        AbstractWidget widget = filterWidgetsByKey.get(key);
        return widget == null ? null
                : new double[]{widget.getX() + widget.getWidth() / 2.0,
                        widget.getY() + widget.getHeight() / 2.0};
    }

    private static void reset(HudElement element) {
        SkyMeConfig.HudPosition position = HudManager.editablePosition(element);
        position.x = -1;
        position.y = -1;
        position.scale = HudDefaults.scale(element);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the editor.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void added() {
        super.added();
        HudLayouts.editorOpened();
    }

    @Override
    public void removed() {
        // The layouts are closed before the save, so whatever state they settle is written too.
        HudLayouts.editorClosed();
        SkyMeConfigManager.save();
        super.removed();
    }

    /** Flips an element's layout-hide state without going through the mouse,
     * which is what {@code H} over the cursor does. For the editor tests. */
    public void toggleHiddenForTesting(HudElement element) {
        HudLayouts.toggleHidden(element);
        rebuildWidgets();
    }

    private record RowLabel(Component text, int x, int y, int color) {}

    /** An edit box and the area of the inset drawn behind it on skyme. */
    private record Field(int x, int y, int w, int h, EditBox box) {}

    /** One selectable control in a chip row. */
    private record Chip(String key, Component label, boolean selected,
                        Runnable action, @Nullable Component tooltip) {}

    /**
     * A chip drawn in the redesign: a subtle control fill rather than the
     * vanilla button, with colour carrying the selected state. Built on
     * {@link AbstractButton} so it keeps the real button's input, focus and
     * narration without any of its rendering.
     */
    private static final class ChipButton extends AbstractButton {
        private final boolean selected;
        private final Runnable action;

        ChipButton(int x, int y, int width, int height, Component label,
                   boolean selected, Runnable action) {
            super(x, y, width, height, label);
            this.selected = selected;
            this.action = action;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            action.run();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // The fill is raised when the chip is selected, hovered or focused.
            boolean active = selected || isHoveredOrFocused();
            SkyMeUi.control(g, getX(), getY(), width, height, active, true);
            // An accent underline marks the selected chip.
            if (selected) {
                g.fill(getX() + 1, getY() + height - 2,
                        getX() + width - 1, getY() + height - 1, SkyMeUi.ACCENT);
            }
            Font font = Minecraft.getInstance().font;
            g.text(font, getMessage(),
                    getX() + (width - font.width(getMessage())) / 2,
                    getY() + (height - 8) / 2,
                    selected ? SkyMeUi.ACCENT
                            : isHoveredOrFocused() ? SkyMeUi.TEXT : SkyMeUi.TEXT_MUTED,
                    false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
