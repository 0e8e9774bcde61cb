/*
 * Turns the list of monitor maps into list rows. getView inflates a row and fills it from the map
 * at that position, using the key constants of MonitorListActivity. It colours off or inactive
 * monitors red and attaches a click handler that opens MonitorDetailsActivity with that monitor's
 * fields as extras. Display reads eight of the keys, and the click handler forwards all fourteen.
 */
package com.norrarel.uptime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitorListAdapter extends BaseAdapter {
    // Declare Variables
    Context context;
    LayoutInflater inflater;
    /**
     * Held by reference rather than copied; MonitorListActivity supplies a new list and a new
     * adapter on each load.
     */
    ArrayList<HashMap<String, String>> data;
    /**
     * Scratch field overwritten by every getView call, so it only holds the row being built at
     * that moment.
     */
    HashMap<String, String> resultp = new HashMap<String, String>();

    public MonitorListAdapter(Context context,
                              ArrayList<HashMap<String, String>> arraylist) {
        this.context = context;
        data = arraylist;
    }

    @Override
    public int getCount() {
        // One row per map in the list.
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
     * Builds the row for position, which runs from 0 to getCount() minus 1, by inflating a new
     * view from the item layout.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declare Variables
        TextView status, monitorName, monitorIP, lastOnline, lastChecked, portNo, monitoringYesNo;
        ImageView bellicon;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.monitor_list_item_activity, parent,
                false);

        // Get the position
        resultp = data.get(position);

        // Locate the views in the list item layout
        status = (TextView) itemView.findViewById(R.id.txt_statusonoff_list_item);
        monitorName = (TextView) itemView.findViewById(R.id.txt_monitor_label_list_item);
        monitorIP = (TextView) itemView.findViewById(R.id.txt_monitor_ipaddress_list_item);
        lastOnline = (TextView) itemView.findViewById(R.id.txt_last_online_list_item);
        lastChecked = (TextView) itemView.findViewById(R.id.txt_last_checked_list_item);
        portNo = (TextView) itemView.findViewById(R.id.txt_portno_list_item);
        monitoringYesNo = (TextView) itemView.findViewById(R.id.txt_monitor_yesno_list_item);
        bellicon = (ImageView) itemView.findViewById(R.id.img_bell_icon_list_item);

        // Sets email bell icon
        if (resultp.get(MonitorListActivity.EMAIL).equals("yes")) {
            bellicon.setVisibility(View.VISIBLE);
        }
        else {
            bellicon.setVisibility(View.GONE);
        }

        // Sets server status
        if (resultp.get(MonitorListActivity.STATUS).equals("on")) {
            status.setText(resultp.get(MonitorListActivity.STATUS).toUpperCase());
        }
        else {
            status.setBackgroundColor(Color.RED);
            status.setText(resultp.get(MonitorListActivity.STATUS).toUpperCase());

        }

        monitorName.setText(resultp.get(MonitorListActivity.LABEL));
        monitorIP.setText(resultp.get(MonitorListActivity.IP));


        lastOnline.setText("Last Online: " + resultp.get(MonitorListActivity.LAST_ONLINE));
        lastChecked.setText("Last Checked: " + resultp.get(MonitorListActivity.LAST_CHECK));

        // Port "1" shows PING, the same convention as the details screen; otherwise, for example,
        // "80" is shown as "PORT 80".
        if (resultp.get(MonitorListActivity.PORT).equals("1")) {
            portNo.setText("PING");
        }
        else {
            portNo.setText("PORT " + resultp.get(MonitorListActivity.PORT));
        }
        // Monitoring active - YES-NO
        if (resultp.get(MonitorListActivity.ACTIVE).toUpperCase().equals("NO")) {
            monitoringYesNo.setText("MONITORING - NO");
            monitoringYesNo.setBackgroundColor(Color.RED);
        }
        else {
            monitoringYesNo.setText("MONITORING - YES");
        }

        // Capture position and listview position on listview item click
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Get the position
                resultp = data.get(position);

                // The extra names here must match what MonitorDetailsActivity reads, since it
                // dereferences port, status and active.
                Intent thirdscreenintent = new Intent(context, MonitorDetailsActivity.class);
                // Pass all monitor data
                thirdscreenintent.putExtra("server_id", resultp.get(MonitorListActivity.SERVER_ID));
                thirdscreenintent.putExtra("ip", resultp.get(MonitorListActivity.IP));
                thirdscreenintent.putExtra("port", resultp.get(MonitorListActivity.PORT));
                thirdscreenintent.putExtra("label", resultp.get(MonitorListActivity.LABEL));
                thirdscreenintent.putExtra("type", resultp.get(MonitorListActivity.TYPE));
                thirdscreenintent.putExtra("status", resultp.get(MonitorListActivity.STATUS));
                thirdscreenintent.putExtra("last_online", resultp.get(MonitorListActivity.LAST_ONLINE));
                thirdscreenintent.putExtra("last_check", resultp.get(MonitorListActivity.LAST_CHECK));
                thirdscreenintent.putExtra("active", resultp.get(MonitorListActivity.ACTIVE));
                thirdscreenintent.putExtra("email", resultp.get(MonitorListActivity.EMAIL));
                thirdscreenintent.putExtra("pushover", resultp.get(MonitorListActivity.PUSHOVER));
                thirdscreenintent.putExtra("warning_threshold", resultp.get(MonitorListActivity.WARNING_THRESHOLD));
                thirdscreenintent.putExtra("warning_threshold_counter", resultp.get(MonitorListActivity.WARNING_THRESHOLD_COUNTER));
                thirdscreenintent.putExtra("user_id", resultp.get(MonitorListActivity.USER_ID));


                // Start MonitorDetailsActivity
                context.startActivity(thirdscreenintent);

            }
        });

        return itemView;
    }
}
