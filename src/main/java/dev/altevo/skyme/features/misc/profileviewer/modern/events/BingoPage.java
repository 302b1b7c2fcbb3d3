/*
 * Builds the Bingo tab for one profile. The first render starts two lazy requests: one for the
 * profile's Bingo history and one for the current card's goal definitions. Each later frame folds
 * both futures into a stage code, and the card list handed to the EventsCards grid is rebuilt only
 * when that code changes. A history failure that means "never played" becomes an empty list; any
 * other failure shows as wrapped error text in the history card and through missingData().
 * builtFrom feeds the hero strip, summary() and the cards, and selected, set by clicking a row in
 * the recent-events card, picks which event's goals are shown.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.events;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.api.HypixelApi;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * "Bingo" tab for one profile, built from the profile's Bingo history (parsed
 * here for testability) and the current Bingo card's goal definitions. Cards
 * appear as each lands. Profiles that never played Bingo get an empty history
 * rather than an error.
 */
final class BingoPage {
    /**
     * Height passed to the grid for the hero strip that drawHero paints.
     */
    private static final int HERO = 36;
    /**
     * ARGB colour used for the wrapped error lines in the loading history card.
     */
    private static final int ERROR = 0xFFFF8A8A;
    private static final Supplier<ItemStack> BINGO = ChocolateData.neu("BINGO_NPC", Items.PAPER);
    private static final Supplier<ItemStack> CARD = ChocolateData.neu("BINGO_CARD", Items.PAPER);
    /**
     * Each constant supplier hands back one stack created when the class loads, not a fresh one
     * per call.
     */
    private static final Supplier<ItemStack> CHECK = constant(Items.DYE.lime());
    private static final Supplier<ItemStack> MISSING = constant(Items.DYE.gray());
    private static final Supplier<ItemStack> POINTS = constant(Items.GOLD_NUGGET);
    private static final Supplier<ItemStack> BOOK = constant(Items.WRITABLE_BOOK);
    private static final Supplier<ItemStack> CLOCK = constant(Items.CLOCK);

    /**
     * One Bingo event with its points and completed goal ids.
     */
    record Event(int key, long points, List<String> goals) {}

    private final PvContext context;
    private final EventsCards grid = new EventsCards();
    private final boolean bingoProfile;
    private final String profileName;
    private final long joined;
    /**
     * Stays null until the first render, so missingData() and error() report nothing before then.
     */
    private @Nullable CompletableFuture<List<Event>> events;
    /**
     * The grid draws this list; build() replaces it as a whole rather than editing it.
     */
    private List<EventsCards.Card> cards = List.of();
    /**
     * History the current cards were built from; null while loading or after a failure, even if
     * the future has since finished.
     */
    private @Nullable List<Event> builtFrom;
    /**
     * -1 means no event chosen yet; every read clamps it into the history's index range.
     */
    private int selected = -1;
    /**
     * Stage codes run from 0 to 6, so -1 never matches and forces the first build.
     */
    private int builtState = -1;
    private @Nullable CompletableFuture<JsonObject> goals;

    BingoPage(PvContext context) {
        this.context = context;
        JsonObject profile = context.hypixelProfile();
        // True only when game_mode is a primitive equal to "bingo" in any case; a missing field
        // gives false.
        bingoProfile = profile.get("game_mode") instanceof JsonElement mode
                && mode.isJsonPrimitive()
                && mode.getAsString().equalsIgnoreCase("bingo");
        profileName = profile.get("cute_name") instanceof JsonElement name && name.isJsonPrimitive()
                ? name.getAsString() : "";
        // first_join goes through number(), so a missing or non-numeric value gives 0.
        joined = context.playerProfile().get("profile") instanceof JsonObject profileInfo
                ? number(profileInfo.get("first_join")) : 0L;
    }

    void render(
            GuiGraphicsExtractor graphics, int left, int top, int width, int height, int mouseX, int mouseY) {
        if (events == null) {
            // On success the reply is parsed; a never-played failure becomes an empty history; any
            // other failure is rethrown, wrapped in a CompletionException if it is not one
            // already, so the future completes exceptionally.
            events = context.bingo().handle((result, error) -> {
                if (error == null) {
                    return parse(result);
                }
                if (neverPlayed(error)) {
                    return List.of();
                }
                throw error instanceof CompletionException c ? c : new CompletionException(error);
            });
        }
        if (goals == null) {
            goals = ProfileViewer.bingoGoals();
        }
        // getNow is reached only after a successful completion, so ready is null both while
        // loading and after a failure.
        List<Event> ready = events.isDone() && !events.isCompletedExceptionally()
                ? events.getNow(null)
                : null;
        // History loaded adds 2, history failed adds 1, and goals finished adds 4 whether they
        // succeeded or not. For example, a loaded history with goals still pending gives 2, and
        // gives 6 once the goals finish.
        int stage = (ready != null ? 2 : events.isCompletedExceptionally() ? 1 : 0)
                + (goals.isDone() ? 4 : 0);
        // Rebuilding only on a stage change avoids rebuilding every frame. Row clicks do not
        // change the stage, so they call build() themselves.
        if (stage != builtState) {
            builtState = stage;
            builtFrom = ready;
            // Picks the newest event when history first arrives, but a later rebuild, such as when
            // the goals finish, keeps the user's choice.
            if (ready != null && selected < 0 && !ready.isEmpty()) {
                selected = 0;
            }
            build();
        }
        grid.render(graphics, left, top, width, height, mouseX, mouseY, HERO, this::drawHero, cards);
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        // Input goes straight to the grid; the page keeps no scroll or hover state of its own.
        return grid.mouseClicked(mouseX, mouseY);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return grid.mouseScrolled(mouseX, mouseY, delta);
    }

    boolean keyPressed(int key) {
        return grid.keyPressed(key);
    }

    @Nullable String missingData() {
        // Returns null while loading and after a successful load, because error() is null in both
        // cases.
        if (events == null || !events.isDone()) {
            return null;
        }
        String error = error();
        return error != null ? "Bingo history: " + error : null;
    }

    /**
     * One-line background-load summary, or {@code null} while still loading.
     */
    @Nullable String summary() {
        // Reads builtFrom, so the summary appears only after a render has built from the loaded
        // history. For example, events worth 120 and 80 points give "Bingo: 2 events, " followed
        // by the formatted 200 and " points".
        List<Event> known = builtFrom;
        if (known == null) {
            return null;
        }
        return "Bingo: " + known.size() + " events, "
                + PvKit.full(known.stream().mapToLong(Event::points).sum()) + " points";
    }

    /**
     * Card rows as plain text, matching what the screen draws.
     */
    List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        texts.add("Bingo");
        for (EventsCards.Card card : cards) {
            texts.add(card.title);
            for (EventsCards.Row row : card.rows) {
                // A row with an empty value is listed as its label alone, with no trailing space.
                texts.add(row.value().isEmpty() ? row.label() : row.label() + " " + row.value());
            }
        }
        return texts;
    }

    private @Nullable String error() {
        if (events == null || !events.isCompletedExceptionally()) {
            return null;
        }
        // join rethrows the stored failure, which is the only way this method gets hold of it to
        // turn into a message.
        try {
            events.join();
            return null;
        } catch (Exception e) {
            return ProfileViewer.errorMessage(e);
        }
    }

    // A 404 or a "no bingo data" reply means the profile never played Bingo.
    private static boolean neverPlayed(Throwable error) {
        Throwable cause = error;
        // Peels off nested CompletionException layers until it reaches a cause of another type, or
        // one with no further cause.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Both conditions must hold: the API reason is ERROR, and either the status is 404 or the
        // body contains the phrase in any letter case.
        return cause instanceof HypixelApi.ApiException api
                && api.reason == HypixelApi.ApiException.Reason.ERROR
                && (api.status == 404 || api.body.toLowerCase(Locale.ROOT).contains("no bingo data"));
    }

    /**
     * Parses the history response into events, newest first.
     */
    static List<Event> parse(JsonObject response) {
        List<Event> history = new ArrayList<>();
        // A reply with no events array, or a non-array value there, yields an empty history rather
        // than an error.
        if (response.get("events") == null || !response.get("events").isJsonArray()) {
            return history;
        }
        for (JsonElement element : response.getAsJsonArray("events")) {
            if (!(element instanceof JsonObject event)) {
                continue;
            }
            // Missing or non-numeric keys and points read as 0; the key is rounded and then
            // narrowed to int.
            int key = (int) number(event.get("key"));
            // Negative point values are clamped to 0 so they cannot lower the totals.
            long points = Math.max(0, number(event.get("points")));
            List<String> completed = new ArrayList<>();
            if (event.get("completed_goals") != null && event.get("completed_goals").isJsonArray()) {
                for (JsonElement goal : event.getAsJsonArray("completed_goals")) {
                    // Non-primitive goal entries are dropped, and numeric ids are kept in their
                    // string form.
                    if (goal.isJsonPrimitive()) {
                        completed.add(goal.getAsString());
                    }
                }
            }
            history.add(new Event(key, points, List.copyOf(completed)));
        }
        // Sorts by key from highest to lowest, so getFirst() is the event with the highest key.
        // The sort is stable, so entries with equal keys keep their reply order.
        history.sort(Comparator.comparingInt(Event::key).reversed());
        return List.copyOf(history);
    }

    private @Nullable List<Component> drawHero(
            GuiGraphicsExtractor graphics, int x, int y, int width, int height, int mouseX, int mouseY, boolean hover) {
        Font font = PvKit.font();
        PvKit.iconWell(graphics, BINGO.get(), x + 5, y + 5, 20);
        int tx = x + 34;
        int rightX = x + width - 6;
        List<Event> history = builtFrom;
        // While loading, both strings stay empty, so the right-hand column takes no width from the
        // title.
        String totalPoints = history == null
                ? ""
                : PvKit.full(history.stream().mapToLong(Event::points).sum());
        String pointsLabel = history == null ? "" : "points";
        if (!totalPoints.isEmpty()) {
            PvKit.textRight(graphics, totalPoints, rightX, y + 6, 0xFFFFC857);
            graphics.text(font, pointsLabel, rightX - font.width(pointsLabel), y + 16, 0xFFA3ACB9, false);
        }
        // The title width leaves room for the wider of the two right-hand strings plus a 6 px gap.
        // With x = 0 and width = 300, rightX is 294, and if the widest string is 40 px the title
        // gets 294 - 40 - 6 - 34 = 214 px.
        int textWidth = rightX - Math.max(font.width(totalPoints), font.width(pointsLabel)) - 6 - tx;
        PvKit.text(graphics, PvKit.fit("Bingo", textWidth), tx, y + 6, 0xFFE6EAF0);
        String line;
        if (history != null) {
            // For example, three events with the newest keyed 12 read "3 events played · latest
            // #12"; one event uses the singular form.
            line = history.size() + (history.size() == 1 ? " event played" : " events played")
                    + (history.isEmpty() ? "" : " · latest #" + history.getFirst().key());
        } else {
            line = error() != null ? "History unavailable" : "Loading history…";
        }
        graphics.text(font, PvKit.fit(line, textWidth), tx, y + 16, 0xFFA3ACB9, false);
        int totalGoals = history == null ? 0 : history.stream().mapToInt(event -> event.goals().size()).sum();
        // The fill reads the most recent event: how far into that card the
        // profile got.
        double cardFilled = history == null || history.isEmpty()
                ? 0
                : Math.min(1.0, history.getFirst().goals().size() / 25.0);
        PvKit.bar(graphics, tx, y + 28, rightX - tx, 3, cardFilled, cardFilled >= 1.0);
        // No tooltip is offered until the history has loaded.
        if (history == null) {
            return null;
        }
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(EventsCards.title("Bingo history", ChatFormatting.GOLD));
        tooltip.add(EventsCards.pair("Events played", String.valueOf(history.size()), ChatFormatting.WHITE));
        tooltip.add(EventsCards.pair(
                "Total points",
                PvKit.full(history.stream().mapToLong(Event::points).sum()),
                ChatFormatting.GOLD));
        tooltip.add(EventsCards.pair("Goals completed", PvKit.full(totalGoals), ChatFormatting.GREEN));
        if (!history.isEmpty()) {
            tooltip.add(EventsCards.pair(
                    "Latest event",
                    "#" + history.getFirst().key() + ", "
                            + history.getFirst().goals().size() + " / 25 goals",
                    ChatFormatting.WHITE));
        }
        tooltip.add(EventsCards.hint("Bar: goals of the latest event (a card has 25)"));
        return tooltip;
    }

    private void build() {
        List<EventsCards.Card> built = new ArrayList<>();
        // The profile card comes first in every state, since it needs only constructor data.
        built.add(profileCard());
        List<Event> history = builtFrom;
        String error = error();
        // Without a history there is only a loading line, or the error wrapped to 28 characters
        // per line.
        if (history == null) {
            EventsCards.Card card = new EventsCards.Card("History", BOOK);
            if (error == null) {
                card.line("Loading…", 0xFFA3ACB9);
            } else {
                for (String part : ChocolatePage.wrap(error, 28)) {
                    card.line(part, ERROR);
                }
            }
            built.add(card);
            cards = built;
            return;
        }
        built.add(historyCard(history));
        // The emptiness check also keeps the clamp valid, because Math.clamp throws when its upper
        // bound is below its lower bound.
        if (!history.isEmpty()) {
            built.add(eventCard(history.get(Math.clamp(selected, 0, history.size() - 1))));
            built.add(eventsCard(history));
        }
        cards = built;
    }

    private EventsCards.Card profileCard() {
        EventsCards.Card card = new EventsCards.Card("Bingo profile", CARD);
        // The name row's tooltip repeats the name, falling back to "?" when cute_name was missing,
        // and the join age.
        if (bingoProfile) {
            card.row(
                    CARD,
                    "Profile",
                    profileName.isEmpty() ? "Bingo" : profileName,
                    0xFFFFC857,
                    List.of(
                            EventsCards.title("Bingo profile", ChatFormatting.GOLD),
                            EventsCards.pair(
                                    "Name", profileName.isEmpty() ? "?" : profileName, ChatFormatting.GOLD),

                            EventsCards.pair("Joined", EventsCards.ago(joined), ChatFormatting.WHITE)));
            // Join date as its own row as well.
            card.row(CLOCK, "Joined", EventsCards.ago(joined), 0xFFE6EAF0, null);
        } else {
            card.row(
                    CARD,
                    "This profile",
                    "Not Bingo",
                    0xFFA3ACB9,
                    List.of(
                            EventsCards.title("Bingo profile", ChatFormatting.GOLD),
                            Component.literal("The shown profile isn't a Bingo profile.")
                                    .withStyle(ChatFormatting.GRAY),
                            EventsCards.hint(
                                    "Pick the Bingo profile in the profile menu to see its name and join date")));
        }
        return card;
    }

    private EventsCards.Card historyCard(List<Event> history) {
        EventsCards.Card card = new EventsCards.Card("History", BOOK);
        if (history.isEmpty()) {
            card.line("No Bingo events played", 0xFFA3ACB9);
            return card;
        }
        // History is known to be non-empty here, so the average below never divides by zero. It
        // uses integer division: 250 points over 3 events gives 83.
        long totalPoints = history.stream().mapToLong(Event::points).sum();
        int totalGoals = history.stream().mapToInt(event -> event.goals().size()).sum();
        // Stream.max keeps the first of equal elements, so a tie in points goes to the event with
        // the highest key. orElseThrow cannot fire on a non-empty list.
        Event bestEvent = history.stream().max(Comparator.comparingLong(Event::points)).orElseThrow();
        // Counts events with 25 or more completed goals as full cards.
        int maxedEvents =
                (int) history.stream().filter(event -> event.goals().size() >= 25).count();
        card.row(BOOK, "Events played", String.valueOf(history.size()), 0xFFE6EAF0, null);
        card.row(
                POINTS,
                "Total points",
                PvKit.full(totalPoints),
                0xFFFFC857,
                List.of(
                        EventsCards.title("Bingo points", ChatFormatting.GOLD),
                        EventsCards.pair("All events", PvKit.full(totalPoints), ChatFormatting.GOLD),
                        EventsCards.pair(
                                "Average",
                                PvKit.full(totalPoints / history.size()) + " per event",
                                ChatFormatting.WHITE)));
        card.row(
                POINTS,
                "Best event",
                "#" + bestEvent.key() + " · " + PvKit.full(bestEvent.points()),
                0xFFE6EAF0,
                List.of(
                        EventsCards.title("Best event #" + bestEvent.key(), ChatFormatting.GOLD),
                        EventsCards.pair(
                                "Points", PvKit.full(bestEvent.points()), ChatFormatting.GOLD),

                        EventsCards.pair(
                                "Goals", bestEvent.goals().size() + " / 25", ChatFormatting.GREEN)));
        card.row(
                CHECK,
                "Goals completed",
                PvKit.full(totalGoals),
                SkyMeUi.GOOD,
                List.of(
                        EventsCards.title("Goals completed", ChatFormatting.GREEN),
                        EventsCards.pair("All events", PvKit.full(totalGoals), ChatFormatting.GREEN),
                        EventsCards.pair(
                                "Full cards (25 goals)", String.valueOf(maxedEvents), ChatFormatting.GOLD)));
        return card;
    }

    /**
     * Card for the selected event: the goal names from the current card's
     * definitions, each ticked per the history, with the event's points. Falls
     * back to the history's bare goal ids when the goal definitions are
     * unavailable or do not match.
     */
    private EventsCards.Card eventCard(Event event) {
        // Goal definitions count only after a successful load. A failed or pending request falls
        // through to the id-only card.
        JsonObject card = goals != null && goals.isDone() && !goals.isCompletedExceptionally()
                ? goals.getNow(null)
                : null;
        // The definitions are used only when their id, rounded, equals the selected event's key,
        // so an older event never shows goal names from the current card.
        if (card != null
                && number(card.get("id")) == event.key()
                && card.get("goals") instanceof JsonArray definitions) {
            EventsCards.Card result = new EventsCards.Card("Current card #" + event.key(), CARD);
            // The note turns gold once the completed count reaches the number of definitions. For
            // example, 12 of 25 stays grey.
            result.note(event.goals().size() + " / " + definitions.size() + " goals",
                    event.goals().size() >= definitions.size() ? 0xFFFFC857 : 0xFFA3ACB9);
            result.row(POINTS, "Points", PvKit.full(event.points()), 0xFFFFC857, null);
            for (JsonElement goal : definitions) {
                // Entries that aren't objects are skipped.
                if (!(goal instanceof JsonObject definition)) {
                    continue;
                }
                // A missing id reads as an empty string, and the name then falls back to the
                // prettified id.
                String id = definition.get("id") instanceof JsonElement name && name.isJsonPrimitive()
                        ? name.getAsString()
                        : "";
                String name = definition.get("name") instanceof JsonElement title && title.isJsonPrimitive()
                        ? title.getAsString()
                        : EventsCards.pretty(id);
                // A goal is ticked only if its exact id appears in the event's completed list.
                boolean obtained = event.goals().contains(id);
                List<Component> detail = new ArrayList<>();
                detail.add(EventsCards.title(name, obtained ? ChatFormatting.GREEN : ChatFormatting.WHITE));
                if (definition.get("lore") instanceof JsonElement lore && lore.isJsonPrimitive()) {
                    for (String part :
                            ChocolatePage.wrap(lore.getAsString().replaceAll("§.", ""), 36)) {
                        detail.add(Component.literal(part).withStyle(ChatFormatting.GRAY));
                    }
                }
                // The community-goal line appears only when requiredAmount is present; a missing
                // progress value shows as 0.
                if (definition.get("requiredAmount") instanceof JsonElement target
                        && target.isJsonPrimitive()) {
                    detail.add(EventsCards.pair(
                            "Community goal",
                            PvKit.full(number(definition.get("progress"))) + " / "
                                    + PvKit.full(number(target)),
                            ChatFormatting.AQUA));
                }
                detail.add(Component.literal(obtained ? "Completed" : "Not completed")
                        .withStyle(obtained ? ChatFormatting.GREEN : ChatFormatting.RED));
                // The row label has formatting codes stripped, while the tooltip title above keeps
                // the raw name.
                result.add(new EventsCards.Row(
                        obtained ? CHECK : MISSING,
                        name.replaceAll("§.", ""),
                        obtained ? 0xFFE6EAF0 : 0xFFA3ACB9,
                        "",
                        0,
                        detail,
                        null,
                        0));
            }
            return result;
        }
        // Fallback: only the ids the history names.
        EventsCards.Card result = new EventsCards.Card("Event #" + event.key(), CARD);
        // Without definitions, the card total is taken as 25 goals.
        result.note(event.goals().size() + " / 25 goals",
                event.goals().size() >= 25 ? 0xFFFFC857 : 0xFFA3ACB9);
        result.row(POINTS, "Points", PvKit.full(event.points()), 0xFFFFC857, null);
        if (event.goals().isEmpty()) {
            result.line("No goals completed", 0xFFA3ACB9);
        }
        // Every id here comes from the completed list, so each row gets the check icon.
        for (String goal : event.goals()) {
            result.add(new EventsCards.Row(
                    CHECK,
                    EventsCards.pretty(goal),
                    0xFFE6EAF0,
                    "",
                    0,
                    List.of(
                            EventsCards.title(EventsCards.pretty(goal), ChatFormatting.GREEN),
                            Component.literal("Completed").withStyle(ChatFormatting.GREEN),
                            EventsCards.hint("Goal id: " + goal)),
                    null,
                    0));
        }
        return result;
    }

    private EventsCards.Card eventsCard(List<Event> history) {
        EventsCards.Card card = new EventsCards.Card("Recent events", BOOK);
        card.note("click to show", 0xFFA3ACB9);
        for (int i = 0; i < history.size(); i++) {
            Event event = history.get(i);
            // A copy of i is needed because the click lambda can capture only an effectively final
            // variable.
            int index = i;
            boolean chosen = i == Math.clamp(selected, 0, history.size() - 1);
            List<Component> detail = new ArrayList<>();
            detail.add(EventsCards.title("Bingo event #" + event.key(), ChatFormatting.GOLD));
            detail.add(EventsCards.pair("Points", PvKit.full(event.points()), ChatFormatting.GOLD));
            detail.add(EventsCards.pair(
                    "Goals done", event.goals().size() + " / 25", ChatFormatting.GREEN));
            // The tooltip lists at most 8 goals. For example, 11 goals show 8 lines and then "+3
            // more".
            int shown = Math.min(event.goals().size(), 8);
            for (int j = 0; j < shown; j++) {
                detail.add(Component.literal(" ✔ " + EventsCards.pretty(event.goals().get(j)))
                        .withStyle(ChatFormatting.DARK_GREEN));
            }
            if (event.goals().size() > shown) {
                detail.add(EventsCards.hint(" +" + (event.goals().size() - shown) + " more"));
            }
            detail.add(EventsCards.hint("Shown as goals / 25 · points"));
            detail.add(EventsCards.hint("Click to show its goals"));
            // Events with 25 or more goals get the check icon; the chosen row gets a marker and
            // the accent colour.
            card.add(new EventsCards.Row(
                    event.goals().size() >= 25 ? CHECK : POINTS,
                    (chosen ? "▸ " : "") + "Event #" + event.key(),
                    chosen ? SkyMeUi.ACCENT : 0xFFE6EAF0,
                    event.goals().size() + "/25 · " + PvKit.full(event.points()),
                    0xFFFFC857,
                    detail,
                    () -> {
                        // A click changes only the selection, which render's stage check does not
                        // track, so the cards are rebuilt right here.
                        selected = index;
                        build();
                    },
                    0));
        }
        return card;
    }

    private static long number(@Nullable JsonElement element) {
        try {
            // Null, non-primitive and non-numeric values give 0, because getAsDouble throws on a
            // non-numeric string and the catch absorbs it. Math.round rounds half up: 2.5 gives 3
            // and -2.5 gives -2.
            return element != null && element.isJsonPrimitive() ? Math.round(element.getAsDouble()) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static Supplier<ItemStack> constant(Item item) {
        // The stack is created once, and every get() returns that same instance.
        ItemStack stack = new ItemStack(item);
        return () -> stack;
    }
}
