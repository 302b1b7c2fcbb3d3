/*
 * Builds the YACL option groups and the whole settings category for the super-animation cutscenes.
 * These cover the general and look settings, one page per scene, and buttons that trigger
 * simulated scenes. General, look and play-on options read and write a snapshot config, and the
 * matching active values serve only as each option's default. Each scene's enabled switch instead
 * goes through one state manager per scene name, and that manager reads and writes the live config
 * held by the config manager. The managers live in a static map, so beginBuild should run before a
 * new screen is assembled to drop those of the previous build. Every button routes its action
 * through SettingsPlay.run.
 */
package dev.altevo.skyme.features.superanimations;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.StateManager;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SuperAnimationsConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import static net.minecraft.network.chat.Component.translatable;

public final class SuperAnimationsOptions {

    /**
     * Prefix of every translation key built here. The trailing dot lets callers append a bare
     * suffix, e.g. "corpse.enabled" becomes "skyme.config.superAnimations.corpse.enabled".
     */
    private static final String KEY = "skyme.config.superAnimations.";
    /**
     * Appended to an option's name key to form its tooltip key, e.g.
     * "skyme.config.superAnimations.speed.@Tooltip".
     */
    private static final String TRANSLATABLE_KEY_DESCRIPTION = ".@Tooltip";

    /**
     * Only static builders live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private SuperAnimationsOptions() {
    }

    /**
     * Maps a scene name to the state manager of its enabled switch. Several pages built in the
     * same pass ask for the same scene, so entries outlive any single call and persist until
     * beginBuild clears them.
     */
    private static final Map<String, StateManager<Boolean>> SHARED = new HashMap<>();

    public static void beginBuild() {
        // Clearing here means switches created afterwards get fresh state managers instead of
        // reusing ones handed to options of an earlier build.
        SHARED.clear();
    }

    private static SuperAnimationsConfig config() {
        // Looked up on every call rather than cached, so the switches always act on whatever
        // object SkyMeConfigManager.get() returns at that moment.
        return SkyMeConfigManager.get().superAnimations;
    }

    private static SuperAnimationsConfig.Cutscene cutscene(String name) {
        // Names not listed here, including "rareDrop", fall to the default branch. Any other name,
        // misspelled or not, therefore reads and writes the rare-drop settings.
        return switch (name) {
            case "nucleus" -> config().nucleus;
            case "corpse" -> config().corpse;
            case "scatha" -> config().scatha;
            case "ghost" -> config().ghost;
            case "lava" -> config().lava;
            case "diana" -> config().diana;
            case "fishfest" -> config().fishfest;
            case "titanoboa" -> config().titanoboa;
            case "tiki" -> config().tiki;
            case "slayer" -> config().slayer;
            case "dice" -> config().dice;
            case "vault" -> config().vault;
            case "chests" -> config().chests;
            default -> config().rareDrop;
        };
    }

    /*
     * One state manager per scene, shared by every page that shows its enabled switch,
     * reading and writing the live config so all copies of the switch stay in step.
     */
    public static Option<Boolean> enabledSwitch(String scene, String path) {
        // The first call for a scene creates the manager, with false as its default. Later calls
        // reuse it even when path differs, so path only changes the label and tooltip. The getter
        // and setter resolve cutscene(s) on each use, so they act on the live config and not on
        // the snapshot the other options write.
        StateManager<Boolean> state = SHARED.computeIfAbsent(scene, s -> StateManager.createSimple(
                false, () -> cutscene(s).enabled, value -> cutscene(s).enabled = value));
        // Attached through stateManager rather than binding, so this switch shares one state with
        // every other copy of the same scene's switch.
        return Option.createBuilder()
                .name(Component.translatable(path))
                .description(OptionDescription.of(Component.translatable(path + TRANSLATABLE_KEY_DESCRIPTION)))
                .stateManager(state)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }

    /**
     * The mining cutscenes on one collapsed page: each enabled switch followed by its
     * simulate buttons.
     */
    public static OptionGroup miningGroup() {
        // A collapsed page for the mining scenes: nucleus gets a big and a small simulation, while
        // corpse, scatha and ghost get only a win.
        var builder = OptionGroup.createBuilder()
                .name(translatable(KEY + "group.mining")).collapsed(true);
        // Built in the same pass as category, this switch shares its state manager with the
        // nucleus page there, so toggling either copy updates both.
        builder.option(enabledSwitch("nucleus", KEY + "nucleus.enabled"));
        builder.option(simulate("nucleus.simulateBig", () -> Simulate.nucleus(true)));
        builder.option(simulate("nucleus.simulateSmall", () -> Simulate.nucleus(false)));
        builder.option(enabledSwitch("corpse", KEY + "corpse.enabled"));
        builder.option(simulate("corpse.simulateWin", () -> Simulate.corpse(true)));
        builder.option(enabledSwitch("scatha", KEY + "scatha.enabled"));
        builder.option(simulate("scatha.simulateWin", () -> Simulate.scatha(true)));
        builder.option(enabledSwitch("ghost", KEY + "ghost.enabled"));
        builder.option(simulate("ghost.simulateWin", () -> Simulate.ghost(true)));
        return builder.build();
    }

    /** An event scene that can be switched on: enabled, then where it plays, then its simulate buttons. */
    private static OptionGroup sceneGroup(String name,
                                          SuperAnimationsConfig.Cutscene active, SuperAnimationsConfig.Cutscene snapshot,
                                          Runnable simulateWin, Runnable simulateBust) {
        // The option order sets the on-screen order: switch, play-on, win, bust. The play-on
        // option takes the active value as its default and reads and writes the snapshot.
        return OptionGroup.createBuilder()
                .name(translatable(KEY + name))
                .description(OptionDescription.of(Component.translatable(KEY + name + TRANSLATABLE_KEY_DESCRIPTION)))
                .option(enabledSwitch(name, KEY + name + ".enabled"))
                .option(playOn(name + ".playOn", active.playOn, () -> snapshot.playOn, o -> snapshot.playOn = o))
                .option(simulate(name + ".simulateWin", simulateWin))
                .option(simulate(name + ".simulateBust", simulateBust))
                .build();
    }

    /** The Simulate button for the rare-drop cutscene. */
    public static ButtonOption rareDropSimulate() {
        // Simulate::rareDrop is passed straight in as the Runnable. The row key resolves to
        // "skyme.config.superAnimations.rareDrop.simulate".
        return simulate("rareDrop.simulate", Simulate::rareDrop);
    }

    /** The rare-drop enabled switch. */
    public static Option<Boolean> rareDropSwitch() {
        // cutscene("rareDrop") reaches the default branch, so this switch toggles the rare-drop
        // settings. It shares its manager with the rare-drop page in category.
        return enabledSwitch("rareDrop", KEY + "rareDrop.enabled");
    }

    /** The Diana enabled switch and its Simulate button. */
    public static List<Option<?>> dianaOptions() {
        // List.of returns a fixed list, so callers cannot add to it. Diana's simulation goes
        // through Simulate.run keyed by the scene name.
        return List.of(enabledSwitch("diana", KEY + "diana.enabled"),
                simulate("diana.simulate", () -> Simulate.run("diana")));
    }

    /**
     * The fishing animations on one collapsed page: each enabled switch followed by
     * its own Simulate button.
     */
    public static OptionGroup fishingGroup() {
        // Unlike the mining page, each fishing scene has one button. Lava calls its own method
        // with true, while the others go through Simulate.run with their scene name.
        var group = OptionGroup.createBuilder()
                .name(translatable(KEY + "group.fishing")).collapsed(true);
        group.option(enabledSwitch("lava", KEY + "lava.enabled"));
        group.option(simulate("lava.simulateWin", () -> Simulate.lava(true)));
        group.option(enabledSwitch("fishfest", KEY + "fishfest.enabled"));
        group.option(simulate("fishfest.simulate", () -> Simulate.run("fishfest")));
        group.option(enabledSwitch("titanoboa", KEY + "titanoboa.enabled"));
        group.option(simulate("titanoboa.simulate", () -> Simulate.run("titanoboa")));
        group.option(enabledSwitch("tiki", KEY + "tiki.enabled"));
        group.option(simulate("tiki.simulate", () -> Simulate.run("tiki")));
        return group.build();
    }

    /**
     * An event scene that can be switched on: its enabled switch first, where it plays,
     * then a Simulate button for each of its named simulations.
     */
    private static OptionGroup sceneGroup(String name,
                                          SuperAnimationsConfig.Cutscene active, SuperAnimationsConfig.Cutscene snapshot,
                                          List<String> simulations) {
        // Button keys here are "simulate." plus the simulation id, not prefixed by the scene. For
        // example, "diana_wool" yields "skyme.config.superAnimations.simulate.diana_wool", and
        // that button passes "diana_wool" to Simulate.run.
        var group = OptionGroup.createBuilder()
                .name(translatable(KEY + name))
                .description(OptionDescription.of(Component.translatable(KEY + name + TRANSLATABLE_KEY_DESCRIPTION)))
                .option(enabledSwitch(name, KEY + name + ".enabled"))
                .option(playOn(name + ".playOn", active.playOn, () -> snapshot.playOn, o -> snapshot.playOn = o));
        // Ids are added in list order. An empty list leaves a page with only the switch and the
        // play-on option.
        for (String sim : simulations) {
            // Each loop iteration gets its own sim variable, so every button captures and runs its
            // own id.
            group.option(simulate("simulate." + sim, () -> Simulate.run(sim)));
        }
        return group.build();
    }

    private static OptionGroup ledgerGroup() {
        // A single-button page that plays the drop ledger through SuperAnimations.play with a true
        // flag. Like the simulate buttons, it is routed through SettingsPlay.run.
        return OptionGroup.createBuilder()
                .name(translatable(KEY + "ledger"))
                .description(OptionDescription.of(Component.translatable(KEY + "ledger" + TRANSLATABLE_KEY_DESCRIPTION)))
                .option(ButtonOption.createBuilder()
                        .name(translatable(KEY + "ledger.open"))
                        .description(OptionDescription.of(Component.translatable(KEY + "ledger.open" + TRANSLATABLE_KEY_DESCRIPTION)))
                        .text(translatable(KEY + "ledger.openButton"))
                        .action(screen -> SettingsPlay.run(() -> SuperAnimations.play(DropLedger.open(), true)))
                        .build())
                .build();
    }

    /**
     * A collapsed feature page: its enabled switch and its win and bust simulate buttons.
     */
    private static OptionGroup featureGroup(String name, Runnable win, Runnable bust) {
        // The title key carries a "group." prefix, unlike sceneGroup pages titled by the bare
        // name. For "slayer", the title is "...group.slayer" while the switch key is
        // "...slayer.enabled".
        return OptionGroup.createBuilder()
                .name(translatable(KEY + "group." + name)).collapsed(true)
                .option(enabledSwitch(name, KEY + name + ".enabled"))
                .option(simulate(name + ".simulateWin", win))
                .option(simulate(name + ".simulateBust", bust))
                .build();
    }

    /**
     * Each of these three pages passes true to its Simulate method for the win button and false
     * for the bust button.
     */
    public static OptionGroup slayerGroup() {
        return featureGroup("slayer", () -> Simulate.slayer(true), () -> Simulate.slayer(false));
    }

    public static OptionGroup diceGroup() {
        return featureGroup("dice", () -> Simulate.dice(true), () -> Simulate.dice(false));
    }

    public static OptionGroup vaultGroup() {
        return featureGroup("vault", () -> Simulate.vault(true), () -> Simulate.vault(false));
    }

    /**
     * kuudra picks which chest buttons appear. True shows only the two Kuudra buttons, and false
     * only the four dungeon ones.
     */
    public static OptionGroup chestsGroup(boolean kuudra) {
        var group = OptionGroup.createBuilder()
                .name(translatable(KEY + "group.chests")).collapsed(true)
                .option(enabledSwitch("chests", KEY + "chests.enabled"));
        // Passing !kuudra makes the two flags opposite, so exactly one of the two button sets is
        // added.
        return chestSimulations(group, !kuudra, kuudra).build();
    }

    /**
     * Adds the Simulate buttons of the dungeon chests, the Kuudra chests, or both.
     */
    private static OptionGroup.Builder chestSimulations(OptionGroup.Builder group, boolean dungeons, boolean kuudra) {
        // The flags are independent. Both true, as in category, adds all six buttons, and both
        // false adds none.
        if (dungeons) {
            // The Simulate.chest flags follow the button keys: the first is set only for Kuudra,
            // the second only for Bedrock, and the third is cleared on each Small variant.
            group.option(simulate("chests.simulateBedrock", () -> Simulate.chest(false, true, true)))
                    .option(simulate("chests.simulateBedrockSmall", () -> Simulate.chest(false, true, false)))
                    .option(simulate("chests.simulateObsidian", () -> Simulate.chest(false, false, true)))
                    .option(simulate("chests.simulateObsidianSmall", () -> Simulate.chest(false, false, false)));
        }
        if (kuudra) {
            group.option(simulate("chests.simulateKuudra", () -> Simulate.chest(true, false, true)))
                    .option(simulate("chests.simulateKuudraSmall", () -> Simulate.chest(true, false, false)));
        }
        // Returns the builder it was given, so the caller can keep chaining and builds the group
        // itself.
        return group;
    }

    /**
     * A scene page: its enabled switch, optionally where it plays, and its win and bust
     * simulate buttons. The page is returned unbuilt so more options can be added to it.
     */
    private static OptionGroup.Builder sceneGroup(String name,
                                                  SuperAnimationsConfig.Cutscene active, SuperAnimationsConfig.Cutscene snapshot,
                                                  boolean hasPlayOn, Runnable win, Runnable bust) {
        // Returned unbuilt. The callers in category call build() after any further options.
        var group = OptionGroup.createBuilder()
                .name(translatable(KEY + name))
                .description(OptionDescription.of(Component.translatable(KEY + name + TRANSLATABLE_KEY_DESCRIPTION)))
                .option(enabledSwitch(name, KEY + name + ".enabled"));
        // Without a play-on option, the page holds just the switch and the two simulate buttons.
        if (hasPlayOn) {
            group.option(playOn(name + ".playOn", active.playOn, () -> snapshot.playOn, o -> snapshot.playOn = o));
        }
        return group.option(simulate(name + ".simulateWin", win))
                .option(simulate(name + ".simulateBust", bust));
    }

    /**
     * Assembles the whole category: general and look groups, then one page per scene, the ledger
     * page and the chests page. Snapshot is what the bound options read and write, and active
     * supplies their default values. Enabled switches are the exception and go through the shared
     * state managers.
     */
    public static ConfigCategory category(SuperAnimationsConfig active, SuperAnimationsConfig snapshot) {
        // The name key is KEY without its trailing dot: KEY has 29 characters, so substring(0, 28)
        // returns all of "skyme.config.superAnimations". Busts constants show via KEY + "busts." +
        // name, while minDropValue shows each constant's label as literal, untranslated text. The
        // chests page gets all six chest buttons and binds hideCroesusLoot to the top-level
        // setting, not to the chests cutscene.
        return ConfigCategory.createBuilder()
                .name(translatable("skyme.config.superAnimations".substring(0, KEY.length() - 1)))
                .tooltip(Component.translatable("skyme.config.superAnimations" + TRANSLATABLE_KEY_DESCRIPTION))
                .group(OptionGroup.createBuilder()
                        .name(translatable(KEY + "group.general"))
                        .option(bool("enabled", active.enabled, () -> snapshot.enabled, b -> snapshot.enabled = b))
                        .option(bool("simulateChat", active.simulateChat, () -> snapshot.simulateChat, b -> snapshot.simulateChat = b))
                        .option(percent("speed", active.speed, () -> snapshot.speed, i -> snapshot.speed = i, 50, 200, 10))
                        .option(percent("volume", active.volume, () -> snapshot.volume, i -> snapshot.volume = i, 0, 150, 10))
                        .option(Option.createBuilder()
                                .name(translatable(KEY + "busts"))
                                .description(OptionDescription.of(Component.translatable(KEY + "busts" + TRANSLATABLE_KEY_DESCRIPTION)))
                                .binding(active.busts, () -> snapshot.busts, b -> snapshot.busts = b)
                                .controller(opt -> EnumControllerBuilder.create(opt)
                                        .enumClass(SuperAnimationsConfig.Busts.class)
                                        .formatValue(v -> translatable(KEY + "busts." + ((SuperAnimationsConfig.Busts) v).name())))
                                .build())
                        .option(bool("dropBanner", active.dropBanner, () -> snapshot.dropBanner, b -> snapshot.dropBanner = b))
                        .option(bool("showPrice", active.showPrice, () -> snapshot.showPrice, b -> snapshot.showPrice = b))
                        .option(bool("gameInCorner", active.gameInCorner, () -> snapshot.gameInCorner, b -> snapshot.gameInCorner = b))
                        .option(bool("hideHud", active.hideHud, () -> snapshot.hideHud, b -> snapshot.hideHud = b))
                        .option(bool("stopOnDamage", active.stopOnDamage, () -> snapshot.stopOnDamage, b -> snapshot.stopOnDamage = b))
                        .option(Option.createBuilder()
                                .name(translatable(KEY + "minDropValue"))
                                .description(OptionDescription.of(Component.translatable(KEY + "minDropValue" + TRANSLATABLE_KEY_DESCRIPTION)))
                                .binding(active.minDropValue, () -> snapshot.minDropValue, o -> snapshot.minDropValue = o)
                                .controller(opt -> EnumControllerBuilder.create(opt)
                                        .enumClass(SuperAnimationsConfig.MinValue.class)
                                        .<SuperAnimationsConfig.MinValue>formatValue(v -> Component.literal(v.label)))
                                .build())
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(translatable(KEY + "group.look"))
                        .option(percent("size", active.size, () -> snapshot.size, i -> snapshot.size = i, 60, 130, 5))
                        .option(percent("darkness", active.darkness, () -> snapshot.darkness, i -> snapshot.darkness = i, 0, 150, 10))
                        .option(percent("particles", active.particles, () -> snapshot.particles, i -> snapshot.particles = i, 0, 200, 25))
                        .option(bool("whiteFlashes", active.whiteFlashes, () -> snapshot.whiteFlashes, b -> snapshot.whiteFlashes = b))
                        .option(bool("lightRays", active.lightRays, () -> snapshot.lightRays, b -> snapshot.lightRays = b))
                        .option(bool("screenShake", active.screenShake, () -> snapshot.screenShake, b -> snapshot.screenShake = b))
                        .option(bool("oddsLine", active.oddsLine, () -> snapshot.oddsLine, b -> snapshot.oddsLine = b))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(translatable(KEY + "nucleus"))
                        .description(OptionDescription.of(Component.translatable(KEY + "nucleus" + TRANSLATABLE_KEY_DESCRIPTION)))
                        .option(enabledSwitch("nucleus", KEY + "nucleus.enabled"))
                        .option(playOn("nucleus.playOn", active.nucleus.playOn, () -> snapshot.nucleus.playOn, o -> snapshot.nucleus.playOn = o))
                        .option(simulate("nucleus.simulateBig", () -> Simulate.nucleus(true)))
                        .option(simulate("nucleus.simulateSmall", () -> Simulate.nucleus(false)))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(translatable(KEY + "rareDrop"))
                        .description(OptionDescription.of(Component.translatable(KEY + "rareDrop" + TRANSLATABLE_KEY_DESCRIPTION)))
                        .option(enabledSwitch("rareDrop", KEY + "rareDrop.enabled"))
                        .option(rareDropSimulate())
                        .build())
                .group(sceneGroup("corpse", active.corpse, snapshot.corpse, () -> Simulate.corpse(true), () -> Simulate.corpse(false)))
                .group(sceneGroup("scatha", active.scatha, snapshot.scatha, () -> Simulate.scatha(true), () -> Simulate.scatha(false)))
                .group(sceneGroup("ghost", active.ghost, snapshot.ghost, () -> Simulate.ghost(true), () -> Simulate.ghost(false)))
                .group(sceneGroup("lava", active.lava, snapshot.lava, () -> Simulate.lava(true), () -> Simulate.lava(false)))
                .group(sceneGroup("diana", active.diana, snapshot.diana,
                        List.of("diana", "diana_wool", "diana_dye", "diana_bust")))
                .group(sceneGroup("fishfest", active.fishfest, snapshot.fishfest,
                        List.of("fishfest", "fishfest_mega", "fishfest_bust")))
                .group(sceneGroup("titanoboa", active.titanoboa, snapshot.titanoboa,
                        List.of("titanoboa", "titanoboa_dye", "titanoboa_bust")))
                .group(sceneGroup("tiki", active.tiki, snapshot.tiki,
                        List.of("tiki", "tiki_bust")))
                .group(ledgerGroup())
                .group(sceneGroup("slayer", active.slayer, snapshot.slayer, true,
                        () -> Simulate.slayer(true), () -> Simulate.slayer(false)).build())
                .group(sceneGroup("dice", active.dice, snapshot.dice, true,
                        () -> Simulate.dice(true), () -> Simulate.dice(false)).build())
                .group(sceneGroup("vault", active.vault, snapshot.vault, true,
                        () -> Simulate.vault(true), () -> Simulate.vault(false)).build())
                .group(chestSimulations(OptionGroup.createBuilder()
                        .name(translatable(KEY + "chests"))
                        .description(OptionDescription.of(Component.translatable(KEY + "chests" + TRANSLATABLE_KEY_DESCRIPTION)))
                        .option(enabledSwitch("chests", KEY + "chests.enabled"))
                        .option(playOn("chests.playOn", active.chests.playOn, () -> snapshot.chests.playOn, o -> snapshot.chests.playOn = o))
                        .option(bool("chests.hideCroesusLoot", active.hideCroesusLoot, () -> snapshot.hideCroesusLoot, b -> snapshot.hideCroesusLoot = b)), true, true)
                        .build())
                .build();
    }

    private static Option<Boolean> bool(String key, boolean initial, Supplier<Boolean> get, Consumer<Boolean> set) {
        // A toggle with name key KEY + key and tooltip key one suffix longer, drawn with coloured
        // on and off states.
        return Option.createBuilder()
                .name(translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + TRANSLATABLE_KEY_DESCRIPTION)))
                .binding(initial, get, set)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }

    private static Option<Integer> percent(String key, int initial, Supplier<Integer> get, Consumer<Integer> set,
                                           int min, int max, int step) {
        // The slider is limited to min..max and moves by step, and each value is labelled as the
        // number plus a percent sign. For example, speed uses 50, 200, 10, so it offers 50%, 60%,
        // and so on up to 200%, and 120 shows as "120%".
        return Option.createBuilder()
                .name(translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + TRANSLATABLE_KEY_DESCRIPTION)))
                .binding(initial, get, set)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(min, max).step(step)
                        .formatValue(v -> Component.literal(v + "%")))
                .build();
    }

    private static Option<SuperAnimationsConfig.PlayOn> playOn(String key,
                                                               SuperAnimationsConfig.PlayOn initial,
                                                               Supplier<SuperAnimationsConfig.PlayOn> get,
                                                               Consumer<SuperAnimationsConfig.PlayOn> set) {
        // Each PlayOn constant is shown through the key KEY + "playOn." + its name, so a new
        // constant needs a matching translation key.
        return Option.createBuilder()
                .name(translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + TRANSLATABLE_KEY_DESCRIPTION)))
                .binding(initial, get, set)
                .controller(opt -> EnumControllerBuilder.create(opt)
                        .enumClass(SuperAnimationsConfig.PlayOn.class)
                        .formatValue(v -> translatable(KEY + "playOn." + v.name())))
                .build();
    }

    private static ButtonOption simulate(String key, Runnable fire) {
        // Every simulate button shares the button text key KEY + "simulate", while its row label
        // and tooltip come from key. The action ignores the screen argument and hands fire to
        // SettingsPlay.run instead of calling it directly.
        return ButtonOption.createBuilder()
                .name(translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + TRANSLATABLE_KEY_DESCRIPTION)))
                .text(translatable(KEY + "simulate"))
                .action(screen -> SettingsPlay.run(fire))
                .build();
    }
}
