package dev.altevo.skyme.features.chat.patches.accessor;

/**
 * Duck interface attached to {@link net.minecraft.client.gui.components.ChatComponent} to resolve
 * the line under a given cursor position.
 */
public interface ChatComponentAccess {
    int skyme$getGuiMessageIndex(double mouseX, double mouseY);
    /**
     * Takes the same cursor position as the GuiMessage lookup, giving the EoE index.
     */
    int skyme$getEoEIndex(double mouseX, double mouseY);
}
