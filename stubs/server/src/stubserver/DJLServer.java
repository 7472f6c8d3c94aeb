/*
 * Stand-in for the app's own web server, which cannot be had. It serves the catalogue and the book
 * files from a data folder and answers the app's sync, update, sign-in and billing calls on 127.0.0.1.
 * Billing is a stand-in: nothing is ever paid; a purchase exists only when a test calls markBought.
 * Tests start it in-process (DJLServer.start); it never goes into the app. On its own:
 *   javac -d target/server $(find stubs/server/src -name '*.java') && java -cp target/server stubserver.DJLServer [dataDir] [port]
 * (defaults stubs/server/data and 8090).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DJLServer implements HttpHandler {
    private final HttpServer server;
    private final ExecutorService pool;
    private final File dataDir;
    private final Map<String, String> store = new ConcurrentHashMap<>();
    private final Set<String> bought = ConcurrentHashMap.newKeySet();

    private DJLServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "DJLServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this);
        server.start();
    }

    public static DJLServer start(int port, File dataDir) throws IOException {
        return new DJLServer(port, dataDir);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The only way a purchase exists: payapi ac=check then answers bought for this openid and product id. */
    public void markBought(String openid, String productId) {
        bought.add(openid + "\n" + productId);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        start(port, dir);
        System.out.println("DJLServer on http://127.0.0.1:" + port + "/ data " + dir.getAbsolutePath());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
            Map<String, String> p = params(ex);
            String ans = null;
            if (path.startsWith("/res/")) {
                File f = new File(dataDir, path.substring(1));
                if (!path.contains("..") && f.isFile()) {
                    String type = URLConnection.guessContentTypeFromName(f.getName());
                    ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                    ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
                    try (OutputStream os = ex.getResponseBody()) {
                        Files.copy(f.toPath(), os);
                    }
                    return;
                }
            } else if (path.equals("/user/gc.aspx")) {
                String t = p.get("t");
                if ("index".equals(t)) ans = read("gc_index.json");
                else if ("yw".equals(t) || "yy".equals(t)) ans = read("res/" + t + ".json");
            } else if (path.equals("/stat/postdata.aspx")) {
                String key = p.get("openid") + "\n" + p.get("proid") + "\n" + p.get("name");
                if ("post".equals(p.get("ac"))) {
                    store.put(key, p.get("data"));
                    ans = "1";
                } else if ("get".equals(p.get("ac"))) {
                    ans = store.containsKey(key) ? store.get(key) : "-1";
                }
            } else if (path.equals("/checkdbver.aspx")) {
                String db = p.get("db");
                String vers = read("res/versions.json");
                Matcher m = Pattern.compile("\"" + Pattern.quote(db) + "\"\\s*:\\s*(\\d+)").matcher(vers == null ? "" : vers);
                if (m.find() && Integer.parseInt(m.group(1)) > Integer.parseInt(p.get("ver"))) {
                    ans = "{\"status\":1,\"resurl\":\"" + esc(base + "/res/" + db) + "\"}";
                } else {
                    ans = "{\"status\":0}";
                }
            } else if (path.equals("/pay/payapi.aspx")) {
                ans = pay(p, base);
            } else if (path.equals("/qqlogin.aspx")) {
                ans = "{\"status\":0,\"token\":\"" + md5("token" + p.get("openid")) + "\"}";
            }
            if (ans == null) {
                send(ex, 404, "not found");
            } else {
                send(ex, 200, ans);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private String pay(Map<String, String> p, String base) throws Exception {
        String ac = p.get("ac");
        String openid = p.get("openid");
        String pid = p.get("productid");
        if ("check".equals(ac)) {
            if (!bought.contains(openid + "\n" + pid)) {
                return "{\"status\":1,\"msg\":\"未购买\"}";
            }
            String expire = new SimpleDateFormat("yyyy/M/d").format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
            return "{\"status\":0,\"msg\":\"" + md5(openid.substring(5, 15) + pid) + "\",\"expire\":\"" + expire + "\"}";
        }
        if ("product".equals(ac)) {
            String course = course(pid);
            if (course == null) {
                return "{\"status\":-1,\"msg\":\"没有该产品\"}";
            }
            return "{\"status\":0,\"name\":\"" + field(course, "\"title\"\\s*:\\s*\"([^\"]*)\"")
                    + "\",\"price\":\"" + field(course, "\"price\"\\s*:\\s*([0-9.]+)") + "元\""
                    // the whole set of the course's subject, and a note for the buyer
                    + ",\"qjproid\":\"" + field(course, "\"kind\"\\s*:\\s*\"([^\"]*)\"") + "all\",\"qjname\":\"全套课本（一至六年级）\",\"qjprice\":\"98元\""
                    + ",\"memo\":\"购买后登录同一微信账号，换手机也能使用。\"}";
        }
        if ("verifycode".equals(ac)) {
            return "{\"status\":1,\"msg\":\"推广码无效\"}";
        }
        if ("mycode".equals(ac)) {
            return "{\"status\":0,\"code\":\"" + md5(openid).substring(0, 6).toUpperCase() + "\",\"rule\":\"好友用你的推广码购买课本可享九折，你获得一成赏金。\","
                    + "\"memo\":\"点读机，课本点读好帮手，购买时输入推广码更优惠。\",\"money\":\"0.00\","
                    + "\"sharetext\":\"我在用%s学课本，推荐给你！%s\"}";
        }
        if ("share".equals(ac)) {
            return "{\"title\":\"点读机\",\"content\":\"课本点读、字词、单词一应俱全，快来一起学习吧！\",\"url\":\"" + esc(base + "/go.aspx?app=" + p.get("appid"))
                    + "\",\"img\":\"" + esc(base + "/res/fm/yydd1.png") + "\"}";
        }
        if (ac == null && ("alipay".equals(p.get("paytype")) || "wxpay".equals(p.get("paytype")))) {
            if (bought.contains(openid + "\n" + pid)) {
                return "{\"status\":1}";
            }
            String order = md5(openid + pid + System.nanoTime());
            if ("alipay".equals(p.get("paytype"))) {
                return "{\"status\":0,\"alipaystr\":\"out_trade_no=" + order + "&subject=" + pid + "\"}";
            }
            return "{\"status\":0,\"appid\":\"" + esc(p.get("appid")) + "\",\"partnerid\":\"1000000001\",\"prepayid\":\"wx" + order
                    + "\",\"nonce_str\":\"" + order.substring(0, 16) + "\",\"timestamp\":\"" + System.currentTimeMillis() / 1000
                    + "\",\"sign\":\"" + md5(order).toUpperCase() + "\"}";
        }
        return null;
    }

    /** The flat course object with this id in the catalogue (res/yw.json, res/yy.json), or null. */
    private String course(String id) throws IOException {
        Pattern c = Pattern.compile("\\{[^{}]*\"id\"\\s*:\\s*\"" + Pattern.quote(String.valueOf(id)) + "\"[^{}]*\\}");
        for (String t : new String[]{"yw", "yy"}) {
            String s = read("res/" + t + ".json");
            Matcher m = c.matcher(s == null ? "" : s);
            if (m.find()) return m.group();
        }
        return null;
    }

    private static String field(String obj, String regex) {
        Matcher m = Pattern.compile(regex).matcher(obj);
        return m.find() ? m.group(1) : "";
    }

    private String read(String name) throws IOException {
        File f = new File(dataDir, name);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Query string and, for a POST, the form body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String s : new String[]{q, body}) {
            if (s == null || s.isEmpty()) continue;
            for (String kv : s.split("&")) {
                String[] a = kv.split("=", 2);
                p.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
