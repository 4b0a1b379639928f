// Stand-in for the streaming service's REST API, for local runs and tests: users, sessions, TV pairings
// and watch sessions live in memory; broadcasts and channels come from stubs/api-server/data.tsv.
// Run: java stubs/api-server/ApiServer.java [port] [latestVersion]   (from the project root)
package apistub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final String PREFIX = "/api/v2/";
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int LIVE = 0, SUPERSEDED = 1, ENDED = 2;
    private static final String EXPIRED = "Session expired, please log in again",
            NOT_SUBSCRIBED = "Your subscription is not active, please subscribe first";

    private record User(long id, String name, String email, String password) {}
    private static final class Watch { final long user; int state = LIVE; Watch(long u) { user = u; } }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int latestVersion;
    private final Instant startedAt = Instant.now();
    private final List<String[]> channels = new ArrayList<>(), broadcasts = new ArrayList<>();
    private final Map<String, User> usersByEmail = new HashMap<>(); // lower-case email -> user
    private final Map<String, User> sessions = new HashMap<>(); // token -> user
    private final Map<String, String> subscriptions = new HashMap<>(); // lower-case email -> yyyy-MM-dd
    private final Map<String, String> tvs = new HashMap<>(); // CODE -> "" (waiting) or session token
    private final Map<Long, Watch> watches = new HashMap<>();
    private final Map<Long, Long> liveWatchByUser = new HashMap<>();
    private final Map<String, Integer> calls = new HashMap<>(); // endpoint -> requests routed
    private long nextUserId = 1, nextWatchId = 1;

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 9);
        System.out.println(s.baseUrl());
    }

    public static ApiServer start(int port) { return start(port, 9); }

    public static ApiServer start(int port, int latestVersion) {
        try { return new ApiServer(port, latestVersion); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private ApiServer(int port, int latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        Path data = Path.of(System.getProperty("live2.stub_data", "stubs/api-server/data.tsv"));
        for (String line : Files.readAllLines(data, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            (f[0].equals("channel") ? channels : broadcasts).add(f);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String baseUrl() { return "http://localhost:" + server.getAddress().getPort() + PREFIX; }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** The only way a user becomes subscribed; expireDate "yyyy-MM-dd", null removes. */
    public synchronized void setSubscription(String email, String expireDate) {
        String key = email.toLowerCase(Locale.ROOT);
        if (expireDate == null) subscriptions.remove(key); else subscriptions.put(key, expireDate);
    }

    /** How many requests {@code endpoint} has had: lets tests see what the app sends. */
    public synchronized int calls(String endpoint) { return calls.getOrDefault(endpoint, 0); }

    private String activeSubscription(User u) {
        String d = subscriptions.get(u.email.toLowerCase(Locale.ROOT));
        try { return d != null && !LocalDate.parse(d).isBefore(LocalDate.now()) ? d : null; }
        catch (RuntimeException e) { return null; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String user = System.getProperty("live2.api_username", "YOUR_API_USERNAME");
            String pass = System.getProperty("live2.api_password", "YOUR_API_PASSWORD");
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(UTF_8));
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
                send(ex, 401, answer(401, "Unauthorized"));
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(body, UTF_8), p);
            String path = ex.getRequestURI().getPath();
            Map<String, Object> res = path.startsWith(PREFIX) ? route(path.substring(PREFIX.length()), p) : null;
            send(ex, res == null ? 404 : 200, res == null ? answer(404, "Not found") : res);
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static void send(HttpExchange ex, int code, Map<String, Object> body) throws IOException {
        byte[] out = json(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
    }

    private static Map<String, Object> answer(int status, String message, Object... kv) {
        Map<String, Object> m = obj("status", status, "message", message);
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray())
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            return b.append('"').toString();
        }
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        return o.toString(); // numbers, booleans
    }

    private synchronized Map<String, Object> route(String name, Map<String, String> p) {
        calls.merge(name, 1, Integer::sum);
        switch (name) {
            case "check_update_app": {
                return parseId(p.get("version_code")) >= latestVersion ? answer(200, "Up to date")
                        : answer(426, "A new version is available, please update",
                                "url", "https://play.google.com/store/apps/details?id=com.obmerex.live2");
            }
            case "register": {
                String nm = p.get("name"), email = p.get("email"), pw = p.get("password");
                if (blank(nm) || blank(email) || blank(pw)) return answer(400, "Name, email and password are required");
                String key = email.trim().toLowerCase(Locale.ROOT);
                if (usersByEmail.containsKey(key)) return answer(409, "This email is already registered");
                usersByEmail.put(key, new User(nextUserId++, nm, email.trim(), pw));
                return answer(200, "Registration successful, please log in");
            }
            case "login": {
                User u = usersByEmail.get(p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT));
                if (u == null || !u.password.equals(p.get("password"))) return answer(401, "Wrong email or password");
                Map<String, Object> m = sessionAnswer(u, newSession(u));
                if (activeSubscription(u) == null) m.putAll(answer(201, NOT_SUBSCRIBED));
                return m;
            }
            case "check_current_session":
                return sessionUser(p) != null ? answer(200, "Session is valid") : answer(401, EXPIRED);
            case "check_subscription": {
                User u = sessionUser(p);
                if (u == null) return answer(404, "Session not found");
                String exp = activeSubscription(u);
                return exp == null ? answer(201, NOT_SUBSCRIBED) : answer(200, "Subscription active", "expiredate", exp);
            }
            case "check_pair_tv": {
                String code = p.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
                if (code.isEmpty()) return answer(400, "Code is required");
                String token = tvs.get(code);
                if (token == null || token.isEmpty()) {
                    tvs.put(code, "");
                    return answer(202, "waiting");
                }
                tvs.remove(code);
                return sessionAnswer(sessions.get(token), token);
            }
            case "pair_tv": {
                User u = sessionUser(p);
                if (u == null) return answer(401, EXPIRED);
                String code = p.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
                if (!"".equals(tvs.get(code))) return answer(404, "Code not found");
                tvs.put(code, newSession(u));
                return answer(200, "Device linked");
            }
            case "get_live_matches": {
                long now = System.currentTimeMillis();
                Map<String, Map<String, List<Object>>> inplay = new LinkedHashMap<>(), upnext = new LinkedHashMap<>();
                for (String[] f : broadcasts) { // columns: see data.tsv header
                    Instant start = startedAt.plusSeconds(60L * Long.parseLong(f[9].trim()));
                    long s = start.toEpochMilli(), e = s + 60_000L * Long.parseLong(f[10].trim());
                    var target = now < s ? upnext : now < e ? inplay : null;
                    if (target == null) continue;
                    target.computeIfAbsent(f[4], k -> new LinkedHashMap<>()).computeIfAbsent(f[5], k -> new ArrayList<>())
                            .add(obj("broadcast_id", Long.parseLong(f[1].trim()), "channel", Long.parseLong(f[2].trim()),
                                    "mode", f[3], "match_title", f[6], "icon", f[7], "stream", f[8],
                                    "match_datetime", DT.format(start.atZone(ZoneId.systemDefault()))));
                }
                return answer(200, "OK", "response", obj("INPLAY", groups(inplay), "UPNEXT", groups(upnext)));
            }
            case "get_live_channels": {
                List<Object> list = new ArrayList<>();
                for (String[] f : channels)
                    list.add(obj("channel", Long.parseLong(f[1].trim()), "mode", f[2], "name", f[3], "icon", f[4],
                            "rtmp_link", f[5], "sd_temp_link", f[6], "molocationde", f[7]));
                return answer(200, "OK", "response", list);
            }
            case "submit_watch_session": {
                User u = sessionUser(p);
                if (u == null) return answer(401, EXPIRED);
                long id = nextWatchId++;
                Long prev = liveWatchByUser.put(u.id, id);
                if (prev != null && watches.get(prev).state == LIVE) watches.get(prev).state = SUPERSEDED;
                watches.put(id, new Watch(u.id));
                return answer(200, "Watch session started", "data", obj("watch_session_id", id));
            }
            case "update_watch_session": {
                Watch w = watches.get(parseId(p.get("watch_session_id")));
                if (w == null) return answer(404, "Watch session not found");
                if (w.state == SUPERSEDED) return answer(400, "Your account is being watched on another device");
                if (w.state == ENDED) return answer(410, "Watch session has ended");
                return answer(200, "Watch session updated");
            }
            case "end_watch_session": {
                long id = parseId(p.get("watch_session_id"));
                Watch w = watches.get(id);
                if (w != null && w.state == LIVE) {
                    w.state = ENDED;
                    liveWatchByUser.remove(w.user, id);
                }
                return answer(200, "Watch session ended");
            }
            default:
                return null;
        }
    }

    private static List<Object> groups(Map<String, Map<String, List<Object>>> byType) {
        List<Object> out = new ArrayList<>();
        byType.forEach((type, leagues) -> {
            List<Object> ls = new ArrayList<>();
            leagues.forEach((league, list) -> ls.add(obj("league", league, "broadcasts", list)));
            out.add(obj("types", type, "leagues", ls));
        });
        return out;
    }

    private String newSession(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u);
        return token;
    }

    /** The user owning session_token, provided it matches user_id; else null. */
    private User sessionUser(Map<String, String> p) {
        User u = sessions.get(p.getOrDefault("session_token", ""));
        return u != null && String.valueOf(u.id).equals(p.getOrDefault("user_id", "").trim()) ? u : null;
    }

    private static Map<String, Object> sessionAnswer(User u, String token) {
        return answer(200, "OK", "session_token", token, "user_id", String.valueOf(u.id),
                "user_profile", obj("name", u.name, "email", u.email));
    }

    /** The number in s, or Long.MIN_VALUE (unknown id / outdated version) when absent or not numeric. */
    private static long parseId(String s) {
        try { return Long.parseLong(String.valueOf(s).trim()); } catch (NumberFormatException e) { return Long.MIN_VALUE; }
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }
}
