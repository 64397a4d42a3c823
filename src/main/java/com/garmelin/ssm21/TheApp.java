/*
 * Prepares process-wide state. The static block runs once when the class is loaded, before
 * onCreate: it sets the NEON flag for three device models, calls MediaStream.callNativeLibrary and
 * stores a temporary random token. onCreate then narrows the default locale to a supported list,
 * logs build and device details and initializes the database and settings store. Static helpers
 * give activities the build date, their orientation and a shared status bar height.
 */
package com.garmelin.ssm21;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;

import app.base.BaseApplication;
import app.db.DbFacade;
import app.util.AppUtils;
import app.util.SettingsStore;
import app.util.Logger;

import com.samsung.techwin.ipolis.stream.CNBUtil;
import com.samsung.techwin.ipolis.stream.MediaStream;

import java.util.Arrays;
import java.util.Locale;

public class TheApp extends BaseApplication {
    public static int instanceCount;
    public static Locale locale; // chooseLocale() 실행 결과 적용
    /**
     * Starts empty and is then overwritten by the static block, which runs after this initializer
     * because both execute in textual order.
     */
    public static String randomToken = "";

    public static String version = "2.10.8";

    static {
        boolean isNeon = (Build.MODEL.equals("SHW-M100S") || Build.MODEL.equals("SHW-M130K") || Build.MODEL
                .equals("SHW-M110S"));

        // The NEON flag is set before the native library call.
        MediaStream.setNeon(isNeon);

        MediaStream.callNativeLibrary();

        randomToken = new CNBUtil().getTemporaryRandomString();
        Logger.log("TheApp", "[loadSo] modelName : " + Build.MODEL + ", isNeon : " + isNeon);
    }

    public static String getBuildDate(Context ctx) {
        int _year = 0, _month = 0, _day = 0;
        // Each resource is parsed in turn. If one fails, the values parsed before it are kept and
        // the rest stay 0, and the month is shifted only when all three succeed; for example, a
        // month of "3" becomes 2.
        try {
            _year = Integer.parseInt(ctx.getText(R.string.Build_year).toString());
            _month = Integer.parseInt(ctx.getText(R.string.Build_month).toString());
            _day = Integer.parseInt(ctx.getText(R.string.Build_day).toString());
            // 월은 0부터 시작
            _month--;
        } catch (Exception e) {
            Logger.log("TheApp",
                    "[getBuildDate] Date Parsing Exception : " + Log.getStackTraceString(e));
        }

        return AppUtils.formatDate(_year, _month, _day);
    }

    /**
     * Stays 0 until setStatusBarHeight is called.
     */
    private static int statusBarHeight;

    /**
     * The top of the window's visible frame, below the status bar.
     * 
     * @param height the status bar height in pixels
     */
    public static void setStatusBarHeight(int height) {
        statusBarHeight = height;
    }

    public static void applyOrientation(Activity activity) {
        Logger.log("TheApp", "############ setRequestedOrientation()");

        if (activity == null) {
            return;
        }

        // Chosen per activity from the tablet layout check.
        int orientation = (AppUtils.isTabletLayout(activity))
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Tablets are left free to rotate, and other devices are locked to portrait.
        activity.setRequestedOrientation(orientation);
    }

    // 지원하는 locale 설정
    public static void chooseLocale() {
        locale = Locale.getDefault();

        Logger.log("TheApp", "############ chooseLocale() Current Locale : " + locale.toString());
        String[] array = {
                "zh_CN",
                "hr_HR", "cs_CZ", "da_DK",
                "nl_NL", "en_GB", "en_US",
                "fi_FI", "fr_FR", "de_DE",
                "el_GR", "hu_HU", "it_IT",
                "ja_JP", "ko_KR", "nb_NO",
                "pl_PL", "pt_PT", "ro_RO",
                "ru_RU", "sr_RS", "es_ES",
                "sv_SE", "tr_TR"
        };

        // toString yields language_COUNTRY, such as ko_KR, and the match is exact: en_AU or a bare
        // ko is not listed, so the locale becomes Locale.ENGLISH and is set as the process
        // default.
        String deviceLocale = locale.toString();
        if (!Arrays.asList(array).contains(deviceLocale)) {
            locale = Locale.ENGLISH;
            Locale.setDefault(locale);
        }

        Logger.log("TheApp", "chooseLocale() Choosed Locale: " + locale.toString());
    }

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("TheApp", "############ onCreate()");

        chooseLocale();

        // Build/Device 사양, SDK 정보
        Logger.log("TheApp", "onCreate() Build Date : " + getBuildDate(this));
        Logger.log("TheApp", "onCreate() Device Model : " + Build.MODEL);
        Logger.log("TheApp", "onCreate() Device SDK : " + Build.VERSION.SDK_INT);

        DbFacade.initialize(getApplicationContext());
        SettingsStore.init(getApplicationContext());
    }
}
