/*
 * Puts a chocolate factory page and a bingo page behind a sub-tab strip. Sub-tab index 0 selects
 * the chocolate page and any other index the bingo page. Clicks and keys go to the sub-tabs first,
 * then to the selected page; scrolling goes straight to the page. The sub-tab list is rebuilt
 * whenever ChocolateData's repo stamp differs from the one captured at the last build, so its
 * entries follow current data.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.events;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Events: one page with a sub-tab per event.
 */
public class EventsTab implements PvModernPage {

	/**
	 * Index of the chocolate entry; every other selection routes to the bingo page.
	 */
	private static final int CHOCOLATE = 0;

	private PvSubTabs subTabs;
	/**
	 * Stamp captured by the last subTabs() call, compared each render to detect changed repo data.
	 */
	private long repoStamp;
	private final ChocolatePage chocolate;
	private final BingoPage bingo;

	public EventsTab(PvContext context) {
		this.chocolate = new ChocolatePage(context.playerProfile());
		this.bingo = new BingoPage(context);
		this.subTabs = subTabs();
	}

	/**
	 * Records the stamp before building the entries. The chocolate entry gets a hint text when its
	 * page reports missing data. The bingo icon falls back to paper when the repo item is null or
	 * empty.
	 */
	private PvSubTabs subTabs() {
		repoStamp = ChocolateData.repoStamp();

		ItemStack bingoCard = NeuItemStacks.getItemStack("BINGO_CARD");
		return new PvSubTabs("events", List.of(
			new PvSubTabs.Entry("Chocolate Factory", PvSkulls.HOPPITY, chocolate.missingData() != null ? "No factory on this profile" : ""),
			new PvSubTabs.Entry("Bingo", bingoCard != null && !bingoCard.isEmpty() ? bingoCard : new ItemStack(Items.PAPER))
		));
	}

	@Override
	public void render(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta, int x, int y, int width, int height) {
		if (repoStamp != ChocolateData.repoStamp()) {
			subTabs = subTabs();
		}

		subTabs.render(extractor, x, y, height, mouseX, mouseY);

		// Content starts 26 px right of x, leaving 22 px for the sub-tab strip plus a 4 px gap.
		int contentX = x + 22 + 4;
		int contentWidth = width - 22 - 4;
		if (subTabs.selected() == CHOCOLATE) {
			chocolate.render(extractor, mouseX, mouseY, contentX, y, contentWidth, height);
		} else {
			bingo.render(extractor, mouseX, mouseY, contentX, y, contentWidth, height);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (subTabs.mouseClicked(mouseX, mouseY)) {
			return true;
		}

		// The sub-tabs see every button, but only button 0 reaches the pages.
		if (button != 0) {
			return false;
		}

		return subTabs.selected() == CHOCOLATE
			? chocolate.mouseClicked(mouseX, mouseY)
			: bingo.mouseClicked(mouseX, mouseY);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
		return subTabs.selected() == CHOCOLATE
			? chocolate.mouseScrolled(mouseX, mouseY, verticalAmount)
			: bingo.mouseScrolled(mouseX, mouseY, verticalAmount);
	}

	@Override
	public boolean keyPressed(int key, boolean hasControlDown, boolean consumed) {
		// Keys already handled elsewhere are not used again here.
		if (consumed) {
			return false;
		}

		if (subTabs.keyPressed(key, hasControlDown)) {
			return true;
		}

		return subTabs.selected() == CHOCOLATE ? chocolate.keyPressed(key) : bingo.keyPressed(key);
	}

	@Override
	public String summary() {
		String chocolateSummary = chocolate.summary();
		String bingoSummary = bingo.summary();
		// Either summary may be null, in which case the other is returned alone; two summaries are
		// joined as "a; b".
		if (chocolateSummary == null) {
			return bingoSummary;
		}
		return bingoSummary == null ? chocolateSummary : chocolateSummary + "; " + bingoSummary;
	}

	@Override
	public @Nullable String missingData() {
		return subTabs.selected() == CHOCOLATE ? chocolate.missingData() : bingo.missingData();
	}

	/**
	 * Lists the fixed tab names first, then the texts of both pages.
	 */
	public List<String> textsForTesting() {
		var out = new ArrayList<String>();
		out.add("Chocolate Factory");
		out.add("Bingo");
		out.addAll(chocolate.textsForTesting());
		out.addAll(bingo.textsForTesting());
		return out;
	}

	/**
	 * Wraps the text to the card width minus 16 px, centres each line horizontally and the block
	 * vertically at 10 px per line; e.g. height 60 with 2 lines puts the first line at y + 20.
	 */
	static void notice(GuiGraphicsExtractor extractor, String text, int x, int y, int width, int height) {
		Font font = PvKit.font();
		PvKit.card(extractor, x, y, width, height);
		List<FormattedCharSequence> lines = font.split(Component.literal(text), width - 16);
		int line = y + (height - lines.size() * 10) / 2;
		for (var sequence : lines) {
			extractor.text(font, sequence, x + (width - font.width(sequence)) / 2, line, 0xFFA3ACB9, true);
			line += 10;
		}
	}
}
