/*
 * A full screen listing one MaterialsPlan: a row per material with amount, progress against the
 * pinned tracker, unit price, market and line cost, then a coins row and a total. open pins the
 * plan before showing the screen, so missing can read per-row progress from PinnedMaterials. Each
 * frame content is rebuilt from live quotes, scaled to fit, drawn through ListPanel, and the
 * returned hit boxes are stored with the offset and scale so the tooltip and mouseClicked can map
 * screen coordinates back into panel space. Clicking a priced material row closes the screen and
 * runs its market command; the testing accessors read the same content and hits.
 */
package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.ui.home.FlatButton;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A materials plan as its own screen: what each material costs and where it comes from; clicking
 * a row runs its market command. Drawn through the shared {@link ListPanel}.
 */
public final class MaterialsScreen extends Screen {
    /**
     * Upper bound of the fit scale; the lower bound of 0.5 is applied in extractRenderState.
     */
    private static final float MAX_SCALE = 1.25f;

    private final @Nullable Screen parent;
    private final MaterialsPlan plan;
    /**
     * Hit boxes in unscaled panel coordinates from the last frame; empty until the first draw, so
     * an earlier click hits nothing.
     */
    private List<ListPanel.Hit> hits = List.of();
    /**
     * panelX, panelY and scale are written each frame and reused by hitAt and rowCenterForTesting
     * to undo the panel transform.
     */
    private double panelX;
    private double panelY;
    private float scale = 1;

    /**
     * Private; screens are built through open so the plan is always pinned first.
     */
    private MaterialsScreen(@Nullable Screen parent, MaterialsPlan plan) {
        super(Component.literal(plan.title()));
        this.parent = parent;
        this.plan = plan;
    }

    /** Pins the plan to the tracker, then opens the window, so the pin is in place before the
     *  screen shows. */
    public static void open(@Nullable Screen parent, MaterialsPlan plan) {
        PinnedMaterials.pinPlan(plan);
        PinnedMaterials.tellTrackerPlan(plan);
        Minecraft.getInstance().gui.setScreen(new MaterialsScreen(parent, plan));
    }

    public MaterialsPlan planForTesting() {
        return plan;
    }

    @Override
    protected void init() {
        // Width is the label plus 24 px padding and the x is set afterwards once that width is
        // known: screen width 400 and button width 60 give x 170.
        FlatButton done = new FlatButton(
            0,
            height - 26,
            font.width(CommonComponents.GUI_DONE) + 24,
            16,
            CommonComponents.GUI_DONE,
            this::onClose
        );
        done.setX((width - done.getWidth()) / 2);
        addRenderableWidget(done);
    }

    /**
     * Falls back to the full amount when the pin is another plan or no pinned row matches both
     * name and apiId.
     */
    private long missing(MaterialsPlan.Item item) {
        PinnedMaterials.Pinned pinned = PinnedMaterials.pinned();
        if (pinned != null && pinned.key.equals(plan.key())) {
            for (PinnedMaterials.Row row : pinned.rows) {
                if (row.name.equals(item.name()) && row.apiId.equals(item.apiId())) {
                    return row.missing();
                }
            }
        }
        return item.amount();
    }

    ListPanel.Content content() {
        List<ListPanel.Row> rows = new ArrayList<>();
        // The list total includes the coins line.
        double total = 0;
        boolean unpriced = false;
        for (MaterialsPlan.Item item : plan.items()) {
            // Quoted for the full amount, not the missing part, so line costs and the total stay
            // those of the whole plan whatever has been bought.
            Material.Quote quote = item.quote(item.amount());
            double lineCost = quote.total(item.amount());
            total += lineCost;
            // Any unpriced line sets the flag that adds the "some unpriced" footer line.
            unpriced |= quote.market() == Material.Market.NONE;

            long missing = missing(item);
            MutableComponent detail = Component.empty();
            // Three states: nothing missing shows a green tick; partly bought shows bought and
            // total, e.g. amount 64 with 24 missing passes 40 and 64; otherwise the plain amount.
            if (missing == 0) {
                detail.append(Component.literal("✔ " + Format.amount(item.amount()) + "×")
                    .withStyle(ChatFormatting.GREEN));
            } else if (missing < item.amount()) {
                detail.append(Component.translatable(
                    "skyme.materials.recipe.bought",
                    Format.amount(item.amount() - missing),
                    Format.amount(item.amount())
                ).withStyle(ChatFormatting.YELLOW));
            } else {
                detail.append(Component.literal(Format.amount(item.amount()) + "×"));
            }
            detail.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY));
            if (quote.market() == Material.Market.NONE) {
                detail.append(Component.translatable("skyme.materials.noPrice"));
            } else {
                detail.append(Component.translatable("skyme.materials.each", Format.coins(quote.each())));
                detail.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY));
                detail.append(Component.translatable(
                    quote.market() == Material.Market.BAZAAR ? "skyme.materials.bazaar" : "skyme.materials.auction"
                ));
            }
            if (quote.shortListed()) {
                detail.append(Component.translatable("skyme.materials.short").withStyle(ChatFormatting.RED));
            }

            MutableComponent right = quote.market() == Material.Market.NONE
                ? Component.literal("—").withStyle(ChatFormatting.DARK_GRAY)
                : Component.literal(Format.coins(lineCost)).withStyle(ChatFormatting.GOLD);

            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal(item.name()).withStyle(ChatFormatting.WHITE));
            tooltip.add(Component.translatable(
                "skyme.materials.recipe.need",
                Format.amount(item.amount()),
                Format.fullCoins(lineCost)
            ).withStyle(ChatFormatting.GRAY));
            // Built with the missing count; null means no market, and the tooltip says so instead
            // of offering a command.
            String command = CheapestListings.command(quote.market(), item.search(), item.apiId(), missing);
            tooltip.add(
                command == null
                    ? Component.translatable("skyme.materials.recipe.noMarket").withStyle(ChatFormatting.DARK_GRAY)
                    : Component.translatable(
                        CommandLinks.direct()
                            ? "skyme.materials.recipe.clickSends"
                            : "skyme.materials.recipe.clickTypes",
                        "/" + command
                    ).withStyle(ChatFormatting.YELLOW)
            );
            // An empty apiId gets no icon rather than a lookup.
            ItemStack icon = item.apiId().isEmpty() ? null : SkyblockItemIndex.icon(item.apiId());
            rows.add(new ListPanel.Row(
                icon,
                Component.literal(item.name()).withStyle(ChatFormatting.WHITE),
                right,
                detail,
                tooltip,
                item
            ));
        }

        // The coins line and its share of the total only appear for a positive amount.
        if (plan.coins() > 0) {
            total += plan.coins();
            rows.add(RecipePanel.coinsRow(PinnedMaterials.coinsKey(plan.coinsTo()), plan.coins()));
        }

        List<Component> footer = new ArrayList<>();
        if (!plan.note().isBlank()) {
            footer.add(Component.literal(plan.note()).withStyle(ChatFormatting.AQUA));
        }
        if (unpriced) {
            footer.add(Component.translatable("skyme.materials.recipe.someUnpriced").withStyle(ChatFormatting.GRAY));
        }
        footer.add(Component.translatable("skyme.materials.recipe.footer"));
        PinnedMaterials.Pinned pinned = PinnedMaterials.pinned();
        // The pinned note shows only while this plan is still the pinned one.
        if (pinned != null && pinned.key.equals(plan.key())) {
            footer.add(Component.translatable("skyme.materials.window.pinned").withStyle(ChatFormatting.DARK_GRAY));
        }

        return new ListPanel.Content(
            Component.literal(plan.title()),
            Component.literal(Format.coins(total)).withStyle(ChatFormatting.GOLD),
            rows,
            footer,
            List.of(),
            null,
            null
        );
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ListPanel.Content content = content();
        int contentWidth = ListPanel.width(content);
        int contentHeight = ListPanel.height(content);
        // Fits within width−20 by height−50, clamped to 0.5…1.25: on 400×300 with content 200×150,
        // min(1.9, 1.67) clamps to 1.25, so panelX is 75 and panelY is round((300−34−187.5)/2) =
        // 39.
        scale = Mth.clamp(Math.min((width - 20f) / contentWidth, (height - 50f) / contentHeight), 0.5f, MAX_SCALE);
        panelX = Math.round((width - contentWidth * scale) / 2f);
        panelY = Math.max(8, Math.round((height - 34 - contentHeight * scale) / 2f));

        graphics.pose().pushMatrix();
        graphics.pose().translate((float) panelX, (float) panelY);
        graphics.pose().scale(scale, scale);
        // The mouse is mapped into panel space before drawing so ListPanel's hover test matches
        // the scaled panel.
        hits = ListPanel.draw(graphics, content, (mouseX - panelX) / scale, (mouseY - panelY) / scale, true);
        graphics.pose().popMatrix();

        // super draws the Done button outside the panel transform, at normal screen scale.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The tooltip is set after the panel matrices are popped, so it is placed in screen space.
        ListPanel.Hit hit = hitAt(mouseX, mouseY);
        if (hit != null && !hit.tooltip().isEmpty()) {
            graphics.setComponentTooltipForNextFrame(font, hit.tooltip(), mouseX, mouseY);
        }
    }

    private ListPanel.@Nullable Hit hitAt(double mouseX, double mouseY) {
        // Inverse of the draw transform: subtract the offset, then divide by the scale.
        return ListPanel.hitAt(hits, (mouseX - panelX) / scale, (mouseY - panelY) / scale);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Widgets such as Done get the click first.
        if (super.mouseClicked(click, doubled)) return true;
        // Only left and right buttons look for a hit; a hit on a non-item row such as coins is
        // consumed with no action, and no hit returns false.
        ListPanel.Hit hit = click.button() <= 1 ? hitAt(click.x(), click.y()) : null;
        if (hit == null || !(hit.target() instanceof MaterialsPlan.Item item)) return hit != null;
        long missing = missing(item);
        // Quoted for at least 1 so a fully bought item still resolves a market, while the command
        // itself gets the real missing count.
        Material.Quote quote = item.quote(Math.max(1, missing));
        String command = CheapestListings.command(quote.market(), item.search(), item.apiId(), missing);
        // No market: the click is consumed and the screen stays open.
        if (command == null) return true;
        if (quote.market() == Material.Market.BAZAAR) {
            // Only bazaar commands arm the amount copy, before the command runs.
            BazaarAmountCopy.arm(item.apiId(), item.search(), missing);
        }
        PinnedMaterials.onPlanMaterialClicked(plan);
        // Closing first returns to the parent screen, and only then is the command run.
        onClose();
        CommandLinks.run(command);
        return true;
    }

    /** Screen-space center of the i-th drawn hit, or {@code null}. Helper for tests. */
    public double @Nullable [] rowCenterForTesting(int rowIndex) {
        // Counts hits in draw order and maps the chosen box's center back to screen space by
        // scaling and adding the panel offset.
        int seen = 0;
        for (ListPanel.Hit hit : hits) {
            if (seen++ == rowIndex) {
                return new double[] { panelX + (hit.x0() + hit.x1()) / 2.0 * scale,
                    panelY + (hit.y0() + hit.y1()) / 2.0 * scale };
            }
        }
        return null;
    }

    /** Plain-text title, row names + details and footer, for tests. */
    public List<String> rowsForTesting() {
        // Builds fresh content, so the lines reflect current prices and pin progress.
        ListPanel.Content content = content();
        List<String> lines = new ArrayList<>();
        lines.add("title: " + content.title().getString()
            + (content.titleRight() != null ? " | " + content.titleRight().getString() : ""));
        for (ListPanel.Row row : content.rows()) {
            lines.add(
                row.name().getString()
                    + " | " + (row.right() == null ? "" : row.right().getString())
                    + " | " + (row.detail() == null ? "" : row.detail().getString())
            );
        }
        for (Component line : content.footer()) {
            lines.add("footer: " + line.getString());
        }
        return lines;
    }

    @Override
    public void onClose() {
        // parent may be null, which closes to no screen at all.
        minecraft.gui.setScreen(parent);
    }
}
