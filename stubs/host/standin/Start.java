// The start: launches the app in Robolectric (MainApplication, then MainActivity) beside the server
// and router stand-ins, then plays the JS side with the calls in the file named by -Dcalls, one JSON
// array a line: ["Module","method",arg...]. It prints each promise's result and each event.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elvevan.router.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        int httpPort = Integer.getInteger("stub.http.port", 18080);
        int mqttPort = Integer.getInteger("stub.mqtt.port", 11883);
        try (AppServer server = new AppServer(httpPort, mqttPort); Router router = new Router(9588, "Router-1001", "SN0001")) {
            System.out.println("server " + server.url() + ", mqtt tcp://127.0.0.1:" + mqttPort + ", router udp 127.0.0.1:9588");
            Robolectric.buildActivity(MainActivity.class).setup();
            JsSide js = new JsSide(System.out::println);
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                JSONArray call = JSON.parseArray(line);
                System.out.println("> " + line);
                Object[] args = call.subList(2, call.size()).toArray();
                System.out.println(call.getString(0) + "." + call.getString(1) + " -> "
                        + js.call(call.getString(0), call.getString(1), args).await(15000));
            }
            js.waitFor(() -> false, 2000);
        }
    }
}
