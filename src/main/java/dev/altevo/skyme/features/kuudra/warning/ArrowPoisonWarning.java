/*
 * Given the selected hotbar slot, tryWarn checks whether a bow is held in Kuudra and counts the
 * Toxic Arrow Poison the player carries. If that is below the configured threshold, it shows a red
 * title with a sound. Errors are contained by KuudraUtil.safe.
 */
package dev.altevo.skyme.features.kuudra.warning;

import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Scrolling to a bow in Kuudra with less Toxic Arrow Poison than the configured amount in the
 * inventory warns with a title and sound (at most every ten seconds).
 */
public final class ArrowPoisonWarning {
    private static final String POISON = "TOXIC_ARROW_POISON";
    private static final long COOLDOWN_MILLIS = 10_000;
    private static long lastWarning;

    private ArrowPoisonWarning() {
    }

    public static void tryWarn(int selectedSlot) {
        KuudraUtil.safe("arrow poison warning", () -> warn(selectedSlot));
    }

    private static void warn(int selectedSlot) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !KuudraUtil.config().noArrowPoisonWarning || !KuudraUtil.isInKuudra()) return;
        if (!player.getInventory().getItem(selectedSlot).is(Items.BOW)) return;
        int poison = 0;
        // Slots 0 to 35 are the hotbar and main inventory, so poison in armour or offhand slots is
        // not counted.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && POISON.equals(MiscItems.internalName(stack))) poison += stack.getCount();
        }
        long now = System.currentTimeMillis();
        // Enough poison, or a warning within the last ten seconds, returns early; lastWarning is
        // updated only when a warning shows. With a threshold of 64 and 20 poison, the title reads
        // "Low arrow poison: 20".
        if (poison >= KuudraUtil.config().arrowPoisonThreshold || now - lastWarning < COOLDOWN_MILLIS) return;
        lastWarning = now;
        Title title = new Title(Component.literal(poison == 0 ? "No arrow poison!" : "Low arrow poison: " + poison)
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        SkyMeSounds.play(SkyMeSound.KUUDRA_ARROW_POISON, () -> TitleContainer.addTitleAndPlaySound(title, 40));
    }
}
