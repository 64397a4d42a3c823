/*
 * Static logging front end: each level writes to logcat, and also to FileLogger when file logging
 * is on, all behind one enabled switch. The class also arms or cancels the session heartbeat alarm
 * through AlarmManager, finds the device's IPv4 address and resolves color resources.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.garmelin.ssm.common.FileLogger;
import com.samsung.techwin.ssm.control.SessionUpdateAlarm;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Logging to logcat (and to FileLogger when enabled), the session heartbeat alarm and small
 * context helpers.
 */
public class Logger {
	/** Heartbeat period of the session: SessionUpdateAlarm re-arms itself on every call. */
	private static final long SESSION_INTERVAL_MS = 60 * 1000L;

	/**
	 * Checked at every level; when off, it silences both logcat and the file.
	 */
	private static boolean enabled = true;
	private static boolean fileEnabled = false;

	public static void log(String tag, String msg) {
		debug(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			// String.valueOf turns a null message into "null" for logcat, while the file receives
			// msg exactly as passed.
			Log.d(tag, String.valueOf(msg));
			writeFile(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		if (enabled) {
			Log.i(tag, String.valueOf(msg));
			writeFile(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, String.valueOf(msg));
			writeFile(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (enabled) {
			Log.v(tag, String.valueOf(msg));
			writeFile(tag, msg);
		}
	}

	private static void writeFile(String tag, String msg) {
		if (fileEnabled) {
			// FileLogger takes the message first and the tag second.
			FileLogger.log(msg, tag);
		}
	}

	public static void setEnabled(Context context, boolean on) {
		enabled = on;
	}

	public static void setFileEnabled(Context context, boolean on) {
		fileEnabled = on;
	}

	/** Starts (after login) or stops (on logout) the session alarms. */
	public static void setActive(Context context, boolean on) {
		setSessionAlarm(context, on);
	}

	/** Arms the one-shot heartbeat alarm, or cancels it. */
	public static void setSessionAlarm(Context context, boolean on) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SessionUpdateAlarm.class);
		// The same class and request code 0 give the same PendingIntent every time. That lets
		// cancel find the one set earlier, and a new set replaces the pending alarm.
		// FLAG_IMMUTABLE is required on newer Android versions when creating a PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (on) {
			// The wakeup type fires even in deep sleep, and the trigger time uses the
			// elapsed-realtime base to match SystemClock.elapsedRealtime.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + SESSION_INTERVAL_MS, pendingIntent);
		} else {
			alarmManager.cancel(pendingIntent);
		}
	}

	/** The first IPv4 address of this device that is not a loopback one, or "" when none. */
	public static String getLocalAddress(Context context) {
		try {
			// Interfaces and addresses are tried in the order the system returns them. The first
			// non-loopback IPv4 address wins, and IPv6 addresses are skipped.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			error("Logger", "getLocalAddress " + e.getMessage());
		}
		return "";
	}

	public static int getColor(Context context, int resId) {
		return ContextCompat.getColor(context, resId);
	}
}
