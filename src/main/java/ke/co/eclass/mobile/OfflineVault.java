/*
 * Keeps leased lesson copies and their side state on the device, and decides whether a copy may be
 * opened. The session anchor written by updateSession (account, generations, server time, elapsed
 * time, boot count and lock flag) gates the rest: a locked or different account gets no catalog,
 * no progress batches and no usable copies. save streams assets to .part files, renames them, then
 * writes manifest.json; readManifest re-parses that payload and checks it against this vault's
 * site and device id. Completions are queued per lease, read out by pendingProgress and settled by
 * acknowledgeProgress. Leases deleted by remove wait in releases.json until ackRelease drops them.
 */
package ke.co.eclass.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Private saved copies in files/offline-vault/: device-id, session.json (last session's account,
 * generations, time anchor and lock), courses.json (last catalog), releases.json (lease id to
 * account), leases/&lt;leaseId&gt;/ (one file per asset id, then manifest.json, the signed payload,
 * written last so its presence marks a whole copy) and state/&lt;leaseId&gt;.json (queued
 * completions, confirmed lessons, reading positions). Every state lives in the files, so two
 * vaults open at once agree; files are replaced by temp file and rename.
 */
public final class OfflineVault implements AutoCloseable {
    /**
     * Called once per asset by save, which closes the returned stream itself.
     */
    public interface Opener { InputStream open(OfflineModels.Asset asset) throws IOException; }
    /**
     * doneBytes accumulates across all assets and totalBytes is the sum of declared sizes. It is
     * called after every chunk written, so with two 100-byte assets the last call reports 200 of
     * 200.
     */
    public interface Progress { void update(long doneBytes, long totalBytes, String assetId); }

    /** Positional reads over one stored asset. */
    public static final class AssetReader implements Closeable {
        /**
         * Opened read-only by openAsset and owned by this reader until close.
         */
        private final RandomAccessFile file;
        /**
         * The declared asset size, which openAsset has already checked against the file length.
         */
        private final long size;

        AssetReader(RandomAccessFile file, long size) {
            this.file = file;
            this.size = size;
        }

        /** Reads up to count bytes at position; -1 at the end. */
        public int readAt(long position, byte[] buffer, int offset, int count) throws IOException {
            // Comparing count with buffer.length - offset avoids the int overflow that offset +
            // count could hit.
            if (position < 0 || offset < 0 || count < 0 || count > buffer.length - offset) throw new IOException("Invalid read.");
            // At or past the end it returns -1, like the end of a stream.
            if (position >= size) return -1;
            if (count == 0) return 0;
            // The read is capped at the bytes left: size 1000, position 900 and count 4096 read at
            // most 100. A positional channel read leaves the file pointer alone and may return
            // fewer bytes than asked.
            return file.getChannel().read(ByteBuffer.wrap(buffer, offset, (int) Math.min(count, size - position)), position);
        }

        public long size() { return size; }
        @Override public void close() throws IOException { file.close(); }
    }

    /** Serialises read-modify-write of the state files across every vault open in this process. */
    private static final Object LOCK = new Object();
    /**
     * Marker file. A lease folder without it is never listed or usable.
     */
    private static final String WHOLE = "manifest.json";
    private static final String STATE = "[a-f0-9]{64}\\.json";
    private final File root;
    private final ContentResolver resolver;
    private final String siteUrl;
    private final String deviceId;
    /**
     * Volatile because close may run on another thread while save's loop checks it before every
     * read.
     */
    private volatile boolean closed;

    public OfflineVault(Context context, String siteUrl) throws IOException {
        // The vault refuses a site URL that NavigationPolicy.classify does not report as INTERNAL
        // when compared with itself.
        if (NavigationPolicy.classify(siteUrl, siteUrl) != NavigationPolicy.Destination.INTERNAL) throw new IOException("HTTPS site required");
        this.siteUrl = siteUrl;
        resolver = context.getContentResolver();
        root = new File(context.getFilesDir(), "offline-vault");
        // Held so that two vaults created at once cannot each make a different id; the second one
        // reads the first one's file.
        synchronized (LOCK) {
            File file = new File(root, "device-id");
            String id = read(file);
            if (id == null) {
                // 32 random bytes become 64 hex characters. The & 0xff turns a byte of -1 into
                // "ff" instead of a negative number.
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                StringBuilder hex = new StringBuilder(64);
                for (byte item : random) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                id = hex.toString();
                write(file, id);
            }
            // A damaged existing device-id fails here rather than being replaced, so saved copies
            // tied to the old id are not silently orphaned.
            if (!OfflineModels.isId(id)) throw unavailable();
            deviceId = id;
        }
    }

    /** A random installation id, made once and kept. */
    public String getDeviceId() { return deviceId; }

    /**
     * A signed-in, configured, unrevoked session unlocks and becomes the anchor; any other session
     * locks.
     */
    public void updateSession(OfflineModels.Session session) throws IOException {
        ready();
        if (session == null) throw OfflineLease.bad();
        synchronized (LOCK) {
            try {
                // serverTime arrives in seconds and is stored in milliseconds, so 1000 becomes
                // 1000000. The boot count is saved so the anchor can tell whether elapsed time is
                // still comparable. A session that does not unlock keeps the old anchor fields and
                // only sets locked.
                JSONObject state = session.authenticated && session.configured && !session.deviceRevoked && OfflineModels.isId(session.accountId)
                        ? new JSONObject().put("account", session.accountId).put("accountGeneration", session.accountGeneration)
                                .put("deviceGeneration", session.deviceGeneration).put("serverTimeMillis", session.serverTime * 1000L)
                                .put("receivedElapsedMillis", session.receivedElapsedMillis).put("bootCount", bootCount()).put("locked", false)
                        : session().put("locked", true);
                write(file("session.json"), state.toString());
            } catch (JSONException e) {
                throw OfflineLease.bad();
            }
        }
    }

    public void lockSession() throws IOException {
        ready();
        synchronized (LOCK) {
            // Keeps the account, generations and time anchor and sets only the flag, so a later
            // unlock replaces them and isUsable refuses copies meanwhile.
            try { write(file("session.json"), session().put("locked", true).toString()); }
            catch (JSONException e) { throw OfflineLease.bad(); }
        }
    }

    /** Deletes the last account's copies, queues, positions and catalog, and locks. */
    public void clearAccount() throws IOException {
        ready();
        synchronized (LOCK) {
            // Read first because the steps below match files against this account. Monitors are
            // reentrant, so remove and lockSession can take LOCK again here.
            String account = session().optString("account", "");
            // Each removal also queues the lease in releases.json under its owner. The state file
            // loop then deletes that account's queued completions too.
            for (OfflineModels.Manifest manifest : list()) remove(manifest.leaseId);
            for (String name : names("state", STATE)) {
                JSONObject state = json(file("state/" + name));
                if (state != null && account.equals(state.optString("account"))) delete(file("state/" + name));
            }
            JSONObject courses = json(file("courses.json"));
            if (courses != null && account.equals(courses.optString("account"))) delete(file("courses.json"));
            lockSession();
        }
    }

    /**
     * Stores each asset from opener, then the manifest. cancel is polled before every read; a
     * failure or cancel deletes the partial copy.
     */
    public void save(OfflineModels.Manifest manifest, Opener opener, BooleanSupplier cancel, Progress progress) throws IOException {
        ready();
        // Fails before anything is written unless the lease names this vault's site and device id.
        if (!siteUrl.equals(manifest.site) || !deviceId.equals(manifest.deviceId)) throw OfflineLease.bad();
        File dir = file("leases/" + manifest.leaseId);
        long total = 0;
        for (OfflineModels.Asset asset : manifest.assets) total += asset.size;
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            // Dropping the marker first means an earlier whole copy of the same lease stops being
            // listed while its assets are overwritten.
            synchronized (LOCK) { delete(new File(dir, WHOLE)); }
            for (OfflineModels.Asset asset : manifest.assets) {
                File part = new File(dir, asset.assetId + ".part");
                long count = 0;
                try (InputStream input = opener.open(asset); FileOutputStream output = create(part)) {
                    while (true) {
                        // Checked before every read, including the first, so a cancel raised
                        // between assets stops the next one before any byte arrives.
                        if (closed || cancel.getAsBoolean()) throw new IOException("Saving was canceled.");
                        int read = input.read(buffer);
                        if (read < 0) break;
                        count += read;
                        // Fails on the first chunk that passes the declared size, before writing
                        // it.
                        if (count > asset.size) throw new IOException("The lesson asset exceeded its declared size.");
                        output.write(buffer, 0, read);
                        done += read;
                        progress.update(done, total, asset.assetId);
                    }
                    if (count != asset.size) throw new IOException("The lesson asset was incomplete.");
                    // The bytes are synced before the rename, so a file under its final name is
                    // never shorter than what was written.
                    output.getFD().sync();
                }
                rename(part, new File(dir, asset.assetId));
            }
            // Written last; until this rename succeeds, the copy is invisible to list and
            // readManifest.
            synchronized (LOCK) { write(new File(dir, WHOLE), manifest.payload); }
        } catch (IOException | RuntimeException e) {
            synchronized (LOCK) {
                try { delete(dir); } catch (IOException ignored) {
                    // A copy without manifest.json is never listed or usable.
                }
            }
            // The original failure is rethrown after cleanup, so the caller sees why saving
            // stopped.
            throw e;
        }
    }

    /** Whole copies of the last session's account, in lease id order. */
    public List<OfflineModels.Manifest> list() throws IOException {
        ready();
        // The account is taken even while locked, so a locked vault can still list copies. With no
        // session file the account is the empty string.
        String account = session().optString("account", "");
        List<OfflineModels.Manifest> output = new ArrayList<>();
        // Only folders named with 64 hex characters are read. readManifest throws for a folder
        // without manifest.json, which the catch below skips.
        for (String name : names("leases", "[a-f0-9]{64}")) {
            try {
                OfflineModels.Manifest manifest = readManifest(name);
                if (manifest.accountId.equals(account)) output.add(manifest);
            } catch (IOException ignored) {
                // Half-saved or damaged copies are skipped.
            }
        }
        return output;
    }

    public OfflineModels.Manifest readManifest(String leaseId) throws IOException {
        ready();
        if (!OfflineModels.isId(leaseId)) throw OfflineLease.bad();
        String payload = read(file("leases/" + leaseId + "/" + WHOLE));
        if (payload == null) throw new IOException("This saved lesson is unavailable.");
        OfflineModels.Manifest manifest = OfflineLease.parse(payload);
        // The payload's own lease id must match its folder name, so a copied or renamed folder is
        // rejected.
        if (!manifest.leaseId.equals(leaseId) || !manifest.site.equals(siteUrl) || !manifest.deviceId.equals(deviceId)) throw OfflineLease.bad();
        return manifest;
    }

    /** Deletes the copy and its positions and queues the lease for release; queued completions stay until synced. */
    public void remove(String leaseId) throws IOException {
        ready();
        if (!OfflineModels.isId(leaseId)) throw OfflineLease.bad();
        synchronized (LOCK) {
            try {
                String owner = session().optString("account", "");
                try { owner = readManifest(leaseId).accountId; } catch (IOException ignored) {
                    // A half-saved copy belongs to the last session's account.
                }
                File dir = file("leases/" + leaseId);
                // The marker is deleted before the folder, so a recursive delete that fails
                // partway leaves nothing listable.
                delete(new File(dir, WHOLE));
                delete(dir);
                JSONObject releases = json(file("releases.json"));
                // releases.json maps lease id to owner account. pendingReleases returns only the
                // unlocked account's entries.
                write(file("releases.json"), (releases == null ? new JSONObject() : releases).put(leaseId, owner).toString());
                JSONObject state = json(file("state/" + leaseId + ".json"));
                if (state != null) {
                    state.remove("positions");
                    JSONArray events = state.optJSONArray("events");
                    // Positions are always dropped. If no completions are queued, the whole state
                    // file goes, including its confirmed-lesson list.
                    if (events == null || events.length() == 0) delete(file("state/" + leaseId + ".json"));
                    else write(file("state/" + leaseId + ".json"), state.toString());
                }
            } catch (JSONException e) {
                throw OfflineLease.bad();
            }
        }
    }

    /** Leases of the unlocked account waiting for release. */
    public List<String> pendingReleases() throws IOException {
        ready();
        // null while locked, so an empty list is returned.
        String account = account();
        JSONObject releases = json(file("releases.json"));
        List<String> output = new ArrayList<>();
        if (account == null || releases == null) return output;
        for (Iterator<String> keys = releases.keys(); keys.hasNext(); ) {
            String leaseId = keys.next();
            if (account.equals(releases.optString(leaseId))) output.add(leaseId);
        }
        // Sorted because JSONObject key order is unspecified.
        Collections.sort(output);
        return output;
    }

    public void ackRelease(String leaseId) throws IOException {
        ready();
        synchronized (LOCK) {
            JSONObject releases = json(file("releases.json"));
            // Rewrites the file only when the id was present; an unknown id changes nothing.
            if (releases != null && releases.remove(leaseId) != null) write(file("releases.json"), releases.toString());
        }
    }

    public long usedBytes() throws IOException {
        ready();
        // Counts everything under the vault folder, including the device id, state files and any
        // leftover .part or .tmp files.
        return size(root);
    }

    public boolean isUsable(OfflineModels.Manifest manifest) {
        try {
            if (closed || manifest == null) return false;
            JSONObject state = session();
            // A missing session or a missing "locked" key reads as locked. A missing generation
            // makes getLong throw, and the catch below turns that into false.
            if (state.optBoolean("locked", true) || !manifest.accountId.equals(state.optString("account"))
                    || manifest.accountGeneration != state.getLong("accountGeneration")
                    || manifest.deviceGeneration != state.getLong("deviceGeneration")
                    || !manifest.site.equals(siteUrl) || !manifest.deviceId.equals(deviceId)) return false;
            // The stored server time, elapsed time and boot count, together with the current boot
            // count, give the estimated server time now in milliseconds. A negative estimate is
            // refused.
            long now = new OfflineLease.Anchor(state.getLong("serverTimeMillis"), state.getLong("receivedElapsedMillis"),
                    state.getLong("bootCount")).serverNowMillis(bootCount());
            // Also requires manifest.json to still exist, so a removed copy stops being usable
            // even through a Manifest object already held in memory.
            return now >= 0 && manifest.expiresAt * 1000L > now && file("leases/" + manifest.leaseId + "/" + WHOLE).isFile();
        } catch (IOException | JSONException | RuntimeException e) {
            return false;
        }
    }

    public void assertUsable(OfflineModels.Manifest manifest) throws IOException {
        if (!isUsable(manifest)) throw new IOException("Saved learning is locked or expired. Reconnect to refresh access.");
    }

    public void cacheCourses(List<OfflineModels.Course> courses) throws IOException {
        ready();
        synchronized (LOCK) {
            String account = account();
            // While locked, the catalog is silently not cached.
            if (account == null) return;
            try {
                JSONArray rows = new JSONArray();
                for (OfflineModels.Course course : courses) {
                    JSONArray sections = new JSONArray();
                    for (OfflineModels.Section section : course.sections) {
                        JSONArray lessons = new JSONArray();
                        for (OfflineModels.LessonSummary lesson : section.lessons) {
                            lessons.put(new JSONObject().put("id", lesson.lessonId).put("title", lesson.title).put("completed", lesson.completed)
                                    .put("offlineAllowed", lesson.offlineAllowed).put("onlineOnlyReason", lesson.onlineOnlyReason));
                        }
                        sections.put(new JSONObject().put("id", section.sectionId).put("title", section.title).put("lessons", lessons));
                    }
                    rows.put(new JSONObject().put("id", course.courseId).put("title", course.title).put("instructor", course.instructor)
                            .put("url", course.url).put("progress", course.progressPercent).put("offlineAllowed", course.offlineAllowed)
                            .put("courseGeneration", course.courseGeneration).put("cycle", course.cycle).put("sections", sections));
                }
                // Stamped with the account so cachedCourses and clearAccount serve or delete it
                // only for that account.
                write(file("courses.json"), new JSONObject().put("account", account).put("courses", rows).toString());
            } catch (JSONException e) {
                throw OfflineLease.bad();
            }
        }
    }

    /** The last catalog of the unlocked account, read back as strictly as the service's answer. */
    public List<OfflineModels.Course> cachedCourses() throws IOException {
        ready();
        String account = account();
        JSONObject cache = json(file("courses.json"));
        if (account == null || cache == null || !account.equals(cache.optString("account"))) return Collections.emptyList();
        return OfflineBackendClient.decodeCourses(cache, siteUrl);
    }

    /** Removes copies whose course left the catalog, is no longer offline, or changed generation or cycle. */
    public void reconcileCourses(List<OfflineModels.Course> courses) throws IOException {
        ready();
        // A locked vault removes nothing, since it cannot tell which account the catalog belongs
        // to.
        if (account() == null) return;
        for (OfflineModels.Manifest manifest : list()) {
            OfflineModels.Course match = null;
            // If the catalog repeats a course id, the last entry wins.
            for (OfflineModels.Course course : courses) if (course.courseId == manifest.courseId) match = course;
            if (match == null || !match.offlineAllowed || match.courseGeneration != manifest.courseGeneration
                    || match.cycle != manifest.cycle) remove(manifest.leaseId);
        }
    }

    /** Queues one completion per lesson of a usable copy; a pending or completed lesson is left as it is. */
    public void queueCompletion(OfflineModels.Manifest manifest, long lessonId) throws IOException {
        assertUsable(manifest);
        OfflineModels.Lesson lesson = manifest.lesson(lessonId);
        // Both flags must hold. A lesson missing from this lease fails here as well.
        if (lesson == null || !lesson.availableOffline || !lesson.canCompleteOffline) throw new IOException("This lesson cannot be completed offline.");
        synchronized (LOCK) {
            // The check and the append happen under the same LOCK, so two calls for one lesson
            // cannot queue two events.
            if (!"none".equals(completionState(manifest, lessonId))) return;
            try {
                JSONObject state = state(manifest);
                // The random id is what acknowledgeProgress later matches against the service's
                // results.
                state.getJSONArray("events").put(new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("lessonId", lessonId).put("cycle", manifest.cycle));
                write(file("state/" + manifest.leaseId + ".json"), state.toString());
            } catch (JSONException e) {
                throw OfflineLease.bad();
            }
        }
    }

    /** "completed" when the lease or the service says so, "pending" while queued, else "none". */
    public String completionState(OfflineModels.Manifest manifest, long lessonId) throws IOException {
        ready();
        OfflineModels.Lesson lesson = manifest.lesson(lessonId);
        if (lesson == null) throw OfflineLease.bad();
        try {
            JSONObject state = state(manifest);
            JSONArray completed = state.getJSONArray("completed");
            // Lessons confirmed by the service are checked first, then the lease's own completed
            // flag, then the queue.
            for (int i = 0; i < completed.length(); i++) if (completed.getLong(i) == lessonId) return "completed";
            if (lesson.completed) return "completed";
            JSONArray events = state.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) if (events.getJSONObject(i).getLong("lessonId") == lessonId) return "pending";
            return "none";
        } catch (JSONException e) {
            throw OfflineLease.bad();
        }
    }

    /** Queued completions of the unlocked account, at most 100 per batch. */
    public List<OfflineModels.ProgressBatch> pendingProgress() throws IOException {
        ready();
        String account = account();
        List<OfflineModels.ProgressBatch> output = new ArrayList<>();
        if (account == null) return output;
        try {
            for (String name : names("state", STATE)) {
                JSONObject state = json(file("state/" + name));
                // State files of another account are skipped, which keeps their completions queued
                // for later.
                if (state == null || !account.equals(state.optString("account"))) continue;
                JSONArray events = state.optJSONArray("events");
                List<OfflineModels.ProgressEvent> batch = new ArrayList<>();
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    batch.add(new OfflineModels.ProgressEvent(event.getString("id"), event.getLong("lessonId"), event.getLong("cycle")));
                    // A batch is closed at 100 events or at the last one, so 250 events become
                    // batches of 100, 100 and 50. The lease id is the state file name without
                    // ".json".
                    if (batch.size() == 100 || i == events.length() - 1) {
                        output.add(new OfflineModels.ProgressBatch(name.substring(0, 64), batch));
                        batch = new ArrayList<>();
                    }
                }
            }
        } catch (JSONException e) {
            throw OfflineLease.bad();
        }
        return output;
    }

    /** completed and duplicate confirm the lesson; rejected drops the event so it may be queued again. */
    public void acknowledgeProgress(String leaseId, List<OfflineModels.EventResult> results) throws IOException {
        ready();
        if (!OfflineModels.isId(leaseId)) throw OfflineLease.bad();
        synchronized (LOCK) {
            File file = file("state/" + leaseId + ".json");
            JSONObject state = json(file);
            // With no state file, the results are ignored.
            if (state == null) return;
            try {
                JSONArray events = state.getJSONArray("events");
                JSONArray kept = new JSONArray();
                JSONArray completed = state.getJSONArray("completed");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    String status = null;
                    // If two results share an id, the last one decides the event's status.
                    for (OfflineModels.EventResult result : results) if (result.id.equals(event.getString("id"))) status = result.status;
                    if ("completed".equals(status) || "duplicate".equals(status)) completed.put(event.getLong("lessonId"));
                    else if (!"rejected".equals(status)) kept.put(event);
                }
                state.put("events", kept);
                // When nothing is queued and the copy is gone, the state file is deleted, which
                // also drops its confirmed list.
                if (kept.length() == 0 && !file("leases/" + leaseId + "/" + WHOLE).isFile()) delete(file);
                else write(file, state.toString());
            } catch (JSONException e) {
                throw OfflineLease.bad();
            }
        }
    }

    public OfflineVault.AssetReader openAsset(OfflineModels.Manifest manifest, String assetId) throws IOException {
        assertUsable(manifest);
        OfflineModels.Asset asset = manifest.asset(assetId);
        if (asset == null) throw OfflineLease.bad();
        // The asset id was found in the manifest above, so the opened path stays inside this
        // lease's folder.
        RandomAccessFile file = new RandomAccessFile(file("leases/" + manifest.leaseId + "/" + assetId), "r");
        // A stored file whose length differs from the declared size is closed and refused.
        if (file.length() != asset.size) {
            file.close();
            throw OfflineLease.bad();
        }
        return new AssetReader(file, asset.size);
    }

    /** null when none was saved. */
    public OfflineModels.Position readPosition(OfflineModels.Manifest manifest, long lessonId) throws IOException {
        ready();
        try {
            JSONObject positions = state(manifest).optJSONObject("positions");
            // Positions are keyed by the lesson id in decimal.
            JSONArray position = positions == null ? null : positions.optJSONArray(Long.toString(lessonId));
            return position == null ? null : new OfflineModels.Position(position.getLong(0), position.getInt(1));
        } catch (JSONException e) {
            throw OfflineLease.bad();
        }
    }

    public void savePosition(OfflineModels.Manifest manifest, long lessonId, long positionMs, int scrollY) throws IOException {
        ready();
        // Needs only a lesson in the manifest and a whole copy; lock and expiry are not checked
        // here.
        if (manifest.lesson(lessonId) == null || !file("leases/" + manifest.leaseId + "/" + WHOLE).isFile()) throw OfflineLease.bad();
        synchronized (LOCK) {
            try {
                JSONObject state = state(manifest);
                JSONObject positions = state.optJSONObject("positions");
                if (positions == null) positions = new JSONObject();
                // Negative values are stored as 0.
                positions.put(Long.toString(lessonId), new JSONArray().put(Math.max(0, positionMs)).put(Math.max(0, scrollY)));
                write(file("state/" + manifest.leaseId + ".json"), state.put("positions", positions).toString());
            } catch (JSONException e) {
                throw OfflineLease.bad();
            }
        }
    }

    /**
     * Only sets the flag. AssetReaders already handed out stay open, later calls throw, and
     * isUsable returns false.
     */
    @Override public void close() { closed = true; }

    /** The stored lease state, or a fresh one owned by the manifest's account. */
    private JSONObject state(OfflineModels.Manifest manifest) throws IOException, JSONException {
        // Checked because the lease id becomes part of a file path.
        if (!OfflineModels.isId(manifest.leaseId)) throw OfflineLease.bad();
        JSONObject state = json(file("state/" + manifest.leaseId + ".json"));
        // A fresh state belongs to the manifest's account, which is how pendingProgress and
        // clearAccount filter it later.
        if (state == null) state = new JSONObject().put("account", manifest.accountId);
        if (!state.has("events")) state.put("events", new JSONArray());
        if (!state.has("completed")) state.put("completed", new JSONArray());
        return state;
    }

    private JSONObject session() throws IOException {
        JSONObject state = json(file("session.json"));
        // A missing session reads as an empty object, which counts as locked and without an
        // account.
        return state == null ? new JSONObject() : state;
    }

    /** The last session's account while unlocked, else null. */
    private String account() throws IOException {
        JSONObject state = session();
        String account = state.optString("account", "");
        return state.optBoolean("locked", true) || !OfflineModels.isId(account) ? null : account;
    }

    private long bootCount() {
        // The default of -1 is returned when the platform setting is absent.
        return Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1);
    }

    private void ready() throws IOException {
        if (closed) throw unavailable();
    }

    private File file(String path) { return new File(root, path); }

    /** The sorted names in a folder that match pattern, so leftover temp files are never read. */
    private List<String> names(String folder, String pattern) {
        // list() gives null for a missing folder, which yields an empty result.
        String[] names = file(folder).list();
        List<String> output = new ArrayList<>();
        if (names != null) for (String name : names) if (name.matches(pattern)) output.add(name);
        Collections.sort(output);
        return output;
    }

    private static IOException unavailable() { return new IOException("Private offline storage is unavailable."); }

    private static JSONObject json(File file) throws IOException {
        String text = read(file);
        try { return text == null ? null : new JSONObject(text); }
        catch (JSONException e) { throw OfflineLease.bad(); }
    }

    private static String read(File file) throws IOException {
        // A missing file gives null rather than an error.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static FileOutputStream create(File file) throws IOException {
        File parent = file.getParentFile();
        // Parent folders are made on demand, so a first write into leases/ or state/ needs no
        // setup.
        if (!parent.isDirectory() && !parent.mkdirs()) throw unavailable();
        return new FileOutputStream(file);
    }

    /** Writes a temp file and renames it over the target, so a reader sees the old or the new text. */
    private static void write(File file, String text) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = create(temp)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            // Synced before the rename, so the renamed file holds the full text.
            output.getFD().sync();
        }
        rename(temp, file);
    }

    private static void rename(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            // The temp file is removed on failure, so no .tmp is left behind.
            from.delete();
            throw unavailable();
        }
    }

    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        // Children are removed before their folder. A path that does not exist is not an error.
        if (children != null) for (File child : children) delete(child);
        if (file.exists() && !file.delete()) throw unavailable();
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        // A missing path counts as 0 bytes, and a folder adds the sizes of everything below it.
        long total = file.isFile() ? file.length() : 0;
        if (children != null) for (File child : children) total += size(child);
        return total;
    }
}
