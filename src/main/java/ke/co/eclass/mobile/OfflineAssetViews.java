/*
 * Shows one saved lesson asset inside the app. The constructor checks the vault, opens a reader
 * and picks a renderer by MIME type: PDF, image, audio or video, or a JSON slide manifest; any
 * other type, or any setup error, becomes a status message. Decoding, page rendering and JSON
 * parsing run on one worker thread, and their results are posted back to the main thread through
 * ui or deliverBitmap, which drop them once the viewer is closed or the activity is ending. Almost
 * every read and user action re-checks vault usability, so reading stops and host.expired is
 * called once access lapses. The caller drives onResume and onPause and calls close once; close
 * queues PDF and reader teardown behind any pending worker tasks.
 */
package ke.co.eclass.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Private, bounded on-device renderers for saved image, PDF, media, and static slides. */
final class OfflineAssetViews implements AutoCloseable {
  /**
   * Services the viewer needs from its owner: activity() supplies the context for every view and
   * dialog, vault() and manifest() feed each usability check, status() receives failure text, and
   * expired() is called when an action finds access no longer usable.
   */
  interface Host {
    Activity activity();
    OfflineVault vault();
    OfflineModels.Manifest manifest();
    long lessonId();
    void status(String message);
    void expired();
  }

  /**
   * 32 MiB cap on an image asset's declared size, checked before any decoding starts.
   */
  private static final long MAX_IMAGE_FILE = 32L * 1_048_576L;
  /**
   * Pixel budget shared by decoded images and rendered PDF pages; for example, a 2000 x 2000
   * bitmap is exactly at the limit.
   */
  private static final long MAX_IMAGE_PIXELS = 4_000_000L;
  /**
   * All view updates coming from worker results go through this main-looper handler, and onPause
   * and close clear its queue.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so decodes, page renders and the final teardown run in submission order and
   * never overlap.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Host host;
  private final OfflineModels.Asset asset;
  private final LinearLayout root;
  /**
   * One reader for the whole asset, shared by the PDF proxy callback, the media data source and
   * slide loading; each of these can close it.
   */
  private OfflineVault.AssetReader reader;
  private PdfRenderer pdf;
  private ParcelFileDescriptor pdfDescriptor;
  private Bitmap bitmap;
  private ImageView image;
  private ScrollView contentScroll;
  /**
   * Zero-based index of the current PDF page or slide.
   */
  private int page;
  private int pageCount;
  private TextView pageLabel;
  private TextView slideText;
  private MediaPlayer player;
  private AlertDialog assetDialog;
  private TextView clock;
  private SeekBar seek;
  /**
   * Generation counter for slide images: a decoded image is shown only if the counter has not
   * moved since its request.
   */
  private int slideRequest;
  private ImageButton playButton;
  private LinearLayout assetToolbar;
  private HandlerThread proxyThread;
  private boolean prepared;
  /**
   * Volatile because worker and proxy threads read it to stop work after close runs on the main
   * thread.
   */
  private volatile boolean closed;
  /**
   * Starts true, so tick does nothing until the first onResume.
   */
  private boolean paused = true;
  private final List<Slide> slides = new ArrayList<>();

  OfflineAssetViews(Host host, OfflineModels.Asset asset) {
    this.host = host;
    this.asset = asset;
    root = new LinearLayout(host.activity());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(12), 0, dp(12), dp(12));
    root.setBackgroundColor(Color.WHITE);
    try {
      // Checked before openAsset so that an expired manifest never gets a reader opened.
      host.vault().assertUsable(host.manifest());
      reader = host.vault().openAsset(host.manifest(), asset.assetId);
      if ("application/pdf".equals(asset.mime)) {
        openPdf();
      } else if (isImage(asset.mime)) {
        openImage();
      } else if (isMedia(asset.mime)) {
        openMedia();
      } else if ("application/json".equals(asset.mime) && "slide-manifest".equals(asset.kind)) {
        openSlides();
      } else {
        fail("This saved format needs the online reader.");
      }
    } catch (IOException | RuntimeException e) {
      // Setup failures become a status message instead of propagating, which leaves root empty or
      // partly built.
      fail("This saved file is unavailable or its access needs refreshing.");
    }
  }

  View getView() {
    return root;
  }

  /**
   * && binds tighter than ||, so an open asset dialog is enough on its own; otherwise the raw
   * screen point must land on the visible toolbar or seek bar.
   */
  boolean isChromeControlAt(float rawX, float rawY) {
    return assetDialog != null && assetDialog.isShowing()
        || contains(assetToolbar, rawX, rawY) || contains(seek, rawX, rawY);
  }

  /**
   * Hit test in raw screen coordinates, with left and top edges inclusive and right and bottom
   * exclusive; a view at x=100 with width 50 matches x from 100 up to but not including 150. A
   * null or hidden view never matches.
   */
  private static boolean contains(View view, float rawX, float rawY) {
    if (view == null || !view.isShown()) {
      return false;
    }
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    return rawX >= location[0] && rawY >= location[1]
        && rawX < location[0] + view.getWidth()
        && rawY < location[1] + view.getHeight();
  }

  /**
   * The flag is not read: both controls are shown again and the scroll padding is cleared, and
   * views that are null for this asset type are skipped.
   */
  void setFocusMode(boolean focus) {
    if (assetToolbar != null) assetToolbar.setVisibility(View.VISIBLE);
    if (seek != null) seek.setVisibility(View.VISIBLE);
    if (contentScroll != null) contentScroll.setPadding(0, 0, 0, 0);
  }

  /**
   * Restarts the once-a-second tick loop.
   */
  void onResume() {
    paused = false;
    tick();
  }

  void onPause() {
    paused = true;
    // Removes every pending post on the main handler, which also stops the tick loop.
    main.removeCallbacksAndMessages(null);
    // Only a prepared player is touched; calls in other states throw RuntimeException, which is
    // swallowed here.
    if (player != null && prepared) {
      try {
        if (player.isPlaying()) player.pause();
        // Saved after pausing so the stored point matches where playback stopped.
        savePosition();
      } catch (RuntimeException ignored) {
        // Pausing the player is best effort.
      }
    }
    // Runs even without a player; setPlayState returns at once when there is no play button.
    setPlayState(false);
  }

  /**
   * Exact-match allowlist; a null MIME type returns false.
   */
  static boolean isImage(String mime) {
    return "image/png".equals(mime) || "image/jpeg".equals(mime)
        || "image/webp".equals(mime) || "image/gif".equals(mime);
  }

  /**
   * Exact-match allowlist of media types that openMedia handles; anything else is not treated as
   * media.
   */
  static boolean isMedia(String mime) {
    return "video/mp4".equals(mime) || "video/webm".equals(mime)
        || "audio/mpeg".equals(mime) || "audio/mp4".equals(mime)
        || "audio/ogg".equals(mime) || "audio/wav".equals(mime)
        || "audio/webm".equals(mime);
  }

  static Bitmap decodeImage(OfflineVault vault, OfflineModels.Manifest manifest,
      OfflineModels.Asset asset) throws IOException {
    // The declared size must be between 1 byte and 32 MiB inclusive.
    if (!isImage(asset.mime) || asset.size <= 0 || asset.size > MAX_IMAGE_FILE) {
      throw new IOException("Unsupported image");
    }
    // Two passes: a bounds-only decode reads the dimensions, then a full decode uses a sample size
    // that fits the pixel budget. Each pass opens a fresh reader so both start at offset 0, and
    // ReaderStream stops reads once access lapses.
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    try (OfflineVault.AssetReader input = vault.openAsset(manifest, asset.assetId);
        InputStream stream = new ReaderStream(vault, manifest, input)) {
      BitmapFactory.decodeStream(stream, null, bounds);
    }
    // An unreadable header leaves the dimensions non-positive; sizes above 40,000 px on either
    // side are also rejected.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
        || bounds.outWidth > 40_000 || bounds.outHeight > 40_000) {
      throw new IOException("Invalid image dimensions");
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    // The sample size doubles until the subsampled area fits; for 6000 x 4000 (24M px), size 2
    // gives 3000 x 2000 (6M), and size 4 gives 1500 x 1000 (1.5M), so 4 is used.
    while ((long) (bounds.outWidth / options.inSampleSize)
        * (bounds.outHeight / options.inSampleSize) > MAX_IMAGE_PIXELS) {
      options.inSampleSize *= 2;
    }
    try (OfflineVault.AssetReader input = vault.openAsset(manifest, asset.assetId);
        InputStream stream = new ReaderStream(vault, manifest, input)) {
      Bitmap result = BitmapFactory.decodeStream(stream, null, options);
      // decodeStream returns null when the data cannot be decoded.
      if (result == null) {
        throw new IOException("Invalid image");
      }
      return result;
    }
  }

  /** Returns a PNG copy of the image whose reads stop once the manifest is no longer usable. */
  static InputStream imageForArticle(OfflineVault vault, OfflineModels.Manifest manifest,
      OfflineModels.Asset asset) throws IOException {
    // Decodes under the same limits as decodeImage and re-encodes the bitmap as lossless PNG in
    // memory; the decoded bitmap is recycled in the finally block whether or not encoding works.
    Bitmap result = decodeImage(vault, manifest, asset);
    try {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      // Fails if compression reports failure or the PNG exceeds 24 MiB.
      if (!result.compress(Bitmap.CompressFormat.PNG, 100, bytes)
          || bytes.size() > 24 * 1_048_576) {
        throw new IOException("Image unavailable");
      }
      byte[] content = bytes.toByteArray();
      return new java.io.ByteArrayInputStream(content) {
        // Each read re-checks usability and reports end of stream instead of throwing, so after
        // access lapses a consumer just sees a shorter stream.
        @Override public synchronized int read(byte[] target, int start, int count) {
          try {
            vault.assertUsable(manifest);
          } catch (IOException ignored) {
            return -1;
          }
          return super.read(target, start, count);
        }
        @Override public synchronized int read() {
          try {
            vault.assertUsable(manifest);
          } catch (IOException ignored) {
            return -1;
          }
          return super.read();
        }
        @Override public void close() {
          // Overwrites the PNG bytes with zeros so the encoded copy does not stay in memory after
          // use.
          Arrays.fill(content, (byte) 0);
        }
      };
    } finally {
      result.recycle();
    }
  }

  /**
   * The view is built at once and the decode runs on the worker; success arrives through
   * deliverBitmap and failure through ui.
   */
  private void openImage() {
    image = new ImageView(host.activity());
    image.setAdjustViewBounds(true);
    image.setContentDescription("Saved lesson image");
    contentScroll = new ScrollView(host.activity());
    contentScroll.addView(image);
    root.addView(contentScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    worker.execute(() -> {
      try {
        deliverBitmap(decodeImage(host.vault(), host.manifest(), asset));
      } catch (IOException | RuntimeException e) {
        ui(() -> fail("This saved image cannot be displayed."));
      }
    });
  }

  private void openPdf() {
    // Out-of-range targets such as page - 1 on the first page are ignored by renderPage.
    navigation("Previous PDF page", () -> renderPage(page - 1),
        "Next PDF page", () -> renderPage(page + 1));
    pageLabel.setText("Opening PDF…");
    image = new ImageView(host.activity());
    image.setAdjustViewBounds(true);
    image.setContentDescription("Saved PDF page");
    contentScroll = new ScrollView(host.activity());
    contentScroll.addView(image);
    root.addView(contentScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    // Proxy callbacks run on this dedicated thread, separate from the worker thread that issues
    // reads through PdfRenderer.
    proxyThread = new HandlerThread("eclass-private-pdf");
    proxyThread.start();
    worker.execute(() -> {
      try {
        StorageManager storage = (StorageManager) host.activity().getSystemService(
            Context.STORAGE_SERVICE);
        // getSystemService can return null.
        if (storage == null) {
          throw new IOException("PDF service unavailable");
        }
        // The PDF is never copied out: the read-only proxy descriptor streams bytes from the vault
        // reader on demand.
        pdfDescriptor = storage.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY,
            new ProxyFileDescriptorCallback() {
              @Override public long onGetSize() throws ErrnoException {
                try {
                  host.vault().assertUsable(host.manifest());
                  return reader.size();
                } catch (IOException e) {
                  // Usability or size failures reach the reader as EIO.
                  throw new ErrnoException("read", android.system.OsConstants.EIO);
                }
              }

              @Override public int onRead(long offset, int size, byte[] data)
                  throws ErrnoException {
                try {
                  host.vault().assertUsable(host.manifest());
                  int count = reader.readAt(offset, data, 0, size);
                  // A negative count from the reader is reported as zero bytes read.
                  return Math.max(0, count);
                } catch (IOException | RuntimeException e) {
                  throw new ErrnoException("read", android.system.OsConstants.EIO);
                }
              }

              // Runs when the descriptor is released and closes the shared reader.
              @Override public void onRelease() {
                try {
                  reader.close();
                } catch (IOException ignored) {
                }
              }
            }, new Handler(proxyThread.getLooper()));
        // close may have run while the descriptor was opening; in that case it is closed here
        // instead of being given to PdfRenderer.
        if (closed) {
          pdfDescriptor.close();
          return;
        }
        pdf = new PdfRenderer(pdfDescriptor);
        pageCount = pdf.getPageCount();
        // Only documents with 1 to 10,000 pages are accepted.
        if (pageCount < 1 || pageCount > 10_000) {
          throw new IOException("Unsupported PDF size");
        }
        // The first page renders on this same worker task.
        renderPageNow(0);
      } catch (IOException | RuntimeException e) {
        ui(() -> fail("This device cannot open the private PDF. Reconnect for the online reader."));
      }
    });
  }

  /**
   * One parsed slide: its title, its text and the image assets it references, each already checked
   * against the lesson.
   */
  private static final class Slide {
    String title;
    String text;
    final List<OfflineModels.Asset> images = new ArrayList<>();
  }

  /**
   * Reads the whole slide manifest (up to 2 MiB) from the shared reader, parses and validates it
   * on the worker, then on the main thread replaces the slides and shows the first one. Any
   * invalid entry rejects the whole preview.
   */
  private void openSlides() {
    navigation("Previous slide", () -> showSlide(page - 1),
        "Next slide", () -> showSlide(page + 1));
    // Opens a picker for the current slide's images.
    assetToolbar.addView(icon("file", "Choose slide image", this::chooseSlideImage));
    assetToolbar.addView(icon("info", "About this static slide preview",
        () -> showDialog(new AlertDialog.Builder(host.activity())
            .setTitle("Static slide preview")
            .setMessage("Extracted text and approved images. Animations and original Office files are not included.")
            .setPositiveButton("Done", null))));
    pageLabel.setText("Opening slides…");
    LinearLayout pageBody = new LinearLayout(host.activity());
    pageBody.setOrientation(LinearLayout.VERTICAL);
    slideText = label("");
    pageBody.addView(slideText);
    image = new ImageView(host.activity());
    image.setAdjustViewBounds(true);
    image.setContentDescription("Saved slide image");
    pageBody.addView(image);
    contentScroll = new ScrollView(host.activity());
    contentScroll.addView(pageBody);
    root.addView(contentScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    worker.execute(() -> {
      try {
        // Rejects by declared size first; the byte count is checked again while reading.
        if (asset.size <= 0 || asset.size > 2 * 1_048_576L) {
          throw new IOException("Slide preview too large");
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Closing this stream at the end of the block also closes the shared reader.
        try (InputStream input = new ReaderStream(host.vault(), host.manifest(), reader)) {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) {
            // Checked before writing, so the buffer never grows past 2 MiB.
            if (bytes.size() + count > 2 * 1_048_576) {
              throw new IOException("Slide preview too large");
            }
            bytes.write(buffer, 0, count);
          }
        }
        JSONObject document = new JSONObject(bytes.toString("UTF-8"));
        JSONArray rows = document.optJSONArray("slides");
        // optInt gives 0 when version is missing, so only an explicit version 1 passes; 1 to 500
        // slides are allowed.
        if (document.optInt("version") != 1 || rows == null
            || rows.length() < 1 || rows.length() > 500) {
          throw new IOException("Invalid slide preview");
        }
        ArrayList<Slide> loaded = new ArrayList<>();
        // A null lesson makes every slide that lists images fail the check below.
        OfflineModels.Lesson lesson = host.manifest().lesson(host.lessonId());
        for (int index = 0; index < rows.length(); index++) {
          JSONObject row = rows.getJSONObject(index);
          Slide slide = new Slide();
          slide.title = row.optString("title", "");
          slide.text = row.optString("text", "");
          if (slide.title.length() > 10_000 || slide.text.length() > 200_000) {
            throw new IOException("Slide text too large");
          }
          JSONArray images = row.optJSONArray("images");
          if (images != null) {
            if (images.length() > 64) throw new IOException("Too many slide images");
            for (int item = 0; item < images.length(); item++) {
              String id = images.getJSONObject(item).optString("assetId", "");
              OfflineModels.Asset illustration = host.manifest().asset(id);
              // Each image id must be in the current lesson's asset list, exist in the manifest
              // and have an allowed image type.
              if (lesson == null || !lesson.assetIds.contains(id)
                  || illustration == null || !isImage(illustration.mime)) {
                throw new IOException("Unapproved slide image");
              }
              slide.images.add(illustration);
            }
          }
          loaded.add(slide);
        }
        // The slides list is only changed on the main thread.
        ui(() -> {
          slides.clear();
          slides.addAll(loaded);
          showSlide(0);
        });
      } catch (IOException | JSONException | RuntimeException e) {
        ui(() -> fail("This static slide preview is unavailable. Reconnect for the online lesson."));
      }
    });
  }

  /**
   * Lists the current slide's images as Image 1..n in a secure dialog, and picking one decodes it.
   * Does nothing without a current slide that has images; if access has lapsed, host.expired is
   * called instead.
   */
  private void chooseSlideImage() {
    if (closed || page < 0 || page >= slides.size() || slides.get(page).images.isEmpty()) return;
    try {
      host.vault().assertUsable(host.manifest());
    } catch (IOException e) {
      host.expired();
      return;
    }
    Slide slide = slides.get(page);
    String[] labels = new String[slide.images.size()];
    for (int index = 0; index < labels.length; index++) labels[index] = "Image " + (index + 1);
    showDialog(new AlertDialog.Builder(host.activity())
        .setTitle("Slide images")
        .setItems(labels, (dialog, which) -> showSlideImage(slide.images.get(which)))
        .setNegativeButton("Close", null));
  }

  /**
   * Builds the toolbar with previous and next buttons around a page label and sets assetToolbar
   * and pageLabel, which openPdf and openSlides use right after calling it.
   */
  private void navigation(String previousLabel, Runnable previous,
      String nextLabel, Runnable next) {
    assetToolbar = new LinearLayout(host.activity());
    assetToolbar.setGravity(Gravity.CENTER_VERTICAL);
    assetToolbar.addView(icon("chevron-left", previousLabel, previous));
    pageLabel = label("");
    pageLabel.setGravity(Gravity.CENTER);
    assetToolbar.addView(pageLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    assetToolbar.addView(icon("chevron-right", nextLabel, next));
    root.addView(assetToolbar);
  }

  /**
   * Runs on the main thread; an out-of-range index is ignored, so Previous on the first slide does
   * nothing.
   */
  private void showSlide(int index) {
    if (closed || index < 0 || index >= slides.size()) return;
    try {
      host.vault().assertUsable(host.manifest());
    } catch (IOException e) {
      host.expired();
      return;
    }
    page = index;
    Slide slide = slides.get(index);
    pageLabel.setText("Slide " + (index + 1) + " of " + slides.size());
    slideText.setText(slide.title + "\n\n" + slide.text);
    // Makes any image decode still pending for the previous slide stale, even when this slide has
    // no images.
    slideRequest++;
    // The view is cleared before the old bitmap is recycled, so it never draws a recycled bitmap.
    image.setImageDrawable(null);
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
    if (!slide.images.isEmpty()) showSlideImage(slide.images.get(0));
  }

  private void showSlideImage(OfflineModels.Asset imageAsset) {
    // This takes its own generation after showSlide's: a counter at 4 becomes 5 in showSlide and 6
    // for this request.
    final int request = ++slideRequest;
    worker.execute(() -> {
      try {
        Bitmap decoded = decodeImage(host.vault(), host.manifest(), imageAsset);
        main.post(() -> {
          // A result from a closed viewer or an older request is recycled; otherwise deliverBitmap
          // applies its own checks.
          if (closed || request != slideRequest) {
            decoded.recycle();
          } else {
            deliverBitmap(decoded);
          }
        });
      } catch (IOException | RuntimeException e) {
        ui(() -> fail("This slide image is unavailable."));
      }
    });
  }

  /**
   * pageCount is 0 until the PDF opens, so the navigation buttons do nothing before then.
   */
  private void renderPage(int index) {
    if (closed || index < 0 || index >= pageCount) return;
    worker.execute(() -> {
      try {
        renderPageNow(index);
      } catch (IOException | RuntimeException e) {
        ui(() -> fail("The PDF page is unavailable or access expired."));
      }
    });
  }

  /**
   * Runs on the worker. The scale is the smaller of a 1600 px width cap and the pixel-budget
   * factor; a 612 x 792 page gives min(2.614, 2.873), so about 1600 x 2070.
   */
  private void renderPageNow(int index) throws IOException {
    if (closed || pdf == null) return;
    host.vault().assertUsable(host.manifest());
    try (PdfRenderer.Page current = pdf.openPage(index)) {
      if (current.getWidth() <= 0 || current.getHeight() <= 0) throw new IOException("Invalid PDF page");
      double scale = Math.min(1600.0 / current.getWidth(),
          Math.sqrt((double) MAX_IMAGE_PIXELS / ((double) current.getWidth() * current.getHeight())));
      int width = Math.max(1, (int) (current.getWidth() * scale));
      int height = Math.max(1, (int) (current.getHeight() * scale));
      Bitmap rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // White fill so areas the page does not paint show white and not transparent.
      rendered.eraseColor(Color.WHITE);
      try {
        current.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      } catch (RuntimeException failure) {
        // The bitmap is recycled before the failure propagates to the caller's failure message.
        rendered.recycle();
        throw failure;
      }
      // The index only changes after a successful render, so a failed page turn keeps the old one.
      page = index;
      deliverBitmap(rendered);
      ui(() -> pageLabel.setText("Page " + (index + 1) + " of " + pageCount));
    }
  }

  /**
   * Plays through a MediaDataSource that re-checks usability on every read. Video draws to a
   * secure SurfaceView and audio only centers the controls. The play button stays disabled until
   * prepareAsync completes and onPrepared fills in the duration and the saved position.
   */
  private void openMedia() throws IOException {
    player = new MediaPlayer();
    player.setDataSource(new MediaDataSource() {
      @Override public int readAt(long position, byte[] bytes, int offset, int count)
          throws IOException {
        host.vault().assertUsable(host.manifest());
        return reader.readAt(position, bytes, offset, count);
      }

      @Override public long getSize() throws IOException {
        host.vault().assertUsable(host.manifest());
        return reader.size();
      }

      // The player calls this when it releases the source, which closes the shared reader.
      @Override public void close() throws IOException {
        reader.close();
      }
    });
    if (asset.mime.startsWith("video/")) {
      SurfaceView surface = new SurfaceView(host.activity());
      // A secure surface keeps video frames out of screenshots and non-secure displays.
      surface.setSecure(true);
      root.addView(surface, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
      surface.getHolder().addCallback(new SurfaceHolder.Callback() {
        @Override public void surfaceCreated(SurfaceHolder holder) {
          if (player != null) player.setDisplay(holder);
        }

        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
          // Pauses and saves the position before the display is detached.
          onPause();
          if (player != null) player.setDisplay(null);
        }
      });
    } else {
      root.setGravity(Gravity.CENTER_VERTICAL);
    }
    assetToolbar = new LinearLayout(host.activity());
    assetToolbar.setGravity(Gravity.CENTER_VERTICAL);
    root.addView(assetToolbar);
    clock = label("Preparing…");
    seek = new SeekBar(host.activity());
    root.addView(seek);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        // fromUser filters out the setProgress calls made by tick.
        if (fromUser && prepared && player != null) {
          try {
            host.vault().assertUsable(host.manifest());
            player.seekTo(value);
          } catch (IOException | RuntimeException e) {
            host.expired();
          }
        }
      }

      @Override public void onStartTrackingTouch(SeekBar bar) {}

      // The position is saved once the drag ends, not at every progress step.
      @Override public void onStopTrackingTouch(SeekBar bar) {
        savePosition();
      }
    });
    assetToolbar.addView(icon("rewind", "Rewind ten seconds", () -> seekBy(-10_000)));
    // Toggles play and pause; if access has lapsed or the player throws, host.expired is called.
    playButton = icon("play", "Play saved media", () -> {
      if (!prepared || player == null) return;
      try {
        host.vault().assertUsable(host.manifest());
        if (player.isPlaying()) {
          player.pause();
          setPlayState(false);
        } else {
          player.start();
          setPlayState(true);
        }
      } catch (IOException | RuntimeException e) {
        host.expired();
      }
    });
    playButton.setEnabled(false);
    assetToolbar.addView(playButton);
    assetToolbar.addView(icon("forward", "Forward ten seconds", () -> seekBy(10_000)));
    assetToolbar.addView(clock, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    player.setOnPreparedListener(media -> {
      if (closed) return;
      prepared = true;
      // A negative duration is clamped to a seek maximum of 0.
      seek.setMax(Math.max(0, media.getDuration()));
      setPlayState(false);
      playButton.setEnabled(true);
      try {
        OfflineModels.Position position = host.vault().readPosition(
            host.manifest(), host.lessonId());
        if (position != null) {
          // The saved position is clamped to 0 through duration minus one second; with 60,000 ms
          // and a saved 59,800, playback resumes at 59,000.
          media.seekTo((int) Math.min(Math.max(0, position.positionMs),
              Math.max(0, media.getDuration() - 1000)));
        }
      } catch (IOException ignored) {
        // Playback still works; only remembered position is unavailable.
      }
      // Shows 0:00 even after seeking; tick corrects the clock on its next run.
      clock.setText("0:00 / " + duration(media.getDuration()));
    });
    player.setOnCompletionListener(media -> {
      setPlayState(false);
      savePosition();
    });
    player.setOnErrorListener((media, what, extra) -> {
      fail("This saved media format is unavailable on this device, or access expired.");
      // Returning true marks the error as handled, so the completion listener is not also called.
      return true;
    });
    player.prepareAsync();
  }

  /**
   * The target is clamped to 0 through duration; at 5,000 ms a 10 s rewind lands on 0. The
   * addition is done in long.
   */
  private void seekBy(int milliseconds) {
    if (closed || !prepared || player == null) return;
    try {
      host.vault().assertUsable(host.manifest());
      player.seekTo((int) Math.max(0, Math.min(player.getDuration(),
          (long) player.getCurrentPosition() + milliseconds)));
      savePosition();
    } catch (IOException | RuntimeException e) {
      host.expired();
    }
  }

  /**
   * Only changes the button icon, description and tooltip; the player is not touched.
   */
  private void setPlayState(boolean playing) {
    if (playButton == null) return;
    String label = playing ? "Pause saved media" : "Play saved media";
    playButton.setImageResource(AppUi.icon(playing ? "pause" : "play"));
    playButton.setContentDescription(label);
    playButton.setTooltipText(label);
  }

  /**
   * Reschedules itself every second while resumed and open. The usability check runs for every
   * asset type, so host.expired fires within about a second of access lapsing, and the loop then
   * stops.
   */
  private void tick() {
    if (closed || paused) return;
    try {
      host.vault().assertUsable(host.manifest());
      if (player != null && prepared) {
        int position = player.getCurrentPosition();
        seek.setProgress(position);
        clock.setText(duration(position) + " / " + duration(player.getDuration()));
      }
    } catch (IOException | RuntimeException e) {
      host.expired();
      return;
    }
    main.postDelayed(this::tick, 1000);
  }

  /**
   * Reads the stored record first so its scrollY is kept and only the media position is replaced;
   * errors are ignored.
   */
  private void savePosition() {
    if (closed || player == null || !prepared) return;
    try {
      OfflineModels.Position previous = host.vault().readPosition(
          host.manifest(), host.lessonId());
      host.vault().savePosition(host.manifest(), host.lessonId(),
          player.getCurrentPosition(), previous == null ? 0 : previous.scrollY);
    } catch (IOException | RuntimeException ignored) {
      // Saving the position is best effort.
    }
  }

  /**
   * Takes ownership of the bitmap on the main thread: it is recycled if the viewer is closed or
   * the activity is ending; otherwise it replaces the shown bitmap, and the old one is recycled
   * after the view points at the new one.
   */
  private void deliverBitmap(Bitmap value) {
    main.post(() -> {
      if (closed || image == null || host.activity().isFinishing()
          || host.activity().isDestroyed()) {
        value.recycle();
        return;
      }
      Bitmap old = bitmap;
      bitmap = value;
      image.setImageBitmap(value);
      if (old != null) old.recycle();
    });
  }

  /**
   * Only reports the message; the view is left as it is.
   */
  private void fail(String message) {
    host.status(message);
  }

  private TextView label(String text) {
    TextView view = AppUi.text(host.activity(), text, 14, AppUi.MUTED);
    view.setPadding(0, dp(10), 0, dp(10));
    return view;
  }

  private ImageButton icon(String icon, String description, Runnable action) {
    return AppUi.iconButton(host.activity(), icon, description, action);
  }

  private int dp(int value) {
    return AppUi.dp(host.activity(), value);
  }

  /**
   * Keeps one dialog at a time by dismissing the previous one; FLAG_SECURE keeps its contents out
   * of screenshots.
   */
  private void showDialog(AlertDialog.Builder builder) {
    if (closed) return;
    if (assetDialog != null) assetDialog.dismiss();
    assetDialog = builder.create();
    if (assetDialog.getWindow() != null) {
      assetDialog.getWindow().addFlags(
          android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
    assetDialog.show();
  }

  /**
   * Runs the action on the main thread unless the viewer is closed or the activity is finishing or
   * destroyed.
   */
  private void ui(Runnable action) {
    main.post(() -> {
      if (!closed && !host.activity().isFinishing() && !host.activity().isDestroyed()) {
        action.run();
      }
    });
  }

  /**
   * Formats as m:ss with no hours; 125,400 ms gives "2:05" and 3,600,000 ms gives "60:00".
   */
  private static String duration(long milliseconds) {
    long seconds = Math.max(0, milliseconds / 1000);
    return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * A second call does nothing. onPause runs before closed is set because savePosition returns
   * early once closed is true.
   */
  @Override public void close() {
    if (closed) return;
    onPause();
    closed = true;
    main.removeCallbacksAndMessages(null);
    if (assetDialog != null) {
      assetDialog.dismiss();
      assetDialog = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
    // PDF, descriptor and reader teardown is queued on the worker so it runs after any render
    // already queued and never alongside one; shutdown lets queued tasks finish but accepts no new
    // ones.
    worker.execute(() -> {
      if (pdf != null) {
        pdf.close();
        pdf = null;
      }
      if (pdfDescriptor != null) {
        try {
          pdfDescriptor.close();
        } catch (IOException ignored) {
        }
      }
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ignored) {
        }
      }
      if (proxyThread != null) proxyThread.quitSafely();
    });
    worker.shutdown();
    // The view is cleared before the bitmap is recycled.
    if (image != null) image.setImageDrawable(null);
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }

  /**
   * Sequential stream over the random-access reader that tracks its own offset; every read and
   * skip re-checks usability and throws IOException once access lapses, and close closes the
   * underlying reader.
   */
  static final class ReaderStream extends InputStream {
    private final OfflineVault vault;
    private final OfflineModels.Manifest manifest;
    private final OfflineVault.AssetReader reader;
    private long position;

    ReaderStream(OfflineVault vault, OfflineModels.Manifest manifest,
        OfflineVault.AssetReader reader) {
      this.vault = vault;
      this.manifest = manifest;
      this.reader = reader;
    }

    @Override public int read() throws IOException {
      byte[] one = new byte[1];
      // The mask maps byte 0xFF to 255, so it is not mistaken for end of stream (-1).
      return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override public int read(byte[] bytes, int offset, int count) throws IOException {
      // A zero-length request returns 0 without checking usability or reading.
      if (count == 0) return 0;
      vault.assertUsable(manifest);
      int read = reader.readAt(position, bytes, offset, count);
      // The offset only advances on a positive count.
      if (read > 0) position += read;
      return read;
    }

    @Override public long skip(long count) throws IOException {
      vault.assertUsable(manifest);
      // Clamped to the bytes left and never negative; with size 100 and offset 90, skipping 50
      // advances 10.
      long advance = Math.max(0, Math.min(count, reader.size() - position));
      position += advance;
      return advance;
    }

    @Override public void close() throws IOException {
      reader.close();
    }
  }
}
