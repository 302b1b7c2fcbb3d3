// Stand-in for the game's keyboard handler (game not available here): keeps the clipboard text and the modifier keys held.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * The clipboard is held only in memory here, and null is stored as empty text. The game reads
     * and writes the system clipboard through the window.
     */
    private String clipboard = "";
    private boolean controlDown;
    private boolean shiftDown;
    private boolean altDown;

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }

    public boolean isControlDown() {
        return controlDown;
    }

    public boolean isShiftDown() {
        return shiftDown;
    }

    public boolean isAltDown() {
        return altDown;
    }

    /** Stand-in only: which modifier keys are held. */
    public void setModifiers(boolean control, boolean shift, boolean alt) {
        this.controlDown = control;
        this.shiftDown = shift;
        this.altDown = alt;
    }
}
