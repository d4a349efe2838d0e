/*
 * Collects sign-in query parameters in a fixed order and appends them to an endpoint URL. The
 * constructor seeds four fixed values and registers every other key with null, so later setParam
 * calls keep this order. buildUrl then writes only the non-null pairs.
 */
package com.lge.lgaccount.signin;

import android.net.Uri;

import com.lge.lib.logging.Logger;
import com.lge.lib.util.PropertyUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class SignInUrlBuilder {

    /**
     * LinkedHashMap keeps insertion order, so the query string follows the key order set in the
     * constructor.
     */
    private Map<String, String> params = new LinkedHashMap<String, String>();

    public SignInUrlBuilder() {
        setParam("onyx_feature", "Y");
        setParam("division", "mc:1.1");
        // The target value comes from the ro.build.product property lookup.
        setParam("target", PropertyUtil.getAsString("ro.build.product"));
        setParam("os", "android");
        setParam("country", null);
        setParam("language", null);
        setParam("debuggable", null);
        setParam("show_select_country", null);
        setParam("show_add_services", null);
        setParam("show_3rd_party_login", null);
        setParam("svcCode", null);
        setParam("callbackUrl", null);
        setParam("oauthTokenExpiredFlag", null);
        setParam("is_startup", null);
        setParam("fromApp", null);
        setParam("user_id", null);
        setParam("user_id_type", null);
        setParam("user_display_name", null);
        setParam("user_credential", null);
        setParam("thirdPartyId", null);
        setParam("thirdParty", null);
        setParam("set_userid", null);
        setParam("thirdPartyToken", null);
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public void setParam(String name, String value) {
        params.put(name, value);
    }

    public String buildUrl(String endpoint) {
        String url = null;
        try {
            Uri.Builder builder = Uri.parse(endpoint).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values act as unset. For example, if only country=US is added, the query
                // holds the seeded non-null pairs plus country.
                if (entry.getKey() != null && entry.getValue() != null) {
                    // appendQueryParameter percent-encodes both the key and the value.
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            url = builder.build().toString();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return url;
    }
}
