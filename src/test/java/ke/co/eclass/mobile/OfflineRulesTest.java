/*
 * Builds a signed seven-day offline course lease and checks that OfflineLease.verify accepts it
 * only for the right key, account, device, time and assets. It then stores that lease in
 * OfflineVault and tests when the saved copy may be used and how queued lesson completions are
 * settled. The last tests drive OnlineLearningState through begin, accept and snapshot. The shared
 * fixtures are payload for the lease JSON, verify for signing and checking, and saved for a vault
 * already holding a whole copy under an unlocked session. Robolectric supplies SystemClock and
 * Settings, and ShadowSystemClock moves elapsed time forward.
 */
package ke.co.eclass.mobile;

import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The offline lease, the vault's rules and the All courses state. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {
    /**
     * Every asset URL in payload is built under API, and verify is given API as the expected base,
     * so an asset URL anywhere else is refused.
     */
    static final String SITE = BuildConfig.SITE_URL, API = SITE + "wp-json/eclass-offline/v1/";
    /**
     * Each id is 64 characters from hex(). hex('d') is the foreign value used in the negative
     * cases.
     */
    static final String ACCOUNT = hex('a'), LEASE = hex('b'), DEVICE = hex('c');
    /**
     * Both values are epoch seconds, and EXPIRES is ISSUED plus 604,800. Tests multiply them by
     * 1000 wherever milliseconds are needed.
     */
    static final long ISSUED = 1_700_000_000L, EXPIRES = ISSUED + 7 * 24 * 3600;
    /**
     * Its length of 4 is written into payload as the asset size, so a stream of 3 bytes does not
     * match it.
     */
    static final byte[] IMAGE = { 1, 2, 3, 4 };
    static final String LIST = "{\"authenticated\":true,\"myCourses\":{\"version\":1,\"available\":true,\"total\":0,\"items\":[]}}";
    /**
     * verify always hands this key's public half to OfflineLease as the expected signer.
     */
    final KeyPair key = keys("secp256r1");


    @Test
    public void leaseVerifiesOnlyTheSessionKeysSignatureBoundToThisAccountDeviceAndAssets() throws Exception {
        String good = payload(DEVICE).toString();
        OfflineModels.Manifest manifest = verify(good, key, ACCOUNT, DEVICE, ISSUED * 1000L);
        assertEquals(LEASE, manifest.leaseId);
        assertEquals(API + "assets/" + LEASE + "/img-1", manifest.asset("img-1").url);
        // The payload is signed by a fresh key, so the signature cannot match the expected public
        // key.
        assertThrows(IOException.class, () -> verify(good, keys("secp256r1"), ACCOUNT, DEVICE, ISSUED * 1000L));
        assertThrows(IOException.class, () -> verify(good, key, hex('d'), DEVICE, ISSUED * 1000L));
        assertThrows(IOException.class, () -> verify(good, key, ACCOUNT, hex('d'), ISSUED * 1000L));
        // Server time exactly at EXPIRES is refused, so a lease is only valid strictly before
        // expiresAt.
        assertThrows(IOException.class, () -> verify(good, key, ACCOUNT, DEVICE, EXPIRES * 1000L));
        JSONObject foreignUrl = payload(DEVICE);
        // The payload is re-signed with the good key, so only the asset URL check can reject it:
        // the URL now sits under another lease id.
        foreignUrl.getJSONArray("assets").getJSONObject(0).put("url", API + "assets/" + hex('d') + "/img-1");
        assertThrows(IOException.class, () -> verify(foreignUrl.toString(), key, ACCOUNT, DEVICE, ISSUED * 1000L));
        JSONObject unlisted = payload(DEVICE);
        // Lesson 2 names img-2, which is not in the assets list.
        unlisted.getJSONArray("lessons").getJSONObject(1).put("assetIds", new JSONArray().put("img-2"));
        assertThrows(IOException.class, () -> verify(unlisted.toString(), key, ACCOUNT, DEVICE, ISSUED * 1000L));
        // publicKey refuses a well-formed key on a different curve than the one used to sign here.
        assertThrows(IOException.class, () -> OfflineLease.publicKey(Base64.getEncoder().encodeToString(keys("secp384r1").getPublic().getEncoded())));
    }

    @Test
    public void vaultCopyIsUsableOnlyUnlockedForItsGenerationsAndBeforeExpiry() throws Exception {
        OfflineVault vault = new OfflineVault(RuntimeEnvironment.getApplication(), SITE);
        OfflineModels.Manifest manifest = saved(vault);
        assertTrue(vault.isUsable(manifest));
        // Locking the session alone makes an otherwise valid copy unusable.
        vault.lockSession();
        assertFalse(vault.isUsable(manifest));
        vault.updateSession(session(hex('d'), 1, 0, ISSUED));
        assertFalse(vault.isUsable(manifest));
        // Generation 2 no longer matches the manifest's accountGeneration of 1. The next case does
        // the same for deviceGeneration, 1 against 0.
        vault.updateSession(session(ACCOUNT, 2, 0, ISSUED));
        assertFalse(vault.isUsable(manifest));
        vault.updateSession(session(ACCOUNT, 1, 1, ISSUED));
        assertFalse(vault.isUsable(manifest));
        // The session puts server time 1 second before expiry at the current elapsed clock. After
        // 999 ms the vault is still inside the lease, and 1 ms more reaches EXPIRES.
        vault.updateSession(session(ACCOUNT, 1, 0, EXPIRES - 1));
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertTrue(vault.isUsable(manifest));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(vault.isUsable(manifest));
        vault.updateSession(session(ACCOUNT, 1, 0, ISSUED));
        // Changing BOOT_COUNT makes the recorded session stop counting. Recording the same session
        // again restores use.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        assertFalse(vault.isUsable(manifest));
        vault.updateSession(session(ACCOUNT, 1, 0, ISSUED));
        assertTrue(vault.isUsable(manifest));
    }

    @Test
    public void vaultKeepsNoCopyThatIsNotWhole() throws Exception {
        OfflineVault vault = new OfflineVault(RuntimeEnvironment.getApplication(), SITE);
        OfflineModels.Manifest manifest = saved(vault);
        // The stream gives 3 of the 4 declared bytes. The failed save also drops the copy already
        // saved, so list() ends up empty.
        assertThrows(IOException.class, () -> vault.save(manifest, asset -> new ByteArrayInputStream(new byte[3]), () -> false, (d, t, a) -> { }));
        assertFalse(vault.isUsable(manifest));
        assertTrue(vault.list().isEmpty());
        // The full bytes are given, but the check passed in returns true, and the save fails
        // anyway.
        assertThrows(IOException.class, () -> vault.save(manifest, asset -> new ByteArrayInputStream(IMAGE), () -> true, (d, t, a) -> { }));
        assertFalse(vault.isUsable(manifest));
    }

    @Test
    public void vaultAcknowledgementConfirmsCompletedAndDuplicateDropsRejectedKeepsUnanswered() throws Exception {
        OfflineVault vault = new OfflineVault(RuntimeEnvironment.getApplication(), SITE);
        OfflineModels.Manifest manifest = saved(vault);
        // Queues lessons 1 to 4. The events come back in queue order, so events.get(i) belongs to
        // lesson i + 1.
        for (long lesson = 1; lesson <= 4; lesson++) vault.queueCompletion(manifest, lesson);
        List<OfflineModels.ProgressEvent> events = vault.pendingProgress().get(0).events;
        assertEquals(4, events.size());
        List<OfflineModels.EventResult> results = new ArrayList<>();
        String[] statuses = { "completed", "duplicate", "rejected" };
        for (int index = 0; index < 3; index++) {
            // Lessons 1 to 3 get the sequence numbers 1, 2 and 3 with statuses completed,
            // duplicate and rejected. Lesson 4 gets no answer.
            results.add(new OfflineModels.EventResult(events.get(index).id, index + 1, statuses[index], ""));
        }
        vault.acknowledgeProgress(LEASE, results);
        List<String> states = new ArrayList<>();
        for (long lesson = 1; lesson <= 4; lesson++) states.add(vault.completionState(manifest, lesson));
        // Both completed and duplicate read as completed, rejected goes back to none, and
        // unanswered stays pending as the only event still queued.
        assertEquals(Arrays.asList("completed", "completed", "none", "pending"), states);
        assertEquals(4, vault.pendingProgress().get(0).events.get(0).lessonId);
        assertEquals(1, vault.pendingProgress().get(0).events.size());
    }

    @Test
    public void onlineResultCountsOnlyForTheCurrentRequestItsCookiesAndAnActiveView() throws Exception {
        OnlineLearningState state = new OnlineLearningState();
        MobileMyCourses courses = courses(LIST);
        // An inactive view gets no request. A second begin while the first is still open is
        // refused.
        assertNull(state.begin(DEVICE, false));
        OnlineLearningState.Request first = state.begin(DEVICE, true);
        assertNull(state.begin(DEVICE, true));
        // Invalidating makes first stale, so its result is dropped and the state stays IDLE and
        // not loading.
        state.invalidate();
        state.accept(first, DEVICE, true, courses);
        assertEquals(OnlineLearningState.State.IDLE, state.state());
        assertFalse(state.loading());
        // The result comes back for a different fingerprint from the one the request began with.
        state.accept(state.begin(DEVICE, true), ACCOUNT, true, courses);
        assertEquals(OnlineLearningState.State.UNAVAILABLE, state.state());
        state.accept(state.begin(DEVICE, true), DEVICE, false, courses);
        assertEquals(OnlineLearningState.State.IDLE, state.state());
        // A malformed fingerprint gets no request and sets UNAVAILABLE.
        assertNull(state.begin("not-a-fingerprint", true));
        assertEquals(OnlineLearningState.State.UNAVAILABLE, state.state());
    }

    @Test
    public void onlineResultSetsGuestUnavailableOrOneSnapshot() throws Exception {
        OnlineLearningState state = new OnlineLearningState();
        // A missing result, or a signed-in result without a myCourses block, sets UNAVAILABLE. A
        // signed-out result sets GUEST and keeps no snapshot.
        state.accept(state.begin(DEVICE, true), DEVICE, true, null);
        assertEquals(OnlineLearningState.State.UNAVAILABLE, state.state());
        state.accept(state.begin(DEVICE, true), DEVICE, true, courses("{\"authenticated\":true}"));
        assertEquals(OnlineLearningState.State.UNAVAILABLE, state.state());
        state.accept(state.begin(DEVICE, true), DEVICE, true, courses("{\"authenticated\":false}"));
        assertEquals(OnlineLearningState.State.GUEST, state.state());
        assertNull(state.snapshot(DEVICE, true));
        MobileMyCourses courses = courses(LIST);
        state.accept(state.begin(DEVICE, true), DEVICE, true, courses);
        assertEquals(OnlineLearningState.State.READY, state.state());
        // The snapshot is the same accepted instance on every read, but only for the matching
        // fingerprint in an active view.
        assertSame(courses, state.snapshot(DEVICE, true));
        assertSame(courses, state.snapshot(DEVICE, true));
        assertNull(state.snapshot(ACCOUNT, true));
        assertNull(state.snapshot(DEVICE, false));
        // Starting a new request throws away the READY snapshot.
        state.begin(DEVICE, true);
        assertNull(state.snapshot(DEVICE, true));
    }

    static String hex(char c) {
        // The value has 64 characters, the same length as the ids it stands in for.
        char[] value = new char[64];
        Arrays.fill(value, c);
        return new String(value);
    }

    static KeyPair keys(String curve) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(curve));
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Turns setup failures into test errors, so callers need no checked exception.
            throw new AssertionError(e);
        }
    }

    /** Four lessons that may be completed offline; the first shows image img-1. */
    static JSONObject payload(String device) throws Exception {
        JSONArray lessons = new JSONArray();
        // Every lesson can be completed offline, and only lesson 1 lists an asset.
        for (int id = 1; id <= 4; id++) {
            lessons.put(new JSONObject().put("id", id).put("sectionId", 11).put("sectionTitle", "Ledgers")
                    .put("title", "Lesson " + id).put("html", "<p>Text</p>").put("completed", false)
                    .put("availableOffline", true).put("canCompleteOffline", true).put("onlineOnlyReason", "")
                    .put("assetIds", id == 1 ? new JSONArray().put("img-1") : new JSONArray()));
        }
        JSONArray assets = new JSONArray().put(new JSONObject().put("id", "img-1").put("kind", "image")
                .put("mime", "image/png").put("size", IMAGE.length).put("url", API + "assets/" + LEASE + "/img-1"));
        // accountGeneration 1 and deviceGeneration 0 match session(ACCOUNT, 1, 0, ...) in saved.
        // Any other generation makes the copy unusable.
        return new JSONObject().put("version", 1).put("site", SITE).put("leaseId", LEASE).put("accountId", ACCOUNT)
                .put("deviceId", device).put("apiBase", API).put("accountGeneration", 1).put("deviceGeneration", 0)
                .put("courseId", 101).put("courseTitle", "Accounting").put("courseGeneration", 1).put("cycle", 1)
                .put("issuedAt", ISSUED).put("expiresAt", EXPIRES).put("lessons", lessons).put("assets", assets);
    }

    /**
     * Signs the exact UTF-8 bytes with signer, while the trusted public key is always key. The
     * anchor pairs serverMillis with the current elapsed clock.
     */
    OfflineModels.Manifest verify(String payload, KeyPair signer, String account, String device, long serverMillis) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer.getPrivate());
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        return OfflineLease.verify(payload, Base64.getEncoder().encodeToString(signature.sign()),
                Base64.getEncoder().encodeToString(key.getPublic().getEncoded()), SITE, account, device, API,
                new OfflineLease.Anchor(serverMillis, SystemClock.elapsedRealtime(), -1));
    }

    static OfflineModels.Session session(String account, long accountGeneration, long deviceGeneration, long serverTime) {
        // Anchors serverTime, in seconds, to the current elapsedRealtime, so ShadowSystemClock
        // advances the vault's idea of server time.
        return new OfflineModels.Session(true, true, "nonce", account, API, serverTime, "", SystemClock.elapsedRealtime(),
                accountGeneration, deviceGeneration, false);
    }

    /** A whole copy in the vault under an unlocked session of its account. */
    static OfflineModels.Manifest saved(OfflineVault vault) throws Exception {
        // Parses the lease without checking a signature. The deviceId comes from this vault, so
        // the copy is bound to it.
        OfflineModels.Manifest manifest = OfflineLease.parse(payload(vault.getDeviceId()).toString());
        vault.updateSession(session(ACCOUNT, 1, 0, ISSUED));
        vault.save(manifest, asset -> new ByteArrayInputStream(IMAGE), () -> false, (done, total, asset) -> { });
        return manifest;
    }

    static MobileMyCourses courses(String json) throws IOException {
        // SITE is passed as the site every parsed path and URL is checked against.
        return MobileMyCourses.parse(json, SITE);
    }
}
