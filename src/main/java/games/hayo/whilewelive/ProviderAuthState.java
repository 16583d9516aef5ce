/*
 * Tracks at most one in-flight provider sign-in, link or reauthentication, and decides whether its
 * callbacks still apply. begin hands out a Request stamped with a rising generation. Callbacks
 * pass that Request back to current, acceptsCredential or acceptsResult. finish or invalidate ends
 * it, and invalidate also makes every older Request stale. An Apple token from a successful
 * reauthentication is kept for one later consumeAppleToken call.
 */
package games.hayo.whilewelive;

final class ProviderAuthState {
    static final class Request {
        final long generation;
        final String operation;
        final String provider;
        final String sourceUid;
        final boolean recovered;

        Request(long generation, String operation, String provider, String sourceUid, boolean recovered) {
            this.generation = generation;
            this.operation = operation;
            this.provider = provider;
            this.sourceUid = sourceUid;
            this.recovered = recovered;
        }
    }

    /**
     * Five minutes, or 300000 ms, is the life of a remembered Apple token; recoveryAction allows
     * three times this.
     */
    static final long TOKEN_MAX_AGE_MS = 5 * 60 * 1000L;

    private long generation;
    private Request active;
    private String appleToken = "";
    private String appleUid = "";
    private long appleTokenAt;

    static boolean providerValid(String provider) {
        return "google".equals(provider) || "apple".equals(provider);
    }

    static boolean operationValid(String operation) {
        return "link_provider".equals(operation)
                || "sign_in_provider".equals(operation)
                || "reauthenticate_provider".equals(operation);
    }

    /**
     * A cancel wins over any code, and unknown codes fall back by operation, so a failed
     * reauthenticate_provider reports provider_sign_in_failed.
     */
    static String failureCode(String firebaseCode, String operation, boolean unidentifiedCancel) {
        if (unidentifiedCancel || "ERROR_WEB_CONTEXT_CANCELED".equals(firebaseCode)) {
            return "provider_cancelled";
        }
        if ("ERROR_CREDENTIAL_ALREADY_IN_USE".equals(firebaseCode)
                || "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL".equals(firebaseCode)
                || "ERROR_EMAIL_ALREADY_IN_USE".equals(firebaseCode)) {
            return "provider_credential_in_use";
        }
        if ("ERROR_PROVIDER_ALREADY_LINKED".equals(firebaseCode)) {
            return "provider_already_linked";
        }
        if ("ERROR_USER_MISMATCH".equals(firebaseCode)) {
            return "session_changed";
        }
        if ("ERROR_OPERATION_NOT_ALLOWED".equals(firebaseCode)
                || "ERROR_INVALID_OAUTH_CLIENT_ID".equals(firebaseCode)) {
            return "provider_not_configured";
        }
        return "link_provider".equals(operation) ? "provider_link_failed" : "provider_sign_in_failed";
    }

    // Decides how a recovered Apple session continues: resume, unchanged, bind or block.
    static String recoveryAction(
            String operation,
            String provider,
            long tokenAge,
            boolean resumable,
            String targetUid,
            String sessionUid,
            boolean google) {
        // Example: a tokenAge of 600000 passes the 900000 ms limit, but 900001 or any negative age
        // blocks; operations other than sign-in also need a non-empty target uid.
        if (!operationValid(operation)
                || !"apple".equals(provider)
                || tokenAge < 0
                || tokenAge > TOKEN_MAX_AGE_MS * 3
                || targetUid == null
                || (!"sign_in_provider".equals(operation) && targetUid.isEmpty())) {
            return "block";
        }
        if (resumable) {
            return "resume";
        }
        if (targetUid.equals(sessionUid)) {
            return "unchanged";
        }
        // A different uid may only be bound on a sign-in with google set; every other case blocks.
        return "sign_in_provider".equals(operation) && google ? "bind" : "block";
    }

    Request begin(String operation, String provider, String sourceUid) {
        return begin(operation, provider, sourceUid, false);
    }

    Request beginRecovered(String operation, String provider, String sourceUid) {
        return begin(operation, provider, sourceUid, true);
    }

    private Request begin(String operation, String provider, String sourceUid, boolean recovered) {
        // Only one request may run at a time, and only sign_in_provider may start without a uid,
        // which is stored as empty.
        if (active != null
                || !providerValid(provider)
                || !operationValid(operation)
                || (!"sign_in_provider".equals(operation)
                && (sourceUid == null || sourceUid.isEmpty()))) {
            return null;
        }
        clearAppleToken();
        active = new Request(++generation, operation, provider, sourceUid == null ? "" : sourceUid, recovered);
        return active;
    }

    static String sessionOperation(Request request) {
        // Recovered requests report plain sign_in whatever operation they carry.
        return request.recovered ? "sign_in" : request.operation;
    }

    Request current() {
        return active;
    }

    boolean current(Request request) {
        // Both identity and generation must match, so a Request held across invalidate or a later
        // begin never matches again.
        return request != null && request == active && request.generation == generation;
    }

    boolean acceptsCredential(Request request, String liveUid) {
        // A null live uid counts as empty, so a sign-in begun with no session is still accepted
        // while the user is signed out.
        return current(request) && request.sourceUid.equals(liveUid == null ? "" : liveUid);
    }

    boolean acceptsResult(Request request, String liveUid, String responseUid) {
        // The response must name the live user; link and reauthenticate must also keep the source
        // uid, while a sign-in may land on any user.
        return current(request)
                && responseUid != null
                && !responseUid.isEmpty()
                && responseUid.equals(liveUid)
                && ("sign_in_provider".equals(request.operation)
                || responseUid.equals(request.sourceUid));
    }

    boolean finish(Request request) {
        if (!current(request)) return false;
        active = null;
        return true;
    }

    void invalidate() {
        active = null;
        generation++;
        clearAppleToken();
    }

    void clearAppleToken() {
        appleToken = "";
        appleUid = "";
        appleTokenAt = 0;
    }

    boolean rememberAppleToken(Request request, String uid, String token, long nowMs) {
        // The uid is passed as both the live and the response uid, so it must equal the source
        // uid; only a non-recovered Apple reauthentication stores a token.
        if (!acceptsResult(request, uid, uid)
                || request.recovered
                || !"apple".equals(request.provider)
                || !"reauthenticate_provider".equals(request.operation)
                || token == null || token.isEmpty()) {
            return false;
        }
        appleToken = token;
        appleUid = uid;
        appleTokenAt = nowMs;
        return true;
    }

    String consumeAppleToken(String liveUid, long nowMs) {
        String result = "";
        // Usable only with no request active, for the same uid, within five minutes; a nowMs
        // before the store time is refused. Example: stored at 1000 and read at 301000, it is
        // returned, but at 301001 the result is empty.
        if (active == null && liveUid != null && liveUid.equals(appleUid)
                && nowMs >= appleTokenAt && nowMs - appleTokenAt <= TOKEN_MAX_AGE_MS) {
            result = appleToken;
        }
        // Cleared on every call, so a token is handed out at most once.
        clearAppleToken();
        return result;
    }
}
