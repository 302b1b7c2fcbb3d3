/*
 * At client start, counts the baked item models in the SkyBlock namespace through a mixin accessor
 * on the model manager, and logs the count; zero shows those models are absent.
 */
package dev.altevo.skyme.features.customization;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.mixin.customization.CustomizationModelManagerAccessor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

/**
 * The item models of Hypixel's SkyBlock resource pack ("hypixel_skyblock" namespace), which the
 * model picker lists first. Once the client has started it notes whether the pack's models are
 * loaded, so a missing server pack is visible in the log.
 */
public final class SkyblockItemModels {
    /**
     * Compared for exact equality with each model id's namespace.
     */
    static final String NAMESPACE = "hypixel_skyblock";

    private SkyblockItemModels() {
    }

    public static void init() {
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            long count = ((CustomizationModelManagerAccessor) client.getModelManager()).skyme$getBakedItemStackModels()
                    .keySet().stream().filter(model -> model.getNamespace().equals(NAMESPACE)).count();
            SkyMe.LOGGER.info("[SkyMe] {} SkyBlock item models available for customization", count);
        });
    }
}
