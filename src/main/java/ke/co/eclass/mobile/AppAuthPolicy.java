/*
 * Validates the URLs and state for an app-driven mobile sign-in: a provider link tapped on an
 * account page, a browser start URL, and the callback that carries a code and a state. Every URL
 * check goes through trusted, which requires NavigationPolicy to classify the URL as internal and
 * rejects fragments, percent escapes, doubled slashes and dot segments; the raw path is then
 * compared to one derived from the site base path. proof creates a random verifier, its SHA-256
 * challenge and a state. Pending holds these for one transaction: it is launched once, then
 * accepted once within ten minutes with a matching cookie fingerprint, session generation and
 * state, and this yields the form body for the exchange POST. Validation failures surface as one
 * generic IOException.
 */
package ke.co.eclass.mobile;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** Pure state and URL contract for the app-owned mobile sign-in transaction. */
public final class AppAuthPolicy {
  public static final String PROTOCOL_MARKER = "EclassAuth/1";
  public static final String EXCHANGE_ACTION = "eclass_app_auth_exchange";
  /**
   * 10 × 60 × 1000 = 600,000 ms; current() requires the elapsed time to stay strictly below this.
   */
  public static final long TRANSACTION_MS = 10L * 60L * 1000L;

  private AppAuthPolicy() {}

  public static boolean isProviderScheme(String url) {
    return url != null && url.regionMatches(true, 0, "eclass-auth:", 0, 12);
  }

  public static String provider(String url, String sourcePage, String siteUrl,
      boolean mainFrame, boolean userGesture) {
    // The provider URL must match exactly, so any change in case or a trailing slash gives null.
    if (!mainFrame || !userGesture || !isAccountPage(sourcePage, siteUrl)) return null;
    if ("eclass-auth://provider/google".equals(url)) return "google";
    if ("eclass-auth://provider/facebook".equals(url)) return "facebook";
    return null;
  }

  public static boolean isAccountPage(String url, String siteUrl) {
    try {
      URI uri = trusted(url, siteUrl);
      String path = uri.getRawPath();
      String base = basePath(siteUrl);
      String[] pages = {"account", "login", "signup"};
      for (String page : pages) {
        // With base "/site/", only "/site/account", "/site/login", "/site/signup" and their
        // trailing-slash forms pass; a URL that trusted rejects falls to the catch and gives
        // false.
        if (path.equals(base + page) || path.equals(base + page + "/")) return true;
      }
    } catch (Exception ignored) {
      return false;
    }
    return false;
  }

  public static String callbackUrl(String siteUrl, String variant) {
    requireVariant(variant);
    // requireVariant throws IllegalArgumentException for anything other than "preview" or
    // "release".
    return NavigationPolicy.resolve(siteUrl, "app-auth/complete/" + variant + "/");
  }

  public static boolean isCallbackPath(String url, String siteUrl, String variant) {
    try {
      return trusted(url, siteUrl).getRawPath().equals(new URI(callbackUrl(siteUrl, variant)).getRawPath());
    } catch (Exception e) {
      return false;
    }
  }

  public static Callback callback(String url, String siteUrl, String variant) throws IOException {
    try {
      URI uri = trusted(url, siteUrl);
      // Only the path is compared here; scheme and host were already required to be internal
      // inside trusted.
      if (!uri.getRawPath().equals(new URI(callbackUrl(siteUrl, variant)).getRawPath())) throw invalid();
      Map<String, String> query = query(uri.getRawQuery());
      // The query must hold exactly code and state: code is 64 lowercase hex characters, and state
      // is 43 base64url characters, the unpadded length of 32 bytes.
      if (query.size() != 2 || !hex64(query.get("code")) || !state43(query.get("state"))) throw invalid();
      return new Callback(query.get("code"), query.get("state"));
    } catch (Exception e) {
      throw invalid();
    }
  }

  public static String browserStart(String url, String siteUrl) throws IOException {
    try {
      URI uri = trusted(url, siteUrl);
      if (!uri.getRawPath().equals(basePath(siteUrl) + "app-auth/start/"))
        throw invalid();
      Map<String, String> query = query(uri.getRawQuery());
      if (query.size() != 1 || !hex64(query.get("transaction"))) throw invalid();
      // Returns the input unchanged once the path and its single transaction parameter have
      // passed.
      return url;
    } catch (Exception e) {
      throw invalid();
    }
  }

  public static String exchangeUrl(String siteUrl) {
    return NavigationPolicy.resolve(siteUrl, "wp-admin/admin-post.php");
  }

  public static boolean isExchange(String url, String siteUrl, String method) {
    // Needs exact string equality with the resolved exchange URL, so an added query string or a
    // differently written URL fails.
    return "POST".equalsIgnoreCase(method) && exchangeUrl(siteUrl).equals(url);
  }

  public static Proof proof(SecureRandom random) {
    // 32 random bytes encode to 43 unpadded base64url characters, which satisfies both the 43–128
    // rule in s256 and state43.
    byte[] verifier = new byte[32];
    byte[] state = new byte[32];
    random.nextBytes(verifier);
    random.nextBytes(state);
    String verifierText = encode(verifier);
    return new Proof(verifierText, s256(verifierText), encode(state));
  }

  public static String s256(String verifier) {
    // Accepts only unreserved characters, 43 to 128 of them, and checks this before hashing.
    if (verifier == null || !verifier.matches("[A-Za-z0-9._~-]{43,128}"))
      throw new IllegalArgumentException("Invalid sign-in proof.");
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // A 32-byte SHA-256 digest encodes to 43 base64url characters.
      return encode(digest.digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception e) {
      throw new IllegalStateException("Sign-in proof unavailable.");
    }
  }

  private static String encodeForm(String value) {
    try {
      // Verifiers from proof use only base64url characters, which URLEncoder leaves unchanged.
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
      throw new IllegalStateException("Sign-in proof unavailable.");
    }
  }

  public static boolean validProvider(String provider) {
    return "google".equals(provider) || "facebook".equals(provider);
  }

  public static void requireVariant(String variant) {
    if (!"preview".equals(variant) && !"release".equals(variant))
      throw new IllegalArgumentException("Invalid app sign-in variant.");
  }

  private static String encode(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static boolean hex64(String value) {
    return value != null && value.matches("[a-f0-9]{64}");
  }

  public static boolean state43(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{43}");
  }

  /**
   * MessageDigest.isEqual compares the bytes in time that does not depend on where they differ;
   * null on either side gives false.
   */
  private static boolean equal(String left, String right) {
    return left != null && right != null && MessageDigest.isEqual(
        left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8));
  }

  private static URI trusted(String url, String siteUrl) throws Exception {
    // Null, URLs over 2048 characters and any non-internal destination are all rejected before
    // parsing.
    if (url == null || url.length() > 2048 || NavigationPolicy.classify(url, siteUrl)
        != NavigationPolicy.Destination.INTERNAL) throw invalid();
    URI uri = new URI(url);
    if (uri.getRawFragment() != null || uri.getRawPath() == null
        || uri.getRawPath().contains("%") || uri.getRawPath().contains("//")) throw invalid();
    for (String part : uri.getRawPath().split("/")) {
      if (part.equals(".") || part.equals("..")) throw invalid();
    }
    return uri;
  }

  private static String basePath(String siteUrl) throws Exception {
    // Resolving "" against the site URL gives its base, e.g. "/" or "/site/", which every path
    // comparison is prefixed with.
    return new URI(NavigationPolicy.resolve(siteUrl, "")).getRawPath();
  }

  private static Map<String, String> query(String raw) throws IOException {
    Map<String, String> values = new LinkedHashMap<>();
    // split with -1 keeps empty pieces, so "a=1&" produces an empty pair that fails the "=" check.
    if (raw == null || raw.length() > 512) throw invalid();
    for (String pair : raw.split("&", -1)) {
      int split = pair.indexOf('=');
      // split below 1 rejects a missing "=" or an empty key, and a second "=" is rejected too;
      // values stay raw and are not decoded.
      if (split < 1 || pair.indexOf('=', split + 1) >= 0) throw invalid();
      String key = pair.substring(0, split);
      String value = pair.substring(split + 1);
      // Keys must be lowercase letters, and a non-null result from put means a duplicate key,
      // which is rejected.
      if (!key.matches("[a-z]+") || values.put(key, value) != null) throw invalid();
    }
    return values;
  }

  private static IOException invalid() {
    return new IOException("This sign-in request is invalid or expired. Please start again.");
  }

  public static final class Proof {
    public final String verifier, challenge, state;
    private Proof(String verifier, String challenge, String state) {
      this.verifier = verifier;
      this.challenge = challenge;
      this.state = state;
    }
  }

  public static final class Callback {
    public final String code, state;
    private Callback(String code, String state) { this.code = code; this.state = state; }
  }

  /** Owns exactly one leg of a transaction; every stale, overlapping, replayed, expired, or wrong-surface input is invalid. */
  public static final class Pending {
    public final String provider, variant;
    /**
     * Set to null by accept and cancel so the verifier is dropped once it is no longer needed.
     */
    private Proof proof;
    private final String cookieFingerprint;
    /**
     * Both values come from the caller's elapsed-time clock and fix the identity and start of this
     * transaction.
     */
    private final long sessionGeneration, started;
    private boolean consumed, canceled, launched;

    public Pending(String provider, String variant, Proof proof, String cookieFingerprint,
        long sessionGeneration, long nowElapsed) {
      if (!validProvider(provider) || proof == null || cookieFingerprint == null || nowElapsed < 0)
        throw new IllegalArgumentException("Invalid sign-in request.");
      requireVariant(variant);
      this.provider = provider;
      this.variant = variant;
      this.proof = proof;
      this.cookieFingerprint = cookieFingerprint;
      this.sessionGeneration = sessionGeneration;
      started = nowElapsed;
    }

    /**
     * After the proof is wiped, both accessors return "".
     */
    public String challenge() { return proof == null ? "" : proof.challenge; }
    public String state() { return proof == null ? "" : proof.state; }

    /**
     * Allowed once, and only before the transaction is consumed or canceled; accept later requires
     * this flag.
     */
    public void browserLaunched() throws IOException {
      if (canceled || consumed || launched) throw invalid();
      launched = true;
    }

    public boolean current(String cookieFingerprint, long sessionGeneration, long nowElapsed) {
      // With started 1000, now 600,999 is current but 601,000 is not; a clock reading earlier than
      // started also fails.
      return !canceled && !consumed && nowElapsed >= started
          && nowElapsed - started < TRANSACTION_MS
          && sessionGeneration == this.sessionGeneration
          && equal(this.cookieFingerprint, cookieFingerprint);
    }

    /** Consumes and wipes only on a verifier-bearing request that is current, unreplayed, and state-bound. */
    public byte[] accept(Callback callback, String cookieFingerprint, long sessionGeneration,
        long nowElapsed) throws IOException {
      // proof is still non-null here, because current() has just excluded the only two states,
      // consumed and canceled, that clear it.
      if (!launched || !current(cookieFingerprint, sessionGeneration, nowElapsed)
          || callback == null || !equal(proof.state, callback.state)) throw invalid();
      // Marked consumed before the body is built, so a replay of the same callback fails at
      // current().
      consumed = true;
      // code and state are appended unencoded; they passed the hex and base64url checks, and
      // Callback can only be built by callback().
      String body = "action=" + EXCHANGE_ACTION + "&code=" + callback.code
          + "&verifier=" + encodeForm(proof.verifier) + "&variant=" + variant
          + "&state=" + proof.state;
      proof = null;
      return body.getBytes(StandardCharsets.UTF_8);
    }

    public void cancel() { canceled = true; proof = null; }
  }
}
