/*
 * Turns stored lesson HTML into a full page for the reader, and maps request URLs back to stored
 * asset ids. article puts a Content-Security-Policy meta tag first in head, then inline styles
 * chosen from text size, font family and theme, then the lesson body. assetId accepts only URLs
 * under BASE plus "assets/" whose remainder matches OfflineLease.ASSET_ID, so a request for
 * anything else resolves to null.
 */
package ke.co.eclass.mobile;

import java.util.Locale;

/** Builds the saved-lesson document and names the assets its requests may load. */
public final class OfflineReaderPolicy {
    /** The reader loads each article with this base; lesson html names images "assets/<assetId>". */
    static final String BASE = "https://offline.invalid/";
    private static final String ASSETS = BASE + "assets/";

    private OfflineReaderPolicy() { }

    /**
     * The whole document for a lesson. pageTheme 0 is Light, 1 Warm and 2 Night, on the reader's
     * canvas colours. The policy allows no script and loads images only from the reader's base.
     */
    public static String article(String html, int textSize, boolean serif, int pageTheme) {
        // Any pageTheme other than 1 or 2 falls through to the Light colours. Light and Warm share
        // the same link colour.
        String background = pageTheme == 2 ? "#0f172a" : pageTheme == 1 ? "#faf6eb" : "#ffffff";
        String color = pageTheme == 2 ? "#e2e8f0" : pageTheme == 1 ? "#3b2f1e" : "#0f172a";
        String link = pageTheme == 2 ? "#93c5fd" : "#1d4ed8";
        // Locale.ROOT keeps the pixel size in ASCII digits whatever the device locale is. A null
        // html gives an empty body.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src " + BASE
                + "; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>"
                + "html,body{margin:0;background:" + background + ";color:" + color + "}"
                + String.format(Locale.ROOT, "body{padding:16px 20px 48px;font-size:%dpx;line-height:1.6;", textSize)
                + "font-family:" + (serif ? "Georgia,'Noto Serif',serif" : "Roboto,'Noto Sans',sans-serif")
                + ";overflow-wrap:break-word}a{color:" + link + "}"
                + "img,svg,video,iframe{max-width:100%;height:auto}pre{white-space:pre-wrap}"
                + "table{display:block;max-width:100%;overflow-x:auto}</style></head><body>"
                + (html == null ? "" : html) + "</body></html>";
    }

    /** The asset id that https://offline.invalid/assets/<assetId> names; null for any other URL. */
    public static String assetId(String url) {
        // For example, BASE + "assets/x" yields "x" only when x matches the asset id pattern.
        // Another host, a path outside assets/, or null gives null.
        if (url == null || !url.startsWith(ASSETS)) return null;
        String id = url.substring(ASSETS.length());
        return id.matches(OfflineLease.ASSET_ID) ? id : null;
    }
}
