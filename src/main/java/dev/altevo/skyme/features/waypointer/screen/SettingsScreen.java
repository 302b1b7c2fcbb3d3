/*
 * Shows one paged list of rows: either the general switches or the appearance properties. After
 * each click it rebuilds every widget, so the row labels, which are suppliers read in init, show
 * fresh values. The static open methods build an appearance screen whose parent is whatever screen
 * is open at the call; it is scoped by an AppearanceTarget, or global when the target is null.
 * Reads go through value, and writes go through write and inherit, which change the global config
 * directly or the target's scope and then run its afterWrite hook. The config and dungeon config
 * are saved only in onClose.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.WaypointerClient;
import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.Storage;
import dev.altevo.skyme.features.waypointer.config.WaypointStyles;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointStyle;
import dev.altevo.skyme.features.waypointer.dungeon.config.DungeonConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Waypointer's settings: the general switches, and the appearance editor for the global look or
 * for one zone, route or waypoint. Appearance rows cycle booleans and choices on click; other
 * values are typed into the box below and applied with Set. Reset makes a row inherit again.
 */
public class SettingsScreen extends Screen {
    /**
     * Each row takes ROW_H plus ROW_GAP, 22 pixels, of height. init divides the free height by
     * this to get the number of rows per page.
     */
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 2;

    /**
     * The screen that onClose goes back to.
     */
    private final Screen parent;
    private final WaypointerConfig config;
    private final DungeonConfig dungeonConfig;
    /** The scoped look being edited; null for the global look. */
    private final AppearanceTarget target;
    /**
     * True lists the appearance properties and false lists the general switches. The public
     * constructor always passes false.
     */
    private final boolean appearance;
    /**
     * The current page. It is kept across rebuilds and clamped in init, so the page buttons can
     * move it without bounds checks.
     */
    private int page;
    /**
     * The appearance property that the value box, Set and Reset act on. It stays null until a row
     * is pressed, and until then Set and Reset do nothing.
     */
    private String selectedKey;
    /**
     * Created again on every init, so its text is reloaded from selectedKey rather than kept.
     */
    private EditBox valueBox;

    public SettingsScreen(Screen parent, WaypointerConfig config, DungeonConfig dungeonConfig) {
        this(parent, config, dungeonConfig, null, false);
    }

    private SettingsScreen(Screen parent, WaypointerConfig config, DungeonConfig dungeonConfig, AppearanceTarget target,
            boolean appearance) {
        super(Component.translatableWithFallback("waypointer.screen.settings.title", "Waypoints Settings"));
        this.parent = parent;
        this.config = config;
        this.dungeonConfig = dungeonConfig;
        this.target = target;
        this.appearance = appearance;
    }

    // ---- entry points used by the commands

    public static void openGlobalAppearance(WaypointerConfig config) {
        // current() is read at this call, so Done returns to the screen that was open when the
        // editor was requested.
        open(new SettingsScreen(current(), config, WaypointerClient.dungeonConfig(), null, true));
    }

    public static void openZoneAppearance(WaypointerConfig config, String zoneKey) {
        open(new SettingsScreen(current(), config, WaypointerClient.dungeonConfig(), AppearanceTarget.zone(config, zoneKey), true));
    }

    /** False when the route has nothing durable to hold its look. */
    public static boolean openRouteAppearance(ActiveGroupManager manager, WaypointerConfig config, WaypointGroup group) {
        // The hook tells the manager that this group's data changed, so views of the route pick up
        // each write or reset.
        AppearanceTarget target = AppearanceTarget.route(manager, config, group, () -> manager.fireDataChangedFor(group));
        // A null target means there is nowhere to keep the look. The caller then gets false and no
        // screen opens.
        if (target == null) return false;
        open(new SettingsScreen(current(), config, WaypointerClient.dungeonConfig(), target, true));
        return true;
    }

    public static boolean openWaypointAppearance(ActiveGroupManager manager, WaypointerConfig config, WaypointGroup group, int index) {
        // Works like the route case, scoped to the waypoint at index.
        AppearanceTarget target = AppearanceTarget.waypoint(manager, config, group, index, () -> manager.fireDataChangedFor(group));
        if (target == null) return false;
        open(new SettingsScreen(current(), config, WaypointerClient.dungeonConfig(), target, true));
        return true;
    }

    /** Zone keys with an appearance of their own: the current zone's, the families, zones with routes or a look set. */
    public static List<String> appearanceZoneKeys(ActiveGroupManager manager, WaypointerConfig config) {
        // The LinkedHashSet drops repeated zone ids and keeps the order in which allGroups returns
        // the routes.
        Set<String> routeZones = new LinkedHashSet<>();
        for (WaypointGroup group : manager.allGroups()) routeZones.add(group.zoneId());
        return AppearanceTarget.switcherZoneKeys(manager.currentZone(), routeZones, config.zoneStyles().keySet());
    }

    public static Component appearanceZoneLabel(String key) {
        return AppearanceTarget.zoneLabel(key);
    }

    private static Screen current() {
        // The screen open right now, which becomes the parent to return to.
        return MinecraftCompat.screen(Minecraft.getInstance());
    }

    private static void open(Screen screen) {
        Minecraft client = Minecraft.getInstance();
        // The switch runs through the client's executor, so it happens on the client thread.
        client.execute(() -> MinecraftCompat.setScreen(client, screen));
    }

    // ---- layout

    @Override
    protected void init() {
        // Rows are 320 pixels wide and centred. Rows per page come from the height left after a
        // 32-pixel top and 60 pixels kept for the controls: at height 240 that is (240-32-60)/22 =
        // 6. At least one row is always shown.
        int left = width / 2 - 160;
        int rowsTop = 32;
        int rows = Math.max(1, (height - rowsTop - 60) / (ROW_H + ROW_GAP));
        List<Row> all = appearance ? appearanceRows() : generalRows();
        // Ceiling division: 13 rows at 6 per page gives (13+5)/6 = 3 pages, and an empty list
        // still counts as one page.
        int pages = Math.max(1, (all.size() + rows - 1) / rows);
        // Clamps the page moved by < and > into 0..pages-1, so pressing past either end stays on
        // the first or last page.
        page = Math.max(0, Math.min(page, pages - 1));
        for (int i = 0; i < rows && page * rows + i < all.size(); i++) {
            Row row = all.get(page * rows + i);
            addRenderableWidget(GuiTokens.styledButton(left, rowsTop + i * (ROW_H + ROW_GAP), 320, ROW_H,
                    row.label().get(), b -> {
                        // Runs the row's action, then rebuilds so every label supplier is read
                        // again and shows the new value.
                        row.action().accept(row);
                        rebuildWidgets();
                    }, null));
        }
        int bottom = height - 26;
        if (appearance) {
            // The value box, Set and Reset sit one row above the page buttons and exist only in
            // appearance mode.
            valueBox = new EditBox(font, left, bottom - 24, 200, 20, Component.literal("value"));
            // Loads the effective value of the selected property, so after Set or Reset the box
            // shows what was actually stored.
            if (selectedKey != null) valueBox.setValue(value(selectedKey));
            addRenderableWidget(valueBox);
            addRenderableWidget(GuiTokens.styledButton(left + 204, bottom - 24, 56, 20,
                    Component.translatableWithFallback("waypointer.screen.settings.set", "Set"), b -> {
                        // Whitespace at both ends is stripped before the text is written as the
                        // property's value.
                        if (selectedKey != null) write(selectedKey, valueBox.getValue().strip());
                        rebuildWidgets();
                    }, null));
            addRenderableWidget(GuiTokens.styledButton(left + 264, bottom - 24, 56, 20,
                    Component.translatableWithFallback("waypointer.screen.settings.reset", "Reset"), b -> {
                        // Reset returns the selected property to inheriting, or to the default
                        // value for the global look.
                        if (selectedKey != null) inherit(selectedKey);
                        rebuildWidgets();
                    }, null));
        }
        addRenderableWidget(GuiTokens.styledButton(left, bottom, 60, 20, Component.literal("<"), b -> {
            page--;
            rebuildWidgets();
        }, null));
        addRenderableWidget(GuiTokens.styledButton(left + 64, bottom, 60, 20, Component.literal(">"), b -> {
            page++;
            rebuildWidgets();
        }, null));
        addRenderableWidget(GuiTokens.styledButton(left + 240, bottom, 80, 20, Component.translatable("gui.done"), b -> onClose(), null));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x80000000);
        // In appearance mode the heading is the target's coloured name, or the global-look label
        // when there is no target. General mode uses the title.
        Component heading = appearance
                ? (target == null ? Component.translatable("waypointer.screen.appearance.source.global") : target.coloredName())
                : title;
        graphics.centeredText(font, heading, width / 2, 12, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Clears the resolved styles so looks derived from the changed settings are worked out
        // again. It then persists both configs before going back to the parent.
        config.invalidateResolvedStyles();
        Storage.saveConfig(config);
        if (dungeonConfig != null) dungeonConfig.save();
        MinecraftCompat.setScreen(minecraft, parent);
    }

    // ---- rows

    private record Row(Supplier<Component> label, Consumer<Row> action) {}

    private List<Row> generalRows() {
        List<Row> rows = new ArrayList<>();
        // Opens the global appearance editor with this screen as its parent, so Done comes back
        // here.
        rows.add(link("appearance", "Appearance", () -> MinecraftCompat.setScreen(minecraft,
                new SettingsScreen(this, config, dungeonConfig, null, true))));
        rows.add(toggle("skip_ahead", "New routes skip ahead", config::skipAheadMechanicEnabled, config::setSkipAheadMechanicEnabled));
        rows.add(toggle("restart", "Restart finished routes", config::restartRouteWhenComplete, config::setRestartRouteWhenComplete));
        rows.add(toggle("below_player", "Place waypoints below the player", config::placeNewWaypointsBelowPlayer,
                config::setPlaceNewWaypointsBelowPlayer));
        rows.add(toggle("share_buttons", "Share buttons after adding", config::showWaypointChatShareButtons,
                config::setShowWaypointChatShareButtons));
        rows.add(toggle("crystal_hollows", "Crystal Hollows tracking", config::crystalHollowsEnabled, config::setCrystalHollowsEnabled));
        rows.add(toggle("minimap", "Crystal Hollows minimap", config::crystalHollowsMinimap, config::setCrystalHollowsMinimap));
        rows.add(toggle("minimap_labels", "Minimap labels", config::crystalHollowsMinimapLabels, config::setCrystalHollowsMinimapLabels));
        rows.add(toggle("rough_markers", "Rough structure markers", config::crystalHollowsShowRoughMarkers,
                config::setCrystalHollowsShowRoughMarkers));
        rows.add(link("minimap_position", "Move the minimap", () -> MinecraftCompat.setScreen(minecraft,
                new CrystalHollowsMinimapEditorScreen(this, config))));
        // Dungeon rows appear only when a dungeon config exists, and the packs link only when the
        // manager is available.
        if (dungeonConfig != null) {
            rows.add(toggle("dungeon_routes", "Dungeon room routes", dungeonConfig::enabled, dungeonConfig::setEnabled));
            rows.add(toggle("room_times", "Dungeon room times", dungeonConfig::roomTimes, dungeonConfig::setRoomTimes));
        }
        if (WaypointerClient.manager() != null) {
            rows.add(link("dungeon_packs", "Dungeon route packs", () -> MinecraftCompat.setScreen(minecraft,
                    new DungeonRoutePacksScreen(this, WaypointerClient.manager()))));
        }
        return rows;
    }

    /**
     * The label reads the getter each time it is built, and the action stores the negated value. A
     * click therefore flips the switch, and the rebuild that follows shows the new state.
     */
    private static Row toggle(String key, String fallback, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return new Row(() -> Component.translatableWithFallback("waypointer.screen.settings." + key, fallback)
                .append(": ").append(Component.translatable(getter.get() ? "options.on" : "options.off")),
                row -> setter.accept(!getter.get()));
    }

    private static Row link(String key, String fallback, Runnable open) {
        // Links show a trailing › and their action only runs the opener.
        return new Row(() -> Component.translatableWithFallback("waypointer.screen.settings." + key, fallback).append(" \u203a"),
                row -> open.run());
    }

    /** One row per appearance property this target shows, sorted by name. */
    private List<Row> appearanceRows() {
        // Keys are sorted by name so the order and the paging stay the same between rebuilds.
        List<Row> rows = new ArrayList<>();
        for (String key : WaypointStyles.supportedProperties().stream().sorted().toList()) {
            // A scoped target shows only the keys it includes, while the global look shows them
            // all.
            if (target != null && !target.includes(key)) continue;
            // The label marks the selected property with ▶ and adds * when the target's scope sets
            // the key itself instead of inheriting it.
            rows.add(new Row(() -> Component.literal((key.equals(selectedKey) ? "\u25b6 " : "") + key + ": " + value(key)
                    + (target != null && target.scope().isSetHere(key) ? " *" : "")), row -> press(key)));
        }
        return rows;
    }

    /** Booleans flip and choices cycle at once; other values are selected for the value box. */
    private void press(String key) {
        String current = value(key);
        Class<?> type = propertyType(key);
        // A boolean is flipped from its effective value and written back through write.
        if (type == boolean.class) {
            write(key, Boolean.toString(!Boolean.parseBoolean(current)));
        } else if (type != null && type.isEnum()) {
            Object[] constants = type.getEnumConstants();
            int index = 0;
            // Finds the constant whose name equals the current value. With constants A, B, C and
            // current C, index is 2 and (2+1)%3 picks A. If no name matches, index stays 0 and B
            // is written.
            for (int i = 0; i < constants.length; i++) if (((Enum<?>) constants[i]).name().equals(current)) index = i;
            write(key, ((Enum<?>) constants[(index + 1) % constants.length]).name());
        }
        // Set for every type, so the value box loads this key on the rebuild after the click.
        selectedKey = key;
    }

    private static Class<?> propertyType(String key) {
        try {
            // The type is the return type of WaypointerConfig's public no-argument method named
            // after the key. With no such method the type is null, and press only selects the key.
            return WaypointerConfig.class.getMethod(key).getReturnType();
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private String value(String key) {
        // Reads from the global config, or from the effective config of the target's scope, as the
        // text that WaypointStyles gives.
        return WaypointStyles.valueOf(target == null ? config : target.scope().effective(), key);
    }

    private void write(String key, String value) {
        // A style holding only this one property, so applying it changes nothing else.
        WaypointStyle change = WaypointStyle.EMPTY.with(key, value);
        if (target == null) {
            // Global look: the change is applied straight to the config, and the resolved-style
            // cache is cleared so the new value takes effect.
            WaypointStyles.applyTo(config, change);
            config.invalidateResolvedStyles();
            return;
        }
        // Scoped look: the change is applied to the scope's effective config, and capture then
        // records this key from it into the scope, marking it as set here. afterWrite then signals
        // the change.
        WaypointerConfig live = target.scope().effective();
        WaypointStyles.applyTo(live, change);
        target.scope().capture(live, key);
        target.afterWrite().run();
    }

    private void inherit(String key) {
        if (target == null) {
            // The global look has nothing above it, so resetting restores the default value.
            WaypointStyles.applyTo(config, WaypointStyle.EMPTY.with(key, WaypointStyles.valueOf(new WaypointerConfig(), key)));
            config.invalidateResolvedStyles();
            return;
        }
        // The scope stops setting the key, so its value comes from the levels above again.
        target.scope().inherit(key);
        target.afterWrite().run();
    }
}
