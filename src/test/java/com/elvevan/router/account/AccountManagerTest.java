/*
 * Drives AccountManager through the JS bridge against a local AppServer that answers the account
 * APIs and also runs an MQTT broker. Before each test, RequestManager is pointed at that server
 * and both the in-memory and the saved tokens are cleared. The tests cover password, SMS, one-key
 * and auto login, logout, and the MQTT session a login opens: its state events, retry after a
 * failed connect, topic groups, QoS 1 delivery and error reports. The helpers read the events JS
 * received, in the order they arrived.
 */
package com.elvevan.router.account;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvevan.router.AppTestBase;
import com.elvevan.router.helper.SharedPreferencesHelper;
import com.elvevan.router.mqtt.MQTTController;
import com.elvevan.router.mqtt.MQTTManager;
import com.elvevan.router.net.HttpRequest;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import standin.AppServer;
import standin.JsSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountManagerTest extends AppTestBase {
    private static final String MOBILE = "13800000000";
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // A free port is found by opening and closing a socket on port 0, and AppServer then uses
        // it as its MQTT port; the HTTP side asks for port 0 directly.
        int mqttPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            mqttPort = socket.getLocalPort();
        }
        server = new AppServer(0, mqttPort);
        js.call("RequestManager", "initWithUrl", server.url(), "tcp://127.0.0.1:" + mqttPort);
        // Clearing both tokens makes each test start logged out; the empty saved refresh token is
        // what autoLogin treats as having none.
        HttpRequest.setToken(null);
        SharedPreferencesHelper.getInstance().save(SharedPreferencesHelper.KEY.refreshToken.name(), "");
    }

    @After
    public void stopServer() throws Exception {
        // The broker goes first, so the client is closed after losing its connection, not while
        // it may still be settling one.
        server.close();
        // Waits up to 5 seconds for the client to see that the broker is gone. The result is
        // ignored, so disConnect runs either way.
        js.waitFor(() -> !MQTTController.getInstance().isConnected(), 5000);
        MQTTController.getInstance().disConnect();
    }

    private JsSide.Call login(String password) throws Exception {
        // Logs in with the fixed MOBILE and an empty extra map, waiting up to 10 seconds for the
        // promise.
        return js.call("AccountManager", "login", MOBILE, password, Collections.emptyMap()).await(10000);
    }

    private String saved(SharedPreferencesHelper.KEY key) {
        return SharedPreferencesHelper.getInstance().get(key.name());
    }

    @Test
    public void loginKeepsTokensAndUinAndConnectsMqtt() throws Exception {
        // The value resolved to JS is the server-shaped text with code 200 and the mobile. On this
        // server, user 13800000000 is uin 1001.
        assertEquals("{code: 200,result:{\"mobile\":\"13800000000\"},msg: 'success'}", login("secret").value);
        assertNotNull(HttpRequest.getToken());
        assertEquals(HttpRequest.getToken(), saved(SharedPreferencesHelper.KEY.accessToken));
        assertNotNull(saved(SharedPreferencesHelper.KEY.refreshToken));
        assertEquals(1001, UserManager.getInstance().getUin());
        // Once the session is up, the last state event must be state 3 with description CONNECTED.
        assertTrue(js.waitFor(() -> "{\"description\":\"CONNECTED\",\"state\":3}".equals(lastState()), 5000));
    }

    private String lastState() {
        // Reads under the lock on js.events and returns the payload of the latest
        // mqttStateDidChanged event, or null if none has arrived.
        synchronized (js.events) {
            String last = null;
            for (String[] event : js.events) {
                if (event[0].equals("mqttStateDidChanged")) {
                    last = event[1];
                }
            }
            return last;
        }
    }

    /** The given field of each event of that name, one after the other. */
    private String events(String name, String key) {
        StringBuilder values = new StringBuilder();
        synchronized (js.events) {
            for (String[] event : js.events) {
                if (event[0].equals(name)) {
                    // Each value is followed by a space, so three state events give for example
                    // "CLOSED CONNECTING CONNECTED ", which callers match with endsWith or equals.
                    values.append(JSON.parseObject(event[1]).getString(key)).append(' ');
                }
            }
        }
        return values.toString();
    }

    @Test
    public void aFailedFirstConnectIsRetriedAndItsClientReleased() throws Exception {
        // A bare ServerSocket plays the broker: it accepts the TCP connection and closes it
        // without any MQTT reply, so the first connect fails.
        try (ServerSocket broker = new ServerSocket(0)) {
            // accept gives up after 5 seconds, so the test fails instead of hanging if no retry
            // comes.
            broker.setSoTimeout(5000);
            js.call("RequestManager", "initWithUrl", server.url(), "tcp://127.0.0.1:" + broker.getLocalPort());
            js.call("AccountManager", "login", MOBILE, "secret", Collections.emptyMap());
            Socket first = broker.accept();
            // The client is read right after the first accept, before a retry can replace the
            // field.
            MqttClient firstClient = (MqttClient) field(MQTTManager.class, "mqttClient").get(MQTTManager.getInstance());
            first.close();
            // A second connection shows that a retry happened; it is closed as well.
            broker.accept().close();
            assertTrue(js.waitFor(() -> {
                try {
                    // The first client counts as released once its ClientComms, reached through
                    // Paho's aClient and comms fields, reports itself closed.
                    return ((ClientComms) field(MqttAsyncClient.class, "comms").get(field(MqttClient.class, "aClient").get(firstClient))).isClosed();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, 5000));
        }
    }

    @Test
    public void anotherUsersLoginEndsTheFirstUsersSessionAndTopics() throws Exception {
        login("secret");
        assertTrue(js.waitFor(() -> MQTTController.getInstance().isConnected(), 5000));
        // This topic group belongs to the first user and must not survive the switch to another
        // user.
        MQTTController.getInstance().subscribeTopics("devices", Arrays.asList("/d/a"));
        js.call("AccountManager", "login", "13900000000", "router", Collections.emptyMap()).await(10000);
        // Switching users closes the old session and opens a new one, which shows up as the last
        // three state events.
        assertTrue(js.waitFor(() -> events("mqttStateDidChanged", "description").endsWith("CLOSED CONNECTING CONNECTED "), 5000));
        // waitFor with a condition that is never true acts as a plain pause, here letting
        // subscriptions settle before anything is published.
        js.waitFor(() -> false, 500);
        for (String topic : new String[]{"/app/project/router/user/1001", "/d/a", "/app/project/router/user/1002"}) {
            server.publish(topic, topic);
        }
        js.waitFor(() -> false, 1500);
        // Only the new user's topic arrives; both the first user's topic and the old group topic
        // are gone.
        assertEquals("/app/project/router/user/1002 ", events("mqttMessage", "topic"));
    }

    @Test
    public void aQos1MessageIsDeliveredAndTheConnectionStays() throws Exception {
        login("secret");
        assertTrue(js.waitFor(() -> MQTTController.getInstance().isConnected(), 5000));
        js.waitFor(() -> false, 500);
        // The client publishes at QoS 1 on its own user topic, so the same message comes back as
        // an mqttMessage event.
        assertTrue(MQTTController.getInstance().sendMessage("/app/project/router/user/1001", "ping", 1));
        assertEquals("ping", JSON.parseObject(js.event("mqttMessage", 5000)).getString("message"));
        js.waitFor(() -> false, 1000);
        // A further second with no CLOSED event shows the QoS 1 exchange did not drop the
        // connection.
        assertFalse(events("mqttStateDidChanged", "description").contains("CLOSED"));
    }

    @Test
    public void wrongPasswordIsRejectedWithTheRemainingTries() throws Exception {
        JsSide.Call first = login("wrong");
        assertEquals("1004003000", first.code);
        // The server counts failures: 4 tries remain after the first wrong password and 3 after
        // the second, and no token is kept.
        assertEquals(4, ((java.util.Map<?, ?>) first.userInfo).get("remainFailCount"));
        assertEquals(3, ((java.util.Map<?, ?>) login("wrong").userInfo).get("remainFailCount"));
        assertNull(HttpRequest.getToken());
    }

    @Test
    public void mqttMessagesOnTheUsersTopicReachJs() throws Exception {
        login("secret");
        assertTrue(js.waitFor(() -> MQTTController.getInstance().isConnected(), 5000));
        js.waitFor(() -> false, 500);
        // The broker publishes on user 1001's topic, and JS receives the topic and the message as
        // fields of one mqttMessage event.
        server.publish("/app/project/router/user/1001", "{\"device\":\"online\"}");
        JSONObject message = JSON.parseObject(js.event("mqttMessage", 5000));
        assertEquals("/app/project/router/user/1001", message.getString("topic"));
        assertEquals("{\"device\":\"online\"}", message.getString("message"));
    }

    @Test
    public void topicGroupsSubscribeNewTopicsAndDropOldOnes() throws Exception {
        login("secret");
        assertTrue(js.waitFor(() -> MQTTController.getInstance().isConnected(), 5000));
        MQTTController.getInstance().subscribeTopics("devices", Arrays.asList("/d/a", "/d/b"));
        // The second call for the group "devices" replaces the first: /d/a is dropped, /d/b is
        // kept and /d/c is added.
        MQTTController.getInstance().subscribeTopics("devices", Arrays.asList("/d/b", "/d/c"));
        js.waitFor(() -> false, 500);
        for (String topic : new String[]{"/d/a", "/d/b", "/d/c"}) {
            server.publish(topic, topic);
        }
        js.waitFor(() -> false, 1500);
        // Only the topics of the latest group call are delivered.
        assertEquals("/d/b /d/c ", events("mqttMessage", "topic"));
    }

    @Test
    public void refusedTokenReachesJsAsMqttError() throws Exception {
        // Connects directly with a token the broker refuses. Code 4 is the MQTT CONNACK reply for
        // a bad user name or password, and its description reaches JS in Chinese.
        MQTTController.getInstance().connect(1001, "expired-token");
        JSONObject error = JSON.parseObject(js.event("mqttError", 10000));
        assertEquals(4, error.getIntValue("code"));
        assertEquals("错误的用户名或密码", error.getString("description"));
    }

    @Test
    public void smsLoginWithTheRightCodeOnly() throws Exception {
        // This server accepts only 123456 as the code; any other code is rejected with 1004003001.
        assertTrue(String.valueOf(js.call("AccountManager", "smsLogin", MOBILE, "123456", Collections.emptyMap())
                .await(10000).value).contains("13800000000"));
        JsSide.Call wrong = js.call("AccountManager", "smsLogin", MOBILE, "000000", Collections.emptyMap()).await(10000);
        assertEquals("1004003001 验证码错误", wrong.code + " " + wrong.message);
    }

    @Test
    public void autoLoginUsesTheSavedRefreshToken() throws Exception {
        // With no saved refresh token, autoLogin rejects at once with code -1.
        JsSide.Call none = js.call("AccountManager", "autoLogin").await(5000);
        assertEquals("-1 refreshToken is null", none.code + " " + none.message);
        login("secret");
        String refresh = saved(SharedPreferencesHelper.KEY.refreshToken);
        String access = HttpRequest.getToken();
        assertFalse(js.call("AccountManager", "autoLogin").await(10000).rejected);
        // A successful autoLogin must replace both tokens, so neither the saved refresh token nor
        // the access token may equal its old value.
        assertFalse(refresh.equals(saved(SharedPreferencesHelper.KEY.refreshToken)) || access.equals(HttpRequest.getToken()));
    }

    @Test
    public void logoutClearsTokensUinAndMqtt() throws Exception {
        login("secret");
        assertTrue(js.waitFor(() -> "{\"description\":\"CONNECTED\",\"state\":3}".equals(lastState()), 5000));
        assertEquals("{code: 200,result:true,msg: 'success'}", js.call("AccountManager", "logout").await(10000).value);
        assertTrue(js.waitFor(() -> !MQTTController.getInstance().isConnected(), 5000));
        assertNull(HttpRequest.getToken());
        // Logout leaves the saved tokens as empty strings, and uin goes back to 0.
        assertEquals("", saved(SharedPreferencesHelper.KEY.accessToken));
        assertEquals("", saved(SharedPreferencesHelper.KEY.refreshToken));
        assertEquals(0, UserManager.getInstance().getUin());
    }

    @Test
    public void oneKeyLoginWithTheSimsNumber() throws Exception {
        // The property is cleared in finally, so later tests in the same JVM do not inherit a SIM
        // number.
        System.setProperty("cmic.sim.number", "13900000000");
        try {
            js.call("AccountManager", "initOneKeyLoginSDK");
            // The number comes back masked, keeping the first three and the last four digits.
            assertEquals("139****0000", JSON.parseObject((String) js.call("AccountManager", "preGetPhoneNum").await(5000).value)
                    .getString("securityphone"));
            // The token from doOneKeyLogin goes straight to oneKeyLoginWithToken, which logs in as
            // 13900000000, uin 1002.
            String token = JSON.parseObject((String) js.call("AccountManager", "doOneKeyLogin").await(5000).value).getString("token");
            assertTrue(String.valueOf(js.call("AccountManager", "oneKeyLoginWithToken", token, Collections.emptyMap())
                    .await(10000).value).contains("13900000000"));
            assertEquals(1002, UserManager.getInstance().getUin());
        } finally {
            System.clearProperty("cmic.sim.number");
        }
    }
}
