/*
 * Listens for recognised rooms and, when a room's name starts with one of three rare-room prefixes
 * whose alert is on, shows a gold bold title. The title is handed to the rare-room sound call,
 * which is given the code that shows it.
 */
package dev.altevo.skyme.features.dungeons;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonEvents;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Announces the rare rooms (Trinity, Tomioka, Duncan) with a title and sound when one is recognised. */
public final class RareRoomAlert {
    private RareRoomAlert() {
    }

    private static DungeonsExtraConfig.RareRoomAlert config() {
        return DungeonsUtil.config().rareRoomAlert;
    }

    public static void init() {
        DungeonEvents.ROOM_MATCHED.register(room -> {
            String rare = rareRoom(room.getName());
            // The per-room toggles are checked inside rareRoom and the master switch right after.
            // If either is off, nothing is shown.
            if (rare == null || !config().enabled) return;
            Title title = new Title(Component.literal(rare + " room!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // The title is passed as a callback to SkyMeSounds.play along with the rare-room
            // sound, rather than being shown directly.
            SkyMeSounds.play(SkyMeSound.RARE_ROOM, () -> TitleContainer.addTitleAndPlaySound(title, 40));
        });
    }

    /** The rare room a room name stands for, when its alert is on; else null. */
    static @Nullable String rareRoom(@Nullable String name) {
        if (name == null) return null;
        // Matching uses a lowercase prefix, so "TOMIOKA" or "trinity 2" both match. Names are
        // tried in the order Trinity, Tomioka, Duncan.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.startsWith("trinity") && config().showForTrinity) return "Trinity";
        if (lower.startsWith("tomioka") && config().showForTomioka) return "Tomioka";
        if (lower.startsWith("duncan") && config().showForDuncan) return "Duncan";
        return null;
    }
}
