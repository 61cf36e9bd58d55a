/*
 * Contract for JS-callable checks and requests for named permissions, each answered through a
 * Promise.
 */
package com.elvevan.router.common;

import com.facebook.react.bridge.Promise;

public interface PermissionManager {
  final String moduleName = "PermissionManager";
  public void checkPermission(String permissionName, Promise promise);

  public void requestPermission(String permissionName, boolean toSettingDialog, Promise promise);
}
