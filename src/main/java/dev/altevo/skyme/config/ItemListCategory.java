/*
 * Builds the item-list settings screen with YetAnotherConfigLib, in four option groups.
 * createScreen makes a fresh SkyMeConfig and takes the live one from SkyMeConfigManager.get(). It
 * resets ItemListScreens, builds the category through create, and registers saved as the save
 * callback. In create, each option takes its reset value from the fresh instance and reads and
 * writes the live instance through getter and setter lambdas. bool and enumOption share the key
 * scheme for names and tooltips. Saving writes the config, resets ItemListScreens again, then
 * refreshes ItemListModel.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.itemlist.ItemListModel;
import dev.altevo.skyme.features.itemlist.ui.CustomConstantsScreen;
import dev.altevo.skyme.features.itemlist.ui.CustomFilterScreen;
import dev.altevo.skyme.features.itemlist.ui.ItemListScreens;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Only has static members; the private constructor keeps it from being instantiated.
 */
public final class ItemListCategory {
    /**
     * Prefix for every option's translation key; a relative key such as "general.enabled" becomes
     * "skyme.itemList.config.general.enabled", and its tooltip key is
     * "skyme.itemList.config.general.enabled.@Tooltip".
     */
    private static final String KEY = "skyme.itemList.config.";

    private ItemListCategory() {}

    /**
     * The given screen, which may be null, is handed to generateScreen as the parent. The
     * SkyMeConfig built here is never edited; only its field initializers are read, as the values
     * each option resets to.
     */
    public static Screen createScreen(@Nullable Screen screen) {
        SkyMeConfig defaults = new SkyMeConfig();
        SkyMeConfig current = SkyMeConfigManager.get();
        // ItemListScreens is reset before the screen is built, and again after every save.
        ItemListScreens.reset();
        return YetAnotherConfigLib.createBuilder()
            .title(Component.translatable("skyme.itemList.config.title"))
            .category(create(defaults, current))
            .save(ItemListCategory::saved)
            .build()
            .generateScreen(screen);
    }

    /**
     * Save callback registered in createScreen; the config is written first, then the screens are
     * reset and the model refreshed, in that order.
     */
    private static void saved() {
        SkyMeConfigManager.save();
        ItemListScreens.reset();
        ItemListModel.refresh();
    }

    /**
     * defaults supplies only reset values, and current is the object every option reads from and
     * writes to. Passing the same instance for both would make the reset value track the edited
     * value.
     */
    public static ConfigCategory create(SkyMeConfig defaults, SkyMeConfig current) {
        // These four locals come from defaults, so they are used only as the first argument of
        // each binding and are never written.
        ItemListConfig.General general = defaults.itemList.general;
        ItemListConfig.MainList mainList = defaults.itemList.mainList;
        ItemListConfig.FavoritesList favoritesList = defaults.itemList.favoritesList;
        ItemListConfig.Calculator calculator = defaults.itemList.calculator;
        // current.itemList is read on every call rather than captured once, so if that field is
        // replaced on current, the bindings follow the new object.
        java.util.function.Supplier<ItemListConfig> supplier = () -> current.itemList;

        // Group order is general, main list, favourites list, calculator. The volume option comes
        // from SkyMeSoundOptions and is not bound to itemList. maxWidth is limited to 0.25–1.0 in
        // steps of 0.01, and both item-size sliders to 8–48 in steps of 1. The two buttons have no
        // binding; they open CustomFilterScreen or CustomConstantsScreen, passing in the config
        // screen. customFilters, customConstants, lastSearch, lastFilter and npcsInCustomFilter
        // get no option here.
        return ConfigCategory.createBuilder()
            .name(Component.translatable("skyme.itemList.config"))
            .tooltip(Component.translatable("skyme.itemList.config.@Tooltip"))
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "general"))
                .option(bool("general.enabled", general.enabled,
                    () -> supplier.get().general.enabled, v -> supplier.get().general.enabled = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.ITEM_LIST))
                .option(bool("general.nonPixelatedItemScale", general.nonPixelatedItemScale,
                    () -> supplier.get().general.nonPixelatedItemScale,
                    v -> supplier.get().general.nonPixelatedItemScale = v))
                .option(Option.<Float>createBuilder()
                    .name(Component.translatable(KEY + "general.maxWidth"))
                    .description(OptionDescription.of(Component.translatable(KEY + "general.maxWidth.@Tooltip")))
                    .binding(general.maxWidth, () -> supplier.get().general.maxWidth, v -> supplier.get().general.maxWidth = v)
                    .controller(option -> FloatSliderControllerBuilder.create(option).range(0.25F, 1.0F).step(0.01F))
                    .build())
                .option(enumOption("general.listSide", ItemListConfig.ListSide.class,
                    general.listSide, () -> supplier.get().general.listSide, v -> supplier.get().general.listSide = v))
                .option(enumOption("general.leftClickAction", ItemListConfig.ClickAction.class,
                    general.leftClickAction, () -> supplier.get().general.leftClickAction, v -> supplier.get().general.leftClickAction = v))
                .option(enumOption("general.middleClickAction", ItemListConfig.ClickAction.class,
                    general.middleClickAction, () -> supplier.get().general.middleClickAction, v -> supplier.get().general.middleClickAction = v))
                .option(enumOption("general.rightClickAction", ItemListConfig.ClickAction.class,
                    general.rightClickAction, () -> supplier.get().general.rightClickAction, v -> supplier.get().general.rightClickAction = v))
                .option(bool("general.rightClickMenu", general.rightClickMenu,
                    () -> supplier.get().general.rightClickMenu, v -> supplier.get().general.rightClickMenu = v))
                .option(bool("general.showOutsideSkyBlock", general.showOutsideSkyBlock,
                    () -> supplier.get().general.showOutsideSkyBlock, v -> supplier.get().general.showOutsideSkyBlock = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "mainList"))
                .option(Option.<Integer>createBuilder()
                    .name(Component.translatable(KEY + "mainList.itemSize"))
                    .description(OptionDescription.of(Component.translatable(KEY + "mainList.itemSize.@Tooltip")))
                    .binding(mainList.itemSize, () -> supplier.get().mainList.itemSize, v -> supplier.get().mainList.itemSize = v)
                    .controller(option -> IntegerSliderControllerBuilder.create(option).range(8, 48).step(1))
                    .build())
                .option(bool("mainList.centeredSearchBar", mainList.centeredSearchBar,
                    () -> supplier.get().mainList.centeredSearchBar,
                    v -> supplier.get().mainList.centeredSearchBar = v))
                .option(enumOption("mainList.hideListWhen", ItemListConfig.HideListWhen.class,
                    mainList.hideListWhen, () -> supplier.get().mainList.hideListWhen,
                    v -> supplier.get().mainList.hideListWhen = v))
                .option(bool("mainList.hideVanillaItems", mainList.hideVanillaItems,
                    () -> supplier.get().mainList.hideVanillaItems,
                    v -> supplier.get().mainList.hideVanillaItems = v))
                .option(bool("mainList.groupFamilies", mainList.groupFamilies,
                    () -> supplier.get().mainList.groupFamilies,
                    v -> supplier.get().mainList.groupFamilies = v))
                .option(bool("mainList.prioritizePrefixMatches", mainList.prioritizePrefixMatches,
                    () -> supplier.get().mainList.prioritizePrefixMatches,
                    v -> supplier.get().mainList.prioritizePrefixMatches = v))
                .option(bool("mainList.fuzzySearch", mainList.fuzzySearch,
                    () -> supplier.get().mainList.fuzzySearch, v -> supplier.get().mainList.fuzzySearch = v))
                .option(bool("mainList.clearSearchOnRestart", mainList.clearSearchOnRestart,
                    () -> supplier.get().mainList.clearSearchOnRestart,
                    v -> supplier.get().mainList.clearSearchOnRestart = v))
                .option(ButtonOption.createBuilder()
                    .name(Component.translatable(KEY + "mainList.customFilter"))
                    .description(OptionDescription.of(Component.translatable(KEY + "mainList.customFilter.@Tooltip")))
                    .text(Component.translatable("skyme.itemList.config.configure"))
                    .action(screen -> Minecraft.getInstance().gui.setScreen(new CustomFilterScreen(screen)))
                    .build())
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "favoritesList"))
                .option(bool("favoritesList.enableFavorites", favoritesList.enableFavorites,
                    () -> supplier.get().favoritesList.enableFavorites,
                    v -> supplier.get().favoritesList.enableFavorites = v))
                .option(Option.<Integer>createBuilder()
                    .name(Component.translatable(KEY + "favoritesList.favoritesItemSize"))
                    .description(OptionDescription.of(Component.translatable(KEY + "favoritesList.favoritesItemSize.@Tooltip")))
                    .binding(favoritesList.favoritesItemSize, () -> supplier.get().favoritesList.favoritesItemSize,
                        v -> supplier.get().favoritesList.favoritesItemSize = v)
                    .controller(option -> IntegerSliderControllerBuilder.create(option).range(8, 48).step(1))
                    .build())
                .option(bool("favoritesList.favoriteStars", favoritesList.favoriteStars,
                    () -> supplier.get().favoritesList.favoriteStars,
                    v -> supplier.get().favoritesList.favoriteStars = v))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "calculator"))
                .option(bool("calculator.requiresEquals", calculator.requiresEquals,
                    () -> supplier.get().calculator.requiresEquals,
                    v -> supplier.get().calculator.requiresEquals = v))
                .option(bool("calculator.replaceWithEnter", calculator.replaceWithEnter,
                    () -> supplier.get().calculator.replaceWithEnter,
                    v -> supplier.get().calculator.replaceWithEnter = v))
                .option(ButtonOption.createBuilder()
                    .name(Component.translatable(KEY + "calculator.customConstants"))
                    .description(OptionDescription.of(Component.translatable(KEY + "calculator.customConstants.@Tooltip")))
                    .text(Component.translatable("skyme.itemList.config.configure"))
                    .action(screen -> Minecraft.getInstance().gui.setScreen(new CustomConstantsScreen(screen)))
                    .build())
                .build())
            .build();
    }

    /**
     * Builds a boolean toggle named KEY + key with its ".@Tooltip" description; def is the reset
     * value, and get/set tie it to the live config. coloured(true) asks YACL to colour the on/off
     * label.
     */
    private static Option<Boolean> bool(String key, boolean def, java.util.function.Supplier<Boolean> get, java.util.function.Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(def, get, set)
            .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
            .build();
    }

    /**
     * Builds a cycling enum option over the constants of enumClass. Each value's label key is the
     * shared prefix plus the lowercased constant name; for example, OPEN_INDEPENDENT_WIKI becomes
     * "skyme.itemList.config.value.open_independent_wiki". Locale.ROOT keeps the lowercasing the
     * same in every locale. Constants with the same name in different enums share one label key.
     */
    private static <E extends Enum<E>> Option<E> enumOption(String key, Class<E> enumClass, E def, java.util.function.Supplier<E> get, java.util.function.Consumer<E> set) {
        return Option.<E>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(def, get, set)
            .controller(option -> EnumControllerBuilder.create(option).enumClass(enumClass)
                .formatValue(given -> Component.translatable("skyme.itemList.config.value." + given.name().toLowerCase(java.util.Locale.ROOT))))
            .build();
    }
}
