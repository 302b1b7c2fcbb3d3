package dev.altevo.skyme.features.capes;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Browses skinmc.net's cape library and imports a cape from it into SkyMe.
 *
 * Requests go out one at a time with a pause between them ({@link #PAUSE_MILLIS}).
 * When a library page stops parsing, the tab fails loudly ({@link LibraryException})
 * instead of showing wrong or empty results.
 */
public final class SkinMcLibrary {
    /** Tag format of SkinMC's cape tags. */
    public static final Pattern TAG = Pattern.compile("^[a-z0-9-]{1,32}$");
    /**
     * One cape card: its render URL carrying the numeric id, followed by its name as the
     * alt text. Depends on the card markup.
     */
    private static final Pattern CARD = Pattern.compile(
            "<img src=\"https://skinmc\\.net/api/v1/renders/capes/(\\d{1,10})/face/320(?:\\?v=\\d{1,12})?\" alt=\"([^\"<>]{0,120})\"");
    /** A pasted SkinMC link or a bare id. */
    private static final Pattern LINK = Pattern.compile(
            "^(?:https?://(?:www\\.)?skinmc\\.net/cape/(\\d{1,10})/?|https?://(?:www\\.)?skinmc\\.net/capes/(\\d{1,10})/download/?|(\\d{1,10}))$");

    private static final Pattern PAGE_LINK = Pattern.compile("[?&]page=(\\d{1,5})");
    private static final Pattern H1 = Pattern.compile("<h1[^>]*>(.*?)</h1>", Pattern.DOTALL);
    /** The creator's face render in the details view; the name rides in the alt text. */
    private static final Pattern CREATOR = Pattern.compile(
            "/api/v1/face/profile/[0-9a-fA-F-]{32,36}/100\" alt=\"([^\"<>]{0,40})\"");

    private static final int MAX_PAGE_BYTES = 4 * 1024 * 1024;
    private static final int MAX_THUMB_BYTES = 1024 * 1024;
    private static final long PAGE_CACHE_MILLIS = 10 * 60_000L;
    /** The pause between requests to skinmc.net (see the class comment). */
    private static final long PAUSE_MILLIS = 300L;

    /**
     * A single daemon thread runs every page, link and save task in order, and it does not keep
     * the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SkyMe SkinMC library");
        thread.setDaemon(true);
        return thread;
    });

    /** One cape card on a library page. */
    public record Card(long id, String name) {
        public String thumbKey() {
            return "thumb:" + id;
        }

        public String page() {
            return "https://skinmc.net/cape/" + id;
        }
    }

    /** One library page; {@code lastPage} is the highest page number linked from it. */
    public record Page(int number, @Nullable String tag, List<Card> cards, int lastPage) {
    }

    /**
     * Guarded by its own monitor. Once it holds more than 64 pages it is cleared wholesale rather
     * than evicting single entries.
     */
    private static final Map<String, CachedPage> PAGES = new LinkedHashMap<>();

    private record CachedPage(Page page, long at) {
    }

    /** A failure whose message is a translation key worth showing the player. */
    public static final class LibraryException extends Exception {
        private final String key;

        LibraryException(String key) {
            super(key);
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /**
     * One library page. {@code tag} narrows it to a SkinMC tag; {@code null} is the whole
     * library.
     */
    public static CompletableFuture<Page> page(int pageNumber, @Nullable String tag) {
        // A blank tag means the whole library. Lowercasing lets TAG, which allows only lowercase
        // letters, accept a typed "Red-Cape".
        String tagFilter = tag == null || tag.isBlank() ? null
                : tag.strip().toLowerCase(Locale.ROOT);
        int number = Math.max(1, pageNumber);
        return CompletableFuture.supplyAsync(() -> {
            try {
                return fetchPage(number, tagFilter);
            } catch (LibraryException e) {
                // Wrapped so callers of the future get the LibraryException as the cause.
                throw new CompletionException(e);
            }
        }, EXECUTOR);
    }

    /** One page of SkinMC search results on the cape tab. */
    public static CompletableFuture<Page> search(String query, int page) {
        // Validated for real (not asserted): the query is concatenated into a URL, and a
        // control character in it must never reach the request line.
        String search = query == null ? "" : query.strip();
        int number = Math.max(1, page);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Checked inside the task, so a bad query arrives as a failed future rather than
                // an exception from search. Queries are capped at 40 characters.
                if (search.isEmpty() || search.length() > 40 || search.chars().anyMatch(Character::isISOControl)) {
                    throw new LibraryException("skyme.capes.library.badSearch");
                }
                String url = "https://skinmc.net/s?search=" + URLEncoder.encode(search,
                        StandardCharsets.UTF_8) + "&tab=capes&page=" + number;
                // Search keys start with "s|", for example "s|wings|2", and page keys start with a
                // digit, such as "2|null", so the two never collide.
                return cachedPage("s|" + search + "|" + number, url, number, null, false);
            } catch (LibraryException e) {
                throw new CompletionException(e);
            }
        }, EXECUTOR);
    }

    /**
     * A pasted SkinMC link or bare id, or {@code null} when the text is neither. The id is
     * taken from the text itself, so no page fetch is needed.
     */
    @Nullable
    public static Long parseLink(@Nullable String link) {
        if (link == null) return null;
        Matcher match = LINK.matcher(link.strip());
        if (!match.matches()) return null;
        // Exactly one of the three alternatives captures the digits.
        String digits = match.group(1) != null ? match.group(1)
                : match.group(2) != null ? match.group(2) : match.group(3);
        try {
            long id = Long.parseLong(digits);
            // At most ten digits always fits a long. An all-zero id such as "0000" parses to 0 and
            // is rejected.
            return id > 0 ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A cape opened from a pasted link: the card to import plus the page's details. */
    public record Linked(Card card, Details details) {
    }

    /**
     * Resolve a pasted link's id to its cape page. A missing cape surfaces as
     * {@code notFound} rather than a download failure so the tab can say what is
     * actually wrong.
     */
    public static CompletableFuture<Linked> linked(long id) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                CapeHttp.Response response = politeGet("https://skinmc.net/cape/" + id, MAX_PAGE_BYTES);
                // A 404 is reported as notFound, apart from other failures.
                if (response.status() == 404) throw new LibraryException("skyme.capes.library.notFound");
                if (!response.ok()) throw new LibraryException("skyme.capes.library.down");
                Details details = parseDetails(response.text(), "Cape " + id);
                return new Linked(new Card(id, details.name()), details);
            } catch (IOException e) {
                throw new CompletionException(
                        new LibraryException("skyme.capes.library.down"));
            } catch (LibraryException e) {
                throw new CompletionException(e);
            }
        }, EXECUTOR);
    }

    private static Page fetchPage(int pageNumber, @Nullable String tag) throws LibraryException {
        if (tag != null && !TAG.matcher(tag).matches()) {
            // A malformed tag can't be a real SkinMC tag; don't send it along.
            throw new LibraryException("skyme.capes.library.badTag");
        }
        // The tag filter is sent as tags[0], with the brackets escaped.
        String url = "https://skinmc.net/capes/custom?"
                + (tag != null ? "tags%5B0%5D=" + tag + "&" : "")
                + "page=" + pageNumber;
        return cachedPage(pageNumber + "|" + tag, url, pageNumber, tag, true);
    }

    private static Page cachedPage(String key, String url, int pageNumber,
                                   @Nullable String tag, boolean expectCards) throws LibraryException {
        // The lock is released during the fetch, so cache readers never wait on the network. Two
        // callers with the same key may both fetch, and the last put wins.
        synchronized (PAGES) {
            CachedPage cached = PAGES.get(key);
            // Entries older than 600,000 ms (ten minutes) are fetched again. Stale ones stay in
            // the map until overwritten or cleared.
            if (cached != null && Util.getMillis() - cached.at() < PAGE_CACHE_MILLIS) return cached.page();
        }
        CapeHttp.Response response;
        try {
            response = politeGet(url, MAX_PAGE_BYTES);
        } catch (IOException e) {
            throw new LibraryException("skyme.capes.library.down");
        }
        if (!response.ok()) throw new LibraryException("skyme.capes.library.down");
        Page page = parsePage(response.text(), pageNumber, tag);
        // Only page 1 treats no cards as changed markup, since a page past the end can be empty.
        // Searches pass expectCards as false because no results is a valid answer.
        if (expectCards && page.cards().isEmpty() && pageNumber == 1) {
            // A library page without a single card means the markup moved; parse nothing
            // into the grid rather than show a plausible-looking empty library.
            throw new LibraryException("skyme.capes.library.changed");
        }
        synchronized (PAGES) {
            // The clear happens only once the map is over 64, so it holds up to 65 pages.
            if (PAGES.size() > 64) PAGES.clear();
            PAGES.put(key, new CachedPage(page, Util.getMillis()));
        }
        return page;
    }

    /** Parses the cards and the highest linked page number out of a library page. */
    public static Page parsePage(String html, int pageNumber, @Nullable String tag) {
        Map<Long, Card> cards = new LinkedHashMap<>();
        Matcher card = CARD.matcher(html);
        while (card.find()) {
            // CARD allows at most ten digits, so parseLong cannot overflow. A repeated id keeps
            // its first name and position.
            long id = Long.parseLong(card.group(1));
            cards.putIfAbsent(id, new Card(id, unescape(card.group(2)).strip()));
        }
        // lastPage never drops below the page being shown. PAGE_LINK's five-digit limit keeps
        // parseInt in range.
        int lastPage = pageNumber;
        Matcher pageLink = PAGE_LINK.matcher(html);
        while (pageLink.find()) {
            lastPage = Math.max(lastPage, Integer.parseInt(pageLink.group(1)));
        }
        return new Page(pageNumber, tag, List.copyOf(cards.values()), lastPage);
    }

    /** What the cape's own page says about it: its name and its creator. */
    public record Details(String name, String creator) {
    }

    /**
     * Name and creator come from the cape page's own markup (h1 and the creator's face
     * render). The creator is a display handle taken exactly as the page prints it.
     */
    public static Details parseDetails(String html, String fallbackName) {
        String name = fallbackName;
        Matcher title = H1.matcher(html);
        if (title.find()) {
            // Tags out, entities back: cape names are plain text.
            String text = unescape(title.group(1).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ")).strip();
            if (!text.isEmpty() && text.length() <= 120) name = text;
        }
        String creator = "";
        Matcher author = CREATOR.matcher(html);
        if (author.find()) creator = unescape(author.group(1)).strip();
        return new Details(name, creator);
    }

    /**
     * Import a cape from the library: the details fetch (name and creator both come from
     * the cape page) and the download run off-thread. The page fetch is best effort — the
     * cape imports under its card name even when the page fails, and the creator simply
     * stays empty.
     */
    public static CompletableFuture<CapeRef> save(Card card) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Details details = new Details(card.name(), "");
                try {
                    CapeHttp.Response page = politeGet(card.page(), MAX_PAGE_BYTES);
                    // A failed page keeps the card name and an empty creator.
                    if (page.ok()) details = parseDetails(page.text(), card.name());
                } catch (IOException ignored) {
                    // The download below still works; only the library metadata is thinner.
                }
                byte[] bytes = download(card.id());
                if (bytes == null) throw new LibraryException("skyme.capes.library.badFile");
                return CapeStore.saveLibrary(card.id(), details.name(), details.creator(), bytes);
            } catch (LibraryException e) {
                throw new CompletionException(e);
            } catch (IOException e) {
                throw new CompletionException(
                        new LibraryException("skyme.capes.library.down"));
            }
        }, EXECUTOR);
    }

    /** Raw download bytes, vetted as a Minecraft cape; {@code null} when they are not. */
    static byte @Nullable [] download(long id) throws IOException {
        if (id <= 0) return null;
        CapeHttp.Response response = politeGet(
                "https://skinmc.net/capes/" + id + "/download", 16000000);
        if (!response.ok() || !CapeImages.isPng(response.body())) return null;
        return CapeImages.readCapePng(response.body()) == null ? null : response.body();
    }

    /** The grid thumbnail: SkinMC's own 320px front-face render, cached on disk. */
    static CapeImages.@Nullable Animation thumbnail(long id) throws Exception {
        Path cached = CapeCatalog.cacheDir().resolve("thumbs").resolve(id + ".png");
        // A cached file over MAX_THUMB_BYTES, or one that is not PNG, is fetched again and
        // overwritten.
        byte[] data = Files.isRegularFile(cached) && Files.size(cached) <= MAX_THUMB_BYTES
                ? Files.readAllBytes(cached) : null;
        if (data == null || !CapeImages.isPng(data)) {
            CapeHttp.Response response = politeGet(
                    "https://skinmc.net/api/v1/renders/capes/" + id + "/face/320", MAX_THUMB_BYTES);
            if (!response.ok() || !CapeImages.isPng(response.body())) return null;
            data = response.body();
            CapeCatalog.writeCache(cached, data);
        }
        int[] size = CapeImages.pngSize(data);
        // Dimensions are read from the PNG header before the full decode. Anything over 1024 on
        // either side is refused.
        if (size[0] <= 0 || size[1] <= 0 || size[0] > 1024 || size[1] > 1024) return null;
        BufferedImage image = CapeImages.decode(data);
        return image == null ? null : new CapeImages.Animation(List.of(image), 1);
    }

    public static CapeTextures.@Nullable Loaded thumbnailTexture(Card card) {
        return CapeTextures.getImage(card.thumbKey(), () -> thumbnail(card.id()));
    }

    /** The single, paced way out to skinmc.net. */
    private static CapeHttp.Response politeGet(String url, int maxBytes) throws IOException {
        synchronized (SkinMcLibrary.class) {
            // lastRequest is only touched under the class lock, and the sleep holds that lock.
            // Callers on other threads, such as thumbnail loads, therefore queue behind it.
            // Request starts are spaced at least 300 ms apart, but the requests themselves run
            // outside the lock.
            long wait = lastRequest + PAUSE_MILLIS - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored, and callers treat the IOException as the
                    // site being down.
                    throw new IOException("interrupted");
                }
            }
            lastRequest = System.currentTimeMillis();
        }
        return CapeHttp.get(url, maxBytes);
    }

    private static long lastRequest;

    private static String unescape(String value) {
        // &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
        return value.replace("&quot;", "\"")
                .replace("&#039;", "'").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /** Drops all cached pages. */
    public static void clearCacheForTesting() {
        synchronized (PAGES) {
            PAGES.clear();
        }
    }
}
