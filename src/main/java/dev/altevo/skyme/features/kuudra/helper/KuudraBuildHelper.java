/*
 * Drives the build-phase helpers for Kuudra: a HUD panel of freshers, builders and build percent,
 * in-world text and pile waypoints, and a "Go to stun" title. init registers the HUD element, a
 * world-render callback and an end-of-tick callback, and wraps both callbacks in KuudraUtil.safe
 * with a label. The render callback, the stun title and shouldRender all check inBuildPhase, so
 * they show only in phase 2 inside Kuudra. The colour helpers colorBuild and colorBuilders are
 * package-visible and reused by KuudraInfo for its phase text.
 */
package dev.altevo.skyme.features.kuudra.helper;

import dev.altevo.skyme.config.KuudraConfig;
import dev.altevo.skyme.features.kuudra.core.KuudraRunState;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

public final class KuudraBuildHelper extends HudElement {
  public static final String HUD_ID = "kuudra_build_helper";
  private static final int DARK_RED = 0x00AA0000;
  private static final Title STUN_TITLE =
      new Title(Component.literal("Go to stun").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));

  private KuudraBuildHelper() {
    super(HUD_ID, Component.translatable("skyme.hud.kuudraBuildHelper"));
  }

  public static void init() {
    HudManager.register(new KuudraBuildHelper());
    WorldRender.init();
    WorldRender.register(render -> KuudraUtil.safe("kuudra build helper render", () -> extractRendering(render)));
    ClientTickEvents.END_CLIENT_TICK.register(client ->
        KuudraUtil.safe("kuudra build helper stun", KuudraBuildHelper::updateStunTitle));
  }

  private static boolean inBuildPhase() {
    return KuudraUtil.isInKuudra() && KuudraRunState.phase() == 2;
  }

  /**
   * Shows/hides the "Go to stun" title, purely from current state (no edge detection).
   */
  static void updateStunTitle() {
    // A threshold of 0 turns the title off. For example, with a threshold of 80 in tier 3 or
    // higher, the title is added at 80% build and removed once the percent drops below it or the
    // build phase ends.
    int threshold = KuudraUtil.config().stunNotificationPercent;
    boolean shown = inBuildPhase()
        && threshold != 0
        && KuudraRunState.tier() >= 3
        && KuudraRunState.buildPercent() >= threshold;
    // The title is removed only when it is present, so while it is not shown each tick costs just
    // one lookup.
    if (shown) {
      TitleContainer.addTitle(STUN_TITLE);
    } else if (TitleContainer.containsTitle(STUN_TITLE)) {
      TitleContainer.removeTitle(STUN_TITLE);
    }
  }

  private static void extractRendering(WorldRender render) {
    if (!inBuildPhase()) {
      return;
    }
    KuudraConfig config = KuudraUtil.config();
    // Both lines are pinned to a fixed world point at scale 3, with the percent line one block
    // above the builders line.
    if (config.buildHelperOnBallista) {
      render.submitText(
          Component.literal("§bBuild §c" + colorBuild(KuudraRunState.buildPercent()) + "%"),
          new Vec3(-101.5, 82.0, -105.5), 3.0F, true);
      render.submitText(
          Component.literal("§bBuilders " + colorBuilders(KuudraRunState.playersBuilding())),
          new Vec3(-101.5, 81.0, -105.5), 3.0F, true);
    }
    // A filled box on every build pile, under the build helper's outlined beacon when that is on too.
    if (config.ballistaBuildWaypoints) {
      for (ArmorStand pile : KuudraRunState.buildingPiles()) {
        // Removed armor stands are skipped so that no box is drawn for an entity that has left the
        // world.
        if (!pile.isRemoved()) {
          render.submitFilledBox(pile.blockPosition(), WorldRender.rgb(DARK_RED), 0.5F, true);
        }
      }
    }
    if (config.unfinishedPileWaypoints) {
      for (ArmorStand pile : KuudraRunState.buildingPiles()) {
        if (pile.isRemoved()) {
          continue;
        }
        // The pile's own name becomes the beacon label. With hideDefaultPileTag on, the entity's
        // name tag is switched off again on each frame that draws.
        KuudraPanel.beacon(render, pile.getName().getString(), pile.blockPosition(), DARK_RED);
        if (config.hideDefaultPileTag) {
          pile.setCustomNameVisible(false);
        }
      }
    }
  }

  /**
   * Buckets the percent by 25s: 75 and up gives §a, 50–74 gives §e, 25–49 gives §6, and anything
   * lower, negatives included, gives §c. For example, 62 yields "§e62".
   */
  static String colorBuild(int percent) {
    if (percent >= 75) {
      return "§a" + percent;
    }
    if (percent >= 50) {
      return "§e" + percent;
    }
    if (percent >= 25) {
      return "§6" + percent;
    }
    return "§c" + percent;
  }

  /**
   * Three or more gives §a, exactly two gives §e, and zero, one or a negative count gives §c. The
   * same buckets are used for the fresher count.
   */
  static String colorBuilders(int count) {
    if (count >= 3) {
      return "§a" + count;
    }
    if (count >= 2) {
      return "§e" + count;
    }
    return "§c" + count;
  }

  /** The HUD rows; sample data in preview. */
  static List<KuudraPanel.Row> rows(boolean preview) {
    // Preview mode uses the fixed samples 1, 3 and 62, so the panel can be sized and placed
    // without a live run.
    int fresherCount = (preview ? 1 : KuudraRunState.activeFreshers().size());
    int playersBuilding = (preview ? 3 : KuudraRunState.playersBuilding());
    int buildPercent = (preview ? 62 : KuudraRunState.buildPercent());
    return List.of(
        new KuudraPanel.Row("§bFreshers", colorBuilders(fresherCount)),
        new KuudraPanel.Row("§bBuilders", colorBuilders(playersBuilding)),
        new KuudraPanel.Row("§bBuild", colorBuild(buildPercent) + "%"));
  }

  private static String title() {
    return "§6§lBuild";
  }

  @Override
  public boolean isEnabled() {
    return KuudraUtil.config().buildHelperHud;
  }

  @Override
  public boolean shouldRender() {
    return inBuildPhase();
  }

  @Override
  public int width(boolean preview) {
    // width, height and render each rebuild the rows, so they all measure the live values of that
    // moment rather than a cached copy.
    return KuudraPanel.width(title(), rows(preview));
  }

  @Override
  public int height(boolean preview) {
    return KuudraPanel.height(rows(preview));
  }

  @Override
  public void render(GuiGraphicsExtractor context, boolean preview, float delta) {
    KuudraPanel.render(context, title(), rows(preview), 0x00FFAA00);
  }

  @Override
  public int defaultX(int screenWidth, int screenHeight, int width) {
    return 4;
  }

  @Override
  public int defaultY(int screenWidth, int screenHeight, int height) {
    return 4;
  }

  /** Test accessor: the panel rows. */
  public static List<String> linesForTesting() {
    // Flattens each row to "label: value" and keeps the § colour codes in the text.
    return rows(false).stream().map(row -> row.label() + ": " + row.value()).toList();
  }

  /** Test accessor: drive the stun-title update manually. */
  public static void updateStunTitleForTesting() {
    updateStunTitle();
  }

  /** Test accessor: whether the "Go to stun" title is currently queued. */
  public static boolean isStunTitleShowingForTesting() {
    return TitleContainer.containsTitle(STUN_TITLE);
  }
}
