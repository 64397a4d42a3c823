/*
 * Stores a start time from the monotonic clock and reports the seconds since then as a float.
 */
package app.util;

import android.os.SystemClock;

/**
 * Measures the time since it was created or last reset.
 */
public class ElapsedTimer {
	private long startTime;

	public ElapsedTimer() {
		reset();
	}

	public void reset() {
		startTime = SystemClock.elapsedRealtime();
	}

	public float elapsedSeconds() {
		// elapsedRealtime counts deep sleep and ignores wall-clock changes; 1500 ms gives 1.5.
		return (SystemClock.elapsedRealtime() - startTime) / 1000.0f;
	}
}
