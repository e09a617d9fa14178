/*
 * Stand-in for the learning-progress server behind the app's string api_learing_url, which can't be
 * had here: a small HTTP server on this machine's loopback. It takes the form-encoded reports
 * (randUserId, lessonId, pos in seconds, status), refuses one without a user or lesson id or with a
 * bad position or status, keeps the last position and status of each user's lesson, and answers
 * {"success":..., "msg":..., "data":...}.
 * Run: java stubs/learningserver/LearningServer.java [port]
 */
package learningserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LearningServer {
    public static final int DEFAULT_PORT = 18086;
    private final HttpServer server;
    private final Map<String, String> progress = new ConcurrentHashMap<>();

    public LearningServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/learning/upload", this::handle);
        server.start();
    }

    /** The last report kept for that user's lesson, "pos,status", or null. */
    public String progress(String userId, String lessonId) {
        return progress.get(userId + "/" + lessonId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, false, "POST only", null);
            return;
        }
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String user = form.getOrDefault("randUserId", ""), lesson = form.getOrDefault("lessonId", "");
        String pos = form.getOrDefault("pos", ""), status = form.getOrDefault("status", "");
        if (user.isEmpty()) answer(exchange, 200, false, "用户ID为空", null);
        else if (lesson.isEmpty()) answer(exchange, 200, false, "课程ID为空", null);
        else if (!pos.matches("\\d+")) answer(exchange, 200, false, "播放位置无效: " + pos, null);
        else if (!status.equals("true") && !status.equals("false")) answer(exchange, 200, false, "状态无效: " + status, null);
        else {
            progress.put(user + "/" + lesson, pos + "," + status);
            answer(exchange, 200, true, "上传成功", lesson + "," + pos + "," + status);
        }
    }

    private static void answer(HttpExchange exchange, int code, boolean success, String msg, String data) throws IOException {
        String json = "{\"success\":" + success + ",\"msg\":" + quote(msg) + ",\"data\":" + (data == null ? "null" : quote(data)) + "}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new LearningServer(port);
        System.out.println("learning-progress server on 127.0.0.1:" + port + "/learning/upload");
    }
}
