/*
 * Keeps debug-time settings as integer preferences, plus static lookup tables of supported country
 * and locale codes. Each preference class stores one key through PrefSetting, and that key is the
 * class's simple name; a single static instance reads and writes it. FlagPref drives the shorter
 * request timeout, the "Y"/"N" debug flag and whether toasts appear. The language and country
 * selectors rebuild an ordered option map on every call and read the stored int as a position in
 * that map, so the option order and the stored choices must stay in step. SimPref decides whether
 * the default country comes from the SIM or from the network.
 */
package com.lge.lgaccount.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.lgaccount.R;
import com.lge.lgaccount.security.CountryCodeDetector;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.PrefUtil;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.ToastEx;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DebugConfig {
    public static class RequestTimeout {
        /**
         * The flag preference is read on every call: it gives 10000 ms when the stored value is 1,
         * and 30000 ms for any other value.
         */
        public static long getTimeoutMillis(Context context) {
        	return ( FlagPref.isEnabled(context) ? 10000L : 30000L );
        }
    }
    
    /**
     * Pairs a toast with a log line. The toast depends on the debug flag, but the log line is
     * written whether the flag is on or off.
     */
    public static class DebugLog {
        /**
         * One toast object is shared by all calls. It is created on the main thread by the first
         * toast that is shown and reused after that, so it keeps the Context from that first call.
         */
        private static ToastEx toast = null;
        
        
        public static String getFlag(Context context) { 
            return ( DebugConfig.FlagPref.isEnabled(context) ? "Y" : "N" ); 
        }
        
        /**
         * Shows the toast first (skipped while the flag is off), then logs at verbose level with
         * the same message and arguments.
         */
        public static void showAndLogInfo(Context context, String message, Object... args) {
        	showToast(context, message, args);
            Logger.verbose(message, args);
        }
        
        public static void showAndLogError(Context context, String message, Object... args) {
        	showToast(context, message, args);
            Logger.error(message, args);
        }
        
        /**
         * When the flag is off this returns before anything is posted. Posting to the main looper
         * lets any thread call this, and it puts the lazy creation and every show() on one thread,
         * so they run in order.
         */
        public static void showToast(Context context, String message, Object... args) {
        	if( ! FlagPref.isEnabled(context) ) return; 
        	
        	new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only the first run creates the toast, and later runs reuse it whatever
                    // context they were given.
                    toast = ( toast == null ) ? new ToastEx(context, 8) : toast;
                    toast.show(message, args);
                }
            });
        }
    }
    
    /**
     * Uses a LinkedHashMap with null values as an insertion-ordered set, so only the keys matter.
     */
    public static class CountryCodes {
        public static final Map<String, String> codes = new LinkedHashMap<String, String>();
        
        
        static {
            // The pieces are joined before the split, so each join needs its comma; without it two
            // codes would merge into one bogus entry such as "EEEG".
            String[] values =
                ("AE,AL,AR,AT,AU,BA,BE,BG,BO,BR,BY,CA,CH,CL,CN,CO,CR,CZ,DE,DK,DO,DZ,EC,EE" +
                ",EG,ES,FI,FR,GB,GR,GT,HK,HN,HR,HU,ID,IE,IL,IN,IR,IT,JO,JP,KE,KR,KW,KZ,LT," +
                "LU,LV,MA,MK,MX,MY,NG,NL,NO,NZ,PA,PE,PH,PK,PL,PT,PY,QA,RO,RS,RU,SA,SE,SG,SI,SK" +
                ",SV,TH,TN,TR,TW,UA,US,UY,UZ,VE,VN,ZA").split(",");
            for (String value : values) {
                codes.put(value, null);
            }
        }
        
        /**
         * The match is exact and case-sensitive: "KR" is found, "kr" is not.
         */
        public static boolean contains(String code) { return codes.containsKey(code); }
    }
    
    /**
     * Two ordered key sets, and only languages is consulted, through isLanguageSupported.
     */
    public static class LocaleCodes {
        public static final Map<String, String> languageRegions = new LinkedHashMap<String, String>();
        public static final Map<String, String> languages = new LinkedHashMap<String, String>();
        
        
        static {
            String[] _languageRegions =
                ("ar-AE,ar-BH,ar-DJ,ar-DZ,ar-EG,ar-IQ,ar-JO,ar-KW,ar-LB,ar-LY,ar-MA,ar-MR,ar-OM,ar-QA,ar-SA,ar-SD,ar-SY,ar-TN,ar-YE," +
                "as-IN,bg-BG,bn-IN,bs-BA,bs-ME,cs-CZ,da-DK,de-AT,de-CH,de-DE,de-LU,el-CY,el-GR,en-AM,en-AU,en-AZ,en-CA,en-CN,en-ET," +
                "en-GB,en-GE,en-GH,en-GM,en-HK,en-IE,en-IN,en-IS,en-KE,en-LK,en-LR,en-MM,en-MW,en-MX,en-MY,en-NG,en-NZ,en-PH,en-PK,en-PR," +
                "en-RW,en-SD,en-SG,en-SL,en-TW,en-TZ,en-UG,en-US,en-ZA,en-ZM,es-AR,es-BO,es-CL,es-CO,es-CR,es-DO,es-EC,es-ES,es-GQ," +
                "es-GT,es-HN,es-MX,es-NI,es-PA,es-PE,es-PH,es-PR,es-PY,es-SV,es-US,es-UY,es-VE,et-EE,fa-AF,fa-IR,fi-FI,fr-BE,fr-BF,fr-BJ," +
                "fr-CA,fr-CD,fr-CF,fr-CG,fr-CH,fr-CI,fr-CM,fr-CQ,fr-DJ,fr-DZ,fr-FR,fr-GA,fr-GN,fr-LB,fr-LU,fr-MA,fr-ML,fr-RW,fr-SN,fr-TG," +
                "fr-TN,ga-IE,gu-IN,he-IL,hi-IN,hr-HR,hr-ME,hu-HU,id-ID,it-CH,it-IT,ja-JP,kk-KZ,kn-IN,ko-KR,ku-IQ,lt-LT,lv-LV,mk-MK,ml-IN,mn-MN," +
                "mr-IN,ms-MY,ms-SG,nb-NO,nl-BE,nl-NL,pa-IN,pa-PK,pl-PL,pt-AO,pt-BR,pt-CQ,pt-CV,pt-PT,ro-RO,ru-BY,ru-GE,ru-KG,ru-KZ,ru-RU,ru-UA,ru-UZ" +
                ",sk-SK,sl-SI,sq-AL,sq-ME,sr-RS,sr-ME,sv-FI,sv-SE,ta-IN,te-IN,th-TH,tr-AM,tr-CY,tr-TR,uk-UA,ur-IN,ur-PK,uz-UZ,vi-VN,zh-CN,zh-HK,zh-TW,zh-MY,zh-SG").split(",");
            for (String languageRegion : _languageRegions) {
                languageRegions.put(languageRegion, null);
            }

            String[] _languages =
                ("ar,as,bg,bn,bs,cs,da,de,el,en,es,et,fa,fi,fr,ga,gu,he,hi,hr,hu,id,it,ja,kk,kn,ko,ku,lt,lv,mk,ml,mn,mr,ms,nb,nl,pa,pl,pt," +
                "ro,ru,sk,sl,sq,sr,sv,ta,te,th,tr,uk,ur,uz,vi,zh").split(",");
            for (String language : _languages) {
                languages.put(language, null);
            }
        }
        
        /**
         * Only the language part is tested, so "en" counts as supported whatever its region; the
         * check is case-sensitive.
         */
        public static boolean isLanguageSupported(String language) { return languages.containsKey(language); }
    }
    
    /**
     * Stores one int under a fixed key, and load falls back to defaultValue when nothing has been
     * saved. Subclasses use their simple class name as the key, so renaming a subclass orphans the
     * values already stored.
     */
    public abstract static class PrefSetting {
        private String key = null;
        private int defaultValue = 0;
        
        
        public PrefSetting(String key, int defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
        
        public void save(Context context, int value) { PrefUtil.set(context, key, value); }
        public int load(Context context) { return PrefUtil.get(context, key, defaultValue); }
    }

    /**
     * The stored int is an index into the keys of getLanguageOptions: 0 means Default, 1 means
     * None, and 2 or more picks a locale entry.
     */
    public static class LanguagePref extends PrefSetting {
        private static LanguagePref instance = new LanguagePref();
        
        
        private LanguagePref() { super(LanguagePref.class.getSimpleName(), 0); }

        public static LanguagePref getInstance() { return instance; }

        /**
         * Builds an ordered map with "Default" at index 0, "None" at index 1, then supported
         * locales, then unsupported ones. Locales with an empty language or country are skipped. A
         * repeated key keeps its first position in the LinkedHashMap and takes the latest label.
         * The indexes depend on the order of Locale.getAvailableLocales(), so a stored choice
         * stays meaningful only while that list does not change.
         */
        public static Map<String, String> getLanguageOptions(Context context) {
            Map<String, String> options = new LinkedHashMap<String, String>();
            // The label shows the current default locale as language-country, then "/", then its
            // display names.
            String defLang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() + "/"
                                + Locale.getDefault().getDisplayLanguage() + "-" + Locale.getDefault().getDisplayCountry();
            options.put("Default", "Default (" + defLang + ")");
            options.put("None", context.getString(R.string.sp_test_none));

            for (Locale locale : Locale.getAvailableLocales()) {
                if (    StringUtil.empty(locale.getLanguage()) || StringUtil.empty(locale.getCountry()) ||
                        ! LocaleCodes.isLanguageSupported(locale.getLanguage()) ) { continue; }
                String localeString = locale.getLanguage() + "-" + locale.getCountry();
                options.put(localeString, StringUtil.format("%s/%s", localeString, locale.getDisplayLanguage() + "-" + locale.getDisplayCountry()));
            }
            // Second pass: locales whose language is not in the supported list. They get the "not
            // supported" prefix and always come after every supported entry.
            for (Locale locale : Locale.getAvailableLocales()) {
                if (    StringUtil.empty(locale.getLanguage()) || StringUtil.empty(locale.getCountry()) ||
                        LocaleCodes.isLanguageSupported(locale.getLanguage()) ) { continue; }
                String localeString = locale.getLanguage() + "-" + locale.getCountry();
                options.put(
                    localeString,
                    StringUtil.format(
                        "(%s) %s/%s",
                        context.getString(R.string.sp_test_not_support),
                        localeString,
                        locale.getDisplayLanguage() + "-" + locale.getDisplayCountry()
                    )
                );
            }
            return options;
        }
        
        /**
         * Loads the index and rebuilds the options, then turns the index into a locale string and
         * reports the result through a toast and the log. For example, 0 gives the device default
         * such as "ko-KR", 1 gives null, and 2 gives the first supported locale in the map.
         */
        public static String getSelectedLanguage(Context context) {
            int choice = getInstance().load(context);
            Map<String, String> languageOptions = getLanguageOptions(context);
            String locale = null;
            
            switch (choice) {
                case 0: // Default
                    locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
                    break;
                case 1: // None
                    locale = null;
                    break;
                default:
                    // The keys are copied into an array in insertion order, so the index counts
                    // the two fixed entries too.
                    locale = languageOptions.keySet().toArray(new String[languageOptions.size()])[choice];
                    break;
            }

            // A null locale is reported with the "None" string rather than a map lookup.
            String langDesc = ( locale != null ) ? languageOptions.get(locale) : context.getString(R.string.sp_test_none);
            DebugConfig.DebugLog.showAndLogInfo(context, context.getString(R.string.sp_test_set_language) + ": " + langDesc);
            return locale;
        }
    }

    /**
     * Same index scheme as LanguagePref, but over country codes: 0 means Default, 1 means None,
     * and 2 or more picks a map position.
     */
    public static class CountryPref extends PrefSetting {
        private static CountryPref instance = new CountryPref();
        
        
        private CountryPref() { super(CountryPref.class.getSimpleName(), 0); }

        public static CountryPref getInstance() { return instance; }
        
        public static Map<String, String> getCountryOptions(Context context) {
            Map<String, String> options = new LinkedHashMap<String, String>();
        	// SimPref is asked with showAndLog false, so building this list does not raise its own
        	// toast.
        	String defCountry =
        		DebugConfig.SimPref.isSimUsedWithNotice(context, false) ?
        			context.getString(R.string.sp_test_from_sim) : context.getString(R.string.sp_test_from_net);
            options.put("Default", "Default (" + defCountry + ")");
            options.put("None", context.getString(R.string.sp_test_none));

            // Supported codes come first, then the rest with the "not supported" prefix. Each
            // label is the code, "/", and the display name of the country.
            for (String country : Locale.getISOCountries()) {
                if ( ! DebugConfig.CountryCodes.contains(country) ) continue;
                options.put(country, StringUtil.format("%s/%s", country, new Locale(Locale.KOREA.getLanguage(), country).getDisplayCountry()));
            }
            for (String country : Locale.getISOCountries()) {
                if ( DebugConfig.CountryCodes.contains(country) ) continue;
                options.put(
                    country,
                    StringUtil.format("(%s) %s/%s", context.getString(R.string.sp_test_not_support), country, new Locale(Locale.KOREA.getLanguage(), country).getDisplayCountry())
                );
            }
            return options;
        }
        
        /**
         * Index 0 takes the country from CountryCodeDetector, from the SIM or the network
         * depending on SimPref; 1 yields null; higher values pick the map key at that position.
         */
        public static String getSelectedCountry(Context context) {
            int choice = getInstance().load(context);
            Map<String, String> countryOptions = getCountryOptions(context);
            String country = null;

            switch (choice) {
                case 0: // Default
                    country =
                    	( SimPref.isSimUsedWithNotice(context, false) ) ?
                    		CountryCodeDetector.getSimCountryCode(context) :
                    		CountryCodeDetector.getNetworkCountryCode();
                    break;
                case 1: // None
                    country = null;
                    break;
                default:
                    // The index counts the two fixed entries, as in the language selector.
                    country = countryOptions.keySet().toArray(new String[countryOptions.size()])[choice];
                    break;
            }

            String countryDesc =
            	( country != null ) ? countryOptions.get(country) : context.getString(R.string.sp_test_none);
            DebugConfig.DebugLog.showAndLogInfo(context, context.getString(R.string.sp_test_set_country) + ": " + countryDesc);
            return country;
        }
    }

    /**
     * The stored value decides the outcome: 0 defers to detection, 1 forces no SIM, 2 forces SIM
     * use, and any other value is treated as no SIM.
     */
    public static class SimPref extends PrefSetting {
        private static SimPref instance = new SimPref();
        
        
        private SimPref() { super(SimPref.class.getSimpleName(), 0); }

        public static SimPref getInstance() { return instance; }
        
        /**
         * This variant always shows the toast and writes the log line.
         */
        public static boolean isSimUsed(Context context) { return isSimUsedWithNotice(context, true); }
        public static boolean isSimUsedWithNotice(Context context, boolean showAndLog) {
            boolean useSim = false;

            switch (getInstance().load(context)) {
                case 0: // Default
                    // Default mode uses the SIM only when CountryCodeDetector reports that the
                    // mobile and SIM countries match.
                    useSim =    CountryCodeDetector.isMobileAndSimCountryMatch(
                    				context
                    			);
                    break;
                case 1: // No
                    useSim = false;
                    break;
                case 2: // Yes
                    useSim = true;
                    break;
                default:
                    useSim = false;
                    break;
            }
            
            // The toast is shown only when asked for, so internal callers such as the country
            // selectors pass false and avoid repeated notices.
            if( showAndLog ) {
            	String simDesc = ( useSim ? context.getString(R.string.sp_test_sim_use) : context.getString(R.string.sp_test_sim_not_use) );
            	DebugConfig.DebugLog.showAndLogInfo(context, context.getString(R.string.sp_test_set_sim_setting) + ": " + simDesc);
            }

            return useSim;
        }
    }

    /**
     * Only the stored value 1 enables debug behaviour. The default is 0, so the flag stays off
     * until someone saves 1.
     */
    public static class FlagPref extends PrefSetting {
        private static FlagPref instance = new FlagPref();
        
        
        private FlagPref() { super(FlagPref.class.getSimpleName(), 0); }

        public static FlagPref getInstance() { return instance; }
        
        public static boolean isEnabled(Context context) { return (getInstance().load(context) == 1); }
    }
    
    /**
     * Raw access point selector. Endpoints and KeySet map 1 to their Qt variants, and 0 or any
     * other value to production.
     */
    public static class AccessPointPref extends PrefSetting {
        private static AccessPointPref instance = new AccessPointPref();
        

        private AccessPointPref() { super(AccessPointPref.class.getSimpleName(), 0); }

        public static AccessPointPref getInstance() { return instance; }
        
        public static int getAccessPoint(Context context) { return getInstance().load(context); }
        public static void setAccessPoint(Context context, int accessPoint) { getInstance().save(context, accessPoint); }
    }
}
