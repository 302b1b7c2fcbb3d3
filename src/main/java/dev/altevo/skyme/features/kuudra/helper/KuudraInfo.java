/*
 * Builds a centred HUD box with a large health line above a smaller info line, plus optional
 * in-world health text near the Kuudra entity. While kuudraShown holds, both lines come from the
 * Kuudra magma cube in KuudraRunState, and the phase comes from KuudraSplits or, failing that,
 * from the run phase. Otherwise both lines come from DamageIndicator's closest boss, if the boss
 * HP box option is on. width, height and render each recompute hpLine and infoLine, so the
 * measured box matches what is drawn.
 */
package dev.altevo.skyme.features.kuudra.helper;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.damageindicator.DamageIndicator;
import dev.altevo.skyme.features.kuudra.core.KuudraRunState;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.features.kuudra.splits.KuudraSplits;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The centred info panel: the Kuudra health as a big, scaled-up HUD number, plus a row with
 * the Kuudra % and the current phase. Outside Kuudra it falls back to the closest boss.
 * The phase text ({@link #phaseText}) is a shared helper.
 */
public final class KuudraInfo extends HudElement {
    public static final String HUD_ID = "kuudra_info";
    /**
     * Scale factor for the health line. Measurement and drawing both multiply by it, so changing
     * it keeps the two in step.
     */
    private static final float BIG = 2.0F;

    private KuudraInfo() {
        super(HUD_ID, Component.translatable("skyme.hud.kuudraInfo"));
    }

    public static void init() {
        HudManager.register(new KuudraInfo());
        WorldRender.init();
        WorldRender.register(render -> KuudraUtil.safe("kuudra info render", () -> extractRendering(render)));
    }

    // ------------------------------------------------------------------
    // Kuudra health in-world.
    // ------------------------------------------------------------------
    private static void extractRendering(WorldRender render) {
        // Needs both the Kuudra check and the kuudraHpInWorld option, and draws nothing until
        // KuudraRunState reports an entity.
        if (!KuudraUtil.isInKuudra() || !KuudraUtil.config().kuudraHpInWorld) {
            return;
        }
        MagmaCube kuudraEntity = KuudraRunState.kuudraEntity();
        if (kuudraEntity == null) {
            return;
        }
        Vec3 look = kuudraEntity.getLookAngle();
        // 13 blocks along the entity's look direction, raised 10 blocks.
        Vec3 anchor = kuudraEntity.position().add(look.x * 13, look.y * 13 + 10, look.z * 13);
        // The size is kuudraHpSize clamped to the range 3 to 8, so a config value of 12 draws at 8
        // and a value of 1 draws at 3.
        render.submitText(Component.literal(healthDisplay(kuudraEntity.getHealth())), anchor,
                Mth.clamp(KuudraUtil.config().kuudraHpSize, 3.0F, 8.0F), false);
    }

    /** The formatted raw health (e.g. {@code §a99.975K§7/§a100k§c❤}). */
    public static String healthDisplay(float health) {
        // The thresholds are strict, so exactly 99000 falls to §2, and anything at or below 10000,
        // including negatives, is §4.
        String colour = health > 99000 ? "§a"
                : health > 75000 ? "§2"
                : health > 50000 ? "§e"
                : health > 25000 ? "§6"
                : health > 10000 ? "§c" : "§4";
        float kilo = health / 1000.0F;
        // Scaled mode multiplies thousands by 9.6, which maps 25k onto 240M; health 12500 gives
        // 12.5 × 9.6 = "120.00M". The unscaled branch concatenates the float directly, so its
        // digits follow Float.toString rather than a fixed number of decimals.
        return scaled(health) ? colour + String.format(Locale.US, "%.2f", kilo * 9.6) + "M§7/§a240M§c❤" : colour + kilo + "K§7/§a100k§c❤";
    }

    /** Whether to render the scaled (240M) health: at or below 25k in tier 5, with the option on. */
    private static boolean scaled(float health) {
        return health <= 25000 && KuudraUtil.config().kuudraHpScaled && KuudraRunState.tier() == 5;
    }

    /** The Kuudra percentage display (e.g. {@code 48.0%}). */
    public static String percent(float health) {
        // Relative to the full 100k, or to 25k while the scaled health is shown.
        double denominator = scaled(health) ? 25000.0D : 100000.0D;
        // Negative health is clamped to 0 first. For example, 12000 gives 48.0% while the scaled
        // health is shown and 12.0% otherwise.
        return String.format(Locale.US, "%.1f%%", Math.max(0, health) * 100f / denominator);
    }

    /**
     * Tier-aware phase text: Supplies / Build % / Stun / DPS / Done / Lair,
     * taken from the live split's name when one is known.
     */
    public static String phaseText() {
        String phase = KuudraSplits.currentSplitName();
        int tier = KuudraRunState.tier();
        // A known split name takes priority. Without one, the numeric phase maps 1 to 4, and any
        // other value, including 0, reads as waiting.
        if (phase == null) {
            return switch (KuudraRunState.phase()) {
                case 1 -> "§2Supplies";
                case 2 -> "§bBuild " + KuudraBuildHelper.colorBuild(KuudraRunState.buildPercent()) + "%";
                case 3 -> "§cStun §7/ §4DPS";
                case 4 -> tier == 5 ? "§4Lair" : "§aKuudra down";
                default -> "§7Waiting";
            };
        }
        return switch (phase) {
            case "Supplies" -> "§2Supplies";
            case "Build" -> "§bBuild " + KuudraBuildHelper.colorBuild(KuudraRunState.buildPercent()) + "%";
            // Only tier 5 shows Stun as its own pod step; lower tiers show Stun and DPS together.
            case "Stun" -> tier == 5 ? "§cStun§7: break a pod" : "§cStun §7/ §4DPS";
            case "DPS" -> "§4DPS";
            case "Cleared" -> tier == 5 ? "§4Lair" : "§aKuudra down";
            case "Done" -> "§aKuudra down";
            case "Eaten" -> "§cStun§7: get eaten";
            // Unknown split names are shown as they are, in grey, rather than dropped.
            default -> "§7" + phase;
        };
    }

    private static boolean kuudraShown() {
        // A phase above 0 is required, so until the run reports a phase, the boss fallback can
        // take the panel.
        return KuudraUtil.config().kuudraHpHud && KuudraUtil.isInKuudra() && KuudraRunState.phase() > 0;
    }

    /** The closest boss for the generic boss-HP fallback, or {@code null}. */
    private static DamageIndicator.@Nullable BossView boss() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Returns null when there is no local player or the boss HP box option is off. When Kuudra
        // is not shown, that also makes shouldRender false.
        return player != null && SkyMeConfigManager.get().combat.damageIndicator.bossHpBox
                ? DamageIndicator.closestBoss(player.position()) : null;
    }

    /** The big health line, or {@code null} when no health is known. */
    private static @Nullable String hpLine(boolean preview) {
        if (preview) {
            return "§a99.975K§7/§a100k§c❤";
        }
        if (!kuudraShown()) {
            DamageIndicator.BossView boss = boss();
            // The fallback uses the boss view's own formatted health string as it stands.
            return boss == null ? null : boss.health();
        }
        MagmaCube kuudra = KuudraRunState.kuudraEntity();
        // Returns null while the entity is unknown, which drops the big line from both the height
        // and the drawing.
        return kuudra == null ? null : healthDisplay(kuudra.getHealth());
    }

    /** The small info line: percentage + phase (Kuudra), or name + status (other boss). */
    private static String infoLine(boolean preview) {
        if (preview) {
            return "§f99.9% §8· §7Phase: §4DPS";
        }
        if (!kuudraShown()) {
            DamageIndicator.BossView boss = boss();
            if (boss == null) {
                return "";
            }
            // The boss's "above" text is appended after a separator only when it is non-empty.
            return boss.above().isEmpty() ? boss.name() : boss.name() + " §8· " + boss.above();
        }
        MagmaCube kuudra = KuudraRunState.kuudraEntity();
        // Without an entity the percentage part is left out, but the phase is still shown.
        return (kuudra == null ? "" : "§f" + percent(kuudra.getHealth()) + " §8· ") + "§7Phase: " + phaseText();
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    @Override
    public boolean isEnabled() {
        // Enabled if either source is switched on; shouldRender then decides each frame whether
        // either applies.
        return KuudraUtil.config().kuudraHpHud || SkyMeConfigManager.get().combat.damageIndicator.bossHpBox;
    }

    @Override
    public boolean shouldRender() {
        return kuudraShown() || boss() != null;
    }

    @Override
    public int width(boolean preview) {
        String hp = hpLine(preview);
        int infoWidth = font().width(infoLine(preview));
        if (hp != null) {
            // The big line's width is scaled by BIG and rounded, so a 60-pixel string counts as
            // 120. The added 8 gives horizontal padding.
            infoWidth = Math.max(infoWidth, Math.round(font().width(hp) * BIG));
        }
        return infoWidth + 8;
    }

    @Override
    public int height(boolean preview) {
        // Trace: with a health line, 4 + 11 + round(11 × 2) = 37, then + 4 − 2 gives 39; without
        // one, the result is 17.
        int height = KuudraPanel.PADDING + KuudraPanel.LINE_HEIGHT;
        if (hpLine(preview) != null) {
            height += Math.round(KuudraPanel.LINE_HEIGHT * BIG);
        }
        return height + KuudraPanel.PADDING - 2;
    }

    @Override
    public void render(GuiGraphicsExtractor context, boolean preview, float delta) {
        int w = width(preview), h = height(preview);
        context.fill(0, 0, w, h, 0x99000000);
        context.outline(0, 0, w, h, ARGB.opaque(0x00F7510F));

        int y = KuudraPanel.PADDING;
        String hp = hpLine(preview);
        if (hp != null) {
            int hpWidth = Math.round(font().width(hp) * BIG);
            // The pose is pushed before translate and scale and popped after, so the scaling
            // applies only to the health text and the info line is drawn at normal size.
            context.pose().pushMatrix();
            // The translation is in unscaled pixels, so centring uses the scaled width, and the
            // text itself is drawn at 0,0 in the scaled space.
            context.pose().translate((w - hpWidth) / 2f, y);
            context.pose().scale(BIG, BIG);
            context.text(font(), Component.literal(hp), 0, 0, 0xFFFFFFFF);
            context.pose().popMatrix();
            // The info line starts below the scaled line's height, the same amount height() adds
            // for it.
            y += Math.round(KuudraPanel.LINE_HEIGHT * BIG);
        }
        String info = infoLine(preview);
        context.text(font(), Component.literal(info), (w - font().width(info)) / 2, y, 0xFFFFFFFF);
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int width) {
        return (screenWidth - width) / 2;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int height) {
        // Placed at 8% of the screen height, rounded; for example, 38 pixels on a 480-high screen.
        return Math.round(screenHeight * 0.08F);
    }

    /** Test accessors. */
    public static @Nullable String hpLineForTesting() {
        return hpLine(false);
    }

    public static String infoLineForTesting() {
        return infoLine(false);
    }
}
