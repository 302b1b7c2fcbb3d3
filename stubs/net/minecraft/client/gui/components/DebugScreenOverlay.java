// Stand-in for the game's debug screen (game not available here): keeps the ping samples the debug charts read.
package net.minecraft.client.gui.components;

import net.minecraft.util.debugchart.LocalSampleLogger;

public class DebugScreenOverlay {
    private final LocalSampleLogger pingLogger = new LocalSampleLogger(1);

    /**
     * Nothing in this stub sets this field, so showNetworkCharts() always gives false.
     */
    private boolean showNetworkCharts;

    public boolean showNetworkCharts() {
        return showNetworkCharts;
    }

    public LocalSampleLogger getPingLogger() {
        return pingLogger;
    }
}
