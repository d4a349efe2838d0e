/*
 * Gathers Android resource identifiers for the notice UI into int constants grouped by resource
 * kind: view ids, strings and layouts. Some constants are literal values fixed at compile time,
 * and the rest are copied from the matching R fields. Other code can name each resource through
 * the AppResources nested class instead of reaching into R directly. None of the classes hold
 * state or methods beyond these constants.
 */
package com.lge.support.noticeui;

public final class AppResources {
    /**
     * View ids used with the notice UI layouts. The first nine constants are literal ints and do
     * not follow R, so they keep their written values even if R is regenerated with different
     * numbers.
     */
    public static final class IdResources {
        public final static int icon_only 	= 0x7f0a000d;
        public final static int standard 	= 0x7f0a000e;
        public final static int wide 		= 0x7f0a000f;
        public final static int none 		= 0x7f0a000c;
        public final static int adjust_width 	= 0x7f0a000b;
        public final static int adjust_height 	= 0x7f0a000a;
        public final static int auto 		= 0x7f0a0010;
        public final static int dark 		= 0x7f0a0011;
        public final static int light 		= 0x7f0a0012;
        /**
         * From here on each id mirrors the same-named R.id field, so these values always equal
         * whatever R holds when this class is compiled.
         */
        public final static int notices_item = R.id.notices_item;
        public final static int list_subtitle_divider_up = R.id.list_subtitle_divider_up;
        public final static int list_subtitle = R.id.list_subtitle;
        public final static int list_subtitle_divider_down = R.id.list_subtitle_divider_down;
        public final static int imageview = R.id.imageview;
        public final static int textview = R.id.textview;
        public final static int item_message = R.id.item_message;
        public final static int messageview = R.id.messageview;
        public final static int noticeui_list_divider = R.id.noticeui_list_divider;
        public final static int permissions_listview = R.id.permissions_listview;
        public final static int button_settings = R.id.button_settings;
        public final static int button_accept = R.id.button_accept;
        public final static int notices_list = R.id.notices_list;
        public final static int linearLayout_button = R.id.linearLayout_button;
    }

    /**
     * String resource ids. The literal block covers common sign-in and update strings, and the
     * block below mirrors the notice and disclosure texts from R.string.
     */
    public static final class StringResources {
        public final static int common_google_play_services_enable_button       = 0x7f060000;
        public final static int common_google_play_services_enable_text       = 0x7f060001;
        public final static int common_google_play_services_enable_title       = 0x7f060002;
        public final static int common_google_play_services_install_button       = 0x7f060003;
        public final static int common_google_play_services_install_title       = 0x7f060005;
        public final static int common_google_play_services_notification_ticker    = 0x7f060007;
        public final static int common_google_play_services_unknown_issue       = 0x7f060008;
        public final static int common_google_play_services_unsupported_text    = 0x7f060009;
        public final static int common_google_play_services_update_button  = 0x7f06000a;
        public final static int common_google_play_services_update_text      = 0x7f06000b;
        public final static int common_google_play_services_update_title     = 0x7f06000c;
        public final static int common_google_play_services_updating_text       = 0x7f06000d;
        public final static int common_google_play_services_wear_update_text      = 0x7f06000e;
        public final static int common_open_on_phone       = 0x7f06000f;
        public final static int common_signin_button_text       = 0x7f060010;
        public final static int common_signin_button_text_long       = 0x7f060011;
        /**
         * These values are taken from R.string, so renaming a string resource means renaming the R
         * field referenced here too.
         */
        public final static int disclosure_description = R.string.disclosure_description;
        public final static int disclosure_go_to_settings = R.string.disclosure_go_to_settings;
        public final static int kcc_policy_app_permission = R.string.kcc_policy_app_permission;
        public final static int kcc_policy_guide_text1 = R.string.kcc_policy_guide_text1;
        public final static int kcc_policy_guide_text2 = R.string.kcc_policy_guide_text2;
        public final static int kcc_policy_ok = R.string.kcc_policy_ok;
        public final static int kcc_policy_permissions = R.string.kcc_policy_permissions;
        public final static int kcc_policy_required = R.string.kcc_policy_required;
        public final static int kcc_policy_settings = R.string.kcc_policy_settings;
    }

    /**
     * Both layout ids mirror R.layout; the notices_item layout and the noticeui_activity layout
     * are the two layouts named here.
     */
    public static final class LayoutResources {
        public final static int notices_item = R.layout.notices_item;
        public final static int noticeui_activity = R.layout.noticeui_activity;
    }
}
