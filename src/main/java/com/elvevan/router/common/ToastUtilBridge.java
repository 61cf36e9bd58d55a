/*
 * Exposes a "ToastUtil" module to JS that always shows the toast on the main thread: directly when
 * already on it, otherwise posted through a main-looper handler.
 */
package com.elvevan.router.common;

import android.os.Handler;
import android.os.Looper;

import com.elvevan.router.util.ToastUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 统一常用方法在Android端与js的桥接实现类
 */
public class ToastUtilBridge extends ReactContextBaseJavaModule {

    public ToastUtilBridge(ReactApplicationContext context) {
        super(context);
    }

    /**
     * js端引用的模块名
     */
    @Override
    public String getName() {
        return "ToastUtil";
    }

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 一个可以被js直接调用的方法，两个参数介绍：
     * 第一个参数是弹窗显示的文本内容
     * 第二个参数为显示时长，当前未使用
     *  @ReactMethod注解不能少
     */
    @ReactMethod
    public void toast(final String msg, final int duration) {

        if(isOnMainThread()){
            ToastUtil.show(getReactApplicationContext(),msg);
        }else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(getReactApplicationContext(), msg);
                }
            });
        }
    }

    public static boolean isOnMainThread() {
        // True only when the calling thread's looper is the main looper. A background thread with
        // no looper gets null and so false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

}
