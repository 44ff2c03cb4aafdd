/*
 * Checks that the site clients turn each bad kind of server answer into a thrown refusal instead
 * of a result. It also checks that the offline and play clients map each refusal to their own code
 * or flag, and retry a refused request once after fetching a new session. The `refused` helper
 * runs a call and returns the exception only when it has the expected type, so assertions can read
 * the failure's fields. Each step queues one answer on the test site just before its call, so the
 * order of `answerNext` and the call matters.
 */
package ke.co.eclass.mobile;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The site clients refuse a redirect, a wrong content type, an oversized or truncated body, and retry a refused nonce once. */
public class ClientRulesTest extends AppTestSupport {
    private static final String AGENT = "EclassKenya/test";
    private static final String[] FAULTS = { "redirect", "html", "oversize", "truncate" };

    /**
     * Lets method references to client calls that throw checked exceptions be passed to `refused`.
     */
    interface Call { void run() throws Exception; }

    /**
     * Returns the thrown exception cast to type so tests can read its fields. An exception of
     * another type fails with an AssertionError that keeps it as the cause, and a call that
     * returns normally fails with "Accepted". Because the match uses isInstance, subclasses of
     * type also count.
     */
    static <T extends Exception> T refused(Class<T> type, Call call) {
        try {
            call.run();
        } catch (Exception error) {
            if (type.isInstance(error)) return type.cast(error);
            throw new AssertionError("Refused with " + error, error);
        }
        throw new AssertionError("Accepted");
    }

    /** Each fault in turn on the next request to key; the call must fail with an IOException each time. */
    private void refusesEachFault(String key, Call call) {
        // Each kind is queued for a single request, so every pass must be refused on its own.
        for (String fault : FAULTS) {
            site.answerNext(key, fault);
            refused(IOException.class, call);
        }
    }

    @Test
    public void directoryAndSignInClientsRefuseEveryFaultyAnswer() throws Exception {
        try (MobileDirectoryClient directory = new MobileDirectoryClient(SITE, AGENT);
             MobileAuthBackendClient auth = new MobileAuthBackendClient(SITE, AGENT)) {
            refusesEachFault("wp-json/eclass-mobile/v1/navigation", directory::load);
            // The queued answers are used up by now, so an unqueued load must succeed, showing
            // that the refusals left the client usable.
            assertTrue(directory.load().contains("\"homeShelves\""));
            refusesEachFault("eclass_app_auth_capabilities", auth::capabilities);
            assertTrue(auth.capabilities().allows("google", "preview"));
        }
    }

    private String offlineCode(OfflineBackendClient client, String fault) {
        site.answerNext("eclass_offline_session", fault);
        // Returns only the failure's code, so each assertion below ties one answer kind to one
        // code.
        return refused(OfflineBackendClient.Failure.class, client::bootstrap).code;
    }

    @Test
    public void offlineClientNamesEachRefusalAndRetriesARefusedNonceOnce() throws Exception {
        try (OfflineBackendClient client = new OfflineBackendClient(SITE, AGENT)) {
            assertEquals("redirect", offlineCode(client, "redirect"));
            // For example, "html" becomes invalid_response, while oversize and truncate both
            // become unavailable.
            assertEquals("invalid_response", offlineCode(client, "html"));
            assertEquals("unavailable", offlineCode(client, "oversize"));
            assertEquals("unavailable", offlineCode(client, "truncate"));
            // Status answers set flags instead: 401 marks the failure as needing sign-in, and 503
            // marks it as a configuration problem.
            site.answerNext("eclass_offline_session", "401");
            assertTrue(refused(OfflineBackendClient.Failure.class, client::bootstrap).requiresSignIn);
            site.answerNext("eclass_offline_session", "503");
            assertTrue(refused(OfflineBackendClient.Failure.class, client::bootstrap).configuration);

            signIn();
            // The 403 on the courses route is answered only once, so the client must fetch a new
            // session and retry, and the retry yields the two courses.
            site.answerNext("wp-json/eclass-offline/v1/courses", "403");
            assertEquals(2, client.loadCourses().size());
            assertRetried("GET wp-admin/admin-ajax.php?action=eclass_offline_session", "GET wp-json/eclass-offline/v1/courses");
        }
    }

    private String playCode(PlayBackendClient client, String fault) {
        site.answerNext("eclass_play_session", fault);
        return refused(PlayBackendClient.Failure.class, client::loadCatalog).code;
    }

    @Test
    public void playClientNamesEachRefusalAndRetriesARefusedNonceOnce() throws Exception {
        try (PlayBackendClient client = new PlayBackendClient(SITE, AGENT)) {
            // This client maps kinds differently from the offline client: a redirect and html are
            // unavailable, and only oversize is invalid_response.
            assertEquals("unavailable", playCode(client, "redirect"));
            assertEquals("unavailable", playCode(client, "html"));
            assertEquals("invalid_response", playCode(client, "oversize"));
            assertEquals("unavailable", playCode(client, "truncate"));
            assertEquals("sign_in", playCode(client, "401"));

            signIn();
            site.answerNext("wp-json/eclass-play/v1/catalog", "403");
            assertEquals(5, client.loadCatalog().courses.size());
            assertRetried("GET wp-admin/admin-ajax.php?action=eclass_play_session", "GET wp-json/eclass-play/v1/catalog");
        }
    }

    /** The refused call was followed by a fresh session and one retry, which the site answered. */
    private void assertRetried(String session, String route) {
        List<String> log = site.requests();
        // Compares only the last four requests, in order: session, refused route, new session,
        // retried route. A second retry or a reused session would shift this tail and fail.
        assertEquals(Arrays.asList(session, route, session, route), log.subList(log.size() - 4, log.size()));
    }
}
