package com.garmelin.ssm.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

/**
 * Forwards each live connectivity broadcast to the handler set by setHandler, as a message with
 * the configured what and arg1 of 1 (connected) or 2 (no connectivity).
 */
public class HandlerBroadcastReceiver extends BroadcastReceiver {

    private int what;
    private Handler handler;

    public HandlerBroadcastReceiver() {
        super();
    }

    private void sendMessage(int what, int arg1, int arg2, Object object) {
        if (handler == null) {
            return ;
        }

        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = object;

        handler.sendMessage(msg);
    }

    public void setHandler(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		// A sticky broadcast replayed at registration is not forwarded.
		boolean isSticky = isInitialStickyBroadcast();
		if(isSticky) {
			String msg = ("[onReceive] isSticky " + isSticky);
		} else {
			sendMessage(what, intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ? 2 : 1, 0, null);
		}
	}
    
}
