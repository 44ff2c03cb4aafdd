/*
 * Tests two pure rule classes: PlayPriceGuard, which parses a course price from text fields and
 * decides whether it may be shown, bought or restored, and AppChromeGesture, which turns vertical
 * finger movement into hide or show actions for the app chrome. The price cases pin down parsing
 * limits, the exact-match rules for an order and the ranking of actions. The gesture cases trace
 * the slop threshold step by step and list the inputs that end a gesture.
 */
package ke.co.eclass.mobile;

import static ke.co.eclass.mobile.AppChromeGesture.Action.HIDE;
import static ke.co.eclass.mobile.AppChromeGesture.Action.NONE;
import static ke.co.eclass.mobile.AppChromeGesture.Action.SHOW;
import static ke.co.eclass.mobile.PlayPriceGuard.Action.BUY;
import static ke.co.eclass.mobile.PlayPriceGuard.Action.OPEN_COURSE;
import static ke.co.eclass.mobile.PlayPriceGuard.Action.RESTORE;
import static ke.co.eclass.mobile.PlayPriceGuard.Action.UNAVAILABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PriceAndGestureRulesTest {
    /**
     * Shared baseline: a synced Kenyan price of 150000000 micros for option course-12, which most
     * cases below vary one field at a time.
     */
    static final PlayPriceGuard.Price SYNCED = price("synced", "KES", "150000000", "course-12", "KE");
    /**
     * A free price may carry an empty option, unlike a synced one.
     */
    static final PlayPriceGuard.Price FREE = price("free", "KES", "0", "", "KE");

    /**
     * Arguments follow parse order: state, currency, micros text, option, region.
     */
    static PlayPriceGuard.Price price(String state, String currency, String micros, String option, String region) {
        return PlayPriceGuard.parse(state, currency, micros, option, region);
    }

    @Test
    public void parseMarksMalformedPricesInvalid() {
        assertTrue(SYNCED.valid);
        assertEquals(150000000L, SYNCED.priceMicros);
        // Long.MAX_VALUE still parses, and a pending state is accepted as valid.
        assertTrue(price("pending", "KES", "9223372036854775807", "c", "KE").valid);
        // One past Long.MAX_VALUE must come back invalid rather than wrap or throw.
        assertFalse(price("synced", "KES", "9223372036854775808", "c", "KE").valid);
        // An explicit plus sign is rejected even though the number is otherwise well formed.
        assertFalse(price("synced", "KES", "+5", "c", "KE").valid);
        assertFalse(price("refunded", "KES", "1", "c", "KE").valid);
        // Currency must be upper case and the region exactly two letters; options reject upper
        // case.
        assertFalse(price("synced", "kes", "1", "c", "KE").valid);
        assertFalse(price("synced", "KES", "1", "c", "KEN").valid);
        assertFalse(price("synced", "KES", "1", "Course-12", "KE").valid);
        // A synced price needs a non-empty option.
        assertFalse(price("synced", "KES", "1", "", "KE").valid);
        assertTrue(FREE.valid);
        // Even a free price is invalid when its option has a bad form.
        assertFalse(price("free", "KES", "0", "-x", "KE").valid);
        // A null option does more than fail validation: the parsed state itself becomes
        // unavailable.
        PlayPriceGuard.Price missing = price("synced", "KES", "1", null, "KE");
        assertEquals("unavailable", missing.state);
        assertFalse(missing.valid);
    }

    @Test
    public void freeAndSyncedNeedExactKenyanPrices() {
        // isFree needs state free, zero micros, KES, region KE and a well-formed option; each case
        // below breaks exactly one of these.
        assertTrue(PlayPriceGuard.isFree(FREE));
        assertFalse(PlayPriceGuard.isFree(price("free", "KES", "1", "", "KE")));
        assertFalse(PlayPriceGuard.isFree(price("free", "USD", "0", "", "KE")));
        assertFalse(PlayPriceGuard.isFree(price("free", "KES", "0", "", "UG")));
        assertFalse(PlayPriceGuard.isFree(price("synced", "KES", "0", "c", "KE")));
        assertFalse(PlayPriceGuard.isFree(price("free", "KES", "0", "Bad", "KE")));
        assertTrue(PlayPriceGuard.isSynced(SYNCED));
        // Zero micros is not a synced price; isSynced also needs KES, KE, a synced state and a
        // non-empty option.
        assertFalse(PlayPriceGuard.isSynced(price("synced", "KES", "0", "c", "KE")));
        assertFalse(PlayPriceGuard.isSynced(price("synced", "USD", "1", "c", "KE")));
        assertFalse(PlayPriceGuard.isSynced(price("synced", "KES", "1", "c", "TZ")));
        assertFalse(PlayPriceGuard.isSynced(price("pending", "KES", "1", "c", "KE")));
        assertFalse(PlayPriceGuard.isSynced(price("synced", "KES", "1", "", "KE")));
        // A null price answers false instead of throwing.
        assertFalse(PlayPriceGuard.isSynced(null));
    }

    @Test
    public void orderMustMatchTheDisplayedOffer() {
        long micros = 150000000L;
        // A null and an empty offer both count as no offer, while any named offer fails the match.
        assertTrue(PlayPriceGuard.matches(SYNCED, "course-12", null, "KES", micros, false, false, false));
        assertTrue(PlayPriceGuard.matches(SYNCED, "course-12", "", "KES", micros, false, false, false));
        assertFalse(PlayPriceGuard.matches(SYNCED, "course-12", "offer-1", "KES", micros, false, false, false));
        // Each of the three trailing flags on its own is enough to refuse the order.
        assertFalse(PlayPriceGuard.matches(SYNCED, "course-12", null, "KES", micros, true, false, false));
        assertFalse(PlayPriceGuard.matches(SYNCED, "course-12", null, "KES", micros, false, true, false));
        assertFalse(PlayPriceGuard.matches(SYNCED, "course-12", null, "KES", micros, false, false, true));
        assertFalse(PlayPriceGuard.matches(SYNCED, "course-13", null, "KES", micros, false, false, false));
        assertFalse(PlayPriceGuard.matches(SYNCED, "course-12", null, "USD", micros, false, false, false));
        // The amount must match exactly: 149000000 against the displayed 150000000 fails.
        assertFalse(PlayPriceGuard.matches(SYNCED, "course-12", null, "KES", 149000000L, false, false, false));
        // A free price never matches an order, even one with zero micros and an empty product.
        assertFalse(PlayPriceGuard.matches(FREE, "", null, "KES", 0L, false, false, false));
        // Two synced prices are the same only when micros and option agree and both are synced; a
        // pending price on either side fails.
        assertTrue(PlayPriceGuard.sameSyncedPrice(SYNCED, price("synced", "KES", "150000000", "course-12", "KE")));
        assertFalse(PlayPriceGuard.sameSyncedPrice(SYNCED, price("synced", "KES", "150000001", "course-12", "KE")));
        assertFalse(PlayPriceGuard.sameSyncedPrice(SYNCED, price("synced", "KES", "150000000", "course-13", "KE")));
        assertFalse(PlayPriceGuard.sameSyncedPrice(price("pending", "KES", "150000000", "course-12", "KE"), SYNCED));
        assertFalse(PlayPriceGuard.sameSyncedPrice(SYNCED, price("pending", "KES", "150000000", "course-12", "KE")));
    }

    @Test
    public void actionRanksAccessThenFreeThenRestoreThenBuy() {
        PlayPriceGuard.Price none = PlayPriceGuard.unavailable();
        // The first flag wins over everything, even when the price is unavailable.
        assertEquals(OPEN_COURSE, PlayPriceGuard.action(none, true, true, true));
        // A free price opens the course before the restore flag is considered.
        assertEquals(OPEN_COURSE, PlayPriceGuard.action(FREE, false, true, true));
        // Restore outranks buy when both flags are set.
        assertEquals(RESTORE, PlayPriceGuard.action(SYNCED, false, true, true));
        assertEquals(BUY, PlayPriceGuard.action(SYNCED, false, false, true));
        assertEquals(UNAVAILABLE, PlayPriceGuard.action(SYNCED, false, false, false));
        // The buy flag alone is not enough: a pending price, valid though it is, still gives
        // UNAVAILABLE.
        assertEquals(UNAVAILABLE, PlayPriceGuard.action(price("pending", "KES", "1", "c", "KE"), false, false, true));
    }

    @Test
    public void gestureDirectionAndReversalFollowTheSlop() {
        // With a slop of 10, y falling from 200 to 191 is 9 and does nothing; 190 reaches 10 and
        // hides. Falling on to 100 repeats nothing, rising back to 109 is 9 and does nothing, and
        // 110 is 10 from the lowest point and shows. Each later reversal of 10 flips the action
        // again.
        AppChromeGesture up = new AppChromeGesture(10f);
        up.begin(0, 200, true);
        assertEquals(NONE, up.move(0, 191, 1));
        assertEquals(HIDE, up.move(0, 190, 1));
        assertEquals(NONE, up.move(0, 100, 1));
        assertEquals(NONE, up.move(0, 109, 1));
        assertEquals(SHOW, up.move(0, 110, 1));
        assertEquals(NONE, up.move(0, 300, 1));
        assertEquals(HIDE, up.move(0, 290, 1));
        assertEquals(SHOW, up.move(0, 300, 1));
        AppChromeGesture down = new AppChromeGesture(10f);
        // A move of 15 across and 15 down gives nothing without ending the gesture. A move to 9
        // across and 10 down from the start then shows once. The same point again repeats nothing,
        // and after end() moves are ignored.
        down.begin(50, 0, true);
        assertEquals(NONE, down.move(65, 15, 1));
        assertEquals(SHOW, down.move(59, 10, 1));
        assertEquals(NONE, down.move(59, 10, 1));
        down.end();
        assertEquals(NONE, down.move(59, 100, 1));
    }

    @Test
    public void gestureEndsOnIneligibleHorizontalMultiTouchOrNonFiniteInput() {
        AppChromeGesture gesture = new AppChromeGesture(10f);
        // A gesture begun as not eligible yields nothing, and a later begin replaces an earlier
        // one.
        gesture.begin(0, 200, false);
        assertEquals(NONE, gesture.move(0, 100, 1));
        gesture.begin(0, 200, true);
        gesture.begin(0, 200, false);
        assertEquals(NONE, gesture.move(0, 100, 1));
        gesture.begin(0, 200, true);
        // Moving 10 across but only 5 down ends the gesture, so the next vertical move is ignored.
        assertEquals(NONE, gesture.move(10, 205, 1));
        assertEquals(NONE, gesture.move(0, 100, 1));
        gesture.begin(0, 200, true);
        // A second pointer ends the gesture, as the single-pointer move that follows shows.
        assertEquals(NONE, gesture.move(0, 150, 2));
        assertEquals(NONE, gesture.move(0, 100, 1));
        // From -3e38 to 3e38 the float difference exceeds Float.MAX_VALUE and becomes infinite,
        // which yields nothing.
        gesture.begin(0, -3e38f, true);
        assertEquals(NONE, gesture.move(0, 3e38f, 1));
        gesture.begin(0, 0, true);
        // A finite jump of -3e38 still hides. Coming back to 3e38 gives an infinite delta and
        // yields nothing.
        assertEquals(HIDE, gesture.move(0, -3e38f, 1));
        assertEquals(NONE, gesture.move(0, 3e38f, 1));
    }
}
