/*
 * Wraps an item-click listener and passes a click on only if more than 300 ms have passed since
 * the previous click.
 */
package com.garmelin.ssm.common;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

public class DebouncedItemClickListener implements
        AdapterView.OnItemClickListener {
    private AdapterView.OnItemClickListener delegate;
    private int minClickIntervalMs = 300;
    private long lastClickTime = 0;

    public DebouncedItemClickListener(AdapterView.OnItemClickListener listener) {
        delegate = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        long currTime = SystemClock.uptimeMillis();
        long elapsed = currTime - lastClickTime;
        // The time is stored even for dropped clicks. Example: clicks at 1000, 1200 and 1400 ms of
        // uptime; the first passes, and the second and third are each within 300 ms of the one
        // before, so both are dropped.
        lastClickTime = currTime;

        if (elapsed > minClickIntervalMs) {
            delegate.onItemClick(parent, v, position, id);
        }
    }
}
