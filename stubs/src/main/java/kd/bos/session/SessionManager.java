package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in: the session manager; gives each session (by its global session id) one CSRF token of its own. */
public class SessionManager {
    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    public static String getCSRFTokenValue(String globalSessionId) {
        return CSRF_TOKENS.computeIfAbsent(globalSessionId, s -> UUID.randomUUID().toString());
    }
}
