/*
 * Stand-in for the game's servers, on this machine (the real servers are not rebuilt), at the port
 * that AndroidManifest.xml's meta-data and Config.SERVER_URL name:
 * - any other path: the update server's files (serverVersions.xml, the test config, the alarm list,
 *   resVersion.zip, the resources, the APK) from a folder, with their Content-Length;
 * - .../hirealServerServlvet: the token service; feedback 1000 with a server id and a session for
 *   an openId that comes with a sign (it can't know the salt, so it does not check the sign);
 * - .../bindAccount: binds a Facebook openId to the first device that asks: SUCCESS for that
 *   device, BOUND for any other;
 * - .../checkOrder: "success" once for each purchase token in the purchased state, else "fail".
 * Each request's path is kept in requests, in order.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    public static final int PORT = 18461;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, String> boundDevices = new HashMap<>();
    private final Set<String> checkedOrders = new HashSet<>();

    private GameServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "error: " + e);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
    }

    /** Starts serving the files under root. */
    public static GameServer start(File root) throws IOException {
        GameServer gameServer = new GameServer(root);
        gameServer.server.start();
        return gameServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        System.out.println("GameServer: " + exchange.getRequestMethod() + " " + path);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "hirealServerServlvet":
                reply(exchange, 200, login(query(exchange.getRequestURI().getRawQuery())));
                break;
            case "bindAccount":
                reply(exchange, 200, bind(new JSONObject(body)));
                break;
            case "checkOrder":
                reply(exchange, 200, checkOrder(new JSONObject(body)));
                break;
            default:
                sendFile(exchange, new File(root, path).getCanonicalFile());
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static boolean missing(String value) {
        return value == null || value.isEmpty() || "null".equals(value);
    }

    private String login(Map<String, String> params) throws JSONException {
        String openId = params.get("openId");
        if (missing(openId) || missing(params.get("sign"))) {
            return new JSONObject().put("feedback", 1001).put("msg", "openId and sign are needed").toString();
        }
        return new JSONObject().put("feedback", 1000).put("openId", openId).put("sid", "1")
                .put("session", UUID.randomUUID().toString()).toString();
    }

    private synchronized String bind(JSONObject params) {
        String openId = params.optString("openId");
        String deviceId = params.optString("deviceId");
        if (missing(openId) || missing(deviceId) || missing(params.optString("serverId"))) {
            return "FAIL";
        }
        String bound = boundDevices.putIfAbsent(openId, deviceId);
        return bound == null || bound.equals(deviceId) ? "SUCCESS" : "BOUND";
    }

    private synchronized String checkOrder(JSONObject params) {
        String token = params.optString("token");
        if (params.optInt("purchase_state", -1) != 0 || missing(token) || missing(params.optString("signature"))) {
            return "fail";
        }
        return checkedOrders.add(token) ? "success" : "fail";
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            reply(exchange, 404, "not found");
            return;
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
