/*
 * Maps a runtime permission name to two Chinese display strings for permission dialogs. It covers
 * the camera, fine location, phone state, external storage writes and audio recording.
 */
package com.elvevan.router.util;

import android.Manifest;

public class PermissionMatcher {
    /**
     *  返回权限的名称及用途说明
     */
    public static String[] matchExplainString(String permission) {
        // Index 0 gets a short permission name and index 1 the uses it serves. Any other
        // permission leaves both entries null, and a null permission throws NullPointerException
        // from the String switch.
        String[] permissionStrings = new String[2];
        switch (permission) {
            // Case labels are Manifest constants, so the match is on the full permission string,
            // such as android.permission.CAMERA.
            case Manifest.permission.CAMERA:
                permissionStrings[0] = "相机";
                permissionStrings[1] = "1.用于扫描二维码进行设备的绑定；\n2.App问题反馈拍照上传图片；";
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                permissionStrings[0] = "位置信息";
                permissionStrings[1] = "1.用于获取当前连接的WIFI名称；\n2.用于添加设备时统计设备的位置信息；";
                break;
            case Manifest.permission.READ_PHONE_STATE:
                permissionStrings[0] = "电话";
                permissionStrings[1] = "用于识别设备,以便实现本机号码快捷登录的功能。";
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                permissionStrings[0] = "存储";
                permissionStrings[1] = "1.App问题反馈时上传图片；\n2.保存图片到相册；";
                break;
            case Manifest.permission.RECORD_AUDIO:
                permissionStrings[0] = "麦克风";
                permissionStrings[1] = "1.IPC设备语音对讲；\n2.实时录音(语音质检)。";
                break;
        }
        return permissionStrings;
    }

    /**
     *  关于跳转到“设置”权限
     */
    public static String[] matchToSettingsString(String permission) {
        // Same array shape, for the dialog shown when the user has to turn a permission on in
        // system settings. Index 0 is a request title, and index 1 says where in Settings to
        // enable it and what it unlocks. Permissions that don't match give two nulls.
        String[] permissionStrings = new String[2];
        switch (permission) {
            case Manifest.permission.CAMERA:
                permissionStrings[0] = "相机权限申请";
                permissionStrings[1] = "您可以在“设置-应用-泛全云店-权限管理”中启用相机权限，开启后可以使用拍照、扫一扫功能";
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                permissionStrings[0] = "位置信息权限申请";
                permissionStrings[1] = "您可以在“设置-应用-泛全云店-权限管理”中启用地理位置权限，开启后可以自动配置设备WiFi名称功能";
                break;
            case Manifest.permission.READ_PHONE_STATE:
                permissionStrings[0] = "电话权限申请";
                permissionStrings[1] = "您可以在“设置-应用-泛全云店-权限管理”中启用电话权限，开启后可以使用一键登录，消息推送功能";
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                permissionStrings[0] = "存储权限申请";
                permissionStrings[1] = "您可以在“设置-应用-泛全云店-权限管理”中启用存储权限，开启后可以使用设置头像识别人脸、保存选取录像或图片、APP升级功能";
                break;
            case Manifest.permission.RECORD_AUDIO:
                permissionStrings[0] = "麦克风权限申请";
                permissionStrings[1] = "您可以在“设置-应用-泛全云店-权限管理”中启用麦克风权限，开启后可以使用语音对讲功能";
                break;
        }
        return permissionStrings;
    }
}
