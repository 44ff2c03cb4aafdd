/*
 * Drives a social sign-in through an external browser and then confirms the resulting web session.
 * handleProviderLink records a pending proof, asks the backend on a single worker thread for
 * capabilities and an authorization URL, and posts back to the main thread to open the browser.
 * handleCallback checks the return link against that pending proof and hands an exchange form to
 * the listener; onPageFinished then waits for the account page with changed cookies and asks the
 * backend to confirm the session. Worker results are posted to the main thread and dropped once
 * requestGeneration has moved on, and finish, clear and close reset the shared stage.
 */
package ke.co.eclass.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker tasks read only the volatile fields and captured locals; stage, pending and the other
 * fields change only in main-thread posts and in the public methods.
 */
public final class MobileAuthCoordinator implements AutoCloseable {
    /**
     * The cookie fingerprint and session generation let the coordinator notice that the web
     * session changed between steps.
     */
    public interface Listener {
        String cookieFingerprint();
        long sessionGeneration();
        void onInvalidateAccount();
        void onExchange(String url, byte[] form);
        void onFinished(boolean confirmed);
        void onStatus(String message);
    }

    /**
     * STARTING while the worker fetches the URL, WAITING while the browser is open, EXCHANGING
     * once the form is handed over, CONFIRMING during the backend check; clear returns to IDLE
     * from any of them.
     */
    private enum Stage { IDLE, STARTING, WAITING, EXCHANGING, CONFIRMING }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String site;
    private final String variant;
    private final MobileAuthBackendClient backend;
    private final WeakReference<Activity> activity;
    private Listener listener;
    /**
     * Each start and each clear increments this, and every async step captures it and does nothing
     * if it has changed, so results of a cancelled or closed attempt are ignored.
     */
    private volatile long requestGeneration;
    private Stage stage = Stage.IDLE;
    private AppAuthPolicy.Pending pending;
    private String exchangeBaseline;
    private volatile boolean closed;
    /**
     * True only between onHostResumed and onHostPaused, so a start only opens the browser if
     * onHostResumed has already been called.
     */
    private boolean resumed;
    /**
     * Set when the host is paused while the browser is open, so the next resume can detect a
     * return without a callback.
     */
    private boolean returnedFromBrowser;
    /**
     * finish ignores this when the stage is already IDLE, so a late firing does nothing.
     */
    private final Runnable expiry = () -> finish(false, "Sign-in expired. Please start again.");

    public MobileAuthCoordinator(Activity owner, String site, String userAgent, String variant, Listener listener) {
        // Runs before any field is set, so an invalid variant fails before a backend client is
        // created.
        AppAuthPolicy.requireVariant(variant);
        this.activity = new WeakReference<>(owner);
        this.site = site; this.variant = variant; this.listener = listener;
        this.backend = new MobileAuthBackendClient(site, userAgent);
    }

    /**
     * Returns false only when raw is not a provider link; every other path returns true and
     * reports problems through onStatus.
     */
    public boolean handleProviderLink(String raw, String sourcePage, boolean mainFrame, boolean userGesture) {
        if (!AppAuthPolicy.isProviderScheme(raw)) return false;
        String provider = AppAuthPolicy.provider(raw, sourcePage, site, mainFrame, userGesture);
        if (provider == null) { status("Open social sign-in from the eClass sign-in page."); return true; }
        if (closed || listener == null) return true;
        if (stage != Stage.IDLE) { status("Sign-in is already in progress."); return true; }
        // The account is invalidated before the proof is created and the fingerprint is read.
        listener.onInvalidateAccount();
        AppAuthPolicy.Proof proof = AppAuthPolicy.proof(new SecureRandom());
        String fingerprint = listener.cookieFingerprint();
        if (fingerprint == null) { status("Sign-in could not be started. Please try again."); return true; }
        // The fingerprint, session generation and start time captured here are what current and
        // accept later compare against.
        pending = new AppAuthPolicy.Pending(provider, variant, proof, fingerprint,
                listener.sessionGeneration(), SystemClock.elapsedRealtime());
        long generation = ++requestGeneration;
        stage = Stage.STARTING;
        // The whole browser round trip gets ten minutes. handleCallback shortens this
        // to one minute once the exchange starts.
        main.removeCallbacks(expiry); main.postDelayed(expiry, AppAuthPolicy.TRANSACTION_MS);
        worker.execute(() -> {
            String target = null; boolean failed = false;
            try {
                MobileAuthBackendClient.Capabilities capabilities = backend.capabilities();
                // Checked again on the worker because close or clear may have bumped the
                // generation while capabilities() was running. A provider that is not allowed
                // leaves target null and is reported as unavailable; a failed request asks for a
                // retry.
                if (!closed && generation == requestGeneration && capabilities.allows(provider, variant)) {
                    target = backend.start(provider, proof.challenge, proof.state, variant);
                }
            } catch (java.io.IOException ignored) { failed = true; }
            final String authorization = target; final boolean retry = failed;
            main.post(() -> {
                // Also drops the result if a newer start or a clear happened while the worker ran.
                if (closed || generation != requestGeneration || listener == null) return;
                if (authorization == null) {
                    finish(false, retry ? "Sign-in could not be started. Please try again."
                            : "This social sign-in option is not available in this app yet. You can use email and password.");
                    return;
                }
                // The browser only opens if the host is in the foreground and the web session
                // still matches the one captured at start.
                if (!resumed || pending == null || !pending.current(listener.cookieFingerprint(),
                        listener.sessionGeneration(), SystemClock.elapsedRealtime())) {
                    finish(false, "Your sign-in context changed. Please start again.");
                    return;
                }
                Activity host = activity.get();
                // A host that is gone clears quietly without onFinished, the same as navigation
                // away.
                if (host == null || host.isFinishing() || host.isDestroyed()) { cancelForNavigation(); return; }
                try {
                    // The stage becomes WAITING before startActivity; if the launch throws, finish
                    // resets it.
                    pending.browserLaunched(); stage = Stage.WAITING;
                    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorization))
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException e) {
                    finish(false, "Install or enable a web browser to continue social sign-in.");
                } catch (Exception e) {
                    finish(false, "The sign-in browser could not be opened. Please try again.");
                }
            });
        });
        return true;
    }

    /**
     * Returns false only when raw is not this site's callback path for the variant.
     */
    public boolean handleCallback(String raw) {
        if (!AppAuthPolicy.isCallbackPath(raw, site, variant)) return false;
        if (closed || listener == null) return true;
        AppAuthPolicy.Callback callback;
        try { callback = AppAuthPolicy.callback(raw, site, variant); }
        catch (java.io.IOException e) { status("This sign-in return link is invalid. Please start again."); return true; }
        // A stray callback only reports a status and leaves any sign-in in progress untouched.
        if (stage != Stage.WAITING || pending == null) { status("No matching sign-in is waiting. Please start again."); return true; }
        byte[] form;
        try {
            // A rejected callback also keeps the pending sign-in, which then ends through expiry
            // or the return-from-browser check.
            form = pending.accept(callback, listener.cookieFingerprint(), listener.sessionGeneration(),
                    SystemClock.elapsedRealtime());
        } catch (java.io.IOException e) {
            status("This sign-in return link is invalid or expired. Please start again.");
            return true;
        }
        // The fingerprint taken here is the baseline that onPageFinished must see replaced before
        // it trusts the exchange.
        exchangeBaseline = listener.cookieFingerprint(); stage = Stage.EXCHANGING; returnedFromBrowser = false;
        listener.onInvalidateAccount();
        main.removeCallbacks(expiry); main.postDelayed(expiry, 60000L);
        listener.onExchange(AppAuthPolicy.exchangeUrl(site), form);
        return true;
    }

    /**
     * Acts only when the account page finishes loading during EXCHANGING; every other page load is
     * ignored.
     */
    public void onPageFinished(String raw) {
        if (closed || listener == null || stage != Stage.EXCHANGING
                || !NavigationPolicy.resolve(site, "account/").equals(raw)) return;
        String fingerprint = listener.cookieFingerprint();
        if (fingerprint == null || fingerprint.equals(exchangeBaseline)) {
            finish(false, "Sign-in could not be confirmed. Sign out on the account page before choosing another account.");
            return;
        }
        // Moving to CONFIRMING means a second load of the account page cannot start another check.
        stage = Stage.CONFIRMING;
        final String expected = fingerprint;
        final long accountGeneration = listener.sessionGeneration();
        final long generation = requestGeneration;
        worker.execute(() -> {
            boolean authenticated = false;
            // A failed request counts the same as an unauthenticated answer.
            try { authenticated = backend.authenticatedSession(); } catch (java.io.IOException ignored) {}
            final boolean confirmed = authenticated;
            main.post(() -> {
                if (!closed && generation == requestGeneration && listener != null && stage == Stage.CONFIRMING) {
                    // Success needs the backend answer plus an unchanged session generation and
                    // cookie fingerprint since the page finished.
                    if (confirmed && accountGeneration == listener.sessionGeneration()
                            && expected.equals(listener.cookieFingerprint())) {
                        finish(true, "Signed in to eClass.");
                    } else {
                        finish(false, "Sign-in could not be confirmed. Please refresh the account page and try again.");
                    }
                }
            });
        });
    }

    public void onHostPaused() {
        resumed = false;
        // Records the trip to the browser so the next resume can tell a return from an ordinary
        // resume.
        if (stage == Stage.WAITING) returnedFromBrowser = true;
    }

    public void onHostResumed() {
        resumed = true;
        if (stage == Stage.WAITING && returnedFromBrowser) {
            returnedFromBrowser = false;
            final long generation = requestGeneration;
            // Give a browser callback a short moment to arrive before treating the return as abandoned.
            main.postDelayed(() -> {
                if (!closed && generation == requestGeneration && stage == Stage.WAITING) {
                    finish(false, "Sign-in was not completed. Tap a sign-in option to try again.");
                }
            }, 600);
        }
    }

    /**
     * Resets without calling onFinished or posting a status.
     */
    public void cancelForNavigation() { clear(); }
    public boolean isExchanging() { return stage == Stage.EXCHANGING || stage == Stage.CONFIRMING; }
    public boolean isInProgress() { return stage != Stage.IDLE; }

    /**
     * Clears state before notifying, so the listener already sees isInProgress() as false; does
     * nothing when already idle.
     */
    private void finish(boolean confirmed, String message) {
        if (stage == Stage.IDLE) return;
        clear(); Listener current = listener;
        if (current != null) { current.onFinished(confirmed); if (message != null) current.onStatus(message); }
    }

    private void clear() {
        // Bumping the generation first invalidates every queued main-thread post and worker check
        // of the current attempt.
        requestGeneration++;
        if (pending != null) pending.cancel(); pending = null; stage = Stage.IDLE;
        exchangeBaseline = null; returnedFromBrowser = false;
        main.removeCallbacks(expiry); backend.cancelActive();
    }

    @Override public void close() {
        // closed is set first so worker code still running stops at its next check, and every
        // queued main-thread post is removed.
        closed = true; clear(); main.removeCallbacksAndMessages(null);
        backend.close(); worker.shutdownNow(); activity.clear(); listener = null;
    }

    /**
     * Silently dropped after close or when no listener is set.
     */
    private void status(String value) { if (!closed && listener != null) listener.onStatus(value); }
}
