// Small working replacement for the app's server: the HTTP API that UserApi, AppUpdate and
// RequestManager.uploadFile call, and the MQTT broker (Moquette) that MQTTManager connects to.
// Users and releases come from stubs/data (system property stub.data); it listens on 127.0.0.1.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Runs a loopback HTTP server and an MQTT broker that share one in-memory login state. A login,
 * SMS login, refresh or operator-token login through auth issues a random access token and refresh
 * token mapped to the user's id. That access token is then what checkVersion reads from
 * X-Authorization to include gray releases, what upload needs as a Bearer header, and the MQTT
 * password that the broker checks against the user name "user-" plus the id. Construct it to start
 * both, use url() and publish while it runs, and close() to stop both.
 */
public class AppServer implements AutoCloseable {
    /**
     * Code sent when a password login fails; it is package-private so code in the same package can
     * compare against it.
     */
    static final int LOGIN_ERROR = 1004003000;
    /**
     * remainFailCount is MAX_FAILS minus the failures so far, floored at zero: the third wrong
     * password gives 5 - 3 = 2, and the sixth gives 0.
     */
    private static final int MAX_FAILS = 5;

    /**
     * A relative default, so it resolves against the working directory of the JVM.
     */
    private final Path dataDir = Paths.get(System.getProperty("stub.data", "stubs/data"));
    private final Path uploadDir;
    private final JSONArray users;
    /**
     * Maps each issued access token to a user id; read by the broker's authenticator, checkVersion
     * and upload, and emptied one token at a time by logout.
     */
    private final Map<String, Integer> accessTokens = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps each refresh token to a user id; refresh-token removes the entry it uses, so each
     * refresh token works once.
     */
    private final Map<String, Integer> refreshTokens = Collections.synchronizedMap(new HashMap<>());
    /**
     * Failed password logins per user id. Every unknown mobile number counts under key 0, so all
     * of them share one counter.
     */
    private final Map<Integer, Integer> failCounts = Collections.synchronizedMap(new HashMap<>());
    private final HttpServer http;
    private final Server broker = new Server();

    public AppServer(int httpPort, int mqttPort) throws IOException {
        users = JSON.parseArray(new String(Files.readAllBytes(dataDir.resolve("users.json")), StandardCharsets.UTF_8));
        uploadDir = Files.createTempDirectory("router-uploads");
        // A port of 0 binds a free port; url() reads back the port actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        // HttpServer routes by path prefix, so every action under this path, such as
        // /app-api/member/auth/login, reaches auth.
        http.createContext("/app-api/member/auth/", this::auth);
        http.createContext("/app-api/app/version/check", this::checkVersion);
        http.createContext("/app-api/infra/file/upload", this::upload);
        http.createContext("/files/", this::file);
        http.start();

        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(mqttPort));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("persistence_enabled", "false");
        // With anonymous access off, each MQTT connect goes through the authenticator given below.
        config.setProperty("allow_anonymous", "false");
        // The password bytes are read as an access token and the user name must be "user-" plus
        // that token's id; for example, a token mapped to id 7 accepts only "user-7".
        broker.startServer(new MemoryConfig(config), null, null,
                (clientId, userName, password) -> password != null && userName != null
                        && userName.equals("user-" + accessTokens.get(new String(password, StandardCharsets.UTF_8))),
                new IAuthorizatorPolicy() {
                    // Every topic may be written by any connected client.
                    @Override
                    public boolean canWrite(Topic topic, String user, String client) {
                        return true;
                    }

                    // Every topic may be read by any connected client.
                    @Override
                    public boolean canRead(Topic topic, String user, String client) {
                        return true;
                    }
                });
    }

    /**
     * Taken from the bound address, so it is right even when the server was created with port 0.
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Sends a message to the app's MQTT clients, as the server does on a device's change. */
    public void publish(String topic, String payload) {
        // Published at QoS 1 and not retained, so only clients subscribed at that moment receive
        // it; "server" is the publishing client id.
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "server");
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for exchanges still in progress.
        http.stop(0);
        broker.stopServer();
    }

    private void auth(HttpExchange exchange) throws IOException {
        // The action is the rest of the path, e.g. "/app-api/member/auth/login" gives "login".
        String action = exchange.getRequestURI().getPath().substring("/app-api/member/auth/".length());
        JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject user;
        switch (action) {
            case "login":
                user = user("mobile", body.getString("mobile"));
                if (user == null || !user.getString("password").equals(body.getString("password"))) {
                    int key = user == null ? 0 : user.getIntValue("id");
                    // merge stores and returns the new total for this key, so the first failure
                    // counts 1 and answers 4.
                    int remain = Math.max(0, MAX_FAILS - failCounts.merge(key, 1, Integer::sum));
                    send(exchange, LOGIN_ERROR, "账号或密码错误", Collections.singletonMap("remainFailCount", remain));
                    return;
                }
                // A correct password resets that user's failure count.
                failCounts.remove(user.getIntValue("id"));
                break;
            case "sms-login":
                user = user("mobile", body.getString("mobile"));
                if (user == null || !user.getString("smsCode").equals(body.getString("code"))) {
                    send(exchange, 1004003001, "验证码错误", null);
                    return;
                }
                break;
            case "refresh-token":
                // String.valueOf turns a missing refreshToken into "null", which matches no key.
                Integer id = refreshTokens.remove(String.valueOf(body.getString("refreshToken")));
                // user() compares by getString, so the numeric id is looked up in its text form.
                user = id == null ? null : user("id", String.valueOf(id));
                if (user == null) {
                    send(exchange, 401, "登录已过期", null);
                    return;
                }
                break;
            case "login-by-cmi":
                String token = String.valueOf(body.getString("token"));
                // Takes the mobile number after the four-character "cmi:" prefix, the token form
                // that AuthnHelper.getTokenImp answers.
                user = token.startsWith("cmi:") ? user("mobile", token.substring(4)) : null;
                if (user == null) {
                    send(exchange, 1004003002, "本机号码未注册", null);
                    return;
                }
                break;
            case "logout":
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                if (bearer != null) {
                    // Only the access token is dropped; its refresh token stays usable, and logout
                    // answers success even with no header.
                    accessTokens.remove(bearer.replace("Bearer ", ""));
                }
                send(exchange, 0, "", true);
                return;
            default:
                // An unknown action gets a 404 with no body (length -1).
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        // Every successful login path ends here with fresh tokens; earlier access tokens of the
        // same user stay valid.
        JSONObject tokens = new JSONObject();
        tokens.put("userId", user.getIntValue("id"));
        tokens.put("mobile", user.getString("mobile"));
        tokens.put("accessToken", UUID.randomUUID().toString());
        tokens.put("refreshToken", UUID.randomUUID().toString());
        accessTokens.put(tokens.getString("accessToken"), user.getIntValue("id"));
        refreshTokens.put(tokens.getString("refreshToken"), user.getIntValue("id"));
        send(exchange, 0, "", tokens);
    }

    /**
     * Returns the first user whose field, read as text, equals the value, or null when none does.
     */
    private JSONObject user(String key, String value) {
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString(key).equals(value)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The newest release of the package; gray releases only for a logged-in user (X-Authorization). */
    private void checkVersion(HttpExchange exchange) throws IOException {
        // Keys are kept raw and values are URL-decoded; a pair with no "=" maps to "".
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        // Holds the raw access token, without the "Bearer " prefix that upload and logout strip.
        boolean gray = accessTokens.containsKey(exchange.getRequestHeaders().getFirst("X-Authorization"));
        // Read again on every request, so edits to the releases file apply without a restart.
        JSONArray releases = JSON.parseArray(new String(Files.readAllBytes(dataDir.resolve("releases.json")), StandardCharsets.UTF_8));
        JSONObject newest = null;
        for (int i = 0; i < releases.size(); i++) {
            JSONObject release = releases.getJSONObject(i);
            // Keeps the highest versionCode for the package; on equal codes the earlier entry
            // stays.
            if (release.getString("packageName").equals(query.get("packageName")) && (gray || !release.getBooleanValue("gray"))
                    && (newest == null || release.getIntValue("versionCode") > newest.getIntValue("versionCode"))) {
                newest = release;
            }
        }
        // With no matching release the answer is {"result":{}}.
        JSONObject result = new JSONObject();
        if (newest != null) {
            result.put("model", newest.getIntValue("model"));
            result.put("versionName", newest.getString("versionName"));
            result.put("downloadUrl", url() + "/files/" + newest.getString("file"));
            result.put("record", newest.getString("record"));
        }
        // Unlike the auth and upload answers, this one has no code/msg/data envelope.
        write(exchange, 200, JSON.toJSONString(Collections.singletonMap("result", result)), "application/json");
    }

    /** Stores the multipart's file part and answers where it is. */
    private void upload(HttpExchange exchange) throws IOException {
        // An absent header becomes "null", which is not a token, so the request gets code 401.
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!accessTokens.containsKey(bearer.replace("Bearer ", ""))) {
            send(exchange, 401, "未登录", null);
            return;
        }
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
        // ISO-8859-1 maps each byte to one char and back, so binary file content survives the
        // string handling.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("filename=\"");
            // Only a part whose filename appears before the blank line that ends its headers is
            // taken; the first such part is stored.
            if (split > 0 && nameAt > 0 && nameAt < split) {
                // getFileName drops any directories in the name the client sent.
                String name = Paths.get(part.substring(nameAt + 10, part.indexOf('"', nameAt + 10))).getFileName().toString();
                // Drops the CRLF that comes before the next boundary.
                String content = part.substring(split + 4, part.length() - 2);
                Files.write(uploadDir.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
                // Answers a URL that the file handler serves from uploadDir.
                send(exchange, 0, "", url() + "/files/uploads/" + name);
                return;
            }
        }
        send(exchange, 400, "没有文件", null);
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        // A name starting with "uploads/" (eight characters) is looked up in uploadDir, and any
        // other name in dataDir, such as a release's file.
        Path path = name.startsWith("uploads/") ? uploadDir.resolve(name.substring(8)) : dataDir.resolve(name);
        // Names containing ".." and anything that is not a regular file get a 404.
        if (name.contains("..") || !Files.isRegularFile(path)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        // Every file is served with the APK content type.
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, Files.size(path));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(path, out);
        }
    }

    private static void send(HttpExchange exchange, int code, String msg, Object data) throws IOException {
        // The ordered JSONObject writes the fields as code, msg, data.
        JSONObject envelope = new JSONObject(true);
        envelope.put("code", code);
        envelope.put("msg", msg);
        // With fastjson's default settings, a null data is left out of the JSON text.
        envelope.put("data", data);
        // The HTTP status is always 200; failures show only in code, e.g. 401 for an expired
        // refresh token.
        write(exchange, 200, JSON.toJSONString(envelope), "application/json;charset=UTF-8");
    }

    private static void write(HttpExchange exchange, int status, String text, String type) throws IOException {
        // The length sent is the UTF-8 byte count, which differs from the char count for the
        // Chinese messages.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
