/*
 * Static helpers for date and time strings in the default locale, screen size class and dp/px
 * conversion, and Java serialization of objects to byte arrays. Others handle the per-server
 * thumbnail files in an app-private directory, the active network state and the external storage
 * path. Serialization and thumbnail-writing failures are logged through Logger and become null
 * results or are ignored, never thrown.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Small helpers: dates, screen sizes, object (de)serialization, the favorite thumbnail files and
 * the network state.
 */
public class AppUtils {
	/** Favorite thumbnails are kept as <app dir "favorite">/<server id>/<row id>. */
	private static final String THUMBNAIL_DIR = "favorite";

	/** month counts from 0. */
	public static String formatDate(int year, int month, int day) {
		// The medium date style follows the default locale. Month 0 is January, and
		// GregorianCalendar rolls an out-of-range day over into the next month.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(year, month, day).getTime());
	}

	public static String formatTimestamp(long millis) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(millis));
	}

	public static String currentDateTime() {
		// The pattern is fixed with a 24-hour clock, so the field order is the same in every
		// locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
	}

	public static String getCurrentTimeString() {
		return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date());
	}

	public static boolean isTabletLayout(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Both LARGE and XLARGE count, since the size constants increase with screen size.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int dpToPx(Context context, int dp) {
		// applyDimension returns a float that the cast truncates: 10 dp at density 1.5 gives 15
		// px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int pxToDp(Context context, int px) {
		// This also truncates: 25 px at density 1.5 gives 16 dp, not 17.
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	public static byte[] serialize(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			// An object that is not Serializable fails with NotSerializableException, which is an
			// IOException, so the method returns null instead of throwing.
			return bytes.toByteArray();
		} catch (IOException e) {
			Logger.error("AppUtils", "serialize " + e.getMessage());
			return null;
		}
	}

	public static Object deserialize(byte[] data) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			// Any failure, such as an unknown class or corrupt bytes, ends in null, so a null
			// result cannot tell a stored null from an error.
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			Logger.error("AppUtils", "deserialize " + e.getMessage());
			return null;
		}
	}

	private static File thumbnailDirectory(Context context, int serverId) {
		// getDir creates the private base directory when needed; only writeThumbnailFile creates
		// the per-server subdirectory.
		return new File(context.getDir(THUMBNAIL_DIR, Context.MODE_PRIVATE), String.valueOf(serverId));
	}

	public static void writeThumbnailFile(Context context, int serverId, int rowId, byte[] image) {
		File directory = thumbnailDirectory(context, serverId);
		// The result is not checked. If the directory cannot be made, the FileOutputStream below
		// fails and the error is logged.
		directory.mkdirs();
		try {
			// An existing file for the same row is overwritten.
			FileOutputStream out = new FileOutputStream(new File(directory, String.valueOf(rowId)));
			out.write(image);
			out.close();
		} catch (IOException e) {
			Logger.error("AppUtils", "writeThumbnailFile " + e.getMessage());
		}
	}

	public static void deleteThumbnailFile(Context context, int serverId, int rowId) {
		// The result of delete is not checked, so a missing file is silently ignored.
		new File(thumbnailDirectory(context, serverId), String.valueOf(rowId)).delete();
	}

	public static void deleteThumbnailDirectory(Context context, int serverId) {
		File directory = thumbnailDirectory(context, serverId);
		// File.delete fails on a non-empty directory, so the files are removed first, without
		// descending into nested directories. listFiles returns null when the directory does not
		// exist.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		directory.delete();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/** The external storage directory, or null when it is not mounted. */
	public static String getExternalStoragePath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
