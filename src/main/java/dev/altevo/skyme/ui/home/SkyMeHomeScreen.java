package dev.altevo.skyme.ui.home;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.gui.YACLScreen;
import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.OwnRiskMenu;
import dev.altevo.skyme.config.RiskMarker;
import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SkyMeConfigScreen;
import dev.altevo.skyme.features.sounds.SoundControl;
import dev.altevo.skyme.features.sounds.ui.SoundManagerScreen;
import dev.altevo.skyme.hud.HudEditorScreen;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudLinks;
import dev.altevo.skyme.mixin.ui.HomeIconItemStackInvoker;
import dev.altevo.skyme.ui.SkyMeSettingsSkin;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.SkyMeUiPack;
import dev.altevo.skyme.ui.patchnotes.PatchNotesButton;
import dev.altevo.skyme.ui.patchnotes.PatchNotesScreen;
import dev.altevo.skyme.update.SelfUpdater;
import dev.altevo.skyme.update.UpdatePanelWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * SkyMe's own home page: a skin over the stock category screen - tiles in
 * raised panel cards under a logo title, clicking one opens that category.
 */
public class SkyMeHomeScreen extends Screen {

    private static final Identifier ICON = Identifier.fromNamespaceAndPath("skyme", "icon.png");

    // Home-menu artwork per category key, under textures/gui/home. Categories
    // whose art is missing show their icon item instead, or a book.
    private static final Map<String, String> ART = logoArt();

    private static final Map<String, String> logoArt() {
        var art = new java.util.HashMap<String, String>();
        art.put("skyme.config.general", "general");
        art.put("skyme.config.fishing", "fishing");
        art.put("skyme.config.dungeons", "dungeons");
        art.put("skyme.config.api", "api");
        art.put("skyme.config.chat", "chat");
        art.put("skyme.config.chatPatches", "chat_patches");
        art.put("skyme.config.visuals", "visuals");
        art.put("skyme.config.clientVisuals", "client_visuals");
        art.put("skyme.config.containers", "containers");
        art.put("skyme.misc", "misc");
        art.put("skyme.dungeons.config.category", "dungeon_solvers");
        art.put("skyme.items.config", "items");
        art.put("skyme.itemList.config", "item_list");
        art.put("skyme.dungeonmap.category", "dungeon_map");
        art.put("skyme.kuudra.config", "kuudra");
        art.put("skyme.slayer.config.category", "slayer");
        art.put("skyme.combat.config.category", "combat");
        art.put("skyme.crimson.config", "crimson_storage");
        art.put("skyme.shFishing.config", "fishing_crimson");
        art.put("skyme.config.auctionBazaar", "bazaar");
        art.put("skyme.islandHud.config", "island_huds");
        art.put("skyme.mining.config", "mining");
        art.put("skyme.foraging.config", "foraging");
        art.put("skyme.hunting.config", "hunting");
        art.put("skyme.helpers", "helpers");
        art.put("skyme.config.waypoints", "waypoints");
        art.put("skyme.gardenLocations", "garden");
        art.put("skyme.config.inventory", "inventory");
        art.put("skyme.events.config", "events");
        art.put("skyme.rift.config", "rift");
        art.put("skyme.config.hudKit", "hud_kit");
        art.put("skyme.config.fonts.category", "fonts");
        art.put("skyme.config.capes.category", "capes");
        art.put("skyme.config.superAnimations", "super_animations");
        // The result is immutable; no entry can change after class load.
        return Map.copyOf(art);
    }

    // Fallback icons for categories without art.
    private static final Map<String, Item> ICONS = Map.ofEntries(
            Map.entry("skyme.config.general", Items.COMPARATOR),
            Map.entry("skyme.config.fishing", Items.FISHING_ROD),
            Map.entry("skyme.config.dungeons", Items.WITHER_SKELETON_SKULL),
            Map.entry("skyme.config.api", Items.TRIPWIRE_HOOK),
            Map.entry("skyme.config.chat", Items.WRITABLE_BOOK),
            Map.entry("skyme.config.visuals", Items.SPYGLASS),
            Map.entry("skyme.config.containers", Items.CHEST),
            Map.entry("skyme.misc", Items.BUNDLE),
            Map.entry("skyme.dungeons.config.category", Items.REDSTONE_TORCH),
            Map.entry("skyme.items.config", Items.DIAMOND_SWORD),
            Map.entry("skyme.dungeonmap.category", Items.FILLED_MAP),
            Map.entry("skyme.kuudra.config", Items.MAGMA_CREAM),
            Map.entry("skyme.slayer.config.category", Items.ZOMBIE_HEAD),
            Map.entry("skyme.crimson.config", Items.BLAZE_POWDER),
            Map.entry("skyme.mining.config", Items.DIAMOND_PICKAXE),
            Map.entry("skyme.foraging.config", Items.IRON_AXE),
            Map.entry("skyme.hunting.config", Items.LEAD));

    static final int TILE_WIDTH = 124;
    static final int TILE_HEIGHT = 34;
    private static final int GAP = 6;
    private static final int PAD = 10;
    private static final int MARGIN = 12;
    private static final int MAX_COLUMNS = 4;
    private static final int HEADER = 46;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Pixels moved per wheel notch.
     */
    private static final int SCROLL_STEP = 40;
    private static final int RESULT_HEIGHT = 24;
    private static final int RESULT_GAP = 2;
    private static final int RESULT_LABEL = 14;
    private static final int MORE_LINE = 14;
    /**
     * Rows past this cap are not drawn; a single line gives how many more matched.
     */
    private static final int MAX_RESULTS = 50;
    // Gap on either side of the patch-notes button.
    private static final int PATCH_NOTES_GAP = 12;
    private static final String SAFETY_KEY = "skyme.config.general.safetySwitch";

    private final @Nullable Screen parent;
    private final List<HomeTile> tiles = new ArrayList<>();
    private final List<HomeTile> shownTiles = new ArrayList<>();
    private @Nullable YetAnotherConfigLib config;
    private @Nullable SettingsSearch index;
    private List<SettingsSearch.Result> results = List.of();

    // Keyboard/controller target:
    // 0..shown-1 = tiles (row-major), shown.. = results.
    private int selected = -1;
    private int labelTop;
    private int resultsTop;

    private String search = "";

    /** Config keys of a pending feature search; applied when the query matches [pinnedQuery]. */
    private List<String> pinnedKeys = List.of();
    private String pinnedQuery = "";
    /** Select the pinned result once it first appears. */
    private boolean selectPinned;
    /**
     * Null means the pinned key is not looked up yet; "" means it was looked up and nothing
     * matched, so the lookup is not repeated.
     */
    private @Nullable String pinnedResolved;
    /**
     * Kept as a double because wheel deltas can be fractional. It is cut to whole pixels when
     * placing rows.
     */
    private double scroll;
    private int maxScroll;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int columns;
    private int gridTop;
    private int gridBottom;
    private int searchX;
    private int searchY;
    private int searchWidth;
    private @Nullable EditBox searchBox;
    private @Nullable UpdatePanelWidget updatePanel;
    private @Nullable PatchNotesButton patchNotesButton;
    private @Nullable FlatButton safetySwitchButton;
    private @Nullable FlatButton ownRiskButton;
    private String updateLayoutKey = "";

    public SkyMeHomeScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.config.title"));
        this.parent = parent;
    }

    /** Open the home screen with a settings search query applied. */
    public static SkyMeHomeScreen searching(@Nullable Screen parent, String query) {
        var screen = new SkyMeHomeScreen(parent);
        // Cut to 32 characters, the search field's max length, so the query the field holds and
        // the pinned query built from it stay equal.
        screen.search = query.length() > 32 ? query.substring(0, 32) : query;
        return screen;
    }

    /**
     * Open matching a feature's settings to its own config keys; once results
     * appear the pinned match is selected, so Enter opens that setting.
     */
    public static SkyMeHomeScreen searchingFor(@Nullable Screen parent, String query, List<String> keys) {
        var screen = searching(parent, query);
        screen.pinnedKeys = keys;
        // Lowered and trimmed the same way query() is, so the equality check in pinnedKey can
        // succeed.
        screen.pinnedQuery = SettingsSearch.lower(screen.search.trim());
        screen.selectPinned = true;
        return screen;
    }

    /** The feature search currently applied, if its query is still unchanged. */
    private @Nullable String pinnedKey() {
        // A pinned search only counts while the trimmed, lowered query still equals the query it
        // opened with. Any edit drops the pin.
        if (pinnedQuery.isEmpty() || !query().equals(pinnedQuery)) {
            return null;
        }
        if (pinnedResolved == null) {
            String resolved = index().firstKnown(pinnedKeys);
            pinnedResolved = resolved != null ? resolved : Objects.requireNonNullElse(index().keyForTitle(pinnedQuery), "");
        }
        return pinnedResolved.isEmpty() ? null : pinnedResolved;
    }

    /**
     * Resolve every hud id to its setting's config key, in the order the elements
     * are given, "" when none matches. Builds a fresh [SettingsSearch] index from
     * the config.
     */
    public static Map<String, String> hudLinksForTesting(Collection<HudElement> elements) {
        // Builds a fresh config and index each call, independent of any open screen.
        SettingsSearch index = SettingsSearch.build(SkyMeConfigScreen.buildConfig());
        Map<String, String> map = new LinkedHashMap<>();
        for (HudElement element : elements) {
            String key = index.firstKnown(HudLinks.settingKeys(element));
            if (key == null) {
                // Fall back to matching the element's name against a setting title.
                key = index.keyForTitle(SettingsSearch.lower(element.name.getString().trim()));
            }
            map.put(element.id, key == null ? "" : key);
        }
        return map;
    }

    /** [pinnedKey] as a test assertion, null when no search is applied. */
    public @Nullable String pinnedKeyForTesting() {
        return pinnedKey();
    }

    /** The home menu while the custom UI is active, the stock category screen otherwise. */
    public static Screen create(@Nullable Screen parent) {
        return SkyMeUi.custom() ? new SkyMeHomeScreen(parent) : SkyMeConfigScreen.create(parent);
    }

    /**
     * Flip between SKYME and CLASSIC, persist the choice and apply the matching
     * skin pack. Returns the style now active.
     */
    public static SkyMeConfig.UiStyle toggleUiStyle() {
        var general = SkyMeConfigManager.get().general;
        general.uiStyle = general.uiStyle == SkyMeConfig.UiStyle.SKYME
                ? SkyMeConfig.UiStyle.CLASSIC
                : SkyMeConfig.UiStyle.SKYME;
        SkyMeConfigManager.save();
        SkyMeUiPack.followStyle();
        return general.uiStyle;
    }

    /** Confirmation shown after a switch; the style name keeps its own accent. */
    public static Component switchedMessage(SkyMeConfig.UiStyle style) {
        Component name = Component.translatable("skyme.config.general.uiStyle." + style.name())
                .withColor(0x55cdfc);
        return Component.translatable("skyme.ui.switched", name).withStyle(ChatFormatting.GRAY);
    }

    @Override
    protected void init() {
        // init runs again on every resize and rebuild, so the tile list is rebuilt from scratch.
        tiles.clear();
        // The config is built once per screen and kept across rebuilds, so tile indexes and the
        // search index refer to the same categories.
        if (this.config == null) {
            this.config = SkyMeConfigScreen.buildConfig();
        }
        var categories = this.config.categories();
        for (int i = 0; i < categories.size(); i++) {
            var category = categories.get(i);
            // Copied to a local so each lambda keeps its own category index.
            int index = i;
            tiles.add(new HomeTile(this, category.name(),
                    optionsHint(optionCount(category)), iconFor(category.name()), () -> openTab(index)));
        }

        // HUD editor entry.
        tiles.add(new HomeTile(this, Component.translatable("skyme.home.editHud"),
                Component.translatable("skyme.home.editHud.hint"), tileIcon("edit_hud", Items.PAINTING),
                () -> minecraft.gui.setScreen(new HudEditorScreen(this))));

        // Sound manager entry - only while sound control is active.
        if (SoundControl.active()) {
            tiles.add(new HomeTile(this, Component.translatable("skyme.sounds.home.tile"),
                    Component.translatable("skyme.sounds.home.hint"), tileIcon("sounds", Items.JUKEBOX),
                    () -> minecraft.gui.setScreen(SoundManagerScreen.create(this))));
        }

        // Manual update check.
        tiles.add(new HomeTile(this, Component.translatable("skyme.update.tile"),
                (Supplier<Component>) SelfUpdater::homeHint, tileIcon("updates", Items.CLOCK), SelfUpdater::checkNow));

        // Adding one GAP accounts for n tiles needing only n-1 gaps. For example, a width of 600
        // gives (600 - 24 - 20 + 6) / 130 = 4 columns, and a width of 300 gives 2. The result is
        // always 1 to 4.
        columns = Mth.clamp((width - MARGIN * 2 - PAD * 2 + GAP) / (TILE_WIDTH + GAP), 1, MAX_COLUMNS);
        // With 4 columns this is 4 * 124 + 3 * 6 + 20 = 534.
        panelWidth = columns * TILE_WIDTH + (columns - 1) * GAP + PAD * 2;
        // Ceiling division, so 21 tiles in 4 columns take 6 rows.
        int rows = (tiles.size() + columns - 1) / columns;
        int bodyHeight = rows * TILE_HEIGHT + (rows - 1) * GAP;

        // The update panel sits between the pinned rows and the tiles; everything
        // below moves by its height.
        updateLayoutKey = updateLayoutKey();
        updatePanel = UpdatePanelWidget.forHome();
        updatePanel.refresh();
        // Measured at 0,0 only to learn the height. The panel is placed for real once panelX and
        // panelY are known.
        int updateHeight = updatePanel.layout(0, 0, panelWidth - PAD * 2);
        // The 4px gap below the update panel exists only when the panel has a height.
        int updateBlock = updateHeight > 0 ? updateHeight + 4 : 0;

        // The pinned safety switch toggle and the OWN RISK entry, right under
        // the header; the tiles start below them.
        boolean safetyOn = SafetySwitch.on();
        MutableComponent safetyLabel = RiskMarker.name(SAFETY_KEY).append(": ")
                .append(Component.translatable(SAFETY_KEY + (safetyOn ? ".on" : ".off"))
                        .withStyle(safetyOn ? ChatFormatting.GREEN : ChatFormatting.RED));
        MutableComponent ownRiskLabel = Component.translatable("skyme.config.general.ownRisk").append(": ")
                .append(Component.translatable("skyme.config.general.ownRisk." + (safetyOn ? "locked" : "open")));
        // Side by side while both labels plus 12px padding fit half the row
        // each; otherwise one full-width row each.
        int contentWidth = panelWidth - PAD * 2;
        int halfWidth = (contentWidth - GAP) / 2;
        // Both labels use the width of the wider one, so the buttons split evenly or not at all.
        boolean sideBySide = Math.max(font.width(safetyLabel), font.width(ownRiskLabel)) + 12 <= halfWidth;
        // 24 when the two buttons share a row, 48 when they stack. Both include the 4px gap under
        // them.
        int pinnedRowsHeight = (sideBySide ? BUTTON_HEIGHT : BUTTON_HEIGHT * 2 + 4) + 4;

        // UI style: both style names in one label; the active one in the
        // accent colour, the other muted.
        boolean custom = SkyMeUi.custom();
        MutableComponent uiStyleLabel = Component.translatable("skyme.home.uiStyle",
                Component.translatable("skyme.config.general.uiStyle.SKYME")
                        .withColor((custom ? SkyMeUi.ACCENT : SkyMeUi.TEXT_MUTED) & 0xffffff),
                Component.translatable("skyme.config.general.uiStyle.CLASSIC")
                        .withColor((custom ? SkyMeUi.TEXT_MUTED : SkyMeUi.ACCENT) & 0xffffff));

        // Theme toggle: names both options, the active one in the accent colour.
        boolean dark = SkyMeUi.dark();
        MutableComponent themeLabel = Component.empty()
                .append(Component.translatable("skyme.home.theme.dark")
                        .withColor((dark ? SkyMeUi.ACCENT : SkyMeUi.TEXT_MUTED) & 0xffffff))
                .append(Component.literal(" / ").withColor(SkyMeUi.TEXT_MUTED & 0xffffff))
                .append(Component.translatable("skyme.home.theme.light")
                        .withColor((dark ? SkyMeUi.TEXT_MUTED : SkyMeUi.ACCENT) & 0xffffff));

        // Footer row: style + theme on the left, PATCH NOTES + Done on the
        // right. Two rows when they cannot sit side by side.
        int bottomHeight = BUTTON_HEIGHT;
        int styleWidth = font.width(uiStyleLabel) + 16;
        int themeWidth = font.width(themeLabel) + 16;
        int doneWidth = 64;
        // All footer parts plus their gaps must fit the content width in one row; otherwise the
        // style and theme toggles move up a row.
        boolean wide = styleWidth + 4 + themeWidth + PATCH_NOTES_GAP + PatchNotesButton.fullWidth(font)
                + PATCH_NOTES_GAP + doneWidth <= panelWidth - PAD * 2;
        int bottomRows = wide ? 1 : 2;

        // Capped at the screen height minus 24. When the cap applies, the grid shrinks and its
        // content scrolls instead.
        panelHeight = Math.min(height - 24,
                HEADER + 8 + pinnedRowsHeight + updateBlock + bodyHeight + 8 + bottomHeight
                        + (bottomRows - 1) * (BUTTON_HEIGHT + 4) + PAD);
        panelX = (width - panelWidth) / 2;
        // Never closer than 6px to the top, even when the panel fills the screen.
        panelY = Math.max(6, (height - panelHeight) / 2);
        // The update panel starts 2px above where the grid would start without it. Its block,
        // including the 4px gap, pushes gridTop down.
        updatePanel.layout(panelX + PAD, panelY + HEADER + 6 + pinnedRowsHeight, panelWidth - PAD * 2);
        gridTop = panelY + HEADER + 8 + pinnedRowsHeight + updateBlock;

        int pinnedY = panelY + HEADER + 6;
        safetySwitchButton = addRenderableWidget(new FlatButton(panelX + PAD, pinnedY,
                sideBySide ? halfWidth : contentWidth, BUTTON_HEIGHT, safetyLabel,
                () -> OwnRiskMenu.toggle(this, this::rebuildWidgets)));
        ownRiskButton = addRenderableWidget(new FlatButton(
                sideBySide ? panelX + PAD + halfWidth + GAP : panelX + PAD,
                sideBySide ? pinnedY : pinnedY + BUTTON_HEIGHT + 4,
                sideBySide ? contentWidth - halfWidth - GAP : contentWidth,
                BUTTON_HEIGHT, ownRiskLabel, () -> OwnRiskMenu.open(this)));
        ownRiskButton.active = !safetyOn;

        int bottomY = panelY + panelHeight - PAD - bottomHeight;
        // In two-row mode the toggle row sits one button row plus 4px above the Done row.
        int styleY = bottomY - (bottomRows - 1) * (BUTTON_HEIGHT + 4);
        // The grid ends 8px above the toggle row, whether that row is the footer or the one above
        // it.
        gridBottom = styleY - 8;

        // Search field in the header, right of the title.
        searchWidth = Mth.clamp(panelWidth - PAD * 2 - 116, 60, 132);
        searchX = panelX + panelWidth - PAD - searchWidth;
        searchY = panelY + 15;
        searchBox = new EditBox(font, searchX + 5, searchY + 4, searchWidth - 10, 9,
                Component.translatable("skyme.home.search"));
        searchBox.setBordered(false);
        searchBox.setTextColor(SkyMeUi.TEXT);
        searchBox.setTextShadow(false);
        searchBox.setHint(Component.translatable("skyme.home.search").withColor(SkyMeUi.TEXT_MUTED & 0xffffff));
        searchBox.setMaxLength(32);
        searchBox.setValue(this.search);
        // Every edit restarts at the top and selects the first entry, so Enter after typing opens
        // the best match.
        searchBox.setResponder(value -> {
            this.search = value;
            this.scroll = 0;
            this.selected = 0;
            layoutTiles();
        });
        addRenderableWidget(searchBox);

        // Toggle the style; the menu reopens over the same parent.
        var switchButton = addRenderableWidget(new FlatButton(panelX + PAD, styleY, styleWidth, BUTTON_HEIGHT,
                uiStyleLabel, this::switchStyle));
        switchButton.setTooltip(Tooltip.create(Component.translatable("skyme.home.uiStyle.@Tooltip")));

        // Theme toggle right next to the style toggle.
        var themeButton = addRenderableWidget(new FlatButton(switchButton.getX() + switchButton.getWidth() + 4, styleY,
                themeWidth, BUTTON_HEIGHT, themeLabel, this::switchTheme));
        themeButton.setTooltip(Tooltip.create(Component.translatable("skyme.home.theme.tooltip")));

        var doneButton = new FlatButton(panelX + panelWidth - PAD - doneWidth, bottomY, doneWidth, BUTTON_HEIGHT,
                CommonComponents.GUI_DONE, this::onClose);

        // Patch notes sit left of Done, fitted to the space the toggles leave.
        int notesRight = panelX + panelWidth - PAD - doneWidth - PATCH_NOTES_GAP;
        // In two-row mode the toggles are on the row above, so the patch-notes button may take the
        // whole row up to Done.
        int notesLeft = wide ? themeButton.getX() + themeButton.getWidth() + PATCH_NOTES_GAP : panelX + PAD;
        patchNotesButton = addRenderableWidget(PatchNotesButton.fitting(font, notesRight, bottomY,
                BUTTON_HEIGHT, notesRight - notesLeft,
                () -> minecraft.gui.setScreen(new PatchNotesScreen(this))));

        addRenderableWidget(doneButton);
        // Added only when the panel takes space. A zero-height update panel stays out of the
        // widget list.
        if (updateBlock > 0) {
            addRenderableWidget(updatePanel);
        }

        // Tiles join as plain widgets, not renderable ones, so the base render pass never draws
        // them; they take input through the screen, and extractRenderState draws them itself
        // inside the grid scissor.
        for (var tile : tiles) {
            addWidget(tile);
        }
        // Must run last: it needs columns, gridTop and gridBottom from above.
        layoutTiles();
    }

    /** The update state the layout was built for; a change means a rebuild. */
    private static String updateLayoutKey() {
        // Combines the status with whether panel content exists. Either one changing forces a
        // rebuild on the next tick.
        return SelfUpdater.status() + "/" + (SelfUpdater.panelContent() != null);
    }

    @Override
    public void tick() {
        super.tick();
        // The update state can change without any input; rebuild so the
        // layout fits the panel again.
        if (!updateLayoutKey.equals(updateLayoutKey())) {
            // A changed update state can change the update panel's height, which shifts the grid
            // and everything under it.
            rebuildWidgets();
        }
    }

    // Nothing is focused on open; typing focuses the search field.
    @Override
    protected void setInitialFocus() {}

    private static int optionCount(ConfigCategory category) {
        int count = 0;
        for (var group : category.groups()) {
            // A list option counts as one option, however many entries its group holds.
            count += group instanceof ListOption ? 1 : group.options().size();
        }
        return count;
    }

    private static Component optionsHint(int count) {
        // Only exactly one uses the singular key; zero uses the plural.
        return count == 1
                ? Component.translatable("skyme.home.option")
                : Component.translatable("skyme.home.options", count);
    }

    /** A menu icon for the item; a model-only stack when building it fails. */
    static ItemStack icon(Item item) {
        // Building with the item's defaults can throw; a model-only stack
        // still shows the icon.
        try {
            var stack = new ItemStack(item);
            // Reading the components forces them to build here, so a failure is caught now rather
            // than while drawing.
            stack.getComponents();
            return stack;
        } catch (RuntimeException ignored) {
            return modelOnly(item);
        }
    }

    private static ItemStack modelOnly(Item item) {
        try {
            var components = new PatchedDataComponentMap(DataComponentMap.EMPTY);
            components.set(DataComponents.ITEM_MODEL, BuiltInRegistries.ITEM.getKey(item));
            // The stack carries only an item-model component, which is enough to draw the icon.
            return HomeIconItemStackInvoker.skyme$create(item.builtInRegistryHolder(), 1, components);
        } catch (RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] No home menu icon for {}", item, e);
            // An empty stack leaves the tile without any icon. tilesWithoutIconForTesting lists
            // such tiles.
            return ItemStack.EMPTY;
        }
    }

    private static HomeTile.Icon iconFor(Component category) {
        var contents = category.getContents();
        String key = contents instanceof TranslatableContents translatable ? translatable.getKey() : null;
        Item item = key != null ? ICONS.get(key) : null;
        // Art is used first, then the mapped item, then a book. Categories whose name is not a
        // translatable key always get the book.
        return tileIcon(key != null ? ART.get(key) : null, item != null ? item : Items.BOOK);
    }

    /**
     * The art tile named [artName] when its texture ships, the item icon
     * otherwise - the fallback that keeps every tile drawn.
     */
    static HomeTile.Icon tileIcon(@Nullable String artName, Item fallback) {
        if (artName != null) {
            Identifier art = SkyMe.id("textures/gui/home/" + artName + ".png");
            if (Minecraft.getInstance().getResourceManager().getResource(art).isPresent()) {
                return new HomeTile.Icon(art, ItemStack.EMPTY);
            }
            SkyMe.LOGGER.warn("[SkyMe] Home menu icon {} is missing, showing an item instead", art);
        }
        return new HomeTile.Icon(null, icon(fallback));
    }

    private Screen openTab(int index) {
        var screen = SkyMeConfigScreen.create(this);
        minecraft.gui.setScreen(screen);
        // Select the tile's category and apply the settings skin to it.
        if (screen instanceof YACLScreen yacl && index < yacl.config.categories().size()) {
            yacl.tabNavigationBar.selectTab(index, false);
            SkyMeSettingsSkin.showCurrentTab(yacl);
        }
        return screen;
    }

    /** Open the tab that contains [entry], its search field filled with the entry's query. */
    private void openSetting(SettingsSearch.Entry entry) {
        // Only a YACL screen has tabs to search. Any other screen opens unchanged.
        if (openTab(entry.categoryIndex()) instanceof YACLScreen yacl) {
            var search = SkyMeSettingsSkin.searchField(yacl.tabManager.getCurrentTab());
            if (search != null) {
                search.setValue(entry.yaclQuery());
            }
        }
    }

    /** Built on first use. */
    private SettingsSearch index() {
        if (index == null) {
            if (config == null) {
                config = SkyMeConfigScreen.buildConfig();
            }
            index = SettingsSearch.build(config);
        }
        return index;
    }

    private String query() {
        return SettingsSearch.lower(search.trim());
    }

    private int shownResults() {
        // Never more than MAX_RESULTS rows, even when more results matched.
        return Math.min(results.size(), MAX_RESULTS);
    }

    private int selectable() {
        // Tiles and results are only selectable while a query is typed; without one, keyboard
        // selection is off.
        return query().isEmpty() ? 0 : shownTiles.size() + shownResults();
    }

    /** Activate a selectable, opens the tile/tab or jumps to the setting. */
    private void activate(int index) {
        if (index < 0) {
            return;
        }
        if (index < shownTiles.size()) {
            shownTiles.get(index).activate();
        } else if (index - shownTiles.size() < shownResults()) {
            openSetting(results.get(index - shownTiles.size()).entry());
        }
    }

    /** Move the keyboard/controller selection and scrolls its row into view. */
    private void select(int index) {
        int count = selectable();
        if (count == 0) {
            return;
        }
        // Clamped, so moving past either end stays on the first or last entry.
        selected = Mth.clamp(index, 0, count - 1);
        int top;
        int bottom;
        if (selected < shownTiles.size()) {
            // Positions are content offsets from the grid top, the same space scroll is measured
            // in.
            top = (selected / columns) * (TILE_HEIGHT + GAP);
            bottom = top + TILE_HEIGHT;
        } else {
            int row = selected - shownTiles.size();
            bottom = resultsTop + row * (RESULT_HEIGHT + RESULT_GAP) + RESULT_HEIGHT;
            // The first result brings the results label into view with it.
            top = row == 0 ? labelTop : bottom - RESULT_HEIGHT;
        }
        int view = gridBottom - gridTop;
        // The view scrolls only as far as needed to bring the selected row fully into view.
        if (top < scroll) {
            scroll = top;
        } else if (bottom > scroll + view) {
            scroll = bottom - view;
        }
        // Re-lays everything out, which also clamps the new scroll to maxScroll.
        layoutTiles();
    }

    /** Flip dark/light mode, persist it and rebuild in the new skin. */
    private void switchTheme() {
        var config = SkyMeConfigManager.get();
        config.general.darkMode = !config.general.darkMode;
        SkyMeConfigManager.save();
        SkyMeUiPack.followStyle();
        rebuildWidgets();
    }

    /** Persist the toggle, tell the player, and reopen the menu in its new skin. */
    private void switchStyle() {
        SkyMe.message(switchedMessage(toggleUiStyle()));
        // Reopen in the new style's own screen over the same parent.
        minecraft.gui.setScreen(create(this.parent));
    }

    /** Filter and place the tiles and, in search mode, the result rows. */
    private void layoutTiles() {
        String query = query();
        shownTiles.clear();
        for (var tile : tiles) {
            tile.matches = query.isEmpty()
                    || tile.getMessage().getString().toLowerCase(Locale.ROOT).contains(query);
            if (tile.matches) {
                shownTiles.add(tile);
            } else {
                // A hidden widget is neither drawn nor clicked, so filtered-out tiles cannot be
                // pressed through the grid.
                tile.visible = false;
            }
        }

        results = query.isEmpty() ? List.of() : index().search(query, pinnedKey());

        // The pending feature search lands in its setting: select the pinned
        // result once.
        if (selectPinned && !results.isEmpty() && results.getFirst().rank() == -1) {
            selected = shownTiles.size(); //the first result
            selectPinned = false;
        }

        int rows = (shownTiles.size() + columns - 1) / columns;
        // With no rows the height is 0, not -GAP.
        int contentHeight = rows == 0 ? 0 : rows * TILE_HEIGHT + (rows - 1) * GAP;
        if (!results.isEmpty()) {
            // The results label sits GAP + 4 below the tiles, or at the top when no tile matches.
            labelTop = contentHeight + (rows > 0 ? GAP + 4 : 0);
            resultsTop = labelTop + RESULT_LABEL;
            // The last row has no gap after it. For example, 3 results end at resultsTop + 3 * 26
            // - 2.
            contentHeight = resultsTop + shownResults() * (RESULT_HEIGHT + RESULT_GAP) - RESULT_GAP;
            if (results.size() > MAX_RESULTS) {
                contentHeight += MORE_LINE;
            }
        }
        // Never negative; 0 means everything fits and no scrollbar is drawn.
        maxScroll = Math.max(0, contentHeight - (gridBottom - gridTop));
        scroll = Mth.clamp(scroll, 0, maxScroll);

        int count = selectable();
        // -1 means nothing is selected. Otherwise the selection is clamped into the new, possibly
        // shorter, list.
        selected = count == 0 ? -1 : Mth.clamp(selected, 0, count - 1);

        int startX = panelX + PAD;
        for (int index = 0; index < shownTiles.size(); index++) {
            var tile = shownTiles.get(index);
            int x = startX + (index % columns) * (TILE_WIDTH + GAP);
            int y = gridTop + (index / columns) * (TILE_HEIGHT + GAP) - (int) scroll;
            tile.setPosition(x, y);
            // Counts as visible while any part overlaps the grid. The scissor clips the rest.
            tile.visible = y + TILE_HEIGHT > gridTop && y < gridBottom;
        }
        for (var tile : tiles) {
            tile.selected = selected >= 0 && selected < shownTiles.size() && shownTiles.get(selected) == tile;
        }
    }

    private int resultY(int row) {
        return gridTop + resultsTop + row * (RESULT_HEIGHT + RESULT_GAP) - (int) scroll;
    }

    /** The result row under the given screen coordinates, or -1. */
    private int resultAt(double mouseX, double mouseY) {
        // Only the row area between the paddings counts, and only inside the grid's visible band.
        if (results.isEmpty() || !inGrid(mouseX, mouseY) || mouseX < panelX + PAD || mouseX >= panelX + panelWidth - PAD) {
            return -1;
        }
        for (int row = 0; row < shownResults(); row++) {
            int y = resultY(row);
            if (mouseY >= y && mouseY < y + RESULT_HEIGHT) {
                return row;
            }
        }
        return -1;
    }

    boolean inGrid(double mouseX, double mouseY) {
        return mouseX >= panelX && mouseX < panelX + panelWidth && mouseY >= gridTop && mouseY < gridBottom;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        SkyMeUi.panel(graphics, panelX, panelY, panelWidth, panelHeight);
        graphics.fill(panelX + 3, panelY + 3, panelX + panelWidth - 3, panelY + HEADER, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + HEADER, panelWidth - 6);

        // Logo; hovering turns it into a close button.
        graphics.blit(RenderPipelines.GUI_TEXTURED, ICON,
                panelX + PAD - 2, panelY + 7, 0, 0, 32, 32, 128, 128, 128, 128);
        if (overLogo(mouseX, mouseY)) {
            drawCloseMark(graphics);
        }
        int titleX = panelX + PAD + 36;
        var pose = graphics.pose();
        pose.pushMatrix();
        // Translate before scaling, so the title is placed in screen pixels and drawn at double
        // size from there.
        pose.translate(titleX, panelY + 9);
        pose.scale(2, 2);
        graphics.text(font, Component.empty()
                        .append(Component.literal("Sky").withColor(SkyMeUi.ACCENT & 0xffffff))
                        .append(Component.literal("Me").withColor(SkyMeUi.ACCENT_WARM & 0xffffff)),
                0, 0, SkyMeUi.TEXT, false);
        pose.popMatrix();
        graphics.text(font, Component.translatable("skyme.home.subtitle", SkyMe.VERSION),
                titleX, panelY + 30, SkyMeUi.TEXT_MUTED, false);

        // Search field backdrop.
        boolean focused = searchBox != null && searchBox.isFocused();
        SkyMeUi.inset(graphics, searchX, searchY, searchWidth, 16, focused ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);

        // This draws buttons, the search field and the update panel. The tiles are drawn below,
        // under the scissor.
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Rows that are partly scrolled out are cut at the grid edges.
        graphics.enableScissor(panelX + 1, gridTop, panelX + panelWidth - 1, gridBottom);
        for (var tile : shownTiles) {
            if (tile.visible) {
                tile.extractRenderState(graphics, mouseX, mouseY, delta);
            }
        }
        extractResults(graphics, mouseX, mouseY);
        graphics.disableScissor();

        if (shownTiles.isEmpty() && results.isEmpty()) {
            var empty = Component.translatable("skyme.home.noResults", search.trim());
            graphics.text(font, empty, width / 2 - font.width(empty) / 2, gridTop + 12, SkyMeUi.TEXT_MUTED, false);
        }
        if (safetySwitchButton != null && safetySwitchButton.isHovered()) {
            graphics.setTooltipForNextFrame(font,
                    font.split(RiskMarker.tooltip(SAFETY_KEY, Component.translatable(SAFETY_KEY + ".@Tooltip")),
                            Math.min(320, width - 32)), mouseX, mouseY);
        } else if (ownRiskButton != null && ownRiskButton.isHovered()) {
            graphics.setTooltipForNextFrame(font,
                    font.split(Component.translatable("skyme.config.general.ownRisk.@Tooltip"),
                            Math.min(320, width - 32)), mouseX, mouseY);
        }

        // Thin scrollbar overlay in the panel's accent.
        if (maxScroll > 0) {
            int barX = panelX + panelWidth - 4;
            int trackHeight = gridBottom - gridTop;
            // The thumb is proportional to the visible share. For a 200px track and maxScroll 100,
            // it is 200 * 200 / 300 = 133px, never under 12.
            int thumbHeight = Math.max(12, trackHeight * trackHeight / (trackHeight + maxScroll));
            // scroll / maxScroll runs from 0 to 1, so the thumb moves from the track top to the
            // track bottom minus its height.
            int thumbY = gridTop + (int) ((trackHeight - thumbHeight) * (scroll / maxScroll));
            graphics.fill(barX, gridTop, barX + 2, gridBottom, SkyMeUi.withAlpha(SkyMeUi.PANEL_BORDER, 0x80));
            graphics.fill(barX, thumbY, barX + 2, thumbY + thumbHeight, SkyMeUi.ACCENT_DIM);
        }
    }

    private boolean overLogo(double mouseX, double mouseY) {
        int x = panelX + PAD - 2;
        int y = panelY + 7;
        return mouseX >= x && mouseX < x + 32 && mouseY >= y && mouseY < y + 32;
    }

    /** The logo tile's close-X and its name, shown only over the logo. */
    private void drawCloseMark(GuiGraphicsExtractor graphics) {
        int x = panelX + PAD - 2;
        int y = panelY + 7;
        graphics.fill(x, y, x + 32, y + 32, SkyMeUi.withAlpha(SkyMeUi.PANEL, 200));
        // Sixteen 2x2 steps along each diagonal draw an X from offset 8 to 24 inside the 32px
        // logo.
        for (int step = 0; step < 16; step++) {
            graphics.fill(x + 8 + step, y + 8 + step, x + 10 + step, y + 10 + step, SkyMeUi.ACCENT_WARM);
            graphics.fill(x + 22 - step, y + 8 + step, x + 24 - step, y + 10 + step, SkyMeUi.ACCENT_WARM);
        }
        graphics.setTooltipForNextFrame(font, Component.translatable("skyme.home.close"), x - 8, y + 44);
    }

    private void extractResults(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (results.isEmpty()) {
            return;
        }
        String query = query();
        int x = panelX + PAD;
        int rowWidth = panelWidth - PAD * 2;

        graphics.text(font, Component.translatable("skyme.home.results", results.size()),
                x + 2, gridTop + labelTop - (int) scroll + 3, SkyMeUi.TEXT_MUTED, false);

        int hovered = resultAt(mouseX, mouseY);
        int textX = x + 8;
        int wide = rowWidth - 16;
        for (int row = 0; row < shownResults(); row++) {
            int y = resultY(row);
            // Rows fully outside the grid are skipped. Partly visible ones are clipped by the
            // scissor.
            if (y + RESULT_HEIGHT <= gridTop || y >= gridBottom) {
                continue;
            }
            var result = results.get(row);
            var entry = result.entry();
            boolean pinned = result.rank() == -1;
            boolean active = row == hovered || selected == shownTiles.size() + row;
            SkyMeUi.control(graphics, x, y, rowWidth, RESULT_HEIGHT, active, true);
            // The pinned result: same card, accent border.
            if (pinned) {
                graphics.outline(x, y, rowWidth, RESULT_HEIGHT, SkyMeUi.ACCENT);
            }
            if (active) {
                graphics.fill(x + 1, y + 4, x + 3, y + RESULT_HEIGHT - 4, SkyMeUi.ACCENT_WARM);
            }

            // The path gets at most 45% of the row. For wide = 486 that is 218px; the name takes
            // what is left.
            String path = fit(font, entry.path(), wide * 45 / 100);
            int pathWidth = font.width(path);
            boolean hasDescription = !entry.description().isEmpty();
            int nameY = hasDescription ? y + 4 : y + 8;
            var name = pinned
                    ? Component.literal(fit(font, entry.name(), wide - pathWidth - 16))
                            .withColor(SkyMeUi.ACCENT & 0xffffff).withStyle(ChatFormatting.BOLD)
                    : highlight(fit(font, entry.name(), wide - pathWidth - 8), query, SkyMeUi.TEXT, SkyMeUi.ACCENT);
            graphics.text(font, name, textX, nameY, SkyMeUi.TEXT, false);
            graphics.text(font, highlight(path, query, SkyMeUi.TEXT_MUTED, SkyMeUi.ACCENT),
                    textX + wide - pathWidth, nameY, SkyMeUi.TEXT_MUTED, false);
            if (hasDescription) {
                Component snippet = highlight(snippet(font, entry.description(), query, wide), query, SkyMeUi.TEXT_MUTED, SkyMeUi.TEXT);
                graphics.text(font, snippet, textX, y + 14, SkyMeUi.TEXT_MUTED, false);
            }
        }
        if (results.size() > MAX_RESULTS) {
            graphics.text(font, Component.translatable("skyme.home.moreResults", results.size() - MAX_RESULTS),
                    x + 2, resultY(shownResults() - 1) + RESULT_HEIGHT + 4, SkyMeUi.TEXT_MUTED, false);
        }
    }

    /** [text] with the first match of [query] in [highlight]. */
    private static Component highlight(String text, String query, int color, int highlight) {
        // Only highlight when lowering kept the length, so the indexes line up.
        int start;
        String lower = SettingsSearch.lower(text);
        // -1 when the query is empty, so an empty query never splits the text.
        start = !query.isEmpty() && lower.length() == text.length() ? lower.indexOf(query) : -1;
        if (start < 0) {
            return Component.literal(text).withColor(color & 0xffffff);
        }
        var line = Component.empty();
        line.append(Component.literal(text.substring(0, start)).withColor(color & 0xffffff));
        line.append(Component.literal(text.substring(start, start + query.length())).withColor(highlight & 0xffffff));
        line.append(Component.literal(text.substring(start + query.length())).withColor(color & 0xffffff));
        return line;
    }

    /**
     * The description fitted to [maxWidth]; when the match would fall past the
     * edge, it starts a little before the match, at a word break if one is close.
     */
    private static String snippet(Font font, String text, String query, int maxWidth) {
        int match = SettingsSearch.lower(text).indexOf(query);
        // A match at 0 or no match (-1) needs no shifting, so the text is fitted from its start.
        if (match <= 0 || queryFits(font, text, match, query, maxWidth)) {
            return fit(font, text, maxWidth);
        }
        // The snippet starts 20 characters before the match. It moves back to a space when one
        // lies fewer than 12 characters before that start.
        int start = Math.max(0, match - 20);
        // Searches backward from start, so the space found is never after it.
        int space = text.lastIndexOf(' ', start);
        if (space >= 0 && start - space < 12) {
            start = space + 1; //start at the word break
        }
        return fit(font, "…" + text.substring(start), maxWidth);
    }

    private static boolean queryFits(Font font, String text, int match, String query, int maxWidth) {
        int end = Math.min(text.length(), match + query.length());
        // Room for the ellipsis is reserved, since the fitted text may end with one.
        return font.width(text.substring(0, end)) <= maxWidth - font.width("…");
    }

    private static String fit(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Clamped so a width narrower than the ellipsis cuts to nothing rather than a negative
        // width.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("…"))) + "…";
    }

    // With a query and nothing or the search field focused, Enter opens the
    // selection and up/down move it.
    @Override
    public boolean keyPressed(KeyEvent event) {
        // With another widget focused, its own keys win. Here only the search field or no focus
        // lets Enter and the arrows drive the selection.
        if (selectable() > 0 && (getFocused() == null || getFocused() == searchBox)) {
            int key = event.key();
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                // With no selection yet, Enter opens the first selectable.
                activate(Math.max(0, selected));
                return true;
            }
            if (key == GLFW.GLFW_KEY_DOWN) {
                select(selected + 1);
                return true;
            }
            if (key == GLFW.GLFW_KEY_UP) {
                select(selected - 1);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typing with nothing focused goes to the search field.
        if (getFocused() == null && searchBox != null) {
            setFocused(searchBox);
        }
        return super.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean queued) {
        // The logo acts as a close button, checked before results and widgets.
        if (event.button() == 0 && overLogo(event.x(), event.y())) {
            onClose();
            return true;
        }
        int result = resultAt(event.x(), event.y());
        if (result >= 0 && event.button() == 0) {
            openSetting(results.get(result).entry());
            return true;
        }
        // A click in the backdrop's padding, outside the edit box, still focuses the field. Clicks
        // on the box itself go to the box through super.
        if (searchBox != null && event.x() >= searchX && event.x() < searchX + searchWidth
                && event.y() >= searchY && event.y() < searchY + 16 && !searchBox.isMouseOver(event.x(), event.y())) {
            setFocused(searchBox);
            return true;
        }
        return super.mouseClicked(event, queued);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, double verticalDelta) {
        if (maxScroll > 0 && inGrid(mouseX, mouseY) && verticalDelta != 0) {
            // Scrolling up gives a positive delta, which moves the content back toward the top.
            // One notch moves 40px.
            scroll = Mth.clamp(scroll - verticalDelta * SCROLL_STEP, 0, maxScroll);
            layoutTiles();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, delta, verticalDelta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // A null parent closes the menu without opening another screen.
        minecraft.gui.setScreen(parent);
    }

    /** The logo tile's center, for click tests. */
    public int[] logoCenterForTesting() {
        // The logo's top-left corner plus half its 32px size.
        return new int[] {panelX + PAD - 2 + 16, panelY + 7 + 16};
    }

    /** The tile titled [title], null when no such tile exists. */
    public @Nullable HomeTile tileForTesting(String title) {
        for (var tile : tiles) {
            if (tile.getMessage().getString().equals(title)) {
                return tile;
            }
        }
        return null;
    }

    /** Titles of the tiles without an icon. */
    public List<String> tilesWithoutIconForTesting() {
        var titles = new ArrayList<String>();
        for (var tile : tiles) {
            if (tile.iconForTesting().isEmpty()) {
                titles.add(tile.getMessage().getString());
            }
        }
        return titles;
    }

    /** Titles of the tiles still drawn by their item icon instead of art. */
    public List<String> tilesWithoutArtForTesting() {
        var titles = new ArrayList<String>();
        for (var tile : tiles) {
            if (tile.iconForTesting().art() == null) {
                titles.add(tile.getMessage().getString());
            }
        }
        return titles;
    }

    /** Every built tile title mapped to its art texture, null where an item icon draws instead. */
    public Map<String, @Nullable Identifier> tileArtForTesting() {
        var art = new LinkedHashMap<String, @Nullable Identifier>();
        for (var tile : tiles) {
            art.put(tile.getMessage().getString(), tile.iconForTesting().art());
        }
        return art;
    }

    /** Titles of the tiles the current filter shows. */
    public List<String> shownTilesForTesting() {
        var titles = new ArrayList<String>();
        for (var tile : shownTiles) {
            titles.add(tile.getMessage().getString());
        }
        return titles;
    }

    /** The rows currently drawn: "name | path", for exact assertions on the ranking. */
    public List<String> shownResultsForTesting() {
        var rows = new ArrayList<String>();
        for (int row = 0; row < shownResults(); row++) {
            var entry = results.get(row).entry();
            rows.add(entry.name() + " | " + entry.path());
        }
        return rows;
    }

    /** A result row's center, keyboard-selects it first. */
    public int[] resultCenterForTesting(int row) {
        // Selecting first scrolls the row into view, so resultY returns where the row is drawn
        // now.
        select(shownTiles.size() + row); //scrolls the row into view, so the rects below are current
        return new int[] {panelX + panelWidth / 2, resultY(row) + RESULT_HEIGHT / 2};
    }

    /** The update panel when the screen shows it, for real rect and press assertions. */
    public @Nullable UpdatePanelWidget updatePanelForTesting() {
        // Reported only while the panel is visible and takes space.
        return updatePanel != null && updatePanel.visible && updatePanel.getHeight() > 0 ? updatePanel : null;
    }

    /** The patch-notes button, for anchor and tooltip assertions. */
    public @Nullable PatchNotesButton patchNotesButtonForTesting() {
        return patchNotesButton;
    }

    /** Rebuild the widgets, as a changed update state does. */
    public void rebuildForTesting() {
        rebuildWidgets();
    }

    /** The pinned safetySwitch toggle, for pinned-rows assertions. */
    public @Nullable FlatButton safetySwitchButtonForTesting() {
        return safetySwitchButton;
    }

    /** The OWN RISK entry next to the pinned toggle, for pinned-rows assertions. */
    public @Nullable FlatButton ownRiskButtonForTesting() {
        return ownRiskButton;
    }

    public int[] searchFieldForTesting() {
        return new int[] {searchX + searchWidth / 2, searchY + 8};
    }

    /** How many settings the search indexes. */
    public int indexedSettingsForTesting() {
        return index().size();
    }

    public String searchForTesting() {
        return search;
    }

    public int resultCountForTesting() {
        return results.size();
    }

    public void setSearchForTesting(String query) {
        if (searchBox != null) {
            searchBox.setValue(query);
        }
    }

}
