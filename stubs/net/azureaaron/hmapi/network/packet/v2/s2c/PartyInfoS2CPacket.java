// Stand-in for the Hypixel mod API (library not available here): the server's party info answer (in a party, members and their roles).
package net.azureaaron.hmapi.network.packet.v2.s2c;

import java.util.Map;
import java.util.UUID;

import net.azureaaron.hmapi.data.party.PartyRole;
import net.azureaaron.hmapi.network.packet.s2c.HypixelS2CPacket;

public record PartyInfoS2CPacket(boolean inParty, Map<UUID, PartyRole> members) implements HypixelS2CPacket {
    public static final String ID = "hypixel:party_info";
}
