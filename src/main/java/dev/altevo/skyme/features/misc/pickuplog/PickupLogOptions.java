/*
 * Builds the YACL settings for the pickup log as two option groups: an item pickup log group with
 * two toggles and a health updates group with three toggles. Each binding calls the supplier on
 * every read and write, so it always edits whichever config instance the supplier currently
 * returns. The separate defaults object supplies only the value that an option resets to.
 */
package dev.altevo.skyme.features.misc.pickuplog;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class PickupLogOptions {
	private PickupLogOptions() {
	}

	/**
	 * Group names and tooltips use fixed translation keys. Each toggle's keys come from bool,
	 * built from its field name.
	 */
	public static List<OptionGroup> groups(PickupLogConfig defaults, Supplier<PickupLogConfig> currentConfig) {
		return List.of(
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.misc.pickuplog.group.itemPickupLog"))
						.description(OptionDescription.of(Component.translatable("skyme.misc.pickuplog.group.itemPickupLog.@Tooltip")))
						.option(bool("itemPickupLog", defaults.itemPickupLog, () -> currentConfig.get().itemPickupLog, v -> currentConfig.get().itemPickupLog = v))
						.option(bool("renderItemOnLog", defaults.renderItemOnLog, () -> currentConfig.get().renderItemOnLog, v -> currentConfig.get().renderItemOnLog = v))
						.build(),
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.misc.pickuplog.group.healthUpdates"))
						.description(OptionDescription.of(Component.translatable("skyme.misc.pickuplog.group.healthUpdates.@Tooltip")))
						.option(bool("healthUpdates", defaults.healthUpdates, () -> currentConfig.get().healthUpdates, v -> currentConfig.get().healthUpdates = v))
						.option(bool("healthUpdatesXAlignment", defaults.healthUpdatesXAlignment, () -> currentConfig.get().healthUpdatesXAlignment, v -> currentConfig.get().healthUpdatesXAlignment = v))
						.option(bool("hideHealthUpdatesOnRift", defaults.hideHealthUpdatesOnRift, () -> currentConfig.get().hideHealthUpdatesOnRift, v -> currentConfig.get().hideHealthUpdatesOnRift = v))
						.build()
		);
	}

	/**
	 * Turns a key into translation keys. For "renderItemOnLog", the name key is
	 * "skyme.misc.pickuplog.renderItemOnLog" and the tooltip key is
	 * "skyme.misc.pickuplog.renderItemOnLog.@Tooltip". The getter and setter are passed straight
	 * into the binding, and the toggle is shown with coloured on/off text.
	 */
	private static Option<Boolean> bool(String key, boolean defaultValue, Supplier<Boolean> getter, Consumer<Boolean> setter) {
		return Option.<Boolean>createBuilder()
				.name(Component.translatable("skyme.misc.pickuplog." + key))
				.description(OptionDescription.of(Component.translatable("skyme.misc.pickuplog." + key + ".@Tooltip")))
				.binding(defaultValue, getter, setter)
				.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
				.build();
	}
}
