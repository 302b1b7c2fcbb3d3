package dev.altevo.skyme.features.misc.pet;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The "pet display" HUD element: the displayed pet's icon and name, from
 * {@link PetManager#displayedPet()}. Hidden when there is no pet.
 */
public final class PetDisplay extends HudElement {
    public static final String ID = "misc_pet_display";
    /**
     * Captured once, at class load.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();

    /** Sample name for the layout preview (no pet to read one from). */
    private static final String PREVIEW_NAME = "§7[Lvl 100] §6Golden Dragon";
    /** The preview item, built lazily once. Real pets render their own. */
    private static final Supplier<ItemStack> PREVIEW_ICON =
            Suppliers.memoize(() -> new ItemStack(Items.PLAYER_HEAD));

    /**
     * Per instance; only one instance is registered.
     */
    private boolean loggedError;

    private PetDisplay() {
        super(ID, Component.translatable("skyme.misc.hud.petDisplay"));
    }

    public static void init() {
        // PetManager is initialised before the element can render.
        PetManager.init();
        HudManager.register(new PetDisplay());
    }

    private static MiscConfig.PetDisplay config() {
        return SkyMeConfigManager.get().misc.petDisplay;
    }

    @Override
    public boolean isEnabled() {
        return config().enabled;
    }

    @Override
    public boolean shouldRender() {
        if (!SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive()) return false;
        // Hidden in the Rift.
        if (SkyblockState.mode().equals("rift")) return false;
        return PetManager.displayedPet() != null;
    }

    private static Component text(boolean preview) {
        Pet pet = PetManager.displayedPet();
        // The text depends only on whether a pet is displayed; the sample name appears when none
        // is.
        return Component.literal(pet != null ? pet.displayName : PREVIEW_NAME);
    }

    @Override
    public int width(boolean preview) {
        // 18 px leaves room for the 16 px icon at x=0 plus a gap; the text is drawn at x=18.
        return CLIENT.font.width(text(preview)) + 18;
    }

    @Override
    public int height(boolean preview) {
        // With the default 9 px line height this is 16, the icon's height.
        return 7 + CLIENT.font.lineHeight;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
        try {
            Pet displayedPet = PetManager.displayedPet();

            graphics.text(CLIENT.font, text(preview), 18, 4, config().color);

            // Real pet renders its own stack; the layout preview falls back to a stand-in head.
            ItemStack item = displayedPet != null ? displayedPet.getItemStack()
                    : preview ? PREVIEW_ICON.get() : null;
            // getItemStack can return null after a failed decode; then only the name is drawn.
            if (item != null && !item.isEmpty()) graphics.item(item, 0, 0);
        } catch (Exception e) {
            // Log only once.
            if (!loggedError) {
                loggedError = true;
                SkyMe.LOGGER.error("[SkyMe] Pet Display failed", e);
            }
        }
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int elementHeight) {
        return 40;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int elementHeight) {
        // Bottom-left, 4 px above the screen's bottom edge.
        return screenHeight - elementHeight - 4;
    }
}
