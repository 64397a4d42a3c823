/*
 * Keeps the app-wide RequestManager and routes each request from the base activity and fragment to
 * it, choosing batch GET, single GET, POST or DELETE by method. It also tracks visibility: a
 * lifecycle callback registered in onCreate counts started activities and writes state, which
 * isForeground reads.
 */
package app.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.net.Endpoint;
import app.net.RequestManager;
import app.net.ResultListener;
import app.result.RequestParams;

public class BaseApplication extends Application {
    RequestManager manager;
    AppState state;

    public void startRequest(Activity caller, Endpoint event, RequestParams data, ResultListener resultListener, String id, String pw, String host, int port, int requestId) {
        manager.executeGet(caller, event, data, resultListener, id, pw, host, port, requestId);
    }

    public void startBatch(Activity caller, Endpoint event, String[] sets, ResultListener listener, int requestCode) {
        manager.executeGetBatch(caller, event, sets, listener, requestCode);
    }

    public void startTaggedBatch(Activity caller, Endpoint event, String[] sets, ResultListener listener, String tags, int requestCode) {
        manager.executePost(caller, event, sets, listener, tags, requestCode);
    }

    public boolean isForeground() {
        // Relies on enum order: RETURNED_TO_FOREGROUND and FOREGROUND both count as foreground,
        // and only BACKGROUND does not.
        return state.ordinal() >= AppState.RETURNED_TO_FOREGROUND.ordinal();
    }

    /**
     * queueBatch and queueRequests make the same executeGetBatch call as startBatch.
     */
    public void queueBatch(Activity caller, Endpoint event, String[] sets, ResultListener listener, int requestCode) {
        manager.executeGetBatch(caller, event, sets, listener, requestCode);
    }

    public void queueRequests(Activity caller, Endpoint event, String[] sets, ResultListener listener, int requestCode) {
        manager.executeGetBatch(caller, event, sets, listener, requestCode);
    }

    public void startDelete(Activity caller, Endpoint event, String[] sets, ResultListener listener, int requestCode) {
        manager.executeDelete(caller, event, sets, listener, requestCode);
    }

    /**
     * Declaration order matters because isForeground compares ordinals.
     */
    public enum AppState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    public class ForegroundTracker implements ActivityLifecycleCallbacks {
        /**
         * Counts activities that have been started but not yet stopped.
         */
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount += 1;

            // Example: A starts (count 1, RETURNED_TO_FOREGROUND), B starts (2, FOREGROUND), A
            // stops (1, state stays FOREGROUND), B stops (0, BACKGROUND).
            if (startedCount == 1) {
                state = AppState.RETURNED_TO_FOREGROUND;
                return;
            }

            if (startedCount > 1) {
                state = AppState.FOREGROUND;
                return;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount -= 1;

            if (startedCount == 0) {
                state = AppState.BACKGROUND;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        manager = RequestManager.getInstance();

        // The count sees only activities started after this registration.
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }
}
