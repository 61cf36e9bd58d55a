/*
 * Callback with a single no-argument method, called when an activity or fragment is destroyed.
 */
package com.elvevan.router.listener;

/**
 * activity或者fragment的生命周期销毁回调接口
 */
public interface LifeCycleDestroyListener {
    void onDestroy();
}
