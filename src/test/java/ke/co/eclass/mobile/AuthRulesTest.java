/*
 * Checks AppAuthPolicy's sign-in handoff rules. These cover which provider links the page may pass
 * to the app, the exact shapes of the browser start, callback and exchange URLs, and the S256
 * proof. They also cover the Pending lifecycle: launch the browser once, accept one matching
 * callback inside the time window, after which the pending sign-in is spent. CODE is 64 lowercase
 * hex characters and is reused as both authorization code and transaction id.
 */
package ke.co.eclass.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import org.junit.Test;

public class AuthRulesTest {
    static final String S = "https://learning-portal.example/school/";
    static final String CODE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    static final String FP = "cookie-fingerprint";


    static void refusedCallback(String query) {
        // Appends a query suffix to a well-formed preview-variant callback path and expects
        // callback to refuse it.
        assertThrows(IOException.class, () -> AppAuthPolicy.callback(S + "app-auth/complete/preview/" + query, S, "preview"));
    }

    @Test
    public void providerLinksComeOnlyFromAGestureOnAnAccountPage() {
        // The scheme matches case-insensitively, but a longer scheme with the same prefix does
        // not, and null is simply false.
        assertTrue(AppAuthPolicy.isProviderScheme("ECLASS-AUTH://provider/google"));
        assertFalse(AppAuthPolicy.isProviderScheme("eclass-authx://provider/google"));
        assertFalse(AppAuthPolicy.isProviderScheme(null));
        String google = "eclass-auth://provider/google";
        // Both login/ and signup (with no trailing slash) qualify. Either boolean being false
        // yields null, as do a trailing slash on the link, an unknown provider, a nested login
        // path, a fragment and another host.
        assertEquals("google", AppAuthPolicy.provider(google, S + "login/", S, true, true));
        assertEquals("facebook", AppAuthPolicy.provider("eclass-auth://provider/facebook", S + "signup", S, true, true));
        assertNull(AppAuthPolicy.provider(google, S + "login/", S, false, true));
        assertNull(AppAuthPolicy.provider(google, S + "login/", S, true, false));
        assertNull(AppAuthPolicy.provider(google + "/", S + "account/", S, true, true));
        assertNull(AppAuthPolicy.provider("eclass-auth://provider/apple", S + "account/", S, true, true));
        assertNull(AppAuthPolicy.provider(google, S + "course/login/", S, true, true));
        assertNull(AppAuthPolicy.provider(google, S + "login/#x", S, true, true));
        assertNull(AppAuthPolicy.provider(google, "https://other.example/school/login/", S, true, true));
    }

    @Test
    public void callbackCarriesExactlyAValidCodeAndState() throws Exception {
        // The callback path is app-auth/complete/<variant>/ under the site base.
        assertEquals(S + "app-auth/complete/release/", AppAuthPolicy.callbackUrl(S, "release"));
        String state = AppAuthPolicy.proof(new SecureRandom()).state;
        String url = AppAuthPolicy.callbackUrl(S, "preview") + "?code=" + CODE + "&state=" + state;
        AppAuthPolicy.Callback callback = AppAuthPolicy.callback(url, S, "preview");
        assertEquals(CODE, callback.code);
        assertEquals(state, callback.state);
        // The variant in the path must equal the expected one. The debug variant is refused even
        // when path and expectation agree.
        assertThrows(IOException.class, () -> AppAuthPolicy.callback(url, S, "release"));
        assertThrows(IOException.class, () -> AppAuthPolicy.callback(url.replace("/preview/", "/debug/"), S, "debug"));
        assertThrows(IOException.class, () -> AppAuthPolicy.callback(url + "#x", S, "preview"));
        assertThrows(IOException.class, () -> AppAuthPolicy.callback(url.replace(S, "https://other.example/school/"), S, "preview"));
        refusedCallback("");
        // Refused queries: an extra parameter, a trailing &, a repeated code, a differently cased
        // key, an uppercase code and a state containing a character outside its alphabet.
        refusedCallback("?code=" + CODE + "&state=" + state + "&x=1");
        refusedCallback("?code=" + CODE + "&state=" + state + "&");
        refusedCallback("?code=" + CODE + "&state=" + state + "&code=" + CODE);
        refusedCallback("?code=" + CODE + "&State=" + state);
        refusedCallback("?code=" + CODE.toUpperCase() + "&state=" + state);
        refusedCallback("?code=" + CODE + "&state=" + state.substring(1) + "~");
        // isCallbackPath looks only at the path and variant, so it recognizes a URL with extra
        // parameters that callback itself refuses.
        assertTrue(AppAuthPolicy.isCallbackPath(url + "&extra=1", S, "preview"));
        assertFalse(AppAuthPolicy.isCallbackPath(url, S, "release"));
    }

    @Test
    public void browserStartAndExchangeAreExact() throws Exception {
        // The start URL must be exactly start/?transaction=<64 hex chars>. A different path, an
        // extra parameter or a 63-character value is refused.
        String start = S + "app-auth/start/?transaction=" + CODE;
        assertEquals(start, AppAuthPolicy.browserStart(start, S));
        assertThrows(IOException.class, () -> AppAuthPolicy.browserStart(S + "app-auth/begin/?transaction=" + CODE, S));
        assertThrows(IOException.class, () -> AppAuthPolicy.browserStart(start + "&x=1", S));
        assertThrows(IOException.class, () -> AppAuthPolicy.browserStart(start.substring(0, start.length() - 1), S));
        String exchange = S + "wp-admin/admin-post.php";
        assertEquals(exchange, AppAuthPolicy.exchangeUrl(S));
        // The method compares case-insensitively, so "post" matches, while GET or a query on the
        // exchange URL does not.
        assertTrue(AppAuthPolicy.isExchange(exchange, S, "post"));
        assertTrue(PlayNavigationPolicy.allowsAuthExchangePost(exchange, S, "POST"));
        assertFalse(AppAuthPolicy.isExchange(exchange, S, "GET"));
        assertFalse(AppAuthPolicy.isExchange(exchange + "?action=x", S, "POST"));
    }

    @Test
    public void proofUsesS256OverAValidVerifier() {
        // RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                AppAuthPolicy.s256("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        AppAuthPolicy.Proof first = AppAuthPolicy.proof(new SecureRandom());
        AppAuthPolicy.Proof second = AppAuthPolicy.proof(new SecureRandom());
        // The verifier is 43 characters, the state passes state43, and the challenge is s256 of
        // the verifier. The state differs from the verifier, and two proofs differ from each
        // other.
        assertEquals(43, first.verifier.length());
        assertTrue(AppAuthPolicy.state43(first.state));
        assertEquals(AppAuthPolicy.s256(first.verifier), first.challenge);
        assertNotEquals(first.verifier, first.state);
        assertNotEquals(first.verifier, second.verifier);
        String a43 = new String(new char[43]).replace('\0', 'a');
        // The verifier length ranges from 43 to 128 (43 + 85) and '~' is allowed. 42 characters,
        // 129 (43 + 86), a '+' character or null throw IllegalArgumentException.
        AppAuthPolicy.s256(a43 + new String(new char[85]).replace('\0', '~'));
        for (String bad : new String[] { a43.substring(1), a43 + new String(new char[86]).replace('\0', 'b'),
                a43.substring(1) + "+", null }) {
            try {
                AppAuthPolicy.s256(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) { }
        }
    }

    private static AppAuthPolicy.Pending pending(AppAuthPolicy.Proof proof) {
        // Pending for session 3 started at time 1,000 ms; current and accept take the same
        // fingerprint, session and time triple.
        return new AppAuthPolicy.Pending("google", "release", proof, FP, 3, 1_000);
    }

    @Test
    public void pendingIsCurrentOnlyInItsWindowSessionAndCookies() {
        AppAuthPolicy.Pending pending = pending(AppAuthPolicy.proof(new SecureRandom()));
        assertTrue(pending.current(FP, 3, 1_000));
        // The window is half-open, from 1,000 up to 601,000 ms exclusive (600,000 ms long). A time
        // before the start, another session, another fingerprint or a null fingerprint is not
        // current.
        assertTrue(pending.current(FP, 3, 1_000 + 599_999));
        assertFalse(pending.current(FP, 3, 1_000 + 600_000));
        assertFalse(pending.current(FP, 3, 999));
        assertFalse(pending.current(FP, 4, 2_000));
        assertFalse(pending.current("other", 3, 2_000));
        assertFalse(pending.current(null, 3, 2_000));
    }

    @Test
    public void pendingAcceptsOneLaunchedStateBoundCallback() throws Exception {
        AppAuthPolicy.Proof proof = AppAuthPolicy.proof(new SecureRandom());
        AppAuthPolicy.Pending pending = pending(proof);
        assertEquals(proof.challenge, pending.challenge());
        String base = AppAuthPolicy.callbackUrl(S, "release") + "?code=" + CODE + "&state=";
        AppAuthPolicy.Callback good = AppAuthPolicy.callback(base + proof.state, S, "release");
        AppAuthPolicy.Callback other = AppAuthPolicy.callback(
                base + AppAuthPolicy.proof(new SecureRandom()).state, S, "release");
        // accept is refused until browserLaunched, and browserLaunched itself works only once.
        assertThrows(IOException.class, () -> pending.accept(good, FP, 3, 2_000));
        pending.browserLaunched();
        assertThrows(IOException.class, () -> pending.browserLaunched());
        assertThrows(IOException.class, () -> pending.accept(other, FP, 3, 2_000));
        assertThrows(IOException.class, () -> pending.accept(null, FP, 3, 2_000));
        // 601,000 ms is exactly the end of the window and therefore already too late.
        assertThrows(IOException.class, () -> pending.accept(good, FP, 3, 601_000));
        // The body is a form-encoded exchange in a fixed order: action, code, verifier, variant,
        // state.
        byte[] body = pending.accept(good, FP, 3, 2_000);
        assertArrayEquals(("action=eclass_app_auth_exchange&code=" + CODE + "&verifier=" + proof.verifier
                + "&variant=release&state=" + proof.state).getBytes(StandardCharsets.UTF_8), body);
        // A successful accept clears the challenge and state and ends currency, so a second accept
        // with the same callback is refused.
        assertEquals("", pending.challenge());
        assertEquals("", pending.state());
        assertFalse(pending.current(FP, 3, 2_000));
        assertThrows(IOException.class, () -> pending.accept(good, FP, 3, 2_001));

        AppAuthPolicy.Pending canceled = pending(proof);
        canceled.browserLaunched();
        // Cancelling after launch clears the pending sign-in like a successful accept does.
        // Cancelling before launch also blocks any later launch.
        canceled.cancel();
        assertEquals("", canceled.challenge());
        assertFalse(canceled.current(FP, 3, 2_000));
        assertThrows(IOException.class, () -> canceled.accept(good, FP, 3, 2_000));
        AppAuthPolicy.Pending unlaunched = pending(proof);
        unlaunched.cancel();
        assertThrows(IOException.class, () -> unlaunched.browserLaunched());
    }
}
