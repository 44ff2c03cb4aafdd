/*
 * Tracks the All courses load as a small state machine: begin hands out a Request token and moves
 * to LOADING, accept settles that token into READY, GUEST, UNAVAILABLE or IDLE, and snapshot
 * exposes the list only while READY. Every other transition goes through drop, which clears the
 * token, list and fingerprint together, so a stale list is never paired with a new fingerprint.
 */
package ke.co.eclass.mobile;

/**
 * Main-thread state of the All courses list. A load counts only while it is the current request,
 * the cookie fingerprint it began with still matches and the view is active; anything else drops
 * the result.
 */
public final class OnlineLearningState {
    public enum State { IDLE, LOADING, READY, GUEST, UNAVAILABLE }

    private State state = State.IDLE;
    /**
     * Non-null exactly while a load is running; loading() and begin's busy check both read it.
     */
    private Request current;
    private MobileMyCourses snapshot;
    /**
     * Fingerprint the snapshot was loaded for; set only together with snapshot in READY.
     */
    private String namespace;

    /** One load, tied to the cookie fingerprint it began with. Compared by identity. */
    public static final class Request {
        private final String namespace;
        private Request(String namespace) { this.namespace = namespace; }
    }

    public State state() { return state; }

    public boolean loading() { return current != null; }

    /** Drops the result and any running request, whose later accept is then ignored. */
    public void invalidate() {
        drop(State.IDLE);
    }

    /**
     * Starts a load for the fingerprint, dropping the previous result. Returns null while inactive
     * or already loading; an unusable fingerprint also ends as UNAVAILABLE.
     */
    public Request begin(String namespace, boolean active) {
        if (!active || current != null) return null;
        // The fingerprint must be exactly 64 lowercase hex characters; a 63-character or uppercase
        // value ends as UNAVAILABLE without starting a request.
        if (namespace == null || !namespace.matches("[0-9a-f]{64}")) {
            drop(State.UNAVAILABLE);
            return null;
        }
        // Dropping first means the previous list is never served while the new load runs.
        drop(State.LOADING);
        current = new Request(namespace);
        return current;
    }

    /**
     * A null result is a failed load, a signed-out one is GUEST, and a signed-in one without a
     * course list is UNAVAILABLE. A result for changed cookies is discarded as UNAVAILABLE and one
     * that arrives while inactive as IDLE.
     */
    public void accept(Request request, String fingerprint, boolean active, MobileMyCourses parsed) {
        // Identity check: a token replaced by invalidate or a later begin no longer equals
        // current, so its late result changes nothing.
        if (request == null || request != current) return;
        // Cleared before branching, so every outcome below leaves no running request.
        current = null;
        if (!active) drop(State.IDLE);
        else if (!request.namespace.equals(fingerprint) || parsed == null) drop(State.UNAVAILABLE);
        else if (!parsed.authenticated) drop(State.GUEST);
        else if (!parsed.available) drop(State.UNAVAILABLE);
        else {
            state = State.READY;
            snapshot = parsed;
            namespace = request.namespace;
        }
    }

    /** The loaded list, the same object until something changes, only for its fingerprint while active. */
    public MobileMyCourses snapshot(String fingerprint, boolean active) {
        // In READY the namespace is always non-null, because accept sets it together with
        // snapshot. A null or different fingerprint therefore yields null rather than an
        // exception.
        return active && state == State.READY && snapshot != null && namespace.equals(fingerprint)
                ? snapshot : null;
    }

    /**
     * The single reset point. It clears the token as well, so any in-flight accept is ignored
     * afterwards.
     */
    private void drop(State next) {
        state = next;
        current = null;
        snapshot = null;
        namespace = null;
    }
}
