package com.lge.onyx;

public final class R {
    public static final class string {
        public static final int sp_connection_failed_popup_title_NORMAL = 2131099715;
        public static final int wd_call_connection_failed_status = 2131099761;

        public static final int onyx_loading = 2131099696;
        public static final int onyx_note = 2131099697;

        public static final int docs_webpages = 2131099671;

        public static final int httpErrorTimeout = 2131099672;

        public static final int checkstarttime = 2131099668;

        public static final int account_attention_popup_message_connection_error = 2131099667;
        public static final int upload_error = 2131099759;

        public static final int vpn_connection_timeout = 2131099760;

        public static final int sp_cha_buttonCancel_NORMAL = 2131099699;

        public static final int sp_cha_buttonOK_NORMAL = 2131099701;

        public static final int sp_no_connection_NORMAL = 2131099758;

        public static final int sp_load_error1_NORMAL = 2131099757;

        public static final int sp_incorrect_current_time_NORMAL = 2131099716;
    }

    public static final class layout {
        public static final int onyx_webactivity_layout = 2130903060;
        public static final int onyx_webactivity_layout_50 = 2130903061;
        public static final int onyx_webactivity_listview = 2130903062;

        public static final int listview = 2130903042;

    }

    public static final class style {
        public static final int Title = 2131230734;
        public static final int SubTitle = 2131230731;
    }

    public static final class id {
        public static final int onyx_layout_webactivity = 2131361846;
        public static final int onyx_webview = 2131361847;
        public static final int onyx_listview = 2131361848;

        public static final int onyx_layout_navi = 2131361849;

        public static final int onyx_button_back = 2131361851;
        public static final int onyx_button_next = 2131361854;
        public static final int onyx_button_neutral = 2131361853;

        public static final int onyx_empty_left_space = 2131361850;

        public static final int onyx_empty_middle_space = 2131361852;

        public static final int list = 2131361811;

    }

    public static final class dimen {
        public static final int onyx_button_height = 2131034182;
        public static final int onyx_button_general_text_size_18 = 2131034181;
        public static final int onyx_button_side_padding = 2131034183;
        public static final int onyx_button_vertical_padding = 2131034184;

    }

    public static final class xml {
        public static final int token_sync = 2130968581;
    }
}
