package ke.co.eclass.mobile;

import android.os.SystemClock;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed offline lease: an ECDSA P-256 / SHA-256 signature over the payload's UTF-8 bytes,
 * checked with the session's key, and strict readers for the service's JSON.
 */
public final class OfflineLease {
    static final String ASSET_ID = "[A-Za-z0-9_-]{1,64}";
    /** The order of NIST P-256, which tells that curve apart from any other 256-bit one. */
    private static final BigInteger P256_ORDER = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private static final int MAX_ITEMS = 10_000;

    private OfflineLease() { }

    /**
     * Server time pinned to the monotonic clock. bootCount is the device's boot count when the
     * time was received, or -1 while unknown.
     */
    public static final class Anchor {
        public final long serverTimeMillis;
        public final long receivedElapsedMillis;
        public final long bootCount;

        public Anchor(long serverTimeMillis, long receivedElapsedMillis, long bootCount) {
            this.serverTimeMillis = serverTimeMillis;
            this.receivedElapsedMillis = receivedElapsedMillis;
            this.bootCount = bootCount;
        }

        /**
         * Estimated server time now, in milliseconds, or -1 when the anchor cannot be trusted: the
         * boot count differs from the one at receipt, or elapsedRealtime went back (a reboot).
         */
        public long serverNowMillis(long currentBootCount) {
            long now = SystemClock.elapsedRealtime();
            if (currentBootCount != bootCount || now < receivedElapsedMillis) return -1;
            return serverTimeMillis + (now - receivedElapsedMillis);
        }
    }

    public static IOException bad() { return new IOException("The offline lesson data was invalid."); }

    /** A JSON number holding a whole value within min..max. */
    public static long integer(JSONObject object, String key, long min, long max) throws IOException {
        Object value = object.opt(key);
        long result;
        if (value instanceof Integer || value instanceof Long) result = ((Number) value).longValue();
        else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            // Beyond 2^53 a double no longer holds every whole value exactly.
            if (number != Math.rint(number) || Math.abs(number) > 9_007_199_254_740_992.0) throw bad();
            result = (long) number;
        } else throw bad();
        if (result < min || result > max) throw bad();
        return result;
    }

    /** A JSON string of at most max characters without control characters. */
    public static String string(JSONObject object, String key, int max) throws IOException {
        return text(object, key, max, false);
    }

    public static PublicKey publicKey(String value) throws IOException {
        try {
            if (value == null || value.length() > 1024) throw bad();
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(value)));
            if (!(key instanceof ECPublicKey) || !P256_ORDER.equals(((ECPublicKey) key).getParams().getOrder())) throw bad();
            return key;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw bad();
        }
    }

    /**
     * Returns the manifest only when the signature checks and every field is well formed and
     * bound to this site, account, device and API base, and the lease has not expired by the
     * anchor's estimate of server time.
     */
    public static OfflineModels.Manifest verify(String payload, String signature, String publicKey, String siteUrl,
            String accountId, String deviceId, String apiBase, Anchor anchor) throws IOException {
        if (payload == null || signature == null || anchor == null) throw bad();
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey(publicKey));
            verifier.update(payload.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signature))) throw bad();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw bad();
        }
        OfflineModels.Manifest manifest = parse(payload);
        // The anchor was taken just now in this boot, so only the monotonic clock is compared.
        long now = anchor.serverNowMillis(anchor.bootCount);
        if (!manifest.site.equals(siteUrl) || !manifest.accountId.equals(accountId) || !manifest.deviceId.equals(deviceId)
                || !manifest.apiBase.equals(apiBase) || now < 0 || manifest.expiresAt * 1000L <= now) throw bad();
        return manifest;
    }

    /** Reads a payload's fields strictly; the signature and bindings are verify's job. */
    static OfflineModels.Manifest parse(String payload) throws IOException {
        try {
            JSONObject root = new JSONObject(payload);
            integer(root, "version", 1, 1);
            String site = string(root, "site", 2048);
            String leaseId = string(root, "leaseId", 64);
            String accountId = string(root, "accountId", 64);
            String deviceId = string(root, "deviceId", 64);
            String apiBase = string(root, "apiBase", 2048);
            if (!OfflineModels.isId(leaseId) || !OfflineModels.isId(accountId) || !OfflineModels.isId(deviceId)) throw bad();
            long issuedAt = integer(root, "issuedAt", 1, Long.MAX_VALUE / 1000L - 1);
            long expiresAt = integer(root, "expiresAt", issuedAt + 1, Long.MAX_VALUE / 1000L);
            JSONArray rawAssets = root.getJSONArray("assets");
            if (rawAssets.length() > MAX_ITEMS) throw bad();
            List<OfflineModels.Asset> assets = new ArrayList<>();
            Set<String> assetIds = new HashSet<>();
            for (int i = 0; i < rawAssets.length(); i++) {
                JSONObject row = rawAssets.getJSONObject(i);
                String id = string(row, "id", 64);
                String mime = string(row, "mime", 100);
                String url = string(row, "url", 4096);
                // openAsset compares the lowercased response type with mime, so mime is lowercase.
                if (!id.matches(ASSET_ID) || !assetIds.add(id) || !mime.matches("[a-z0-9][a-z0-9.+-]*/[a-z0-9][a-z0-9.+-]*")
                        || !url.equals(apiBase + "assets/" + leaseId + "/" + id)) throw bad();
                String kind = string(row, "kind", 40);
                if (kind.isEmpty()) throw bad();
                assets.add(new OfflineModels.Asset(id, kind, mime, integer(row, "size", 1, 1L << 40), url));
            }
            JSONArray rawLessons = root.getJSONArray("lessons");
            if (rawLessons.length() < 1 || rawLessons.length() > MAX_ITEMS) throw bad();
            List<OfflineModels.Lesson> lessons = new ArrayList<>();
            Set<Long> lessonIds = new HashSet<>();
            for (int i = 0; i < rawLessons.length(); i++) {
                JSONObject row = rawLessons.getJSONObject(i);
                long id = integer(row, "id", 1, Long.MAX_VALUE);
                JSONArray rawIds = row.getJSONArray("assetIds");
                if (!lessonIds.add(id) || rawIds.length() > MAX_ITEMS) throw bad();
                List<String> ids = new ArrayList<>();
                for (int a = 0; a < rawIds.length(); a++) {
                    Object value = rawIds.get(a);
                    if (!(value instanceof String) || !assetIds.contains(value) || ids.contains(value)) throw bad();
                    ids.add((String) value);
                }
                lessons.add(new OfflineModels.Lesson(id, integer(row, "sectionId", 0, Long.MAX_VALUE),
                        string(row, "sectionTitle", 1000), string(row, "title", 1000), text(row, "html", 8 * 1024 * 1024, true),
                        flag(row, "completed"), flag(row, "availableOffline"), flag(row, "canCompleteOffline"),
                        string(row, "onlineOnlyReason", 1000), ids));
            }
            return new OfflineModels.Manifest(payload, site, leaseId, accountId, deviceId, apiBase,
                    integer(root, "accountGeneration", 1, Integer.MAX_VALUE), integer(root, "deviceGeneration", 0, Integer.MAX_VALUE),
                    integer(root, "courseId", 1, Long.MAX_VALUE), string(root, "courseTitle", 1000),
                    integer(root, "courseGeneration", 1, Integer.MAX_VALUE), integer(root, "cycle", 1, Integer.MAX_VALUE),
                    issuedAt, expiresAt, lessons, assets);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw bad();
        }
    }

    private static boolean flag(JSONObject object, String key) throws IOException {
        Object value = object.opt(key);
        if (!(value instanceof Boolean)) throw bad();
        return (Boolean) value;
    }

    /** Lesson html may hold line breaks and tabs; nothing else may hold any control character. */
    private static String text(JSONObject object, String key, int max, boolean lines) throws IOException {
        Object value = object.opt(key);
        if (!(value instanceof String) || ((String) value).length() > max) throw bad();
        String result = (String) value;
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (Character.isISOControl(c) && !(lines && (c == '\n' || c == '\r' || c == '\t'))) throw bad();
        }
        return result;
    }
}
