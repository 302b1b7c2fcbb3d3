// Stand-in for Mod Menu's entrypoint type (library not available here): a "modmenu" entrypoint hands out its settings screen factory.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
