package dev.altevo.skyme.ui;

import dev.isxander.yacl3.gui.SearchFieldWidget;
import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.gui.controllers.PopupControllerScreen;
import dev.altevo.skyme.mixin.ui.SettingsPopupScreenAccessor;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;

/**
 * SkyMe look for the YACL settings screens: opaque tabbed panel body, dim tab text,
 * accent-underlined active tab.
 */
public final class SkyMeSettingsSkin {
    /** Height of the tab bar drawn by {@link #background}. */
    public static final int TAB_BAR_HEIGHT = 24;
    private static final int DIM_TAB = 0xFF5E6674;

    private SkyMeSettingsSkin() {
    }

    /** True on the SkyMe settings and own-risk settings screens. */
    public static boolean isSkyMeSettings(@Nullable Screen screen) {
        // Detection rests only on the config title's translation key. A title given as literal
        // text, or under any other key, is never skinned.
        return screen instanceof YACLScreen yacl
                && yacl.config.title().getContents() instanceof TranslatableContents title
                && (title.getKey().equals("skyme.config.title")
                        || title.getKey().equals("skyme.ownRisk.title"));
    }

    /** {@link #isSkyMeSettings} and the user chose the SkyMe UI. */
    public static boolean skinned(@Nullable Screen screen) {
        return SkyMeUi.custom() && isSkyMeSettings(screen);
    }

    /** Like {@link #skinned} for the open screen, looking through a popup to the screen behind it. */
    public static boolean active() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof PopupControllerScreen popup) {
            // A popup opened from these settings keeps the skin because the check is made on the
            // screen behind it.
            screen = ((SettingsPopupScreenAccessor) popup).skyme$background();
        }
        return skinned(screen);
    }

    /** Opaque backdrop: tab bar with its bottom border and the raised right-hand column. */
    public static void background(GuiGraphicsExtractor extractor, int width, int height) {
        SkyMeUi.drawDark(() -> {
            // Integer division floors before doubling, so a width of 400 gives 133 * 2 = 266
            // rather than 266.67.
            int sidebarRight = width / 3 * 2;
            extractor.fill(0, 0, width, height, SkyMeUi.PANEL);
            // The raised bar stops one row short, so the border row below marks its bottom edge.
            extractor.fill(0, 0, width, TAB_BAR_HEIGHT - 1, SkyMeUi.PANEL_RAISED);
            extractor.fill(0, TAB_BAR_HEIGHT - 1, width, TAB_BAR_HEIGHT, SkyMeUi.PANEL_BORDER);
            extractor.fill(sidebarRight, TAB_BAR_HEIGHT, width, height, SkyMeUi.PANEL_RAISED);
            extractor.fill(sidebarRight, TAB_BAR_HEIGHT, sidebarRight + 1, height, SkyMeUi.PANEL_BORDER);
            SkyMeUi.accentLine(extractor, sidebarRight + 1, TAB_BAR_HEIGHT, width - sidebarRight - 1);
        });
    }

    /** Rounded plate over the opaque bar; active adds a panel face and an accent rule. */
    public static void tab(GuiGraphicsExtractor extractor, int x, int y, int width, int height,
                           boolean current, boolean hovered) {
        SkyMeUi.drawDark(() -> {
            int top = y + 3; // float below the bar for visible corner rounding
            int bottom = y + height;
            if (current) {
                // The border plate runs 2px past bottom, which puts its shaved lower corners below
                // the tab. The face stops at bottom, leaving 1px border columns at the sides.
                SkyMeUi.roundedFill(extractor, x + 1, top, width - 2, bottom - top + 2, SkyMeUi.PANEL_BORDER);
                extractor.fill(x + 2, top + 1, x + width - 2, bottom, SkyMeUi.PANEL);
                extractor.fill(x + 3, top + 1, x + width - 3, top + 2, SkyMeUi.ACCENT);
            } else if (hovered) {
                // The hover plate ends 2px above bottom, so all four of its shaved corners show.
                SkyMeUi.roundedFill(extractor, x + 1, top, width - 2, bottom - top - 2, SkyMeUi.HOVER);
            }
        });
    }

    /** Accent active tab, theme text on hover, muted for the third flag, dim otherwise. */
    public static int tabTextColor(boolean current, boolean hovered, boolean group) {
        // A one-slot array carries the result out of the lambda. Because drawDark swaps in the
        // dark palette, these are the dark colours even in light mode.
        int[] color = new int[1];
        SkyMeUi.drawDark(() -> color[0] = current ? SkyMeUi.ACCENT
                : hovered ? SkyMeUi.TEXT : group ? SkyMeUi.TEXT_MUTED : DIM_TAB);
        return color[0];
    }

    /** YACL control body in the SkyMe palette: solid plate, focus rim, bevelled edges. */
    public static void control(GuiGraphicsExtractor extractor, int x, int y, int x2, int y2,
                               boolean focused, boolean enabled) {
        // Corners may arrive in either order. They are normalised to a top-left point and a
        // non-negative size.
        int left = Math.min(x, x2);
        int top = Math.min(y, y2);
        int width = Math.abs(x2 - x);
        int height = Math.abs(y2 - y);
        SkyMeUi.drawDark(() -> SkyMeUi.control(extractor, left, top, width, height, focused, enabled));
    }

    /** Search query of the active tab's search field, or "" when the tab has none. */
    public static String searchOf(YACLScreen screen) {
        // Before tabManager is set there is no query, so this reports "".
        if (screen.tabManager == null) {
            return "";
        }
        SearchFieldWidget search = searchField(screen.tabManager.getCurrentTab());
        return search == null ? "" : search.getValue();
    }

    /** Puts a remembered query back into the current tab's search field if it differs. */
    public static void restoreSearch(YACLScreen screen, String query) {
        // Unlike searchOf, this expects tabManager to be set already.
        SearchFieldWidget search = searchField(screen.tabManager.getCurrentTab());
        // The write is skipped when the field already holds the query.
        if (search != null && !search.getValue().equals(query)) {
            search.setValue(query);
        }
    }

    /** Focuses the current tab's button in the navigation bar, then clears the focus again. */
    public static void showCurrentTab(YACLScreen screen) {
        // indexOf gives -1 when the current tab is null or not in the bar. The bar's children must
        // line up index for index with getTabs().
        int index = screen.tabNavigationBar.getTabs().indexOf(screen.tabManager.getCurrentTab());
        List<? extends GuiEventListener> children = screen.tabNavigationBar.children();
        if (index < 0 || index >= children.size()) {
            return;
        }
        screen.tabNavigationBar.setFocused(children.get(index));
        // Clearing focus straight away means no tab button stays focused once this returns.
        screen.tabNavigationBar.setFocused(null);
    }

    /** Sets the search hint of every tab to the settings or own-risk prompt. */
    public static void searchHints(YACLScreen screen) {
        if (screen.tabNavigationBar == null) {
            return;
        }
        // This is the same key test as isSkyMeSettings. Any other title gets the settings prompt.
        boolean ownRisk = screen.config.title().getContents() instanceof TranslatableContents title
                && title.getKey().equals("skyme.ownRisk.title");
        MutableComponent hint = Component.translatable(ownRisk ? "skyme.ownRisk.search"
                : "skyme.config.search").withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF);
        for (Tab tab : screen.tabNavigationBar.getTabs()) {
            SearchFieldWidget search = searchField(tab);
            if (search != null) {
                search.setHint(hint);
            }
        }
    }

    /** Stock bold group labels, coloured accent unless the title already carries its own colour. */
    public static Component groupTitle(Component title) {
        // Wrapping the title in an empty parent leaves its own style untouched. Bold and accent
        // are inherited from the parent, and a colour the title sets itself still wins.
        MutableComponent result = Component.empty().append(title).withStyle(ChatFormatting.BOLD);
        if (SkyMeUi.custom() && title.getStyle().getColor() == null) {
            result = result.withColor(SkyMeUi.ACCENT & 0xFFFFFF);
        }
        return result;
    }

    public static @Nullable SearchFieldWidget searchField(@Nullable Tab tab) {
        if (tab == null) {
            return null;
        }
        // If several search fields are visited, the last one wins. The result is null when there
        // is none.
        SearchFieldWidget[] search = new SearchFieldWidget[1];
        tab.visitChildren(element -> {
            if (element instanceof SearchFieldWidget field) {
                search[0] = field;
            }
        });
        return search[0];
    }
}
