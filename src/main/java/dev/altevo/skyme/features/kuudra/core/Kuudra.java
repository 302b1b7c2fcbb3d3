/*
 * Keeps the stored Kuudra profile data up to date and maps the run state to a phase. init loads
 * the data, then hooks every screen whose title starts with "Pets" so that readPets scans it on
 * each tick while it is open. readPets and any caller of getKuudraProfileData write back to
 * KuudraDataStore when something changed.
 */
package dev.altevo.skyme.features.kuudra.core;

import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationApi;
import dev.altevo.skyme.features.crimson.reputationhelper.FactionType;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Kuudra run and profile at a glance: the phase of the current run, and the stored profile data,
 * kept current from the Pets menu (your Kuudra pet) and your faction.
 */
public final class Kuudra {
    private Kuudra() {
    }

    /** Loads the stored profile data and starts following the Pets menu. */
    public static void init() {
        KuudraDataStore.load();
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof ContainerScreen container && container.getTitle().getString().startsWith("Pets")) {
                // The tick hook is added separately for each opened Pets screen and runs inside
                // KuudraUtil.safe under the label "kuudra pet".
                ScreenEvents.afterTick(screen).register(ticked -> KuudraUtil.safe("kuudra pet", () -> readPets(container)));
            }
        });
    }

    /** Stores the Kuudra pet of the Pets menu when it differs from the stored one. */
    static void readPets(ContainerScreen screen) {
        for (Slot slot : screen.getMenu().slots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty() || !stack.getHoverName().getString().contains("Kuudra")) continue;
            KuudraPet pet = KuudraPet.fromStack(stack);
            if (pet.isEmpty() || !pet.type().equals("KUUDRA")) continue;
            KuudraProfileData data = getKuudraProfileData();
            // Only a better pet replaces the stored one: a higher tier, or the same tier with more
            // exp. A stored tier 3 at 1,000 exp is replaced by tier 3 at 1,500, but never by tier
            // 2.
            if (pet.tierIndex() > data.kuudraPet().tierIndex() || pet.tierIndex() == data.kuudraPet().tierIndex()
                    && pet.exp() > data.kuudraPet().exp()) {
                KuudraDataStore.put(data.withPet(pet));
            }
        }
    }

    /** The stored data of the current profile, with the faction the island reports when known. */
    public static KuudraProfileData getKuudraProfileData() {
        KuudraProfileData data = KuudraDataStore.get();
        FactionType faction = CrimsonIsleReputationApi.factionType();
        // A null faction, or one equal to the stored faction, leaves the store alone. A change is
        // written back so later reads see it.
        if (faction != null && faction != data.faction()) {
            data = data.withFaction(faction);
            KuudraDataStore.put(data);
        }
        return data;
    }

    /** The phase of the current run: supplies and building, DPS once the ballista is ready, then the lair. */
    public static KuudraPhase phase() {
        if (!KuudraUtil.isInKuudra()) return KuudraPhase.OTHER;
        // Phases 1 and 2 both count as retrieving supplies; any number outside 1 to 4 maps to
        // OTHER.
        return switch (KuudraRunState.phase()) {
            case 1, 2 -> KuudraPhase.RETRIEVE_SUPPLIES;
            case 3 -> KuudraPhase.DPS;
            case 4 -> KuudraPhase.KUUDRA_LAIR;
            default -> KuudraPhase.OTHER;
        };
    }
}
