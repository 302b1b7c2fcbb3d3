package dev.altevo.skyme.features.containers.partyfinder;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/** A row representing a single Kuudra Party Finder party, parsed from its slot item. */
public class KuudraPartyEntry extends KuudraPartyFinderScreen.Row {
	/**
	 * Only digits at the very end of the line match, so "Combat Level: 20" gives 20, while a line
	 * ending in a non-digit gives no match and leaves -1.
	 */
	private static final Pattern NUMBERS_PATTERN = Pattern.compile("\\d+$");
	/** Height of the drawn card, holding the leader header plus a 3-slot member grid. */
	public static final int CARD_HEIGHT = 64;

	/** A Kuudra quest tier, with its tag name and emblem color. */
	public enum KuudraTier {
		BASIC("Basic", 0xFFD9CCB4),
		HOT("Hot", 0xFFFFE15A),
		BURNING("Burning", 0xFFFFAA00),
		FIERY("Fiery", 0xFFFF5A4A),
		INFERNAL("Infernal", 0xFFD42A2A);

		/** The tier name as shown on the card, e.g. {@code "Fiery"}. */
		public final String displayName;
		public final int color;

		KuudraTier(String displayName, int color) {
			this.displayName = displayName;
			this.color = color;
		}

		/** Finds the tier mentioned in some party text, or {@code null} if none. */
		static @Nullable KuudraTier fromText(String text) {
			// The fixed locale keeps case conversion from depending on the default locale, since
			// several tier names contain an 'i'.
			String lower = text.toLowerCase(Locale.ENGLISH);
			// This is a substring match tried in declaration order, and the first tier whose name
			// appears anywhere in the text wins.
			for (KuudraTier tier : values()) {
				if (lower.contains(tier.name().toLowerCase(Locale.ENGLISH))) {
					return tier;
				}
			}
			return null;
		}
	}

	/** One party slot: a name plus an optional status suffix. */
	public static final class Member {
		public final Component name;
		public final String detail;
		Identifier skin = DefaultPlayerSkin.getDefaultTexture();

		Member(Component name, String detail) {
			this.name = name;
			this.detail = detail;
		}

		/**
		 * Splits a slot line like {@code Player (Ready)} or {@code Player: Ready} into name-plus-detail.
		 * Both a parenthesised status and a colon-separated one are handled.
		 * The name keeps the style of the line's first non-blank part.
		 * Returns {@code null} for anything that isn't a plausible member line.
		 */
		static @Nullable Member parse(Component line, String text) {
			int paren = text.indexOf(" (");
			int colon = text.indexOf(':');
			// The cut is the earliest of " (" and ':', and it is -1 only when neither appears,
			// e.g. "Name: Ready (x)" cuts at the colon, index 4.
			int cut = paren < 0 ? colon : colon < 0 ? paren : Math.min(paren, colon);
			String name = (cut < 0 ? text : text.substring(0, cut)).trim();
			// Accepts only letters, digits and '_' (Character.isLetterOrDigit also takes non-ASCII
			// letters); anything else, such as a name with spaces, is rejected.
			if (name.isEmpty() || !name.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_')) {
				return null;
			}
			// Leading colons and spaces are dropped, so ": Ready" becomes "Ready" and " (Ready)"
			// becomes "(Ready)", which is unwrapped below.
			String detail = cut < 0 ? "" : text.substring(cut).replaceFirst("^[:\\s]+", "").trim();
			if (detail.startsWith("(") && detail.endsWith(")")) {
				detail = detail.substring(1, detail.length() - 1).trim();
			}
			// The name takes the style of the first non-blank sibling.
			List<Component> siblings = line.getSiblings();
			// Stays unstyled when every sibling is blank.
			Style color = Style.EMPTY;
			for (Component sibling : siblings) {
				if (!sibling.getString().isBlank()) {
					color = sibling.getStyle();
					break;
				}
			}
			// A line without siblings carries its style itself.
			if (siblings.isEmpty()) {
				color = line.getStyle();
			}
			return new Member(Component.literal(name).setStyle(color), detail);
		}
	}

	@Nullable protected final KuudraPartyFinderScreen screen;
	/** The slot this party sits in. */
	protected final int slotID;
	private final ItemStack icon;

	/** The leader, kept apart from the three joiner slots so it can be drawn distinct. */
	Member leader;
	/** Up to three other members, in listed order; empty slots are skipped. */
	final Member[] members = new Member[3];
	/** The tier exactly as the lore writes it, e.g. {@code "Fiery"}. Empty if not advertised. */
	String tierText = "";
	/** The parsed tier, or {@code null} when the party doesn't advertise one. */
	@Nullable KuudraTier tier;
	String note = "";
	/** -1 when the party sets no requirement; otherwise the listed combat level. */
	int minCombatLevel = -1;
	/** True when a red line marks the party as unjoinable. */
	boolean isLocked = false;
	/** The red lock/required-level line when {@link #isLocked}, else an empty Component. */
	Component lockReason = Component.empty();
	/** True when the lore has a {@code Dungeon:} line. */
	boolean dungeonParty = false;

	public KuudraPartyEntry(Component leaderLine, List<Component> lore, ItemStack icon,
			@Nullable KuudraPartyFinderScreen screen, int slotID) {
		this.screen = screen;
		this.slotID = slotID;
		this.icon = icon;

		// The part of the title before "'s" names the leader.
		String leaderName = leaderLine.getString().split("'s")[0].trim();

		List<Member> parsedMembers = new ArrayList<>();
		int membersHeader = -1;
		// This pass reads only the lines above the members header; lines below it are handled by
		// the member loop.
		for (int i = 0; i < lore.size(); i++) {
			Component line = lore.get(i);
			String text = Objects.requireNonNullElse(ChatFormatting.stripFormatting(line.getString()), "");
			String key = text.trim().toLowerCase(Locale.ENGLISH);
			if (key.startsWith("members:")) {
				membersHeader = i;
				break;
			}
			if (key.startsWith("tier:")) {
				// The split limit of 2 keeps any further colons inside the value, e.g. "Tier:
				// Fiery: x" gives "Fiery: x".
				tierText = text.split(":", 2)[1].trim();
				tier = KuudraTier.fromText(tierText);
			} else if (key.startsWith("dungeon:")) {
				dungeonParty = true;
			} else if (key.contains("combat level")) {
				// The level is the trailing number, if any.
				Matcher matcher = NUMBERS_PATTERN.matcher(key.trim());
				if (matcher.find()) {
					minCombatLevel = Integer.parseInt(matcher.group());
				}
			} else if (key.startsWith("note:")) {
				note = text.split(":", 2)[1].trim();
			} else if (isRedLine(line, text)) {
				// A red line marks the party as locked; the line itself is kept as the reason.
				isLocked = true;
				lockReason = line;
			}
		}

		if (membersHeader != -1) {
			for (int i = membersHeader + 1; i < lore.size(); i++) {
				Component line = lore.get(i);
				String text = Objects.requireNonNullElse(ChatFormatting.stripFormatting(line.getString()), "").trim();
				String key = text.toLowerCase(Locale.ENGLISH);
				if (text.isEmpty() || key.startsWith("click")) {
					// The member list ends here; any red line after it is the lock reason.
					for (int j = i; j < lore.size(); j++) {
						Component trip = lore.get(j);
						if (isRedLine(trip, Objects.requireNonNullElse(ChatFormatting.stripFormatting(trip.getString()), ""))) {
							isLocked = true;
							lockReason = trip;
						}
					}
					break;
				}
				// Skipping "empty" slots packs the remaining members together with no gaps.
				if (!key.equals("empty")) {
					Member member = Member.parse(line, text);
					if (member != null) {
						parsedMembers.add(member);
					}
				}
			}
		}

		Minecraft minecraft = Minecraft.getInstance();
		for (Member parsed : parsedMembers) {
			// The `leader == null` guard keeps the first case-insensitive match if a name repeats.
			if (leader == null && parsed.name.getString().equalsIgnoreCase(leaderName)) {
				leader = parsed;
			}
		}
		// The fallback order is the title's name if it is listed, else the first listed member,
		// else a member built from the title alone.
		if (leader == null) {
			if (!parsedMembers.isEmpty()) {
				leader = parsedMembers.getFirst();
			} else {
				leader = new Member(Component.literal(leaderName.isEmpty() ? "?" : leaderName), "");
			}
		}
		int slot = 0;
		// Only the first three non-leader members are kept; any further ones are dropped.
		for (Member parsed : parsedMembers) {
			if (parsed == leader) {
				continue;
			}
			if (slot < members.length) {
				members[slot++] = parsed;
			}
		}
		// Lookups complete asynchronously, so the default skin is drawn until one resolves, and
		// for good if it never does.
		for (Member parsed : parsedMembers) {
			minecraft.playerSkinRenderCache()
					.lookup(ResolvableProfile.createUnresolved(parsed.name.getString()))
					.thenAccept(optionalSkin -> optionalSkin.ifPresent(playerSkinInfo -> parsed.skin = playerSkinInfo.playerSkin()
							.body().texturePath()));
		}
		// A leader built from the title is not in the list above, so it needs its own lookup.
		if (!parsedMembers.contains(leader)) {
			Member solo = leader;
			minecraft.playerSkinRenderCache()
					.lookup(ResolvableProfile.createUnresolved(leader.name.getString()))
					.thenAccept(optionalSkin -> optionalSkin.ifPresent(
							playerSkinInfo -> solo.skin = playerSkinInfo.playerSkin().body().texturePath()));
		}
	}

	private static boolean isRedLine(Component line, String text) {
		// A line counts as red only if its first sibling is red and its text is not indented; a
		// line with no siblings never counts.
		return !line.getSiblings().isEmpty()
				&& Objects.equals(line.getSiblings().getFirst().getStyle().getColor(), TextColor.RED)
				&& !text.startsWith(" ");
	}

	/** True when the party is locked; it cannot be joined. */
	public boolean isLocked() {
		return isLocked;
	}

	public int slotId() {
		return slotID;
	}

	public String note() {
		return note;
	}

	@Nullable
	public KuudraTier tier() {
		return tier;
	}

	/** The listed combat level, or -1 when none is advertised. */
	public int minCombatLevel() {
		return minCombatLevel;
	}

	public Member leader() {
		return leader;
	}

	/** The joiners in their parsed order, blank slots dropped. Excludes the leader. */
	public List<Member> members() {
		List<Member> result = new ArrayList<>();
		for (Member member : members) {
			if (member != null) {
				result.add(member);
			}
		}
		return result;
	}

	@Override
	int rowHeight() {
		// Leaves a 4 px gap below each card.
		return CARD_HEIGHT + 4;
	}

	public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float a) {
		int ox = getX();
		int oy = getY();
		int width = getWidth();
		Matrix3x2fStack matrices = graphics.pose();
		matrices.pushMatrix();
		matrices.translate(ox, oy);

		Font font = Minecraft.getInstance().font;
		int mx = mouseX - ox;
		int my = mouseY - oy;
		// Locked cards don't react to the cursor: they can't be joined, so no hover frame or join label.
		boolean hover = hovered && !isLocked;
		boolean yourParty = this instanceof YourParty;
		int tint = tier != null ? tier.color : SkyMeUi.TEXT_MUTED;
		int frame = hover ? KuudraPartyFinderScreen.accentWarm()
				: (yourParty ? KuudraPartyFinderScreen.accent() : SkyMeUi.PANEL_BORDER);

		PartyFinderStyle.raised(graphics, 0, 0, width, CARD_HEIGHT,
				hover ? KuudraPartyFinderScreen.cardHover() : KuudraPartyFinderScreen.card(), frame);
		graphics.fill(1, 2, 4, CARD_HEIGHT - 2, tint);
		graphics.fill(4, 2, 5, CARD_HEIGHT - 2, SkyMeUi.withAlpha(tint, 0x50));

		// The leader header: avatar, name tag, name, detail.
		face(graphics, leader.skin, 10, 5);
		nameTag(graphics, font, leader, 20, 3);
		graphics.text(font, leader.name, 22, 5, SkyMeUi.TEXT_ON_DARK, true);
		detailPill(graphics, font, leader, 22 + font.width(leader.name) + 4, 4);
		if (PartyFinderScreen.DEBUG) {
			graphics.text(font, String.valueOf(slotID), 166, 6, SkyMeUi.TEXT, true);
		}

		// The tier renders as a pill in its own color, with the stock icon to its right.
		int rightEdge = 313;
		int pillW = 0;
		if (!tierText.isEmpty()) {
			// Shows the enum's name when the tier parsed, otherwise the lore's raw text.
			MutableComponent pill = Component.literal(tier != null ? tier.displayName : tierText);
			pillW = font.width(pill) + 8;
			int pillX = rightEdge - pillW;
			PartyFinderStyle.box(graphics, pillX, 4, pillW, 12,
					SkyMeUi.withAlpha(tint, 0x48), tint);
			graphics.text(font, pill, pillX + 4, 6, SkyMeUi.TEXT, false);
		}
		graphics.item(icon, rightEdge + 4, 2);

		// Trailing label: de-list or "your party" on the own party, join on hover otherwise.
		Component trailing = null;
		int trailingColor = KuudraPartyFinderScreen.accentWarm();
		if (yourParty) {
			// This uses `hovered`, not `hover`, so the own party offers de-listing even when
			// locked, but only when a slot exists to click.
			boolean deList = hovered && slotID != -1;
			trailing = deList ? PartyEntry.YourParty.DE_LIST_TEXT : PartyEntry.YourParty.YOUR_PARTY_TEXT;
			trailingColor = deList ? SkyMeUi.BAD : KuudraPartyFinderScreen.accent();
		} else if (hover) {
			trailing = PartyEntry.JOIN_TEXT;
		}
		if (trailing != null) {
			// Placed 6 px left of the tier pill, or of rightEdge when there is no pill (pillW is
			// 0).
			graphics.text(font, trailing, rightEdge - pillW - 6 - font.width(trailing), 5, trailingColor, false);
		}

		// A hairline in the tier color separates the header from the member grid.
		PartyFinderStyle.accentLine(graphics, 10, 19, 260, SkyMeUi.withAlpha(tint, 0x90));

		for (int i = 0; i < members.length; i++) {
			Member member = members[i];
			// Two columns, 136 px apart: i=0 is at (10,24), i=1 at (146,24) and i=2 at (10,38).
			int cellX = 10 + 136 * (i % 2);
			int cellY = 24 + 14 * (i / 2);
			if (member == null) {
				graphics.outline(cellX, cellY, 8, 8, SkyMeUi.PANEL_BORDER);
			} else {
				face(graphics, member.skin, cellX, cellY);
				nameTag(graphics, font, member, cellX + 9, cellY - 2);
				graphics.text(font, member.name, cellX + 11, cellY, SkyMeUi.TEXT_ON_DARK, true);
				detailPill(graphics, font, member, cellX + 11 + font.width(member.name) + 4, cellY - 1);
			}
		}

		// The requirement sits in the right column, off the note's row.
		if (minCombatLevel > 0) {
			// Green when the party is joinable, red when the lock reason mentions "requirement",
			// and muted when locked for another reason.
			int reqColor = !isLocked ? SkyMeUi.GOOD
					: lockReason.getString().toLowerCase(Locale.ENGLISH).contains("requirement") ? SkyMeUi.BAD
							: SkyMeUi.TEXT_MUTED;
			int reqX = 276;
			int reqY = 22;
			PartyFinderStyle.box(graphics, reqX, reqY, 56, 14, SkyMeUi.withAlpha(reqColor, 0x30),
					SkyMeUi.withAlpha(reqColor, 0xC0));
			graphics.text(font, "Combat " + minCombatLevel, reqX + 4, reqY + 3, SkyMeUi.TEXT, false);
			// mx/my are card-local, and the inclusive bounds match the 56x14 box.
			if (!isLocked && hovered && mx >= reqX && mx <= reqX + 55 && my >= reqY && my <= reqY + 13) {
				graphics.setTooltipForNextFrame(font,
						Component.translatable("skyme.containers.kuudraPartyFinder.partyCard.minCombatLevel",
								minCombatLevel), mouseX, mouseY);
			}
		}

		// Long notes scroll in place on the note row.
		Component noteLine = Component.literal(note);
		if (font.width(noteLine) > 264) {
			ActiveTextCollector collector = graphics.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.NONE);
			// The alpha byte is masked off, leaving only the RGB part of the text color.
			collector.acceptScrollingWithDefaultCenter(noteLine.copy().withColor(SkyMeUi.TEXT & 0x00FFFFFF),
					10, 274, 51, 51 + font.lineHeight);
		} else {
			graphics.text(font, noteLine, 10, 52, SkyMeUi.TEXT, false);
		}

		if (isLocked) {
			// Drawn after the content so the whole card is dimmed beneath the reason box.
			graphics.fill(1, 1, width - 1, CARD_HEIGHT - 1, SkyMeUi.withAlpha(SkyMeUi.PANEL, 0xB0));
			// Drawn from the Component itself, so the line keeps its own colors.
			int reasonW = font.width(lockReason) + 10;
			int reasonX = (width - reasonW) / 2;
			int reasonY = 25;
			PartyFinderStyle.box(graphics, reasonX, reasonY, reasonW, 14, SkyMeUi.INSET, SkyMeUi.BAD);
			graphics.text(font, lockReason, reasonX + 5, reasonY + 3, 0xFFFF5C6C, false);
		}

		matrices.popMatrix();
		// Called after the pop, so the card uses screen-space mouseX/mouseY while the hit tests
		// use card-local mx/my.
		memberStats(graphics, font, mx, my, mouseX, mouseY, hovered);
	}

	/** Shows a stats card for the member whose face or name is hovered, when enabled. */
	private void memberStats(GuiGraphicsExtractor graphics, Font font, int mx, int my, int mouseX, int mouseY,
			boolean hovered) {
		if (!hovered || leader == null || !PartyMemberStats.enabled()) {
			return;
		}
		Member target = null;
		// The leader's hit box spans the face at x=8 through the name and pill, and y from 3 to
		// 16.
		if (PartyMemberStats.inside(mx, my, 8, 3, 22 + memberWidth(font, leader) + 2, 5 + 11)) {
			target = leader;
		}
		for (int i = 0; i < members.length && target == null; i++) {
			Member member = members[i];
			if (member == null) {
				continue;
			}
			int cellX = 10 + 136 * (i % 2);
			int cellY = 24 + 14 * (i / 2);
			int spanRight = cellX + 11 + memberWidth(font, member) + 2;
			if (PartyMemberStats.inside(mx, my, cellX - 2, cellY - 2, spanRight, cellY + 10)) {
				target = member;
			}
		}
		if (target != null) {
			PartyMemberStats.showCard(graphics, target.name, target.skin, "",
					PartyMemberStats.Party.kuudra(tier), mouseX, mouseY);
		}
	}

	/** The rendered width of a member cell, avatar aside: the name plus its gap and detail pill. */
	private static int memberWidth(Font font, Member member) {
		// The 10 is the 4 px gap plus the pill's 6 px padding, which must stay in step with
		// nameTag and detailPill.
		return font.width(member.name) + (member.detail.isEmpty() ? 0 : font.width(member.detail) + 10);
	}

	/** An 8x8 player face on a dark backing. */
	private static void face(GuiGraphicsExtractor graphics, Identifier skin, int x, int y) {
		graphics.fill(x - 1, y - 1, x + 9, y + 9, 0xFF0B0604);
		PlayerFaceExtractor.extractRenderState(graphics, skin, x, y, 8, true, false, -1);
	}

	/** The dark tag a card writes behind its name, sized to hold the name plus any pill after it. */
	private static void nameTag(GuiGraphicsExtractor graphics, Font font, Member member, int x, int y) {
		int tagW = font.width(member.name) + 4;
		if (!member.detail.isEmpty()) {
			// Extends the tag over the pill: 6 px of pill padding plus the 4 px gap before it.
			tagW += font.width(member.detail) + 6 + 4;
		}
		SkyMeUi.roundedFill(graphics, x, y, tagW, 12, SkyMeUi.INSET);
	}

	/** A member status as an accent pill. */
	private static void detailPill(GuiGraphicsExtractor graphics, Font font, Member member, int x, int y) {
		if (member.detail.isEmpty()) {
			return;
		}
		MutableComponent detail = Component.literal(member.detail);
		SkyMeUi.roundedFill(graphics, x, y, font.width(detail) + 6, 10,
				SkyMeUi.withAlpha(KuudraPartyFinderScreen.accent(), 0x60));
		graphics.text(font, detail, x + 3, y + 1, SkyMeUi.TEXT_ON_DARK, false);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
		// Only a left click joins; while the screen waits on the server, or when there is no slot
		// (-1), the click falls through.
		if (screen != null && click.button() == 0) {
			if (!screen.isWaitingForServer()) {
				if (slotID != -1) {
					screen.clickSlot(slotID, 0);
					return true;
				}
			}
		}
		return super.mouseClicked(click, doubleClick);
	}

	/** The player's own party. */
	public static class YourParty extends KuudraPartyEntry {
		public YourParty(Component leaderLine, List<Component> lore, ItemStack icon,
				KuudraPartyFinderScreen screen, int slotId) {
			super(leaderLine, lore, icon, screen, slotId);
		}
	}
}
