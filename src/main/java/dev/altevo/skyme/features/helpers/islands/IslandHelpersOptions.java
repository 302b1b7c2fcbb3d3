/*
 * Builds the YetAnotherConfigLib option groups that mirror IslandHelpersConfig, one group per
 * section plus a crimsonIsle group for the top-level fog flag. Each boolean option is bound to one
 * config field through a getter and setter lambda. Default values are read once from the defaults
 * instance when the options are built. Live values go through the supplier on every get and set,
 * so the screen edits whichever config object the supplier returns at that moment.
 */
package dev.altevo.skyme.features.helpers.islands;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.altevo.skyme.config.RiskMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** YetAnotherConfigLib groups for {@link IslandHelpersConfig}. */
public final class IslandHelpersOptions {
    private IslandHelpersOptions() {
    }

    /**
     * The group order in the returned list, dojo, crimsonIsle, theProfessor, carnival,
     * greatSpookEvent, is the order the groups are listed in.
     */
    public static List<OptionGroup> groups(IslandHelpersConfig defaults, Supplier<IslandHelpersConfig> config) {
        List<OptionGroup> root = new ArrayList<>();
        // measurePing appears here alongside the seven helper toggles, so it can only be changed
        // from this screen and not by import.
        root.add(group("dojo")
                .option(bool("dojo.enableForceHelper", defaults.dojo.enableForceHelper, () -> config.get().dojo.enableForceHelper, b -> config.get().dojo.enableForceHelper = b))
                .option(bool("dojo.enableStaminaHelper", defaults.dojo.enableStaminaHelper, () -> config.get().dojo.enableStaminaHelper, b -> config.get().dojo.enableStaminaHelper = b))
                .option(bool("dojo.enableMasteryHelper", defaults.dojo.enableMasteryHelper, () -> config.get().dojo.enableMasteryHelper, b -> config.get().dojo.enableMasteryHelper = b))
                .option(bool("dojo.enableDisciplineHelper", defaults.dojo.enableDisciplineHelper, () -> config.get().dojo.enableDisciplineHelper, b -> config.get().dojo.enableDisciplineHelper = b))
                .option(bool("dojo.enableSwiftnessHelper", defaults.dojo.enableSwiftnessHelper, () -> config.get().dojo.enableSwiftnessHelper, b -> config.get().dojo.enableSwiftnessHelper = b))
                .option(bool("dojo.enableControlHelper", defaults.dojo.enableControlHelper, () -> config.get().dojo.enableControlHelper, b -> config.get().dojo.enableControlHelper = b))
                .option(bool("dojo.enableTenacityHelper", defaults.dojo.enableTenacityHelper, () -> config.get().dojo.enableTenacityHelper, b -> config.get().dojo.enableTenacityHelper = b))
                .option(bool("dojo.measurePing", defaults.dojo.measurePing, () -> config.get().dojo.measurePing, b -> config.get().dojo.measurePing = b))
                .build());
        // The option key has no section prefix because the field is top-level, giving the
        // translation key skyme.helpers.islands.extendNetherFog under a group keyed crimsonIsle.
        root.add(group("crimsonIsle")
                .option(bool("extendNetherFog", defaults.extendNetherFog, () -> config.get().extendNetherFog, b -> config.get().extendNetherFog = b))
                .build());
        root.add(group("theProfessor")
                .option(bool("theProfessor.fireFreezeStaffTimer", defaults.theProfessor.fireFreezeStaffTimer, () -> config.get().theProfessor.fireFreezeStaffTimer, b -> config.get().theProfessor.fireFreezeStaffTimer = b))
                .option(bool("theProfessor.floor3GuardianHealthDisplay", defaults.theProfessor.floor3GuardianHealthDisplay, () -> config.get().theProfessor.floor3GuardianHealthDisplay, b -> config.get().theProfessor.floor3GuardianHealthDisplay = b))
                .build());
        root.add(group("carnival")
                .option(bool("carnival.catchAFishHelper", defaults.carnival.catchAFishHelper, () -> config.get().carnival.catchAFishHelper, b -> config.get().carnival.catchAFishHelper = b))
                .option(bool("carnival.zombieShootoutHelper", defaults.carnival.zombieShootoutHelper, () -> config.get().carnival.zombieShootoutHelper, b -> config.get().carnival.zombieShootoutHelper = b))
                .build());
        root.add(group("greatSpookEvent")
                .option(bool("greatSpookEvent.enableMathTeacherHelper", defaults.greatSpookEvent.enableMathTeacherHelper,
                        () -> config.get().greatSpookEvent.enableMathTeacherHelper, b -> config.get().greatSpookEvent.enableMathTeacherHelper = b))
                .build());
        return root;
    }

    /**
     * For example, category dojo yields the name key skyme.helpers.islands.dojo and the tooltip
     * key skyme.helpers.islands.dojo.@Tooltip.
     */
    private static OptionGroup.Builder group(final String category) {
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.helpers.islands." + category))
                .description(OptionDescription.of(Component.translatable("skyme.helpers.islands." + category + ".@Tooltip")));
    }

    /**
     * The key carries its section prefix, so dojo.measurePing becomes
     * skyme.helpers.islands.dojo.measurePing, and RiskMarker builds both the name and the
     * description from that full key. The binding takes defaultValue for reset and routes reads
     * and writes through the supplied lambdas.
     */
    private static Option<Boolean> bool(final String key, final boolean defaultValue, final Supplier<Boolean> getter, final Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(RiskMarker.name("skyme.helpers.islands." + key))
                .description(RiskMarker.description("skyme.helpers.islands." + key))
                .binding(defaultValue, getter, setter)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }
}
