/*
 * Turns raw price fields into an immutable Price with a validity flag, then makes purchase
 * decisions from it without side effects. parse is the entry point. isFree and isSynced accept
 * only a valid KES price in region KE. matches, sameSyncedPrice and action build on those two
 * checks to approve an order, compare two prices, or pick the action to show.
 */
package ke.co.eclass.mobile;

/** Pure purchase decisions for a Play price result. */
public final class PlayPriceGuard {
    public enum Action { OPEN_COURSE, RESTORE, BUY, UNAVAILABLE }

    /**
     * Built only through parse or unavailable, so valid already reflects every field check and
     * callers need not repeat them.
     */
    public static final class Price {
        public final String state;
        public final String currency;
        public final long priceMicros;
        public final String purchaseOptionId;
        public final String regionCode;
        public final boolean valid;

        private Price(String s, String c, long p, String o, String r, boolean v) {
            state = s; currency = c; priceMicros = p; purchaseOptionId = o; regionCode = r; valid = v;
        }
    }

    private PlayPriceGuard() { }

    public static Price unavailable() {
        // A price of -1 and valid false make both isFree and isSynced reject this value.
        return new Price("unavailable", "", -1L, "", "", false);
    }

    public static Price parse(String state, String currency, String priceMicros,
            String purchaseOptionId, String regionCode) {
        // Any missing field gives the unavailable result rather than a partly filled Price.
        if (state == null || currency == null || priceMicros == null
                || purchaseOptionId == null || regionCode == null) return unavailable();
        boolean knownState = "synced".equals(state) || "pending".equals(state)
                || "error".equals(state) || "free".equals(state)
                || "unsupported".equals(state);
        long price = -1L;
        // One to nineteen digits pass the pattern, but values above Long.MAX_VALUE, such as
        // nineteen nines, make parseLong throw; price then stays -1 and valid becomes false.
        if (priceMicros.matches("[0-9]{1,19}")) {
            try { price = Long.parseLong(priceMicros); } catch (NumberFormatException ignored) { }
        }
        boolean option = purchaseOptionId.matches("[a-z0-9][a-z0-9-]{0,62}");
        // Only a free state may carry an empty option id; for example, state "free" with option ""
        // is valid, but "synced" with option "" is not. Pending, error and unsupported states can
        // be valid yet never count as free or synced.
        boolean valid = knownState && price >= 0L && currency.matches("[A-Z]{3}")
                && regionCode.matches("[A-Z]{2}") && (option
                || "free".equals(state) && purchaseOptionId.isEmpty());
        return new Price(state, currency, price, purchaseOptionId, regionCode, valid);
    }

    public static boolean isFree(Price price) {
        // Requires exactly zero, so a valid free state that reports a non-zero price is not
        // treated as free.
        return price != null && price.valid && "free".equals(price.state)
                && price.priceMicros == 0L && "KES".equals(price.currency)
                && "KE".equals(price.regionCode);
    }

    public static boolean isSynced(Price price) {
        // A synced price must be strictly positive; zero is left to isFree.
        return price != null && price.valid && "synced".equals(price.state)
                && price.priceMicros > 0L && "KES".equals(price.currency)
                && "KE".equals(price.regionCode);
    }

    /** An order is valid only for the exact amount and regional option displayed. */
    public static boolean matches(Price price, String requestedOption, String requestOfferId,
            String orderCurrency, long orderPriceMicros, boolean rental,
            boolean preorder, boolean discounted) {
        // Any offer id, rental, preorder or discount refuses the order. Otherwise every field must
        // agree; for example, a synced 1500000 KES price for option "full" matches only an order
        // for "full" in KES at 1500000.
        return isSynced(price) && !rental && !preorder && !discounted
                && (requestOfferId == null || requestOfferId.isEmpty())
                && price.purchaseOptionId.equals(requestedOption)
                && price.currency.equals(orderCurrency)
                && price.priceMicros == orderPriceMicros;
    }

    public static boolean sameSyncedPrice(Price first, Price second) {
        // Both prices must pass isSynced before any field is compared, so two equal unsynced
        // prices still give false.
        return isSynced(first) && isSynced(second)
                && first.priceMicros == second.priceMicros
                && first.currency.equals(second.currency)
                && first.regionCode.equals(second.regionCode)
                && first.purchaseOptionId.equals(second.purchaseOptionId);
    }

    public static Action action(Price price, boolean hasAccess, boolean hasOwnedReceipt,
            boolean canCreateValidOffer) {
        // Access outranks commerce.
        if (hasAccess) return Action.OPEN_COURSE;
        // Order matters: a free price opens the course even without access, and before any receipt
        // is checked.
        if (isFree(price)) return Action.OPEN_COURSE;
        if (hasOwnedReceipt) return Action.RESTORE;
        // BUY needs both a synced price and a valid offer; otherwise UNAVAILABLE.
        if (isSynced(price) && canCreateValidOffer) return Action.BUY;
        return Action.UNAVAILABLE;
    }
}
