package com.garnelin.permission;

/**
 * 权限请求界面资源常量
 *
 */
public final class R {
    public static final class layout {
        public static final int layout_permission_rationale = 0x7f0b0056;
    }

    public static final class style {
        public static final int PermissionTransparent = 0x7f0e00a7;
    }
}
