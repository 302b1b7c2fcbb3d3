/*
 * Parses one party-finder head item into plain fields. The hover name supplies the leader. Each
 * lore line is stripped of formatting and sorted by its lowercase prefix. A "Members:" line
 * switches into member mode: following lines are matched against MEMBER until a blank line ends
 * the block. matches filters a party against search text, and YourParty marks the player's own
 * party so the screen can offer to de-list it instead of joining.
 */
package dev.altevo.skyme.features.containers.partyfinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One dungeon party of the party finder, read from its head: leader, floor, note, requirements,
 * members with their class and class level, and whether the player may join.
 */
public class PartyEntry {
	public static final Component JOIN_TEXT = Component.translatable("skyme.containers.partyFinder.join");
	/** " Name: Mage (42)". */
	private static final Pattern MEMBER = Pattern.compile("^(?<name>\\w{1,16}): (?<class>[A-Za-z]+) \\((?<level>\\d+)\\)$");

	public final int slotID;
	public final ItemStack icon;
	public final String leader;
	/**
	 * Floor, dungeon and note stay as empty strings when the lore lacks their line, so callers
	 * test isEmpty rather than null.
	 */
	public String floor = "";
	public String dungeon = "";
	public String note = "";
	public final List<String> requirements = new ArrayList<>();
	public final List<Member> members = new ArrayList<>();
	public boolean isLocked = false;
	/**
	 * Holds the original lore line with its styling, so the card can show it in its own colors.
	 */
	public @Nullable Component lockReason;

	public PartyEntry(Component leaderLine, List<Component> lore, ItemStack icon, int slotID) {
		this.slotID = slotID;
		this.icon = icon;
		// Example: "Name's Party" gives "Name". A title without "'s" keeps the whole title,
		// trimmed.
		this.leader = leaderLine.getString().split("'s")[0].trim();
		boolean inMembers = false;
		for (Component line : lore) {
			String text = Objects.requireNonNullElse(ChatFormatting.stripFormatting(line.getString()), "").trim();
			// The lowercase key is used only for prefix tests. Stored values keep their original
			// case.
			String key = text.toLowerCase(Locale.ENGLISH);
			if (key.startsWith("members:")) {
				inMembers = true;
				continue;
			}
			if (inMembers) {
				Matcher matcher = MEMBER.matcher(text);
				if (matcher.matches()) {
					members.add(new Member(matcher.group("name"), matcher.group("class"), Integer.parseInt(matcher.group("level"))));
					continue;
				}
				// Inside the member block, a line that does not match is skipped and member mode
				// stays on. Only a blank line ends the block, after which lines are parsed
				// normally again.
				if (text.isEmpty()) inMembers = false;
				continue;
			}
			// The split limit of 2 keeps any later colons in the value, so "Note: meet at 3:00"
			// gives "meet at 3:00".
			if (key.startsWith("dungeon:")) dungeon = text.split(":", 2)[1].trim();
			else if (key.startsWith("floor:")) floor = text.split(":", 2)[1].trim();
			else if (key.startsWith("note:")) note = text.split(":", 2)[1].trim();
			else if (key.contains("required") || key.contains("requires")) requirements.add(text);
			else if (line.getStyle().getColor() != null && line.getStyle().getColor().equals(net.minecraft.network.chat.TextColor.fromLegacyFormat(ChatFormatting.RED))
					|| key.startsWith("you don't") || key.startsWith("you do not")) {
				// && binds tighter than ||, so either a red-colored line or a "you don't"/"you do
				// not" line locks the party. The last such line becomes the reason.
				isLocked = true;
				lockReason = line;
			}
		}
	}

	/** Whether the party's leader, floor, note or members contain the search text. */
	public boolean matches(String search) {
		// An empty search matches every party.
		if (search.isEmpty()) return true;
		String lower = search.toLowerCase(Locale.ENGLISH);
		// The fields are joined with spaces, so a search can span the leader and floor, as in
		// "Name Floor".
		if ((leader + " " + floor + " " + note).toLowerCase(Locale.ENGLISH).contains(lower)) return true;
		for (Member member : members) {
			if ((member.name() + " " + member.className()).toLowerCase(Locale.ENGLISH).contains(lower)) return true;
		}
		return false;
	}

	public record Member(String name, String className, int classLevel) {
	}

	/** The player's own party; clicking it de-lists the party. */
	public static class YourParty extends PartyEntry {
		public static final Component DE_LIST_TEXT = Component.translatable("skyme.containers.partyFinder.deList");
		public static final Component YOUR_PARTY_TEXT = Component.translatable("skyme.containers.partyFinder.yourParty");

		/**
		 * Parses exactly like a normal entry. Only the subtype differs, and the screen checks that
		 * subtype to sort, color and click the card differently.
		 */
		public YourParty(Component leaderLine, List<Component> lore, ItemStack icon, int slotID) {
			super(leaderLine, lore, icon, slotID);
		}
	}
}
