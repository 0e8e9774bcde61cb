/*
 * Feeds a list view one row per log entry; each entry is a map whose values under
 * MonitorLogActivity's MESSAGE and DATETIME keys fill the message and time text views of a newly
 * inflated row.
 */
package com.norrarel.uptime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitorLogAdapter extends BaseAdapter {
    // Declare Variables
    Context context;
    LayoutInflater inflater;
    /**
     * The caller's list itself, so getCount reflects later changes to it.
     */
    ArrayList<HashMap<String, String>> data;

    public MonitorLogAdapter(Context context,
                             ArrayList<HashMap<String, String>> arraylist) {
        this.context = context;
        data = arraylist;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflates a new row on every call and ignores convertView, so no row view is reused; the
     * parent is passed only for layout parameters, with attach set to false.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.monitor_log_item_activity, parent,
                false);

        HashMap<String, String> resultp = data.get(position);

        TextView message = (TextView) itemView.findViewById(R.id.txt_message_log_item);
        TextView datetime = (TextView) itemView.findViewById(R.id.txt_datetime_log_item);

        message.setText(resultp.get(MonitorLogActivity.MESSAGE));
        datetime.setText(resultp.get(MonitorLogActivity.DATETIME));

        return itemView;
    }
}
