/*
 * Supplies integer constants for layouts and view ids, grouped into the nested Layout and Id
 * classes. GoogleClient passes Layout.google_client_layout to setContentView.
 */
package com.lge.lib.google;

/**
 * Final, with only static nested classes, so it serves purely as a namespace of constants.
 */
public final class Resources2 {
    /**
     * setContentView treats its argument as a layout resource id, so a value here that names no
     * packaged layout makes that call fail with a resource lookup error.
     */
    public static final class Layout {
        public static final int listview = 2130903042;
        /**
         * GoogleClient.onCreate uses this value, so changing it changes the layout the sign-in
         * activity shows.
         */
        public static final int google_client_layout = 2130903041;
        public static final int notification_action = 2130903045;
        public static final int notification_action_tombstone = 2130903046;
        public static final int notification_media_action = 2130903047;
        public static final int notification_media_cancel_action = 2130903048;
        public static final int notification_template_big_media = 2130903049;
        public static final int notification_template_big_media_custom = 2130903050;
        public static final int notification_template_big_media_narrow = 2130903051;
        public static final int notification_template_big_media_narrow_custom = 2130903052;
        public static final int notification_template_custom_big = 2130903053;
        public static final int notification_template_icon_group = 2130903054;
        public static final int notification_template_lines_media = 2130903055;
        public static final int notification_template_media = 2130903056;
        public static final int notification_template_media_custom = 2130903057;
        public static final int notification_template_part_chronometer = 2130903058;
        public static final int notification_template_part_time = 2130903059;
        public static final int test_listview = 2130903069;
    }

    /**
     * These are compile-time literals, so they are inlined into any class that reads them; a
     * changed value takes effect there only after that class is recompiled.
     */
    public static final class Id {
        public static final int line1 = 2131361792;
        public static final int line3 = 2131361793;
        public static final int list = 2131361811;
        public static final int text = 2131361794;
        public static final int text2 = 2131361795;
        public static final int title = 2131361796;
        public static final int async = 2131361797;
        public static final int blocking = 2131361798;
        public static final int forever = 2131361799;
        public static final int italic = 2131361800;
        public static final int normal = 2131361801;
        public static final int adjust_height = 2131361802;
        public static final int adjust_width = 2131361803;
        public static final int none = 2131361804;
        public static final int icon_only = 2131361805;
        public static final int standard = 2131361806;
        public static final int wide = 2131361807;
        public static final int auto = 2131361808;
        public static final int dark = 2131361809;
        public static final int light = 2131361810;
        public static final int action_container = 2131361826;
        public static final int action_image = 2131361827;
        public static final int action_text = 2131361828;
        public static final int action0 = 2131361829;
        public static final int cancel_action = 2131361830;
        public static final int status_bar_latest_event_content = 2131361831;
        public static final int media_actions = 2131361832;
        public static final int action_divider = 2131361833;
        public static final int notification_main_column_container = 2131361834;
        public static final int notification_main_column = 2131361835;
        public static final int right_side = 2131361836;
        public static final int time = 2131361837;
        public static final int chronometer = 2131361838;
        public static final int info = 2131361839;
        public static final int icon = 2131361840;
        public static final int notification_background = 2131361841;
        public static final int actions = 2131361842;
        public static final int icon_group = 2131361843;
        public static final int right_icon = 2131361844;
        public static final int end_padder = 2131361845;
    }
}
