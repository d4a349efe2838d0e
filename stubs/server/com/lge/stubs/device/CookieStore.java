// Stands in for the web engine's cookie store where Robolectric's differs from it: a cookie set
// with an expiry date already past (the attribute's name read in any case, as the engine reads it)
// deletes the stored cookie of that name. Device installs it.
package com.lge.stubs.device;

import android.webkit.RoboCookieManager;

import org.robolectric.util.ReflectionHelpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CookieStore extends RoboCookieManager {

    @Override
    public void setCookie(String url, String value) {
        if (value != null && expired(value)) {
            // Setting the bare name replaces the stored cookie of that name, which is then dropped.
            List<?> store = ReflectionHelpers.getField(this, "store");
            super.setCookie(url, value.split(";")[0].split("=")[0].trim() + "=");
            store.remove(store.size() - 1);
        } else {
            super.setCookie(url, value);
        }
    }

    private static boolean expired(String cookie) {
        for (String attribute : cookie.split(";")) {
            String[] kv = attribute.trim().split("=", 2);
            if (kv.length == 2 && "expires".equalsIgnoreCase(kv[0].trim())) {
                for (String pattern : new String[] {"EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz"}) {
                    try {
                        return new SimpleDateFormat(pattern, Locale.US).parse(kv[1].trim()).before(new Date());
                    } catch (ParseException e) {
                        // the other form
                    }
                }
            }
        }
        return false;
    }
}
