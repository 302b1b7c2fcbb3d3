/*
 * A screen showing the current profile's lifetime Scatha stats over a scrollable achievement list
 * grouped by category. `init` lays out the panel, rebuilds `entries` as each category header
 * followed by its listed achievements, and adds the Money and Back buttons. `extractRenderState`
 * draws the header, completion count and stats. It then walks `entries` inside a scissor window
 * between `listTop` and `listBottom`, offset by `scroll`. `mouseScrolled` bounds `scroll` through
 * `contentHeight`, which must use the same 14/ROW heights as the drawing loop. Closing returns to
 * `parent`.
 */
package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.home.FlatButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** The Scatha screen: your lifetime Scatha numbers and the full category-grouped achievement list. */
public class ScathaScreen extends Screen {

    /**
     * W caps the panel width, ROW is the height of one achievement row, and H is the button
     * height.
     */
    private static final int W = 360, ROW = 26, H = 16;

    private final @Nullable Screen parent;
    /** The list: a Category header then its achievements. */
    private final List<Object> entries = new ArrayList<>();
    /**
     * These are recomputed in every `init` call, including after a resize.
     */
    private int panelX, panelY, panelW, panelH, listTop, listBottom;
    /**
     * Pixels scrolled from the top of the list. `init` does not reset it; it is only clamped on
     * the next wheel event.
     */
    private double scroll = 0;

    public ScathaScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.mining.scatha.screen.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        panelW = Math.min(W, width - 20);
        panelH = height - 20;
        panelX = (width - panelW) / 2;
        panelY = 10;
        // The list starts below the title line (28), four 10-pixel stat lines (40) and a 6-pixel
        // gap.
        listTop = panelY + 28 + 40 + 6;
        // The list ends above the button row: 16 for the button and a 14-pixel margin.
        listBottom = panelY + panelH - 16 - 14;

        // `init` runs again on resize, so the list is rebuilt from scratch rather than appended
        // to.
        entries.clear();
        for (ScathaAchievements.Category category : ScathaAchievements.Category.values()) {
            List<ScathaAchievements.Achievement> of = new ArrayList<>();
            for (ScathaAchievements.Achievement a : ScathaAchievements.Achievement.values()) {
                if (a.category != category) continue;
                // HIDDEN achievements are left out entirely until unlocked. SECRET ones are listed
                // but masked in `drawAchievement`.
                if (a.kind == ScathaAchievements.Kind.HIDDEN && !ScathaAchievements.unlocked(a)) continue;
                of.add(a);
            }
            // A category whose achievements are all left out gets no header.
            if (!of.isEmpty()) {
                entries.add(category);
                entries.addAll(of);
            }
        }

        MutableComponent money = Component.translatable("skyme.mining.scatha.screen.money");
        addRenderableWidget(new FlatButton(panelX + 10, panelY + panelH - H - 8, font.width(money) + 16, H,
                money, () -> minecraft.gui.setScreen(new ScathaMoneyScreen(this))));
        // The button is created at x 0 because its width is needed first; `setX` then right-aligns
        // it 10 pixels inside the panel.
        FlatButton back = new FlatButton(0, panelY + panelH - H - 8, font.width(CommonComponents.GUI_BACK) + 16, H,
                CommonComponents.GUI_BACK, this::onClose);
        back.setX(panelX + panelW - 10 - back.getWidth());
        addRenderableWidget(back);
    }

    private int contentHeight() {
        int height = 0;
        // Headers take 14 pixels and achievements take ROW (26), so one header and three
        // achievements need 92 pixels.
        for (Object entry : entries) height += entry instanceof ScathaAchievements.Category ? 14 : ROW;
        return height;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The maximum scroll is the overflow past the visible list. For example, content 300 and
        // list 200 give 100; when the content fits, the maximum is 0. Each wheel step moves 20
        // pixels, and a positive scrollY (wheel up) reduces `scroll`.
        int max = Math.max(0, contentHeight() - (listBottom - listTop));
        scroll = Math.clamp(scroll - scrollY * 20, 0, max);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        SkyMeUi.panel(g, panelX, panelY, panelW, panelH);
        g.text(font, title, panelX + 10, panelY + 9, SkyMeUi.TEXT, false);
        int[] done = ScathaAchievements.completion();
        MutableComponent completion = Component.translatable("skyme.mining.scatha.screen.completion", done[0], done[1]);
        g.text(font, completion, panelX + panelW - 10 - font.width(completion), panelY + 9, SkyMeUi.TEXT_MUTED, false);
        SkyMeUi.accentLine(g, panelX + 3, panelY + 22, panelW - 6);

        // Lifetime stats
        ScathaStorage.ProfileData d = ScathaFarming.profile();
        int y = panelY + 28;
        g.text(font, Component.translatable("skyme.mining.scatha.screen.kills",
                ScathaHud.number(d.stonewormKills), ScathaHud.number(d.scathaKills)),
                panelX + 10, y, SkyMeUi.TEXT, false);
        g.text(font, Component.translatable("skyme.mining.scatha.screen.pets",
                        Component.literal(ScathaHud.number(d.rarePets)).withStyle(ChatFormatting.BLUE),
                        Component.literal(ScathaHud.number(d.epicPets)).withStyle(ChatFormatting.DARK_PURPLE),
                        Component.literal(ScathaHud.number(d.legendaryPets)).withStyle(ChatFormatting.GOLD)),
                panelX + 10, y + 10, SkyMeUi.TEXT, false);
        // -1 means no pet kill count has been recorded, so "?" is shown instead of a number.
        int dry = d.sinceLastPet();
        g.text(font, Component.translatable("skyme.mining.scatha.screen.dry",
                        dry < 0 ? "?" : ScathaHud.number(dry), ScathaHud.number(d.blockBrans)),
                panelX + 10, y + 20, SkyMeUi.TEXT, false);
        g.text(font, Component.translatable("skyme.mining.scatha.screen.streak",
                        d.farmingStreak, d.farmingStreakBest),
                panelX + 10, y + 30, SkyMeUi.TEXT, false);

        // Achievements
        g.enableScissor(panelX + 4, listTop, panelX + panelW - 4, listBottom);
        // Rows start shifted up by the scroll amount; the scissor clips any row that is partly
        // outside the window.
        int rowY = listTop - (int) scroll;
        for (Object entry : entries) {
            if (entry instanceof ScathaAchievements.Category category) {
                // Only rows that overlap the visible window are drawn, but rowY always advances so
                // later rows keep their positions.
                if (rowY + 14 > listTop && rowY < listBottom) {
                    g.text(font, Component.translatable("skyme.mining.scatha.category."
                            + category.name().toLowerCase(Locale.ROOT)), panelX + 10, rowY + 3, SkyMeUi.ACCENT, false);
                }
                rowY += 14;
            } else {
                if (rowY + ROW > listTop && rowY < listBottom) drawAchievement(g, (ScathaAchievements.Achievement) entry, rowY);
                rowY += ROW;
            }
        }
        g.disableScissor();
        // `super` draws the widgets after the panel, so the buttons appear on top.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    private void drawAchievement(GuiGraphicsExtractor g, ScathaAchievements.Achievement a, int y) {
        boolean unlocked = ScathaAchievements.unlocked(a);
        // "hidden" here means a locked SECRET achievement: its name shows as ???, its description
        // is the secret text and it gets no progress bar.
        boolean hidden = a.kind == ScathaAchievements.Kind.SECRET && !unlocked;
        int left = panelX + 10, right = panelX + panelW - 10;
        SkyMeUi.inset(g, left - 2, y, right - left + 4, ROW - 2, unlocked ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);

        Component name = hidden ? Component.literal("???") : Component.translatable(a.key());
        int nameColor = unlocked ? SkyMeUi.GOOD : SkyMeUi.TEXT;
        g.text(font, (unlocked ? "✔ " : "") + name.getString(), left + 2, y + 3, nameColor, false);
        if (a.kind == ScathaAchievements.Kind.BONUS) {
            MutableComponent phase = Component.translatable("skyme.mining.scatha.screen.bonus");
            // The bonus tag is placed 4 pixels after the end of the drawn name, including the
            // check mark when unlocked.
            g.text(font, phase, left + 6 + font.width((unlocked ? "✔ " : "") + name.getString()), y + 3, SkyMeUi.TEXT_MUTED, false);
        }
        MutableComponent desc = hidden ? Component.translatable("skyme.mining.scatha.screen.secret")
                : Component.translatable(a.key() + ".desc");
        // The description is wrapped to the row width minus 90, which leaves room for the
        // right-hand column; only its first line is drawn.
        List<FormattedCharSequence> lines = font.split(desc, right - left - 90);
        if (!lines.isEmpty()) g.text(font, lines.getFirst(), left + 2, y + 13, SkyMeUi.TEXT_MUTED, false);

        if (unlocked) {
            String stamp = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH)
                    .format(new Date(ScathaAchievements.unlockedAt(a)));
            // A repeat count appears only for repeatable achievements unlocked more than once; 3
            // repeats give "×3", two spaces, then the date.
            int reps = a.repeatable ? ScathaAchievements.repeats(a) : 0;
            String right2 = reps > 1 ? "×" + reps + "  " + stamp : stamp;
            g.text(font, right2, right - 2 - font.width(right2), y + 3, SkyMeUi.TEXT_MUTED, false);
        } else if (a.goal > 1 && !hidden) {
            double progress = Math.min(a.goal, ScathaAchievements.progress(a));
            int barW = 80, barX = right - 2 - barW, barY = y + 15;
            g.fill(barX, barY, barX + barW, barY + 4, 0x50000000);
            // The fill is proportional to progress: goal 100 with progress 25 fills 20 of the 80
            // pixels. The accent colour is forced fully opaque.
            g.fill(barX, barY, barX + (int) Math.round(barW * progress / a.goal), barY + 4, 0xFF000000 | (SkyMeUi.ACCENT & 0xFFFFFF));
            // Progress is floored to one decimal, so 9.99 shows as 9.9 rather than rounding up to
            // look finished.
            String fraction = ScathaFarming.format((float) Math.floor(progress * 10) / 10f) + " / " + ScathaHud.number(a.goal);
            g.text(font, fraction, right - 2 - font.width(fraction), y + 3, SkyMeUi.TEXT_MUTED, false);
        }
    }

    @Override
    public void onClose() {
        // `parent` may be null, in which case `setScreen` closes to no screen.
        minecraft.gui.setScreen(parent);
    }
}
