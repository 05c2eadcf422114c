// Stand-in for the invoice cloud and the operations platform: one small HTTP server on 127.0.0.1 answering from the tax data file, a folder of files and the tokens it handed out.
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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
    /** client_id -> its 16-character AES key, for encrypted bodies */
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();
    /** token -> client_id */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    static {
        OPEN.add("/base/oauth/token");
        HANDLERS.put("/base/oauth/token", CloudServer::token);
        HANDLERS.put("/m3/bill/check/invoice", InvoiceCheck::check);
        HANDLERS.put("/bill-websocket/v2/invoicewebsocket/push", CloudServer::push);
        HANDLERS.put("/m3/fpdk/getTaxPeriod", Deduction::taxPeriod);
        HANDLERS.put("/m3/fpdk/getStatisticTable", Deduction::statistics);
        HANDLERS.put("/m3/fpdk/queryInvoices", Deduction::queryInvoices);
        HANDLERS.put("/m3/fpdk/downloadInvoices/apply", Deduction::holytaxApply);
        HANDLERS.put("/m3/fpdk/new/fullInvoiceDownload/apply", Deduction::newApply);
        HANDLERS.put("/m3/fpdk/downloadInvoices/query", Deduction::download);
        HANDLERS.put("/m3/fpdk/new/fullInvoiceDownload/query", Deduction::download);
        HANDLERS.put("/m3/fpdk/new/inputDownloadFile/apply", Deduction::newApply);
        HANDLERS.put("/m3/fpdk/new/inputDownloadFile/query", Deduction::files);
        HANDLERS.put("/m3/fpdk/invoiceFile", Deduction::invoiceFile);
        HANDLERS.put("/m3/fpdk/shuipan/invoices", Deduction::search);
        HANDLERS.put("/m3/fpdk/etax/login", Deduction::login);
        // the operations platform checks its own tokens
        OPEN.addAll(Arrays.asList("/api/getAppToken.do", "/api/login.do", "/attachment/download.do"));
        HANDLERS.put("/api/getAppToken.do", OperationPlatform::getAppToken);
        HANDLERS.put("/api/login.do", OperationPlatform::login);
        HANDLERS.put("/attachment/download.do", OperationPlatform::download);
    }

    static String baseUrl;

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

    public static void addClient(String clientId, String secret, String encryptKey) {
        addClient(clientId, secret);
        KEYS.put(clientId, encryptKey);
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

    /** The fully digital push: data is encrypted with the client's key; its request_path names the handler that answers. */
    private static Object push(Request request) {
        String text = decrypt(request.json().getString("data"), request.clientKey());
        JSONObject body = text == null ? null : JSON.parseObject(text);
        Function<Request, Object> handler = body == null ? null : HANDLERS.get(body.getString("request_path"));
        if (handler == null) {
            return result("0005", "unknown request_path");
        }
        return handler.apply(new Request(body.getString("request_path"), request.query, text));
    }

    /** AES with the client's key, Base64; null when it does not decrypt */
    static String decrypt(String base64, String key) {
        if (base64 == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static JSONObject result(String errcode, String description) {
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

        Request(String path, Map<String, String> query, String body) {
            this.path = path;
            this.query.putAll(query);
            this.body = body;
        }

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

        /** The body as JSON; a body that is not JSON is taken as encrypted with the key of the token's client. */
        public JSONObject json() {
            String text = body.trim();
            if (!text.isEmpty() && !text.startsWith("{")) {
                text = decrypt(text, clientKey());
            }
            JSONObject json = text == null ? null : JSON.parseObject(text);
            return json == null ? new JSONObject() : json;
        }

        String clientKey() {
            String clientId = TOKENS.get(String.valueOf(query.get("access_token")));
            return clientId == null ? null : KEYS.get(clientId);
        }
    }
}
