/*
 * Registers short client commands that send a dungeon or Kuudra join command through the party
 * command sender while the join-shortcut setting is on. shortcuts builds the name-to-command table
 * in insertion order, and register adds one literal command for each entry.
 */
package dev.altevo.skyme.features.misc.party;

import com.mojang.brigadier.CommandDispatcher;

import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public final class JoinShortcuts {
    private static final String[] FLOOR_WORDS = {"one", "two", "three", "four", "five", "six", "seven"};
    private static final String[] KUUDRA_TIERS = {"NORMAL", "HOT", "BURNING", "FIERY", "INFERNAL"};

    private JoinShortcuts() {
    }

    public static Map<String, String> shortcuts() {
        Map<String, String> result = new LinkedHashMap<>();
        // Normal floors run from 0 to 7, master floors from 1 to 7 and Kuudra tiers from 1 to 5,
        // so the table holds 8 + 7 + 5 = 20 entries. For example, m3 maps to "joindungeon
        // master_catacombs_floor_three" and t2 maps to "joindungeon KUUDRA_HOT".
        for (int floor = 0; floor <= 7; floor++) {
            result.put("f" + floor, "joindungeon catacombs " + floor);
        }
        for (int floor = 1; floor <= 7; floor++) {
            result.put("m" + floor, "joindungeon master_catacombs_floor_" + FLOOR_WORDS[floor - 1]);
        }
        for (int tier = 1; tier <= 5; tier++) {
            result.put("t" + tier, "joindungeon KUUDRA_" + KUUDRA_TIERS[tier - 1]);
        }
        return result;
    }

    static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        shortcuts().forEach((name, command) -> dispatcher.register(ClientCommands
                .literal(name)
                .executes(context -> {
                    // The setting is read on each use, so toggling it takes effect without
                    // registering again. While it is off, the command sends nothing but still
                    // returns 1.
                    if (SkyMeConfigManager.get().misc.partyCommands.joinShortcuts) {
                        PartyCommands.send(command);
                    }
                    return 1;
                })));
    }
}
