/*
 * Discovers installed apps that publish a service for the account intent action, and describes
 * each one by id, service code, name, icon, display order and service component.
 * queryInstalledApps reads each resolved service's metadata and fills a missing service code from
 * a numeric id. It drops entries without an id, code or name, optionally appends fixed test
 * entries, and sorts the result by display order. getAppsById, findByAppId, findByAppIds and
 * getKnownApps all start from a fresh query, so each call reflects the package manager at that
 * moment.
 */
package com.lge.lgaccount.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.lge.lgaccount.config.DebugConfig;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain value holder whose natural order is ascending displayOrder, so Collections.sort puts lower
 * numbers first.
 */
public class AppInfo implements Comparable {
    public String appId = null;
    public String serviceCode = null;
    public String displayName = null;
    public String displayIcon = null;
    public int displayOrder = 0;
    /**
     * Component of the resolved service; the entries built by getTestApps leave it null.
     */
    public ComponentName binderService = null;

    @Override
    public int compareTo(Object other)
    {
        // Casts without a check, so comparing against anything other than an AppInfo throws
        // ClassCastException.
        return this.compareDisplayOrder((AppInfo)other);
    }
    /**
     * Stores the arguments unchecked except displayOrder. Because zero and negative values are
     * replaced, every instance built here has an order of at least 1; for example, 0 and -5 both
     * become Integer.MAX_VALUE, while 20 stays 20.
     */
    public static AppInfo create(String appId, String serviceCode, String displayName, String displayIcon, int displayOrder, ComponentName binderService)
    {
        AppInfo info = new AppInfo();
        info.appId = appId;
        info.serviceCode = serviceCode;
        info.displayName = displayName;
        info.displayIcon = displayIcon;

        // Apps without a positive display order are sorted last
        if (displayOrder <= 0) {
            displayOrder = Integer.MAX_VALUE;
        }

        info.displayOrder = displayOrder;
        info.binderService = binderService;
        return info;
    }

    private static List<AppInfo> queryInstalledApps(Context context)
    {
        List<ResolveInfo> resolveInfos;
        if (context != null) {
            // GET_META_DATA is needed so that serviceInfo.metaData is populated; with a null
            // context the list is simply empty.
            resolveInfos = context.getPackageManager().queryIntentServices(new Intent("com.lge.lgaccount.action.IBINDER"), PackageManager.GET_META_DATA);
        }
        else {
            resolveInfos = new ArrayList<>();
        }

        List<AppInfo> apps = new ArrayList<>();
        Iterator<ResolveInfo> iterator = resolveInfos.iterator();

        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            Bundle metaData;
            if (resolveInfo.serviceInfo.metaData != null) {
                metaData = resolveInfo.serviceInfo.metaData;
            }
            else {
                // An empty Bundle makes the string lookups return null and getInt return 0, so
                // such a service is rejected below for lacking an id.
                metaData = new Bundle();
            }

            String appId = metaData.getString("com.lge.lgaccount.meta.app_id");
            String serviceCode = metaData.getString("com.lge.lgaccount.meta.service_code");
            String displayName = metaData.getString("com.lge.lgaccount.meta.display_name");
            String displayIcon = metaData.getString("com.lge.lgaccount.meta.display_icon");
            // A missing order reads as 0, which create turns into last place.
            int displayOrder = metaData.getInt("com.lge.lgaccount.meta.display_order");
            ComponentName binderService = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
            if (serviceCode == null) {
                // Fall back to mapping the numeric service id onto a service code
                int serviceId = metaData.getInt("com.lge.lgaccount.meta.service_id");
                Logger.error("No service code found in [%s:%s:%d]", resolveInfo.serviceInfo.packageName, displayName, serviceId);
                // Only the ids 2, 4, 8, 16, 32, 64 and 128 are mapped; any other id leaves
                // serviceCode null, and the entry is then rejected by the check below.
                if (serviceId == 2) {
                    serviceCode = "SVC302";
                }
                else if (serviceId == 4) {
                    serviceCode = "SVC404";
                }
                else if (serviceId == 8) {
                    serviceCode = "SVC708";
                }
                else if (serviceId == 16) {
                    serviceCode = "SVC711";
                }
                else if (serviceId == 32){
                    serviceCode = "SVC712";
                }
                else if (serviceId == 64) {
                    serviceCode = "SVC401";
                }
                else if (serviceId == 128) {
                    serviceCode = "SVC407";
                }
            }

            // The icon is optional; id, service code and name are required.
            if (appId != null && serviceCode != null && displayName != null) {
                AppInfo info = create(appId, serviceCode, displayName, displayIcon, displayOrder, binderService);
                Logger.debug("Found app: %s %s", info.serviceCode, info.displayName);
                apps.add(info);
            }
            else {
                DebugConfig.DebugLog.showAndLogError(context, "Invalid metadata in [%s]", resolveInfo.serviceInfo.packageName);
            }
        }

        if (DebugConfig.FlagPref.isEnabled(context)) {
            // Test entries are merged before sorting, so they interleave with real apps by order
            // rather than trailing them.
            apps.addAll(getTestApps(context));
        }

        Logger.debug("Installed apps: found=" + apps.size());
        // Collections.sort is stable, so apps with equal orders, such as several with no order
        // set, keep the order the package manager returned them in.
        Collections.sort(apps);
        return apps;
    }

    /**
     * Builds fixed entries with orders 10 to 90 in steps of 10 and no service component, one for
     * each ServiceCode except UNKNOWN.
     */
    private static List<AppInfo> getTestApps(Context context)
    {
        ArrayList<AppInfo> apps = new ArrayList<>();
        apps.add(create("LGA.hqlQORgTHKyg", ServiceCode.LG_CLOUD.serviceCode, ServiceCode.LG_CLOUD.displayName, null, 10, null));
        apps.add(create("LGA.qzXXJRxOG8Nq", ServiceCode.HOME_CLOUD.serviceCode, ServiceCode.HOME_CLOUD.displayName, null, 20, null));
        apps.add(create("LGA.heNMq1oG4eax", ServiceCode.LG_HEALTH.serviceCode, ServiceCode.LG_HEALTH.displayName, null, 30, null));
        apps.add(create("LGA.kKKSEyzklbdf", ServiceCode.LG_HEALTH_W.serviceCode, ServiceCode.LG_HEALTH_W.displayName, null, 40, null));
        apps.add(create("LGA.HHHrNBb5ZmLa", ServiceCode.HOME_CHAT.serviceCode, ServiceCode.HOME_CHAT.displayName, null, 50, null));
        apps.add(create("LGA.QGdrikxmNvN2", ServiceCode.SMART_WORLD.serviceCode, ServiceCode.SMART_WORLD.displayName, null, 60, null));
        apps.add(create("LGA.zyo6bbDApCyl", ServiceCode.SMART_WORLD_W.serviceCode, ServiceCode.SMART_WORLD_W.displayName, null, 70, null));
        apps.add(create("LGA.X80XZWfsUXhm", ServiceCode.LG_BRIDGE.serviceCode, ServiceCode.LG_BRIDGE.displayName, null, 80, null));
        apps.add(create("LGA.yGp4fx1xR2Jg", ServiceCode.LG_ACCOUNT.serviceCode, ServiceCode.LG_ACCOUNT.displayName, null, 90, null));
        Logger.debug("Test apps: found=" + apps.size());
        Collections.sort(apps);
        return apps;
    }

    /**
     * Returns the single entry for appId, or null after logging when no installed app has that id;
     * a null appId never matches.
     */
    public static AppInfo findByAppId(Context context, String appId)
    {
        Iterator<AppInfo> iterator = getAppsById(context).values().iterator();

        AppInfo info;
        while (iterator.hasNext()) {
            info = iterator.next();
            if (info.appId.equals(appId)) {
                return info;
            }
        }

        Logger.error("No matched app with [appId=%s]", appId);
        return null;
    }

    /**
     * The result follows display order, not the order of appIds, and ids with no installed app are
     * skipped; for example, asking for [X, A] when only A is installed returns just A.
     */
    public static List<AppInfo> findByAppIds(Context context, List<String> appIds)
    {
        ArrayList<AppInfo> matched = new ArrayList<>();
        Iterator<AppInfo> iterator = getAppsById(context).values().iterator();

        while (iterator.hasNext()) {
            AppInfo info = iterator.next();
            if (appIds.contains(info.appId)) {
                matched.add(info);
            }
        }

        if (matched.size() == 0) {
            Logger.error("No matched app with [appIds=%s]", StringUtil.toString(appIds, ","));
        }

        return matched;
    }

    /**
     * Keys keep the sorted display order. If two services share an appId, the later one replaces
     * the earlier value but keeps the first one's position.
     */
    public static Map<String, AppInfo> getAppsById(Context context)
    {
        LinkedHashMap<String, AppInfo> apps = new LinkedHashMap<>();
        Iterator<AppInfo> iterator = queryInstalledApps(context).iterator();

        while (iterator.hasNext()) {
            AppInfo info = iterator.next();
            apps.put(info.appId, info);
        }

        return apps;
    }

    /**
     * Keeps only apps that have an entry in the stored sign-in set, preserving display order.
     */
    public static Map<String, AppInfo> getKnownApps(Context context)
    {
        LinkedHashMap<String, AppInfo> apps = new LinkedHashMap<>();
        Iterator<AppInfo> iterator = getAppsById(context).values().iterator();

        while (iterator.hasNext()) {
            AppInfo info = iterator.next();
            if (AccountDatabase.SignInSet.hasEntry(info.appId)) {
                apps.put(info.appId, info);
            }
        }

        return apps;
    }

    /**
     * The two fixed pseudo-ids pass without a lookup; any other id must belong to an installed
     * app, or an exception carrying that id is thrown.
     */
    public static void checkServiceExists(Context context, String appId)
            throws Exception {
        if (("LGA.STARTUP".equals(appId)) || ("LGA.SETTING".equals(appId))) {
            return;
        }
        if (findByAppId(context, appId) == null) {
            throw new Exception("No matched service found\n(" + appId + ")");
        }
    }

    public int compareDisplayOrder(AppInfo other) {
        // Orders set by create are all at least 1, so the difference stays within int range; 10
        // against Integer.MAX_VALUE gives a negative result, placing 10 first.
        return this.displayOrder - other.displayOrder;
    }

    @Override
    public String toString()
    {
        // Writes one name=value line per field, with a trailing newline.
        StringBuffer buffer = new StringBuffer();
        buffer.append("appId=" + this.appId + "\n");
        buffer.append("serviceCode=" + this.serviceCode + "\n");
        buffer.append("displayName=" + this.displayName + "\n");
        buffer.append("displayIcon=" + this.displayIcon + "\n");
        buffer.append("displayOrder=" + this.displayOrder + "\n");
        buffer.append("binderService=" + this.binderService + "\n");
        return buffer.toString();
    }
}
