/*
 * Loads remote thumbnails into ImageViews off the main thread, downsamples them to the requested
 * size and caches them in an 8 MiB LRU keyed by URL and size. load hops to the main thread,
 * cancels any earlier request for the same view, and records a new Request in a weak
 * view-to-request map. A cache hit is delivered at once; otherwise a two-thread pool fetches the
 * bytes through Fetch, decodes them and posts delivery back to the main thread. deliver only
 * applies a bitmap while the view's map entry is still that exact request and its tag is
 * unchanged. close cancels every active request, stops the pool and empties the cache; after that,
 * load and cancel do nothing.
 */
package ke.co.eclass.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Bounded, cancellable loader for verified first-party course thumbnails. */
public final class HomeImageLoader implements AutoCloseable {
  /**
   * Pixel ceiling for a decoded bitmap, enforced both when choosing the sample size and after
   * decoding.
   */
  private static final long MAX_DECODE_PIXELS = 2_000_000L;
  /**
   * Cache budget in bytes; a single decoded bitmap larger than this is rejected outright.
   */
  private static final int CACHE_BYTES = 8 * 1024 * 1024;
  private final String siteUrl;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Two threads with 48 queued tasks; further submissions throw RejectedExecutionException, which
   * load handles by dropping the request.
   */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
      2, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(48));
  /**
   * Weak keys let a discarded view drop its entry; access is synchronized because close is not
   * routed through the main thread.
   */
  private final Map<ImageView, Request> targets = new WeakHashMap<>();
  private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
    @Override
    protected int sizeOf(String key, Bitmap value) {
      // Entries are weighed by allocated bytes, so the limit counts memory rather than the number
      // of bitmaps.
      return value.getAllocationByteCount();
    }
  };
  /**
   * Volatile because worker threads and the main thread both read it.
   */
  private volatile boolean closed;

  public HomeImageLoader(String siteUrl) {
    NavigationPolicy.resolve(siteUrl, "wp-content/uploads/");
    this.siteUrl = siteUrl;
    // Idle core threads also expire after 30 s, so an unused loader holds no threads.
    worker.allowCoreThreadTimeOut(true);
  }

  public void load(ImageView target, String url, int width, int height) {
    if (target == null || closed) return;
    // The posted task holds only a weak reference, so it does not keep the view alive.
    WeakReference<ImageView> reference = new WeakReference<>(target);
    onMain(() -> {
      ImageView liveTarget = reference.get();
      if (liveTarget == null || closed) return;
      // Stale work is cancelled and delivery is gated by this request's identity below.
      cancelTarget(liveTarget);
      // An untrusted URL still leaves the earlier request cancelled, so the view keeps no pending
      // work.
      if (!HomeCourseShelf.isTrustedThumbnail(siteUrl, url)) return;
      // Clamp the requested size to 1..2048 px.
      Request request = new Request(liveTarget, url,
          Math.max(1, Math.min(2_048, width)), Math.max(1, Math.min(2_048, height)));
      synchronized (targets) { targets.put(liveTarget, request); }

      // The key joins URL and clamped size, e.g. "a.png|120x80", so one URL at two sizes caches
      // separately.
      Bitmap cached = cache.get(request.key);
      if (cached != null && !cached.isRecycled()) {
        deliver(request, cached);
        return;
      }
      try {
        request.future = worker.submit(() -> {
          try {
            // Skips the network entirely when the request was cancelled while still queued.
            if (request.cancelled || closed) return;
            Bitmap bitmap = decode(request.fetch.load(), request.width, request.height);
            // Paired with close setting closed before evictAll under the same lock: either this
            // sees closed and recycles, or the put happens before the eviction.
            synchronized (cache) {
              if (request.cancelled || closed) {
                bitmap.recycle();
                return;
              }
              cache.put(request.key, bitmap);
            }
            onMain(() -> deliver(request, bitmap));
          } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            // Transport failures and malformed or oversized media leave the view untouched.
          }
        });
      } catch (RejectedExecutionException ignored) {
        // Removes the entry only if no newer request has replaced it.
        synchronized (targets) {
          if (targets.get(liveTarget) == request) targets.remove(liveTarget);
        }
        request.cancel();
      }
    });
  }

  public void cancel(ImageView target) {
    if (target == null) return;
    WeakReference<ImageView> reference = new WeakReference<>(target);
    onMain(() -> {
      ImageView liveTarget = reference.get();
      if (liveTarget != null) cancelTarget(liveTarget);
    });
  }

  private void cancelTarget(ImageView target) {
    Request request;
    synchronized (targets) { request = targets.remove(target); }
    if (request == null) return;
    request.cancel();
    // Drops cancelled futures from the queue so they stop taking any of the 48 slots.
    worker.purge();
    // Clears the view only when it still shows the bitmap this request delivered, leaving images
    // set by other code alone.
    if (request.delivered != null && target.getDrawable() instanceof BitmapDrawable
        && ((BitmapDrawable) target.getDrawable()).getBitmap() == request.delivered) {
      target.setImageDrawable(null);
    }
    request.delivered = null;
  }

  private void deliver(Request request, Bitmap bitmap) {
    ImageView target = request.target.get();
    if (target == null || closed || request.cancelled || bitmap.isRecycled()) return;
    synchronized (targets) {
      if (targets.get(target) != request) return;
    }
    Object tag = request.tag.get();
    // A tag that changed since the request, or was collected, means the view now belongs to other
    // content, so nothing is set.
    if ((request.hadTag && tag == null) || target.getTag() != tag) return;
    request.delivered = bitmap;
    target.setImageBitmap(bitmap);
  }

  private void onMain(Runnable action) {
    if (closed) return;
    // Runs inline on the main thread; otherwise posts, and the posted task re-checks closed
    // because close may happen in between.
    if (Looper.myLooper() == Looper.getMainLooper()) action.run();
    else main.post(() -> {
      if (!closed) action.run();
    });
  }

  private static Bitmap decode(byte[] bytes, int width, int height) throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // The bounds-only pass reads size and MIME without allocating pixels.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    int sourceWidth = bounds.outWidth;
    int sourceHeight = bounds.outHeight;
    if (sourceWidth <= 0 || sourceHeight <= 0 || sourceWidth > 16_384 || sourceHeight > 16_384
        || (long) sourceWidth * sourceHeight > 32_000_000L || !allowedMime(bounds.outMimeType)) {
      throw unavailable();
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    options.inSampleSize = sampleSize(sourceWidth, sourceHeight, width, height);
    Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (decoded == null) throw unavailable();
    if ((long) decoded.getWidth() * decoded.getHeight() > MAX_DECODE_PIXELS
        || decoded.getAllocationByteCount() > CACHE_BYTES) {
      decoded.recycle();
      throw unavailable();
    }
    // Takes the larger ratio so both sides reach at least the target, capped at 1 so it never
    // enlarges: decoded 500x375 for 200x200 gives max(0.4, 0.533) = 0.533, about 267x200.
    float scale = Math.min(
        1f, Math.max((float) width / decoded.getWidth(), (float) height / decoded.getHeight()));
    if (scale >= 1f) return decoded;
    Bitmap scaled = Bitmap.createScaledBitmap(decoded,
        Math.max(1, Math.round(decoded.getWidth() * scale)),
        Math.max(1, Math.round(decoded.getHeight() * scale)), true);
    // createScaledBitmap can return the same instance, which must not be recycled.
    if (scaled != decoded) decoded.recycle();
    return scaled;
  }

  static int sampleSize(int sourceWidth, int sourceHeight, int width, int height) {
    if (sourceWidth <= 0 || sourceHeight <= 0 || sourceWidth > 16_384 || sourceHeight > 16_384
        || (long) sourceWidth * sourceHeight > 32_000_000L || width <= 0 || height <= 0) {
      throw new IllegalArgumentException("Invalid thumbnail dimensions.");
    }
    // For 4000x3000 at 200x200: sample 1 (12 MP) and 2 (3 MP) exceed the budget; at 4, halving
    // again still gives 500x375, which covers 200x200; at 8, 4000/16 is 250 but 3000/16 is 187 <
    // 200, so 8 is returned.
    int sample = 1;
    // Smallest power-of-two sample within the pixel budget that does not halve below the target.
    for (; sample < 16_384; sample *= 2) {
      // Sampled dimensions rounded up.
      long sampledPixels =
          ((sourceWidth + sample - 1L) / sample) * ((sourceHeight + sample - 1L) / sample);
      boolean memoryTooLarge = sampledPixels > MAX_DECODE_PIXELS;
      boolean exceedsViewport = sourceWidth / (sample * 2L) >= width
          && sourceHeight / (sample * 2L) >= height;
      if (!memoryTooLarge && !exceedsViewport) return sample;
    }
    return sample;
  }

  private static boolean allowedMime(String mime) {
    if (mime == null) return false;
    // Drops parameters and case, e.g. "Image/PNG; q=1" becomes "image/png".
    String normalized = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    return normalized.equals("image/png") || normalized.equals("image/jpeg")
        || normalized.equals("image/webp");
  }

  private static IOException unavailable() {
    return new IOException("The public course thumbnail is unavailable.");
  }

  @Override
  public void close() {
    // Set first so load, deliver, queued tasks and posted actions all stop.
    closed = true;
    ArrayList<Request> active;
    synchronized (targets) {
      active = new ArrayList<>(targets.values());
      targets.clear();
    }
    for (Request request : active) request.cancel();
    worker.shutdownNow();
    // Discards delivery tasks already posted to the main thread.
    main.removeCallbacksAndMessages(null);
    synchronized (cache) { cache.evictAll(); }
  }

  /**
   * One per load call; requests are told apart by reference identity, never by URL.
   */
  private final class Request {
    final WeakReference<ImageView> target;
    final WeakReference<Object> tag;
    final boolean hadTag;
    final int width, height;
    final String key;
    final Fetch fetch;
    volatile boolean cancelled;
    volatile Future<?> future;
    /**
     * Written by deliver and read by cancelTarget, both on the main thread, to decide which bitmap
     * to clear.
     */
    Bitmap delivered;

    Request(ImageView target, String url, int width, int height) {
      this.target = new WeakReference<>(target);
      Object currentTag = target.getTag();
      this.tag = new WeakReference<>(currentTag);
      this.hadTag = currentTag != null;
      this.width = width;
      this.height = height;
      this.key = url + "|" + width + "x" + height;
      this.fetch = new Fetch(siteUrl, url);
    }

    void cancel() {
      cancelled = true;
      // Disconnecting ends a blocked read, and cancel(true) interrupts the worker, which
      // requireActive detects.
      fetch.close();
      Future<?> current = future;
      if (current != null) current.cancel(true);
    }
  }

  static final class Fetch implements AutoCloseable {
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private final Object lock = new Object();
    private final String url;
    private HttpURLConnection active;
    private boolean closed;

    Fetch(String siteUrl, String url) {
      if (!HomeCourseShelf.isTrustedThumbnail(siteUrl, url)) {
        throw new IllegalArgumentException("A public first-party course thumbnail is required.");
      }
      this.url = url;
    }

    byte[] load() throws IOException {
      HttpURLConnection connection;
      synchronized (lock) {
        // Each Fetch is single-use: a second load, or one after close, fails.
        if (closed || active != null) throw unavailable();
        connection = (HttpURLConnection) new URL(url).openConnection();
        active = connection;
      }
      long started = System.nanoTime();
      try {
        connection.setRequestMethod("GET");
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp");
        // Uncompressed transfer makes the byte cap apply to the actual body; any other declared
        // encoding is rejected below.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cookie", "");
        connection.setRequestProperty("Authorization", "");

        requireActive(connection, started);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
            || !allowedMime(connection.getContentType())) {
          throw unavailable();
        }
        String encoding = connection.getContentEncoding();
        if (encoding != null && !encoding.isEmpty() && !encoding.equalsIgnoreCase("identity")) {
          throw unavailable();
        }

        long declaredSize = connection.getContentLengthLong();
        // An unknown length (-1) is allowed; zero or over 2 MiB fails before reading.
        if (declaredSize == 0 || declaredSize > MAX_BYTES) throw unavailable();
        ByteArrayOutputStream bytes =
            new ByteArrayOutputStream(declaredSize > 0 ? (int) Math.min(declaredSize, 16_384) : 4_096);
        try (InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[8_192];
          while (true) {
            long remainingNanos = requireActive(connection, started);
            // Shrinks the read timeout to the remaining budget, between 1 and 10,000 ms, e.g. 2.5
            // s left gives 2500 ms.
            connection.setReadTimeout((int) Math.max(1,
                Math.min(10_000, remainingNanos / 1_000_000L)));
            int read = input.read(buffer);
            if (read < 0) break;
            if (read == 0) continue;
            // Checked before writing, so the buffer never exceeds MAX_BYTES.
            if (read > MAX_BYTES - bytes.size()) throw unavailable();
            bytes.write(buffer, 0, read);
          }
        }
        requireActive(connection, started);
        // When a length was declared, the body must match it exactly.
        if (bytes.size() == 0 || (declaredSize >= 0 && declaredSize != bytes.size())) {
          throw unavailable();
        }
        return bytes.toByteArray();
      } finally {
        synchronized (lock) {
          // Clears active only if close has not already taken the connection.
          if (active == connection) active = null;
        }
        connection.disconnect();
      }
    }

    /** Returns the nanoseconds left of the 30 s budget, or fails if cancelled or expired. */
    private long requireActive(HttpURLConnection connection, long started) throws IOException {
      synchronized (lock) {
        // A mismatch means close has already claimed this connection.
        if (closed || active != connection) throw unavailable();
      }
      long elapsed = System.nanoTime() - started;
      // Interruption comes from Future.cancel(true) in Request.cancel.
      if (elapsed < 0 || elapsed >= 30_000_000_000L || Thread.currentThread().isInterrupted()) {
        throw unavailable();
      }
      return 30_000_000_000L - elapsed;
    }

    @Override
    public void close() {
      HttpURLConnection connection;
      synchronized (lock) {
        closed = true;
        connection = active;
        active = null;
      }
      // Disconnects outside the lock so a slow disconnect does not block load's own lock use.
      if (connection != null) connection.disconnect();
    }
  }
}
