package com.elvevan.router.listener;

/**
 * 权限请求结果回调接口
 */
public interface RequestPermissionListener {

    /**
     * 某个权限请求结果回调
     *
     * @param requestCode  请求码
     * @param permissions  权限名称数组
     * @param grantResults 权限结果数组
     */
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
