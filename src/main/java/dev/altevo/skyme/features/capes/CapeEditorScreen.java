/*
 * Lets the player adjust a cape image before it is saved, wrapping a CapeEditor that holds the
 * settings, the pixels and the undo history. init lays out a model preview, a canvas and two
 * columns of controls, and every widget or mouse action that changes the cape runs between
 * editor.checkpoint() and editor.changed(), so it can be undone. Each frame, updatePreview renders
 * a new texture only when the editor version or the animation frame has moved on, and the model
 * preview and the flat canvas both draw that one texture. Saving renders on a background thread,
 * then goes back to the client thread, and onDone is called at most once: with the saved cape, or
 * with null on cancel.
 */
package dev.altevo.skyme.features.capes;

import com.mojang.blaze3d.platform.NativeImage;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.render.gui.ColorPickerWidget;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Cape editor: the model preview at left, the canvas next to it, two columns of settings and tools to the right and
 * the name and actions along the bottom.
 */
public class CapeEditorScreen extends Screen {
    private static final int MARGIN = 8;
    private static final int PAD = 8;
    private static final int HEADER = 24;
    private static final int H = 16;
    private static final int PREVIEW_SCALE = 8;

    /**
     * Gives each editor instance its own texture identifier, so two editors never share one
     * registered texture.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Screen parent;
    private final String sourceName;
    private final Consumer<@Nullable CapeRef> onDone;
    private final CapeEditor editor;
    private final CapePreview preview = new CapePreview();
    private final Identifier previewId = SkyMe.id("capes/editor_" + IDS.incrementAndGet());
    private @Nullable DynamicTexture previewTexture;
    /**
     * The version and frame last uploaded to previewTexture; updatePreview skips the work while
     * both still match.
     */
    private int shownVersion = -1;
    private int shownFrame = -1;

    private String name;
    private CapeEditor.Tool tool = CapeEditor.Tool.MOVE;
    private int brushSize = 1;
    private int paintColour = 0xffffffff;
    /**
     * True while a slider is being dragged, so the whole drag takes a single checkpoint; the
     * slider's release callback clears it.
     */
    private boolean changing;
    /**
     * Set while a save is running, so further save clicks are ignored until the result comes back.
     */
    private boolean saving;
    /**
     * Guards finish, so onDone fires once even if both a save and a close reach it.
     */
    private boolean done;
    /**
     * When set, replaces the output size text in the header; save sets it to the saving or failed
     * message.
     */
    private @Nullable Component status;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int previewX;
    private int previewY;
    private int previewW;
    private int previewH;
    private int canvasX;
    private int canvasY;
    private int canvasW;
    private int canvasH;
    private boolean draggingPreview;
    private boolean draggingCanvas;

    private @Nullable EditBox nameBox;
    /**
     * Each swatch button mapped to the supplier of its current colour; extractRenderState uses it
     * to draw a colour chip on every button.
     */
    private final Map<CapeUi.Btn, IntSupplier> swatches = new LinkedHashMap<>();
    /**
     * Kept in creation order; syncSliders depends on the first three being zoom, offsetX and
     * offsetY.
     */
    private final List<CapeUi.Slider> sliders = new ArrayList<>();
    /**
     * Indexed like CapeEditor.Tool.values(), which updateTools uses to mark the selected tool.
     */
    private final List<CapeUi.Btn> toolButtons = new ArrayList<>();
    private @Nullable ColorPickerWidget picker;
    private CapeUi.@Nullable Btn pickerDone;
    private int pickerX;
    private int pickerY;
    /**
     * Receives each colour change from the open picker; closePicker clears it so the removed
     * picker no longer applies colours.
     */
    private @Nullable IntConsumer pickerTarget;

    public CapeEditorScreen(Screen parent, String sourceName, CapeImages.Animation input, Consumer<@Nullable CapeRef> onDone) {
        super(Component.translatable("skyme.capes.editor.title"));
        this.parent = parent;
        this.sourceName = sourceName;
        this.name = sourceName;
        this.onDone = onDone;
        editor = new CapeEditor(input);
        preview.yaw = 0F;
    }

    @Override
    protected void init() {
        // rebuildWidgets runs init again, so the lists are emptied first and never hold buttons
        // from the old layout; any open picker is dropped along with its widget.
        swatches.clear();
        sliders.clear();
        toolButtons.clear();
        picker = null;
        pickerDone = null;

        panelW = width - MARGIN * 2;
        panelH = height - MARGIN * 2;
        panelX = MARGIN;
        panelY = MARGIN;
        // top sits just below the header bar, and bottom is the y of the bottom row holding the
        // name and the action buttons.
        int top = panelY + HEADER + 6;
        int bottom = panelY + panelH - PAD - H;

        // Width of each of the two settings columns on the right.
        int panel = Mth.clamp((panelW - PAD * 2) / 5, 86, 120);
        // The two columns and their 4 pixel gap are right-aligned against the padding; free is the
        // width left of them for the preview and canvas.
        int panelLeft = panelX + panelW - PAD - panel * 2 - 4;
        int free = (panelLeft - PAD) - (panelX + PAD);
        // The preview takes 52% of the free width, but never less than 80; for free = 300 it gets
        // 156.
        previewW = Math.max(80, free * 52 / 100);
        previewX = panelX + PAD;
        previewY = top;
        // Leaves a row of H + 3 under the preview for the view buttons.
        previewH = bottom - PAD - previewY - H - 3;
        // The canvas keeps a 10:16 width to height ratio, limited by either the height or the
        // width left over; with free = 300 and previewW = 156, 136 * 16 / 10 gives 217 high and
        // 135 wide, centred in the leftover 136.
        canvasH = Math.min(bottom - PAD - top, (free - previewW - PAD) * 16 / 10);
        canvasW = canvasH * 10 / 16;
        canvasX = previewX + previewW + PAD + (free - previewW - PAD - canvasW) / 2;
        canvasY = top;

        Component turn = Component.translatable("skyme.capes.view.turn");
        Component elytra = Component.translatable("skyme.capes.view.elytra");
        Component sneak = Component.translatable("skyme.capes.view.sneak");
        int[] views = fitWidths(previewW, turn, elytra, sneak);
        addRenderableWidget(new CapeUi.Btn(views[0], turn, preview::turn).at(previewX, previewY + previewH + 3));
        addRenderableWidget(new CapeUi.Btn(views[1], elytra, () -> preview.elytra = !preview.elytra)
                .at(previewX + views[0] + 2, previewY + previewH + 3));
        addRenderableWidget(new CapeUi.Btn(views[2], sneak, () -> preview.sneak = !preview.sneak)
                .at(previewX + views[0] + views[1] + 4, previewY + previewH + 3));

        int x = panelLeft;
        int y = top;
        CapeEditor.Settings settings = editor.settings;
        CapeUi.Btn fit = new CapeUi.Btn(panel, fitLabel(), () -> {
            // Moves the fit mode to the next enum value and wraps to the first; rebuildWidgets
            // then remakes the button, because fitLabel is only read when it is built.
            edit(() -> editor.settings.fit = CapeEditor.Fit.values()[(editor.settings.fit.ordinal() + 1) % CapeEditor.Fit.values().length]);
            rebuildWidgets();
        });
        fit.setTooltip(Tooltip.create(Component.translatable("skyme.capes.editor.fit.@Tooltip")));
        addRenderableWidget(fit.at(x, y));
        y += H + 3;
        // Each slider call places one slider and returns the y of the next row.
        y = slider(x, y, panel, 10, 400, settings.zoom, value -> Component.translatable("skyme.capes.editor.zoom", value), value -> editor.settings.zoom = value);
        y = slider(x, y, panel, -100, 100, settings.offsetX, value -> Component.translatable("skyme.capes.editor.offsetX", value), value -> editor.settings.offsetX = value);
        y = slider(x, y, panel, -100, 100, settings.offsetY, value -> Component.translatable("skyme.capes.editor.offsetY", value), value -> editor.settings.offsetY = value);
        // Flip horizontally, flip vertically and rotate share their own row.
        Component hflip = Component.literal("↔");
        Component vflip = Component.literal("↕");
        Component rotate = Component.literal("⟳ 90°");
        int[] flips = fitWidths(panel, hflip, vflip, rotate);
        addRenderableWidget(new CapeUi.Btn(flips[0], hflip, () -> edit(() -> editor.settings.flipX = !editor.settings.flipX)).at(x, y))
                .setTooltip(Tooltip.create(Component.translatable("skyme.capes.editor.flipX")));
        addRenderableWidget(new CapeUi.Btn(flips[1], vflip, () -> edit(() -> editor.settings.flipY = !editor.settings.flipY)).at(x + flips[0] + 2, y))
                .setTooltip(Tooltip.create(Component.translatable("skyme.capes.editor.flipY")));
        // Quarter turns wrap within 0 to 3, so a fourth press goes from 3 back to 0.
        addRenderableWidget(new CapeUi.Btn(flips[2], rotate, () -> edit(() -> editor.settings.turns = (editor.settings.turns + 1) & 3)).at(x + flips[0] + flips[1] + 4, y))
                .setTooltip(Tooltip.create(Component.translatable("skyme.capes.editor.rotate")));
        y += H + 3;

        y = swatch(x, y, panel, Component.translatable("skyme.capes.editor.background"), () -> editor.settings.background, value -> editor.settings.background = value);
        CapeUi.Btn lining = new CapeUi.Btn(panel, Component.translatable("skyme.capes.editor.lining." + settings.lining.name().toLowerCase(Locale.ROOT)), () -> {
            // Rebuilding after the lining changes both refreshes the label and adds or removes the
            // lining colour swatch below it.
            edit(() -> editor.settings.lining = CapeEditor.Lining.values()[(editor.settings.lining.ordinal() + 1) % CapeEditor.Lining.values().length]);
            rebuildWidgets();
        });
        lining.setTooltip(Tooltip.create(Component.translatable("skyme.capes.editor.lining.@Tooltip")));
        addRenderableWidget(lining.at(x, y));
        y += H + 3;
        if (settings.lining == CapeEditor.Lining.COLOUR) {
            y = swatch(x, y, panel, Component.translatable("skyme.capes.editor.liningColour"), () -> editor.settings.liningColour, value -> editor.settings.liningColour = value);
        }
        if (editor.animated()) {
            // Last control in the column, so the returned y is not needed.
            slider(x, y, panel, 1, 20, settings.frametime, value -> Component.translatable("skyme.capes.editor.speed", value), value -> editor.settings.frametime = value);
        }

        // The right column holds the tone, then the tools and paint colour.
        x = panelLeft + panel + 4;
        y = top;
        y = swatch(x, y, panel, Component.translatable("skyme.capes.editor.tint"), () -> editor.settings.tint, value -> editor.settings.tint = value);
        y = slider(x, y, panel, 0, 100, settings.tintStrength, value -> Component.translatable("skyme.capes.editor.tintStrength", value), value -> editor.settings.tintStrength = value);
        y = slider(x, y, panel, -180, 180, settings.hue, value -> Component.translatable("skyme.capes.editor.hue", value), value -> editor.settings.hue = value);
        y = slider(x, y, panel, 0, 200, settings.saturation, value -> Component.translatable("skyme.capes.editor.saturation", value), value -> editor.settings.saturation = value);
        y = slider(x, y, panel, -100, 100, settings.brightness, value -> Component.translatable("skyme.capes.editor.brightness", value), value -> editor.settings.brightness = value);
        y = slider(x, y, panel, 0, 200, settings.contrast, value -> Component.translatable("skyme.capes.editor.contrast", value), value -> editor.settings.contrast = value);

        // The tool buttons share one row when their labels fit, otherwise they wrap two per row.
        int tx = x;
        Component[] labels = new Component[CapeEditor.Tool.values().length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Component.translatable("skyme.capes.editor.tool." + CapeEditor.Tool.values()[i].name().toLowerCase(Locale.ROOT));
        }
        // Room the tools need on one row: each label plus 12 pixels of padding, with 2 pixel gaps
        // between buttons.
        int needed = (labels.length - 1) * 2;
        for (Component label : labels) {
            needed += font.width(label) + 12;
        }
        boolean oneRow = needed <= panel;
        int half = (panel - 2) / 2;
        // Only used when oneRow is true; a wrapped layout sizes buttons from half instead.
        int[] all = oneRow ? fitWidths(panel, labels) : null;
        for (int i = 0; i < labels.length; i++) {
            CapeEditor.Tool choice = CapeEditor.Tool.values()[i];
            // When wrapped, even indices take half and odd ones take the rest minus the gap: a 121
            // wide column gives 59 and 60.
            CapeUi.Btn button = new CapeUi.Btn(oneRow ? all[i] : i % 2 == 0 ? half : panel - half - 2, labels[i], () -> {
                tool = choice;
                updateTools();
            });
            button.setTooltip(Tooltip.create(Component.translatable("skyme.capes.editor.tool." + choice.name().toLowerCase(Locale.ROOT) + ".@Tooltip")));
            // Each even index after the first starts a new row when wrapping.
            if (!oneRow && i > 0 && i % 2 == 0) {
                y += H + 3;
                tx = x;
            }
            toolButtons.add(addRenderableWidget(button.at(tx, y)));
            tx += button.getWidth() + 2;
        }
        // After a rebuild, the button for the current tool is marked selected again.
        updateTools();
        // With an odd number of tools wrapped two per row, the brush size fills the free half of the last row.
        boolean sharedRow = !oneRow && labels.length % 2 == 1;
        if (!sharedRow) {
            y += H + 3;
        }
        // The brush size is screen state only, so it has no checkpoint and an empty release
        // callback.
        addRenderableWidget(new CapeUi.Slider(sharedRow ? panel - half - 2 : panel, 1, 8, brushSize,
                value -> Component.translatable(sharedRow ? "skyme.capes.editor.brushSizeShort" : "skyme.capes.editor.brushSize", value), value -> brushSize = value, () -> {
        }).at(sharedRow ? x + half + 2 : x, y));
        y += H + 3;
        // The paint colour is not part of the editor's settings, so its swatch is not revisable
        // and takes no checkpoint and calls no changed.
        swatch(x, y, panel, Component.translatable("skyme.capes.editor.paintColour"), () -> paintColour, value -> paintColour = value, false);

        int leftX = panelX + PAD;
        nameBox = new EditBox(font, leftX + 4, bottom + 4, 110, 9, Component.translatable("skyme.capes.editor.name"));
        // Drawn without a border; extractRenderState paints its inset box behind it.
        nameBox.setBordered(false);
        nameBox.setTextColor(SkyMeUi.TEXT);
        nameBox.setTextShadow(false);
        nameBox.setMaxLength(40);
        nameBox.setValue(name);
        // Keeps name current, so a rebuild restores the typed text through setValue.
        nameBox.setResponder(value -> name = value);
        nameBox.setHint(Component.translatable("skyme.capes.editor.name").withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF));
        addRenderableWidget(nameBox);
        // Skips past the 110 wide name box and its padding.
        leftX += 122;
        CapeUi.Btn undo = new CapeUi.Btn(Component.translatable("skyme.capes.editor.undo"), () -> {
            // Rebuilds after undo so that sliders, labels and conditional rows show the restored
            // settings; reset does the same below.
            editor.undo();
            rebuildWidgets();
        });
        addRenderableWidget(undo.at(leftX, bottom));
        leftX += undo.getWidth() + 3;
        addRenderableWidget(new CapeUi.Btn(Component.translatable("skyme.capes.editor.reset"), () -> {
            editor.reset();
            rebuildWidgets();
        }).at(leftX, bottom));

        int rightX = panelX + panelW - PAD;
        addRenderableWidget(new CapeUi.Btn(70, Component.translatable("skyme.capes.editor.save"), this::save).color(SkyMeUi.GOOD).at(rightX - 70, bottom));
        // Cancel sits 3 pixels left of the 70 wide save button: 143 is 70 + 3 + 70.
        addRenderableWidget(new CapeUi.Btn(70, CommonComponents.GUI_CANCEL, this::onClose).at(rightX - 143, bottom));
    }

    private Component fitLabel() {
        return Component.translatable("skyme.capes.editor.fit", Component.translatable("skyme.capes.editor.fit." + editor.settings.fit.name().toLowerCase(Locale.ROOT)));
    }

    private void updateTools() {
        for (int i = 0; i < toolButtons.size(); i++) {
            toolButtons.get(i).selected = CapeEditor.Tool.values()[i] == tool;
        }
    }

    /**
     * The checkpoint comes before the change, so undo returns to the state before it; changed
     * follows it, and the preview compares editor.version() when it next draws.
     */
    private void edit(Runnable change) {
        editor.checkpoint();
        change.run();
        editor.changed();
    }

    /**
     * Widths for buttons sharing one row, so they neither overflow the column nor leave a gap. The spare
     * is split evenly, with the remainder going to the last button.
     */
    private int[] fitWidths(int columnWidth, Component... labels) {
        // With 2 pixel gaps, the widths always add up to exactly available, even when spare is
        // negative and the buttons shrink. For 120 and natural widths 32, 22 and 42, spare is 116
        // - 96 = 20, giving 38, 28 and 48 + 2 = 50.
        int available = columnWidth - 2 * (labels.length - 1);
        int[] widths = new int[labels.length];
        int total = 0;
        for (int i = 0; i < labels.length; i++) {
            widths[i] = font.width(labels[i]) + 12;
            total += widths[i];
        }
        int spare = available - total;
        for (int i = 0; i < labels.length; i++) {
            widths[i] += spare / labels.length;
        }
        widths[labels.length - 1] += spare % labels.length;
        return widths;
    }

    private int slider(int x, int y, int width, int min, int max, int value, IntFunction<Component> label, IntConsumer apply) {
        CapeUi.Slider slider = new CapeUi.Slider(width, min, max, value, label, new IntConsumer() {
            @Override
            public void accept(int newValue) {
                // Only the first value of a drag takes a checkpoint, so a whole drag is one undo
                // step; the release callback clears changing for the next drag.
                if (!changing) {
                    editor.checkpoint();
                    changing = true;
                }
                apply.accept(newValue);
                editor.changed();
            }
        }, () -> changing = false);
        sliders.add(addRenderableWidget(slider.at(x, y)));
        return y + H + 3;
    }

    private int swatch(int x, int y, int width, Component label, IntSupplier current, IntConsumer apply) {
        return swatch(x, y, width, label, current, apply, true);
    }

    private int swatch(int x, int y, int width, Component label, IntSupplier current, IntConsumer apply, boolean revisable) {
        // The picker opens on the colour read at click time, not the colour present when the
        // button was built.
        CapeUi.Btn button = new CapeUi.Btn(width, label, () -> openPicker(current.getAsInt(), new IntConsumer() {
            @Override
            public void accept(int colour) {
                apply.accept(colour);
                // Revisable colours checkpoint once when the picker opens and then call changed on
                // every move, so a whole picker session undoes as one step.
                if (revisable) {
                    editor.changed();
                }
            }
        }, revisable));
        swatches.put(addRenderableWidget(button.at(x, y)), current);
        return y + H + 3;
    }

    private void openPicker(int argb, IntConsumer apply, boolean revisable) {
        // Only one picker is open at a time; opening another first removes the old one.
        closePicker();
        if (revisable) {
            editor.checkpoint();
        }
        pickerTarget = apply;
        int w = 150;
        int h = 80;
        pickerX = (width - w) / 2;
        // Centred with room below for the Done button, which is H high after a small gap.
        pickerY = (height - h - H - PAD) / 2;
        picker = new ColorPickerWidget(pickerX, pickerY, w, h);
        // Colours are forced fully opaque both on the way in and on each change sent out.
        picker.setARGBColor(argb | 0xFF000000);
        picker.setOnColorChange((colour, done) -> {
            if (pickerTarget != null) {
                pickerTarget.accept(colour | 0xFF000000);
            }
        });
        addRenderableWidget(picker);
        pickerDone = addRenderableWidget(new CapeUi.Btn(60, CommonComponents.GUI_DONE, this::closePicker).at(pickerX + w - 60, pickerY + h + 4));
    }

    private void closePicker() {
        if (picker != null) {
            removeWidget(picker);
        }
        if (pickerDone != null) {
            removeWidget(pickerDone);
        }
        picker = null;
        pickerDone = null;
        pickerTarget = null;
    }

    private void save() {
        // A save that is already running is left alone, so repeated clicks start no second upload.
        if (saving) {
            return;
        }
        saving = true;
        status = Component.translatable("skyme.capes.editor.saving").withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF);
        // The background work reads only the snapshot and the local copies taken here, not the
        // live editor or fields.
        CapeEditor snapshot = editor.snapshot();
        // A missing or blank name falls back to the source name; any other name is stripped.
        String asked = name != null && !name.isBlank() ? name.strip() : sourceName;
        CompletableFuture.supplyAsync(() -> {
            try {
                return CapeStore.saveUpload(asked, snapshot.renderAll(), snapshot.settings.frametime);
            } catch (Exception | OutOfMemoryError error) {
                SkyMe.LOGGER.warn("[SkyMe] Cape could not be saved", error);
                return null;
            }
        }).thenAccept(ref -> minecraft.execute(() -> {
            saving = false;
            // On failure, saving is cleared so the player can try again, and the header shows the
            // error.
            if (ref == null) {
                status = Component.translatable("skyme.capes.editor.saveFailed").withColor(SkyMeUi.BAD & 0xFFFFFF);
                return;
            }
            finish(ref);
        }));
    }

    private void finish(@Nullable CapeRef cape) {
        // A successful save followed by a close sends the cape only, never a later null.
        if (done) {
            return;
        }
        done = true;
        onDone.accept(cape);
    }

    @Override
    public void onClose() {
        // Escape or cancel with the picker open only closes the picker.
        if (picker != null) {
            closePicker();
            return;
        }
        finish(null);
        // Switches to the parent only if this screen is still shown, leaving alone any screen that
        // is already shown instead.
        if (minecraft.gui.screen() == this) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public void removed() {
        // Releases the registered texture when the screen goes away; updatePreview registers a new
        // one if the screen comes back.
        if (previewTexture != null) {
            minecraft.getTextureManager().release(previewId);
            previewTexture = null;
        }
        super.removed();
    }

    private boolean inCanvas(double x, double y) {
        return x >= canvasX && x < canvasX + canvasW && y >= canvasY && y < canvasY + canvasH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean animating) {
        if (picker != null) {
            // The picker acts as a modal: clicks outside its area (150 + 4 wide, tall enough for
            // the Done button below) close it and are consumed.
            boolean inside = event.x() >= pickerX - 4 && event.x() < pickerX + 154 && event.y() >= pickerY - 4 && event.y() < pickerY + 80 + H + PAD;
            if (!inside) {
                closePicker();
                return true;
            }
            return super.mouseClicked(event, animating);
        }
        // Widgets get the click first, so buttons laid over these areas take priority.
        if (super.mouseClicked(event, animating)) {
            return true;
        }
        if (event.x() >= previewX && event.x() < previewX + previewW && event.y() >= previewY && event.y() < previewY + previewH) {
            draggingPreview = true;
            return true;
        }
        if (inCanvas(event.x(), event.y())) {
            // The checkpoint at the press covers the whole stroke or move drag, since mouseDragged
            // takes none.
            editor.checkpoint();
            draggingCanvas = true;
            // u and v run from 0 to 1 across the canvas.
            double u = (event.x() - canvasX) / canvasW;
            double v = (event.y() - canvasY) / canvasH;
            if (tool == CapeEditor.Tool.BRUSH) {
                editor.brush(u, v, brushSize, paintColour);
            } else if (tool == CapeEditor.Tool.FILL) {
                // Fill runs once per press; MOVE only starts the drag here.
                editor.fill(u, v, paintColour);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingPreview) {
            preview.drag(dx, dy);
            return true;
        }
        if (draggingCanvas) {
            if (tool == CapeEditor.Tool.MOVE) {
                // Pixel movement becomes percent of the canvas size: dragging 27 pixels across a
                // 135 wide canvas adds 20, clamped to -100 to 100.
                editor.settings.offsetX = Mth.clamp(editor.settings.offsetX + (int) Math.round(dx * 100 / canvasW), -100, 100);
                editor.settings.offsetY = Mth.clamp(editor.settings.offsetY + (int) Math.round(dy * 100 / canvasH), -100, 100);
                editor.changed();
                // Moves the offset slider knobs to match the values just dragged.
                syncSliders();
            } else if (tool == CapeEditor.Tool.BRUSH) {
                editor.brush((event.x() - canvasX) / canvasW, (event.y() - canvasY) / canvasH, brushSize, paintColour);
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Both drags end on any release, wherever the mouse is.
        draggingPreview = false;
        draggingCanvas = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (inCanvas(x, y) && picker == null) {
            // Each scroll notch changes zoom by 10 in its direction whatever its size, clamped to
            // 10 to 400, and each notch is its own undo step.
            edit(() -> editor.settings.zoom = Mth.clamp(editor.settings.zoom + (int) Math.signum(scrollY) * 10, 10, 400));
            syncSliders();
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    private void syncSliders() {
        // The guard covers a layout with fewer than three sliders.
        if (sliders.size() >= 3) {
            sliders.get(0).set(editor.settings.zoom);
            sliders.get(1).set(editor.settings.offsetX);
            sliders.get(2).set(editor.settings.offsetY);
        }
    }

    /**
     * At 50 ms per tick, the clock gives ticks; each frame lasts frametime ticks and the result
     * wraps over the frame count. At 1000 ms, frametime 4 and 3 frames: 20 / 4 = 5, and 5 % 3 =
     * frame 2. When animation is off, frame 0 is shown. The dynamic texture is created and
     * registered on the first call with the rendered size; later calls copy the rendered ARGB
     * pixels into it and upload them.
     */
    @SuppressWarnings("DataFlowIssue")
    private void updatePreview() {
        int frame = editor.animated() && Capes.animate()
                ? (int) ((Util.getMillis() / 50L) / Math.max(1, editor.settings.frametime) % editor.frames())
                : 0;
        if (previewTexture != null && shownVersion == editor.version() && shownFrame == frame) {
            return;
        }
        shownVersion = editor.version();
        shownFrame = frame;
        BufferedImage texture = editor.renderTexture(frame, PREVIEW_SCALE);
        if (previewTexture == null) {
            previewTexture = new DynamicTexture(() -> "SkyMe cape editor", texture.getWidth(), texture.getHeight(), false);
            minecraft.getTextureManager().register(previewId, previewTexture);
        }
        NativeImage pixels = previewTexture.getPixels();
        int imageWidth = texture.getWidth();
        int[] row = texture.getRGB(0, 0, imageWidth, texture.getHeight(), null, 0, imageWidth);
        for (int py = 0; py < texture.getHeight(); py++) {
            for (int px = 0; px < imageWidth; px++) {
                pixels.setPixel(px, py, row[py * imageWidth + px]);
            }
        }
        previewTexture.upload();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Runs first, so the model preview and the canvas both draw this frame's texture.
        updatePreview();
        SkyMeUi.panel(graphics, panelX, panelY, panelW, panelH);
        graphics.fill(panelX + 3, panelY + 3, panelX + panelW - 3, panelY + HEADER, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + HEADER, panelW - 6);
        graphics.text(font, title, panelX + PAD, panelY + 9, SkyMeUi.TEXT, false);
        // Output size and frame count, or the save status while saving.
        int scale = editor.outputScale();
        // The output is 64 by 32 times the editor's output scale, so scale 2 reports 128 by 32 * 2
        // = 64.
        Component info = status != null ? status
                : Component.translatable(editor.animated() ? "skyme.capes.editor.output.animated" : "skyme.capes.editor.output",
                64 * scale, 32 * scale, editor.frames());
        graphics.text(font, info, panelX + panelW - PAD - font.width(info), panelY + 9, SkyMeUi.TEXT_MUTED, false);

        SkyMeUi.inset(graphics, previewX, previewY, previewW, previewH, SkyMeUi.SLOT);
        preview.render(graphics, previewX + 2, previewY + 2, previewX + previewW - 2, previewY + previewH - 2, previewTexture == null ? null : previewId, false, delta);

        SkyMeUi.inset(graphics, canvasX - 2, canvasY - 2, canvasW + 4, canvasH + 4, SkyMeUi.SLOT);
        if (previewTexture != null) {
            // The canvas shows the cape face from the same texture as the model preview.
            CapeUi.face(graphics, previewId, canvasX, canvasY, canvasW, canvasH);
        }

        if (nameBox != null) {
            // Drawn before the widgets, so the name text appears on top of its box.
            SkyMeUi.inset(graphics, nameBox.getX() - 4, nameBox.getY() - 4, nameBox.getWidth() + 8, H, nameBox.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
        }

        if (picker != null) {
            // With the picker open, every widget is drawn, then a panel over them, then the picker
            // and Done again on top, so the picker reads as a modal layer.
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            SkyMeUi.panel(graphics, pickerX - 6, pickerY - 6, 150 + 12, 80 + H + 2 * PAD);
            picker.extractRenderState(graphics, mouseX, mouseY, delta);
            if (pickerDone != null) {
                pickerDone.extractRenderState(graphics, mouseX, mouseY, delta);
            }
            return;
        }

        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The canvas hint for the current tool is hidden during a canvas drag.
        if (inCanvas(mouseX, mouseY) && !draggingCanvas) {
            graphics.setTooltipForNextFrame(Component.translatable("skyme.capes.editor.canvas." + tool.name().toLowerCase(Locale.ROOT)), mouseX, mouseY);
        }
        for (var entry : swatches.entrySet()) {
            CapeUi.Btn button = entry.getKey();
            // Draws an opaque chip of each swatch's current colour at the right end of its button.
            CapeUi.swatch(graphics, button.getX() + button.getWidth() - H / 2 - 4, button.getY() + H / 2 - 5, H - 6, entry.getValue().getAsInt() | 0xFF000000);
        }
    }

    // Exposed for tests
    public CapeEditor editorForTesting() { return editor; }
    /**
     * Sets the name directly, without the name box, and then runs the normal save path.
     */
    public void saveForTesting(String name) {
        this.name = name;
        save();
    }
    public boolean savingForTesting() { return saving; }
}
