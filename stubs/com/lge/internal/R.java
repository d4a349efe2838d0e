// Stand-in for the vendor platform's internal resources (com.lge.internal.R) that NoticeUIActivity
// and PermissionHelper use. A device holds them in its framework; here they are the app's own
// resources (src/main/res/layout/noticeui_*.xml, values/noticeui.xml). Views of these layouts carry
// the ids that the app's own R names too, so they answer both.
package com.lge.internal;

public final class R {
    public static final class array {
        /** Packages whose permissions are granted at install time with a disclosure screen. */
        public static final int packages_with_installtime_permissions_grant =
                com.lge.lgaccount.R.array.noticeui_packages_with_installtime_permissions_grant;
    }

    public static final class id {
        public static final int activity_no_permission_appicon = com.lge.lgaccount.R.id.activity_no_permission_appicon;
        public static final int activity_no_permission_button = com.lge.lgaccount.R.id.activity_no_permission_button;
        public static final int activity_no_permission_divider = com.lge.lgaccount.R.id.activity_no_permission_divider;
        public static final int activity_no_permission_message = com.lge.lgaccount.R.id.activity_no_permission_message;
        public static final int activity_no_permission_sub_message = com.lge.lgaccount.R.id.activity_no_permission_sub_message;
        public static final int permissions_listview = com.lge.lgaccount.R.id.permissions_listview;
    }

    public static final class layout {
        public static final int activity_no_permission = com.lge.lgaccount.R.layout.noticeui_no_permission;
        public static final int disclosure_activity = com.lge.lgaccount.R.layout.noticeui_disclosure;
        public static final int permissions_item = com.lge.lgaccount.R.layout.noticeui_permissions_item;
    }

    public static final class string {
        public static final int allow_app_to = com.lge.lgaccount.R.string.allow_app_to;
        public static final int bullet = com.lge.lgaccount.R.string.noticeui_bullet;
        public static final int cancel = com.lge.lgaccount.R.string.noticeui_cancel;
        public static final int cannot = com.lge.lgaccount.R.string.noticeui_cannot;
        public static final int disclosure_go_to_settings = com.lge.lgaccount.R.string.disclosure_go_to_settings;
        public static final int instructions_to_go_permission = com.lge.lgaccount.R.string.instructions_to_go_permission;
        public static final int settings = com.lge.lgaccount.R.string.noticeui_settings;
    }

    public static final class style {
        public static final int Theme_RuntimePermissionsActivity = com.lge.lgaccount.R.style.Theme_NoticeUI_RuntimePermissions;
    }
}
