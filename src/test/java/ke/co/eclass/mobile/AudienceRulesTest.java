/*
 * Exercises MobileAudienceSession.parse with JSON bodies built from alternating key and value
 * arguments. rejects treats only an IOException as a refusal, and hints checks all five parsed
 * fields at once. The cases cover defaults for absent hints, length limits, which hints a
 * signed-out body may carry, path shapes, the site base itself, wrong JSON types and body size.
 */
package ke.co.eclass.mobile;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** MobileAudienceSession.parse: the account hints of the session response (SPEC "Session response"). */
public class AudienceRulesTest {
    static final String SITE = "https://learning-portal.example/school/";

    /**
     * Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException.
     * JSONObject.NULL is stored as an explicit JSON null.
     */
    static MobileAudienceSession parse(Object... pairs) throws Exception {
        JSONObject root = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) root.put((String) pairs[index], pairs[index + 1]);
        return MobileAudienceSession.parse(root.toString(), SITE);
    }

    /**
     * Any other exception becomes an AssertionError, so a crash inside parse is never mistaken for
     * a proper rejection.
     */
    static void rejects(Object... pairs) {
        try {
            parse(pairs);
            fail("accepted " + java.util.Arrays.toString(pairs));
        } catch (IOException expected) {
        } catch (Exception other) {
            throw new AssertionError(other);
        }
    }

    /**
     * A zero-filled char array with every '\0' replaced gives n copies of c.
     */
    static String repeat(char c, int n) { return new String(new char[n]).replace('\0', c); }

    static void hints(MobileAudienceSession session, boolean in, String audience, String name, String path, String manager) {
        assertEquals(in, session.authenticated);
        assertEquals(audience, session.preferredAudience);
        assertEquals(name, session.institutionName);
        assertEquals(path, session.institutionPath);
        assertEquals(manager, session.managerPath);
    }

    @Test
    public void absentHintsTakeTheGuestDefaults() throws Exception {
        // The defaults are audience "guest", empty name, "institutions/" and an empty manager
        // path. The unknown key "other" is ignored, and a signed-out body may state "guest"
        // explicitly.
        hints(parse("authenticated", false), false, "guest", "", "institutions/", "");
        hints(parse("authenticated", false, "preferredAudience", "guest", "other", 1), false, "guest", "", "institutions/", "");
        hints(parse("authenticated", true), true, "guest", "", "institutions/", "");
    }

    @Test
    public void signedInKeepsEveryHintUpToItsLimits() throws Exception {
        // Upper limits: a 200-character slug and a 160-character name. The 161-character name at
        // the blank-name loop and the 201-character slug in the path loop are both refused.
        String slug = repeat('a', 200), name = repeat('é', 160);
        hints(parse("authenticated", true, "preferredAudience", "institution", "institutionName", name,
                        "institutionPath", "institutions/" + slug + "/", "managerPath", "manage/r_1/b-2/c/"),
                true, "institution", name, "institutions/" + slug + "/", "manage/r_1/b-2/c/");
        // A manager path of four segments whose last one is 200 characters passes; "a/b/c/d/e/"
        // (five segments) and a 201-character last segment are refused below.
        String manager = "a/b/c/" + repeat('d', 200) + "/";
        assertEquals(manager, parse("authenticated", true, "preferredAudience", "learner", "managerPath", manager).managerPath);
    }

    @Test
    public void signedOutResponseMayCarryNoAccountHint() {
        rejects("authenticated", false, "institutionName", "Riverside Academy", "institutionPath", "institutions/riverside/");
        rejects("authenticated", false, "managerPath", "manage/riverside/");
        rejects("authenticated", false, "myCourses", new JSONObject());
        // Even the audience "learner" makes a signed-out body invalid, unlike "guest" in the
        // defaults test.
        rejects("authenticated", false, "preferredAudience", "learner");
    }

    @Test
    public void institutionNameAndPathComeTogetherAsNonBlankPlainText() {
        // Name and path must appear together; either one alone is refused.
        rejects("authenticated", true, "institutionName", "Riverside Academy");
        rejects("authenticated", true, "institutionPath", "institutions/riverside/");
        // Refused names: a single space, empty, 161 characters, an embedded newline and a trailing
        // U+0085 control character.
        for (String name : new String[] { " ", "", repeat('a', 161), "River\nside", "Riverside\u0085" })
            rejects("authenticated", true, "institutionName", name, "institutionPath", "institutions/riverside/");
    }

    @Test
    public void pathsMustHaveTheirFormAndStayInTheSite() throws Exception {
        // Only the form institutions/<slug>/ passes. Refused here are the bare prefix, an extra
        // segment, uppercase, a missing trailing slash, another prefix, a leading hyphen, a dot
        // segment, a leading slash, an absolute URL, a query and an over-long slug.
        for (String path : new String[] { "institutions/", "institutions/a/b/", "institutions/Riverside/", "institutions/riverside",
                "courses/riverside/", "institutions/-x/", "institutions/../x/", "/institutions/x/",
                "https://learning-portal.example/school/institutions/x/", "institutions/x/?a=1", "institutions/" + repeat('a', 201) + "/" })
            rejects("authenticated", true, "institutionName", "Riverside", "institutionPath", path);
        // Manager paths must be relative, one to four segments, end in a slash, and carry no
        // fragment; an empty segment also fails.
        for (String path : new String[] { "manage", "manage//", "a/b/c/d/e/", "../manage/", "//evil.example/manage/",
                "manage/x/#top", "manage/" + repeat('a', 201) + "/", "a/b/c/" + repeat('d', 201) + "/" })
            rejects("authenticated", true, "managerPath", path);
        String valid = new JSONObject().put("authenticated", true).put("managerPath", "manage/x/").toString();
        assertEquals("manage/x/", MobileAudienceSession.parse(valid, SITE).managerPath);
        // The site base is validated too: an http base, one containing a dot segment, or null all
        // refuse an otherwise valid body.
        for (String site : new String[] { "http://learning-portal.example/", "https://learning-portal.example/a/../", null }) {
            try {
                MobileAudienceSession.parse(valid, site);
                fail("accepted for " + site);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void malformedTypesOrBodiesRejectTheWholeResponse() throws Exception {
        rejects();
        rejects("authenticated", "true");
        rejects("authenticated", 1);
        rejects("authenticated", JSONObject.NULL);
        rejects("authenticated", true, "preferredAudience", "admin");
        rejects("authenticated", true, "preferredAudience", "Learner");
        rejects("authenticated", true, "preferredAudience", true);
        rejects("authenticated", true, "managerPath", JSONObject.NULL);
        rejects("authenticated", true, "managerPath", "");
        rejects("authenticated", true, "institutionName", 7, "institutionPath", "institutions/x/");
        rejects("authenticated", true, "institutionName", "X", "institutionPath", new JSONObject());
        // 21,840 three-byte characters plus 30 ASCII characters make 65,550 UTF-8 bytes from
        // 21,870 chars. The 65,000-character ASCII body at the end (65,030 bytes) still parses, so
        // the size check applies to encoded bytes, not chars.
        String padded = "{\"authenticated\":false,\"x\":\"" + repeat('€', 21_840) + "\"}";
        assertTrue(padded.length() < 65_536);
        // Refused bodies include null, empty, an array root, truncated JSON, a bare boolean and
        // the oversized body.
        for (String raw : new String[] { null, "", "[true]", "{\"authenticated\":true", "true", padded })
            try {
                MobileAudienceSession.parse(raw, SITE);
                fail("accepted " + raw);
            } catch (IOException expected) {
            }
        assertFalse(MobileAudienceSession.parse("{\"authenticated\":false,\"x\":\"" + repeat('a', 65_000) + "\"}", SITE).authenticated);
    }
}
