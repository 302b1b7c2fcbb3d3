package dev.altevo.skyme.features.fonts;

import dev.altevo.skyme.SkyMe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.Nullable;

/**
 * Scarica font da Google Fonts, dafont, Fontshare o da un link diretto.
 * <p>
 * Si parla solo con gli host di {@link #HOSTS}, in HTTPS, e ogni redirect viene
 * ricontrollato contro la stessa lista. Ogni risposta e ogni file estratto hanno un
 * tetto, controllato sul Content-Length e di nuovo mentre si legge. I byte da
 * installare passano da {@link FontFileInfo} e {@link SkyMeFonts#canLoad}.
 * Tutta la rete avviene su un thread proprio.
 */
public final class FontDownloader {

    /** Le sole destinazioni a cui SkyMe parla. */
    static final Set<String> HOSTS = Set.of(
        "fonts.google.com", "fonts.googleapis.com", "fonts.gstatic.com",
        "www.dafont.com", "dafont.com", "dl.dafont.com",
        "api.fontshare.com", "www.fontshare.com", "fontshare.com",
        "github.com", "raw.githubusercontent.com",
        "objects.githubusercontent.com", "release-assets.githubusercontent.com",
        "codeload.github.com"
    );

    /** Pagine HTML e CSS scaricate. */
    private static final int MAX_PAGE = 2 << 20;
    /** Zip scaricato o file singolo da internet: niente font ragionevole pesa di più. */
    private static final int MAX_ZIP = 40 << 20;
    /** Tetto sulla somma dei byte estratti da un solo zip, anche di quelli scartati. */
    private static final int MAX_ZIP_TOTAL = 64 << 20;
    /** Sanità sul numero di entry aperte per un solo pack. */
    private static final int MAX_ZIP_ENTRIES = 2000;
    /** Tetto sul testo di una licenza. */
    private static final int MAX_TEXT = 256 << 10;
    /**
     * Five redirects are followed, so a download makes at most six requests.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final long DEADLINE_SECONDS = 60;

    /** Tutta la tabella ASCII stampabile, per le miniature. */
    static final String PREVIEW_CHARS = buildPreviewChars();

    private static String buildPreviewChars() {
        var sb = new StringBuilder();
        // From 0x20 (space) to 0x7E: 95 characters.
        for (char c = 0x20; c < 0x7F; c++) sb.append(c);
        return sb.toString();
    }

    private FontDownloader() {}

    /** Da dove è arrivata una famiglia. */
    public enum Source {
        GOOGLE,
        DAFONT,
        FONTSHARE,
        /** Link diretto a un .ttf/.otf/.zip: la licenza è di chi ha fatto il font. */
        DIRECT
    }

    /**
     * @param sourceName  nome leggibile della fonte
     * @param licence     licenza o riga descrittiva
     * @param restricted  licenza non dichiarata libera: chi installa si prende la
     *                    responsabilità dell'uso del font
     * @param licenceText testo della licenza già scaricato dalla fonte, per le fonti
     *                    che lo mettono a disposizione prima dell'installazione
     */
    public record Family(
        String name,
        Source source,
        String sourceName,
        String licence,
        boolean restricted,
        List<RemoteFace> faces,
        @Nullable String licenceText
    ) {}

    /** Un singolo file installabile. {@code url} è acceso per i font di Google
     * (i byte arrivano e si esaminano dopo); {@code data} è precaricato per le
     * fonti che danno file interi. */
    public record RemoteFace(
        String style,
        int weight,
        boolean italic,
        @Nullable String url,
        /** URL dello stesso font ristretto a PREVIEW_CHARS, per le miniature. */
        @Nullable String previewUrl,
        byte @Nullable [] data
    ) {}

    /** Errore presentabile all'utente. La chiave è quella di traduzione. */
    public static final class FontDownloadException extends IOException {
        private final String key;
        private final Object[] args;

        public FontDownloadException(String key, Object... args) {
            super(key);
            this.key = key;
            this.args = args;
        }

        public String key() {
            return this.key;
        }

        public Object[] args() {
            return this.args;
        }
    }

    /**
     * value is a family name for GOOGLE, a slug for DAFONT and FONTSHARE, and a full https URL for
     * DIRECT.
     */
    record Target(Source source, String value) {}

    // ---- Ricerca ----------------------------------------------------------------

    /** Riconosce il link o il nome digitato e scarica la scheda della famiglia. */
    public static CompletableFuture<Family> lookup(String input) {
        // Checked exceptions are wrapped in CompletionException. An interrupt restores the flag
        // and is reported as a network error.
        return CompletableFuture.supplyAsync(() -> {
            try {
                var target = parse(input);

                return switch (target.source) {
                    case GOOGLE -> google(target.value);
                    case DAFONT -> dafont(target.value);
                    case FONTSHARE -> fontshare(target.value);
                    case DIRECT -> direct(target.value);
                };
            } catch (IOException err) {
                throw new CompletionException(err);
            } catch (InterruptedException err) {
                Thread.currentThread().interrupt();
                throw new CompletionException(new FontDownloadException("skyme.fonts.error.network"));
            }
        }, EXECUTOR);
    }

    /** I byte per la miniatura: quelli già a portata se la face viene da uno zip,
     * altrimenti il font ristretto a PREVIEW_CHARS (o, in mancanza, il file intero). */
    public static CompletableFuture<byte[]> preview(RemoteFace face) {
        // Faces with preloaded bytes need no request and complete immediately.
        if (face.data != null) return CompletableFuture.completedFuture(face.data);

        return CompletableFuture.supplyAsync(() -> {
            try {
                // The preview URL is preferred, with the full file as a fallback. If both are
                // null, get() fails with badLink. Each file is capped at 16 MiB.
                byte[] bytes = get(face.previewUrl != null ? face.previewUrl : face.url, 16 << 20);
                if (FontFileInfo.parse(bytes) == null) throw new FontDownloadException("skyme.fonts.error.notFont");
                return bytes;
            } catch (IOException err) {
                throw new CompletionException(err);
            } catch (InterruptedException err) {
                Thread.currentThread().interrupt();
                throw new CompletionException(new FontDownloadException("skyme.fonts.error.network"));
            }
        }, EXECUTOR);
    }

    /** Scarica, esamina e installa una singola face. */
    public static CompletableFuture<String> install(Family family, RemoteFace face) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                byte[] bytes = face.data != null ? face.data : get(face.url, 16 << 20);

                // The bytes are checked as a font first and only then loaded, so a non-font file
                // gets notFont rather than unreadable.
                if (FontFileInfo.parse(bytes) == null) throw new FontDownloadException("skyme.fonts.error.notFont");
                if (!SkyMeFonts.canLoad(bytes)) throw new FontDownloadException("skyme.fonts.error.unreadable");

                var id = FontLibrary.install(
                    bytes, family.name, face.style, face.weight, face.italic,
                    family.sourceName, family.licence
                );
                // This runs after the font is already installed. saveLicence logs its own failures
                // and never fails the install.
                saveLicence(family);

                return id;
            } catch (IOException err) {
                // Only unexpected I/O errors are logged. Our own keys pass through unchanged, and
                // anything else becomes the save error.
                if (!(err instanceof FontDownloadException)) {
                    SkyMe.LOGGER.warn("[SkyMe] Couldn't save the font {} {}", family.name, face.style, err);
                }

                throw new CompletionException(err instanceof FontDownloadException ? err : new FontDownloadException("skyme.fonts.error.save"));
            } catch (InterruptedException err) {
                Thread.currentThread().interrupt();
                throw new CompletionException(new FontDownloadException("skyme.fonts.error.network"));
            }
        }, EXECUTOR);
    }

    /** Un errore di rete vero (HttpTimeoutException, ConnectException) non deve
     * arrivare al giocatore in inglese crudo: solo le nostre chiavi passano,
     * il resto viene registrato e diventa l'errore generico. */
    public static FontDownloadException unwrap(Throwable err) {
        var cause = err;

        // Unwraps any depth of nested CompletionException or ExecutionException, stopping at one
        // with no cause.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }

        if (cause instanceof FontDownloadException known) return known;

        SkyMe.LOGGER.warn("[SkyMe] Font download failed", cause);
        return new FontDownloadException("skyme.fonts.error.network");
    }

    // ---- Riconoscimento del link ------------------------------------------------

    /** Nome di famiglia digitato a mano. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9 \\-]{0,59}");

    /** Un link sbagliato non deve fare neanche una richiesta: si rifiuta qui. */
    static Target parse(String input) throws FontDownloadException {
        // null is treated as empty input.
        var text = input == null ? "" : input.trim();
        if (text.isEmpty()) throw new FontDownloadException("skyme.fonts.error.empty");

        // Senza "/" né "." è un nome di famiglia di Google Fonts.
        if (!text.contains("/") && !text.contains(".")) {
            if (!NAME.matcher(text).matches()) throw new FontDownloadException("skyme.fonts.error.badName");
            return new Target(Source.GOOGLE, text);
        }

        // Without a scheme the text is read as a host and path, so "dafont.com/x.font" works the
        // same as the full link.
        if (!text.contains("://")) text = "https://" + text;

        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException err) {
            throw new FontDownloadException("skyme.fonts.error.badLink");
        }

        var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        var host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // The && binds tighter than ||, so this rejects a scheme other than http or https, a host
        // outside HOSTS, or any user info.
        if (!scheme.equals("https") && !scheme.equals("http") || !HOSTS.contains(host) || uri.getRawUserInfo() != null) {
            throw new FontDownloadException("skyme.fonts.error.site");
        }

        var path = uri.getPath() == null ? "" : uri.getPath();
        var query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        var lowerPath = path.toLowerCase(Locale.ROOT);

        // Un link diretto a un file vale sugli host ammessi, tranne dafont e le pagine di Google Fonts.
        if (lowerPath.endsWith(".ttf") || lowerPath.endsWith(".otf") || lowerPath.endsWith(".zip")) {
            // Direct files are refused on dafont hosts and on the Google page and CSS hosts.
            // fonts.gstatic.com and the GitHub hosts are accepted.
            if (host.contains("dafont") || host.equals("fonts.google.com") || host.equals("fonts.googleapis.com")) {
                throw new FontDownloadException("skyme.fonts.error.badLink");
            }

            // The URL is rebuilt from host, raw path and query only. Port, user info and fragment
            // are dropped, and http becomes https.
            return new Target(Source.DIRECT, "https://" + host + uri.getRawPath() + (query.isEmpty() ? "" : "?" + query));
        }

        return switch (host) {
            case "fonts.google.com" -> {
                // Il nome sta nella specimen (/specimen/Open+Sans), altrimenti nella query
                var specimen = java.util.regex.Pattern.compile("^/specimen/([^/?#]+)").matcher(path);
                if (specimen.find()) {
                    yield googleTarget(specimen.group(1));
                }

                yield googleTarget(firstFamily(param(query, "selection.family"), param(query, "query"), param(query, "family")));
            }
            case "fonts.googleapis.com" -> googleTarget(firstFamily(param(query, "family")));
            case "www.dafont.com", "dafont.com" -> {
                var match = java.util.regex.Pattern.compile("^/([a-z0-9\\-_]+)\\.font$").matcher(lowerPath);
                if (!match.find()) throw new FontDownloadException("skyme.fonts.error.dafontPage");

                yield new Target(Source.DAFONT, match.group(1));
            }
            case "dl.dafont.com" -> {
                var zipName = param(query, "f");
                // Stesso controllo con cui dafont() accetta lo slug.
                if (zipName == null || !SLUG.matcher(zipName).matches()) {
                    throw new FontDownloadException("skyme.fonts.error.dafontPage");
                }

                // The f parameter uses underscores where the page slug uses hyphens, for example
                // "open_sans" becomes "open-sans".
                yield new Target(Source.DAFONT, zipName.replace('_', '-'));
            }
            case "www.fontshare.com", "fontshare.com", "api.fontshare.com" -> {
                // find() is not anchored at the start, so both /fonts/satoshi and
                // /v2/fonts/download/satoshi match. The trailing slash is optional.
                var match = java.util.regex.Pattern.compile("/fonts/(?:download/)?([a-z0-9\\-]+)/?$").matcher(lowerPath);
                if (!match.find()) throw new FontDownloadException("skyme.fonts.error.fontsharePage");

                yield new Target(Source.FONTSHARE, match.group(1));
            }
            // Allowed hosts that are not font sources, such as github.com without a .ttf, .otf or
            // .zip path, end up here.
            default -> throw new FontDownloadException("skyme.fonts.error.badLink");
        };
    }

    private static Target googleTarget(@Nullable String family) throws FontDownloadException {
        if (family == null) throw new FontDownloadException("skyme.fonts.error.badLink");

        // Specimen paths use '+' for spaces, for example "Open+Sans" becomes "Open Sans".
        var clean = family.replace('+', ' ').trim();
        if (!NAME.matcher(clean).matches()) throw new FontDownloadException("skyme.fonts.error.badName");

        return new Target(Source.GOOGLE, clean);
    }

    /** Un link di Google Fonts può nominare più famiglie: si prende la prima. */
    private static @Nullable String firstFamily(@Nullable String... candidates) {
        for (var candidate : candidates) {
            if (candidate == null || candidate.isBlank()) continue;

            // For example, "Roboto:wght@400|Lato" gives "Roboto"; only the first family is looked
            // up.
            var first = candidate.split("[|:&]")[0];
            if (!first.isBlank()) return first;
        }

        return null;
    }

    /**
     * Pairs with no '=' or an empty key are skipped, and the first matching key wins. A malformed
     * percent escape ends the whole lookup with null rather than moving to the next pair.
     */
    private static @Nullable String param(String query, String key) {
        for (var pair : query.split("&")) {
            var eq = pair.indexOf('=');
            if (eq <= 0) continue;

            try {
                var k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                if (!k.equals(key)) continue;

                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException err) {
                return null;
            }
        }

        return null;
    }

    // ---- Google Fonts -----------------------------------------------------------

    /** Variante usata per il download: tutti i pesi da 100 a 900 in dritto e in corsivo. */
    private static final String GOOGLE_VARIANTS = buildGoogleVariants();

    private static String buildGoogleVariants() {
        var sb = new StringBuilder();

        // Gives "100,100italic,200,200italic,...,900,900italic": 18 variants.
        for (int weight = 100; weight <= 900; weight += 100) {
            if (!sb.isEmpty()) sb.append(',');
            sb.append(weight).append(',').append(weight).append("italic");
        }

        return sb.toString();
    }

    /**
     * The possessive {0,4000}+ keeps the matcher from backtracking. A block longer than 4000
     * characters does not match and is skipped.
     */
    private static final java.util.regex.Pattern FONT_FACE =
        java.util.regex.Pattern.compile("@font-face\\s*\\{([^}]{0,4000}+)}");
    private static final java.util.regex.Pattern CSS_FAMILY =
        java.util.regex.Pattern.compile("font-family:\\s*'([^']{1,80})'");
    private static final java.util.regex.Pattern CSS_STYLE =
        java.util.regex.Pattern.compile("font-style:\\s*(normal|italic)");
    private static final java.util.regex.Pattern CSS_WEIGHT =
        java.util.regex.Pattern.compile("font-weight:\\s*(\\d{3})");
    /**
     * Only https URLs on fonts.gstatic.com are captured, so every face URL starts on an allowed
     * host.
     */
    private static final java.util.regex.Pattern CSS_URL =
        java.util.regex.Pattern.compile("src:\\s*url\\((https://fonts\\.gstatic\\.com/[^)\\s]{1,300})\\)");

    /** Le face e gli URL dei file arrivano dal CSS di fonts.googleapis.com. */
    private static Family google(String family) throws IOException, InterruptedException {
        // URLEncoder writes spaces as '+', replaced here with %20. For example "Open Sans" gives
        // family=Open%20Sans:100,100italic,...,900italic.
        var cssUrl = "https://fonts.googleapis.com/css?family="
            + URLEncoder.encode(family, StandardCharsets.UTF_8).replace("+", "%20")
            + ":" + GOOGLE_VARIANTS;

        String css;
        try {
            css = text(get(cssUrl, MAX_PAGE));
        } catch (FontDownloadException err) {
            if (err.key().equals("skyme.fonts.error.http")) {
                throw new FontDownloadException("skyme.fonts.error.googleMissing", family);
            }

            throw err;
        }

        // Lo stesso CSS ristretto a PREVIEW_CHARS dà gli URL delle miniature.
        var previewByVariant = new java.util.LinkedHashMap<String, String[]>();
        try {
            var shortCss = text(get(cssUrl + "&text="
                + URLEncoder.encode(PREVIEW_CHARS, StandardCharsets.UTF_8).replace("+", "%20"), MAX_PAGE));
            for (var p : cssFaces(shortCss)) {
                // The key is weight plus style, for example "400italic". Matching it to the full
                // CSS gives each face its preview URL.
                previewByVariant.put(p[1] + p[2], p);
            }
        } catch (IOException ignored) {
            // Le miniature sono facoltative.
        }

        var faces = new ArrayList<RemoteFace>();
        var officialName = family;
        var seen = new java.util.LinkedHashMap<String, Boolean>();

        for (var f : cssFaces(css)) {
            var key = f[1] + f[2];
            // Only the first block for each weight and style is kept; later blocks with the same
            // key are ignored.
            if (seen.put(key, true) != null) continue;

            // The name reported is the family of the last kept face, not the text the user typed.
            officialName = f[0];
            var weight = Integer.parseInt(f[1]);
            var italic = f[2].equals("italic");
            var prev = previewByVariant.get(key);

            faces.add(new RemoteFace(
                FontFileInfo.styleFor(weight, italic), weight, italic, f[3],
                prev == null ? null : prev[3],
                null
            ));
        }

        // An empty face list is reported as a missing family, like an HTTP error on the CSS.
        if (faces.isEmpty()) throw new FontDownloadException("skyme.fonts.error.googleMissing", family);

        return new Family(FontFileInfo.clean(officialName), Source.GOOGLE, "Google Fonts",
            "SIL Open Font License / Apache 2.0", false, faces, null);
    }

    /** [famiglia, peso, style, url] per ogni face della pagina. */
    private static java.util.List<String[]> cssFaces(String css) {
        var result = new ArrayList<String[]>();

        var faceMatcher = FONT_FACE.matcher(css);
        while (faceMatcher.find()) {
            var block = faceMatcher.group(1);

            var family = CSS_FAMILY.matcher(block);
            var style = CSS_STYLE.matcher(block);
            var weight = CSS_WEIGHT.matcher(block);
            var url = CSS_URL.matcher(block);

            // A block missing any of the four fields is skipped silently.
            if (!family.find() || !style.find() || !weight.find() || !url.find()) continue;

            result.add(new String[] { family.group(1), weight.group(1), style.group(1), url.group(1) });
        }

        return result;
    }

    /** Il testo della licenza, dal primo .txt del manifest di download di Google Fonts;
     * null se non si trova. */
    private static @Nullable String googleLicence(String family) {
        try {
            var raw = text(get("https://fonts.google.com/download/list?family="
                + URLEncoder.encode(family, StandardCharsets.UTF_8).replace("+", "%20"), MAX_PAGE));

            // Anything before the first brace is dropped so that parsing starts at the JSON
            // object.
            var brace = raw.indexOf('{');
            if (brace < 0) return null;

            for (var entry : com.google.gson.JsonParser.parseString(raw.substring(brace))
                .getAsJsonObject().getAsJsonObject("manifest").getAsJsonArray("files")) {

                var file = entry.getAsJsonObject();
                if (!file.get("filename").getAsString().endsWith(".txt") || !file.has("contents")) continue;

                var licence = file.get("contents").getAsString();

                // The cut is in characters, not bytes.
                return licence.length() > MAX_TEXT ? licence.substring(0, MAX_TEXT) : licence;
            }
        } catch (IOException | RuntimeException ignored) {
            // Senza testo della licenza il font si installa lo stesso.
        } catch (InterruptedException err) {
            Thread.currentThread().interrupt();
        }

        return null;
    }

    private static void saveLicence(Family family) {
        try {
            // Text already fetched with the family is preferred. Only Google needs a second
            // request, made at install time.
            var text = family.licenceText != null
                ? family.licenceText
                : family.source == Source.GOOGLE ? googleLicence(family.name) : null;

            if (text != null && !text.isBlank()) FontLibrary.saveLicence(family.name, text);
        } catch (IOException err) {
            SkyMe.LOGGER.warn("[SkyMe] Couldn't save the licence of {}", family.name, err);
        }
    }

    // ---- dafont -----------------------------------------------------------------

    /** Slug di una pagina dafont. */
    private static final java.util.regex.Pattern SLUG =
        java.util.regex.Pattern.compile("[a-z0-9][a-z0-9_\\-]{0,79}");

    private static final java.util.regex.Pattern DAFONT_NAME =
        java.util.regex.Pattern.compile("<div class=\"lv1left dfbg\"><strong>([^<]{1,80})</strong>");
    private static final java.util.regex.Pattern DAFONT_LICENCE =
        java.util.regex.Pattern.compile("faq\\.php#copyright\">([^<]{1,80})</a>");
    private static final java.util.regex.Pattern DAFONT_DOWNLOAD =
        java.util.regex.Pattern.compile("dl\\.dafont\\.com/dl/\\?f=([a-z0-9_]{1,80})");

    private static Family dafont(String slug) throws IOException, InterruptedException {
        if (!SLUG.matcher(slug).matches()) throw new FontDownloadException("skyme.fonts.error.dafontPage");

        String page;
        try {
            page = text(get("https://www.dafont.com/" + slug + ".font", MAX_PAGE));
        } catch (FontDownloadException err) {
            if (err.key().equals("skyme.fonts.error.http")) {
                throw new FontDownloadException("skyme.fonts.error.dafontMissing", slug);
            }

            throw err;
        }

        var nameMatcher = DAFONT_NAME.matcher(page);
        var licenceMatcher = DAFONT_LICENCE.matcher(page);
        var downloadMatcher = DAFONT_DOWNLOAD.matcher(page);

        // Only the download link is required. Name and licence have fallbacks.
        if (!downloadMatcher.find()) throw new FontDownloadException("skyme.fonts.error.dafontMissing", slug);

        var licence = licenceMatcher.find() ? html(licenceMatcher.group(1)) : "Unknown";
        // Solo "100% free" e "public domain" contano come licenze senza restrizioni
        var lower = licence.toLowerCase(Locale.ROOT);
        // Anything else is restricted, the "Unknown" fallback included.
        var restricted = !lower.contains("100% free") && !lower.contains("public domain");

        // The archive comes from the f parameter found on the page, not from the slug.
        var zip = zip(get("https://dl.dafont.com/dl/?f=" + downloadMatcher.group(1), MAX_ZIP));
        if (zip.faces.isEmpty()) throw new FontDownloadException("skyme.fonts.error.noFonts");

        var name = nameMatcher.find() ? html(nameMatcher.group(1)) : zip.family;
        return new Family(FontFileInfo.clean(name), Source.DAFONT, "dafont", "dafont: " + licence, restricted, zip.faces, zip.licence);
    }

    // ---- Fontshare --------------------------------------------------------------

    private static Family fontshare(String slug) throws IOException, InterruptedException {
        Zip zip;
        try {
            zip = zip(get("https://api.fontshare.com/v2/fonts/download/" + slug, MAX_ZIP));
        } catch (FontDownloadException err) {
            // A body that is not a zip is reported as a missing family as well.
            if (err.key().equals("skyme.fonts.error.http") || err.key().equals("skyme.fonts.error.notZip")) {
                throw new FontDownloadException("skyme.fonts.error.fontshareMissing", slug);
            }

            throw err;
        }

        if (zip.faces.isEmpty()) throw new FontDownloadException("skyme.fonts.error.noFonts");
        return new Family(FontFileInfo.clean(zip.family), Source.FONTSHARE, "Fontshare", "Fontshare Free Font License (personal and commercial use)", false, zip.faces, zip.licence);
    }

    // ---- Link diretto -----------------------------------------------------------

    private static Family direct(String url) throws IOException, InterruptedException {
        var bytes = get(url, MAX_ZIP);

        // Solo fonts.gstatic.com ha una licenza nota; per gli altri host si mostra un segnaposto.
        var fromGoogle = "fonts.gstatic.com".equals(URI.create(url).getHost());
        var licence = fromGoogle ? "SIL Open Font License / Apache 2.0" : "Unknown: check the font's own licence";
        var source = fromGoogle ? "Google Fonts" : URI.create(url).getHost();

        // This is only a hint. zip() checks the signature again and rejects anything else as
        // notZip.
        if (bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K') {
            var zip = zip(bytes);
            if (zip.faces.isEmpty()) throw new FontDownloadException("skyme.fonts.error.noFonts");
            return new Family(FontFileInfo.clean(zip.family), Source.DIRECT, source, licence, !fromGoogle, zip.faces, zip.licence);
        }

        var info = FontFileInfo.parse(bytes);
        if (info == null) throw new FontDownloadException("skyme.fonts.error.notFont");

        var face = new RemoteFace(info.styleName(), info.weight(), info.italic(), null, null, bytes);
        return new Family(info.family(), Source.DIRECT, source, licence, !fromGoogle, java.util.List.of(face), null);
    }

    // ---- Zip --------------------------------------------------------------------

    record Zip(String family, java.util.List<RemoteFace> faces, @Nullable String licence) {}

    /**
     * Tiene in memoria solo i font e il primo file di licenza dello zip; le altre entry
     * vengono lette e scartate, contando comunque i byte contro il tetto.
     */
    static Zip zip(byte[] bytes) throws IOException {
        if (bytes.length < 4 || bytes[0] != 'P' || bytes[1] != 'K') {
            throw new FontDownloadException("skyme.fonts.error.notZip");
        }

        var facesByKey = new LinkedHashMap<String, RemoteFace>();
        var trueTypeByKey = new LinkedHashMap<String, Boolean>();
        String family = null;
        String licence = null;
        long total = 0;
        int entries = 0;

        try (var zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;

            while ((entry = zip.getNextEntry()) != null) {
                // Directories and discarded entries count too. Past 2000 entries reading stops
                // quietly and the faces found so far are kept.
                if (++entries > MAX_ZIP_ENTRIES) break;
                if (entry.isDirectory()) continue;

                var name = entry.getName().replace('\\', '/');
                var base = name.substring(name.lastIndexOf('/') + 1);
                var lower = base.toLowerCase(Locale.ROOT);

                // Si saltano i file nascosti e __MACOSX/
                if (base.startsWith(".") || name.contains("__MACOSX")) continue;

                var isFont = lower.endsWith(".ttf") || lower.endsWith(".otf");
                // For example OFL.txt, LICENSE.txt or README.txt. Only the first match is kept;
                // later ones are drained.
                var isLicence = lower.endsWith(".txt") && (lower.contains("licen") || lower.contains("read") || lower.contains("ofl") || lower.contains("terms"));

                if (!isFont && !(isLicence && licence == null)) {
                    // drain() gets only what is left of the total budget and throws as soon as
                    // that is exceeded.
                    total += drain(zip, MAX_ZIP_TOTAL - total);
                    continue;
                }

                // Each font is capped at 16 MiB and the licence at MAX_TEXT. An entry over its cap
                // fails the whole zip with tooBig.
                var content = readCapped(zip, isFont ? (16 << 20) : MAX_TEXT);
                total += content.length;
                if (total > MAX_ZIP_TOTAL) throw new FontDownloadException("skyme.fonts.error.tooBig");

                if (!isFont) {
                    licence = new String(content, StandardCharsets.UTF_8);
                    continue;
                }

                var info = FontFileInfo.parse(content);
                // Entries that do not parse as fonts are dropped, but their bytes stay counted in
                // total.
                if (info == null) continue;
                // The family comes from the first font that parses.
                if (family == null) family = info.family();

                // Copie doppie per famiglia e stile: vince la prima, ma una face non OpenType
                // prende il posto di una OpenType.
                var key = info.family().toLowerCase(Locale.ROOT) + "|" + info.styleName().toLowerCase(Locale.ROOT);
                var trueType = !info.openType();
                // A duplicate family and style is skipped when the stored copy is TrueType or the
                // new one is OpenType. So Bold.otf then Bold.ttf keeps the .ttf, Bold.ttf then
                // Bold.otf also keeps the .ttf, and between two of the same kind the first wins.
                if (facesByKey.containsKey(key) && (trueTypeByKey.get(key) || !trueType)) continue;
                facesByKey.put(key, new RemoteFace(info.styleName(), info.weight(), info.italic(), null, null, content));
                trueTypeByKey.put(key, trueType);
            }
        } catch (FontDownloadException err) {
            throw err;
        } catch (IOException | RuntimeException err) {
            // Uno zip rotto è un link storto, non un "bug nel launcher"
            throw new FontDownloadException("skyme.fonts.error.notZip");
        }

        var faces = new ArrayList<RemoteFace>(facesByKey.values());
        // Upright faces come first, then italic, each group by ascending weight. The sort is
        // stable, so ties keep archive order.
        faces.sort((a, b) -> a.italic != b.italic ? Boolean.compare(a.italic, b.italic) : Integer.compare(a.weight, b.weight));

        // "Font" is used only when no font parsed. The list is then empty, and every caller turns
        // that into noFonts.
        return new Zip(family == null ? "Font" : family, faces, licence);
    }

    /** Legge e butta un'entry che non serve, col tetto anche su quella (zip-bomba). */
    private static long drain(InputStream in, long budget) throws IOException {
        var sink = new byte[16 << 10];
        long total = 0;
        int n;
        // A budget of zero makes the first byte read throw.
        while ((n = in.read(sink)) != -1) {
            total += n;
            if (total > budget) throw new FontDownloadException("skyme.fonts.error.tooBig");
        }

        return total;
    }

    private static byte[] readCapped(InputStream in, int limit) throws IOException {
        var out = new ByteArrayOutputStream();
        var buffer = new byte[16 << 10];
        int n;

        while ((n = in.read(buffer)) != -1) {
            // An entry of exactly limit bytes is accepted.
            if (out.size() + n > limit) throw new FontDownloadException("skyme.fonts.error.tooBig");
            out.write(buffer, 0, n);
        }

        return out.toByteArray();
    }

    // ---- Rete -------------------------------------------------------------------

    /** I redirect si seguono a mano in get(), per ricontrollare ogni destinazione. */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    // Tutta la rete sta qui, su due thread demoni.
    private static final java.util.concurrent.ExecutorService EXECUTOR =
        java.util.concurrent.Executors.newFixedThreadPool(2, runnable -> {
            var thread = new Thread(runnable, "SkyMe font download");
            thread.setDaemon(true);
            return thread;
        });

    /** Solo HTTPS, solo porta standard, solo gli host in lista, niente userinfo. */
    static boolean allowed(URI uri) {
        var host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);

        // Only https is accepted here, although parse() also takes http links. parse() and the
        // source methods rebuild every URL with https before it gets here.
        return "https".equalsIgnoreCase(uri.getScheme())
            && HOSTS.contains(host)
            && uri.getRawUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    static byte[] get(@Nullable String url, int limit) throws IOException, InterruptedException {
        if (url == null) throw new FontDownloadException("skyme.fonts.error.badLink");

        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException err) {
            throw new FontDownloadException("skyme.fonts.error.badLink");
        }

        // The allow check runs on every hop, the first included. A redirect target that leaves
        // HOSTS, drops to http or uses a non-443 port is refused before any request is sent. Hops
        // 0 to 5 allow five redirects; a sixth ends below.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            if (!allowed(uri)) throw new FontDownloadException("skyme.fonts.error.site");

            var request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "SkyMe/" + SkyMe.VERSION + " (font installer)")
                .GET()
                .build();

            // Il tetto si controlla sul Content-Length e di nuovo mentre arrivano i byte,
            // così un server che mente sulla misura o la omette resta bloccato comunque.
            var bytes = new ByteArrayOutputStream();
            // Every hop gets a fresh buffer and its own handler. Non-200 bodies are discarded, so
            // redirect bodies never reach the returned bytes.
            HttpResponse.BodyHandler<Void> body = status -> {
                if (status.statusCode() != 200) return HttpResponse.BodySubscribers.discarding();

                long advertised;
                try {
                    // A malformed Content-Length is treated as absent, so only the streaming check
                    // applies.
                    advertised = status.headers().firstValueAsLong("Content-Length").orElse(-1);
                } catch (NumberFormatException err) {
                    advertised = -1;
                }

                // The exception thrown inside the handler comes back out of get() as an
                // ExecutionException cause and is unwrapped below.
                if (advertised > limit) throw new UncheckedIOException(new FontDownloadException("skyme.fonts.error.tooBig"));

                return HttpResponse.BodySubscribers.ofByteArrayConsumer(chunk -> chunk.ifPresent(data -> {
                    // The cap is checked before each chunk is written, so a body of exactly limit
                    // bytes is accepted and one byte more is not.
                    if (bytes.size() + data.length > limit) {
                        throw new UncheckedIOException(new FontDownloadException("skyme.fonts.error.tooBig"));
                    }

                    bytes.write(data, 0, data.length);
                }));
            };

            // Tetto complessivo alla richiesta, corpo compreso.
            var sent = CLIENT.sendAsync(request, body);

            HttpResponse<Void> response;
            try {
                // DEADLINE_SECONDS bounds the whole exchange, body included. The 30 second request
                // timeout and the 10 second connect timeout apply on top of it.
                response = sent.get(DEADLINE_SECONDS, TimeUnit.SECONDS);
            } catch (java.util.concurrent.TimeoutException err) {
                // The exchange is cancelled on timeout and on interrupt, so it does not keep
                // running after get() gives up. The interrupt is rethrown so callers can restore
                // the flag.
                sent.cancel(true);
                throw new FontDownloadException("skyme.fonts.error.network");
            } catch (ExecutionException err) {
                // Il nostro FontDownloadException arriva avvolto nell'UncheckedIOException
                // del body handler: si cerca lungo la catena delle cause.
                var cause = err.getCause();
                // The walk stops at the first FontDownloadException, at the end of the chain, or
                // at a cause that points to itself, so a cyclic chain cannot loop forever.
                while (cause != null && !(cause instanceof FontDownloadException) && cause.getCause() != null
                    && cause.getCause() != cause) {
                    cause = cause.getCause();
                }

                if (cause instanceof FontDownloadException mine) throw mine;

                throw new FontDownloadException("skyme.fonts.error.network");
            } catch (InterruptedException err) {
                sent.cancel(true);
                throw err;
            }

            var status = response.statusCode();
            // Only these five codes are followed. Any other non-200 status, 304 included, becomes
            // an http error with the status as argument.
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                var location = response.headers().firstValue("Location")
                    .orElseThrow(() -> new FontDownloadException("skyme.fonts.error.network"));

                try {
                    // Gli spazi nel Location si codificano: URI li rifiuterebbe.
                    uri = uri.resolve(new URI(location.replace(" ", "%20")));
                } catch (URISyntaxException | IllegalArgumentException err) {
                    throw new FontDownloadException("skyme.fonts.error.network");
                }
                continue;
            }

            if (status != 200) throw new FontDownloadException("skyme.fonts.error.http", status);
            return bytes.toByteArray();
        }

        // Reached only when six responses in a row were all redirects.
        throw new FontDownloadException("skyme.fonts.error.network");
    }

    private static String text(byte[] bytes) {
        // Always decoded as UTF-8, whatever charset the server declares.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String html(String raw) {
        // Only these six entities are decoded; any other entity stays as written.
        return raw
            .replace("&amp;", "&")
            .replace("&#39;", "'")
            .replace("&quot;", "\"")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .trim();
    }
}
