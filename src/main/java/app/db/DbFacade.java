/*
 * Static entry point to the app's SQLite store. initialize builds and opens one shared DbProvider,
 * and every other method passes its arguments to the provider method of the same name and returns
 * that result. initialize must run first. Until it succeeds the provider is null, and each method
 * returns a fallback instead of touching the database: false for boolean methods, -1 for inserts,
 * null for cursors and the bookmark list, and nothing for updateFavoriteSequences. Cursors
 * returned here belong to the caller, who closes them.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.SparseIntArray;

import com.garmelin.ssm.bookmark.BookmarkItem;

import java.util.ArrayList;

public class DbFacade {
	/**
	 * Guards only the check-and-create in initialize; the forwarding methods read provider without
	 * taking it.
	 */
	private static final Object lock = new Object();
	
	/**
	 * The single shared provider. It is null until initialize succeeds, and null again after a
	 * failed open.
	 */
	private static DbProvider   provider;
	
	/**
	 * Creates and opens the provider once; while it is non-null, a later call returns at once.
	 * open runs the helper's create or upgrade step through getWritableDatabase. SQLiteException
	 * is a subclass of SQLException, so a failure there lands in the catch below.
	 */
	public static void initialize(final Context context) {
		try {
			synchronized (lock) {
				if (provider != null) {
					return;
				}

				provider = new DbProvider(context);
				provider.open();
			}
		}catch (final SQLException e) {
			// Without this reset, the assignment above would keep a provider whose database never
			// opened, and the null checks in the other methods would pass. With it, a later
			// initialize call can try again.
			provider = null;
		}
	}
	
	/**
	 * Deletes every bookmark of the server. Returns true only if at least one row went, so a
	 * server with no bookmarks also gives false.
	 */
	public static boolean clearBookmarksByServer(final int server_rowid) {
		if (provider == null) {
			return false;
		}
		
		return provider.clearBookmarksByServer(server_rowid);
	}
	
	/**
	 * Returns the new row id, or -1 either when no provider exists or when SQLiteDatabase.insert
	 * fails; callers can't tell the two apart.
	 */
	public static long insertServer(final String name, final int addressType, final String host, final int port, final String ddns_id, final String id, final String password, final boolean save_id, final boolean auto_login) {
		if (provider == null) {
			return -1;
		}

		return provider.insertServer(name, addressType, host, port, ddns_id, id, password, save_id, auto_login);
	}
	
	/**
	 * Overwrites every column except login_time, so pass the current values for anything that
	 * should stay. Returns false when no row has this rowId.
	 */
	public static boolean updateServer(final int rowId, final String name, final int addressType, final String host, final int port, final String ddns_id, final String id, final String password, final boolean save_id, final boolean auto_login) {
		if (provider == null) {
			return false;
		}

		return provider.updateServer(rowId, name, addressType, host, port, ddns_id, id, password, save_id, auto_login);
	}
	
	public static boolean updateServerLoginTime(final int rowId, final long loginTime) {
		if (provider == null) {
			return false;
		}
		
		return provider.updateServerLoginTime(rowId, loginTime);
	}
	
	public static boolean updateServerAutoLogin(final int rowId, final boolean autoLogin) {
		if (provider == null) {
			return false;
		}
		
		return provider.updateServerAutoLogin(rowId, autoLogin);
	}
	
	public static boolean updateServerSaveId(int rowId, boolean saveId) {
		if (provider == null) {
			return false;
		}
		
		return provider.updateServerSaveId(rowId, saveId);
	}
	
	public static boolean updateServerId(int rowId, String id) {
		if (provider == null) {
			return false;
		}
		
		return provider.updateServerId(rowId, id);
	}
	
	public static boolean updateServerPassword(int rowId, String password) {
		if (provider == null) {
			return false;
		}
		
		return provider.updateServerPassword(rowId, password);
	}
	
	/**
	 * Deletes all servers with exactly this name. It leaves their bookmarks, favorites and
	 * profiles in place, since those rows are keyed by server rowid.
	 */
	public static boolean deleteServerByName(final String name) {
		if (provider == null) {
			return false;
		}
		
		return provider.deleteServerByName(name);
	}
	
	/**
	 * Rows come ordered by name; returns null only when there is no provider.
	 */
	public static Cursor queryServersByName() {
		if (provider == null) {
			return null;
		}

		return provider.queryServersByName();
	}
	
	/**
	 * At most one row: the server with the greatest login_time.
	 */
	public static Cursor queryLastLoginServer() {
		if (provider == null) {
			return null;
		}

		return provider.queryLastLoginServer();
	}
	
	public static Cursor queryServerById(final int rowId) {
		if (provider == null) {
			return null;
		}
		
		return provider.queryServerById(rowId);
	}

	/**
	 * false also covers a missing provider and a failed query, so false doesn't prove the name is
	 * free.
	 */
	public static boolean isServerNameExists(final String name) {
		if (provider == null) {
			return false;
		}
		
		return provider.isServerNameExists(name);
	}
	
	public static boolean deleteBookmark(final int rowId) {
		if (provider == null) {
			return false;
		}
		
		return provider.deleteBookmark(rowId);
	}
	
	/**
	 * Deletes the same rows as clearBookmarksByServer; both provider methods build equal where
	 * clauses for an int.
	 */
	public static boolean deleteBookmarksByServer(final int serverRowid) {
		if (provider == null) {
			return false;
		}
		
		return provider.deleteBookmarksByServer(serverRowid);
	}
	
	public static long insertBookmark(final int server_rowid, final byte[] thumbnail, final String device_uid, final String device_name, final long time, final String comment, final String camera_uid, final String camera_name, final int overlap, final String dst) {
		if (provider == null) {
			return -1;
		}
		
		return provider.insertBookmark(server_rowid, thumbnail, device_uid, device_name, time, comment, camera_uid, camera_name, overlap, dst);
	}
	
	public static boolean updateBookmarkComment(final int rowId, final String comment) {
		if (provider == null) {
			return false;
		}
		
		return provider.updateBookmarkComment(rowId, comment);
	}
	
	/**
	 * Removes the one bookmark with the smallest time for this server; returns false if the server
	 * has none.
	 */
	public static boolean deleteOldestBookmark(final int serverRowid) {
		if (provider == null) {
			return false;
		}
		
		return provider.deleteOldestBookmark(serverRowid);
	}
	
	/**
	 * Copies the server's bookmarks into BookmarkItem objects in the provider's order, newest time
	 * first, and closes the cursor. Returns null only when there is no provider; a server with no
	 * bookmarks gives an empty list.
	 */
	public static ArrayList<BookmarkItem> getBookmarkList(int server_rowid) {
		ArrayList<BookmarkItem> list = null;
		
		if (provider == null) {
			return list;
		}
		
		list = new ArrayList<BookmarkItem>();
		final Cursor cursor = provider.queryBookmarks(server_rowid);
		
		int count = cursor.getCount();
		
		// moveToFirst is followed by reads only when the count is positive. The do-while then
		// reads the first row before it advances.
		if (count > 0) {
			cursor.moveToFirst();
			do {
				BookmarkItem item = new BookmarkItem();
				// Columns are looked up by name, so these reads depend on the names in the
				// provider's bookmark projection, which includes rowid.
				item.rowId = cursor.getInt(cursor.getColumnIndex("rowid"));
				item.thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
				String device_uid = cursor.getString(cursor.getColumnIndex("device_uid"));
				item.deviceName = cursor.getString(cursor.getColumnIndex("device_name"));
				item.time = cursor.getLong(cursor.getColumnIndex("time"));
				item.comment = cursor.getString (cursor.getColumnIndex("comment"));
				item.cameraUid = cursor.getString(cursor.getColumnIndex("camera_uid"));
				item.cameraName = cursor.getString(cursor.getColumnIndex("camera_name"));
				item.overlap = cursor.getInt   (cursor.getColumnIndex("overlap"));
				item.dst = cursor.getString(cursor.getColumnIndex("dst"));
				
				list.add(item);
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		
		return list;
	}
	
	/**
	 * The favorite gets a sequence one above the server's current highest, so it sorts last in
	 * queryFavoritesBySequence.
	 */
	public static long insertFavorite(final int server_rowid, final byte[] thumbnail, final byte[] camera_uid, final String comment, final long update_time) {
		if (provider == null) {
			return -1;
		}
		
		return provider.insertFavorite(server_rowid, thumbnail, camera_uid, comment, update_time);
	}
	
	public static boolean updateFavoriteComment(final int rowId, final String comment) {
		if (provider == null) {
			return false;
		}
		
		return provider.updateFavoriteComment(rowId, comment);
	}
	
	public static boolean updateFavoriteThumbnail(final int rowId, final byte[] thumbnail, final long updateTime) {
		if (provider == null) {
			return false;
		}
		
		return provider.updateFavoriteThumbnail(rowId, thumbnail, updateTime);
	}
	
	/**
	 * seqMap maps each favorite rowid to its new sequence; the provider applies all of them in one
	 * transaction.
	 */
	public static void updateFavoriteSequences(final SparseIntArray seqMap) {
		if (provider == null) {
			return;
		}
		
		provider.updateFavoriteSequences(seqMap);
	}
	
	public static boolean deleteFavorite(final int rowId) {
		if (provider == null) {
			return false;
		}
		
		return provider.deleteFavorite(rowId);
	}
	
	public static boolean deleteFavoritesOfServer(final int serverRowid) {
		if (provider == null) {
			return false;
		}
		
		return provider.deleteFavoritesOfServer(serverRowid);
	}
	
	public static boolean clearFavoritesOfServer(final int serverRowid) {
		if (provider == null) {
			return false;
		}
		
		return provider.clearFavoritesOfServer(serverRowid);
	}
	
	public static Cursor queryFavoritesBySequence(final int serverRowid) {
		if (provider == null) {
			return null;
		}
		
		return provider.queryFavoritesBySequence(serverRowid);
	}
	
	/**
	 * Removes the favorite with the smallest update_time for this server.
	 */
	public static boolean deleteOldestFavorite(final int serverRowid) {
		if (provider == null) {
			return false;
		}
		
		return provider.deleteOldestFavorite(serverRowid);
	}
	
	public static Cursor queryFavorite(final int rowId) {
		if (provider == null) {
			return null;
		}
		
		return provider.queryFavorite(rowId);
	}
	
	/**
	 * Only changes an existing row; for a name without a row it returns false.
	 */
	public static boolean updatePermission(final String permission_name, final boolean permission_state) {
		if (provider == null) {
			return false;
		}
		
		return provider.updatePermission(permission_name, permission_state);
	}
	
	/**
	 * Also returns false when no provider exists, so false can't tell "not granted" from "not
	 * initialized".
	 */
	public static boolean isPermissionGranted(final String permission_name) {
		if (provider == null) {
			return false;
		}
		
		return provider.isPermissionGranted(permission_name);
	}
	
	public static long insertMultiProfile(final int serverRowId, final String cameraUid, final int profileIndex) {
		if (provider == null) {
			return -1;
		}
		
		return provider.insertMultiProfile(serverRowId, cameraUid, profileIndex);
	}
	
	public static Cursor queryProfiles(final int serverRowid) {
		if (provider == null) {
			return null;
		}
		
		return provider.queryProfiles(serverRowid);
	}
	
	public static boolean updateProfileIndex(final int rowId, final int profileIndex) {
		if (provider == null) {
			return false;
		}
		
		return provider.updateProfileIndex(rowId, profileIndex);
	}
}
