package dev.altevo.skyme.ui.patchnotes;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.update.UpdatePanelWidget;
import dev.altevo.skyme.update.Versions;
import dev.altevo.skyme.util.Scheduler;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The "SkyMe updated" notice: a toast drawn over the title screen.
 *
 * <p>A widget appended to the vanilla title screen through Fabric's screen events. It draws <b>on top of</b>
 * everything via a dedicated {@link GuiGraphicsExtractor#nextStratum() stratum}, and advances on the
 * screen's tick.
 *
 * <p>The notice stays until it is dismissed, its button is pressed, or its hold and fade have played
 * out; the timer only runs while the window is focused and no overlay is open. If it is still pending
 * when the player joins a world, it is written to chat instead.
 */
public final class WhatsNewPopup extends AbstractWidget {
    /** Ticks the toast holds before it starts fading out. */
    public static final int VISIBLE_TICKS = 100;

    /** The length of the fade out, run after {@link #VISIBLE_TICKS} have played. */
    public static final int FADE_TICKS = 20;

    /** The fade in that precedes the hold, so the toast eases up into place. */
    private static final int FADE_IN_TICKS = 4;

    private static final Identifier TOAST_SPRITE = Identifier.withDefaultNamespace("toast/system");
    private static final Identifier BUTTON = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier BUTTON_HOVERED = Identifier.withDefaultNamespace("widget/button_highlighted");

    private static final int PAD = 7;
    private static final int LINE = 10;
    private static final int BUTTON_HEIGHT = 16;
    private static final int CLOSE_SIZE = 9;
    private static final int MAX_WIDTH = 220;

    private static final int CHAT_DELAY_TICKS = 100;

    /** Whether this session's announce decision has been made. */
    private static boolean decided;

    /** The version announced this session, or {@code null} once it has been dismissed. */
    private static @Nullable String announced;

    /** Client ticks this version has been on screen, capped at the hold while the cursor is over the toast. */
    private static int shownTicks;

    private final Screen titleScreen;

    private List<FormattedCharSequence> titleLines = List.of();
    private List<FormattedCharSequence> bodyLines = List.of();
    private int buttonX;
    private int buttonY;
    private int buttonWidth;
    private boolean mouseOver;

    private WhatsNewPopup(Screen titleScreen) {
        super(0, 0, MAX_WIDTH, 0, Component.translatable("skyme.patchNotes.popup.button"));
        this.titleScreen = titleScreen;
        layout();
    }

    /**
     * Hooks the title screen, adding the toast while a version is being announced, and schedules
     * the chat notice on joining a world.
     */
    public static void init() {
        // Fires on every title screen init, resize included; each time a fresh popup is built and
        // its per-screen tick and extract listeners are registered on that screen.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof TitleScreen)) {
                return;
            }

            if (!decided) {
                decide();
            }

            if (announced == null) {
                return;
            }

            WhatsNewPopup popup = new WhatsNewPopup(screen);
            Screens.getWidgets(screen).add(popup);

            ScreenEvents.afterTick(screen).register(ignored -> popup.tick());
            // Drawing after the screen has extracted, on a new stratum, is what keeps the toast
            // above all of the title screen's widgets.
            ScreenEvents.afterExtract(screen).register(
                (ignored, graphics, mouseX, mouseY, partialTick) -> popup.extractOnTop(graphics, mouseX, mouseY, partialTick));
        });

        // Every join schedules the chat notice; once the notice is finished, announceInChat
        // returns early, so later joins print nothing.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) ->
            Scheduler.schedule(WhatsNewPopup::announceInChat, CHAT_DELAY_TICKS)
        );
    }

    /**
     * Writes the "what's new" link to chat once the player is in a world, if the notice is still
     * pending, and finishes the notice.
     */
    private static void announceInChat() {
        String version = announced;
        if (version == null) {
            return;
        }

        finish(); // the chat message takes over from the toast, so the same notice isn't shown twice
        SkyMe.message(Component.translatable("skyme.patchNotes.popup.title", version).withStyle(ChatFormatting.GOLD)
            .append(" ").append(
                Component.literal("[").append(Component.translatable("skyme.patchNotes.popup.button")).append("]")
                    .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent.RunCommand("/skyme patchnotes")))
            ));
    }

    /**
     * Whether the toast's timer advances: only while no overlay is open and the window is focused.
     */
    public static boolean timeRuns(boolean modalOpen, boolean timelineWindowActive) {
        return !modalOpen && timelineWindowActive;
    }

    private static void decide() {
        decided = true;

        SkyMeConfig config = SkyMeConfigManager.get();
        String current = Versions.core(SkyMe.VERSION);

        announced = shouldAnnounce(config.general.lastSeenVersion, current) ? current : null;
        shownTicks = 0;

        // Any decision advances the marker: a version is only ever "new" once.
        if (!current.equals(config.general.lastSeenVersion)) {
            config.general.lastSeenVersion = current;
            SkyMeConfigManager.save();
        }
    }

    /** Whether {@code current} is newer than the last version the player acknowledged. */
    public static boolean shouldAnnounce(@Nullable String lastSeen, String current) {
        // No acknowledged version, as on a first install, always announces.
        if (lastSeen == null || lastSeen.isBlank()) {
            return true; // no version acknowledged yet
        }
        return Versions.compare(current, lastSeen) > 0;
    }

    /**
     * The overall opacity at {@code partialTick}: eases in, holds, then fades out.
     */
    private static float alpha(float partialTick) {
        if (announced == null) {
            return 0.0f;
        }

        // At elapsed 0 the floor gives 0.15 so the first frame isn't invisible; 2 gives 0.5. It
        // holds at 1 up to 100, then 110 gives 0.5 and 120 gives 0.
        float elapsed = shownTicks + partialTick;
        if (elapsed < FADE_IN_TICKS) {
            return Math.max(0.15f, elapsed / FADE_IN_TICKS);
        }
        if (elapsed <= VISIBLE_TICKS) {
            return 1.0f;
        }
        return Math.max(0.0f, 1.0f - (elapsed - VISIBLE_TICKS) / FADE_TICKS);
    }

    private void tick() {
        // The per-screen listeners stay registered; the widget is only hidden.
        if (announced == null) {
            visible = false;
            return;
        }
        layout();

        // The cursor over the toast means the player is reading it: keep it at full opacity by
        // never letting the count pass the hold.
        if (mouseOver) {
            // Capping at the hold also revives a toast already fading: at 110, hovering sets 100
            // and opacity returns to 1. Hovering skips the focus check, so the count still climbs
            // toward the hold.
            shownTicks = Math.min(shownTicks + 1, VISIBLE_TICKS);
            return;
        }

        // Halt the visibility timer while an overlay is open or the window is unfocused.
        Minecraft client = Minecraft.getInstance();
        if (!timeRuns(client.gui.overlay() != null, client.isWindowActive())) {
            return;
        }

        shownTicks++;

        // Gone once the hold and the fade have both played out.
        if (shownTicks >= VISIBLE_TICKS + FADE_TICKS) {
            finish();
        }
    }

    /**
     * Dismisses the toast for good. Safe to call repeatedly.
     */
    private static void finish() {
        announced = null;
    }

    /**
     * Whether the toast is drawn in SkyMe's own style rather than as vanilla's toast frame.
     */
    private boolean skymeLook() {
        return SkyMeUi.custom();
    }

    private void layout() {
        if (announced == null) {
            return; // nothing to lay out
        }

        Font font = Minecraft.getInstance().font;
        // 4px margins on both sides; a 150px screen gives a 142px toast.
        int width = Math.min(MAX_WIDTH, titleScreen.width - 8);
        int left = left();

        // Title lines wrap short of the close box at the right.
        titleLines = font.split(Component.translatable("skyme.patchNotes.popup.title", announced),
            width - left - PAD - CLOSE_SIZE - 2);

        // The version's headline, or a generic note when it has none, capped at two lines.
        PatchNotes.Version version = PatchNotes.find(announced);
        List<FormattedCharSequence> body = font.split(
            version == null || version.headline().isEmpty()
                ? Component.translatable("skyme.patchNotes.popup.body")
                : Component.literal(version.headline()),
            width - left - PAD
        );
        // At most two body lines; anything longer is cut, not ellipsized.
        bodyLines = body.size() > 2 ? body.subList(0, 2) : body;

        buttonWidth = Math.min(width - left - PAD, font.width(getMessage()) + 16);

        // Offsets are relative to the toast. One title and one body line give bodyTop 18,
        // buttonTop 32 and height 55.
        int bodyTop = PAD + titleLines.size() * LINE + 1;
        int buttonTop = bodyTop + bodyLines.size() * LINE + 4;
        buttonX = left;
        buttonY = buttonTop;

        int height = buttonTop + BUTTON_HEIGHT + PAD;

        // Keep clear of the update panel while it is showing.
        int top = 4;
        // Pushed below a showing update panel with a 4px gap; otherwise 4px from the top.
        for (GuiEventListener child : titleScreen.children()) {
            if (child instanceof UpdatePanelWidget panel && panel.visible && panel.getHeight() > 0) {
                top = Math.max(top, panel.getY() + panel.getHeight() + 4);
            }
        }

        setX(titleScreen.width - width - 4);
        setY(top);
        this.width = width;
        this.height = height;
        visible = true;
    }

    /** The inset of the text from the toast's edge, clear of the theme's accent strip. */
    private int left() {
        // The custom look's accent strip spans x+4 to x+6, so its text starts at 11; vanilla's
        // frame needs 18.
        return skymeLook() ? 11 : 18;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Everything is drawn in extractOnTop below, on its own stratum.
    }

    /**
     * Draws the toast on its own stratum, above everything the title screen drew.
     */
    private void extractOnTop(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = alpha(partialTick);
        // Cleared when nothing is drawn, so a stale hover can't keep capping the count in tick().
        if (announced == null || alpha <= 0.0f) {
            mouseOver = false;
            return;
        }
        // Cached so the tick can tell the toast is being read.
        mouseOver = isMouseOver(mouseX, mouseY);

        graphics.nextStratum();

        Font font = Minecraft.getInstance().font;
        boolean custom = skymeLook();
        int x = getX();
        int y = getY();

        // The toast itself: SkyMe's own panel or vanilla's toast frame.
        if (custom) {
            SkyMeUi.roundedFill(graphics, x, y, width, height, fade(SkyMeUi.OUTLINE, alpha));
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fade(SkyMeUi.PANEL, alpha));
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, fade(SkyMeUi.HIGHLIGHT, alpha));

            // A warm accent strip down the left edge.
            graphics.fill(x + 4, y + 4, x + 6, y + height - 4, fade(SkyMeUi.ACCENT_WARM, alpha));
        } else {
            // ARGB.white(alpha) tints the sprite, fading it with the rest.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, TOAST_SPRITE, x, y, width, height, ARGB.white(alpha));
        }

        int textX = x + left();
        int textY = y + PAD;
        for (FormattedCharSequence line : titleLines) {
            graphics.text(font, line, textX, textY, fade(custom ? SkyMeUi.ACCENT : 0xFFFFFF00, alpha), !custom);
            textY += LINE;
        }
        textY++;
        for (FormattedCharSequence line : bodyLines) {
            graphics.text(font, line, textX, textY, fade(custom ? SkyMeUi.TEXT_MUTED : 0xFFDDDDDD, alpha), !custom);
            textY += LINE;
        }

        int buttonLeft = x + buttonX;
        int buttonTop = y + buttonY;
        boolean buttonHovered = over(mouseX, mouseY, buttonLeft, buttonTop, buttonWidth, BUTTON_HEIGHT);

        Component label = getMessage();
        int labelX = buttonLeft + (buttonWidth - font.width(label)) / 2;
        if (custom) {
            SkyMeUi.roundedFill(graphics, buttonLeft, buttonTop, buttonWidth, BUTTON_HEIGHT,
                fade(buttonHovered ? SkyMeUi.ACCENT : SkyMeUi.PANEL_BORDER, alpha));
            graphics.fill(buttonLeft + 1, buttonTop + 1, buttonLeft + buttonWidth - 1, buttonTop + BUTTON_HEIGHT - 1,
                fade(buttonHovered ? SkyMeUi.HOVER : SkyMeUi.PANEL_RAISED, alpha));
            graphics.text(font, label, labelX, buttonTop + 4, fade(SkyMeUi.ACCENT, alpha), false);
        } else {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, buttonHovered ? BUTTON_HOVERED : BUTTON, buttonLeft, buttonTop, buttonWidth, BUTTON_HEIGHT, ARGB.white(alpha));
            graphics.text(font, label, labelX, buttonTop + 4, fade(0xFF80FF80, alpha), true);
        }

        int closeLeft = x + width - PAD - CLOSE_SIZE + 2;
        int closeTop = y + 4;
        boolean closeHovered = over(mouseX, mouseY, closeLeft, closeTop, CLOSE_SIZE, CLOSE_SIZE);
        graphics.text(
            font, "×", closeLeft + 2, closeTop + 1,
            fade(custom ? (closeHovered ? SkyMeUi.ACCENT_WARM : SkyMeUi.TEXT_MUTED) : (closeHovered ? 0xFFFFFFFF : 0xFFAAAAAA), alpha),
            !custom
        );

        // The auto-dismiss countdown as a thin bar along the toast's bottom edge, kept full while
        // the cursor is over the toast.
        float remaining = mouseOver ? 1.0f : Math.max(0.0f, 1.0f - (shownTicks + partialTick) / VISIBLE_TICKS);
        int barWidth = Math.round((width - 8) * remaining);
        if (barWidth > 0) {
            graphics.fill(x + 4, y + height - 3, x + 4 + barWidth, y + height - 2, fade(custom ? SkyMeUi.ACCENT : 0xFFFFFF00, alpha * 0.8f));
        }
    }

    private static int fade(int color, float alpha) {
        // Scales the colour's own alpha: 0xFFFFFF00 at 0.5 becomes alpha 0x80. A colour with zero
        // alpha stays invisible.
        return ARGB.color(Math.round(ARGB.alpha(color) * alpha), color);
    }

    private static boolean over(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Half-open bounds, so w by h pixels exactly.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Only while the notice is pending and visible enough to be seen.
        return announced != null && alpha(0.0f) > 0.05f && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Other buttons and clicks outside return false, so the title screen still receives them.
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }

        if (over(event.x(), event.y(), getX() + buttonX, getY() + buttonY, buttonWidth, BUTTON_HEIGHT)) {
            playDownSound(Minecraft.getInstance().getSoundManager());

            // Read before finish() clears it, so the screen opens at the announced version.
            String shown = announced;
            finish();

            Minecraft.getInstance().gui.setScreen(new PatchNotesScreen(titleScreen, shown));
            return true;
        }

        // Must match the close box drawn in extractOnTop, or clicks and hover would disagree.
        int closeLeft = getX() + width - PAD - CLOSE_SIZE + 2;
        if (over(event.x(), event.y(), closeLeft, getY() + 4, CLOSE_SIZE, CLOSE_SIZE)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            finish();
            return true;
        }

        // A click anywhere else on the toast is swallowed so it doesn't reach what lies beneath.
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        if (announced != null) {
            narration.add(NarratedElementType.TITLE, Component.translatable("skyme.patchNotes.popup.title", announced));
        }
    }

    // --- testing hooks ---------------------------------------------------------------------------

    /** For tests: forget the session state and pretend {@code lastSeenVersion} was last acknowledged. */
    public static void resetForTesting(String lastSeenVersion) {
        // Changes the in-memory config only; nothing is saved here.
        SkyMeConfigManager.get().general.lastSeenVersion = lastSeenVersion;

        decided = false;
        announced = null;
        shownTicks = 0;
    }

    /** For tests: the version being announced, or {@code null} when none is. */
    public static @Nullable String announcedForTesting() {
        return announced;
    }

    /** For tests: how many client ticks the toast has been on screen. */
    public static int shownTicksForTesting() {
        return shownTicks;
    }

    /** For tests: the overall opacity at partial tick 0. */
    public static float alphaForTesting() {
        return alpha(0.0f);
    }

    /** For tests: the popup attached to this screen, or {@code null} when there is none. */
    public static @Nullable WhatsNewPopup onScreenForTesting(Screen screen) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof WhatsNewPopup popup) {
                return popup;
            }
        }
        return null;
    }

    /** For tests: the centre of the toast's button. */
    public int[] buttonCenterForTesting() {
        return new int[]{getX() + buttonX + buttonWidth / 2, getY() + buttonY + BUTTON_HEIGHT / 2};
    }
}
