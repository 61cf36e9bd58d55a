/*
 * Singleton facade over MQTTManager for the app's MQTT use. setHost stores the broker URI that
 * connect passes on, so it must be called first, because connMQTT returns at once on a null URI.
 * connect opens a session under the given uin and then subscribes that user's own topic, which is
 * tracked in topicUin. subscribeTopics keeps named groups of topics in topicListMap and compares
 * each new list with the group's previous one, so callers pass the full wanted list every time.
 */
package com.elvevan.router.mqtt;

import com.elvevan.router.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MQTTController implements IMQTTController {
    private static MQTTController instance = new MQTTController();
    MQTTManager mqttManager = MQTTManager.getInstance();
    /**
     * Maps a group name to the list last passed for it. It is emptied on connect and disconnect,
     * so the next call for a group subscribes all of its topics again.
     */
    Map<String, List<String>> topicListMap = new HashMap<>();

    private String uri;
    /**
     * Topic of the current per-user subscription. Null means none is held.
     */
    String topicUin = null;

    public  static  MQTTController getInstance(){
        return instance;
    }
    @Override
    public void connect(int uin, String pwd) {
        Logger.d(String.format("connect uin=%s,token=%s", uin, "***"));
        mqttManager.connMQTT(uri, "" + uin, pwd);
        // Resetting topicUin forces subscribeUinTopic to subscribe again, even for the same uin.
        // Another user's topics went with the session that connMQTT closed.
        clearTopics();
        subscribeUinTopic(uin);
    }

    private void clearTopics(){
        Logger.d("clearTopics");

        topicUin = null;
        topicListMap.clear();
    }

    @Override
    public void disConnect() {
        Logger.d("disConnect");

        clearTopics();
        mqttManager.closeMQTT();
    }

    @Override
    public void setHost(String host) {
        Logger.d(String.format("setHost uri=%s", host));
        uri = host;
    }

    @Override
    public void subscribeTopic(String topic, int qos) {
        Logger.d(String.format("subscribeTopic topic=%s", topic));
        // The manager records the topic even while offline and subscribes it again after each
        // connect.
        mqttManager.subscribeFilter(topic, qos);
    }

    @Override
    public void unsubscribeTopic(String topic) {
        Logger.d(String.format("unsubscribeTopic topic=%s", topic));
        mqttManager.unsubscribeFilter(topic);
    }

    @Override
    public void subscribeTopics(String topicGroupName, List<String> topics){
        Logger.json("topicGroupName:",topicGroupName);
        Logger.json("订阅topics:",topics);

        // Example: the group held [a, b] and the new list is [b, c]. c is subscribed at QoS 1, b
        // is only logged, a is unsubscribed, and [b, c] is stored. A topic that appears twice in
        // the new list and was not held before is subscribed once per occurrence.
        List<String> oldTopics = topicListMap.get(topicGroupName);
        if(oldTopics == null){
            oldTopics = new ArrayList<>();
        }
        List<String> resTopics = new ArrayList<>();
        for(String topic:topics){
            resTopics.add(topic);
            // 没订阅过则需要订阅
            if(!oldTopics.contains(topic)){
                subscribeTopic(topic, 1);
            }else{
                Logger.d("已订阅的topic："+topic);
            }
        }

        for(String topic:oldTopics){
            // 不订阅的topic将被退订
            if(!resTopics.contains(topic)){
                unsubscribeTopic(topic);
            }
        }

        topicListMap.put(topicGroupName,resTopics);
    }

    private void subscribeUinTopic(int uin) {
        Logger.d(String.format("subscribeUinTopic uin=%s", uin));

        String topic = String.format("/app/project/router/user/%s", uin);
        // The uin topic is unchanged and already subscribed, so nothing needs to be done.
        if(topic.equals(topicUin)){
            return;
        }

        // A null topicUin, as after clearTopics, is ignored by MQTTManager.unsubscribeFilter, so
        // the first subscription removes nothing.
        unsubscribeTopic(topicUin);
        subscribeTopic(topic, 1);
        topicUin = topic;
    }

    @Override
    public boolean sendMessage(String topic, String msg, int qos) {
        return mqttManager.sendMessage(topic, msg, qos);
    }

    @Override
    public boolean isConnected() {
        // Reads the manager's field directly. The client's connection callbacks set it on their
        // own thread.
        return mqttManager.isConnected;
    }

    @Override
    public void setMessageReceiver(IMQTTMsgReceiver messageReceiver) {
        mqttManager.setMessageReceiver(messageReceiver);
    }
}
