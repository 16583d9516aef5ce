/*
 * Pins the rules of ProviderAuthState, which holds at most one provider sign-in, link or
 * reauthentication request and decides which asynchronous callbacks may still act on it. Requests
 * are opened with begin or beginRecovered, checked with current, acceptsCredential and
 * acceptsResult, and closed with finish or invalidate. The static helpers failureCode,
 * recoveryAction and sessionOperation are tested on their arguments alone. A short-lived Apple
 * token is stored for a request by rememberAppleToken and handed out at most once by
 * consumeAppleToken, keyed by user id and a time in milliseconds.
 */
package games.hayo.whilewelive;

import static games.hayo.whilewelive.ProviderAuthState.failureCode;
import static games.hayo.whilewelive.ProviderAuthState.recoveryAction;
import static games.hayo.whilewelive.ProviderAuthState.sessionOperation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProviderAuthStateTest {
    /**
     * A new instance per test, so no request or token carries over between tests.
     */
    private final ProviderAuthState state = new ProviderAuthState();

    @Test
    public void oneRequestAtATime() {
        // No request is open yet, so each null here comes from the arguments. By comparison with
        // the later accepted calls, the refused inputs are a provider other than google or apple,
        // the unlink operation, a link with an empty user id and a reauthentication with no user
        // id.
        assertNull(state.begin("link_provider", "facebook", "u1"));
        assertNull(state.begin("unlink_provider", "google", "u1"));
        assertNull(state.begin("link_provider", "google", ""));
        assertNull(state.begin("reauthenticate_provider", "apple", null));
        ProviderAuthState.Request signIn = state.begin("sign_in_provider", "google", null);
        // A sign-in has no source user, and a null id is stored as "".
        assertEquals("", signIn.sourceUid);
        // A second begin while a request is open is refused.
        assertNull(state.begin("sign_in_provider", "apple", null));
        assertEquals("sign_in_provider", sessionOperation(signIn));
        assertTrue(state.finish(signIn));
        // finish returns true only for the request that is still open, so closing it twice gives
        // false.
        assertFalse(state.finish(signIn));

        ProviderAuthState.Request old = state.beginRecovered("link_provider", "apple", "u1");
        // A recovered request reports "sign_in" as its session operation even when its own
        // operation is link_provider.
        assertEquals("sign_in", sessionOperation(old));
        // invalidate drops the open request whatever it is, so a new begin succeeds and the old
        // request no longer counts as current.
        state.invalidate();
        assertNull(state.current());
        assertTrue(state.current(state.begin("link_provider", "apple", "u1")));
        assertFalse(state.current(old));
    }

    @Test
    public void callbacksApplyOnlyToTheirUser() {
        ProviderAuthState.Request signIn = state.begin("sign_in_provider", "google", null);
        // A sign-in takes a credential only while no user is signed in. Its result must carry two
        // equal, non-empty user ids.
        assertTrue(state.acceptsCredential(signIn, null));
        assertFalse(state.acceptsCredential(signIn, "u1"));
        assertTrue(state.acceptsResult(signIn, "u2", "u2"));
        assertFalse(state.acceptsResult(signIn, "", ""));
        assertFalse(state.acceptsResult(signIn, "u2", "u3"));
        state.finish(signIn);
        // Once the request is finished, its callbacks are rejected even with matching ids.
        assertFalse(state.acceptsResult(signIn, "u2", "u2"));

        ProviderAuthState.Request link = state.begin("link_provider", "google", "u1");
        // A link accepts only callbacks for its own source user, here u1.
        assertTrue(state.acceptsCredential(link, "u1"));
        assertTrue(state.acceptsResult(link, "u1", "u1"));
        assertFalse(state.acceptsResult(link, "u2", "u2"));
    }

    @Test
    public void failureCodes() {
        String link = "link_provider";
        // The third argument decides ERROR_USER_MISMATCH: true gives provider_cancelled and false
        // gives session_changed.
        assertEquals("provider_cancelled", failureCode("ERROR_USER_MISMATCH", link, true));
        assertEquals("provider_cancelled", failureCode("ERROR_WEB_CONTEXT_CANCELED", link, false));
        assertEquals("provider_credential_in_use", failureCode("ERROR_EMAIL_ALREADY_IN_USE", link, false));
        assertEquals("provider_already_linked", failureCode("ERROR_PROVIDER_ALREADY_LINKED", link, false));
        assertEquals("session_changed", failureCode("ERROR_USER_MISMATCH", link, false));
        assertEquals("provider_not_configured", failureCode("ERROR_INVALID_OAUTH_CLIENT_ID", link, false));
        // A null code falls back to the operation's generic failure. An unknown code does the
        // same, so ERROR_X on a reauthentication gives provider_sign_in_failed.
        assertEquals("provider_link_failed", failureCode(null, link, false));
        assertEquals("provider_sign_in_failed", failureCode("ERROR_X", "reauthenticate_provider", false));
    }

    @Test
    public void recoveryActions() {
        String signIn = "sign_in_provider";
        // Only apple and the sign-in or link operations can pass. The third argument is allowed
        // from 0 to 900000 inclusive, since -1 and 900001 both block.
        assertEquals("block", recoveryAction("unlink", "apple", 0, true, "u1", "u1", true));
        assertEquals("block", recoveryAction(signIn, "google", 0, true, "u1", "u1", true));
        assertEquals("block", recoveryAction(signIn, "apple", -1, true, "u1", "u1", true));
        assertEquals("block", recoveryAction(signIn, "apple", 900001, true, "u1", "u1", true));
        // A null or empty user id blocks when the fourth argument is true.
        assertEquals("block", recoveryAction(signIn, "apple", 0, true, null, "u1", true));
        assertEquals("block", recoveryAction("link_provider", "apple", 0, true, "", "", true));
        // With the fourth argument true, a sign-in with an empty first id resumes.
        assertEquals("resume", recoveryAction(signIn, "apple", 900000, true, "", "u1", false));
        // With the fourth argument false, equal ids leave things unchanged. Different ids bind
        // only for a sign-in whose last argument is true, and block in every other tested case.
        assertEquals("unchanged", recoveryAction("link_provider", "apple", 0, false, "u1", "u1", false));
        assertEquals("bind", recoveryAction(signIn, "apple", 0, false, "u2", "u1", true));
        assertEquals("block", recoveryAction(signIn, "apple", 0, false, "u2", "u1", false));
        assertEquals("block", recoveryAction("link_provider", "apple", 0, false, "u2", "u1", true));
    }

    /**
     * Opens a request for u1, offers the token at time 1000, then finishes the request. A token
     * that was stored stays available after the request closes.
     */
    private boolean remember(boolean recovered, String operation, String provider, String uid,
            String token) {
        ProviderAuthState.Request request = recovered
                ? state.beginRecovered(operation, provider, "u1") : state.begin(operation, provider, "u1");
        boolean stored = state.rememberAppleToken(request, uid, token, 1000);
        state.finish(request);
        return stored;
    }

    @Test
    public void appleTokenIsKeptForOneUse() {
        String reauth = "reauthenticate_provider";
        // Refused: a google request, a recovered request, a link, a user other than the request's
        // u1, and an empty token.
        assertFalse(remember(false, reauth, "google", "u1", "t"));
        assertFalse(remember(true, reauth, "apple", "u1", "t"));
        assertFalse(remember(false, "link_provider", "apple", "u1", "t"));
        assertFalse(remember(false, reauth, "apple", "u2", "t"));
        assertFalse(remember(false, reauth, "apple", "u1", ""));

        assertTrue(remember(false, reauth, "apple", "u1", "t"));
        // A token stored at 1000 is still valid at 301000. The second read gives "" because a
        // token is handed out only once.
        assertEquals("t", state.consumeAppleToken("u1", 301000));
        assertEquals("", state.consumeAppleToken("u1", 301000));
        remember(false, reauth, "apple", "u1", "t");
        // At 301001 the token is too old: 301001 - 1000 = 300001, one past the 300000 allowed.
        assertEquals("", state.consumeAppleToken("u1", 301001));
        remember(false, reauth, "apple", "u1", "t");
        // A token stored for u1 is not handed to u2.
        assertEquals("", state.consumeAppleToken("u2", 1000));
        ProviderAuthState.Request active = state.begin(reauth, "apple", "u1");
        assertTrue(state.rememberAppleToken(active, "u1", "t", 1000));
        // While a reauthentication is still open, its token is not handed out.
        assertEquals("", state.consumeAppleToken("u1", 1000));
    }
}
