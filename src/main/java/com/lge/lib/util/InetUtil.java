/*
 * Network helpers that resolve host names to raw addresses, list the device's interface addresses
 * and check connectivity through ConnectivityManager. Only addresses whose text has no colon, that
 * is IPv4, are collected, and the single-address lookup also skips loopback. Failures are logged
 * and become null or an empty list. getWiFiAddress picks the interface name from a system property
 * and falls back to "wlan0".
 */
package com.lge.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lge.lib.logging.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class InetUtil {
	/**
	 * May perform a DNS lookup; returns 4 bytes for IPv4 or 16 for IPv6, and null on failure or a
	 * null host.
	 */
	public static byte[] getAddress(String host) {
		byte[] address = null;
		
		try {
			if (host != null) {
				InetAddress inetAddr = InetAddress.getByName(host);
				address = inetAddr.getAddress();
			}
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		
		return address;
	}
	
	public static String getInetAddress(String networkInterface) {
		String address = null;
		
		try {
			// NetworkInterface.getByName returns null for an unknown name, which the overload
			// turns into a null address.
			address = getInetAddress(NetworkInterface.getByName(networkInterface));
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		
		return address;
	}
	
	public static String getInetAddress(NetworkInterface ni) {
	    String address = null;
	    
	    if (ni != null) {
    	    Iterator<InetAddress> addressIter = Collections.list(ni.getInetAddresses()).iterator();
            
    	    while (addressIter.hasNext()) {
    	        InetAddress inetAddr = addressIter.next();
    	        
    	        // Takes the first non-loopback IPv4 address in enumeration order.
    	        if (!inetAddr.isLoopbackAddress() && !inetAddr.getHostAddress().contains(":")) {
    	            address = inetAddr.getHostAddress();
    	            break;
    	        }
    	    }
    	}
	    
	    return address;
	}
	
	public static List<String> getInetAddresses() {
	    List<String> addresses = new ArrayList<String>();
	    
	    try {
            // Unlike the single-interface lookup, loopback addresses are kept here; a failure
            // part-way returns what was gathered so far.
            List<NetworkInterface> networks = Collections.list(NetworkInterface.getNetworkInterfaces());
            Iterator<NetworkInterface> iter = networks.iterator();
            
            while (iter.hasNext()) {
                NetworkInterface ni = iter.next();
                List<InetAddress> inetAddresses = Collections.list(ni.getInetAddresses());
                
                for (InetAddress inetAddr : inetAddresses) {
                    if (!inetAddr.getHostAddress().contains(":")) {
                        addresses.add(inetAddr.getHostAddress());
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.logException(e);
        }
	    
	    return addresses;
	}
	
	public static List<String> getNetworkInterfaces() {
		List<String> networks = new ArrayList<String>();
		
		try {
			Iterator<NetworkInterface> niIter = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
			
			while (niIter.hasNext()) {
				NetworkInterface ni = niIter.next();
				Iterator<InetAddress> inetAddressIter = Collections.list(ni.getInetAddresses()).iterator();
				
				while (inetAddressIter.hasNext()) {
					InetAddress inetAddr = inetAddressIter.next();
					
					if (!inetAddr.getHostAddress().contains(":")) {
						networks.add(inetAddr.getHostAddress() + " (" + ni.getName() + ")");
					}
				}
			}
		}
		catch (Exception e) {
			Logger.logException(e);
		}
		
		return networks;
	}
	
	public static String getWiFiAddress() {
	    // Uses the property's value as the interface name when it is set.
	    String address = PropertyUtil.getAsString("wifi.interface");
	    return ((address != null) ? getInetAddress(address) : getInetAddress("wlan0"));
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo networkInfo = (connectivity != null) ? connectivity.getActiveNetworkInfo() : null;
		// Counts a connecting network as connected; a null context or no active network gives
		// false.
		return (networkInfo != null) ? networkInfo.isConnectedOrConnecting() : false;
	}
	
	public static boolean isWiFiConnected(Context context) {
	    ConnectivityManager connectivity = (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
	    // Queries Wi-Fi specifically, regardless of which network is currently active.
	    NetworkInfo wifiInfo = (connectivity != null) ? connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
	    return (wifiInfo != null) ? wifiInfo.isConnectedOrConnecting() : false;
	}
}
