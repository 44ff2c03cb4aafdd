/*
 * Decides whether a URL is the site's home page. It must be classified internal by
 * NavigationPolicy and have the site base path, with or without its trailing slash. Its query may
 * carry only listed tracking or cache keys, or utm_ keys. Each value is strictly percent-decoded
 * and rejected if it has control characters, semicolons or backslashes, and any parse failure
 * returns false.
 */
package ke.co.eclass.mobile;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Strict, side-effect-free policy deciding whether a URL is the site's home page.
 */
public final class AppHomePolicy {
  /**
   * Query keys accepted besides utm_ keys; any other key makes the URL not the home page.
   */
  private static final Set<String> HARMLESS = new HashSet<>(Arrays.asList(
      "gclid", "fbclid", "msclkid", "cache", "ver", "version", "_", "ref"));

  private AppHomePolicy() {}

  /** True only for the site root path, with or without its trailing slash, and at most harmless query parameters. */
  public static boolean isNativeHome(String url, String siteUrl) {
    try {
      if (url == null || url.length() > 8192 || NavigationPolicy.classify(url, siteUrl)
          != NavigationPolicy.Destination.INTERNAL) return false;
      URI uri = new URI(url);
      URI base = new URI(NavigationPolicy.resolve(siteUrl, ""));
      String path = uri.getRawPath();
      if (path == null || path.isEmpty()) path = "/";
      String root = base.getRawPath();
      if (root == null || root.isEmpty()) root = "/";
      // Root "/site/" accepts "/site/" or "/site"; root "/" accepts only "/" or an empty path.
      if (!path.equals(root) && (root.length() <= 1 || !path.equals(root.substring(0, root.length() - 1))))
        return false;
      String query = uri.getRawQuery();
      if (query == null || query.isEmpty()) return true;
      if (query.length() > 2048 || query.indexOf(';') >= 0) return false;
      // -1 keeps a trailing empty pair, so "ref=a&" yields an empty key that fails the key
      // pattern.
      String[] pairs = query.split("&", -1);
      if (pairs.length > 32) return false;
      HashSet<String> seen = new HashSet<>();
      for (String pair : pairs) {
        String[] parts = pair.split("=", 2);
        String key = parts[0];
        // seen.add returns false on a repeat, so duplicate keys are rejected.
        if (!key.matches("[a-z0-9_-]{1,64}") || !seen.add(key)
            || (!HARMLESS.contains(key) && !key.matches("utm_[a-z0-9_-]{1,60}"))) return false;
        String value = decode(parts.length == 2 ? parts[1] : "");
        if (value.length() > 512) return false;
        for (int i = 0; i < value.length(); i++) {
          char c = value.charAt(i);
          if (Character.isISOControl(c) || c == ';' || c == '\\') return false;
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Strict form decoding that rejects malformed percent escapes and invalid UTF-8. */
  private static String decode(String value) throws Exception {
    CharBuffer input = CharBuffer.wrap(value);
    // Encoding with REPORT throws on unpaired surrogates before any bytes are examined.
    ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .encode(input);
    ByteArrayOutputStream out = new ByteArrayOutputStream(encoded.remaining());
    while (encoded.hasRemaining()) {
      int current = encoded.get() & 0xff;
      if (current == '%') {
        if (encoded.remaining() < 2) throw new IllegalArgumentException();
        int high = Character.digit((char) (encoded.get() & 0xff), 16);
        int low = Character.digit((char) (encoded.get() & 0xff), 16);
        if (high < 0 || low < 0) throw new IllegalArgumentException();
        // "%41" writes 0x41, a "%" with fewer than two following bytes throws, and "+" becomes a
        // space.
        out.write(high * 16 + low);
      } else out.write(current == '+' ? ' ' : current);
    }
    // A strict decoder with REPORT throws on invalid UTF-8 such as a lone "%FF" byte, which the
    // caller turns into false.
    return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(out.toByteArray())).toString();
  }
}
