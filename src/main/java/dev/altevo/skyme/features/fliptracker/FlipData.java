package dev.altevo.skyme.features.fliptracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the flip tracker remembers, kept per player and per profile.
 * Lists a loaded file left out come back as null; {@code fillNulls} repairs them.
 */
public final class FlipData {
    private FlipData() {
    }

    /** The file on disk. */
    public static final class Root {
        /** Keyed by player, then by profile. */
        public Map<String, Map<String, Profile>> players = new LinkedHashMap<>();
    }

    /** One profile: its pool of bought items, its orders, its flips and its bid ledger. */
    public static final class Profile {
        /** The unsold pool. */
        public List<Lot> pool = new ArrayList<>();
        /** Bazaar orders being tracked. */
        public List<Order> orders = new ArrayList<>();
        /** Every flip, open and finished. */
        public List<Flip> flips = new ArrayList<>();
        /** Start of the total stats period. */
        public long statsSince;
        /** Accumulated flip timer, in milliseconds. */
        public long flippingMs;
        /** Bazaar tax rate as last seen, -1 = not seen yet. */
        public double bazaarTax = -1;
        public List<Bid> bids = new ArrayList<>();
        public List<Claim> binClaims = new ArrayList<>();
        public List<Interest> interests = new ArrayList<>();

        /** Replaces lists a loaded file left null and drops broken entries. */
        void fillNulls() {
            if (pool == null)
                pool = new ArrayList<>();
            if (orders == null)
                orders = new ArrayList<>();
            if (flips == null)
                flips = new ArrayList<>();
            if (bids == null)
                bids = new ArrayList<>();
            if (binClaims == null)
                binClaims = new ArrayList<>();
            if (interests == null)
                interests = new ArrayList<>();
            // Null entries and entries without a key are dropped. The lists are already non-null
            // at this point, and FlipHud compares flip.key with equals without checking for null.
            pool.removeIf(lot -> lot == null || lot.key == null);
            orders.removeIf(order -> order == null || order.key == null);
            flips.removeIf(flip -> flip == null || flip.key == null);
            bids.removeIf(bid -> bid == null || bid.key == null);
            binClaims.removeIf(claim -> claim == null || claim.key == null);
            // An interest without a needs list is dropped too, because the loop below walks each
            // interest's needs.
            interests.removeIf(interest -> interest == null || interest.key == null || interest.needs == null);
            // This runs after the removals above, so every lot and flip reached here is non-null
            // and has a key.
            for (Lot lot : pool)
                lot.fillNulls();
            for (Flip flip : flips)
                flip.fillNulls();
            for (Interest interest : interests)
                interest.needs.removeIf(need -> need == null || need.key == null || !(need.amount > 0));
        }
    }

    public static final class Lot {
        public String key = "";
        public String name = "";
        /** SkyBlock item id, empty when unknown. */
        public String itemId = "";
        public int units;
        public double unitCost;
        public long at;
        /** Where it was bought. */
        public String via = "";
        public String step = "";
        /** What was taken from this lot, and for what. */
        public List<Use> made = new ArrayList<>();

        void fillNulls() {
            // The name falls back to the key. When reached from Profile.fillNulls, the key is
            // already known to be non-null.
            if (name == null)
                name = key;
            if (itemId == null)
                itemId = "";
            if (via == null)
                via = "";
            if (step == null)
                step = "";
            if (made == null)
                made = new ArrayList<>();
            // Uses without a name are dropped. Their other fields are kept as loaded.
            made.removeIf(use -> use == null || use.name == null);
        }
    }

    public static final class Bid {
        public String key = "";
        public String name = "";
        public String itemId = "";
        public double amount;
        public long at;
    }

    public static final class Claim {
        public String key = "";
        public long at;
    }

    public static final class Interest {
        public String key = "";
        public String name = "";
        public String itemId = "";
        public String source = "";
        public int outputs = 1;
        public List<Need> needs = new ArrayList<>();
        /** What was paid. */
        public double coins;
        public long at;
        public boolean explicit;
    }

    public static final class Need {
        public String key = "";
        public String name = "";
        public double amount;
    }

    /** The part of a lot spent on one made item. */
    public static final class Use {
        public String name = "";
        public double amount;
        /** What that share cost. */
        public double coins;
        /** Why it was taken. */
        public String kind = "material";
    }

    /** A bazaar order as the player posted it. */
    public static final class Order {
        public String key = "";
        public String name = "";
        public int amount;
        /** Units not yet filled. */
        public int left;
        public double unitPrice;
        public long at;
    }

    /** One offer for a flip: a quantity listed in one place, at one price. */
    public static final class Listing {
        /** Where it was offered: "Auction" or "Bazaar". */
        public String via = "";
        public int total;
        public int totalLeft;
        public int tracked;
        public int trackedLeft;
        /** Net earnings per unit, -1 = unknown. */
        public double netEach = -1;
        /** Expected earnings per unit, -1 = unknown. */
        public double expectedEach = -1;
        /** The asking price, as posted. -1 = unknown. */
        public double price = -1;
        public double fee;
        public boolean feeEstimated;
        public long at;
        /** "active", "sold", "expired" or "filled". */
        public String state = "active";
    }

    public static final class Flip {
        public String id = "";
        public String key = "";
        public String name = "";
        public String itemId = "";
        public long started;
        /** Last time anything happened to this flip. */
        public long lastActivity;
        /** When the flip stopped being tracked; 0 while it is open. */
        public long finished;
        public boolean done;
        public int units;
        public int held;
        public int sold;
        public int dropped;
        public double cost;
        public double earned;
        public double fees;
        public double taxes;
        public String via = "";
        public List<Listing> listings = new ArrayList<>();
        public List<Event> events = new ArrayList<>();
        public List<Use> used = new ArrayList<>();

        void fillNulls() {
            if (id == null)
                id = "";
            // The same key fallback as in Lot. The key is non-null when reached from
            // Profile.fillNulls.
            if (name == null)
                name = key;
            if (itemId == null)
                itemId = "";
            if (via == null)
                via = "";
            if (listings == null)
                listings = new ArrayList<>();
            if (events == null)
                events = new ArrayList<>();
            if (used == null)
                used = new ArrayList<>();
            // Null listings and events are removed before the loops below read their fields.
            listings.removeIf(listing -> listing == null);
            events.removeIf(event -> event == null);
            used.removeIf(use -> use == null || use.name == null);
            for (Listing listing : listings) {
                // A missing state reads as active. FlipHud switches on this string, and a null
                // there would throw.
                if (listing.state == null)
                    listing.state = "active";
                if (listing.via == null)
                    listing.via = "";
            }
            for (Event event : events) {
                if (event.kind == null)
                    event.kind = "";
                if (event.via == null)
                    event.via = "";
            }
        }

        /**
         * Whether a flip is open depends on finished alone, not on done.
         */
        public boolean open() {
            return finished == 0;
        }

        /**
         * Counts only the tracked units still listed, not the listing totals. With no listings the
         * result is 0.
         */
        public int listedUnits() {
            int sum = 0;
            for (Listing listing : listings)
                sum += listing.trackedLeft;
            return sum;
        }
    }

    /** One of the money events listed underneath a flip. */
    public static final class Event {
        public long at;
        public String kind = "";
        public int amount;
        public double coins;
        public String via = "";
    }
}
