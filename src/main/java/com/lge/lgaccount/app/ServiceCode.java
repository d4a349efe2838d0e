/*
 * Fixed table pairing each known service with the code used to match app metadata and server
 * service lists, and with its display name.
 */
package com.lge.lgaccount.app;

public enum ServiceCode {
    UNKNOWN("UNKNOWN", "Unknown"),
    LG_ACCOUNT("SVC709", "LG Account"),
    LG_CLOUD("SVC302", "LG Cloud"),
    HOME_CLOUD("SVC404", "Home Cloud"),
    LG_HEALTH("SVC708", "LG Health"),
    LG_HEALTH_W("SVC408", "LG Health for watch"),
    HOME_CHAT("SVC712", "HomeChat"),
    SMART_WORLD("SVC401", "SmartWorld"),
    SMART_WORLD_W("SVC711", "SmartWorld (watch)"),
    LG_BRIDGE("SVC407", "LG Bridge");

    public String serviceCode = null;
    public String displayName = null;

    private ServiceCode(String serviceCode, String displayName) {
        this.serviceCode = serviceCode;
        this.displayName = displayName;
    }
}
