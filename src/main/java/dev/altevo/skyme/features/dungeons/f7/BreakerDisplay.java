package dev.altevo.skyme.features.dungeons.f7;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The Dungeonbreaker's charges ("Charges: 12/20" in its lore) while it is on the hotbar; a full
 * breaker is only shown when so configured.
 */
public final class BreakerDisplay extends HudElement {
    public static final String HUD_ID = "dungeon_breaker";
    private static final Pattern CHARGES = Pattern.compile("Charges: (\\d+)/(\\d+)");

    private BreakerDisplay() {
        super(HUD_ID, Component.translatable("skyme.hud.breakerDisplay"));
    }

    private static DungeonsExtraConfig.BreakerDisplay config() {
        return DungeonsUtil.config().breakerDisplay;
    }

    public static void init() {
        HudManager.register(new BreakerDisplay());
    }

    /** {charges, max} of the breaker on the hotbar, or null. */
    static int @Nullable [] charges() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || !"DUNGEONBREAKER".equals(MiscItems.internalName(stack))) continue;
            for (String line : MiscItems.cleanLore(stack)) {
                Matcher matcher = CHARGES.matcher(line);
                if (matcher.find()) return new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
            }
        }
        return null;
    }

    private static String text(boolean preview) {
        int[] charges = preview ? new int[]{12, 20} : charges();
        if (charges == null) return "";
        String colour = charges[0] == 0 ? "§c" : charges[0] < charges[1] ? "§e" : "§a";
        return "§7Breaker: " + colour + charges[0] + "§7/" + charges[1];
    }

    @Override
    public boolean isEnabled() {
        return config().enabled;
    }

    @Override
    public boolean shouldRender() {
        if (!DungeonsUtil.isInDungeons()) return false;
        int[] charges = charges();
        return charges != null && (config().renderFull || charges[0] < charges[1]);
    }

    @Override
    public int width(boolean preview) {
        return Minecraft.getInstance().font.width(text(preview)) + 6;
    }

    @Override
    public int height(boolean preview) {
        return 16;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
        graphics.text(Minecraft.getInstance().font, Component.literal(text(preview)), 3, 4, 0xFFFFFFFF);
    }

    @Override
    public int defaultX(int screenW, int screenH, int width) {
        return screenW / 2 + 100;
    }

    @Override
    public int defaultY(int screenW, int screenH, int height) {
        return screenH - 40;
    }
}
