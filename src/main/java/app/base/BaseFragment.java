/*
 * Fragment counterpart of the base activity, with the same toast, spinner and Handler-forwarding
 * helpers and requests sent through the BaseApplication taken from the host activity in onCreate.
 * Its constructor also starts a worker thread that pops QueuedRequest entries from a private
 * linked list and hands them to the application's batch queue. The worker counts each dispatch in
 * completed, and onRequestResult lowers it. The worker and the fragment share running, pending and
 * completed.
 */
package app.base;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.net.Endpoint;
import app.net.ResultListener;
import app.result.RequestParams;
import app.result.ServiceResult;

import com.garmelin.ssm.common.DialogHelper;

public class BaseFragment extends Fragment implements ResultListener {
    protected final Object lock = new Object();
    BaseApplication application;
    ProgressDialog progressDialog = null;
    private Handler handler = null;
    /**
     * Shared with the worker thread; clearing it ends the loop.
     */
    private boolean running = true;
    /**
     * How many entries the worker treats as waiting; pop lowers it on every call.
     */
    private int pending = 0;
    /**
     * Requests dispatched by the worker and not yet answered.
     */
    private int completed = 0;
    RequestQueue queue = new RequestQueue();

    public BaseFragment() {
        new Thread(new Runnable() {
            // The worker dispatches only while completed is below this ceiling.
            int limit = 100;
            // Never reset, so it counts idle passes over the thread's whole life.
            int idleCount = 0;

            @Override
            public void run() {
                running = true;

                while (running) {
                    // completed rises on each dispatch and falls in onRequestResult, so this caps
                    // in-flight requests at 100.
                    if (limit > completed) {
                        if (pending > 0) {
                            QueuedRequest nextRequest = (QueuedRequest) queue.pop();

                            if (nextRequest != null) {
                                // The entry's tags become the sets and its priority becomes the
                                // request code.
                                application.queueRequests(getActivity(), nextRequest.getRequest(), nextRequest.tags, BaseFragment.this, nextRequest.getPriority());
                                completed += 1;
                            }
                        } else {
                            try {
                                idleCount += 1;

                                // With no pending work the thread sleeps 50 ms per pass and exits
                                // on the eleventh idle pass, after about 500 ms of sleep in all.
                                if (idleCount > 10) {
                                    running = false;
                                } else {
                                    Thread.sleep(50l);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    protected void setHandler(Handler handler) {
        this.handler = handler;
    }

    protected void showMessage(String text) {
        DialogHelper.showShortToastText(getActivity(), text);
    }

    protected void showResourceMessage(int resId) {
        DialogHelper.showShortToast(getActivity(), resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity's application must be a BaseApplication, or this cast throws.
        application = (BaseApplication) getActivity().getApplication();
    }

    protected void showProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    protected void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onRequestStart(Endpoint event) {}

    @Override
    public void onRequestResult(Endpoint event, Object result) {
        if(handler != null) {
            ServiceResult serviceResult = (ServiceResult) result;

            Message message = new Message();
            message.arg1 = serviceResult.success ? 1 : 0;
            message.obj = serviceResult;
            handler.sendMessage(message);
        }

        // Runs whether or not a Handler is set, freeing one of the slots the worker counts.
        completed -= 1;
    }

    public void startBatch(Endpoint endpoint, String[] sets) {
        startBatchAt(endpoint, sets, 0);
    }

    public void startBatchAt(Endpoint endpoint, String[] sets, int requestCode) {
        queueBatch(endpoint, sets, requestCode);
    }

    public void startRequestTagged(Endpoint event, String tag) {
        // Goes straight to the application's POST path with null sets and request code 0,
        // bypassing the worker.
        application.startTaggedBatch(getActivity(), event, null, this, tag, 0);
    }

    public void startRequestTaggedWith(Endpoint event, String tag, int requestCode) {
        application.startTaggedBatch(getActivity(), event, null, this, tag, requestCode);
    }

    public void queueBatch(Endpoint event, String[] sets, int requestCode) {
        // Goes directly to the application, not through the list the worker reads.
        application.queueRequests(getActivity(), event, sets, this, requestCode);
    }

    public void startPlainRequest(Endpoint endpoint) {
        startRequestWithCode(endpoint, 0);
    }

    public void startRequestWithCode(Endpoint event, int requestCode) {
        queueBatch(event, null, requestCode);
    }

    public void startRequest(Endpoint endpoint, RequestParams requestParams, String id, String pw, String host, int port) {
        // The request code is 0.
        application.startRequest(getActivity(), endpoint, requestParams, this, id, pw, host, port, 0);
    }

    private class RequestQueue {
        private QueueNode head = null;

        public boolean isEmpty() {
            return head == null;
        }

        /**
         * Takes from the head; on an empty list it returns null.
         */
        public Object pop() {
            Object payload = null;

            if (!isEmpty()) {
                payload = head.payload;
                head = head.next;
            }

            // pending drops on every call, including when the list is empty.
            pending -= 1;

            return payload;
        }

        private class QueueNode {
            private Object payload;
            private QueueNode next;
        }
    }

    private class QueuedRequest {
        private Endpoint request;
        private String[] tags;
        private int priority;

        public int getPriority() {
            return priority;
        }

        public Endpoint getRequest() {
            return request;
        }
    }
}
