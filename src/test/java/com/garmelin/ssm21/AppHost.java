/*
 * Plays the Android system around the app under Robolectric, keeping its own back stack of
 * ActivityController entries. start pauses and stops the top activity, then builds, creates and
 * resumes the new one and records its request code. pop destroys the top and delivers its result
 * to the one below. follow is the driver loop: it idles the main looper, answers permission
 * requests, then starts the next activity asked for, drops finished ones below the top or pops a
 * finishing top, and resets its quiet deadline each time. Every activity brought to the front goes
 * through show, which records it and can save a PNG.
 */
package com.garmelin.ssm21;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's part under Robolectric: starts the manifest's launcher activity, runs the
 * main looper while the app's background work goes on, answers "allow" to permission requests,
 * starts each activity that the app asks for and hands results back to the one that asked, the
 * way the system would. The device has an OpenGL ES 2.0 GPU, brings up the surfaces of a laid out
 * window and keeps a media store.
 */
public final class AppHost {
    /**
     * One back stack slot holds the controller, the intent that started it and the request code.
     * The intent is handed back with the result, and the request code is negative when no result
     * was asked for.
     */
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

    /**
     * Holds each activity brought to the front in order, repeats included; its size also numbers
     * the PNG files.
     */
    public final List<Activity> shown = new ArrayList<>();
    /**
     * Bottom first, so the last element is the top that current returns.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Null turns off PNG saving in show.
     */
    private final File screens;
    /**
     * Holds the last permission request already answered. It is compared by identity so the same
     * request is not answered again on later follow rounds.
     */
    private Object answered;

    public AppHost(File screens) {
        this.screens = screens;
        // The database is reset before the provider is set up, so this host works on the current
        // test's own DbFacade database.
        freshDatabase();
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media store ("media" provider of MediaStore): inserted rows are kept in
     * memory, and a row's file is written to <external storage>/<relative_path>/<_display_name>.
     */
    public static final class MediaStoreHost extends ContentProvider {
        /**
         * Static so tests can read rows through MediaStoreHost. It is cleared in onCreate, which
         * runs when the constructor of each AppHost sets up the provider.
         */
        public static final List<ContentValues> rows = new ArrayList<>();

        public static File fileOf(ContentValues row) {
            // RELATIVE_PATH and DISPLAY_NAME must both be set, or the File constructor throws
            // NullPointerException.
            return new File(new File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                    row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy is stored, so later changes to the caller's values do not reach the row. Ids
            // are 1-based positions in rows: the first insert gets id 1.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // The id maps back to index id - 1, so an id never inserted throws
            // IndexOutOfBoundsException. One updated row is always reported.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = fileOf(rows.get((int) ContentUris.parseId(uri) - 1));
            // Parent folders are made so that a file in a new relative path can be opened for
            // writing.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Robolectric gives each test a new application and files folder but keeps the classes, so
     * DbFacade would still hold the database of an earlier test: open this test's own.
     */
    private static void freshDatabase() {
        try {
            // Clearing the static field first lets initialize open the database again, against the
            // application that app() returns now.
            java.lang.reflect.Field provider = app.db.DbFacade.class.getDeclaredField("provider");
            provider.setAccessible(true);
            provider.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails setup at once rather than leaving an old database
            // in use.
            throw new IllegalStateException(e);
        }
        app.db.DbFacade.initialize(app());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Android delivers broadcasts sent to a receiver the manifest declares (an alarm's, for one);
     * Robolectric knows only registered receivers: registers one of each manifest receiver.
     */
    public static void registerManifestReceivers() {
        try {
            // GET_RECEIVERS fills info.receivers with the receiver entries the manifest declares.
            android.content.pm.PackageInfo info = app().getPackageManager().getPackageInfo(
                    app().getPackageName(), android.content.pm.PackageManager.GET_RECEIVERS);
            for (android.content.pm.ActivityInfo receiver : info.receivers) {
                // Each receiver is built with its no-argument constructor and registered with an
                // empty IntentFilter as not exported. A class without such a constructor ends in
                // IllegalStateException.
                app().registerReceiver((android.content.BroadcastReceiver) Class.forName(receiver.name)
                        .getDeclaredConstructor().newInstance(), new android.content.IntentFilter(),
                        android.content.Context.RECEIVER_NOT_EXPORTED);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity the manifest names for MAIN/LAUNCHER. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        // The first match is taken, and with no launcher activity get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo info = found.get(0);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public Activity launch() {
        // A request code of -1 means no result is expected, so pop hands nothing back below.
        return start(launcherIntent(), -1);
    }

    /** Starts the activity an intent names on top of the current one, as the system does. */
    public Activity start(Intent intent, int requestCode) {
        String name = intent.getComponent().getClassName();
        // This branch runs only when CLEAR_TOP is set and an instance of the class is on the
        // stack. Otherwise a new instance is pushed, even if one already exists.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && indexOf(name) >= 0) {
            // an instance in the task is brought to the top: those above it are finished, and
            // none of them comes back on the way
            for (boolean first = true; !current().getClass().getName().equals(name); first = false) {
                Entry above = stack.remove(stack.size() - 1);
                (first ? above.controller.pause().stop() : above.controller).destroy();
            }
            Entry top = stack.get(stack.size() - 1);
            // With SINGLE_TOP the kept instance gets the intent through onNewIntent. Without it,
            // the same instance is only resumed.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                top.controller.newIntent(intent);
            }
            top.controller.resume();
            settle(100);
            return show(top.controller.get());
        }
        if (!stack.isEmpty()) {
            // The covered activity is paused and stopped before the new one is created, the order
            // the system uses.
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        try {
            // asSubclass makes a class that is not an Activity fail here with ClassCastException.
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // The entry is pushed before create, so current() already returns the new activity
            // while its onCreate runs.
            stack.add(new Entry(controller, intent, requestCode));
            // The GPU info is set before create, so an onCreate that checks the GLES version sees
            // it.
            offerGles2(controller.get());
            controller.create();
            // The listener must go on after create has set the content view, but before visible
            // attaches and lays out the window.
            createSurfacesWhenLaidOut(controller.get());
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Lets what the new activity posted, surface callbacks included, run before its screen is
        // recorded.
        settle(100);
        return show(current());
    }

    /** The device's GPU does OpenGL ES 2.0, as the activity's ActivityManager reports it. */
    private static void offerGles2(Activity activity) {
        ConfigurationInfo gpu = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x20000 reads as 2.0.
        gpu.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gpu);
    }

    /** In the window's first layout pass, before what the activity posted to its views runs. */
    private static void createSurfacesWhenLaidOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so surfaces are created on the first layout pass
                // only.
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                createSurfaces(decor);
            }
        });
    }

    /**
     * The window's surfaces come up once it is laid out: each SurfaceView's callbacks get
     * surfaceCreated and surfaceChanged with the view's size. Robolectric has no EGL, so for a
     * GLSurfaceView the host also does the GL thread's part: its renderer gets onSurfaceCreated,
     * onSurfaceChanged and one onDrawFrame (GLES calls draw nothing here).
     */
    private static void createSurfaces(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Recursing into every child finds surfaces nested at any depth in the window.
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
        if (!(view instanceof SurfaceView)) {
            return;
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view))
                .getFakeSurfaceHolder();
        // Iterating over a copy lets a callback add or remove callbacks inside surfaceCreated
        // without a ConcurrentModificationException.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The pixel format is fixed at RGB_565, and the size is the view's laid-out size.
        holder.emitSurfaceChanged(PixelFormat.RGB_565, view.getWidth(), view.getHeight());
        if (view instanceof GLSurfaceView) {
            try {
                // mRenderer is a private field of GLSurfaceView, and a missing field ends in
                // IllegalStateException.
                java.lang.reflect.Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
                field.setAccessible(true);
                GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
                // A GLSurfaceView that never got a renderer gets no GL calls.
                if (renderer != null) {
                    // Null GL and config objects are passed, so a renderer that uses those
                    // arguments would throw.
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                    renderer.onDrawFrame(null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private int indexOf(String className) {
        for (int i = 0; i < stack.size(); i++) {
            // Matching is by exact class name from the bottom up, so the lowest instance wins and
            // subclasses do not match.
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
        // The shadow of the destroyed activity still holds the result code and intent it set,
        // which are read just below.
        top.controller.pause().stop().destroy();
        if (stack.isEmpty()) {
            return;
        }
        Entry below = stack.get(stack.size() - 1);
        // Only an activity started for a result, with a requestCode of 0 or more, hands its result
        // to the one below. The original intent is passed along with it.
        if (top.requestCode >= 0) {
            ShadowActivity shadow = shadowOf(done);
            shadowOf(below.controller.get()).receiveResult(top.intent, shadow.getResultCode(),
                    shadow.getResultIntent());
        }
        // one that finished itself on the result is not resumed: the system goes on to destroy it
        if (!below.controller.get().isFinishing()) {
            // restart and then resume, the order the system uses to bring back a stopped activity.
            below.controller.restart().resume();
        }
    }

    /**
     * Runs the app, finishing the activities it finishes and starting those it asks for, until it
     * has done neither for quietMs; at most steps screens are started.
     */
    public Activity follow(int steps, long quietMs) {
        int started = 0;
        // The real-time deadline moves out whenever something happens, so follow ends after
        // quietMs with no change or after steps starts. Example: follow(1, 1000) returns once one
        // activity has been started and settled.
        long end = System.currentTimeMillis() + quietMs;
        while (System.currentTimeMillis() < end && started < steps && !stack.isEmpty()) {
            settle(20);
            grantRequestedPermissions();
            // An intent with no component is never started and does not move the deadline.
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
                    // The activity the pop revealed is recorded and saved like a started one.
                    show(current());
                }
                end = System.currentTimeMillis() + quietMs;
            }
        }
        // Null if every activity was popped.
        return current();
    }

    /** The user leaves the app: the top activity is paused and stopped, then all are destroyed. */
    public void finishAll() {
        if (!stack.isEmpty()) {
            // Only the top is resumed, so only it is paused and stopped before all are destroyed
            // from the top down.
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).controller.destroy();
        }
    }

    /** Destroys the activities under the top one that have finished themselves. */
    private boolean dropFinishedBelow() {
        boolean dropped = false;
        // Walking down from just below the top means removing index i does not shift the entries
        // still to be checked.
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
        // The shadow keeps returning its last request. Without the identity check against
        // answered, the same request would be granted and delivered on every round.
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
            // permission reads as granted.
            int[] results = new int[request.requestedPermissions.length];
            current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Runs the main looper for about ms milliseconds of real time, so background tasks can post back. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Runs the main looper tasks already due without moving the device clock. The 5 ms
            // sleeps give background threads real time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like settle, with the device clock (SystemClock) moving along in real time, so the app's
     * timers and delayed messages come due as on a device.
     */
    public static void elapse(long ms) {
        // Here idleFor moves the device clock by the real time just slept, so messages delayed
        // within it run. Example: a round that slept 7 ms moves the clock 7 ms.
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (last < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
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
        // At least 1x1, so createBitmap does not throw for a window that is not laid out yet.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        screens.mkdirs();
        // Named by the count in shown and the simple class name, so the third screen shown from
        // LoginActivity is 3-LoginActivity.png.
        File file = new File(screens, shown.size() + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return activity;
    }
}
