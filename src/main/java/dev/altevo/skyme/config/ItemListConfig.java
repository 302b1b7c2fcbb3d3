/*
 * Holds the item-list settings as plain mutable fields, in four nested groups that
 * ItemListCategory edits. The field initializers are the defaults, because ItemListCategory builds
 * a fresh config to read its reset values. Some fields, such as customFilters, lastSearch,
 * lastFilter, npcsInCustomFilter and customConstants, have no option in that category.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.itemlist.ItemListCategoryFilter;

public class ItemListConfig {
    public General general = new General();
    public MainList mainList = new MainList();
    public FavoritesList favoritesList = new FavoritesList();
    public Calculator calculator = new Calculator();

    public enum ListSide { LEFT, RIGHT }
    /**
     * enumOption shows these constants through label keys built from their lowercased names, so
     * renaming a constant changes the translation key it needs.
     */
    public enum ClickAction { OPEN_RECIPE, OPEN_USAGE, OPEN_INDEPENDENT_WIKI, NOTHING }
    public enum HideListWhen { SEARCH, FILTER, NEVER }

    public static class General {
        public boolean enabled = true;
        public boolean nonPixelatedItemScale = true;
        public float maxWidth = 0.65F;
        public ListSide listSide = ListSide.RIGHT;
        public ClickAction leftClickAction = ClickAction.OPEN_RECIPE;
        public ClickAction middleClickAction = ClickAction.NOTHING;
        public ClickAction rightClickAction = ClickAction.OPEN_INDEPENDENT_WIKI;
        public boolean rightClickMenu = true;
        public boolean showOutsideSkyBlock = false;
    }

    public static class MainList {
        public int itemSize = 16;
        public boolean centeredSearchBar = false;
        public HideListWhen hideListWhen = HideListWhen.SEARCH;
        public boolean hideVanillaItems = false;
        public boolean groupFamilies = false;
        public boolean prioritizePrefixMatches = true;
        public boolean fuzzySearch = false;
        public boolean clearSearchOnRestart = false;
        /**
         * Starts as a new ArrayList copied from DEFAULT_CUSTOM, so adding or removing filters here
         * leaves the shared default list untouched.
         */
        public java.util.List<ItemListCategoryFilter> customFilters = new java.util.ArrayList<>(ItemListCategoryFilter.DEFAULT_CUSTOM);
        public String lastSearch = "";
        public ItemListCategoryFilter lastFilter = ItemListCategoryFilter.CUSTOM;
        public boolean npcsInCustomFilter = false;
    }

    public static class FavoritesList {
        public boolean enableFavorites = true;
        public int favoritesItemSize = 16;
        public boolean favoriteStars = true;
    }

    public static class Calculator {
        public boolean requiresEquals = false;
        public boolean replaceWithEnter = true;
        /**
         * LinkedHashMap keeps the constants in the order they were inserted.
         */
        public java.util.Map<String, Double> customConstants = new java.util.LinkedHashMap<>();
    }
}
