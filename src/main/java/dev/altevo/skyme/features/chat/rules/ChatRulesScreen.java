/*
 * Shows the configured chat rules as an editable list. The screen copies the configured rule list
 * at construction, and every row action (toggle, duplicate, move, delete) changes that copy, then
 * calls changed(), which saves it through ChatRules.save and rebuilds the rows. Editing opens
 * ChatRuleEditScreen on a copy of the rule, and its callback puts the saved rule back at its old
 * index or appends it. Closing saves once more and returns to the parent screen. A resize rebuilds
 * the whole layout by running init again.
 */
package dev.altevo.skyme.features.chat.rules;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The rule manager: an ordered list of {@link ChatRule}s with add/edit/
 * duplicate/reorder/toggle/delete controls. It edits a working copy that is
 * written back (config save) on every change.
 */
public class ChatRulesScreen extends Screen {
  private final @Nullable Screen parent;
  /**
   * A new list, but its ChatRule objects are the same ones held in the config, so toggling a row
   * changes the configured rule object directly until the next save replaces the list.
   */
  private final List<ChatRule> rules;

  /**
   * Both stay null until init runs, and the render method skips its extra drawing while the layout
   * is null.
   */
  private @Nullable HeaderAndFooterLayout layout;
  private @Nullable RuleList list;

  public ChatRulesScreen(@Nullable Screen parent) {
    super(Component.translatable("skyme.chatRules.title"));
    this.parent = parent;
    this.rules = new ArrayList<>(SkyMeConfigManager.get().chat.chatRules);
  }

  @Override
  protected void init() {
    HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, 33, 33);
    layout.addTitleHeader(this.title, this.font);

    // The list fills the space between the 33-pixel header and footer, starting at the header's
    // height.
    RuleList list = new RuleList(this.width, layout.getContentHeight(), layout.getHeaderHeight());
    layout.addToContents(list);

    LinearLayout footer = LinearLayout.horizontal().spacing(6);
    footer.addChild(Button.builder(Component.translatable("skyme.chatRules.add"), button -> {
      edit(null);
    }).width(120).build());
    footer.addChild(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(120).build());
    layout.addToFooter(footer);

    // Widgets are registered before arranging, and the rows are filled only after the list is
    // stored in the field.
    layout.visitWidgets(this::addRenderableWidget);
    layout.arrangeElements();
    this.layout = layout;
    this.list = list;
    list.rebuild();
  }

  @Override
  protected void repositionElements() {
    // Clearing first keeps a resize from leaving the old widgets registered next to the new ones.
    this.clearWidgets();
    init();
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    super.extractRenderState(graphics, mouseX, mouseY, delta);
    if (layout == null) {
      return;
    }
    if (SkyMeUi.custom()) {
      // The accent line is 40 pixels wider than the title and centered under it, so a 100-pixel
      // title gets a 140-pixel line starting at width / 2 - 70.
      int w = this.font.width(this.title) + 40;
      SkyMeUi.accentLine(graphics, this.width / 2 - w / 2,
          layout.getHeaderHeight() / 2 + this.font.lineHeight / 2 + 3, w, 0xFF55CDFC);
    }
    if (rules.isEmpty()) {
      int y = layout.getHeaderHeight() + 20;
      // The empty-list hint wraps at 320 pixels, or less on narrow screens with 16 pixels of
      // margin each side.
      for (FormattedCharSequence line : this.font.split(
          Component.translatable("skyme.chatRules.empty"), Math.min(320, this.width - 32))) {
        graphics.centeredText(this.font, line, this.width / 2, y, 0xFFA0A0A0);
        y += this.font.lineHeight + 2;
      }
    }
  }

  /** Opens the editor for an existing rule ({@code rule}) or a new one ({@code null}). */
  private void edit(@Nullable ChatRule rule) {
    // An index of -1 marks a new rule, and the callback then appends instead of replacing. The
    // editor works on a copy, so this list changes only when the callback runs.
    int index = rule == null ? -1 : rules.indexOf(rule);
    minecraft.gui.setScreen(new ChatRuleEditScreen(this,
        rule == null ? new ChatRule() : rule.copy(),
        saved -> {
          if (index >= 0) {
            rules.set(index, saved);
          } else {
            rules.add(saved);
          }
          ChatRules.save(rules);
        }));
  }

  /**
   * Every row action ends here, so each change is saved immediately and the rows are redrawn with
   * fresh arrow states.
   */
  private void changed() {
    ChatRules.save(rules);
    if (list != null) {
      list.rebuild();
    }
  }

  @Override
  public void onClose() {
    ChatRules.save(rules);
    minecraft.gui.setScreen(parent);
  }

  /** One-line description of a rule: match, format, regex flag, action. */
  static Component summary(ChatRule rule) {
    // A middle dot with spaces, reused between each part of the summary.
    MutableComponent line = Component.literal(" \u00B7 ");
    MutableComponent summary = Component.empty()
        .append(rule.match.label())
        .append(line)
        .append(rule.format.label());
    // The regex segment appears only for regex rules, so the summary has three or four parts.
    if (rule.regex) {
      summary.append(line).append(Component.translatable("skyme.chatRules.regex.short"));
    }
    return summary.append(line).append(rule.action.label());
  }

  private final class RuleList extends ContainerObjectSelectionList<RuleList.Row> {
    RuleList(int width, int height, int y) {
      // Each row is 26 pixels high, enough for the 20-pixel buttons and two text lines.
      super(Minecraft.getInstance(), width, height, y, 26);
    }

    void rebuild() {
      clearEntries();
      for (ChatRule rule : rules) {
        addEntry(new Row(rule));
      }
      refreshScrollAmount();
    }

    @Override
    public int getRowWidth() {
      // Rows are at most 400 pixels wide and always 20 pixels narrower than the list.
      return Math.min(400, width - 20);
    }

    final class Row extends Entry<Row> {
      private final ChatRule rule;
      private final Button toggle;
      private final Button editButton;
      private final Button copyButton;
      private final Button up;
      private final Button down;
      private final Button delete;
      private final List<Button> buttons;

      Row(ChatRule rule) {
        this.rule = rule;
        toggle = Button.builder(onOff(rule.enabled), button -> {
          rule.enabled = !rule.enabled;
          changed();
        }).size(32, 20).build();
        editButton = Button.builder(Component.translatable("skyme.chatRules.edit"), button -> {
          edit(rule);
        }).size(40, 20).build();
        copyButton = Button.builder(Component.translatable("skyme.chatRules.duplicate"), button -> {
          ChatRule copy = rule.copy();
          // Blank names stay blank, so the copy still shows its pattern as its title.
          if (!copy.name.isBlank()) {
            copy.name = Component.translatable("skyme.chatRules.copyName", copy.name).getString();
          }
          // Inserted directly below the original.
          rules.add(rules.indexOf(rule) + 1, copy);
          changed();
        }).size(40, 20).build();
        up = Button.builder(Component.literal("\u2191"), button -> move(-1)).size(18, 20).build();
        down = Button.builder(Component.literal("\u2193"), button -> move(1)).size(18, 20).build();
        delete = Button.builder(Component.literal("\u2715").withStyle(ChatFormatting.RED), button -> {
          rules.remove(rule);
          changed();
        }).size(18, 20).build();
        // Arrow states are fixed when the row is built, which is correct because every change
        // rebuilds all rows: the first row cannot move up and the last cannot move down.
        int index = rules.indexOf(rule);
        up.active = index > 0;
        down.active = index < rules.size() - 1;
        buttons = List.of(toggle, copyButton, editButton, up, down, delete);
      }

      private void move(int dir) {
        int index = rules.indexOf(rule);
        int swap = index + dir;
        // Swapping two entries keeps the list size the same; a move past either end does nothing.
        if (index >= 0 && swap >= 0 && swap < rules.size()) {
          rules.set(index, rules.get(swap));
          rules.set(swap, rule);
          changed();
        }
      }

      private static Component onOff(boolean on) {
        return on
            ? CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.GREEN)
            : CommonComponents.OPTION_OFF.copy().withStyle(ChatFormatting.GRAY);
      }

      @Override
      public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta) {
        int x = getContentX();
        int y = getContentY();
        int right = x + getContentWidth();

        // Buttons are laid out from the right edge: delete, down and up are 18 pixels wide with
        // 2-pixel gaps, then edit and duplicate are 40 wide with 4-pixel gaps, ending at right -
        // 144.
        toggle.setPosition(x, y);
        delete.setPosition(right - 18, y);
        down.setPosition(right - 38, y);
        up.setPosition(right - 58, y);
        editButton.setPosition(right - 102, y);
        copyButton.setPosition(right - 144, y);

        Font font = Minecraft.getInstance().font;
        int textX = x + 38;
        // The text runs from 38 pixels in, just past the toggle, to 4 pixels before the duplicate
        // button.
        int textWidth = right - 148 - textX;
        // A rule with no name shows its pattern, and one with neither shows a dash.
        String name = rule.name.isBlank() ? rule.pattern : rule.name;
        // Invalid rules are shown in red, disabled ones dimmed.
        int color = rule.error() != null ? 0xFFFF6B6B : (rule.enabled ? 0xFFFFFFFF : 0xFF808080);
        graphics.text(font,
            font.plainSubstrByWidth(name.isBlank() ? "-" : name, textWidth),
            textX, y + 1, color);
        graphics.text(font,
            font.substrByWidth(summary(rule), textWidth).getString(),
            textX, y + 11, 0xFFA0A0A0);

        for (Button button : buttons) {
          button.extractRenderState(graphics, mouseX, mouseY, delta);
        }
      }

      /**
       * Returning the buttons here lets the list pass clicks and narration to them.
       */
      @Override
      public List<? extends GuiEventListener> children() {
        return buttons;
      }

      @Override
      public List<? extends NarratableEntry> narratables() {
        return buttons;
      }
    }
  }
}
