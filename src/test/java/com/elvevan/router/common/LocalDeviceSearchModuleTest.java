/*
 * Starts a local Router that answers on UDP port 9588, sends a search broadcast through
 * SNSearchLocalRouter, and checks that the router's serial reaches JS inside a ReceivedUdpData
 * event.
 */
package com.elvevan.router.common;

import com.alibaba.fastjson.JSON;
import com.elvevan.router.AppTestBase;

import org.junit.Test;

import standin.Router;

import static org.junit.Assert.assertEquals;

public class LocalDeviceSearchModuleTest extends AppTestBase {

    @Test
    public void eachRouterAnswerReachesJsAsReceivedUdpData() throws Exception {
        try (Router router = new Router(9588, "Router-A", "SN-A")) {
            js.call("SNSearchLocalRouter", "initUdpManager");
            js.call("SNSearchLocalRouter", "sendBroadcastData", "{\"cmd\":\"search\"}");
            // The event's data field is itself JSON text, so it is parsed a second time.
            String data = JSON.parseObject(js.event("ReceivedUdpData", 5000)).getString("data");
            assertEquals("SN-A", JSON.parseObject(data).getString("sn"));
        }
    }
}
