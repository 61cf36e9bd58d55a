/*
 * Static logger that writes to logcat under one tag and adds a prefix and the caller's file and
 * line to each message. printLog switches all output off. Network and MQTT messages also need
 * their own flags, and MQTT is off by default. json and trackInfo build their text and pass it
 * through d.
 */
package com.elvevan.router.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class Logger {

    public static LogLevel logLevel = LogLevel.level_debug;
    public static String TAG = "NativeLog";
    private static boolean printNetLog = true;
    private static boolean printMqttLog = false;
    private static boolean printLog = true;
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * File names whose frames getPosition skips when it looks for the caller; Logger.java is added
     * here, so the logger's own frames are not reported.
     */
    private static Set<String> filterPosition = new HashSet<>();
    static {
        filterPosition.add("Logger.java");
    }

    public static boolean isPrintNetLog() {
        return printNetLog;
    }

    public static void setPrintNetLog(boolean printNetLog) {
        Logger.printNetLog = printNetLog;
    }

    public static boolean isPrintLog() {
        return printLog;
    }

    public static void setPrintLog(boolean printLog) {
        Logger.printLog = printLog;
    }

    public static boolean isPrintMqttLog() {
        return printMqttLog;
    }

    public static void setPrintMqttLog(boolean printMqttLog) {
        Logger.printMqttLog = printMqttLog;
    }

    public static void netLog(String msg) {
        if (printNetLog) println(LogLevel.level_debug, " NET ", msg);
    }

    public static void d(String msg) {
        println(LogLevel.level_debug, null , msg);
    }

    public static void mqttLog(String prefix , String msg) {
        if (printMqttLog) println(LogLevel.level_debug, prefix , msg);
    }

    public static void d(String prefix , String msg) {
        println(LogLevel.level_debug, prefix , msg);
    }

    public static void e(String msg) {
        println(LogLevel.level_error,null, msg);
    }

    public static void e(String prefix , String msg) {
        println(LogLevel.level_error, prefix, msg);
    }

    public static void println(LogLevel level , String prefix , String msg) {
        if (!printLog) {
            return;
        }
        if (level == null) level = LogLevel.level_debug;

        // Without a prefix, the level's getCnName text is used. With prefix "X" and msg "ok", the
        // line reads like "X | ok (Foo.java:42)".
        String formatLog = String.format("%s | %s %s",
                prefix == null ? level.getCnName() : prefix,
                msg, getPosition());
        try {
            // Assert and error both go to Log.e, warn goes to Log.w, and every other level goes to
            // Log.d; a null level has already become debug.
            switch (level) {
                case level_assert:
                case level_error:
                    Log.e(TAG, formatLog);
                    break;
                case level_warn:
                    Log.w(TAG, formatLog);
                    break;
                default:
                    Log.d(TAG, formatLog);
            }
        } catch (Exception ex) {
            // If the Log call throws, the line goes to standard output with the tag prepended and
            // no separator.
            System.out.println(TAG + formatLog);
        }
    }

    // 格式输出bean类型，仅调试用
    public static void json(String prefix , Object obj) {
        d(prefix + " " + JSON.toJSONString(obj));
    }

    // 格式输出bean类型，仅调试用
    public static void json(Object obj) {
        d(JSON.toJSONString(obj));
    }

    // 打印线程跟踪栈
    public static void trackInfo() {
        if (printLog) {
            // Every frame is logged as its own debug line, including the frames of getStackTrace
            // and trackInfo itself.
            StackTraceElement[] callerStackTrace = Thread.currentThread().getStackTrace();
            d("tracks:-----------start---------------");
            for (StackTraceElement e : callerStackTrace) {
                String actionName = e.getClassName() + ":" + e.getMethodName();
                d(actionName + "(" + e.getFileName() + ":" + e.getLineNumber() + ")");
            }
            d("tracks:-----------end---------------");
        }
    }

    /**
     * A wrapper class can register its file name, so the reported position is the wrapper's caller
     * rather than the wrapper.
     */
    public static void addPositionFilter(String filename) {
        filterPosition.add(filename);
    }

    /**
     * 获取调用位置
     */
    private static String getPosition() {
        if (printLog) {
            // 定位调用位置，跳过过滤列表中的包装文件，找到最外层的调用
            try {
                StringBuilder buff = new StringBuilder();
                int limit = Thread.currentThread().getStackTrace().length;
                // Starts five frames into the stack and walks outward while the frame's file is in
                // filterPosition. A call through Logger.java or a registered wrapper therefore
                // reports the first frame outside them.
                int step = 5;
                StackTraceElement stack = Thread.currentThread().getStackTrace()[step];
                while ((step < limit)
                        && (filterPosition.contains(stack.getFileName()))) {
                    stack = Thread.currentThread().getStackTrace()[step];
                    step++;
                }

                // Thread类无作用
                if ("Thread.java".equals(stack.getFileName())) {
                    stack = Thread.currentThread().getStackTrace()[4];
                }

                return buff
                        .append("(").append(stack.getFileName())
                        .append(":").append(stack.getLineNumber())
                        .append(")").toString();
            } catch (Exception e) {
                // Any failure, such as an index past the end of the stack, gives an empty
                // position.
                return "";
            }
        }
        return null;
    }
}
