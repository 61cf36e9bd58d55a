/*
 * Finds routers on the local network over UDP as a React Native module named SNSearchLocalRouter.
 * initUdpManager binds one socket on local port 7321 and starts a receive loop on a five-thread
 * pool. sendBroadcastData queues a send of a UTF-8 string from that same socket to the group
 * address on port 9588. Each datagram received is sent to JS as a "ReceivedUdpData" event. dealloc
 * stops the loop, closes the socket and shuts down the pool. initUdpManager must run before
 * sending; otherwise each send finds no socket and only logs the error.
 */
package com.elvevan.router.common;

import android.util.Log;

import com.elvevan.router.util.WifiMgr;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalDeviceSearchModule extends ReactContextBaseJavaModule {
    private static final String TAG = LocalDeviceSearchModule.class.getSimpleName();

    private ReactApplicationContext mContext;

    private static LocalDeviceSearchModule mInstance = null;

    private static final String UDP_BROADCAST_IP = System.getProperty("router.udp.ip", "239.1.1.100");
    private static final String EVENT_UDPDATA = "ReceivedUdpData";
    private DatagramSocket mUDPSocket = null;
    private ExecutorService mExecutor = null;
    /**
     * Volatile because the receive loop runs on a pool thread while startServer and stopServer run
     * on the caller's thread.
     */
    private volatile boolean mServerRunning = false;


    /**
     * Private, so getInstance is the only way to create the module; it keeps a single instance.
     */
    private LocalDeviceSearchModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    public static NativeModule getInstance(ReactApplicationContext context) {
        if(null == mInstance) {
            mInstance = new LocalDeviceSearchModule(context);
        }
        return mInstance;
    }

    @Override
    public String getName() {
        return "SNSearchLocalRouter";
    }

    @ReactMethod
    public void initUdpManager() {
        Log.i(TAG, "initUdpManager: mExecutor="+mExecutor+" mUDPSocket="+mUDPSocket);
        if(mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(5);
        }

        try {
            if(mUDPSocket == null) {
                mUDPSocket = new DatagramSocket(7321);
                Log.i(TAG, "mUDPSocket = " + mUDPSocket);
                mUDPSocket.setBroadcast(true);

                startServer();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void sendBroadcastData(String data) {
        Log.d(TAG, "发送数据:" + data);

        if(mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(5);
        }
        // Each send is a separate pool task, so several sends can run at the same time on the
        // shared socket.
        mExecutor.execute(new SendRunnable(UDP_BROADCAST_IP,9588,data));
    }

    /**
     * stopServer only clears the flag. Closing the socket makes a blocked receive throw, so the
     * loop wakes, sees the flag is false and ends. Sends still queued after this find a null
     * socket.
     */
    public void dealloc() {
        Log.i(TAG, "dealloc");
        stopServer();

        if(mUDPSocket != null) {
            mUDPSocket.disconnect();
            mUDPSocket.close();
            mUDPSocket = null;
        }

        if(mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
        Log.i(TAG, "dealloc end");
    }

    class SendRunnable implements Runnable {

        private String mIp = null;
        private Integer mPort = null;
        private String mData = null;
        private DatagramPacket mPacket = null;

        SendRunnable(String ip, Integer port, String data) {
            mIp = ip;
            mPort = port;
            mData = data;
        }

        @Override
        public void run() {
            try {
                if(mData!=null){
                    WifiMgr wifiMgr = WifiMgr.getInstance(mContext);
                    Log.v(TAG,"cur ssid = " + wifiMgr.getCurSSid() + " send start data ="+ mData+ " mUDPSocket:" + mUDPSocket + " mServerRunning:" + mServerRunning);
                    // UTF-8 bytes are sent, which matches the decoding on the receive side.
                    byte[] data = mData.getBytes(Charset.forName("UTF-8"));
                    InetAddress ip = InetAddress.getByName(mIp);
                    mPacket = new DatagramPacket(data, data.length, ip, mPort);
                    // The socket is null before initUdpManager and after dealloc; the packet is
                    // then dropped with only a log line.
                    if(mUDPSocket != null) {
                        mUDPSocket.send(mPacket);
                    }else {
                        Log.e(TAG, "run: socket == null ");
                    }
                    Log.v(TAG,"cur ssid = " + wifiMgr.getCurSSid() + " send end data ="+ mData);
                }
            } catch (UnknownHostException e) {
                Log.e(TAG, "run: send udp data fail UnknownHostException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "run: send udp data fail IOException");
                e.printStackTrace();
            }
        }
    }

    class ServerRunnable implements Runnable {

        DatagramPacket packet = null;
        byte[] data = null;

        @Override
        public void run() {
            while(mServerRunning) {
                try {
                    if(mUDPSocket!=null){
                        // A new 1024-byte buffer is made for each read. A longer datagram is
                        // truncated to 1024 bytes.
                        data = new byte[1024];
                        packet = new DatagramPacket(data, data.length);
                        mUDPSocket.receive(packet);
                        // The whole buffer is decoded, not just the packet length. trim removes
                        // the trailing zero bytes: a 20-byte message leaves 1004 NULs that trim
                        // strips.
                        String receive_data = new String(packet.getData(), Charset.forName("UTF-8")).trim();
                        String ip = packet.getAddress().getHostAddress();
                        int port = packet.getPort();

                        Log.d(TAG, "ServerRunnable: data="+receive_data+" ip="+ip+" port="+port);
                        WritableMap pkg = Arguments.createMap();
                        pkg.putString("name", "receive data");
                        pkg.putString("data", receive_data);

                        // Events are emitted only while a JS instance is active; otherwise the
                        // datagram is dropped.
                        if (mContext != null && mContext.hasActiveCatalystInstance()) {
                            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_UDPDATA, pkg);
                        }

                    }
                    // The 10 ms pause also keeps the loop from spinning hard when the socket is
                    // null.
                    Thread.sleep(10);
                } catch (IOException|InterruptedException e) {
                    Log.e(TAG, "ServerRunnable Exception:" + e.getCause());
                    e.printStackTrace();
                }
            }
        }
    }

    private void startServer() {
        Log.i(TAG, "startServer: mServerRunning="+mServerRunning);
        // The flag check keeps more than one receive loop from starting.
        if(mServerRunning == false) {
            mServerRunning = true;
            mExecutor.execute(new ServerRunnable());
        }
    }

    private void stopServer() {
        Log.i(TAG, "stopServer: mServerRunning="+mServerRunning);
        mServerRunning = false;
    }
}
