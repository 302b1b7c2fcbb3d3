package dev.altevo.skyme.features.visuals;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

import org.jspecify.annotations.Nullable;

/**
 * Built-in resource packs shipped with the mod: JustBlock, Low Fire, Clear
 * Water and the Title Screen pack, plus the optional Quick-Join-Hypixel button.
 */
public final class BuiltinPacks {

    public static final String JUST_BLOCK = "justblock";
    public static final String LOW_FIRE = "low_fire";
    public static final String CLEAR_WATER = "clear_water";
    public static final String TITLE_SCREEN = "title_screen";

    private BuiltinPacks() {
    }

    /**
     * Registers all four packs as enabled by default under the "skyme" mod container; orElseThrow
     * stops startup if that mod id is not loaded.
     */
    public static void init() {
        ModContainer container = FabricLoader.getInstance()
                .getModContainer("skyme").orElseThrow();
        ResourceLoader.registerBuiltinPack(SkyMe.id(JUST_BLOCK), container,
                Component.literal("JustBlock"), PackActivationType.DEFAULT_ENABLED);
        ResourceLoader.registerBuiltinPack(SkyMe.id(LOW_FIRE), container,
                Component.literal("SkyMe Low Fire"), PackActivationType.DEFAULT_ENABLED);
        ResourceLoader.registerBuiltinPack(SkyMe.id(CLEAR_WATER), container,
                Component.literal("SkyMe Clear Water"), PackActivationType.DEFAULT_ENABLED);
        ResourceLoader.registerBuiltinPack(SkyMe.id(TITLE_SCREEN), container,
                Component.literal("SkyMe Title Screen"), PackActivationType.DEFAULT_ENABLED);
        QuickJoinHypixel.init();

        // enable the title screen pack once, the first time the title screen
        // opens. The flag is saved, so a later disable by the user sticks.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof TitleScreen
                    && SkyMeConfigManager.isInitialized()
                    && !SkyMeConfigManager.get().general.titleScreenPackApplied) {
                // The flag is set and saved before the pack check, so it is used up even when the
                // pack was already on, and later title screens do nothing here. While the config
                // is not initialized, the check waits for a later title screen.
                SkyMeConfigManager.get().general.titleScreenPackApplied = true;
                SkyMeConfigManager.save();
                if (!isEnabled(TITLE_SCREEN)) {
                    Minecraft mc = client;
                    // Queued on the client instead of run inside the screen-init callback, so the
                    // pack change happens after this init has finished.
                    mc.execute(() -> setEnabled(TITLE_SCREEN, true));
                }
            }
        });
    }

    /**
     * Resolve a built-in pack id by its trailing path segment rather than a
     * guessed namespace.
     */
    public static @Nullable String packId(String name) {
        // The first available id that contains "skyme" and whose last segment after "/" or ":"
        // equals the name wins. Null when no such pack is in the repository.
        for (String id : Minecraft.getInstance().getResourcePackRepository().getAvailableIds()) {
            if (!id.contains("skyme")) {
                continue;
            }
            if (id.endsWith("/" + name) || id.endsWith(":" + name)) {
                return id;
            }
        }
        return null;
    }

    public static boolean isEnabled(String name) {
        String id = packId(name);
        return id != null
                && Minecraft.getInstance().getResourcePackRepository().getSelectedIds().contains(id);
    }

    /**
     * Enable or disable a built-in pack and update the options when that
     * changed anything. No-op when the pack id cannot be resolved.
     */
    public static void setEnabled(String name, boolean enable) {
        String id = packId(name);
        if (id == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        PackRepository repo = client.getResourcePackRepository();
        // addPack and removePack report whether the selection changed, and the options are only
        // rewritten then.
        boolean changed = enable ? repo.addPack(id) : repo.removePack(id);
        if (changed) {
            client.options.updateResourcePacks(repo);
        }
    }
}
