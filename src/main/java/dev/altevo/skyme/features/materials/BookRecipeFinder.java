/*
 * Turns an empty recipe search for a leveled book into a guided lookup, using state shared across
 * static calls. onOpen records a matching search screen, and tick checks that same screen once
 * after a short delay. If the search is empty, onEmptySearch stores the book as the target, fills
 * the panel and, at a throttled rate, posts a clickable chat line. While a target is alive, each
 * tick rescans any enchanted book menu for the target's book or a next-page arrow, and highlight
 * paints those slots. Opening the target's recipe clears the target.
 */
package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Helps find a leveled enchanted book's recipe: when a {@code "<book> Recipes"} search comes up empty, the book is remembered as
 * the target, a panel and/or a chat line point to {@code /recipe Enchanted Book}, and in that menu the target's book (or the
 * next-page arrow) is highlighted.
 */
public final class BookRecipeFinder
{
    /**
     * The whole cleaned title must be a quoted query followed by " Recipes"; for example,
     * "\"Sharpness VI\" Recipes" yields the query Sharpness VI.
     */
    private static final Pattern SEARCH = Pattern.compile("^\"(?<query>.+)\" Recipes$");
    /** A leveled book ("… I" … "… X"). */
    private static final Pattern BOOK = Pattern.compile(".+ (I|II|III|IV|V|VI|VII|VIII|IX|X)$");
    /** How long after a search screen opens before its contents are checked. */
    private static final long CHECK_AFTER_MS = 400;
    /** A target expires after this long. */
    private static final long TARGET_MS = 3 * 60 * 1000;
    /** The chat line repeats at most this often. */
    private static final long CHAT_EVERY_MS = 3000;

    /**
     * Opaque ARGB colour used to outline slots holding the target book.
     */
    static final int GREEN = 0xFF5FD47A;
    /**
     * Opaque ARGB colour used to outline next-page arrows; the panel's third line uses the same
     * RGB without alpha.
     */
    static final int YELLOW = 0xFFF2C14E;

    /**
     * Registered by init. onOpen, tick and onEmptySearch set or clear its content.
     */
    static final ScreenPanel PANEL = new ScreenPanel("materials_book_hint", Component.translatable("skyme.materials.book.hud"),
            () -> MaterialsFeatures.config().bookRecipeFinder, ScreenPanel.Anchor.LEFT_TOP, () -> content("Sharpness VI"));

    /**
     * The search screen waiting for its one-time emptiness check. tick compares it by identity, so
     * any other screen never triggers the check.
     */
    private static @Nullable AbstractContainerScreen<?> checking;
    private static String checkingQuery = "";
    private static long openedAt;
    /**
     * The cleaned book name being looked for, or null. It is dropped once more than TARGET_MS has
     * passed since targetAt.
     */
    private static @Nullable String target;
    private static long targetAt;
    /**
     * Time of the last chat hint, used to keep hints at least CHAT_EVERY_MS apart.
     */
    private static long chatAt;
    /**
     * Container slot indexes recomputed on each tick and read by highlight. They are always
     * immutable lists and empty when there is nothing to show.
     */
    private static List<Integer> bookSlots = List.of();
    private static List<Integer> arrowSlots = List.of();

    /** Headless seam: chat lines are captured here when set, and sent for real otherwise. */
    public static @Nullable Consumer<Component> sinkForTesting;

    private BookRecipeFinder()
    {
    }

    /**
     * Must run for the panel to be known to the HUD.
     */
    static void init()
    {
        HudManager.register(PANEL);
    }

    /**
     * Either option keeps tick working. The panel and highlights additionally need
     * bookRecipeFinder, and the chat hint needs bookRecipeChat.
     */
    private static boolean enabled()
    {
        AuctionBazaarConfig.Materials config = MaterialsFeatures.config();
        return config.bookRecipeFinder || config.bookRecipeChat;
    }

    /** A search for a leveled book is remembered so it can be checked for emptiness shortly after opening. */
    static void onOpen(AbstractContainerScreen<?> screen)
    {
        // Reset on every open so that highlights and panel content from the previous screen do not
        // carry over.
        bookSlots = List.of();
        arrowSlots = List.of();
        PANEL.setContent(null);
        Matcher matcher = SEARCH.matcher(Material.clean(screen.getTitle().getString()));
        if (!matcher.matches())
        {
            return;
        }
        String query = matcher.group("query").trim();
        // The generic "Enchanted Book" search is skipped, as is any query not ending in a Roman
        // numeral I–X; for example, "Sharpness" is ignored.
        if (query.equalsIgnoreCase("Enchanted Book") || !BOOK.matcher(query).matches())
        {
            return;
        }
        checking = screen;
        checkingQuery = query;
        openedAt = System.currentTimeMillis();
    }

    /** Set the book to look for. */
    static void target(String bookName)
    {
        if (bookName.isBlank())
        {
            return;
        }
        target = Material.clean(bookName);
        targetAt = System.currentTimeMillis();
    }

    /**
     * Order per tick: pending emptiness check, then target expiry, then the slot rescan.
     */
    static void tick(AbstractContainerScreen<?> screen)
    {
        if (!enabled())
        {
            PANEL.setContent(null);
            bookSlots = List.of();
            arrowSlots = List.of();
            return;
        }
        long now = System.currentTimeMillis();
        // Waiting matters because isEmpty skips empty slots, so a screen judged before its items
        // arrive would count as empty. For example, a screen opened at t is first checked at a
        // tick at t+400.
        if (checking == screen && now - openedAt >= CHECK_AFTER_MS)
        {
            // Cleared before the check so that each opened search is judged at most once.
            checking = null;
            if (isEmpty(screen.getMenu()))
            {
                onEmptySearch(checkingQuery, now);
            }
        }
        if (target != null && now - targetAt > TARGET_MS)
        {
            target = null;
        }
        updateSlots(screen);
    }

    /**
     * Sets the target even when only the chat option is on. Only the panel update depends on
     * bookRecipeFinder.
     */
    private static void onEmptySearch(String query, long now)
    {
        target = query;
        targetAt = now;
        AuctionBazaarConfig.Materials config = MaterialsFeatures.config();
        if (config.bookRecipeFinder)
        {
            PANEL.setContent(content(query));
        }
        // Throttle example: with chatAt 10000 and now 12000, the gap of 2000 is below 3000, so no
        // chat line is sent, though the target and panel still update.
        if (config.bookRecipeChat && now - chatAt >= CHAT_EVERY_MS)
        {
            chatAt = now;
            send(SkyMe.prefix()
                    .append(Component.translatable("skyme.materials.book.chat", query).withStyle(ChatFormatting.YELLOW))
                    .append(" ")
                    .append(Component.translatable("skyme.materials.book.button").withStyle((UnaryOperator<Style>) style -> style
                            .withColor(ChatFormatting.GREEN).withBold(true)
                            .withClickEvent(CommandLinks.click("recipe Enchanted Book"))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal("/recipe Enchanted Book"))))));
        }
    }

    /** A search is empty when it shows nothing but barriers, signs and glass panes. */
    static boolean isEmpty(AbstractContainerMenu menu)
    {
        // The last 36 menu slots are treated as the player's inventory and left out, and at most
        // 54 container slots are checked. A 90-slot six-row chest therefore checks 54, and a menu
        // with no container slots counts as empty.
        int size = Math.min(54, Math.max(0, menu.slots.size() - 36));
        for (int i = 0; i < size; i++)
        {
            ItemStack stack = menu.getSlot(i).getItem();
            if (stack.isEmpty() || stack.is(Items.BARRIER))
            {
                continue;
            }
            // Matches the item's registry name by substring, so every sign or glass-pane variety
            // counts as filler.
            String id = stack.getItem().toString();
            if (!id.contains("sign") && !id.contains("glass_pane"))
            {
                return false;
            }
        }
        return true;
    }

    /** Re-read every tick: find the target's book, or else the next-page arrow, in an enchanted book menu. */
    private static void updateSlots(AbstractContainerScreen<?> screen)
    {
        // A local copy of the field; the field itself is cleared below when the recipe is found.
        String target = BookRecipeFinder.target;
        String searched = Material.clean(screen.getTitle().getString()).toLowerCase(Locale.ROOT);
        // Only screens whose title mentions "enchanted book" are scanned.
        if (target == null || !MaterialsFeatures.config().bookRecipeFinder || !searched.contains("enchanted book"))
        {
            bookSlots = List.of();
            arrowSlots = List.of();
            return;
        }
        AbstractContainerMenu menu = screen.getMenu();
        RecipeMenu.Recipe recipe = RecipeMenu.read(menu);
        // RecipeMenu.read's result is matched to the target ignoring case; once it matches,
        // highlighting ends for good.
        if (recipe != null && recipe.name().equalsIgnoreCase(target))
        {
            // The target's recipe is open: it has been found.
            BookRecipeFinder.target = null;
            bookSlots = List.of();
            arrowSlots = List.of();
            return;
        }
        int size = Math.min(54, Math.max(0, menu.slots.size() - 36));
        List<Integer> books = new ArrayList<>();
        List<Integer> arrows = new ArrayList<>();
        for (int i = 0; i < size; i++)
        {
            ItemStack stack = menu.getSlot(i).getItem();
            if (stack.isEmpty())
            {
                continue;
            }
            String name = RecipeMenu.bookName(stack);
            // A slot whose book name equals the target is taken as a book, and only otherwise is
            // it tested as a next-page arrow, so a slot is never both.
            if (name != null && name.equalsIgnoreCase(target))
            {
                books.add(i);
            }
            else if (stack.is(Items.ARROW) && Material.clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT).contains("next"))
            {
                arrows.add(i);
            }
        }
        bookSlots = List.copyOf(books);
        // The arrow is only highlighted while the book isn't on this page.
        arrowSlots = books.isEmpty() ? List.copyOf(arrows) : List.of();
    }

    /**
     * Book slots are outlined in GREEN and arrows in YELLOW. It returns early when both lists are
     * empty, which is the common case.
     */
    static void highlight(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen)
    {
        if (bookSlots.isEmpty() && arrowSlots.isEmpty())
        {
            return;
        }
        AbstractContainerMenu menu = screen.getMenu();
        for (int index : bookSlots)
        {
            MaterialsFeatures.highlight(graphics, slot(menu, index), GREEN);
        }
        for (int index : arrowSlots)
        {
            MaterialsFeatures.highlight(graphics, slot(menu, index), YELLOW);
        }
    }

    private static @Nullable Slot slot(AbstractContainerMenu menu, int index)
    {
        // Guards against an index past the menu's current slot count by passing null to the
        // highlighter instead.
        return index < menu.slots.size() ? menu.getSlot(index) : null;
    }

    /**
     * Builds the panel: one enchanted-book row whose tooltip says the click either sends or types
     * the command, depending on CommandLinks.direct. Three text lines follow, the second naming
     * the book in green.
     */
    static ListPanel.Content content(String bookName)
    {
        ItemStack icon = new ItemStack(Items.ENCHANTED_BOOK);
        List<Component> tooltip = List.of(Component.translatable(CommandLinks.direct() ? "skyme.materials.recipe.clickSends" : "skyme.materials.recipe.clickTypes",
                "/recipe Enchanted Book").withStyle(ChatFormatting.YELLOW));
        var row = new ListPanel.Row(icon, Component.translatable("skyme.materials.book.button").withStyle(ChatFormatting.GREEN),
                null, null, tooltip, Click.SHOW);
        return new ListPanel.Content(Component.translatable("skyme.materials.book.title"), null, List.of(row),
                List.of(Component.translatable("skyme.materials.book.line1"),
                        Component.translatable("skyme.materials.book.line2", Component.literal(bookName).withStyle(ChatFormatting.GREEN)),
                        Component.translatable("skyme.materials.book.line3").withStyle((UnaryOperator<Style>) style -> style.withColor(0xF2C14E))),
                List.of(), null, null);
    }

    /**
     * The single click kind carried by the panel row.
     */
    enum Click
    {
        SHOW
    }

    /** Open the enchanted book recipes (click on the panel), refreshing the target's timer. */
    static void onClick()
    {
        // Clicking restarts the target's three-minute window without setting a new target.
        if (target != null)
        {
            targetAt = System.currentTimeMillis();
        }
        CommandLinks.run("recipe Enchanted Book");
    }

    /**
     * When sinkForTesting is set it receives the line; otherwise the line goes to chat only while
     * a player exists.
     */
    private static void send(Component line)
    {
        if (sinkForTesting != null)
        {
            sinkForTesting.accept(line);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null)
        {
            minecraft.gui.hud.getChat().addClientSystemMessage(line);
        }
    }

    // ---- Headless seams -----------------------------------------------------------------

    public static @Nullable String targetForTesting()
    {
        return target;
    }

    public static List<List<Integer>> slotsForTesting()
    {
        // Returns book slots first, then arrow slots.
        return List.of(bookSlots, arrowSlots);
    }

    /** Run the delayed emptiness check right away. */
    public static void checkNowForTesting(AbstractContainerScreen<?> screen)
    {
        // Setting openedAt to 0 makes now - openedAt exceed CHECK_AFTER_MS, so the check runs if
        // this screen is the one pending.
        openedAt = 0;
        tick(screen);
    }

    public static void resetForTesting()
    {
        // Clears the target, the pending check, the chat throttle and the highlight lists.
        target = null;
        checking = null;
        chatAt = 0;
        bookSlots = List.of();
        arrowSlots = List.of();
    }
}
