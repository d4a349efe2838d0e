/*
 * Builds the set of web page URLs for a country code and the selected access point.
 * createForContext takes the country from the AccountDatabase.AccountSet singleton and hands it to
 * createForCountry. createForCountry reads AccessPointPref: 1 builds the "qt-" prefixed variant,
 * and 0 or any other value builds production. Each subclass fills all ten public fields in its
 * private constructor, so the factories are the only way to get an instance, and callers read the
 * fields directly.
 */
package com.lge.lgaccount.config;

import android.content.Context;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lib.logging.Logger;

public abstract class Endpoints {
    // Common
    public String editInfoConfirmPasswordUrl = null;
    public String editInfoUrl = null;
    public String deleteAccountIntroUrl = null;
    public String serviceUrl = null;
    public String supportUrl = null;
    public String addEachServiceUrl = null;
    public String termsUpdateUrl = null;
    public String serviceTermsUrl = null;
    public String confirmUserUrl = null;
    public String configUrl = null; 
    
    
    /**
     * The country code is read when this is called, so a later change to the account country
     * affects only objects created after it.
     */
    public static Endpoints createForContext(Context context) {
        return createForCountry(context, AccountDatabase.AccountSet.getInstance().countryCode);
    }
    
    public static Endpoints createForCountry(Context context, String countryCode) {
        Logger.debug("Access point: " + DebugConfig.AccessPointPref.getAccessPoint(context));
        Logger.debug("Country code: " + countryCode);

        // The preference is read a second time here (the first read was for the log line), and
        // this second read decides the variant.
        switch (DebugConfig.AccessPointPref.getAccessPoint(context)) {
            case 0:
                return new ProductionEndpoints(countryCode); 
            case 1:
                return new QtEndpoints(countryCode);
            default:
                return new ProductionEndpoints(countryCode);
        }
    }

    public static class ProductionEndpoints extends Endpoints {
        private ProductionEndpoints(String countryCode) {
        	
            // Common
            editInfoConfirmPasswordUrl = "https://" + countryCode + ".m.portal.example/member/edit_info_confirm_password";
            editInfoUrl = "https://" + countryCode + ".m.portal.example/member/edit_info";
            deleteAccountIntroUrl = "https://" + countryCode + ".m.portal.example/member/delete_account_intro";
            serviceUrl = "https://" + countryCode + ".m.portal.example/member/service";
            supportUrl = "https://" + countryCode + ".m.portal.example/member/support";
            addEachServiceUrl = "https://" + countryCode + ".m.portal.example/login/add_each_service";
            termsUpdateUrl = "https://" + countryCode + ".m.portal.example/login/terms_update";     
            serviceTermsUrl = "https://" + countryCode + ".m.portal.example/member/serviceTerms";     
            confirmUserUrl = "https://" + countryCode + ".m.portal.example/member/confirm_user";
            configUrl = "https://" + countryCode + ".m.portal.example/config/config";
        }
    }

    public static class QtEndpoints extends Endpoints {
        private QtEndpoints(String countryCode) {
        	
            // Common
        	editInfoConfirmPasswordUrl = "https://qt-" + countryCode + ".m.portal.example/member/edit_info_confirm_password";
            editInfoUrl = "https://qt-" + countryCode + ".m.portal.example/member/edit_info";
            deleteAccountIntroUrl = "https://qt-" + countryCode + ".m.portal.example/member/delete_account_intro";
            serviceUrl = "https://qt-" + countryCode + ".m.portal.example/member/service";
            supportUrl = "https://qt-" + countryCode + ".m.portal.example/member/support";
            addEachServiceUrl = "https://qt-" + countryCode + ".m.portal.example/login/add_each_service";
            termsUpdateUrl = "https://qt-" + countryCode + ".m.portal.example/login/terms_update";
            serviceTermsUrl = "https://qt-" + countryCode + ".m.portal.example/member/serviceTerms";
            confirmUserUrl = "https://qt-" + countryCode + ".m.portal.example/member/confirm_user";
            configUrl = "https://qt-" + countryCode + ".m.portal.example/config/config";
        }
    }
}
