/*
 * Contract for an MQTT session facade: pick a broker with setHost, connect as a numeric user,
 * manage subscriptions one at a time or as named groups, publish messages, query the connection
 * flag, and register one receiver for callbacks.
 */
package com.elvevan.router.mqtt;

import java.util.List;

public interface IMQTTController {

    /** 连接mqtt服务器
     * @param uin
     * @param pwd 密码
     */
    public void connect(int uin, String pwd);

    public void disConnect();

    public void setHost(String host);

    public void subscribeTopic(String topic, int qos);

    public void unsubscribeTopic(String topic);

    public void subscribeTopics( String topicGroupName,  List<String> topics);

    public boolean sendMessage(String topic, String msg, int qos);

    public boolean isConnected();

    public void setMessageReceiver(IMQTTMsgReceiver messageReceiver);
}
