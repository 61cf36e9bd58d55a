/*
 * Singleton that owns one Paho MqttClient and keeps it connected. connMQTT swaps a .cn/.net/.com
 * host in the URI for a resolved IP, builds the options, and closes the old session first when the
 * user name changes, then calls tryConnMQTT. A failed first attempt or a lost connection starts
 * one scheduled task that retries tryConnMQTT every 5 seconds until connectComplete stops it.
 * Every subscription is recorded in topics so that subscribeAll can replay it after a connect.
 * closeMQTT clears those topics, stops the retries, releases the client and nulls connOpts. State
 * changes reach the receiver through notifyStatus, which drops repeated states.
 */
package com.elvevan.router.mqtt;

import android.util.Log;

import com.elvevan.router.util.Logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTManager {
    private static final String TAG = "MQTTManager";

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile MQTTManager manager;

    private MqttClient mqttClient;
    /**
     * Set true only in connectComplete and false in connectionLost and closeMQTT. It gates
     * publish, subscribe and unsubscribe.
     */
    boolean isConnected = false;
    /**
     * Null means no session is wanted, and tryConnMQTT then returns without doing anything.
     */
    MqttConnectOptions connOpts = null;
    String mqttUri = null;

    private ScheduledExecutorService reconnectPool;
    /**
     * Last state reported. notifyStatus compares against it to skip repeats.
     */
    IMQTTMsgReceiver.MQTT_STATE status = null;
    IMQTTMsgReceiver receiver;

    /**
     * Topics to hold. They are recorded even while offline and replayed by subscribeAll on every
     * connect. The app's calls and the client's callbacks use it from different threads.
     */
    private Set<String> topics = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * QoS used by subscribeAll when replaying, whatever QoS each topic was first subscribed with.
     */
    int topicQos = 1;
    // 最后一次mqtt重新连接时间
    long lastReconnectTime = 0;

    public static MQTTManager getInstance() {
        if (null == manager) {
            synchronized (MQTTManager.class) {
                if (null == manager) {
                    manager = new MQTTManager();
                }
            }
        }
        return manager;
    }

    /**
     * 发送MQTT消息
     */
    public boolean sendMessage(String topic, String msg, int qos) {
        Logger.d("sendMessage "+topic+" "+msg+" "+qos);
        // The text is encoded with the platform default charset, and messageArrived decodes
        // payloads the same way.
        MqttMessage message = new MqttMessage(msg.getBytes());
        message.setQos(qos);

        try {
            // Offline or with no client, the method returns false instead of throwing. A publish
            // error also returns false.
            if (isConnected && mqttClient != null) {
                mqttClient.publish(topic, message);
            } else {
                Logger.e("MQTT not connected");
                return false;
            }
        } catch (MqttException e) {
            e.printStackTrace();
            Logger.d(TAG, "MqttException-sendMQTT-" + e);
            return false;
        }

        return true;
    }

    /**
     * 连接mqtt
     */
    public void connMQTT(String uri,String id,String pwd) {
        Logger.d(String.format("connMQTT uri=%s;uin=%s;pwd=%s",uri,id,"***"));

        // A null URI returns before any field changes, so an existing session and its options stay
        // as they were.
        if(uri == null){
            return;
        }
        String host = null;
        if(uri.indexOf("//")>-1 && (uri.contains(".cn") || uri.contains(".net") || uri.contains(".com"))){
            String []uriArr = uri.split("//");
            if(uriArr.length == 2){
                host = uriArr[1].split(":")[0];
            }
        }
        Logger.d("host1:"+host);

        if(host!= null){
            uri = uri.replace(host,new Host2Ip().getIp(host));
            Logger.d("uri==="+uri);
        }

        Logger.d("uri:"+uri);

        MqttConnectOptions options = getMqttConnectOptions(uri,id,pwd);
        // Another user ends the previous user's session and topics first.
        if (connOpts != null && !options.getUserName().equals(connOpts.getUserName())) {
            closeMQTT();
        }
        connOpts = options;
        mqttUri = uri;
        tryConnMQTT();
        // A first attempt that fails is retried, as a lost connection is.
        if (connOpts != null && mqttClient != null && !mqttClient.isConnected()) {
            startReconnectTask();
        }
    }

    public void tryConnMQTT() {

        if (connOpts == null) {
            return;
        }
        if (mqttClient != null && mqttClient.isConnected()) {
            return;
        }
        try {
            notifyStatus(IMQTTMsgReceiver.MQTT_STATE.STATE_CONNECTING);
            // In-flight message state is kept in memory only and is lost with the client.
            MemoryPersistence persistence = new MemoryPersistence();
            // The client of an earlier attempt is released before it is replaced.
            if (mqttClient != null) {
                mqttClient.close();
            }

            // Each attempt uses a new random client id, so the broker sees a new client every
            // time.
            mqttClient = new MqttClient(mqttUri, String.valueOf(UUID.randomUUID()), persistence);
            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                //连接成功后会回调
                public void connectComplete(boolean reconnect, String serverURI) {
                    Logger.d(TAG, "mqtt connect success");
                    // Callbacks run on the client's thread, which is why isConnected and topics
                    // are read across threads.
                    isConnected = true;
                    // Retries stop before the topics are replayed, so no new attempt replaces the
                    // client that has just connected.
                    closeReconnectTask();
                    // With a clean session the broker keeps no subscriptions, so every recorded
                    // topic must be subscribed again.
                    subscribeAll();
                    notifyStatus(IMQTTMsgReceiver.MQTT_STATE.STATE_CONNECTED);
                }

                @Override
                //连接断开后回调
                public void connectionLost(Throwable cause) {
                    Logger.d(TAG, "mqtt connection lost");
                    isConnected = false;
                    // startReconnectTask does nothing while a task already exists, so repeated
                    // losses start only one retry loop.
                    startReconnectTask();
                    notifyStatus(IMQTTMsgReceiver.MQTT_STATE.STATE_CLOSED);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Logger.mqttLog(TAG, "messageArrived:" + topic + "------" + new String(message.getPayload()));

                    if (receiver != null) {
                        receiver.onReceive(topic, new String(message.getPayload()));
                    }
                }

                @Override
                //消息发布成功的回调
                public void deliveryComplete(IMqttDeliveryToken token) {
                    try {
                        // The token no longer holds a QoS 1 or 2 message once it is delivered.
                        Logger.d(TAG, "deliveryComplete:" + token.getMessage());
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            });
            //连接mqtt服务
            mqttClient.connect(connOpts);
            // MqttClient.connect blocks until the connection is made or throws, so reaching this
            // line means the attempt succeeded.
            Logger.d(TAG, "mqtt conn do connect");
        } catch (Exception e) {
            Logger.e(TAG, "mqtt conn fail! " + e.getMessage());
            e.printStackTrace();

            // Only an authentication failure ends the session. closeMQTT nulls connOpts so retries
            // stop, and the receiver gets onTokenError. The reports then run CLOSING, CLOSED,
            // ERROR. Any other failure only reports ERROR and leaves retrying in place.
            if(e instanceof MqttException
                    && ((MqttException) e).getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION){
                closeMQTT();
                if(receiver != null){
                    receiver.onTokenError(MqttException.REASON_CODE_FAILED_AUTHENTICATION,e.getMessage());
                }
            }

            notifyStatus(IMQTTMsgReceiver.MQTT_STATE.STATE_ERROR);
        }
    }

    private void notifyStatus(IMQTTMsgReceiver.MQTT_STATE status) {
        // Only exact repeats are dropped. A retry loop that keeps failing alternates CONNECTING
        // and ERROR, so both are reported on every attempt.
        if(status == this.status){
            return;
        }

        this.status = status;
        Logger.d("notifyStatus status："+status);
        if(receiver!=null){
            receiver.onStateChange(status);
        }else{
            Logger.d("notifyStatus status receiver is null");
        }
    }

    /**
     * @param uri
     * @param id 用户uin
     * @param pwd 密码
     * @return
     */
    private MqttConnectOptions getMqttConnectOptions(String uri,String id,String pwd){
        MqttConnectOptions connOpts = new MqttConnectOptions();
        // Example: id "42" gives the user name "user-42", which connMQTT compares to detect a
        // change of user.
        String userName = "user-" + id;
        connOpts.setUserName(userName);
        connOpts.setPassword(pwd.toCharArray());
        // 连接会话
        connOpts.setCleanSession(true);
        // 心跳包间隔时间
        connOpts.setKeepAliveInterval(20);
        // 连接超时时长
        connOpts.setConnectionTimeout(10);
        // 设置协议版本
        connOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // The library's own reconnect is off. startReconnectTask and the connectionLost callback
        // do the retrying instead.
        connOpts.setAutomaticReconnect(false);

        // ssl连接时设置SocketFactory(不是ssl不设置)
        if (uri.toLowerCase().startsWith("ssl")) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                //使用系统默认的证书校验
                context.init(null, null, null);
                connOpts.setSocketFactory(context.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return connOpts;
    }

    public boolean isConnected(){
        return isConnected;
    }

    /** 设置订阅Topic时的Qos
     * @param topicQos
     */
    public void setTopicQos(int topicQos) {
        this.topicQos = topicQos;
    }

    /** 重新连接时订阅所有已订阅的topic, 按topicQos订阅
     *
     */
    private void subscribeAll(){
        // Works on a snapshot array. Re-adding each topic to the set in subscribeFilter creates no
        // duplicates.
        String[] topicArr = topics.toArray(new String[]{});
        Logger.d("subscribe topic count:"+topicArr.length);
        for(String topic:topicArr){
            subscribeFilter(topic, topicQos);
        }
    }

    /**
     * 订阅topic
     */
    public void subscribeFilter(String topic, int qos) {
        // The topic is recorded before the connection check, so a subscription made while offline
        // is replayed by subscribeAll on the next connect.
        topics.add(topic);
        if (isConnected && mqttClient != null) {
            Log.d(TAG, "subscribeFilter topic = " + topic);
            try {
                mqttClient.subscribe(topic, qos);
                Logger.d(TAG, "subscribe topic:" + topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /** 向mqtt服务器发起所有topic的退订请求,并清空要订阅的topic
     *
     */
    public void unsubscribeAll(){
        // unsubscribeFilter skips the server call and keeps the entry while offline, so the clear
        // that follows is what empties the set in every case.
        String[] topicArr = topics.toArray(new String[]{});
        for(String topic:topicArr){
            unsubscribeFilter(topic);
        }
        topics.clear();
    }
    /** 退订某个topic
     * @param topic
     */
    public void unsubscribeFilter(String topic) {
        if (topic == null){
            return;
        }
        // While offline the method returns and leaves the topic in the set, so subscribeAll
        // subscribes it again on the next connect.
        if (!isConnected || mqttClient == null) {
            return;
        }
        try {
            mqttClient.unsubscribe(topic);
            // The entry is removed only after the broker call succeeds. A MqttException leaves the
            // topic recorded.
            Iterator<String> items = topics.iterator();
            while (items.hasNext()) {
                String item = items.next();
                if (item.equals(topic)) {
                    items.remove();
                }
            }
            Logger.d(TAG, "unsubscribe topic:" + topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启重连mqtt的线程，已开启则不重复开启
     */
    private synchronized void startReconnectTask() {

        // synchronized together with closeReconnectTask, so at most one retry task exists at any
        // time.
        if(reconnectPool != null){
            return;
        }

        long delay = 0;
        long time = System.currentTimeMillis();
        // Example: the previous start was at t=4500 ms and this one is at t=5000 ms, so the first
        // retry waits 1000 ms. Otherwise it runs at once, and after that every 5000 ms.
        if(time - lastReconnectTime < 1000){
            delay = 1000;
        }
        lastReconnectTime = time;

        // A fresh pool is made for each start, because closeReconnectTask shuts the old one down
        // and sets the field back to null.
        reconnectPool = Executors.newScheduledThreadPool(1);
        reconnectPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Logger.d("try reconnect mqtt thread:"+Thread.currentThread().getName());
                try {
                    tryConnMQTT();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, delay, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * 关闭重连mqtt的线程
     */
    public synchronized void closeReconnectTask() {
        if (reconnectPool != null) {
            // shutdownNow also interrupts an attempt that is running at that moment.
            reconnectPool.shutdownNow();
            reconnectPool = null;
        }
    }

    /** 断开MQTT连接，并关闭重连任务
     */
    public void closeMQTT() {
        Logger.d("closeMQTT");
        try {
            // Topics are cleared and retries stopped before the disconnect, so the retry task
            // cannot reconnect and resubscribe during teardown.
            notifyStatus(IMQTTMsgReceiver.MQTT_STATE.STATE_CLOSING);

            topics.clear();
            closeReconnectTask();
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
                mqttClient = null;
                // With connOpts null, tryConnMQTT does nothing until connMQTT runs again.
                connOpts = null;
            }
            isConnected = false;
            notifyStatus(IMQTTMsgReceiver.MQTT_STATE.STATE_CLOSED);
        } catch (MqttException e) {
            notifyStatus(IMQTTMsgReceiver.MQTT_STATE.STATE_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * A receiver set later misses any states reported earlier. notifyStatus only logs while the
     * receiver is null.
     */
    public void setMessageReceiver(IMQTTMsgReceiver receiver){
        Logger.d("notifyStatus status setMessageReceiver");
        this.receiver = receiver;

    }

}
