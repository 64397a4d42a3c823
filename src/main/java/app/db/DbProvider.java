/*
 * Wraps one writable SQLiteDatabase with five tables (server, bookmark, favorite, multiprofile and
 * permissions) and turns calls into inserts, updates, deletes and queries on it. open must run
 * before any other method. It builds the nested DbOpenHelper, which creates or upgrades the
 * schema, and stores the database handle that every other method uses. Rows are identified by
 * SQLite's implicit rowid, which each column projection selects first. Update and delete methods
 * return true when at least one row changed.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseIntArray;

import app.util.CryptoUtil;

import com.garmelin.ssm21.TheApp;

public class DbProvider {
	/**
	 * Set by open; the database handle below was taken from it.
	 */
	private DbOpenHelper    helper;
	/**
	 * Null until open runs; every other method dereferences it.
	 */
	private SQLiteDatabase  database;
	/**
	 * Kept from the constructor only to build the helper in open.
	 */
	private Context         context;
	
	/**
	 * rowid must stay first in these projections, because deleteOldestBookmark and
	 * deleteOldestFavorite read it with getInt(0).
	 */
	private static final String[] SERVER_COLUMNS = new String[] {
		"rowid",
		"name",
		"address_type",
		"host",
		"port",
		"ddns_id",
		"id",
		"password",
		"save_id",
		"auto_login",
		"login_time"
	};
	
	/**
	 * Projection for queryBookmarks and deleteOldestBookmark; DbFacade.getBookmarkList reads these
	 * names from it.
	 */
	private static final String[] BOOKMARK_COLUMNS = new String[] {
		"rowid",
		"server_rowid",
		"thumbnail",
		"device_uid",
		"device_name",
		"time",
		"comment",
		"camera_uid",
		"camera_name",
		"overlap",
		"dst"
	};
	
	/**
	 * Projection for the favorite queries. getLastSequence finds sequence by name, so only rowid's
	 * place is fixed.
	 */
	private static final String[] FAVORITE_COLUMNS = new String[] {
		"rowid",
		"server_rowid",
		"thumbnail",
		"camera_uid",
		"comment",
		"sequence",
		"update_time"
	};
	
	/**
	 * Projection returned by queryProfiles.
	 */
	private static final String[] MULTIPROFILE_COLUMNS = new String[] {
		"rowid",
		"server_rowid",
		"camera_uid",
		"profile_index"
	};
	
	/**
	 * Opens ssm.db at schema version 201707051. SQLiteOpenHelper calls onCreate for a new file and
	 * onUpgrade when the stored version is lower.
	 */
	private static class DbOpenHelper extends SQLiteOpenHelper {
		public DbOpenHelper(final Context context) {
			super(context, "ssm.db", null, 201707051);
		}
		
		@Override
		public void onCreate(final SQLiteDatabase db) {
			// The tables declare no key column; the implicit rowid serves as each row's id.
			db.execSQL("CREATE TABLE IF NOT EXISTS server ("
					+ "name TEXT,"
					+ "address_type INTEGER,"
					+ "host TEXT,"
					+ "port INTEGER,"
					+ "ddns_id TEXT,"
					+ "id TEXT,"
					+ "password TEXT,"
					+ "save_id BOOLEAN,"
					+ "auto_login BOOLEAN,"
					+ "login_time TEXT);");
			
			// SQLite treats these declared types as affinities, so the columns accept what
			// insertBookmark writes even where the Java type differs from the declared one.
			db.execSQL("CREATE TABLE IF NOT EXISTS bookmark ("
					+ "server_rowid INTEGER,"
					+ "thumbnail BLOB,"
					+ "device_uid INTEGER,"
					+ "device_name TEXT,"
					+ "time TEXT,"
					+ "comment TEXT,"
					+ "camera_uid INTEGER,"
					+ "camera_name TEXT,"
					+ "overlap INTEGER,"
					+ "dst TEXT);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS favorite ("
					+ "server_rowid INTEGER,"
					+ "thumbnail BLOB,"
					+ "camera_uid BLOB,"
					+ "comment TEXT,"
					+ "sequence INTEGER,"
					+ "update_time TEXT);");
			
			// server_rowid is TEXT here, unlike the other tables, so the int from
			// insertMultiProfile is stored as text. The quoted literal in queryProfiles then
			// compares as text and still matches.
			db.execSQL("CREATE TABLE IF NOT EXISTS multiprofile ("
					+ "server_rowid TEXT,"
					+ "camera_uid TEXT,"
					+ "profile_index INTEGER);");
			
			// permission_name is the primary key, so each name has at most one row.
			db.execSQL("CREATE TABLE IF NOT EXISTS permissions ("
					+ "permission_name TEXT primary key, "
					+ "permission_state BOOLEAN);");
			
			// Seeds the permission row. updatePermission only changes existing rows, and
			// isPermissionGranted expects the row to exist.
			db.execSQL("INSERT INTO permissions (permission_name, permission_state) VALUES" +
            		"('writeexternal', '" + false + "')");
		}
		
		/**
		 * Each step runs when the old version is below the version that added its tables. For
		 * example, upgrading from 201309043 skips the first step, since 201309043 < 201309043 is
		 * false, and runs only the permissions step. Both steps use IF NOT EXISTS and swallow
		 * SQLException, so a step over a schema that already has its table leaves that table
		 * unchanged.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			if (oldVersion < 201309043) {
				try {
					db.execSQL("CREATE TABLE IF NOT EXISTS favorite ("
							+ "server_rowid INTEGER,"
							+ "thumbnail BLOB,"
							+ "camera_uid BLOB,"
							+ "comment TEXT,"
							+ "sequence INTEGER,"
							+ "update_time TEXT);");
				}catch (final SQLException e) {
				}
			}
			
			if (oldVersion < 201610301) {
				try {
					db.execSQL("CREATE TABLE IF NOT EXISTS permissions ("
							+ "permission_name TEXT primary key, "
							+ "permission_state BOOLEAN);");
					
					// If the row already exists, the primary key makes this insert fail; the catch
					// keeps that from aborting the upgrade.
					db.execSQL("INSERT INTO permissions (permission_name, permission_state) VALUES" +
		            		"('writeexternal', '" + false + "')");
				}catch (final SQLException e) {
				}
			}
		}
	}
	
	/**
	 * Stores only the context; nothing opens until open is called.
	 */
	public DbProvider(final Context context) {
		this.context = context;
	}
	
	/**
	 * getWritableDatabase may throw SQLiteException. Returning this lets construction and opening
	 * be chained, as DbFacade does.
	 */
	public DbProvider open() {
		helper   = new DbOpenHelper(context);
		database = helper.getWritableDatabase();
		
		return this;
	}
	
	/**
	 * Returns the new rowid, or -1 when SQLiteDatabase.insert fails. login_time stays null until
	 * updateServerLoginTime sets it.
	 */
	public long insertServer(final String name, final int addressType, final String host, final int port, final String ddns_id, final String id, final String password, final boolean save_id, final boolean auto_login) {
		final ContentValues initialValues = new ContentValues();
		
		initialValues.put("name",         name);
		initialValues.put("address_type", addressType);
		initialValues.put("host",         host);
		initialValues.put("port",         port);
		initialValues.put("ddns_id",      ddns_id);
		// id and password are stored as CryptoUtil.encrypt returns them for TheApp.randomToken.
		// The query methods hand back these stored values unchanged.
		initialValues.put("id",           CryptoUtil.encrypt(TheApp.randomToken, id));
		initialValues.put("password",     CryptoUtil.encrypt(TheApp.randomToken, password));
		initialValues.put("save_id",      save_id);
		initialValues.put("auto_login",   auto_login);
		
		return database.insert("server", null, initialValues);
	}
	
	public boolean updateServer(final int rowId, final String name, final int addressType, final String host, final int port, final String ddns_id, final String id, final String password, final boolean save_id, final boolean auto_login) {
		final ContentValues updateValues = new ContentValues();
		
		updateValues.put("name",         name);
		updateValues.put("address_type", addressType);
		updateValues.put("host",         host);
		updateValues.put("port",         port);
		updateValues.put("ddns_id",      ddns_id);
		updateValues.put("id",           CryptoUtil.encrypt(TheApp.randomToken, id));
		updateValues.put("password",     CryptoUtil.encrypt(TheApp.randomToken, password));
		updateValues.put("save_id",      save_id);
		updateValues.put("auto_login",   auto_login);
		
		// Formats the int into a quoted literal; for example, rowid 7 gives rowid='7'. An int
		// can't carry a quote into the clause.
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("server", updateValues, whereClause, null) > 0;
	}
	
	/**
	 * Changes only login_time, the column queryLastLoginServer ranks servers by.
	 */
	public boolean updateServerLoginTime(final int rowId, final long loginTime) {
		final ContentValues updateValues = new ContentValues();
		
		updateValues.put("login_time", loginTime);
		
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("server", updateValues, whereClause, null) > 0;
	}
	
	public boolean updateServerAutoLogin(final int rowId, final boolean autoLogin) {
		final ContentValues updateValues = new ContentValues();
		
		updateValues.put("auto_login", autoLogin);
		
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("server", updateValues, whereClause, null) > 0;
	}
	
	public boolean updateServerSaveId(int rowId, boolean saveId) {
		final ContentValues updateValues = new ContentValues();
		
		updateValues.put("save_id", saveId);
		
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("server", updateValues, whereClause, null) > 0;
	}
	
	/**
	 * Rewrites only id, passed through CryptoUtil.encrypt as in insertServer, so every stored id
	 * stays in one form.
	 */
	public boolean updateServerId(int rowId, String id) {
		final ContentValues updateValues = new ContentValues();
		
		updateValues.put("id", CryptoUtil.encrypt(TheApp.randomToken, id));
		
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("server", updateValues, whereClause, null) > 0;
	}
	
	public boolean updateServerPassword(int rowId, String password) {
		final ContentValues updateValues = new ContentValues();
		
		updateValues.put("password", CryptoUtil.encrypt(TheApp.randomToken, password));
		
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("server", updateValues, whereClause, null) > 0;
	}
	
	public boolean deleteServerByName(final String name) {
		// Doubling single quotes keeps the name inside the literal: it's becomes name='it''s'. The
		// match is exact, and every row with that name is deleted.
		final String whereClause = String.format("name='%s'", name.replace("'", "''"));
		
		return database.delete("server", whereClause, null) > 0;
	}
	
	public Cursor queryServersByName() {
		return database.query("server", SERVER_COLUMNS, null, null, null, null, "name");
	}
	
	public Cursor queryLastLoginServer() {
		// Orders by login_time descending with a limit of one. A server that never logged in has a
		// null login_time, which SQLite sorts last in descending order.
		return database.query("server", SERVER_COLUMNS, null, null, null, null, "login_time DESC", "1");
	}
	
	public Cursor queryServerById(final int rowId) {
		final String whereClause = String.format("rowid='%s'", rowId);
		
		// rowid is unique, so the ordering and limit change nothing; the cursor has zero or one
		// row.
		return database.query("server", SERVER_COLUMNS, whereClause, null, null, null, "login_time DESC", "1");
	}
	
	public boolean isServerNameExists(final String name) {
		boolean isExists = false;
		Cursor cursor = null;
		
		try {
			// Uses the same quote doubling as deleteServerByName, so a name with an apostrophe
			// still forms a valid literal.
			final String whereClause = String.format("name='%s'", name.replace("'", "''"));
			
			// The full projection is fetched only to count the rows.
			cursor = database.query(false, "server", SERVER_COLUMNS, whereClause, null, null, null, null, null);
			
			if ((cursor != null) && (cursor.getCount() > 0)) {
				isExists = true;
			}
			
			if (cursor != null) {
				cursor.close();		
			}
		}catch (final SQLException e) {
		}
		
		return isExists;
	}
	
	public boolean deleteBookmark(final int rowId) {
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.delete("bookmark", whereClause, null) > 0;
	}
	
	/**
	 * %d here and %s in clearBookmarksByServer print the same digits for an int, so both methods
	 * delete the same rows.
	 */
	public boolean deleteBookmarksByServer(final int serverRowid) {
		final String whereClause = String.format("server_rowid='%d'", serverRowid);
		
		return database.delete("bookmark", whereClause, null) > 0;
	}
	
	public boolean clearBookmarksByServer(final int server_rowid) {
		final String whereClause = String.format("server_rowid='%s'", server_rowid);
		
		return database.delete("bookmark", whereClause, null) > 0;
	}
	
	public long insertBookmark(final int server_rowid, final byte[] thumbnail, final String device_uid, final String device_name, final long time, final String comment, final String camera_uid, final String camera_name, final int overlap, final String dst) {
		final ContentValues initialValues = new ContentValues();
		
		initialValues.put("server_rowid",  server_rowid);
		initialValues.put("thumbnail",     thumbnail);
		initialValues.put("device_uid",    device_uid);
		initialValues.put("device_name",   device_name);
		initialValues.put("time",          time);
		initialValues.put("comment",       comment);
		initialValues.put("camera_uid",    camera_uid);
		initialValues.put("camera_name",   camera_name);
		initialValues.put("overlap",       overlap);
		initialValues.put("dst",           dst);
		
		// Returns the new rowid, or -1 when the insert fails.
		return database.insert("bookmark", null, initialValues);
	}
	
	public boolean updateBookmarkComment(final int rowId, final String comment) {
		final ContentValues updateValues = new ContentValues();
		
		updateValues.put("comment", comment);
		
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("bookmark", updateValues, whereClause, null) > 0;
	}
	
	public Cursor queryBookmarks(final int serverRowid) {
		final String whereClause = String.format("server_rowid='%d'", serverRowid);
		
		// Newest time first; getBookmarkList keeps this order.
		return database.query("bookmark", BOOKMARK_COLUMNS, whereClause, null, null, null, "time DESC");
	}
	
	/**
	 * Sorting by time descending and taking the last row picks the smallest time. For example,
	 * times 100, 300 and 200 come back as 300, 200, 100, so the row with 100 is deleted. Returns
	 * false when the server has no bookmarks or when the query or delete throws SQLException.
	 */
	public boolean deleteOldestBookmark(final int serverRowid) {
		try {
			final String whereClause = String.format("server_rowid='%d'", serverRowid);
			final Cursor cursor = database.query("bookmark", BOOKMARK_COLUMNS, whereClause, null, null, null, "time DESC");
			
			if (cursor != null) {
				if (cursor.moveToLast()) {
					// The rowid is read before close, because a closed cursor can no longer be
					// read.
					final String deleteClause = String.format("rowid='%s'", cursor.getInt(0));
					
					cursor.close();
					
					return database.delete("bookmark", deleteClause, null) > 0;
				}
					
					cursor.close();
			}
		}catch (final SQLException e) {
		}
		
		return false;
	}
	
	public long insertFavorite(final int server_rowid, final byte[] thumbnail, final byte[] camera_uid, final String comment, final long update_time) {
		final ContentValues initialValues = new ContentValues();
		// Sequences count up per server. With existing sequences 1, 2 and 5 the new row gets 6,
		// and a server's first favorite gets 0 + 1 = 1.
		long sequence = getLastSequence(server_rowid) + 1;
		
		initialValues.put("server_rowid",  server_rowid);
		initialValues.put("thumbnail",     thumbnail);
		initialValues.put("camera_uid",    camera_uid);
		initialValues.put("comment",       comment);
		initialValues.put("sequence",      sequence);
		initialValues.put("update_time",   update_time);
		
		return database.insert("favorite", null, initialValues);
	}
	
	public boolean updateFavoriteComment(final int rowId, final String comment) {
		final ContentValues udpateValues = new ContentValues();
		
		udpateValues.put("comment", comment);
		
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("favorite", udpateValues, whereClause, null) > 0;
	}
	
	public boolean updateFavoriteThumbnail(final int rowId, final byte[] thumbnail, final long update_time) {
		final ContentValues udpateValues = new ContentValues();
		
		udpateValues.put("thumbnail", thumbnail);
		udpateValues.put("update_time", update_time);
		
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("favorite", udpateValues, whereClause, null) > 0;
	}
	
	/**
	 * Keys are favorite rowids and values their new sequences. A key with no matching row changes
	 * nothing, since update's count of 0 is ignored.
	 */
	public void updateFavoriteSequences(final SparseIntArray seqMap) {
		// One ContentValues is reused across the loop, because each put replaces its single
		// sequence entry.
		final ContentValues updateValues = new ContentValues();
		
		database.beginTransaction();
		
		try {
			for (int i = 0, count = seqMap.size(); i < count; i++) {
				final int rowId = seqMap.keyAt(i);
				
				updateValues.put("sequence", seqMap.get(rowId));
				
				final String whereClause = String.format("rowid='%s'", rowId);
				
				database.update("favorite", updateValues, whereClause, null);
			}
			
			// Reached only when every update has returned. If one throws, endTransaction rolls all
			// of them back, so a reorder is never half applied.
			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}
	
	/**
	 * The name is bound as an argument rather than formatted into the SQL. A row must exist for
	 * it, since the result of moveToNext isn't checked before getInt. updatePermission stores a
	 * boolean as 1 or 0, and the seeded text 'false' reads as 0, so only a stored true returns
	 * true.
	 */
	public boolean isPermissionGranted(final String name) {
		final String sql = "SELECT permission_state" +
			  " FROM permissions" +
			  " WHERE permission_name=?";
		final Cursor cursor = database.rawQuery(sql, new String[] { name });
		cursor.moveToNext();
		final boolean state = (cursor.getInt(0) == 1) ? true : false;
		cursor.close();
		
		return state;
	}
	
	/**
	 * Only updates. No row is created for a new name, so such a call returns false.
	 */
	public boolean updatePermission(final String permission_name, final boolean permission_state) {
		final ContentValues updateValues = new ContentValues();
		
		updateValues.put("permission_state", permission_state);
		
		final String whereClause = "permission_name=?";
		
		return database.update("permissions", updateValues, whereClause, new String[] { permission_name }) > 0;
	}
	
	public boolean deleteFavorite(final int rowId) {
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.delete("favorite", whereClause, null) > 0;
	}
	
	public boolean deleteFavoritesOfServer(final int serverRowid) {
		final String whereClause = String.format("server_rowid='%d'", serverRowid);
		
		return database.delete("favorite", whereClause, null) > 0;
	}
	
	/**
	 * Deletes the same rows as deleteFavoritesOfServer; the two where clauses print the same
	 * digits.
	 */
	public boolean clearFavoritesOfServer(final int serverRowid) {
		final String whereClause = String.format("server_rowid='%s'", serverRowid);
		
		return database.delete("favorite", whereClause, null) > 0;
	}
	
	public Cursor queryFavoritesBySequence(final int serverRowid) {
		final String whereClause = String.format("server_rowid='%d'", serverRowid);
		
		// Ascending sequence is the display order that insertFavorite and updateFavoriteSequences
		// maintain.
		return database.query("favorite", FAVORITE_COLUMNS, whereClause, null, null, null, "sequence ASC");
	}
	
	/**
	 * Uses the same last-of-descending pick as deleteOldestBookmark, but on update_time, so the
	 * favorite with the smallest update_time is removed.
	 */
	public boolean deleteOldestFavorite(final int serverRowid) {
		try {
			final String whereClause = String.format("server_rowid='%d'", serverRowid);
			final Cursor cursor = database.query("favorite", FAVORITE_COLUMNS, whereClause, null, null, null, "update_time DESC");
			
			if (cursor != null) {
				if (cursor.moveToLast()) {
					final String deleteClause = String.format("rowid='%s'", cursor.getInt(0));
					
					cursor.close();
					
					return database.delete("favorite", deleteClause, null) > 0;
				}
				
				cursor.close();
			}
		}catch (final SQLException e) {
		}
		
		return false;
	}
	
	public Cursor queryFavorite(final int rowId) {
		final String whereClause = String.format("rowid='%s'", rowId);
		
		// Zero or one row, as rowid is unique.
		return database.query("favorite", FAVORITE_COLUMNS, whereClause, null, null, null, null);
	}
	
	/**
	 * Reads the last row of the ascending list, which holds the highest sequence. Returns 0 when
	 * the server has no favorites or the cursor is null.
	 */
	private long getLastSequence(final int serverRowid) {
		final Cursor cursor = queryFavoritesBySequence(serverRowid);
		
		if (cursor == null) {
			return 0;
		}
		
		long result = 0;
		
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			// getInt reads the value as an int before it widens to long.
			result = cursor.getInt(cursor.getColumnIndex("sequence"));
		}
		
		cursor.close();
		
		return result;
	}
	
	public long insertMultiProfile(final int server_rowid, final String camera_uid, final int profile_index) {
		final ContentValues initialValues = new ContentValues();
		
		initialValues.put("server_rowid",  server_rowid);
		initialValues.put("camera_uid",    camera_uid);
		initialValues.put("profile_index", profile_index);
		
		// Returns the new rowid, or -1 when the insert fails.
		return database.insert("multiprofile", null, initialValues);
	}
	
	public Cursor queryProfiles(final int serverRowid) {
		final String whereClause = String.format("server_rowid='%s'", serverRowid);
		
		return database.query("multiprofile", MULTIPROFILE_COLUMNS, whereClause, null, null, null, null);
	}
	
	public boolean updateProfileIndex(final int rowId, final int profileIndex) {
		final ContentValues updateValues = new ContentValues();
		
		updateValues.put("profile_index", profileIndex);
		
		final String whereClause = String.format("rowid='%s'", rowId);
		
		return database.update("multiprofile", updateValues, whereClause, null) > 0;
	}
}
