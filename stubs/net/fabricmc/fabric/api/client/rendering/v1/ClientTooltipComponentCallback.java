// Stand-in for Fabric API's tooltip component callback (library not available here): the first listener that maps a tooltip component to its client form wins.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

@FunctionalInterface
public interface ClientTooltipComponentCallback {
    Event<ClientTooltipComponentCallback> EVENT = EventFactory.createArrayBacked(ClientTooltipComponentCallback.class, listeners -> data -> {
        for (ClientTooltipComponentCallback listener : listeners) {
            ClientTooltipComponent component = listener.getComponent(data);
            if (component != null) return component;
        }
        return null;
    });

    ClientTooltipComponent getComponent(TooltipComponent data);
}
