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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's part under Robolectric: starts the manifest's launcher activity, runs the
 * main looper while the app's background work goes on, answers "allow" to permission requests,
 * starts each activity that the app asks for and hands results back to the one that asked, the
 * way the system would.
 */
public final class AppHost {
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    public final List<Activity> shown = new ArrayList<>();
    private final List<Entry> stack = new ArrayList<>();
    private final File screens;
    private Object answered;

    public AppHost(File screens) {
        this.screens = screens;
        freshDatabase();
    }

    /**
     * Robolectric gives each test a new application and files folder but keeps the classes, so
     * DbFacade would still hold the database of an earlier test: open this test's own.
     */
    private static void freshDatabase() {
        try {
            java.lang.reflect.Field provider = app.db.DbFacade.class.getDeclaredField("provider");
            provider.setAccessible(true);
            provider.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.db.DbFacade.initialize(app());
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
        return start(launcherIntent(), -1);
    }

    /** Starts the activity an intent names on top of the current one, as the system does. */
    public Activity start(Intent intent, int requestCode) {
        String name = intent.getComponent().getClassName();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && indexOf(name) >= 0) {
            // an instance in the task is brought to the top: those above it are finished
            while (!current().getClass().getName().equals(name)) {
                pop();
            }
            Entry top = stack.get(stack.size() - 1);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                top.controller.newIntent(intent);
            }
            top.controller.resume();
            settle(100);
            return show(top.controller.get());
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(new Entry(controller, intent, requestCode));
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle(100);
        return show(current());
    }

    private int indexOf(String className) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).controller.get().getClass().getName().equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** Finishes the top activity and hands its result to the one below, which comes back. */
    private void pop() {
        Entry top = stack.remove(stack.size() - 1);
        Activity done = top.controller.get();
        top.controller.pause().stop().destroy();
        if (stack.isEmpty()) {
            return;
        }
        Entry below = stack.get(stack.size() - 1);
        if (top.requestCode >= 0) {
            ShadowActivity shadow = shadowOf(done);
            shadowOf(below.controller.get()).receiveResult(top.intent, shadow.getResultCode(),
                    shadow.getResultIntent());
        }
        below.controller.restart().resume();
    }

    /**
     * Runs the app, finishing the activities it finishes and starting those it asks for, until it
     * has done neither for quietMs; at most steps screens are started.
     */
    public Activity follow(int steps, long quietMs) {
        int started = 0;
        long end = System.currentTimeMillis() + quietMs;
        while (System.currentTimeMillis() < end && started < steps && !stack.isEmpty()) {
            settle(20);
            grantRequestedPermissions();
            ShadowActivity.IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                start(next.intent, next.requestCode);
                started++;
                end = System.currentTimeMillis() + quietMs;
            } else if (dropFinishedBelow()) {
                end = System.currentTimeMillis() + quietMs;
            } else if (current().isFinishing()) {
                pop();
                if (!stack.isEmpty()) {
                    show(current());
                }
                end = System.currentTimeMillis() + quietMs;
            }
        }
        return current();
    }

    /** Destroys the activities under the top one that have finished themselves. */
    private boolean dropFinishedBelow() {
        boolean dropped = false;
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (stack.get(i).controller.get().isFinishing()) {
                stack.remove(i).controller.destroy();
                dropped = true;
            }
        }
        return dropped;
    }

    /** The user answers "allow" to a runtime permission request. */
    private void grantRequestedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Prints the activity and saves a PNG of its window under the screens folder. */
    private Activity show(Activity activity) {
        shown.add(activity);
        System.out.println("[host] showing " + activity.getClass().getName());
        if (screens == null) {
            return activity;
        }
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        screens.mkdirs();
        File file = new File(screens, shown.size() + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return activity;
    }
}
