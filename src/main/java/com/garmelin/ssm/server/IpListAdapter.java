/*
 * Backs a list view with discovered hosts, one row per result showing its address and port.
 * Results arrive through addItem, which drops null and same-name entries. Every change to the list
 * (add, clear, sort) ends in notifyDataSetChanged so the view redraws. The two comparators are
 * combined by the sort methods, and getView recycles row views through a ViewHolder kept in the
 * view tag.
 */
package com.garmelin.ssm.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import c.c.a.a.discovery.DiscoveryResult;

import com.garmelin.ssm21.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IpListAdapter extends BaseAdapter {
    private ArrayList<DiscoveryResult> items = new ArrayList<DiscoveryResult>();

    private LayoutInflater inflater;

    /**
     * Orders by port first, then by address string; equal port and equal address give 0.
     */
    private final Comparator<DiscoveryResult> portComparator = new Comparator<DiscoveryResult>() {
        public int compare(DiscoveryResult o1, DiscoveryResult o2) {
            int code = 0;

            if (o1.getPort() < o2.getPort()) {
                code = -1;
            } else if (o1.getPort() > o2.getPort()) {
                code = 1;
            } else {
                if (o1.getPort() == o2.getPort()
                        && o1.getAddress().compareTo(o2.getAddress()) > 0) {
                    code = 1;
                } else if (o1.getAddress().compareTo(o2.getAddress()) < 0) {
                    code = -1;
                } else {
                    code = 0;
                }
            }

            return code;
        }
    };

    private final Comparator<DiscoveryResult> ipComparator = new Comparator<DiscoveryResult>() {
        public int compare(DiscoveryResult o1, DiscoveryResult o2) {
            int code = o1.getAddress().compareTo(o2.getAddress());

            //PORT비교
            if(code==0&&o1.getPort()<o2.getPort())
                code=-1;
            else if(code==0&&o1.getPort()>o2.getPort())
                code=1;

            return code;
        }
    };

    public IpListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Duplicates are judged by name only: a second result with the same name but a different
     * address or port is dropped, and the view is not notified.
     */
    public void addItem(DiscoveryResult item) {
        if (item == null)
            return;

        // 중복체크
        for (DiscoveryResult it : items) {
            if (item.getName().equals(it.getName())) {
                return;
            }
        }

        items.add(item);
        notifyDataSetChanged();
    }

    public void sortByIp(boolean asc) {
        // Collections.sort is stable, and the later comparator decides the final order: address,
        // then port. Descending order simply reverses the whole list, so the ports within one
        // address also flip.
        Collections.sort(items, portComparator);
        Collections.sort(items, ipComparator);

        if (asc == false)
            Collections.reverse(items);

        notifyDataSetChanged();
    }

    public void sortByPort(boolean asc) {
        Collections.sort(items, ipComparator);
        // Final order is port, then address, reversed as a whole when asc is false.
        Collections.sort(items, portComparator);

        if (asc == false)
            Collections.reverse(items);

        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is sorted or cleared.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // General ListView optimization code.
        ViewHolder holder;
        // A new row is inflated and its two TextViews are looked up once; recycled rows reuse them
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ip_installer_row, null);
            holder = new ViewHolder();
            holder.ipText = (TextView)convertView.findViewById(R.id.ip_installer_ip);
            holder.portText = (TextView)convertView.findViewById(R.id.ip_installer_port);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        DiscoveryResult item = items.get(position);

        String ip = item.getAddress();
        int port = item.getPort();

        holder.ipText.setText(ip);
        holder.portText.setText(String.valueOf(port));

        return convertView;
    }

    private static class ViewHolder {
        private TextView ipText;
        private TextView portText;
    }
}
