package dev.altevo.skyme.features.misc.spotify;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * A small panel listing the upcoming tracks from {@link SpotifyRemote#queue()}, placed directly
 * above or below {@link SpotifyPanel} and aligned with its right edge.
 *
 * <p>Narrow panels use taller rows with larger covers. When the account is not connected, not
 * allowed, or the queue is still loading or empty, a message is shown instead of the list, with a
 * connect button while disconnected.
 */
public final class SpotifyQueuePanel extends AbstractWidget {

    /**
     * Row height in the wide layout: a 10-pixel cover plus its one-pixel inset on each side.
     */
    static final int ROW = 12;
    /** Row height in the tall layout. */
    static final int TALL_ROW = 22;
    /** Widths below this use the tall layout. */
    static final int WIDE = 168;
    /**
     * Height above the first row, holding the title.
     */
    static final int HEADER = 15;
    static final int PAD = 5;
    /** Fewest rows worth showing. */
    static final int MIN_ROWS = 3;
    /**
     * Most rows in the wide layout.
     */
    static final int MAX_ROWS = 6;
    /** Most rows in the tall layout. */
    static final int MAX_TALL_ROWS = 8;
    /** The narrowest the panel will be. */
    static final int MIN_WIDTH = 96;
    /**
     * Serves both as the gap kept from the top and bottom edges and as the step by which place
     * narrows the width.
     */
    private static final int MARGIN = 4;
    private static final int COVER = 10;
    private static final int TALL_COVER = 18;
    private static final int BUTTON_H = 14;
    /** Most cover textures kept at once. */
    private static final int COVERS_KEPT = 16;

    /** Where the panel goes and how many rows it fits. */
    record Spot(int x, int y, int width, int height, int rows) {}

    private final SpotifyPanel player;
    private final int rows;
    /** The layout with taller rows and larger covers, used below {@link #WIDE}. */
    private final boolean tall;

    /**
     * Tall is decided from the width by the same test place uses, so the row count it chose
     * matches the row height drawn here.
     */
    SpotifyQueuePanel(SpotifyPanel player, Spot spot) {
        super(spot.x(), spot.y(), spot.width(), spot.height(), Component.translatable("skyme.misc.spotify.queue"));
        this.player = player;
        this.rows = spot.rows();
        this.tall = spot.width() < WIDE;
    }

    /**
     * Where the list fits directly above or below the player, aligned with its right edge: the
     * widest width first, then the most rows, or {@code null} if nothing clears the other widgets
     * and the screen edges.
     *
     * @param playerX the player's left edge
     * @param row the player's top edge
     * @param playerWidth the player's width, also the widest the list may be
     * @param rowWidth the player's height
     * @param bottom the usable bottom edge
     * @param wait whether to place the list above the player rather than below it
     */
    static @Nullable Spot place(List<AbstractWidget> widgets, int playerX, int row, int playerWidth,
            int rowWidth, int bottom, boolean wait) {
        // Tries 200, 196, 192 and so on for a 200-wide player; from 164 down the tall layout
        // applies. Heights run from 92 (6 wide rows: 15 + 72 + 5) to 196 (8 tall rows: 15 + 176 +
        // 5).
        for (int width = playerWidth; width >= MIN_WIDTH; width -= MARGIN) {
            boolean tall = width < WIDE;
            int rowHeight = tall ? TALL_ROW : ROW;
            for (int rows = tall ? MAX_TALL_ROWS : MAX_ROWS; rows >= MIN_ROWS; rows--) {
                int height = HEADER + rows * rowHeight + PAD;
                // Above: the list's bottom meets the player's top. Below: it starts at the
                // player's bottom.
                int y = wait ? row - height : row + rowWidth;
                // Continue rather than break: fewer rows make a shorter list that may still fit.
                if (y < MARGIN || y + height > bottom - MARGIN) {
                    continue;
                }
                // Right-aligned with the player, so narrowing moves only the left edge.
                int x = playerX + playerWidth - width;
                if (!SpotifyPanel.overlaps(widgets, x, y, width, height)) {
                    return new Spot(x, y, width, height, rows);
                }
            }
        }
        return null;
    }

    /** Whether it has exactly the player's left edge and width. */
    boolean fullWidth() {
        // Decides at draw time whether the list is joined to the player or drawn as its own panel.
        return getX() == player.getX() && width == player.getWidth();
    }

    /** Consumes left clicks inside the panel; while disconnected, the button starts connecting. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Any left click inside is consumed, so widgets underneath never receive it.
        if (!visible || !active || event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        // The status is read at click time, so the button acts only while it is being drawn.
        if (SpotifyController.remote().status() == SpotifyAccount.Status.DISCONNECTED && overConnect(event.x(), event.y())) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            SpotifyController.connectAccount();
        }
        return true;
    }

    private int connectX() {
        return getX() + PAD + 1;
    }

    private int connectY() {
        return getY() + getHeight() - PAD - BUTTON_H;
    }

    private int connectWidth(Font font) {
        // The label plus 8 pixels on each side, but never wider than the inner width.
        return Math.min(getWidth() - 2 * (PAD + 1), font.width(connectLabel(font)) + 16);
    }

    /** The full label, or the short one when the full one does not fit. */
    private Component connectLabel(Font font) {
        Component full = Component.translatable("skyme.misc.spotify.connect");
        // Uses the same 16 pixels of padding as connectWidth, so the chosen label always fits its
        // button.
        return font.width(full) + 16 <= getWidth() - 2 * (PAD + 1)
            ? full
            : Component.translatable("skyme.misc.spotify.connect.short");
    }

    private boolean overConnect(double mouseX, double mouseY) {
        int x = connectX();
        int y = connectY();
        return mouseX >= x
            && mouseX < x + connectWidth(Minecraft.getInstance().font)
            && mouseY >= y
            && mouseY < y + BUTTON_H;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        if (fullWidth()) {
            // Joined to the player: only a faint divider on the edge that meets it, the bottom one
            // when above the player and the top one when below.
            int joinY = y < player.getY() ? y + h - 1 : y;
            graphics.fill(x + 6, joinY, x + w - 6, joinY + 1, SkyMeUi.withAlpha(SkyMeUi.TEXT_MUTED, 64));
        } else {
            SkyMeUi.panel(graphics, x, y, w, h);
        }
        int innerX = x + PAD + 1;
        int innerWidth = w - 2 * (PAD + 1);
        SpotifyRemote remote = SpotifyController.remote();
        SpotifyAccount.Status status = remote.status();

        // The title sits 5 pixels down, inside the 15-pixel header.
        graphics.text(font, Component.translatable("skyme.misc.spotify.queue.title"), innerX, y + 5, SkyMeUi.TEXT, false);

        int bodyTop = y + HEADER;
        switch (status) {
            case NO_CLIENT_ID -> lines(graphics, font, Component.translatable("skyme.misc.spotify.setup"),
                innerX, bodyTop, innerWidth, h - HEADER - PAD);
            case SIGNING_IN -> lines(graphics, font, Component.translatable("skyme.misc.spotify.signingIn"),
                innerX, bodyTop, innerWidth, h - HEADER - PAD);
            case DISCONNECTED -> {
                String problem = remote.problem();
                lines(graphics, font,
                    problem != null
                        ? Component.translatable("skyme.misc.spotify.problem." + problem)
                        : Component.translatable("skyme.misc.spotify.connect.hint"),
                    innerX, bodyTop, innerWidth, h - HEADER - PAD - BUTTON_H - 2);
                int bx = connectX();
                int by = connectY();
                int bw = connectWidth(font);
                SkyMeUi.roundedFill(graphics, bx, by, bw, BUTTON_H,
                    isMouseOver(mouseX, mouseY) && overConnect(mouseX, mouseY) ? SkyMeUi.ACCENT_WARM : SkyMeUi.ACCENT);
                Component label = connectLabel(font);
                // Centres 8-pixel text in the 14-pixel button, 3 pixels down.
                graphics.text(font, label, bx + (bw - font.width(label)) / 2, by + (BUTTON_H - 8) / 2, SkyMeUi.PANEL, false);
            }
            case CONNECTED -> {
                if (remote.notAllowed()) {
                    lines(graphics, font, Component.translatable("skyme.misc.spotify.notAllowed"),
                        innerX, bodyTop, innerWidth, h - HEADER - PAD);
                } else {
                    drawQueue(graphics, font, remote, innerX, bodyTop, innerWidth);
                }
            }
            // Any other status shows the title only.
            default -> {
            }
        }
    }

    private void drawQueue(GuiGraphicsExtractor graphics, Font font, SpotifyRemote remote, int x, int y, int width) {
        if (!remote.queueKnown()) {
            graphics.text(font, Component.translatable("skyme.misc.spotify.queue.loading"), x, y + 2, SkyMeUi.TEXT_MUTED, false);
            return;
        }
        List<SpotifyRemote.QueueItem> queue = remote.queue();
        if (queue.isEmpty()) {
            graphics.text(font, Component.translatable("skyme.misc.spotify.queue.empty"), x, y + 2, SkyMeUi.TEXT_MUTED, false);
            return;
        }
        // Shows at most the rows fitted at placement; the rest of the queue is left out.
        for (int i = 0; i < Math.min(rows, queue.size()); i++) {
            SpotifyRemote.QueueItem item = queue.get(i);
            if (tall) {
                drawTallRow(graphics, font, remote, item, x, y + i * TALL_ROW, width);
                continue;
            }
            int rowY = y + i * ROW;
            SkyMeUi.inset(graphics, x - 1, rowY - 1, COVER + 2, COVER + 2, SkyMeUi.SLOT);
            if (!drawCover(graphics, remote, item.coverUrl(), x, rowY, COVER)) {
                SpotifyPanel.Icons.draw(graphics, SpotifyPanel.Icons.NOTE, x + 1, rowY + 1, SkyMeUi.TEXT_MUTED);
            }

            int textX = x + COVER + PAD;
            // A zero duration shows no time and hands its width to the title.
            String time = item.durationMs() > 0 ? SpotifyPanel.time(item.durationMs()) : "";
            int timeWidth = time.isEmpty() ? 0 : font.width(time) + PAD + 1;
            // For example, width 150 with a 20-pixel time gives timeWidth 26 and titleWidth 150 -
            // 10 - 5 - 26 = 109.
            int titleWidth = width - COVER - PAD - timeWidth;
            String title = SpotifyPanel.ellipsize(font, item.title(), titleWidth);
            graphics.text(font, title, textX, rowY + 1, SkyMeUi.TEXT, false);
            int after = textX + font.width(title);
            // The artist only when there is room left after the title.
            if (!item.artist().isEmpty() && titleWidth - (after - textX) > 24) {
                // The two leading spaces separate the artist from the title.
                graphics.text(font, SpotifyPanel.ellipsize(font, "  " + item.artist(), titleWidth - (after - textX)),
                    after, rowY + 1, SkyMeUi.TEXT_MUTED, false);
            }
            if (!time.isEmpty()) {
                // The time is right-aligned to the row's end.
                graphics.text(font, time, x + width - font.width(time), rowY + 1, SkyMeUi.TEXT_MUTED, false);
            }
        }
    }

    /** A tall row: a larger cover, the title, and the artist and length under it. */
    private static void drawTallRow(GuiGraphicsExtractor graphics, Font font, SpotifyRemote remote,
            SpotifyRemote.QueueItem item, int x, int y, int width) {
        SkyMeUi.inset(graphics, x - 1, y - 1, TALL_COVER + 2, TALL_COVER + 2, SkyMeUi.SLOT);
        if (!drawCover(graphics, remote, item.coverUrl(), x, y, TALL_COVER)) {
            SpotifyPanel.Icons.draw(graphics, SpotifyPanel.Icons.NOTE, x + 4, y + 4, SkyMeUi.TEXT_MUTED);
        }
        int textX = x + TALL_COVER + 4;
        int textWidth = width - TALL_COVER - 4;
        graphics.text(font, SpotifyPanel.ellipsize(font, item.title(), textWidth), textX, y, SkyMeUi.TEXT, false);
        String time = item.durationMs() > 0 ? SpotifyPanel.time(item.durationMs()) : "";
        int timeWidth = time.isEmpty() ? 0 : font.width(time) + 4;
        if (!item.artist().isEmpty()) {
            graphics.text(font, SpotifyPanel.ellipsize(font, item.artist(), textWidth - timeWidth),
                textX, y + 9 + 1, SkyMeUi.TEXT_MUTED, false);
        }
        if (!time.isEmpty()) {
            graphics.text(font, time, x + width - font.width(time), y + 9 + 1, SkyMeUi.TEXT_MUTED, false);
        }
    }

    private static void lines(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int height) {
        List<FormattedCharSequence> list = font.split(text, width);
        // Lines are 10 pixels apart; at least one is drawn even when the height is under 10.
        int fit = Math.max(1, height / 10);
        for (int i = 0; i < Math.min(fit, list.size()); i++) {
            graphics.text(font, list.get(i), x, y + 2 + i * 10, SkyMeUi.TEXT_MUTED, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("skyme.misc.spotify.queue.title"));
    }

    // --- testing seams ---------------------------------------------------------------------

    /** Rows it fits. */
    public int rowsForTesting() {
        return rows;
    }

    /** The connect button's centre. */
    public int[] connectCentreForTesting() {
        return new int[]{connectX() + connectWidth(Minecraft.getInstance().font) / 2, connectY() + BUTTON_H / 2};
    }

    // --- covers ----------------------------------------------------------------------------

    private record CoverTexture(Identifier id, DynamicTexture texture) {}

    /** url -> uploaded texture, least-recently-drawn first, so the eldest is the first to go. */
    private static final Map<String, CoverTexture> COVERS = new LinkedHashMap<>(COVERS_KEPT, 0.75f, true);
    /**
     * Only ever increases, so an evicted and re-uploaded cover never gets a released id again.
     */
    private static int nextCover;

    private static boolean drawCover(GuiGraphicsExtractor graphics, SpotifyRemote remote,
            @Nullable String url, int x, int y, int size) {
        if (url == null) {
            return false;
        }
        CoverTexture cover = COVERS.get(url);
        if (cover == null) {
            int[] pixels = remote.cover(url);
            // Anything but 128x128 falls back to the note icon. It is not cached, so it is asked
            // for again on the next draw.
            if (pixels == null || pixels.length != 128 * 128) {
                return false;
            }
            cover = upload(pixels);
            COVERS.put(url, cover);
            // Trimming right after each insert keeps the cache at no more than COVERS_KEPT
            // entries.
            trim();
        }
        // UVs 0 to 1 take the whole texture, scaled to the given size.
        graphics.blit(cover.texture().getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
            x, y, x + size, y + size, 0.0f, 1.0f, 0.0f, 1.0f);
        return true;
    }

    /** Uploads 128x128 ARGB pixels as an opaque texture and registers it. */
    private static CoverTexture upload(int[] argb) {
        int side = 128;
        DynamicTexture texture = new DynamicTexture(() -> "SkyMe Spotify queue cover", side, side, false);
        NativeImage image = texture.getPixels();
        // Without a pixel buffer, the texture is registered without being filled or uploaded.
        if (image != null) {
            for (int yy = 0; yy < side; yy++) {
                for (int xx = 0; xx < side; xx++) {
                    // The alpha is forced to full, whatever the source pixel held.
                    image.setPixel(xx, yy, 0xFF000000 | argb[yy * side + xx]);
                }
            }
            texture.upload();
        }
        Identifier id = Identifier.fromNamespaceAndPath("skyme", "spotify/queue_cover_" + nextCover++);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return new CoverTexture(id, texture);
    }

    /** Drops the least-recently-drawn covers over the ceiling, freeing their textures. */
    private static void trim() {
        Iterator<Map.Entry<String, CoverTexture>> eldest = COVERS.entrySet().iterator();
        // The hasNext check ends the loop even if sizes and the iterator disagree.
        while (COVERS.size() > COVERS_KEPT && eldest.hasNext()) {
            CoverTexture cover = eldest.next().getValue();
            eldest.remove();
            // The texture is released only after its entry leaves the map, so a later draw of that
            // URL uploads a new one.
            Minecraft.getInstance().getTextureManager().release(cover.id());
        }
    }
}
