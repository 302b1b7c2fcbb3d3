/*
 * Takes an auction id typed by the user, asks the market/whysnipe endpoint about it, and prints
 * the verdict to chat. check runs auctionId first, then ToolsKey.isSet(), and only then sends the
 * id and the configured minimum profit. The response callback passes the JSON to lines. lines
 * builds a header, an optional resale line, one line per check and the closing reason, and check
 * joins them into a single message. A non-object response gives no lines, so nothing is printed.
 */
package dev.altevo.skyme.features.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/** Looks up one auction and lists the checks it was judged against as a snipe. */
public final class ToolsWhySnipe {
    private ToolsWhySnipe() {}

    /** Accepts a bare id or a /viewauction command; dashes and case are ignored. */
    public static @Nullable String auctionId(String input) {
        // The optional "/viewauction " prefix is removed without regard to case, then all dashes
        // are removed and the text is lowercased. A dashed 8-4-4-4-12 id becomes 32 hex
        // characters, which is the only accepted form.
        String id = input.trim().replaceFirst("(?i)^/?viewauction\\s+", "").replace("-", "").toLowerCase(Locale.ROOT);
        return id.matches("[0-9a-f]{32}") ? id : null;
    }

    public static void check(String input) {
        String id = auctionId(input);
        // An input that cannot be read as an id gets a red message, and no request is sent.
        if (id == null) {
            SkyMe.message(Component.translatable("skyme.tools.whysnipe.badId").withStyle(ChatFormatting.RED));
            return;
        }
        if (!ToolsKey.isSet()) {
            SkyMe.message(Component.translatable("skyme.tools.noKey").withStyle(ChatFormatting.YELLOW));
            return;
        }
        SkyMe.message(Component.translatable("skyme.tools.whysnipe.checking").withStyle(ChatFormatting.GRAY));
        Map<String, String> params = ToolsApi.params();
        params.put("auction", id);
        // A negative minimum profit setting is sent as zero.
        params.put("minProfit", Long.toString(Math.max(0L, SkyMeConfigManager.get().auctionBazaar.tools.snipeMinProfit)));
        ToolsApi.get("market/whysnipe", params, 30, json -> {
            List<Component> lines = lines(json, id);
            MutableComponent out = Component.empty();
            for (int i = 0; i < lines.size(); i++) {
                // A newline goes before every line except the first, so the message has no blank
                // line at either end.
                out.append(i == 0 ? Component.empty() : Component.literal("\n")).append(lines.get(i));
            }
            if (!lines.isEmpty()) SkyMe.message(out);
        }, err -> SkyMe.message(
            Component.translatable("skyme.tools.whysnipe.failed", err).withStyle(ChatFormatting.RED)));
    }

    public static List<Component> lines(JsonElement json, String id) {
        List<Component> lines = new ArrayList<>();
        if (!(json instanceof JsonObject r)) return lines;
        String why = ToolsTabs.text(r, "why");
        // For an auction that is not found, only the reason is shown, or a translated fallback
        // when the reason is empty, and nothing else is added.
        if (!ToolsTabs.bool(r, "found")) {
            lines.add(Component.literal(why.isEmpty()
                ? Component.translatable("skyme.tools.whysnipe.unknown").getString() : why)
                .withStyle(ChatFormatting.YELLOW));
            return lines;
        }
        boolean sold = ToolsTabs.bool(r, "sold");
        // copy() gives a MutableComponent, so the price and the sold or open text can be appended
        // to it.
        MutableComponent head = ToolsTabs.named(ToolsTabs.text(r, "item"), ToolsTabs.text(r, "tier")).copy();
        double price = ToolsTabs.num(r, "price");
        // A price of zero, a negative price or NaN adds no price text.
        if (price > 0) {
            head.append(Component.translatable("skyme.tools.whysnipe.at",
                ToolsTabs.coinsC(price)).withStyle(ChatFormatting.GRAY));
        }
        if (sold) head.append(Component.translatable("skyme.tools.whysnipe.sold").withStyle(ChatFormatting.GRAY));
        else {
            // Clickable link that runs /viewauction for this auction.
            String cmd = "viewauction " + id;
            head.append(" ").append(Component.translatable("skyme.tools.whysnipe.open").withStyle(s -> s
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(CommandLinks.click(cmd))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("/" + cmd)))));
        }
        lines.add(head);
        // The resale line appears only for snipes. Sales per hour are rounded to one decimal, so
        // 3.46 becomes 34.6, then 35, then 3.5.
        if (ToolsTabs.bool(r, "snipe")) {
            lines.add(Component.translatable("skyme.tools.whysnipe.resells",
                ToolsTabs.coinsC(ToolsTabs.num(r, "listAt")), ToolsTabs.profit(ToolsTabs.num(r, "profit")),
                ToolsTabs.pct(ToolsTabs.num(r, "margin")),
                ToolsTabs.plain(Math.round(ToolsTabs.num(r, "salesPerHour") * 10) / 10.0)).withStyle(ChatFormatting.GRAY));
        }
        // Each check becomes an indented line, green with a tick when ok is true and red with a
        // cross otherwise.
        for (JsonObject c : ToolsTabs.objects(r.get("checks"))) {
            boolean pass = ToolsTabs.bool(c, "ok");
            lines.add(Component.literal("  " + (pass ? "✔ " : "✘ ") + ToolsTabs.text(c, "text"))
                .withStyle(pass ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        // The closing reason is green for a snipe and yellow otherwise, and it is skipped when
        // empty.
        if (!why.isEmpty()) lines.add(Component.literal("  " + why)
            .withStyle(ToolsTabs.bool(r, "snipe") ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        return lines;
    }
}
