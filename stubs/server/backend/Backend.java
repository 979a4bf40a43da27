// Stands in for the app's backend server (L = https://203.0.113.x/livesys, W = appsite.example):
// the HTTP server, routing, form parsing and the shared in-memory state. The routes of each area
// are in UserApi, LiveApi, LiveDoApi, MomentApi and PayApi.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /** Answers one request with text; the text is HTML-escaped unless the route is a page. */
    public interface Route {
        String answer(Request req);
    }

    /** Thrown by a route for a thing that does not exist: answered with status 404. */
    public static class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NotFound(String what) {
            super(what);
        }
    }

    /** One request received: its path and its parameters (query string and form together). */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        /** For multipart file fields: field name -> file name (the content is in params). */
        public final Map<String, String> fileNames;

        public Request(String method, String path, Map<String, String> params, Map<String, String> fileNames) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.fileNames = fileNames;
        }

        /** The parameter, or "" when it is missing. */
        public String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        public int getInt(String key, int fallback) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException ex) {
                return fallback;
            }
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params.keySet();
        }
    }

    public static class User {
        public final String uid;
        public String username;
        public String email;
        public String password;
        public float balance;
        public String fcmToken = "";
        public String hashtag = "";
        public String emotion = "";
        public final Set<String> followers = new LinkedHashSet<>();
        public final Set<String> follows = new LinkedHashSet<>();
        public boolean noAdsPass;
        public int adsBlockReports;
        public int priceStandart = 0;
        public int priceLivecard = 2;
        public int priceChallenge = 35;
        public String liveTitle = "";

        public User(String uid, String username, String email, String password) {
            this.uid = uid;
            this.username = username;
            this.email = email;
            this.password = password;
        }
    }

    /** The live stream of one user (keyed by the streamer's uid). */
    public static class Live {
        public final String uid;
        public String frames = "";
        public String audio = "";
        /** The 5-character time of the latest upload, "" when there is none. */
        public String time = "";
        public int counter;
        /** Order of the latest upload among all lives (higher = newer). */
        public long seq;
        public boolean current;
        public final Set<String> viewers = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();

        public Live(String uid) {
            this.uid = uid;
        }
    }

    public static class Comment {
        public final String type;
        public final String username;
        public final String comment;
        /** "HH:mm" for a livechallenge, else null. */
        public String time;
        /** Who paid for it (null when unknown) and how much. */
        public String senderUid;
        public int price;
        /** A livechallenge that the streamer has accepted. */
        public boolean accepted;
        /** A livechallenge that has been rated or denied. */
        public boolean settled;

        public Comment(String type, String username, String comment) {
            this.type = type;
            this.username = username;
            this.comment = comment;
        }

        public String json() {
            String s = "{\"type\":" + json(type) + ",\"username\":" + json(username)
                    + ",\"comment\":" + json(comment);
            if (time != null) {
                s += ",\"time\":" + json(time);
            }
            return s + "}";
        }

        /** A JSON string; ";" is written as \u003b because the client splits comments on ";". */
        static String json(String s) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : (s == null ? "" : s).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c == ';') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }
    }

    /** A LiveDo idea: a live that people want someone to do. */
    public static class Idea {
        public final String id;
        public final User author;
        public String title;
        public final Set<String> wantWatch = new LinkedHashSet<>();
        public final List<String> startedBy = new ArrayList<>();
        public final Set<String> claims = new LinkedHashSet<>();

        public Idea(String id, User author, String title) {
            this.id = id;
            this.author = author;
            this.title = title;
        }
    }

    public static class Moment {
        public final String id;
        public final User author;
        public String caption;
        /** The images file text and the audio file text, as uploaded. */
        public String images;
        public String audio;
        /** Base64 JPEG preview, as uploaded. */
        public String preview;
        public int views;
        public int fires;

        public Moment(String id, User author, String caption, String images, String audio, String preview) {
            this.id = id;
            this.author = author;
            this.caption = caption;
            this.images = images;
            this.audio = audio;
            this.preview = preview;
        }
    }

    // ---- state (guarded by this) ----
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Live> lives = new HashMap<>();
    public final List<Moment> moments = new ArrayList<>();
    public final List<Idea> ideas = new ArrayList<>();
    /** e-mail (lower case) -> the 6-digit key sent to it. */
    public final Map<String, String> keys = new HashMap<>();
    /** Every request received, oldest first. */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** The requests made to W/pay/noads_pass. */
    public final List<Request> payRequests = new ArrayList<>();
    /** Answers given on a path instead of its route's (a reply the real server may send). */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    /** What W/LiveCoinInfo type=LCtoUSD answers. */
    public String lcToUsd = "0.0002";
    long liveSeq;
    int momentSeq;
    int ideaSeq;
    int anonSeq;
    final SecureRandom random = new SecureRandom();

    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> pages = new HashSet<>();
    private HttpServer server;
    private ExecutorService executor;

    public Backend() {
        UserApi.install(this);
        LiveApi.install(this);
        LiveDoApi.install(this);
        MomentApi.install(this);
        PayApi.install(this);
    }

    // ---- server ----

    /** Starts a server on a free port of 127.0.0.1. */
    public static Backend start() throws IOException {
        return start(0);
    }

    public static Backend start(int port) throws IOException {
        return start("127.0.0.1", port);
    }

    public static Backend start(String host, int port) throws IOException {
        Backend backend = new Backend();
        backend.listen(host, port);
        return backend;
    }

    /** java backend.Backend [port [host]]: runs the server (port 8080 on 127.0.0.1 by default). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        Backend backend = start(host, port);
        System.out.println("Backend listening on " + backend.url());
    }

    private void listen(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Sends every call that this process makes by url to the server that the system property
     * livemoney.server names (e.g. http://127.0.0.1:8080), read at each call, so that the app's
     * fixed hosts are never called: an https url is asked for as http, and that server is the
     * proxy for every other host. Once per process; later calls do nothing.
     */
    public static void routeCalls() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            return;
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                URI server = URI.create(System.getProperty("livemoney.server"));
                if (server.getHost().equals(uri.getHost())) {
                    return List.of(Proxy.NO_PROXY);
                }
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHost(), server.getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException ex) {
            }
        });
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds a route answering text (HTML-escaped). A path ending in "/" is a prefix. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Adds a route answering an HTML page as it is. */
    public void page(String path, Route route) {
        routes.put(path, route);
        pages.add(path);
    }

    private String routeKey(String path) {
        if (routes.containsKey(path)) {
            return path;
        }
        String best = null;
        for (String key : routes.keySet()) {
            if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, String> fileNames = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(raw, boundary(type), params, fileNames);
            } else {
                parseForm(new String(raw, StandardCharsets.UTF_8), params);
            }
            String path = exchange.getRequestURI().getPath();
            Request req = new Request(exchange.getRequestMethod(), path, params, fileNames);
            requests.add(req);
            String key = routeKey(path);
            if (key == null) {
                throw new NotFound(path);
            }
            String text;
            synchronized (this) {
                text = replies.containsKey(path) ? replies.get(path) : routes.get(key).answer(req);
            }
            body = pages.contains(key) ? text : escape(text);
        } catch (NotFound ex) {
            status = 404;
            body = escape("not found: " + ex.getMessage());
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            status = 500;
            body = escape("error: " + ex);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- form parsing ----

    static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return s;
        }
    }

    static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1) : "";
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** multipart/form-data: each part's content (read as UTF-8) goes into params under its name. */
    static void parseMultipart(byte[] raw, String boundary, Map<String, String> params, Map<String, String> fileNames) {
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = s.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (s.startsWith("--", start)) {
                break;
            }
            start = s.indexOf("\r\n", start);
            int next = start < 0 ? -1 : s.indexOf("\r\n" + delimiter, start + 2);
            if (next < 0) {
                break;
            }
            String part = s.substring(start + 2, next);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4);
                Matcher name = NAME.matcher(head);
                if (name.find()) {
                    String key = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    params.put(key, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    Matcher file = FILENAME.matcher(head);
                    if (file.find()) {
                        fileNames.put(key, file.group(1));
                    }
                }
            }
            pos = next + 2;
        }
    }

    // ---- helpers for the routes ----

    /** & < > escaped, as the client reads the answer with jsoup's text(). */
    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A number printed as an integer when whole. */
    static String number(float f) {
        if (f == Math.rint(f) && !Float.isInfinite(f)) {
            return Long.toString((long) f);
        }
        return new BigDecimal(Float.toString(f)).toPlainString();
    }

    /**
     * A text field placed where the client splits with String.split, which drops trailing empty
     * fields: an empty text is given as a single space so the field still counts.
     */
    static String field(String s) {
        return s == null || s.isEmpty() ? " " : s;
    }

    /** from/max paging of a list. */
    static <T> List<T> page(List<T> list, Request req) {
        int from = Math.max(0, req.getInt("from", 0));
        int max = req.getInt("max", 10);
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        int to = max <= 0 ? list.size() : (int) Math.min((long) from + max, list.size());
        return new ArrayList<>(list.subList(from, to));
    }

    String newUid() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return users.containsKey(sb.toString()) ? newUid() : sb.toString();
    }

    // ---- Java API for tests (and the routes) ----

    public synchronized User addUser(String username, String email, String password) {
        User user = new User(newUid(), username, email, password);
        users.put(user.uid, user);
        return user;
    }

    /** The user of a uid (= session), or null. */
    public synchronized User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    /** The user of a name (case-insensitive), or null. */
    public synchronized User userByName(String name) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** The key last sent to an e-mail by W/user/sendkey, or null. */
    public synchronized String keyFor(String email) {
        return keys.get(email.toLowerCase());
    }

    public synchronized void grantNoAdsPass(String uid) {
        users.get(uid).noAdsPass = true;
    }

    /** The live of a uid, made when first asked for. */
    public synchronized Live live(String uid) {
        return lives.computeIfAbsent(uid, Live::new);
    }

    /** The sum of the fires of a user's moments. */
    public synchronized int fires(User user) {
        int sum = 0;
        for (Moment moment : moments) {
            if (moment.author == user) {
                sum += moment.fires;
            }
        }
        return sum;
    }

    public synchronized Moment moment(String id) {
        for (Moment moment : moments) {
            if (moment.id.equals(id)) {
                return moment;
            }
        }
        return null;
    }

    public synchronized Moment addMoment(User author, String caption, String images, String audio, String preview) {
        Moment moment = new Moment(String.valueOf(++momentSeq), author, caption, images, audio, preview);
        moments.add(moment);
        return moment;
    }

    public synchronized Idea idea(String id) {
        for (Idea idea : ideas) {
            if (idea.id.equals(id)) {
                return idea;
            }
        }
        return null;
    }

    public synchronized Idea addIdea(User author, String title) {
        Idea idea = new Idea(String.valueOf(++ideaSeq), author, title);
        ideas.add(idea);
        return idea;
    }

    /** As L/UploadLiveVideo: keeps the latest upload of a user's live; "ok", or "error" for an unknown uid. */
    public synchronized String upload(String uid, String frames, String audio) {
        if (user(uid) == null) {
            return "error";
        }
        Live live = live(uid);
        live.counter++;
        live.time = String.format("%05d", live.counter % 100000);
        live.frames = frames == null ? "" : frames;
        live.audio = audio == null ? "" : audio;
        live.seq = ++liveSeq;
        live.current = true;
        return "ok";
    }

    /** The latest request received on a path (e.g. "/user/login", "/livesys/CommentLiveManager"), or null. */
    public Request last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }
}
