/*
 * Stands in for the joujou shop's server: the JSON API under /api/ that the app's net/ classes call
 * (envelope {"resultCode":"OK"|"UNLOGIN"|..., "resultMsg"}, payload keys beside it), the object
 * store that the OSS client uploads avatars to, placeholder pictures under /img/ and the article
 * pages. All answers are computed from the request and the in-memory state (Store), which is seeded
 * from seed.json. SMS codes are printed on stdout: there is no SMS gateway. Payment is a billing
 * stand-in: orders stay unpaid.
 */
package com.zalrito.joujou.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {

    /** A refused request: answered with resultCode (FAIL unless given) and resultMsg. */
    static class Refused extends RuntimeException {
        final String code;
        Refused(String msg) { this("FAIL", msg); }
        Refused(String code, String msg) { super(msg); this.code = code; }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    private record Route(String method, Pattern path, Handler handler) {}

    /** One API request: path groups, query, JSON body, the caller. */
    class Req {
        final Matcher path; final Map<String, String> query; final JsonObject body;
        private final String token;
        Req(HttpExchange ex, Matcher path, String bodyText) {
            this.path = path;
            String rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            query = new HashMap<>();
            for (String kv : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(kv.substring(0, i), decode(kv.substring(i + 1)));
            }
            JsonObject b = new JsonObject();
            if (!bodyText.isBlank()) {
                try { b = JsonParser.parseString(bodyText).getAsJsonObject(); }
                catch (RuntimeException e) { throw new Refused("请求格式有误"); }
            }
            body = b;
            token = ex.getRequestHeaders().getFirst("Token");
        }
        String group(int i) { return path.group(i); }
        long id(int i) { return Long.parseLong(path.group(i)); }
        String str(String k) {
            JsonElement e = body.get(k);
            return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
        }
        long lng(String k) {
            try { return body.has(k) ? body.get(k).getAsLong() : 0; } catch (RuntimeException e) { throw new Refused("参数 " + k + " 有误"); }
        }
        int qint(String k, int def) {
            try { return query.containsKey(k) ? Integer.parseInt(query.get(k)) : def; } catch (NumberFormatException e) { throw new Refused("参数 " + k + " 有误"); }
        }
        /** The caller; a missing, unknown or expired token is answered with UNLOGIN. */
        Store.User user() {
            Store.User u = store.userByToken(token);
            if (u == null) throw new Refused("UNLOGIN", "请先登录");
            return u;
        }
        /** Items [page*size, page*size+size) of the list, with page and size from the query. */
        <T> List<T> page(List<T> all) {
            int page = Math.max(0, qint("page", 0)), size = Math.max(1, qint("size", 10));
            long from = (long) page * size;
            if (from >= all.size()) return new ArrayList<>();
            return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
        }
    }

    /** Percent-decodes UTF-8 and leaves anything malformed (and '+') as it came. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length
                    && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
                out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else out.write(in[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static { System.setProperty("java.awt.headless", "true"); }
    static final Gson GSON = new Gson();
    private static final Pattern LINKED = Pattern.compile("^/(img|oss|article|invite|download)/.*");

    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    public Store store() { return store; }
    public int port() { return http.getAddress().getPort(); }

    void route(String method, String regex, Handler h) { routes.add(new Route(method, Pattern.compile("^/api/" + regex + "$"), h)); }

    /** A payload object from key/value pairs, e.g. obj("goods", list). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static ShopServer start(int port) throws IOException {
        ShopServer s = new ShopServer();
        new AccountHandlers(s, s.store).register();
        new ShopHandlers(s, s.store).register();
        new OrderHandlers(s, s.store).register();
        s.http = HttpServer.create(new InetSocketAddress(port), 0);
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("joujou stub server on http://localhost:" + s.port() + "/");
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/api/")) api(ex, path, new String(body, StandardCharsets.UTF_8));
            else if (path.startsWith("/img/") && method.equals("GET")) send(ex, 200, "image/png", picture(path.substring(5)));
            else if (path.startsWith("/article/") && method.equals("GET")) article(ex, path.substring(9));
            else if (path.startsWith("/invite/") && method.equals("GET"))
                send(ex, 200, "text/html; charset=utf-8", page("邀请", "邀请码：" + escape(decode(path.substring(8)))).getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/download/") && method.equals("GET"))
                send(ex, 404, "text/html; charset=utf-8", page("没有安装包", "这里是商店服务器的替身，不提供安装包下载。").getBytes(StandardCharsets.UTF_8));
            else ossObject(ex, method, path, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", "{\"resultCode\":\"ERROR\",\"resultMsg\":\"服务器内部错误\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, String bodyText) throws Exception {
        JsonObject out;
        Route found = null; Matcher m = null; boolean pathKnown = false;
        for (Route r : routes) {
            Matcher mm = r.path.matcher(path);
            if (!mm.matches()) continue;
            pathKnown = true;
            if (r.method.equals(ex.getRequestMethod())) { found = r; m = mm; break; }
        }
        if (found == null) {
            String msg = pathKnown ? "不支持的请求方法" : "没有这个接口";
            send(ex, pathKnown ? 405 : 404, "application/json; charset=utf-8",
                    ("{\"resultCode\":\"NOT_FOUND\",\"resultMsg\":\"" + msg + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Object payload;
            synchronized (store) {
                store.rollFlashSales();
                payload = found.handler.handle(new Req(ex, m, bodyText));
            }
            out = payload == null ? new JsonObject() : GSON.toJsonTree(payload).getAsJsonObject();
            out.addProperty("resultCode", "OK");
            out.addProperty("resultMsg", "");
        } catch (Refused r) {
            out = new JsonObject();
            out.addProperty("resultCode", r.code);
            out.addProperty("resultMsg", r.getMessage());
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        link(out, "http://" + (host == null || host.isEmpty() ? "localhost:" + port() : host));
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Turns the server paths in string values (/img/..., /oss/...) into absolute URLs. */
    private static void link(JsonElement e, String base) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && LINKED.matcher(v.getAsString()).matches())
                    en.setValue(new JsonPrimitive(base + v.getAsString()));
                else link(v, base);
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                JsonElement v = a.get(i);
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && LINKED.matcher(v.getAsString()).matches())
                    a.set(i, new JsonPrimitive(base + v.getAsString()));
                else link(v, base);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /**
     * A placeholder picture: one solid colour derived from the name; "name_WxH.png" sets the size
     * (default 400x400).
     */
    private byte[] picture(String file) throws IOException {
        synchronized (pictures) {
            byte[] cached = pictures.get(file);
            if (cached != null) return cached;
        }
        String name = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
        int w = 400, h = 400;
        Matcher m = Pattern.compile(".*_(\\d{1,4})x(\\d{1,4})$").matcher(name);
        if (m.matches()) { w = Math.max(1, Integer.parseInt(m.group(1))); h = Math.max(1, Integer.parseInt(m.group(2))); }
        int hash = name.hashCode();
        Color c = Color.getHSBColor((hash & 0xffff) / 65536f, 0.35f + ((hash >>> 16) & 0xff) / 255f * 0.4f, 0.85f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(c); g.fillRect(0, 0, w, h); g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        synchronized (pictures) { pictures.put(file, out.toByteArray()); }
        return out.toByteArray();
    }

    private void article(HttpExchange ex, String number) throws IOException {
        Store.Article a = null;
        synchronized (store) {
            try {
                int i = Integer.parseInt(number);
                if (i >= 1 && i <= store.articles.size()) a = store.articles.get(i - 1);
            } catch (NumberFormatException ignored) { }
        }
        if (a == null) send(ex, 404, "text/html; charset=utf-8", page("没有这篇文章", "").getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "text/html; charset=utf-8", page(escape(a.label), escape(a.subLabel)).getBytes(StandardCharsets.UTF_8));
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }
    private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /**
     * The OSS object store. For a host that is not an aliyun one the SDK (oss-android-sdk 2.9.x)
     * builds the URL CNAME style from the endpoint's scheme, host and port only:
     * PUT http://host:port/<key>. The endpoint's path and the bucket are not in it. GET of the
     * same path (or /oss/<key>, the form profiles carry) serves the object back.
     */
    private void ossObject(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        // The key is only the last path segment, so PUT /a/b.png and GET /oss/b.png reach the same
        // object. In OSS, the whole path after the host (in CNAME style) is the key, slashes
        // included.
        String key = path.substring(path.lastIndexOf('/') + 1);
        if (key.isEmpty() || key.startsWith(".")) { send(ex, 404, "text/plain", new byte[0]); return; }
        if (method.equals("PUT")) {
            synchronized (store) {
                // Only the x-oss-security-token header is checked against the tokens the store has
                // issued. The Authorization signature, a request Content-MD5 and any bucket are
                // ignored, whereas OSS rejects a PUT whose signature does not verify.
                if (!store.stsTokens.contains(ex.getRequestHeaders().getFirst("x-oss-security-token"))) { send(ex, 403, "text/plain", new byte[0]); return; }
                store.objects.put(key, body);
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02X", b));
            ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()) + Long.toHexString(Store.RANDOM.nextLong()));
            ex.getResponseHeaders().set("Content-MD5", java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)));
            send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        byte[] data;
        synchronized (store) { data = store.objects.get(key); }
        if (data == null || !(method.equals("GET") || method.equals("HEAD"))) { send(ex, 404, "text/plain", new byte[0]); return; }
        String lower = key.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".webp") ? "image/webp" : lower.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        // Any GET gets the whole object, because a Range header is ignored here. OSS answers a
        // valid range with 206 and only the bytes asked for.
        send(ex, 200, type, method.equals("HEAD") ? new byte[0] : data);
    }
}
