// Stand-in for YACL's ControllerPopupWidget (library not available here): a popup a control opens over its settings screen.
package dev.isxander.yacl3.gui.controllers;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.utils.Dimension;
import dev.isxander.yacl3.gui.AbstractWidget;
import dev.isxander.yacl3.gui.YACLScreen;

public abstract class ControllerPopupWidget<T extends Controller<?>> extends AbstractWidget {
    public final YACLScreen screen;
    protected final ControllerWidget<?> entryWidget;

    protected ControllerPopupWidget(T controller, YACLScreen screen, Dimension<Integer> dim, ControllerWidget<?> entryWidget) {
        super(dim);
        this.screen = screen;
        this.entryWidget = entryWidget;
    }

    /** Closes the popup. */
    public void close() {
    }
}
