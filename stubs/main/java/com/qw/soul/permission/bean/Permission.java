/*
 * Stand-in for the SoulPermission library, which no registry serves: only what the app calls.
 * See README.md, "Stand-ins".
 */
package com.qw.soul.permission.bean;

import android.Manifest;

public class Permission {

    public final String permissionName;
    private final boolean shouldRationale;

    public Permission(String permissionName, boolean shouldRationale) {
        this.permissionName = permissionName;
        this.shouldRationale = shouldRationale;
    }

    /** Denied, but the platform may still ask again (not "don't ask again"). */
    public boolean shouldRationale() {
        return shouldRationale;
    }

    public String getPermissionNameDesc() {
        switch (permissionName) {
            case Manifest.permission.RECORD_AUDIO:
                return "录音";
            case Manifest.permission.READ_PHONE_STATE:
                return "读取手机状态";
            default:
                return permissionName;
        }
    }
}
