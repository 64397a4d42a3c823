/*
 * Caches, for one server id, which profile index each camera uses, reading the rows through
 * DbFacade. The constructor fills the cache, and lookups scan it in memory. Both write methods
 * change the database first and then reload the whole cache, so the cache matches the table after
 * each change.
 */
package com.garmelin.ssm.live;

import android.content.Context;
import android.database.Cursor;

import app.db.DbFacade;

import app.util.Logger;

import java.util.ArrayList;

/**
 * 멀티 프로파일 정보를 관리 한다.
 */
public class MultiProfileData {
    /**
     * rowId is the database row key that setProfileIndex uses to update an existing entry.
     */
    class ProfileEntry {
        private int rowId;
        private String cameraUid;
        private int profileIndex;
    }

    private int serverUid;
    /**
     * Cleared and refilled by loadMultiProfileData and scanned in load order, so if a camera UID
     * appears twice the first row wins.
     */
    private ArrayList<ProfileEntry> profiles = new ArrayList<>();

    /**
     * 생성자
     *     - UID 정보를 통해 DB 로 부터 멀티 프로파일 정보를 읽어두도록 한다.
     *
     * @param serverUid
     */
    public MultiProfileData(Context context, int serverUid) {
        Logger.log("MultiProfileData", "MultiProfileData()");

        this.serverUid = serverUid;

        loadMultiProfileData(serverUid);
    }

    /**
     * Returns -1 for a camera with no profile row, and also for a null cameraUid, since
     * equals(null) is false.
     */
    public int getProfileIndex(String cameraUid) {
        if (profiles == null) {
            return -1;
        }

        for (int loop = 0; loop < profiles.size(); loop++) {
            if (profiles.get(loop).cameraUid.equals(cameraUid)) {
                return profiles.get(loop).profileIndex;
            }
        }

        return -1;
    }

    public int updateProfileIndex(String cameraUid, int profileIndex) {
        // The insert result comes back as a long and the cast keeps only its low 32 bits; the
        // cache is reloaded whether or not the insert worked.
        int result = (int)DbFacade.insertMultiProfile(serverUid, cameraUid, profileIndex);

        loadMultiProfileData(serverUid);

        return result;
    }

    public void loadMultiProfileData(int serverUid) {
        Logger.log("MultiProfileData", "loadMultiProfileData() serverUid : " + serverUid);

        // Clearing comes first, so a null cursor leaves an empty cache rather than stale entries.
        profiles.clear();

        Cursor cursor = DbFacade.queryProfiles(serverUid);

        if (cursor == null)
            return;

        // The do-while reads a row before it checks moveToNext, so this guard keeps an empty
        // cursor from being read.
        if (cursor.getCount() > 0) {
            Logger.log("MultiProfileData", "loadMultiProfileData() Profile Count : " + cursor.getCount());

            cursor.moveToFirst();

            do {
                ProfileEntry entry = new ProfileEntry();

                entry.rowId = cursor.getInt(cursor.getColumnIndex("rowid"));
                entry.cameraUid = cursor.getString(cursor.getColumnIndex("camera_uid"));
                entry.profileIndex = cursor.getInt(cursor.getColumnIndex("profile_index"));
                profiles.add(entry);

                Logger.log("MultiProfileData", "Add Profile CameraUid : " + entry.cameraUid + " ProfileIndex : " + entry.profileIndex);
            } while(cursor.moveToNext());

        }

        // Closed on both the rows and no-rows paths; only a null cursor returns before this.
        cursor.close();
    }


    /**
     * Updates only a camera already in the cache and returns false without touching the database
     * otherwise, unlike updateProfileIndex, which inserts.
     */
    public boolean setProfileIndex(String cameraUid, int profileIndex) {
        if (profiles == null) {
            return false;
        }

        Logger.log("MultiProfileData", "updateMultiProfileIndex() cameraUid : " + cameraUid + ", profileIndex : " + profileIndex);

        for(int loop = 0; loop < profiles.size(); loop++) {
            if (profiles.get(loop).cameraUid.equals(cameraUid)) {
                boolean result = DbFacade.updateProfileIndex(profiles.get(loop).rowId, profileIndex);
                loadMultiProfileData(serverUid);
                return result;
            }
        }

        return false;
    }
}
