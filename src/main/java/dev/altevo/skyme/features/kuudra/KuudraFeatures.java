/*
 * Starts the Kuudra features one after another, in this order, each through its own init.
 */
package dev.altevo.skyme.features.kuudra;

import dev.altevo.skyme.features.kuudra.core.Kuudra;
import dev.altevo.skyme.features.kuudra.core.KuudraRunState;
import dev.altevo.skyme.features.kuudra.glow.KuudraGlowAdder;
import dev.altevo.skyme.features.kuudra.helper.KuudraBuildHelper;
import dev.altevo.skyme.features.kuudra.helper.KuudraInfo;
import dev.altevo.skyme.features.kuudra.helper.KuudraSupplyHelper;
import dev.altevo.skyme.features.kuudra.profit.KuudraChestProfit;
import dev.altevo.skyme.features.kuudra.splits.KuudraSplits;

/** The single entry point of the Kuudra features; the run state comes first, since the helpers read it. */
public final class KuudraFeatures {
    private KuudraFeatures() {
    }

    public static void init() {
        KuudraRunState.init();
        // Kuudra.init loads the stored profile data before the helpers, splits and chest profit
        // start.
        Kuudra.init();
        KuudraGlowAdder.init();
        KuudraInfo.init();
        KuudraBuildHelper.init();
        KuudraSupplyHelper.init();
        KuudraSplits.init();
        KuudraChestProfit.init();
    }
}
