/*
 * Supplies the notice-UI text for a permission prompt. Only GET_ACCOUNTS counts as relevant: it
 * gets the contacts description string as its subtitle, and it is the only permission for which
 * shouldShow returns true.
 */
package com.lge.lgaccount.kcc;

import android.content.Context;

import com.lge.lgaccount.R;
import com.lge.lib.logging.Logger;
import com.lge.support.noticeui.DefaultNoticeUiProvider;

public class GetAccountsPermissionUi extends DefaultNoticeUiProvider {

    String permission = "android.permission.GET_ACCOUNTS";

    @Override
    public CharSequence getSubtitle(Context context, String permission) {
        // The incoming permission is the receiver of equals, so a null argument throws
        // NullPointerException here and in shouldShow.
        if(permission.equals(this.permission)) {
            return context.getResources()
                    .getString(R.string.sp_lgacc_contactsDescription);
        } else {
            return "Unrelated permissions";
        }
    }

    @Override
    public boolean shouldShow(String permission) {
        boolean result = false;
        if(permission.equals(this.permission)) {
            Logger.verbose("isMandatoryPermission return true");
            result = true;
        } else {
            Logger.verbose("isMandatoryPermission return false");
        }
        return result;
    }
}
