/*
 * Builds the foraging page of the profile viewer. It reads the profile into a shared ForagingData
 * and lists four views in the same order as the entries of the left sub-tab strip, so the strip's
 * selected index picks the view that renders and receives input. Clicks and keys go to the strip
 * first and reach the view only when the strip does not consume them. Render rebuilds the strip
 * whenever the item-stack generation changes, keeping the current selection. Summary joins
 * whichever foraging, HOTF, hunting and shard figures the profile has.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Foraging page: a sub-tab strip along the left edge and one view per sub-tab. */
public class ForagingTab implements PvModernPage {
	private final ForagingData data;
	private PvSubTabs subTabs;
	private int iconsGeneration;
	/**
	 * Indexed by the strip's selected index, so this order must match the entry order in
	 * subTabs().
	 */
	private final List<FView> views;
	private final ShardsView shards;       // also kept separately for the summary line

	public ForagingTab(PvContext ctx) {
		this.data = new ForagingData(ctx.hypixelProfile(), ctx.playerProfile());
		// Loaded up front because summary reads it through ForagingRepo.get().
		ForagingRepo.loadNow();
		this.shards = new ShardsView(data);
		this.views = List.of(new OverviewView(data), new HotfView(data), new HuntingView(data), shards);
		this.subTabs = subTabs();
	}

	private PvSubTabs subTabs() {
		// Records the generation these icons were built from, so render can tell when the repo has
		// loaded newer stacks.
		this.iconsGeneration = NeuItemStacks.generation();
		// The third argument is empty when the data exists, otherwise a message naming what is
		// absent.
		return new PvSubTabs("foraging", List.of(
			new PvSubTabs.Entry("Overview", new ItemStack(Items.JUNGLE_SAPLING), data.skillsApi || data.hasForaging ? "" : "No Foraging data on this profile"),
			new PvSubTabs.Entry("Heart of the Forest", new ItemStack(Items.MANGROVE_ROOTS), data.hasSkillTree ? "" : "No HOTF data on this profile"),
			new PvSubTabs.Entry("Hunting", FIcons.now("HUNTING_TOOLKIT", Items.LEAD), ""),
			new PvSubTabs.Entry("Attribute shards", FIcons.now("ATTRIBUTE_SHARD_NATURE_ELEMENTAL;1", Items.PRISMARINE_SHARD), data.hasAttributes ? "" : "No attribute data on this profile")
		));
	}

	@Override
	public void render(GuiGraphicsExtractor g, int mx, int my, float partial, int left, int top, int w, int h) {
		// A rebuilt strip starts with its own selection, so the old index is saved and restored.
		if (iconsGeneration != NeuItemStacks.generation()) { int keep = subTabs.selected(); subTabs = subTabs(); subTabs.select(keep); } // item repo loaded late → redo the icons
		subTabs.render(g, left, top, h, mx, my);
		// With left 10 and w 300, the view starts at x 36 and is 274 wide, leaving 26 px for the
		// strip and a gap.
		views.get(subTabs.selected()).render(g, mx, my, left + 22 + 4, top, w - 22 - 4, h); // view sits to the right of the strip
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// Only the left button (0) is offered to the strip; a click the strip handles never
		// reaches the view.
		if (button == 0 && subTabs.mouseClicked(mx, my)) return true;
		return views.get(subTabs.selected()).mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double amount) {
		return views.get(subTabs.selected()).mouseScrolled(mx, my, amount);
	}

	@Override
	public boolean keyPressed(int key, boolean shift, boolean inTextField) {
		if (subTabs.keyPressed(key, shift)) return true;                                  // the strip gets the key first
		return !inTextField && views.get(subTabs.selected()).keyPressed(key);             // views only get keys outside a text field
	}

	@Override
	public String summary() {
		StringJoiner parts = new StringJoiner(" · ");
		// Parts are joined with " · ", giving for example "Foraging 50/60 · HOTF 3".
		if (data.foraging != null) parts.add("Foraging " + data.foraging.level() + "/" + data.foraging.cap());
		if (data.hasSkillTree) parts.add("HOTF " + FSkills.hotfLevel(data, ForagingRepo.get()).level());
		if (data.hunting != null) parts.add("Hunting " + data.hunting.level());
		String shardsLine = shards.summary();
		if (shardsLine != null) parts.add(shardsLine);
		// Returns null when no figures are available.
		return parts.length() == 0 ? null : parts.toString();
	}

	@Override
	public @Nullable String missingData() {
		return views.get(subTabs.selected()).missing();
	}

	/** Headless: every label of the strip plus whatever the current view holds. */
	public List<String> textsForTesting() {
		// These labels are hard-coded and must stay in step with the entries built in subTabs().
		List<String> all = new ArrayList<>(List.of("Overview", "Heart of the Forest", "Hunting", "Attribute shards"));
		all.addAll(views.get(subTabs.selected()).texts());
		return all;
	}

	/** Test seam: select a sub-tab by index. */
	public void selectSubTabForTesting(int index) {
		subTabs.select(index);
	}
}
