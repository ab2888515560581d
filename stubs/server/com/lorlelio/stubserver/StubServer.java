// Replacement backend for the app's server, for tests and the start command. Serves on 127.0.0.1 at the
// port of APIRequestURL in src/main/assets/app.properties: POST /api (signed calls, see APIBase),
// GET /items (APIItem.getItems), POST /qiniu/upload, GET /files/<key> and GET /img/<name>.png.
package com.lorlelio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadFactory;
import java.util.function.UnaryOperator;

public final class StubServer {

    /** One signed call the backend received (signature verified): its mt and its parsed da. */
    public static final class SignedCall {
        public final String method;
        public final JSONObject da;

        SignedCall(String method, JSONObject da) {
            this.method = method;
            this.da = da;
        }

        @Override
        public String toString() {
            return method + " " + da.toJSONString();
        }
    }

    private static final String SECRET = "YOUR_API_SIGN_SECRET";
    private static final List<SignedCall> CALLS = new CopyOnWriteArrayList<>();
    private static final List<String> ITEM_QUERIES = new CopyOnWriteArrayList<>();
    private static final Map<String, ConcurrentLinkedQueue<UnaryOperator<JSONObject>>> EDITS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static ExecutorService pool;
    private static volatile Backend backend;

    private StubServer() {
    }

    /** Starts (or restarts) the server with fresh state seeded from /stub-data.json. */
    public static synchronized void start() {
        stop();
        try {
            Properties p = new Properties();
            Reader r = new InputStreamReader(new FileInputStream(new File("src/main/assets/app.properties")), StandardCharsets.UTF_8);
            try {
                p.load(r);
            } finally {
                r.close();
            }
            int port = new URL(p.getProperty("APIRequestURL")).getPort();
            InputStream in = StubServer.class.getResourceAsStream("/stub-data.json");
            if (in == null) {
                throw new IllegalStateException("stub-data.json is not on the class path");
            }
            backend = new Backend(new String(readAll(in), StandardCharsets.UTF_8), "http://127.0.0.1:" + port);
            CALLS.clear();
            ITEM_QUERIES.clear();
            EDITS.clear();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    serve(ex);
                }
            });
            pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }
            });
            server.setExecutor(pool);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            pool = null;
        }
    }

    /** The SMS code last issued by Sms.SendCode for this telephone, or null. */
    public static String smsCode(String telephone) {
        Backend b = backend;
        if (b == null) {
            return null;
        }
        synchronized (b) {
            return b.smsCode(telephone);
        }
    }

    /**
     * For tests: the next reply to key (a signed call's mt, or the path "/items" or "/qiniu/upload")
     * goes through edit first. An edit that returns null turns the reply into a 502 without JSON.
     */
    public static void editNext(String key, UnaryOperator<JSONObject> edit) {
        EDITS.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>()).add(edit);
    }

    /** The signed calls received since start(), oldest first. */
    public static List<SignedCall> calls() {
        return new ArrayList<>(CALLS);
    }

    /** The raw query strings of the GET /items requests received since start(), oldest first. */
    public static List<String> itemQueries() {
        return new ArrayList<>(ITEM_QUERIES);
    }

    // ---- HTTP ----

    private static void serve(HttpExchange ex) throws IOException {
        Backend b = backend;
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = "GET".equals(ex.getRequestMethod());
            byte[] body = readAll(ex.getRequestBody());
            if ("/api".equals(path) && !get) {
                String[] mt = new String[1];
                JSONObject reply = api(b, body, mt);
                reply(ex, mt[0], reply);
            } else if ("/items".equals(path) && get) {
                ITEM_QUERIES.add(String.valueOf(ex.getRequestURI().getRawQuery()));
                JSONObject reply;
                synchronized (b) {
                    reply = b.itemList(query(ex.getRequestURI().getRawQuery()));
                }
                reply(ex, path, reply);
            } else if ("/qiniu/upload".equals(path) && !get) {
                upload(ex, b, body);
            } else if (path.startsWith("/files/") && get) {
                byte[] f;
                synchronized (b) {
                    f = b.file(URLDecoder.decode(path.substring(7), "UTF-8"));
                }
                if (f == null) {
                    json(ex, 404, Backend.obj("error", "file not found"));
                } else {
                    send(ex, 200, contentType(f), f);
                }
            } else if (path.startsWith("/img/") && path.endsWith(".png") && get) {
                send(ex, 200, "image/png", Png.solid(path.substring(5, path.length() - 4), 64, 64));
            } else {
                json(ex, 404, Backend.obj("code", 40400, "msg", "not found: " + path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, Backend.err(50000, "服务器内部错误"));
        } finally {
            ex.close();
        }
    }

    /** The signed envelope: verify si, log the call, dispatch on mt (handed back in mt[0]). */
    private static JSONObject api(Backend b, byte[] body, String[] mt) {
        JSONObject env;
        try {
            env = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            env = null;
        }
        if (env == null) {
            return Backend.err(40002, "请求格式错误");
        }
        String si = env.getString("si");
        if (si == null || !si.equals(sign(env))) {
            return Backend.err(40001, "签名错误");
        }
        mt[0] = env.getString("mt") == null ? "" : env.getString("mt");
        JSONObject da;
        try {
            da = JSON.parseObject(env.getString("da"));
        } catch (RuntimeException e) {
            return Backend.err(40002, "da 格式错误");
        }
        if (da == null) {
            da = new JSONObject();
        }
        CALLS.add(new SignedCall(mt[0], da.clone()));
        synchronized (b) {
            return b.call(mt[0], da, env);
        }
    }

    /** As APIBase.genSign: sorted key=value pairs (all but si) joined by '&', the secret appended, SHA-1 hex. */
    private static String sign(JSONObject env) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(env).entrySet()) {
            if (!"si".equals(e.getKey())) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(env.getString(e.getKey()));
            }
        }
        return sha1(sb.append(SECRET).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Qiniu-style form upload: token (issued by Qiniu.Uptoken), file, optional key. */
    private static void upload(HttpExchange ex, Backend b, byte[] body) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int at = ct == null ? -1 : ct.indexOf("boundary=");
        if (ct == null || !ct.startsWith("multipart/form-data") || at < 0) {
            json(ex, 400, Backend.obj("error", "multipart/form-data expected"));
            return;
        }
        Map<String, byte[]> parts = multipart(body, ct.substring(at + 9).replace("\"", "").split(";")[0].trim());
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
        byte[] file = parts.get("file");
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8).trim() : "";
        JSONObject stored = null;
        synchronized (b) {
            if (!b.takesUploadToken(token)) {
                json(ex, 401, Backend.obj("error", "invalid upload token"));
            } else if (file == null) {
                json(ex, 400, Backend.obj("error", "file is missing"));
            } else {
                // Qiniu answers a form upload with its own etag as hash, a URL-safe Base64 string
                // built on SHA-1, and uses that etag as the key when none is given; this stub uses
                // the plain lowercase SHA-1 hex of the file for both.
                String hash = sha1(file);
                key = key.isEmpty() ? hash : key;
                b.storeFile(key, hash, file);
                stored = Backend.obj("hash", hash, "key", key);
            }
        }
        if (stored != null) {
            reply(ex, "/qiniu/upload", stored);
        }
    }

    private static void reply(HttpExchange ex, String key, JSONObject o) throws IOException {
        ConcurrentLinkedQueue<UnaryOperator<JSONObject>> q = key == null ? null : EDITS.get(key);
        UnaryOperator<JSONObject> edit = q == null ? null : q.poll();
        if (edit != null) {
            o = edit.apply(o);
        }
        if (o == null) {
            send(ex, 502, "text/plain", "bad gateway".getBytes(StandardCharsets.UTF_8));
        } else {
            json(ex, 200, o);
        }
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, blank, start);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                byte[] content = new byte[end - headEnd - 4];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && eq < pair.length() - 1) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static String contentType(byte[] f) {
        if (f.length > 3 && (f[0] & 0xff) == 0x89 && f[1] == 'P' && f[2] == 'N' && f[3] == 'G') {
            return "image/png";
        }
        if (f.length > 2 && (f[0] & 0xff) == 0xff && (f[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
