/*
 * Stand-in for Weibo (a sign-in and sharing service): an HTTP server on 127.0.0.1:8091 for the
 * app's weibo4j client (pointed here by weibo4j/config.properties on the test class path): the
 * OAuth2 authorize page (it redirects to the redirect URI with a code and the state),
 * oauth2/access_token, users/show and statuses/update. It checks the client id and secret, the
 * redirect URI, single-use codes and the access tokens it issued.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class WeiboStandIn {
    private static final String CLIENT_ID = "standin-weibo-client-id";
    private static final String CLIENT_SECRET = "standin-weibo-client-secret";
    private static final String REDIRECT_URI = "http://127.0.0.1:8091/oauth2/default.html";
    /** Lifetime of an access token, in seconds. */
    private static final long EXPIRES_IN = 157679999L;

    private static final Logger LOG = Logger.getLogger("WeiboStandIn");
    private static final AtomicLong IDS = new AtomicLong(5000000000L);

    /** uid -> screen name */
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();
    /** code -> uid, until exchanged */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** access token -> uid */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private static volatile String signedInUid;
    private static HttpServer server;

    private WeiboStandIn() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8091), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Weibo stand-in cannot listen on 8091", e);
        }
        server.createContext("/", WeiboStandIn::handle);
        server.start();
        signIn("standin_weibo");
    }

    /**
     * The user who approves the next authorization (the one typing into Weibo's login form). An
     * unknown screen name becomes a new Weibo user; null makes the user cancel.
     */
    public static void signIn(String screenName) {
        if (screenName == null) {
            signedInUid = null;
            return;
        }
        for (Map.Entry<String, String> entry : USERS.entrySet()) {
            if (entry.getValue().equals(screenName)) {
                signedInUid = entry.getKey();
                return;
            }
        }
        String uid = Long.toString(IDS.incrementAndGet());
        USERS.put(uid, screenName);
        signedInUid = uid;
    }

    /** For the service stand-in: the uid of an access token this server issued, or null. */
    public static String userIdForToken(String token) {
        return TOKENS.get(token);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> params = new TreeMap<>();
            TwitterStandIn.decodeForm(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(method)) {
                TwitterStandIn.decodeForm(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8), params);
            }
            LOG.info(method + " " + path);
            if ("/oauth2/authorize".equals(path)) {
                authorize(exchange, params);
            } else if ("POST".equals(method) && "/oauth2/access_token".equals(path)) {
                if (!CLIENT_ID.equals(params.get("client_id")) || !CLIENT_SECRET.equals(params.get("client_secret"))) {
                    error(exchange, 401, 21324, "invalid_client");
                    return;
                }
                String uid = params.get("code") == null ? null : CODES.remove(params.get("code"));
                if (!"authorization_code".equals(params.get("grant_type")) || uid == null
                        || !REDIRECT_URI.equals(params.get("redirect_uri"))) {
                    error(exchange, 400, 21325, "invalid_grant");
                    return;
                }
                String token = "2.00" + TwitterStandIn.randomToken();
                TOKENS.put(token, uid);
                TwitterStandIn.send(exchange, 200, "application/json", "{\"access_token\":\"" + token
                        + "\",\"remind_in\":\"" + EXPIRES_IN + "\",\"expires_in\":" + EXPIRES_IN
                        + ",\"uid\":\"" + uid + "\"}");
            } else {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                String uid = header != null && header.startsWith("OAuth2 ") ? userIdForToken(header.substring(7)) : null;
                if (uid == null) {
                    error(exchange, 401, 21332, "invalid_access_token");
                } else if ("GET".equals(method) && "/2/users/show.json".equals(path)) {
                    TwitterStandIn.send(exchange, 200, "application/json", userJson(params.get("uid")));
                } else if ("POST".equals(method) && "/2/statuses/update.json".equals(path)) {
                    String status = params.get("status");
                    LOG.info("status by " + USERS.get(uid) + ": " + status);
                    TwitterStandIn.send(exchange, 200, "application/json", "{\"id\":" + IDS.incrementAndGet()
                            + ",\"text\":" + TwitterStandIn.quote(status) + ",\"user\":" + userJson(uid) + "}");
                } else {
                    error(exchange, 404, 10014, "request api not found!");
                }
            }
        } catch (RuntimeException e) {
            LOG.warning("Weibo stand-in failed: " + e);
            error(exchange, 500, 10001, "system error");
        } finally {
            exchange.close();
        }
    }

    /**
     * The authorize page: the signed-in user grants at once, and the page redirects to the
     * redirect URI with a single-use code and the state (encoded once for the URL); with nobody
     * signed in it redirects with Weibo's access_denied error instead.
     */
    private static void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!CLIENT_ID.equals(params.get("client_id"))) {
            error(exchange, 400, 21323, "invalid_client");
            return;
        }
        if (!REDIRECT_URI.equals(params.get("redirect_uri")) || !"code".equals(params.get("response_type"))) {
            error(exchange, 400, 21322, "redirect_uri_mismatch");
            return;
        }
        String location;
        String uid = signedInUid;
        if (uid == null) {
            // nobody signs in: the user cancels
            location = REDIRECT_URI + "?error=access_denied&error_code=21330";
        } else {
            String code = TwitterStandIn.randomToken();
            CODES.put(code, uid);
            location = REDIRECT_URI + "?code=" + code;
        }
        if (params.get("state") != null) {
            location += "&state=" + TwitterStandIn.encode(params.get("state"));
        }
        exchange.getResponseHeaders().set("Location", location);
        TwitterStandIn.send(exchange, 302, "text/html", "<html><body><a href=\"" + location + "\">continue</a></body></html>");
    }

    private static String userJson(String uid) {
        return "{\"id\":" + uid + ",\"idstr\":\"" + uid + "\",\"screen_name\":" + TwitterStandIn.quote(USERS.get(uid))
                + ",\"name\":" + TwitterStandIn.quote(USERS.get(uid)) + "}";
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        TwitterStandIn.send(exchange, status, "application/json", "{\"error\":" + TwitterStandIn.quote(message)
                + ",\"error_code\":" + code + ",\"request\":\"" + exchange.getRequestURI().getPath() + "\"}");
    }
}
