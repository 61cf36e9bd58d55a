package com.elvevan.router.mqtt;

/**
 * These callbacks can run on the Paho callback thread or the reconnect thread, not necessarily the
 * UI thread.
 */
public interface IMQTTMsgReceiver {

    /**
     * mqtt连接状态改变时回调
     *
     * @param mqtt_state    状态常量
     */
    public void onStateChange(MQTT_STATE mqtt_state);
    /**
     * mqtt调用connect方法,token异常
     *
     * @param mqtt_state    状态常量
     * @param stateDesc     错误描述
     */
    public void onTokenError(int mqtt_state, String stateDesc);
    /**
     * mqtt接收到消息时回调
     *
     * @param topic         消息主题
     * @param msg           消息体
     */
    public void onReceive(String topic, String msg);

    /**
     * Each state carries a numeric code, 0 to 5 in declaration order, and an uppercase label.
     */
    public enum MQTT_STATE{
        STATE_STARTING(0,"STARTING"),           // 连接管理器开启工作线程
        STATE_CONNECTING(1,"CONNECTING"),       // 调用connect方法
        STATE_ERROR(2,"ERROR"),                 // connect抛出异常
        STATE_CONNECTED(3,"CONNECTED"),         // 已连接上
        STATE_CLOSING(4,"CLOSING"),             // 调用disconnect方法
        STATE_CLOSED(5,"CLOSED");               // 连接已断开
        int state;
        String stateDescribe;

        private MQTT_STATE(int state, String stateDescribe){
            this.state = state;
            this.stateDescribe = stateDescribe;
        }

        public int getState() {
            return state;
        }
        public String getStateDescribe() {
            return stateDescribe;
        }
    }
}
