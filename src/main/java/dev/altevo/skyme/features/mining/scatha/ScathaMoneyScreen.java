/*
 * Calculator screen for coins per hour from Scatha pet drops. The constructor fills the values
 * text array from pet prices, the lobby scatha count over time since joining, total magic find and
 * pet luck; init turns each entry into an EditBox and adds a back button. Every render parses all
 * boxes and passes them to ScathaPets.coinsPerHour, drawing the rounded result under the fields.
 * Closing returns to the parent screen.
 */
package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.features.superanimations.Drops;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.home.FlatButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Calculator for coins per hour from Scatha pet drops. The fields are prefilled
 * from pet prices, the lobby's scatha rate and the profile's magic find and pet luck.
 */
public class ScathaMoneyScreen extends Screen {

    /**
     * Panel width cap and row height; the panel shrinks to the window width minus 24 when the
     * window is narrow.
     */
    private static final int W = 300;
    private static final int H = 16;

    /** The inputs, top to bottom; also the locale key suffixes. */
    private static final String[] FIELDS = {"rare", "epic", "legendary", "perHour", "magicFind", "petLuck"};

    private final @Nullable Screen parent;
    private final List<EditBox> boxes = new ArrayList<>();
    /**
     * Text per field in FIELDS order; it holds the prefilled values before init and the typed
     * values across rebuilds.
     */
    private final String[] values = new String[FIELDS.length];

    /**
     * Panel geometry set in init and read while rendering.
     */
    private int panelX, panelY, panelH;

    public ScathaMoneyScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.mining.scatha.money.title"));
        this.parent = parent;
        ScathaStorage.ProfileData profile = ScathaFarming.profile();
        values[0] = price(ScathaPets.Rarity.RARE);
        values[1] = price(ScathaPets.Rarity.EPIC);
        values[2] = price(ScathaPets.Rarity.LEGENDARY);
        // scathas per hour since joining
        long uptime = Math.max(1000, System.currentTimeMillis() - ScathaFarming.joinedAt);
        // Uptime is floored at 1000 ms so hours is never zero; e.g. 30 scathas over 1,800,000 ms
        // is 0.5 hours, giving 60 per hour.
        double hours = uptime / 3_600_000.0;
        // Blank when no scathas are counted yet, which parse reads as 0.
        values[3] = ScathaFarming.LOBBY.scathas > 0 ? String.valueOf(Math.round(ScathaFarming.LOBBY.scathas / hours)) : "";
        float magicFind = ScathaFarming.totalMagicFind(profile);
        // A negative total magic find means none is known, so the field stays blank.
        values[4] = magicFind < 0 ? "" : ScathaFarming.format(magicFind);
        values[5] = profile.petLuck == null ? "" : ScathaFarming.format(profile.petLuck);
    }

    private static String price(ScathaPets.Rarity rarity) {
        double value = Drops.price(rarity.itemId());
        // No positive price gives a blank field rather than "0".
        return value > 0 ? String.valueOf(Math.round(value)) : "";
    }

    @Override
    protected void init() {
        int w = Math.min(W, width - 24);
        int rows = FIELDS.length;
        // Header 28, 22 per field, 28 for the result and note lines, the button height and 14
        // padding; six fields give 28 + 132 + 28 + 16 + 14 = 218.
        panelH = 28 + rows * 22 + 28 + H + 14;
        panelX = (width - w) / 2;
        panelY = Math.max(4, (height - panelH) / 2);
        // keep whatever was typed across a resize
        for (int i = 0; i < boxes.size(); i++) values[i] = boxes.get(i).getValue();
        // Cleared only after the typed text is copied to values; on the first init it is empty, so
        // the constructor's values are used.
        boxes.clear();
        // Each box fills the right half of the panel, beside its label on the left.
        int boxW = w / 2 - 18;
        int boxX = panelX + w / 2 + 4;
        int y = panelY + 28;
        for (int i = 0; i < rows; i++) {
            EditBox box = new EditBox(font, boxX, y + 4, boxW, 9,
                    Component.translatable("skyme.mining.scatha.money." + FIELDS[i]));
            box.setBordered(false);
            box.setMaxLength(20);
            box.setValue(values[i] == null ? "" : values[i]);
            box.setHint(Component.literal("0").withStyle(ChatFormatting.DARK_GRAY));
            addRenderableWidget(box);
            boxes.add(box);
            y += 22;
        }
        FlatButton back = new FlatButton(0, panelY + panelH - H - 8, font.width(CommonComponents.GUI_BACK) + 16, H,
                CommonComponents.GUI_BACK, this::onClose);
        // The button is placed after creation because its width depends on the text width, which
        // right-aligns it 10 pixels from the panel edge.
        back.setX(panelX + w - 10 - back.getWidth());
        addRenderableWidget(back);
    }

    /** "12k" -> 12000. Accepts the usual k/m/b suffixes and thousands separators. */
    static double parse(String raw) {
        // Commas are removed and the case ignored, so " 2.5B " gives 2.5e9; negative values,
        // unparsable text or a lone "k" give 0.
        String text = raw.strip().toLowerCase(Locale.ROOT).replace(",", "");
        if (text.isEmpty()) return 0;
        double multiplier = 1;
        char last = text.charAt(text.length() - 1);
        if (last == 'k' || last == 'm' || last == 'b') {
            multiplier = last == 'k' ? 1_000 : last == 'm' ? 1_000_000 : 1_000_000_000;
            text = text.substring(0, text.length() - 1);
        }
        try {
            return Math.max(0, Double.parseDouble(text) * multiplier);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    double result() {
        double[] in = new double[FIELDS.length];
        for (int i = 0; i < in.length; i++) {
            // Before init there are no boxes, so values is parsed instead; magic find and pet luck
            // are summed into one argument.
            in[i] = parse(boxes.isEmpty() ? values[i] == null ? "" : values[i] : boxes.get(i).getValue());
        }
        return ScathaPets.coinsPerHour(in[0], in[1], in[2], in[3], in[4] + in[5]);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        // Same width rule as init, so the panel matches where the boxes were placed.
        int w = Math.min(W, width - 24);
        SkyMeUi.panel(graphics, panelX, panelY, w, panelH);
        graphics.text(font, title, panelX + 10, panelY + 9, SkyMeUi.TEXT, false);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + 22, w - 6);
        for (int i = 0; i < boxes.size(); i++) {
            EditBox box = boxes.get(i);
            graphics.text(font, Component.translatable("skyme.mining.scatha.money." + FIELDS[i]),
                    panelX + 10, box.getY(), SkyMeUi.TEXT, false);
            SkyMeUi.inset(graphics, box.getX() - 4, box.getY() - 4, box.getWidth() + 8, 16,
                    box.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
        }
        int resultY = panelY + 28 + FIELDS.length * 22 + 4;
        // Rounded and grouped with the root locale, e.g. 1234567.6 shows as "1,234,568".
        MutableComponent result = Component.translatable("skyme.mining.scatha.money.result",
                Component.literal(String.format(Locale.ROOT, "%,d", Math.round(result())))
                        .withStyle(ChatFormatting.GOLD));
        graphics.text(font, result, panelX + 10, resultY, SkyMeUi.TEXT, false);
        graphics.text(font, Component.translatable("skyme.mining.scatha.money.note"),
                panelX + 10, resultY + 11, SkyMeUi.TEXT_MUTED, false);
        // Called last so the boxes and button are drawn over the panel and labels.
        super.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
    }

    @Override
    public void onClose() {
        // Passes the parent as given, which may be null.
        minecraft.gui.setScreen(parent);
    }

    /** Test hook: sets a field's text. */
    public void typeForTesting(int field, String value) {
        // Needs init to have run, since boxes is empty before it.
        boxes.get(field).setValue(value);
    }

    public double resultForTesting() {
        return result();
    }
}
