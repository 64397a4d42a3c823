/*
 * Static readers over the default SharedPreferences; init must run once before any getter, because
 * preferences is null until then.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app settings, kept in the default SharedPreferences.
 * Keys: "ddns_host" (String) and "ddns_port" (int), the DDNS directory server.
 */
public class SettingsStore {
	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getDdnsHost(String defaultHost) {
		// Each getter returns its default argument when the key has never been written.
		return preferences.getString("ddns_host", defaultHost);
	}

	public static int getDdnsPort(int defaultPort) {
		return preferences.getInt("ddns_port", defaultPort);
	}

	/** Key "discovery_address" (String): where DeviceDiscovery sends its LAN request. */
	public static String getDiscoveryAddress(String defaultAddress) {
		return preferences.getString("discovery_address", defaultAddress);
	}
}
