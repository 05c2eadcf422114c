// Stand-in for the operations platform: app tokens, user login and attachment download from a folder (system property rim.ismc.root).
package stubs.cloud;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class OperationPlatform {

    /** appId -> secret, registered by the host or test */
    private static final Map<String, String> APPS = new ConcurrentHashMap<>();
    /** app token -> account id it was asked for */
    private static final Map<String, String> APP_TOKENS = new ConcurrentHashMap<>();
    /** access token -> user */
    private static final Map<String, String> ACCESS_TOKENS = new ConcurrentHashMap<>();

    public static void addApp(String appId, String secret) {
        APPS.put(appId, secret);
    }

    /** The folder the attachments are served from. */
    public static Path getRoot() {
        return Paths.get(System.getProperty("rim.ismc.root", System.getProperty("java.io.tmpdir") + "/ismc-files"));
    }

    /** appId and appSecuret of a registered app give an app token for the account. */
    static Object getAppToken(CloudServer.Request request) {
        JSONObject param = request.json();
        String secret = APPS.get(String.valueOf(param.getString("appId")));
        if (secret == null || !secret.equals(param.getString("appSecuret"))) {
            return answer("appId或appSecuret错误", null, null);
        }
        String token = UUID.randomUUID().toString();
        APP_TOKENS.put(token, String.valueOf(param.getString("accountId")));
        return answer(null, "app_token", token);
    }

    /** An app token handed out for the same account, and a user, give an access token. */
    static Object login(CloudServer.Request request) {
        JSONObject param = request.json();
        String accountId = APP_TOKENS.get(String.valueOf(param.getString("apptoken")));
        if (accountId == null || !accountId.equals(String.valueOf(param.getString("accountId")))
                || StringUtils.isEmpty(param.getString("user"))) {
            return answer("apptoken无效", null, null);
        }
        String token = UUID.randomUUID().toString();
        ACCESS_TOKENS.put(token, param.getString("user"));
        return answer(null, "access_token", token);
    }

    /** kdedcba = Base64(access token + "~~" + time); the file at path under the folder, or 404. */
    static Object download(CloudServer.Request request) {
        String value = new String(Base64.getDecoder().decode(StringUtils.defaultString(request.query.get("kdedcba"))),
                StandardCharsets.UTF_8);
        Path root = getRoot().toAbsolutePath().normalize();
        Path file = root.resolve(StringUtils.removeStart(StringUtils.defaultString(request.query.get("path")), "/")).normalize();
        if (!ACCESS_TOKENS.containsKey(StringUtils.substringBefore(value, "~~")) || !file.startsWith(root)
                || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject answer(String errorMsg, String key, String value) {
        JSONObject answer = new JSONObject();
        answer.put("state", errorMsg == null ? "success" : "error");
        answer.put("errorMsg", errorMsg);
        if (key != null) {
            JSONObject data = new JSONObject();
            data.put(key, value);
            answer.put("data", data);
        }
        return answer;
    }
}
