// Stand-in for the invoice cloud and the operations platform: one small HTTP server on 127.0.0.1 answering from the tax data file, a folder of files and the tokens it handed out.
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Handlers are registered by path in {@link #HANDLERS}; each takes the {@link Request} and returns the answer
 * (a JSON object, bytes sent as they are, or null for 404). Every path outside {@link #OPEN} needs an access_token this server
 * handed out.
 */
public class CloudServer {

    private static final Map<String, Function<Request, Object>> HANDLERS = new HashMap<>();
    private static final Set<String> OPEN = new HashSet<>();
    /** client_id -> secret, registered by the host or test */
    private static final Map<String, String> CLIENTS = new ConcurrentHashMap<>();
    /** token -> client_id */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    static {
        OPEN.add("/base/oauth/token");
        HANDLERS.put("/base/oauth/token", CloudServer::token);
        HANDLERS.put("/m3/bill/check/invoice", InvoiceCheck::check);
        // the operations platform checks its own tokens
        OPEN.addAll(Arrays.asList("/api/getAppToken.do", "/api/login.do", "/attachment/download.do"));
        HANDLERS.put("/api/getAppToken.do", OperationPlatform::getAppToken);
        HANDLERS.put("/api/login.do", OperationPlatform::login);
        HANDLERS.put("/attachment/download.do", OperationPlatform::download);
    }

    private static String baseUrl;

    /** Starts the server once per JVM and gives its base URL. */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", CloudServer::serve);
            // started from a daemon thread, so its dispatcher thread is a daemon and the JVM can end
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return baseUrl;
    }

    public static void addClient(String clientId, String secret) {
        CLIENTS.put(clientId, secret);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        Function<Request, Object> handler = HANDLERS.get(request.path);
        Object answer;
        if (handler == null) {
            answer = result("0005", "unknown path " + request.path);
        } else if (!OPEN.contains(request.path) && !TOKENS.containsKey(String.valueOf(request.query.get("access_token")))) {
            answer = result("1300", "token已经失效");
        } else {
            answer = handler.apply(request);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Checks client_id and sign = md5(client_id + secret + timestamp) and hands out a token. */
    private static Object token(Request request) {
        JSONObject param = request.json();
        String clientId = param.getString("client_id");
        String secret = clientId == null ? null : CLIENTS.get(clientId);
        if (secret == null || !DigestUtils.md5Hex(clientId + secret + param.getString("timestamp")).equals(param.getString("sign"))) {
            return result("A0201", "非法的客户ID");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, clientId);
        JSONObject answer = result("0000", "成功");
        answer.put("access_token", token);
        answer.put("expires_in", 7200);
        return answer;
    }

    static JSONObject result(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", errcode);
        result.put("description", description);
        return result;
    }

    /** One request: its path, query parameters and body. */
    public static class Request {

        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        public JSONObject json() {
            JSONObject json = JSON.parseObject(body);
            return json == null ? new JSONObject() : json;
        }
    }
}
