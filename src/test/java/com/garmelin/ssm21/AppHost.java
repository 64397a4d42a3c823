package com.garmelin.ssm21;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's part under Robolectric: starts the manifest's launcher activity, runs the
 * main looper while the app's background work goes on, grants what the app asks for, and starts
 * each activity that the app itself asks for, the way the system would.
 */
public final class AppHost {
    public final List<Activity> shown = new ArrayList<>();
    private final File screens;
    private Activity current;
    private Object answered;

    public AppHost(File screens) {
        this.screens = screens;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity the manifest names for MAIN/LAUNCHER. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        ResolveInfo info = found.get(0);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public Activity launch() {
        return start(launcherIntent());
    }

    /** Starts the activity an intent names, as the system does, and shows it. */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            current = controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shown.add(current);
        settle(200);
        save(current);
        return current;
    }

    /** Runs the app until it has asked for no activity for quietMs, then starts the next one it asked for. */
    public Activity follow(int steps, long quietMs) {
        for (int i = 0; i < steps; i++) {
            Intent next = waitForStart(quietMs);
            if (next == null) {
                break;
            }
            start(next);
        }
        return current;
    }

    public Intent waitForStart(long quietMs) {
        ShadowApplication shadowApp = shadowOf(app());
        long end = System.currentTimeMillis() + quietMs;
        while (System.currentTimeMillis() < end) {
            settle(20);
            grantRequestedPermissions();
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    /** The user answers "allow" to a runtime permission request. */
    private void grantRequestedPermissions() {
        if (current == null) {
            return;
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(current).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Runs the main looper for about ms milliseconds of real time, so background tasks can post back. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Activity current() {
        return current;
    }

    /** Prints the activity and saves a PNG of its window under the screens folder. */
    private void save(Activity activity) {
        String name = activity.getClass().getSimpleName();
        System.out.println("[host] showing " + activity.getClass().getName());
        if (screens == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        screens.mkdirs();
        File file = new File(screens, shown.size() + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
