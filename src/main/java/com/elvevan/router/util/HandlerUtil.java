/*
 * Lazily created singleton that posts Runnables to the main thread, either at once or after a
 * delay in milliseconds.
 */
package com.elvevan.router.util;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {

    private static final String TAG = "HandlerUtil";

    private static volatile HandlerUtil mInstance;
    private static Handler mHandler;

    private HandlerUtil() {
        // The static handler is set only here, so delay and run must go through getInstance.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static HandlerUtil getInstance() {
        if(mInstance == null) {
            synchronized (HandlerUtil.class) {
                if(mInstance == null) {
                    mInstance = new HandlerUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * 延时场景
     */
    public void delay(Runnable r, long delay) {
        mHandler.postDelayed(r, delay);
    }

    /**
     * 投递到主线程执行
     */
    public void run(Runnable r) {
        mHandler.post(r);
    }
}
