package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Drop Ledger: a book whose first page gathers every cutscene you have ever run; after that
 * the book flips to the files with the most encounters. Each page holds a ledger page,
 * handwritten stats that blot themselves onto the paper, and five stamps that seal themselves
 * down as they are earned.
 */
public final class DropLedger extends Cutscene {

    public static final String ID = "ledger";

    /** One page spread: the title lines plus the entry it summarises. */
    public record Page(String title, String subtitle, Ledger.Entry entry) {}

    // Beats (seconds): book drops, opens, page one writes, stamps seal.
    static final float T_LAND = 0.70f;
    static final float T_OPEN = 0.95f;
    static final float T_OPEN1 = 1.75f;   // cover fully open by here
    static final float T_WRITE = 2.20f;   // page one's rows start writing
    static final float T_STAMP = 3.70f;
    static final float T_TURN = 6.60f;    // first turn, once page one has had its say
    static final float PAGE_TIME = 2.6f;  // every turn after that

    /** Bounds of the book model. */
    private static final float[] BOOK_LO = {-16f, -0.01f, -4.01f}, BOOK_HI = {16.01f, 19.01f, 18.01f};
    /** Open angle (degrees) of each book model frame. */
    private static final int[] ANGLES = { 0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 172 };
    private static final float SIZE = 430f, BOOK_X = 305f, BOOK_Y = 193f;
    private static final int MAX_PAGES = 5;

    private static final int BROWN = 0xA0601A;    // handwriting
    private static final int INK = 0x3A2A1A;      // dark ink
    private static final int FAINT = 0x9A8A6A;    // barely-there washes
    private static final int SOFT = 0x7A6A50;     // aged paper ink
    private static final int GOLD = 0xB8800A;     // best-result ink

    /** One stamp: sealed art, its name, and the hint shown before it is earned. */
    private record Stamp(String art, String name, String hint) {}

    private static final Stamp[] STAMPS = {
        new Stamp("stamp_first_thaw", "First Win", "a win"),
        new Stamp("stamp_hot_streak", "Hot Streak", "3 wins in a row"),
        new Stamp("stamp_tycoon", "Tycoon", "100m from wins"),
        new Stamp("stamp_dry_spell", "Dry Spell", "25 busts in a row"),
        new Stamp("stamp_jackpot", "Jackpot", "a 50m drop"),
        new Stamp("stamp_locked", "???", ""),
    };

    /**
     * Indices follow the order of STAMPS. Index 5 and any other index are never earned.
     */
    static boolean earned(int index, Ledger.Entry e) {
        return switch (index) {
            case 0 -> e.wins >= 1;
            case 1 -> e.longestWinRun >= 3;
            case 2 -> e.totalCoins >= 100_000_000;
            case 3 -> e.longestBustRun >= 25;
            case 4 -> e.bestCoins >= 50_000_000;
            default -> false;
        };
    }

    private final List<Page> pages;
    private final Props.Debris debris = new Props.Debris();

    public DropLedger(List<Page> pages) {
        super(Outcome.WIN);
        // List.copyOf makes an unmodifiable list and throws on null elements.
        this.pages = List.copyOf(pages);
    }

    /** The ledger as it stands this instant, every session you have played. */
    public static DropLedger open() {
        Map<String, Ledger.Entry> all = Ledger.all();
        Ledger.Entry total = new Ledger.Entry();
        List<Map.Entry<String, Ledger.Entry>> files = new ArrayList<>();
        for (var e : all.entrySet()) {
            Ledger.Entry v = e.getValue();
            total.seen += v.seen;
            total.wins += v.wins;
            total.busts += v.busts;
            total.totalCoins += v.totalCoins;
            // Longest runs take the maximum over files rather than a sum.
            total.longestBustRun = Math.max(total.longestBustRun, v.longestBustRun);
            total.longestWinRun = Math.max(total.longestWinRun, v.longestWinRun);
            // A strictly greater best is needed to replace the current one, so a tie keeps the
            // first file in iteration order.
            if (v.bestDrop != null && v.bestCoins > total.bestCoins) {
                total.bestCoins = v.bestCoins;
                total.bestDrop = v.bestDrop;
            }
            // Only files with anything recorded get a page of their own
            if (v.seen > 0 || v.wins + v.busts > 0) {
                files.add(e);
            }
        }
        // Sorts files by wins + busts + seen, most first, so a file with 40 recorded beats one
        // with 12. Files with equal totals keep their map iteration order.
        files.sort((a, b) -> (b.getValue().wins + b.getValue().busts + b.getValue().seen)
            - (a.getValue().wins + a.getValue().busts + a.getValue().seen));
        List<Page> pages = new ArrayList<>();
        pages.add(new Page("Every Cutscene", "every drop, every bust", total));
        for (var e : files) {
            // The total page counts toward MAX_PAGES, so at most four files get their own page
            // after it.
            if (pages.size() >= MAX_PAGES) break;
            pages.add(new Page(displayName(e.getKey()), "since you started counting", e.getValue()));
        }
        return new DropLedger(pages);
    }

    static String displayName(String key) {
        return switch (key) {
            case "nucleus" -> "Nucleus Wheel";
            case "rareDrop" -> "Rare Drops";
            case "diana" -> "Chopping Block";
            case "fishfest" -> "Fin";
            case "titanoboa" -> "Sharpshooter";
            case "tiki" -> "Tiki Totem";
            // Capitalises the key and splits camelCase, so "bigFish" becomes "Big Fish". An empty
            // key is returned as is, because charAt(0) would throw on it.
            default -> key.isEmpty() ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1).replaceAll("([a-z])([A-Z])", "$1 $2");
        };
    }

    public List<Page> pages() { return pages; }

    @Override public String id() { return ID; }
    @Override public String name() { return "Drop Ledger"; }
    /**
     * Covers the first page plus one PAGE_TIME per extra page. With 5 pages this is 8.8 + 4 × 2.6
     * = 19.2 s. The last page then starts at 14.9 s and stays up for 4.3 s.
     */
    @Override public float duration() { return 8.8f + (pages.size() - 1) * PAGE_TIME; }
    @Override public boolean noBust() { return true; }

    // ---------------- timeline, shared by update() and render() ----------------

    /** When page {@code i} begins: page one writes on the open spread, later pages flip in. */
    private static float pageStart(int i) { return i == 0 ? 0f : T_TURN + (i - 1) * PAGE_TIME + 0.5f; }

    /** When row {@code r} of a page starts being written. Later pages are quicker ink. */
    private static float rowAt(int page, int r) { return page == 0 ? T_WRITE + r * 0.24f : pageStart(page) + r * 0.10f; }

    /** When stamp {@code s} slams down. */
    private static float stampAt(int page, int s) { return page == 0 ? T_STAMP + s * 0.48f : pageStart(page) + 0.45f + s * 0.18f; }

    /** The page being read at a given moment. */
    private int pageAt(float time) {
        // Relies on pageStart increasing with i. The result is the last page whose start has
        // passed.
        int p = 0;
        for (int i = 1; i < pages.size(); i++) if (time >= pageStart(i)) p = i;
        return p;
    }

    private static float open(float time) { return Sharpshooter.easeInOut(prog(time, T_OPEN, T_OPEN1)); }

    /** The book: dropped onto the desk, then the cover swings back to lie flat. */
    private Props.Placement book(float time) {
        float drop = prog(time, 0f, T_LAND);
        // Bounce after landing: a damped wobble, exp(-7t)·cos(24t), scaled to 6 px below.
        float land = time > T_LAND ? (float) Math.exp(-(time - T_LAND) * 7f) * (float) Math.cos((time - T_LAND) * 24f) : 0f;
        float opened = open(time);
        // Slides the closed book left by 8 model units. That is about 8 × 430 / 32.01 ≈ 107 px,
        // and the shift falls to zero once the cover is fully open.
        float cx = BOOK_X - 8 * (SIZE / (BOOK_HI[0] - BOOK_LO[0])) * (1 - opened);
        return new Props.Placement(BOOK_LO, BOOK_HI, cx, lerp(470f, BOOK_Y, easeOut(drop)) + land * 6f,
                SIZE, ((float) Math.sin(time * 0.6f) * 0.05f + (1 - drop) * 0.5f) * (1 - opened),
                lerp(lerp(0.2f, 1.05f, easeOut(drop)), 1.5707964f, opened),
                (1 - easeOut(drop)) * 0.6f);
    }

    /** The right (recto) sheet, full-height, in screen coords. */
    private float[] rightPage(Props.Placement book) {
        // The recto spans model x 1..15 and z -1..17 at height 3. rect() normalises the corners,
        // so their order does not matter.
        return rect(book.project(1, 3, 17), book.project(15, 3, -1));
    }

    private static float[] rect(float[] a, float[] b) {
        // Returns {x, y, width, height}.
        return new float[]{ Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]) };
    }

    /** The left (verso) sheet, at the open angle: it rotates about the spine by 172 degrees. */
    private float[] leftPage(Props.Placement book) {
        // cos(172°) ≈ -0.990, so model x 15 lands near -14.86, mirrored across the spine. 172 is
        // also the last entry in ANGLES.
        float cx = (float) Math.cos(Math.toRadians(172));
        return rect(book.project(15 * cx, 3, 17), book.project(1 * cx, 3, -1));
    }

    // ---------------- simulation ----------------

    @Override
    public void update(float time, float dt) {
        // The particles setting is a percentage, turned here into a 0..1 amount.
        debris.setAmount(SuperAnimations.config().particles / 100f);
        debris.step(dt);
        cue(time, 0.05f, "whoosh", Sfx::whoosh);
        cue(time, T_LAND, "land", () -> {
            SceneSfx.bookLand();
            SuperAnimations.shake(0.2f);
            debris.burst(Props.DUST, BOOK_X, 283f, 18, 160, 4, 0, 0.8f, 18, 0xB8A890, 0.5f, false, 3f, 1.4f);
        });
        cue(time, T_OPEN, "open", SceneSfx::page);
        // These fire at 1.62, 1.72 and 1.82 s. The times must stay in step with flutter(), which
        // draws the same three sheets.
        for (int p = 0; p < 3; p++) cue(time, T_OPEN1 - 0.13f + p * 0.10f, "flutter" + p, SceneSfx::page);

        float[] right = rightPage(book(time));
        for (int i = 0; i < pages.size(); i++) {
            // Fires 0.5 s before the page starts, in step with turn().
            if (i > 0) cue(time, pageStart(i) - 0.5f, "turn" + i, SceneSfx::page);
            for (int r = 0; r < 6; r++) {
                // Later pages scratch only on rows 0, 2 and 4, because their rows are just 0.10 s
                // apart.
                if (i > 0 && r % 2 != 0) continue;
                cue(time, rowAt(i, r), "row" + i + "." + r, SceneSfx::scratch);
            }
            // STAMPS includes the locked slot, but earned() is false for index 5, so that slot
            // never gets a cue.
            for (int s = 0; s < STAMPS.length; s++) if (earned(s, pages.get(i).entry())) {
                float[] at = slot(right, s);
                final int pi = i, si = s;
                cue(time, stampAt(i, s), "stamp" + i + "." + s, () -> {
                    SceneSfx.stamp();
                    SuperAnimations.shake(pi == 0 ? 0.16f : 0.08f);
                    debris.burst(Props.DUST, at[0], at[1], pi == 0 ? 16 : 8, 120, 0, 0, 0.8f, 14, 0xC8B080, 0.6f, false, 3f, 1.6f);
                    // The Jackpot stamp (index 4) sparks red; every other stamp sparks gold.
                    debris.burst(Props.SPARK, at[0], at[1], 10, 150, 0, 0, 0.6f, 6,
                        si == 4 ? 0xD84A4A : 0xFFE08A, 1.0f, true, 2f, 0f);
                });
            }
        }
    }

    /** Centre of stamp slot {@code i} on the right page: three across, two down. */
    private static float[] slot(float[] p, int i) {
        float[] fx = {0.22f, 0.50f, 0.78f};
        // Slots 0-2 form the top row at 33% height and 3-5 the bottom row at 67%. Slot 4, for
        // example, sits at 50% across on the bottom row.
        return new float[]{ p[0] + p[2] * fx[i % 3], p[1] + p[3] * (i < 3 ? 0.33f : 0.67f) };
    }

    // ---------------- drawing ----------------

    @Override
    public void render(Canvas c, float time) {
        c.backdrop(1.05f * prog(time, 0f, 0.35f), 0x060302);
        c.glow(BOOK_X, BOOK_Y, 280f, 0x3A2010, 0.7f * prog(time, 0f, 0.35f));

        Props.Placement book = book(time);
        float open = open(time);
        int sprite = 0;
        for (int k = 0; k < ANGLES.length; k++)
            if (Math.abs(ANGLES[k] - 172f * open) < Math.abs(ANGLES[sprite] - 172f * open)) sprite = k;
        book.draw(c, Props.model("ledger/ledger_book_" + sprite));
        c.flushItems();

        // Page content appears only once the cover is fully open.
        if (open >= 0.999f) pages(c, time, book);

        debris.render(c);
    }

    private void pages(Canvas c, float time, Props.Placement book) {
        float[] R = rightPage(book), L = leftPage(book);
        int page = pageAt(time);
        Page here = pages.get(page);

        // the two sheets
        c.image(Props.tex("ledger/ledger_page"), 128, 160, 0, 0, 128, 160, L[0], L[1], L[2], L[3], 0xE8E8E8, 1, false);
        c.image(Props.tex("ledger/ledger_page"), 128, 160, 0, 0, 128, 160, R[0], R[1], R[2], R[3], 0xF2F2F2, 1, false);
        c.rect(L[0] + L[2] - 8, L[1], 8, L[3], 0x3C1E0A, 0.18f);                 // gutter shadow on the verso
        c.rect(R[0], R[1], 8, R[3], 0x3C1E0A, 0.22f);                            // spine shadow on the recto

        // how many stamps have slammed down on this page
        int done = 0;
        for (int s = 0; s < STAMPS.length; s++)
            if (earned(s, here.entry()) && time >= stampAt(page, s) + 0.02f) done++;

        left(c, time, L, page, here, done);
        right(c, time, R, page, here);
        quill(c, time, L, page);
        flutter(c, time, book, R);
        // During the half second before the next page starts, pageAt still returns this page, so
        // the turning sheet is drawn over it.
        if (page + 1 < pages.size()) turn(c, time, R, page + 1);
    }

    private void left(Canvas c, float time, float[] L, int page, Page here, int stampsDone) {
        float x = L[0] + 12, w = L[2] - 24, y = L[1];
        // Headings fade in once, between 1.9 and 2.1 s; on later pages they are already fully
        // shown.
        float head = prog(time, 1.9f, 2.1f);
        c.ink(here.title(), x, y + 20, 13, BROWN, Canvas.Align.LEFT, head, true);
        c.ink(here.subtitle(), x, y + 34, 8, SOFT, Canvas.Align.LEFT, head, false);
        c.rect(x, y + 42, w, 1.5f, 0xC9A060, head);

        var e = here.entry();
        String[][] rows = {
            {"Cutscenes seen", String.valueOf(e.seen)},
            {"Wins", String.valueOf(e.wins)},
            {"Busts", String.valueOf(e.busts)},
            {"Longest run of busts", String.valueOf(e.longestBustRun)},
            {"Best drop", e.bestDrop == null ? "—" : Drops.stripSymbols(e.bestDrop)},
            {"Coins from wins", e.totalCoins > 0 ? coins(e.totalCoins) : "0"},
        };
        for (int r = 0; r < rows.length; r++) {
            float at = rowAt(page, r);
            float blot = prog(time, at, at + (page == 0 ? 0.22f : 0.12f));
            if (blot <= 0) continue;
            String value = rows[r][1];
            // The label is fully written at blot 0.625. The value starts at blot 0.3 and is
            // complete at 0.8. For "12" at blot 0.5, one character shows.
            String label = rows[r][0].substring(0, (int) Math.ceil(rows[r][0].length() * Math.min(1f, blot * 1.6f)));
            value = value.substring(0, (int) Math.ceil(value.length() * clamp01(blot * 2f - 0.6f)));
            float size = 8.5f, ly = y + 58 + r * 21;
            float widest = c.textWidth(rows[r][0], size, false) + c.textWidth(rows[r][1], size, false) + 8;
            // Width is measured on the full strings, so the size stays fixed while the text writes
            // in.
            if (widest > w) size = size * w / widest;                           // shrink long lines to fit the page
            c.ink(label, x, ly, size, INK, Canvas.Align.LEFT, 1, false);
            // Row 4, the best drop, is inked in gold and bold.
            c.ink(value, x + w, ly, size, r == 4 ? GOLD : INK, Canvas.Align.RIGHT, 1, r == 4);
            c.rect(x, ly + 7, w, 0.6f, 0x9AB4CC, 0.35f);                        // faint ruled lines
        }

        // stamp meter
        float meter = prog(time, rowAt(page, 6), rowAt(page, 6) + 0.3f);
        if (meter > 0) {
            c.ink("Stamps", x, y + 192, 8, SOFT, Canvas.Align.LEFT, meter, false);
            c.ink(stampsDone + " / 5", x + w, y + 192, 8, SOFT, Canvas.Align.RIGHT, meter, false);
            c.rect(x, y + 199, w, 6, 0xDCCAA0, meter);
            // The bar fills by fifths, one per earnable stamp.
            c.rect(x, y + 199, w * stampsDone / 5f, 6, 0xC08A2A, meter);
            c.rect(x, y + 199, w * stampsDone / 5f, 1.5f, 0xFFFFFF, meter * 0.35f);
        }

        if (page == 0) {
        // Shown only on the first page, fading in between 6.3 and 6.8 s, around the first turn.
        float house = prog(time, 6.3f, 6.8f);
        if (house > 0) {
            c.push();
            c.translate(x + 2, y + L[3] - 18);
            c.rotate(-0.05f);
            c.ink("the house always wins", 0, 0, 8, FAINT, Canvas.Align.LEFT, house, false);
            c.rect(0, 6, 100 * house, 0.8f, FAINT, house);
            c.pop();
        }
        }
    }

    private void right(Canvas c, float time, float[] R, int page, Page here) {
        float cx = R[0] + R[2] / 2f;
        float head = prog(time, 1.9f, 2.1f);
        c.ink("STAMPS", cx, R[1] + 20, 12, BROWN, Canvas.Align.CENTER, head, true);
        c.rect(R[0] + 16, R[1] + 20, R[2] / 2f - 46, 1.2f, 0xC9A060, head);
        c.rect(cx + 30, R[1] + 20, R[2] / 2f - 46, 1.2f, 0xC9A060, head);

        for (int s = 0; s < STAMPS.length; s++) {
            float[] p = slot(R, s);
            Stamp st = STAMPS[s];
            // The last slot is the locked one and never counts as earned.
            boolean got = s < STAMPS.length - 1 && earned(s, here.entry());
            float at = stampAt(page, s);
            boolean slammed = got && time >= at;

            if (slammed) {
                // the seal: squashes down and springs back
                float age = time - at;
                // Starts at 0.8 and springs back toward 1. Because width is 44 / √squash and
                // height is 44 · √squash, the area stays 44². At age 0 the seal is about 49 × 39
                // px.
                float squash = 1 - 0.2f * (float) Math.exp(-age * 14f) * (float) Math.cos(age * 32f);
                float size = 44f / (float) Math.sqrt(squash);
                // Odd slots tilt one way and even slots the other, leaning further with higher
                // index.
                float tilt = (s % 2 == 1 ? 1 : -1) * (0.12f + s * 0.03f);
                c.glow(p[0] + 3, p[1] + 4, 30, 0x5A320A, 0.4f);
                Props.frame(c, new Props.Strip("ledger/" + st.art(), 32, 32, 32, 32, 1, false),
                    0, p[0], p[1], size, size * squash, tilt, 0xFFFFFF, 1, false);
                if (age < 0.45f) {                                              // impact ring
                    float f = 1 - age / 0.45f;
                    c.push();
                    c.translate(p[0], p[1]);
                    c.rim(0, 0, 20 + age * 60, 0x8A5A20, 0.8f * f);
                    c.pop();
                }
                if (age > 0 && age < 1) {                                       // floating stamp name
                    // Fades in over the first 1/8 s and out over the last third of a second.
                    float a = Math.min(1, (1 - age) * 3f) * Math.min(1, age * 8);
                    c.text(st.name() + "!", p[0], p[1] - 32 - age * 14, 9, 0xFFF2C0, Canvas.Align.CENTER, a, true);
                }
            } else if (got && time >= at - 0.28f) {
                // dropping in: big and faint, settling toward the slot
                float e = easeIn(prog(time, at - 0.28f, at));
                // The seal starts 0.28 s early at 2.2 times its size and shrinks into place.
                float size = 44f * lerp(2.2f, 1f, e);
                Props.frame(c, new Props.Strip("ledger/" + st.art(), 32, 32, 32, 32, 1, false),
                    0, p[0], p[1] - (1 - e) * 20, size, size, (s % 2 == 1 ? 1 : -1) * 0.12f + (1 - e) * 0.8f, 0xFFFFFF, e, false);
            } else if (s == STAMPS.length - 1) {                                // the locked stamp
                Props.frame(c, new Props.Strip("ledger/" + st.art(), 32, 32, 32, 32, 1, false),
                    0, p[0], p[1], 40, 40, 0, 0xFFFFFF, 0.8f * head, false);
            } else {                                                            // the hint, in pencil
                dashed(c, p[0] - 19, p[1] - 19, 38, 0xB0A080, head);
                c.ink(st.hint(), p[0], p[1], 6, 0xB0A080, Canvas.Align.CENTER, head, false);
            }
            c.ink(st.name(), p[0], p[1] + 30, 8, slammed ? INK : 0xA89878, Canvas.Align.CENTER, head, slammed);
        }
        if (pages.size() > 1)
            c.ink("page " + (page + 1) + " of " + pages.size(), cx, R[1] + R[3] - 14, 7, FAINT, Canvas.Align.CENTER, head, false);
    }

    private static void dashed(Canvas c, float x, float y, float s, int color, float a) {
        for (float d = 0; d < s; d += 6) {
            // Draws 3.5 px dashes every 6 px, with the last dash clipped to the box edge.
            float seg = Math.min(3.5f, s - d);
            c.rect(x + d, y, seg, 1, color, a);
            c.rect(x + d, y + s - 1, seg, 1, color, a);
            c.rect(x, y + d, 1, seg, color, a);
            c.rect(x + s - 1, y + d, 1, seg, color, a);
        }
    }

    /** The quill scratching along the row currently being written. */
    private void quill(Canvas c, float time, float[] L, int page) {
        int row = -1;
        for (int r = 0; r < 6; r++)
            if (time >= rowAt(page, r) - 0.05f && time < rowAt(page, r) + (page == 0 ? 0.30f : 0.15f)) row = r;
        if (row < 0) return;
        float blot = prog(time, rowAt(page, row), rowAt(page, row) + (page == 0 ? 0.22f : 0.12f));
        // The quill follows blot progress across the full width, not the length of the text.
        float qx = lerp(L[0] + 16, L[0] + L[2] - 16, blot) + 10;
        float qy = L[1] + 58 + row * 21 - 16 + Math.abs((float) Math.sin(time * 40)) * 2;
        c.item(Props.model("ledger/quill_model"), qx, qy, 36, 0, 0, (float) Math.sin(time * 30) * 0.08f);
        c.flushItems();
    }

    /** Pages settling as the spread opens: three sheets lift and flip over the right page. */
    private static void flutter(Canvas c, float time, Props.Placement book, float[] R) {
        for (int k = 0; k < 3; k++) {
            float at = T_OPEN1 - 0.13f + k * 0.10f;
            float t = Sharpshooter.easeInOut(prog(time, at, at + 0.4f));
            // Only sheets strictly mid-flip are drawn.
            if (t <= 0 || t >= 1) continue;
            sheet(c, R, t);
        }
    }

    /** A loose sheet mid-flip over the right page, {@code t} running from 0 to 1. */
    private static void sheet(Canvas c, float[] R, float t) {
        // Width runs from +R[2] through zero to negative, flipping the sheet across the spine.
        // Past halfway the darker tone shows its back.
        float w = R[2] * (float) Math.cos(t * Math.PI), lift = (float) Math.sin(t * Math.PI) * 10;
        int tone = t < 0.5f ? 0xE6E6E6 : 0xC8C8C8;
        float sx = w >= 0 ? R[0] : R[0] + w;
        c.image(Props.tex("ledger/ledger_page"), 128, 160, 0, 0, 128, 160, sx, R[1] - lift, Math.abs(w), R[3] + lift * 0.5f, tone, 1, false);
        c.rect(R[0] - 3, R[1] - lift, 3, R[3] + lift * 0.5f, 0x3C1E0A, 0.25f * (float) Math.sin(t * Math.PI));   // shadow along the spine
    }

    /** The turn onto page {@code to}: the next sheet swinging over. */
    private static void turn(Canvas c, float time, float[] R, int to) {
        float at = pageStart(to) - 0.5f;
        float t = Sharpshooter.easeInOut(prog(time, at, at + 0.5f));
        // Drawn only between pageStart(to) - 0.5 and pageStart(to).
        if (t <= 0 || t >= 1) return;
        sheet(c, R, t);
    }
}
