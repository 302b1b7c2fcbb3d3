// Stand-in for YACL's TabExt (library not available here): a tab of a YACL screen.
package dev.isxander.yacl3.gui.tab;

import net.minecraft.client.gui.components.tabs.Tab;

public interface TabExt extends Tab {
}
