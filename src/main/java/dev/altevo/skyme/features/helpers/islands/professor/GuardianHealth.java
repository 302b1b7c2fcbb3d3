/*
 * The HUD created in init calls lines whenever it needs its rows. lines scans the current level's
 * rendered entities and returns, in iteration order, the name tag of every named armour stand
 * whose uncoloured name contains both "Guardian" and "❤". The HUD needs the Floor 3 guardian
 * health option on and counts as visible only in dungeons.
 */
package dev.altevo.skyme.features.helpers.islands.professor;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.helpers.islands.IslandHelpers;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/** Floor 3: the four guardians' health, read from their name tags ("Healthy Guardian 1.2M❤"), in a HUD. */
public final class GuardianHealth {
    private GuardianHealth() {
    }

    public static void init() {
        new CombatHud("professor_guardian_health", "skyme.helpers.islands.hud.guardianHealth", GuardianHealth::lines,
                () -> List.of(CombatHud.Line.of("§cHealthy Guardian §a1.2M❤")),
                () -> IslandHelpers.config().theProfessor.floor3GuardianHealthDisplay, IslandHelpers::isInDungeons,
                false, true, 1.0f, 10, 120);
    }

    static List<CombatHud.Line> lines() {
        var level = Minecraft.getInstance().level;
        // With no world loaded, the list is empty.
        if (level == null) return List.of();
        List<CombatHud.Line> lines = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand) || !entity.hasCustomName()) continue;
            String name = entity.getName().getString();
            String plain = MiscText.removeColor(name);
            // The test uses the uncoloured text, but the original name is shown, so its colours
            // are kept.
            if (plain.contains("Guardian") && plain.contains("❤")) lines.add(CombatHud.Line.of(name));
        }
        return lines;
    }
}
