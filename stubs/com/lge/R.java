// Stand-in for the vendor platform's public resources (com.lge.R) that the notice UI uses. A device
// holds them in its framework; here they are the app's own resources of the same purpose
// (src/main/res/values/noticeui.xml).
package com.lge;

public final class R {
    public static final class attr {
        public static final int uselgtheme = com.lge.lgaccount.R.attr.noticeui_uselgtheme;
    }

    public static final class dimen {
        public static final int type_d03_sp = com.lge.lgaccount.R.dimen.noticeui_type_d03_sp;
    }

    public static final class style {
        public static final int Theme_LGE_White_Dialog_Alert = com.lge.lgaccount.R.style.Theme_NoticeUI_Dialog_Alert;
    }
}
