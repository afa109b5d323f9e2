/*
 * Holds the action string and extra key for a broadcast that a permission was opened.
 */
package com.valnera.permission;

public class PermissionCallback {
    public static final String ACTION_PERMISSION_OPEN = "com.valnera.permission.action" +
            ".PERMISSION_OPEN";

    public static final String EXTRA_PERMISSION = "com.valnera.permission.extra.PERMISSION";
}
