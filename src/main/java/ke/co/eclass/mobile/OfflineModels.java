/*
 * Holds the value types passed between the offline lesson service, the lease parser and the vault:
 * a session snapshot, the catalog tree (Course, then Section, then LessonSummary), a verified
 * lease (Manifest with its Lesson and Asset entries), reading positions, and the progress types
 * used during sync. Every field is final and set once in a constructor. List fields are wrapped
 * with Collections.unmodifiableList, which gives a read-only view rather than a copy, so changes a
 * caller makes to the original list still show through. The Manifest lookups scan their lists in
 * order.
 */
package ke.co.eclass.mobile;

import java.util.Collections;
import java.util.List;

/** Immutable data of the offline lesson service, the signed lease and the vault. */
public final class OfflineModels {
    /**
     * Never instantiated; the class only holds the nested types and isId.
     */
    private OfflineModels() { }

    /** Device, account and lease ids are exactly 64 lowercase hex characters. */
    public static boolean isId(String value) {
        // matches needs the whole string to fit, so a 63-character value or one with an uppercase
        // A fails, and null gives false rather than throwing. The vault relies on this before
        // using an id inside a file path.
        return value != null && value.matches("[a-f0-9]{64}");
    }

    /**
     * Snapshot of one session answer. The vault unlocks only when authenticated and configured are
     * true, deviceRevoked is false and accountId passes isId. For any other session it keeps the
     * previous anchor and marks it locked.
     */
    public static final class Session {
        public final boolean authenticated;
        public final boolean configured;
        public final String nonce;
        public final String accountId;
        public final String apiBase;
        /** Server time in unix seconds. */
        public final long serverTime;
        public final String publicKey;
        /** SystemClock.elapsedRealtime() when the session arrived. */
        public final long receivedElapsedMillis;
        /**
         * The vault stores both generations from an unlocking session. A manifest whose values
         * differ from the stored ones is not usable.
         */
        public final long accountGeneration;
        public final long deviceGeneration;
        public final boolean deviceRevoked;

        public Session(boolean authenticated, boolean configured, String nonce, String accountId,
                String apiBase, long serverTime, String publicKey, long receivedElapsedMillis,
                long accountGeneration, long deviceGeneration, boolean deviceRevoked) {
            this.authenticated = authenticated;
            this.configured = configured;
            this.nonce = nonce;
            this.accountId = accountId;
            this.apiBase = apiBase;
            this.serverTime = serverTime;
            this.publicKey = publicKey;
            this.receivedElapsedMillis = receivedElapsedMillis;
            this.accountGeneration = accountGeneration;
            this.deviceGeneration = deviceGeneration;
            this.deviceRevoked = deviceRevoked;
        }
    }

    /**
     * One catalog entry, saved to courses.json. reconcileCourses deletes a saved copy when no
     * course has its courseId, when offlineAllowed is false, or when courseGeneration or cycle
     * differs from the manifest's.
     */
    public static final class Course {
        public final long courseId;
        public final String title;
        public final String instructor;
        public final String url;
        public final double progressPercent;
        public final boolean offlineAllowed;
        public final List<Section> sections;
        public final long courseGeneration;
        public final long cycle;

        public Course(long courseId, String title, String instructor, String url, double progressPercent,
                boolean offlineAllowed, List<Section> sections, long courseGeneration, long cycle) {
            this.courseId = courseId;
            this.title = title;
            this.instructor = instructor;
            this.url = url;
            this.progressPercent = progressPercent;
            this.offlineAllowed = offlineAllowed;
            this.sections = Collections.unmodifiableList(sections);
            this.courseGeneration = courseGeneration;
            this.cycle = cycle;
        }
    }

    /**
     * One catalog section, holding lesson summaries but no lesson content.
     */
    public static final class Section {
        public final long sectionId;
        public final String title;
        public final List<LessonSummary> lessons;

        public Section(long sectionId, String title, List<LessonSummary> lessons) {
            this.sectionId = sectionId;
            this.title = title;
            this.lessons = Collections.unmodifiableList(lessons);
        }
    }

    /**
     * Catalog view of a lesson; the html and assets come only from a Manifest's Lesson.
     */
    public static final class LessonSummary {
        public final long lessonId;
        public final String title;
        public final boolean completed;
        public final boolean offlineAllowed;
        public final String onlineOnlyReason;

        public LessonSummary(long lessonId, String title, boolean completed, boolean offlineAllowed, String onlineOnlyReason) {
            this.lessonId = lessonId;
            this.title = title;
            this.completed = completed;
            this.offlineAllowed = offlineAllowed;
            this.onlineOnlyReason = onlineOnlyReason;
        }
    }

    /** A verified lease. payload is the signed JSON text it was read from, kept so the vault can store and re-read it. */
    public static final class Manifest {
        public final String payload;
        /**
         * save, readManifest and isUsable all require site and deviceId to equal the vault's own
         * site URL and device id.
         */
        public final String site;
        /**
         * Names both the folder leases/<leaseId>/ and the file state/<leaseId>.json, which is why
         * the vault checks it with isId.
         */
        public final String leaseId;
        public final String accountId;
        public final String deviceId;
        public final String apiBase;
        public final long accountGeneration;
        public final long deviceGeneration;
        public final long courseId;
        public final String courseTitle;
        public final long courseGeneration;
        /**
         * Copied into each queued ProgressEvent, and compared with the catalog course's cycle
         * during reconciliation.
         */
        public final long cycle;
        /** Unix seconds. */
        public final long issuedAt;
        /**
         * Also in unix seconds. isUsable compares expiresAt * 1000 with the anchored server time
         * in milliseconds. For expiresAt 1000, a time of 999999 ms is still usable and 1000000 ms
         * is not.
         */
        public final long expiresAt;
        public final List<Lesson> lessons;
        public final List<Asset> assets;

        public Manifest(String payload, String site, String leaseId, String accountId, String deviceId, String apiBase,
                long accountGeneration, long deviceGeneration, long courseId, String courseTitle, long courseGeneration,
                long cycle, long issuedAt, long expiresAt, List<Lesson> lessons, List<Asset> assets) {
            this.payload = payload;
            this.site = site;
            this.leaseId = leaseId;
            this.accountId = accountId;
            this.deviceId = deviceId;
            this.apiBase = apiBase;
            this.accountGeneration = accountGeneration;
            this.deviceGeneration = deviceGeneration;
            this.courseId = courseId;
            this.courseTitle = courseTitle;
            this.courseGeneration = courseGeneration;
            this.cycle = cycle;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.lessons = Collections.unmodifiableList(lessons);
            this.assets = Collections.unmodifiableList(assets);
        }

        /**
         * Linear scan in which the first lesson with that id wins. null means the lease lacks the
         * lesson, and the vault answers that with a bad-request error.
         */
        public Lesson lesson(long lessonId) {
            for (Lesson lesson : lessons) if (lesson.lessonId == lessonId) return lesson;
            return null;
        }

        /**
         * Compares each stored id with equals, so a null argument finds nothing. A null result
         * tells openAsset that the id is not part of this lease.
         */
        public Asset asset(String assetId) {
            for (Asset asset : assets) if (asset.assetId.equals(assetId)) return asset;
            return null;
        }
    }

    /**
     * Full lesson content from a lease. Completing a lesson offline needs both availableOffline
     * and canCompleteOffline. When completed is true, completionState answers "completed" even
     * with nothing queued.
     */
    public static final class Lesson {
        public final long lessonId;
        public final long sectionId;
        public final String sectionTitle;
        public final String title;
        public final String html;
        public final boolean completed;
        public final boolean availableOffline;
        public final boolean canCompleteOffline;
        public final String onlineOnlyReason;
        public final List<String> assetIds;

        public Lesson(long lessonId, long sectionId, String sectionTitle, String title, String html, boolean completed,
                boolean availableOffline, boolean canCompleteOffline, String onlineOnlyReason, List<String> assetIds) {
            this.lessonId = lessonId;
            this.sectionId = sectionId;
            this.sectionTitle = sectionTitle;
            this.title = title;
            this.html = html;
            this.completed = completed;
            this.availableOffline = availableOffline;
            this.canCompleteOffline = canCompleteOffline;
            this.onlineOnlyReason = onlineOnlyReason;
            this.assetIds = Collections.unmodifiableList(assetIds);
        }
    }

    public static final class Asset {
        public final String assetId;
        public final String kind;
        public final String mime;
        /**
         * Exact byte count. save fails when the stream yields more or fewer bytes than this, and
         * openAsset refuses a stored file of any other length.
         */
        public final long size;
        public final String url;

        public Asset(String assetId, String kind, String mime, long size, String url) {
            this.assetId = assetId;
            this.kind = kind;
            this.mime = mime;
            this.size = size;
            this.url = url;
        }
    }

    /**
     * Stored as a two-element JSON array [positionMs, scrollY] keyed by the lesson id;
     * savePosition raises negative values to 0.
     */
    public static final class Position {
        public final long positionMs;
        public final int scrollY;

        public Position(long positionMs, int scrollY) {
            this.positionMs = positionMs;
            this.scrollY = scrollY;
        }
    }

    /** A queued offline completion; id is a random UUID string. */
    public static final class ProgressEvent {
        public final String id;
        public final long lessonId;
        /**
         * The manifest's cycle at the moment the completion was queued.
         */
        public final long cycle;

        public ProgressEvent(String id, long lessonId, long cycle) {
            this.id = id;
            this.lessonId = lessonId;
            this.cycle = cycle;
        }
    }

    /**
     * Events of one lease, at most 100, built by pendingProgress from state/<leaseId>.json.
     */
    public static final class ProgressBatch {
        public final String leaseId;
        public final List<ProgressEvent> events;

        public ProgressBatch(String leaseId, List<ProgressEvent> events) {
            this.leaseId = leaseId;
            this.events = Collections.unmodifiableList(events);
        }
    }

    public static final class ProgressResult {
        public final List<EventResult> results;
        public final double progress;

        public ProgressResult(List<EventResult> results, double progress) {
            this.results = Collections.unmodifiableList(results);
            this.progress = progress;
        }
    }

    /**
     * acknowledgeProgress matches id against the queued event ids. A status other than completed,
     * duplicate or rejected, or no result at all, leaves the event queued for the next sync.
     */
    public static final class EventResult {
        public final String id;
        public final long lessonId;
        /** "completed", "duplicate" or "rejected". */
        public final String status;
        public final String code;

        public EventResult(String id, long lessonId, String status, String code) {
            this.id = id;
            this.lessonId = lessonId;
            this.status = status;
            this.code = code;
        }
    }
}
