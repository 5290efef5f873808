/*
 * Stand-in for the app's online sharing service (accounts, access tokens, photo upload and posts,
 * shared movie pages, the news feed and the update notice). An HTTPS server on 127.0.0.1:443 with
 * a self-signed certificate (ServiceKeyStore) for the *.test.example hosts that stubs/hosts maps
 * to loopback; it keeps everything in memory and checks the signatures of the keys it issues.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.arnx.jsonic.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public final class ServiceStandIn {
    private static final Logger LOG = Logger.getLogger("ServiceStandIn");

    private static final String API_HOST = "api.test.example";
    private static final String WEB_HOST = "www.test.example";
    private static final String UPDATE_HOST = "update.test.example";
    /** The paths the app's strings name: update_app_serverurl, uri_theta_news. */
    private static final String UPDATE_PATH = "/android/update.json";
    private static final String NEWS_FEED_PATH = "/news/feed.atom";
    private static final int PORT = 443;
    private static final long TOKEN_LIFETIME = 60 * 60 * 1000L;
    private static final String ATOM_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String TWITTER_PROVIDER = "http://twitter.com/";

    /*
     * The state lives in the system properties, so that every Robolectric sandbox's copy of this
     * class sees the one server's state. Only JDK types are kept there.
     */
    private static final Map<String, Object> SETTINGS = shared("settings", ConcurrentHashMap::new);
    /** "facebook:alice" -> id, name */
    private static final Map<String, Map<String, String>> USERS = shared("users", ConcurrentHashMap::new);
    /** access key id (or web session id) -> secret, user, expires */
    private static final Map<String, Map<String, String>> KEYS = shared("keys", ConcurrentHashMap::new);
    /** upload id -> user, equirectangular, metadata (byte[]), sphere_id */
    private static final Map<String, Map<String, Object>> UPLOADS = shared("uploads", ConcurrentHashMap::new);
    /** sphere id -> upload id */
    private static final Map<String, String> SPHERES = shared("spheres", ConcurrentHashMap::new);
    private static final List<Map<String, String>> POSTS = shared("posts",
            () -> Collections.synchronizedList(new ArrayList<>()));
    /** entries of the feed: id, title, published, link */
    private static final List<Map<String, String>> NEWS = shared("news",
            () -> Collections.synchronizedList(new ArrayList<>()));
    /** movie page id -> bytes */
    private static final Map<String, byte[]> MOVIES = shared("movies", ConcurrentHashMap::new);
    private static final AtomicLong IDS = shared("ids", () -> new AtomicLong(1000));

    private ServiceStandIn() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T shared(String name, Supplier<T> factory) {
        // Properties is a Hashtable, so computeIfAbsent there is synchronized and the first
        // caller's object is the one every copy gets; the standin.service. prefix keeps these keys
        // apart from ordinary properties.
        return (T) System.getProperties().computeIfAbsent("standin.service." + name, key -> factory.get());
    }

    /**
     * Makes the certificate, starts the server and lets HttpsURLConnection trust that certificate
     * (only it) by default, for the app's connections, which check it.
     */
    public static synchronized void start() {
        // putIfAbsent makes later calls return at once, even calls from another sandbox's copy of
        // the class; on failure the flag is removed so start can be tried again.
        if (SETTINGS.putIfAbsent("started", Boolean.TRUE) != null) {
            return;
        }
        try {
            ServiceKeyStore keyStore = ServiceKeyStore.generate();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(keyStore.serverContext()));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "ServiceStandIn");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/", ServiceStandIn::handle);
            server.start();
            // This replaces the default socket factory for every HttpsURLConnection opened
            // afterwards in the JVM, so such connections to hosts with other certificates fail the
            // handshake.
            HttpsURLConnection.setDefaultSSLSocketFactory(keyStore.clientContext().getSocketFactory());
        } catch (IOException | GeneralSecurityException e) {
            SETTINGS.remove("started");
            throw new IllegalStateException("The service stand-in could not start", e);
        }
    }

    /** Forgets users, keys, uploads, posts, news and movies; no update; available. */
    public static void reset() {
        USERS.clear();
        KEYS.clear();
        UPLOADS.clear();
        SPHERES.clear();
        POSTS.clear();
        NEWS.clear();
        MOVIES.clear();
        setUpdate(false);
        setAvailable(true);
    }

    /** What GET of the update URL reports. */
    public static void setUpdate(boolean update) {
        SETTINGS.put("update", update);
    }

    /** False makes every request fail with 503. */
    public static void setAvailable(boolean available) {
        SETTINGS.put("available", available);
    }

    /** Adds an entry to the news feed. */
    public static void addNews(String id, String title, Date published, String link) {
        Map<String, String> entry = new HashMap<>();
        entry.put("id", id);
        entry.put("title", title);
        entry.put("published", atomDate(published));
        entry.put("link", link);
        NEWS.add(entry);
    }

    /**
     * Registers a user, as a sign-up would. sns is "facebook", "twitter" or "weibo"; snsUserId is
     * the Facebook name of a "fb-&lt;name&gt;" token, the Twitter user id or the Weibo uid.
     */
    public static void registerUser(String sns, String snsUserId, String name) {
        Map<String, String> user = new HashMap<>();
        user.put("id", String.valueOf(IDS.incrementAndGet()));
        user.put("name", name);
        USERS.put(sns + ":" + snsUserId, user);
    }

    /** The registered user (id, name) or null. */
    public static Map<String, String> getUser(String sns, String snsUserId) {
        return USERS.get(sns + ":" + snsUserId);
    }

    /** The posts made so far: id, user, sphere_id, note, privacy, with. */
    public static List<Map<String, String>> getPosts() {
        synchronized (POSTS) {
            return new ArrayList<>(POSTS);
        }
    }

    /** The equirectangular image uploaded for a completed sphere, or null. */
    public static byte[] getUploadedImage(String sphereId) {
        String uploadId = sphereId == null ? null : SPHERES.get(sphereId);
        return uploadId == null ? null : (byte[]) UPLOADS.get(uploadId).get("equirectangular");
    }

    /**
     * Stores a movie for the shared movie page /m/&lt;pageId&gt; and returns the URL the page
     * gives as its source.
     */
    public static String storeMovie(String pageId, byte[] movie) {
        MOVIES.put(pageId, movie);
        return "https://" + API_HOST + "/movies/" + pageId + ".mp4";
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            LOG.fine(method + " " + host + path);
            // Checked before any routing, so with available false even the update and feed URLs
            // answer 503; a missing setting counts as available.
            if (Boolean.FALSE.equals(SETTINGS.get("available"))) {
                error(ex, 503, "service_unavailable");
            } else if (UPDATE_HOST.equals(host) && UPDATE_PATH.equals(path) && "GET".equals(method)) {
                json(ex, 200, Collections.singletonMap("update", Boolean.TRUE.equals(SETTINGS.get("update"))));
            } else if (WEB_HOST.equals(host) && "/sign_in".equals(path)) {
                webSignIn(ex);
            } else if (WEB_HOST.equals(host) && NEWS_FEED_PATH.equals(path) && "GET".equals(method)) {
                send(ex, 200, "application/atom+xml; charset=utf-8", atomFeed().getBytes(StandardCharsets.UTF_8));
            } else if (API_HOST.equals(host)) {
                api(ex, method, path);
            } else {
                error(ex, 404, "not_found");
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "request failed", e);
            error(ex, 500, "internal_error");
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String method, String path) throws IOException {
        String route = method + " " + path;
        if ("POST /users".equals(route)) {
            signUp(ex);
        } else if ("POST /access_token".equals(route)) {
            issueAccessToken(ex);
        } else if ("GET /user/session".equals(route)) {
            Map<String, String> session = new HashMap<>();
            session.put("secret", TwitterStandIn.randomToken());
            session.put("kind", "session");
            session.put("expires", String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME));
            String sessionId = "S" + TwitterStandIn.randomToken();
            KEYS.put(sessionId, session);
            Map<String, String> body = new HashMap<>();
            body.put("session_id", sessionId);
            body.put("nonce", session.get("secret"));
            json(ex, 200, body);
        } else if ("GET /access_token".equals(route)) {
            Map<String, String> session = verifySignature(ex, "session");
            if (session == null) {
                return;
            }
            if (session.get("user") == null) {
                error(ex, 403, "not_signed_in");
            } else {
                json(ex, 200, newAccessToken(session.get("user")));
            }
        } else if ("POST /sphericalphotos".equals(route)) {
            initiateUpload(ex);
        } else if ("PUT".equals(method) && path.startsWith("/sphericalphotos/")) {
            completeUpload(ex, path.substring("/sphericalphotos/".length()));
        } else if ("PUT".equals(method) && path.startsWith("/uploads/")) {
            String[] parts = path.split("/");
            Map<String, Object> upload = parts.length == 4 ? UPLOADS.get(parts[2]) : null;
            if (upload == null || upload.containsKey("sphere_id")
                    || !("equirectangular".equals(parts[3]) || "metadata".equals(parts[3]))) {
                error(ex, 404, "not_found");
            } else {
                upload.put(parts[3], ex.getRequestBody().readAllBytes());
                send(ex, 200, "text/plain", new byte[0]);
            }
        } else if ("POST /posts".equals(route)) {
            createPost(ex);
        } else if ("GET".equals(method) && path.startsWith("/m/") && MOVIES.containsKey(path.substring(3))) {
            json(ex, 200, Collections.singletonMap("source", "https://" + API_HOST + "/movies/" + path.substring(3) + ".mp4"));
        } else if ("GET".equals(method) && path.startsWith("/movies/") && path.endsWith(".mp4")
                && MOVIES.containsKey(path.substring(8, path.length() - 4))) {
            send(ex, 200, "video/mp4", MOVIES.get(path.substring(8, path.length() - 4)));
        } else {
            error(ex, 404, "not_found");
        }
    }

    /** POST /users: a new account for the SNS user of the request, with the body's display name. */
    private static void signUp(HttpExchange ex) throws IOException {
        String snsUser = snsUser(ex.getRequestHeaders().getFirst("Authorization"),
                ex.getRequestHeaders().getFirst("X-Auth-Service-Provider"),
                ex.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization"));
        Map<String, Object> body = JSON.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String displayName = body == null ? null : (String) body.get("displayName");
        if (snsUser == null) {
            error(ex, 401, "invalid_sns_token");
        } else if (displayName == null || displayName.trim().isEmpty()) {
            error(ex, 400, "invalid_display_name");
        } else if (USERS.containsKey(snsUser)) {
            error(ex, 409, "already_registered");
        } else {
            Map<String, String> user = new HashMap<>();
            user.put("id", String.valueOf(IDS.incrementAndGet()));
            user.put("name", displayName.trim());
            USERS.put(snsUser, user);
            json(ex, 201, publicUser(snsUser));
        }
    }

    /** POST /access_token: credentials for a registered SNS user, 403 for an unknown one. */
    private static void issueAccessToken(HttpExchange ex) throws IOException {
        String snsUser = snsUser(ex.getRequestHeaders().getFirst("Authorization"),
                ex.getRequestHeaders().getFirst("X-Auth-Service-Provider"),
                ex.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization"));
        if (snsUser == null) {
            error(ex, 401, "invalid_sns_token");
        } else if (!USERS.containsKey(snsUser)) {
            error(ex, 403, "not_registered");
        } else {
            json(ex, 200, newAccessToken(snsUser));
        }
    }

    /** GET /sign_in on the web host: binds the session to the user of the SNS token, back to the callback. */
    private static void webSignIn(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex);
        Map<String, String> session = query.get("session_id") == null ? null : KEYS.get(query.get("session_id"));
        String snsUser = snsUser("OAuthToken " + query.get("with") + ":" + query.get("sns_token"), null, null);
        // 401 without a known session, 403 when the token names no user or an unregistered one;
        // the status goes back in the redirect's query, while the HTTP status stays 302.
        int status = session == null ? 401 : snsUser == null || !USERS.containsKey(snsUser) ? 403 : 200;
        if (status == 200) {
            session.put("user", snsUser);
        }
        String callback = query.get("callback_url");
        if (callback == null) {
            error(ex, 400, "no_callback_url");
            return;
        }
        ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "status_code=" + status);
        send(ex, 302, "text/plain", new byte[0]);
    }

    /** POST /sphericalphotos: a new upload of the signing user. */
    private static void initiateUpload(HttpExchange ex) throws IOException {
        Map<String, String> key = verifySignature(ex, "access");
        if (key == null) {
            return;
        }
        String uploadId = TwitterStandIn.randomToken();
        Map<String, Object> upload = new ConcurrentHashMap<>();
        upload.put("user", key.get("user"));
        UPLOADS.put(uploadId, upload);
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME;
        Map<String, String> credentials = new HashMap<>();
        credentials.put("access_key_id", "U" + TwitterStandIn.randomToken());
        credentials.put("secret_access_key", TwitterStandIn.randomToken());
        credentials.put("session_token", TwitterStandIn.randomToken());
        credentials.put("expiration", atomDate(new Date(expires)));
        credentials.put("expires_date", String.valueOf(expires));
        String base = "https://" + API_HOST + "/uploads/" + uploadId + "/";
        Map<String, Object> editMedia = new HashMap<>();
        editMedia.put("equirectangular", media(base + "equirectangular", true));
        editMedia.put("metadata", media(base + "metadata", false));
        Map<String, Object> body = new HashMap<>();
        body.put("credentials", credentials);
        body.put("edit-media", editMedia);
        body.put("edit", "https://" + API_HOST + "/sphericalphotos/" + uploadId);
        json(ex, 201, body);
    }

    /** PUT /sphericalphotos/&lt;upload&gt;: turns the uploaded image into a sphere. */
    private static void completeUpload(HttpExchange ex, String uploadId) throws IOException {
        Map<String, String> key = verifySignature(ex, "access");
        if (key == null) {
            return;
        }
        Map<String, Object> upload = UPLOADS.get(uploadId);
        if (upload == null || !upload.get("user").equals(key.get("user"))) {
            error(ex, 404, "upload_not_found");
        } else if (!upload.containsKey("equirectangular")) {
            error(ex, 400, "equirectangular_required");
        } else {
            String sphereId = (String) upload.computeIfAbsent("sphere_id", k -> TwitterStandIn.randomToken());
            SPHERES.put(sphereId, uploadId);
            json(ex, 200, Collections.singletonMap("sphere_id", sphereId));
        }
    }

    /** POST /posts: posts a sphere of the signing user. */
    private static void createPost(HttpExchange ex) throws IOException {
        Map<String, String> key = verifySignature(ex, "access");
        if (key == null) {
            return;
        }
        Map<String, Object> body = JSON.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String sphereId = body == null ? null : (String) body.get("sphere_id");
        String uploadId = sphereId == null ? null : SPHERES.get(sphereId);
        if (uploadId == null || !UPLOADS.get(uploadId).get("user").equals(key.get("user"))) {
            error(ex, 404, "sphere_not_found");
            return;
        }
        long id = IDS.incrementAndGet();
        Map<String, String> post = new HashMap<>();
        post.put("id", String.valueOf(id));
        post.put("user", key.get("user"));
        post.put("sphere_id", sphereId);
        post.put("note", (String) body.get("note"));
        post.put("privacy", (String) body.get("privacy"));
        post.put("with", query(ex).get("with"));
        POSTS.add(post);
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("note", post.get("note"));
        result.put("privacy", post.get("privacy"));
        result.put("sphere_uri", "https://" + WEB_HOST + "/s/" + sphereId);
        result.put("thumbnail_uri", "https://" + WEB_HOST + "/s/" + sphereId + "/thumbnail.jpg");
        json(ex, 201, result);
    }

    /**
     * Checks "APE &lt;key id&gt;:&lt;signature&gt;" against the secret issued for the key id:
     * HMAC-SHA256 of method, host, path and the sorted, percent-encoded query. The key must be of
     * the kind ("access" or "session") the call takes. Answers the request with 401 and returns
     * null when it fails.
     */
    private static Map<String, String> verifySignature(HttpExchange ex, String kind) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        int colon = authorization == null ? -1 : authorization.lastIndexOf(':');
        if (colon < 0 || !authorization.startsWith("APE ")) {
            error(ex, 401, "no_signature");
            return null;
        }
        Map<String, String> key = KEYS.get(authorization.substring(4, colon));
        // Access keys and session ids share the KEYS map, so the kind check keeps a session id
        // from passing as an access key and the reverse; a key holds until its expires millis, one
        // hour after issue.
        if (key == null || !kind.equals(key.get("kind")) || Long.parseLong(key.get("expires")) <= System.currentTimeMillis()) {
            error(ex, 401, "invalid_access_key");
            return null;
        }
        // The host signed is always API_HOST, whatever Host header came; the query pairs come
        // sorted by name from the TreeMap, so ?b=2&a=1 is signed as a=1&b=2.
        StringBuilder text = new StringBuilder(ex.getRequestMethod()).append('\n').append(API_HOST).append('\n')
                .append(ex.getRequestURI().getPath()).append('\n');
        String separator = "";
        for (Map.Entry<String, String> param : query(ex).entrySet()) {
            text.append(separator).append(TwitterStandIn.encode(param.getKey())).append('=')
                    .append(TwitterStandIn.encode(param.getValue()));
            separator = "&";
        }
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.get("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            expected = mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        byte[] given;
        try {
            given = Base64.getDecoder().decode(authorization.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            // Bad Base64 becomes an empty array, which never equals the 32-byte HMAC, so it ends
            // as invalid_signature instead of a 500.
            given = new byte[0];
        }
        if (!MessageDigest.isEqual(expected, given)) {
            error(ex, 401, "invalid_signature");
            return null;
        }
        return key;
    }

    /**
     * The SNS user ("facebook:&lt;name&gt;", "weibo:&lt;uid&gt;", "twitter:&lt;id&gt;") of an
     * "OAuthToken &lt;sns&gt;:&lt;token&gt;" header or of a Twitter OAuth Echo, null when the SNS
     * doesn't know the token.
     */
    private static String snsUser(String authorization, String provider, String echo) {
        if (authorization != null && authorization.startsWith("OAuthToken facebook:fb-")) {
            return "facebook:" + authorization.substring("OAuthToken facebook:fb-".length());
        }
        if (authorization != null && authorization.startsWith("OAuthToken weibo:")) {
            String uid = WeiboStandIn.userIdForToken(authorization.substring("OAuthToken weibo:".length()));
            return uid == null ? null : "weibo:" + uid;
        }
        if (TWITTER_PROVIDER.equals(provider) && echo != null) {
            String id = TwitterStandIn.userIdForEcho(echo);
            return id == null ? null : "twitter:" + id;
        }
        return null;
    }

    private static Map<String, Object> newAccessToken(String snsUser) {
        String accessKeyId = "AK" + TwitterStandIn.randomToken();
        Map<String, String> key = new HashMap<>();
        key.put("secret", TwitterStandIn.randomToken());
        key.put("user", snsUser);
        key.put("kind", "access");
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME;
        key.put("expires", String.valueOf(expires));
        KEYS.put(accessKeyId, key);
        Map<String, Object> token = new HashMap<>();
        token.put("access_key_id", accessKeyId);
        token.put("secret_access_key", key.get("secret"));
        token.put("expires_date", expires);
        token.put("user", publicUser(snsUser));
        return token;
    }

    private static Map<String, String> publicUser(String snsUser) {
        Map<String, String> user = new HashMap<>();
        user.put("id", USERS.get(snsUser).get("id"));
        user.put("name", USERS.get(snsUser).get("name"));
        return user;
    }

    private static Map<String, Object> media(String uri, boolean required) {
        Map<String, Object> media = new HashMap<>();
        media.put("uri", uri);
        media.put("required", required);
        return media;
    }

    /** The news as an Atom feed (entries with id, title, published and link). */
    private static String atomFeed() {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<title>News</title>\n")
                .append("<id>https://").append(WEB_HOST).append(NEWS_FEED_PATH).append("</id>\n<updated>")
                .append(atomDate(new Date())).append("</updated>\n");
        for (Map<String, String> entry : getNews()) {
            feed.append("<entry>\n<id>").append(xml(entry.get("id"))).append("</id>\n<title>")
                    .append(xml(entry.get("title"))).append("</title>\n<published>").append(entry.get("published"))
                    .append("</published>\n<link rel=\"alternate\" href=\"").append(xml(entry.get("link")))
                    .append("\"/>\n</entry>\n");
        }
        return feed.append("</feed>\n").toString();
    }

    private static List<Map<String, String>> getNews() {
        synchronized (NEWS) {
            return new ArrayList<>(NEWS);
        }
    }

    private static String atomDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(ATOM_DATE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** The query parameters, decoded and sorted by name. */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new TreeMap<>();
        TwitterStandIn.decodeForm(ex.getRequestURI().getRawQuery(), query);
        return query;
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        json(ex, status, Collections.singletonMap("error", Collections.singletonMap("code", code)));
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSON.encode(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpServer there is no body; any other value sends exactly that
        // many bytes.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
