/*
 * Stand-in for the SoulPermission library, which no registry serves: only what the app calls.
 * See README.md, "Stand-ins".
 */
package com.qw.soul.permission.callbcak;

import com.qw.soul.permission.bean.Permission;

public interface CheckRequestPermissionListener {
    void onPermissionOk(Permission permission);

    void onPermissionDenied(Permission permission);
}
