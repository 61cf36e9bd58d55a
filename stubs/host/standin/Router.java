// Plain stand-in for a router on the LAN: answers each UDP datagram on its port (9588, the one the
// app sends to) with its own description as JSON, to the sender's address and port.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class Router implements AutoCloseable {
    private final DatagramSocket socket;

    public Router(int port, String name, String sn) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        JSONObject description = new JSONObject(true);
        description.put("name", name);
        description.put("sn", sn);
        description.put("ip", "127.0.0.1");
        byte[] answer = description.toJSONString().getBytes(StandardCharsets.UTF_8);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                } catch (SocketException closed) {
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "router-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        socket.close();
    }
}
