/*
 * Shows one monitor's fields, passed in by the list screen, and fetches that monitor's uptime and
 * latency history for a chosen time window. onCreate reads the saved server URL and credentials
 * from shared preferences, fills the text views from the intent extras, wires the buttons and
 * starts a first fetch. Each window button sets numberofHours and starts a new getMonitorUptime
 * task. That task builds a query URL and parses the JSON reply into activity fields off the main
 * thread, then draws a pie chart of up versus down and a line chart of latency points. The
 * settings button hands the same fields to the edit screen and closes this one.
 */
package com.norrarel.uptime;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.PieModel;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorDetailsActivity extends Activity {

    /**
     * Same object as this activity; used only for the shared preferences lookup.
     */
    Context context = this;

    public String serverURL;

    public String username;
    public String password;
    public String userid;
    /**
     * Per-check entries from the reply's "server" array, written in doInBackground and read in
     * onPostExecute; like success, uptimePercentage and averageLatency, it is shared by every task
     * this activity starts.
     */
    JSONArray monitorUptimeObj = null;

    /**
     * Window length in hours, sent as HoursUnit; the buttons set 1, 24 or 168 (7 × 24), and the
     * first load uses this default of 24.
     */
    public String numberofHours = "24";
    // Progress Dialog
    ProgressDialog dialog;
    public String success;
    public String uptimePercentage;
    public String averageLatency;

    TextView txt_monitor_ip_monitordetails, txt_monitor_name_monitordetails, txt_monitor_onoff_monitordetails,
            txt_monitor_status_monitordetails, txt_monitor_port_monitordetails, txt_monitor_id_monitordetails,
            txt_lastchecked_monitordetails, txt_lastonline_monitordetails, txt_latency_monitordetails, txt_uptime_monitordetails;
    ImageButton btn_close_monitordetails, btn_settings_monitordetails;
    Button btn_onehr_monitordetails, btn_twentyfour_monitordetails, btn_7days_monitordetails, btn_logs_monitordetails;

    /**
     * Monitor fields copied from the intent extras; they are both displayed and forwarded
     * unchanged to the edit screen.
     */
    public String server_id, ip, port, label, type, status, last_online, last_check, active, email,
            pushover, warning_threshold, warning_threshold_counter, user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.monitor_details_activity);

        // Same preferences file and keys that MonitorListActivity reads, so both screens query the
        // same server with the same account.
        SharedPreferences sf = context.getSharedPreferences("com.norrarel", Context.MODE_PRIVATE);
        serverURL = sf.getString("ServerUrl", null);
        username = sf.getString("Email", null);
        password = sf.getString("Password", null);
        userid = sf.getString("user_id", null);
        // Progress dialog
        dialog = new ProgressDialog(this);

        // Every key read here is put by MonitorListAdapter's click handler; port, status and
        // active must be non-null because they are dereferenced below.
        Bundle extras = getIntent().getExtras();
        server_id = extras.getString("server_id");
        ip = extras.getString("ip");
        port = extras.getString("port");
        label = extras.getString("label");
        type = extras.getString("type");
        status = extras.getString("status");
        last_online = extras.getString("last_online");
        last_check = extras.getString("last_check");
        active = extras.getString("active");
        email = extras.getString("email");
        pushover = extras.getString("pushover");
        warning_threshold = extras.getString("warning_threshold");
        warning_threshold_counter = extras.getString("warning_threshold_counter");
        user_id = extras.getString("user_id");


        txt_monitor_ip_monitordetails = (TextView) findViewById(R.id.txt_monitor_ip_monitordetails);
        txt_monitor_name_monitordetails = (TextView) findViewById(R.id.txt_monitor_name_monitordetails);
        txt_monitor_onoff_monitordetails = (TextView) findViewById(R.id.txt_monitor_onoff_monitordetails);
        txt_monitor_status_monitordetails = (TextView) findViewById(R.id.txt_monitor_status_monitordetails);
        txt_monitor_port_monitordetails = (TextView) findViewById(R.id.txt_monitor_port_monitordetails);
        txt_monitor_id_monitordetails = (TextView) findViewById(R.id.txt_monitor_id_monitordetails);
        txt_lastchecked_monitordetails = (TextView) findViewById(R.id.txt_lastchecked_monitordetails);
        txt_lastonline_monitordetails = (TextView) findViewById(R.id.txt_lastonline_monitordetails);
        txt_latency_monitordetails = (TextView) findViewById(R.id.txt_latency_monitordetails);
        txt_uptime_monitordetails = (TextView) findViewById(R.id.txt_uptime_monitordetails);
        btn_close_monitordetails = (ImageButton) findViewById(R.id.btn_close_monitordetails);
        btn_settings_monitordetails = (ImageButton) findViewById(R.id.btn_settings_monitordetails);
        btn_onehr_monitordetails = (Button) findViewById(R.id.btn_onehr_monitordetails);
        btn_twentyfour_monitordetails = (Button) findViewById(R.id.btn_twentyfour_monitordetails);
        btn_7days_monitordetails = (Button) findViewById(R.id.btn_7days_monitordetails);
        btn_logs_monitordetails = (Button) findViewById(R.id.btn_logs_monitordetails);

        txt_monitor_ip_monitordetails.setText(ip);
        txt_monitor_name_monitordetails.setText(label);

        // A port value of "1" marks a ping check rather than a TCP port, so it is shown as PING;
        // any other value is shown as the number itself.
        if (port.equals("1")) {
            txt_monitor_port_monitordetails.setText("PING");
        }
        else{
            txt_monitor_port_monitordetails.setText(port);
        }

        txt_monitor_id_monitordetails.setText(server_id);

        // Only the exact value "on" counts as up and is shown as ON; anything else, including
        // "ON", shows OFF on a red background.
        if (status.equals("on")) {
            txt_monitor_status_monitordetails.setText(status.toUpperCase());
        }
        else {
            txt_monitor_status_monitordetails.setText("OFF");
            txt_monitor_status_monitordetails.setBackgroundColor(Color.RED);
        }

        // Same rule for monitoring: only "yes" shows YES, and every other value shows NO in red.
        if (active.equals("yes")) {
            txt_monitor_onoff_monitordetails.setText(active.toUpperCase());
        }
        else {
            txt_monitor_onoff_monitordetails.setText("NO");
            txt_monitor_onoff_monitordetails.setBackgroundColor(Color.RED);
        }

        txt_lastchecked_monitordetails.setText(last_check);
        txt_lastonline_monitordetails.setText(last_online);

        btn_close_monitordetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();

            }
        });


        // Each window button stores its hour count before starting the task, because
        // doInBackground reads numberofHours when it builds the URL.
        btn_onehr_monitordetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                numberofHours = "1";
                new getMonitorUptime().execute();
            }
        });

        btn_twentyfour_monitordetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                numberofHours = "24";
                new getMonitorUptime().execute();
            }
        });

        btn_7days_monitordetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                numberofHours = "168";
                new getMonitorUptime().execute();
            }
        });

        btn_onehr_monitordetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                numberofHours = "1";
                new getMonitorUptime().execute();
            }
        });

        // The log screen is given only the server id.
        btn_logs_monitordetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startLogs = new Intent(getApplicationContext(), MonitorLogActivity.class);
                startLogs.putExtra("server_id", server_id);

                startActivity(startLogs);
            }
        });

        btn_settings_monitordetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The mode flag is "update" here and "add" from the list screen, so
                // AddUpdateMonitorActivity receives the mode plus every field of this monitor.
                Intent addupdatemonitor = new Intent(getApplicationContext(), AddUpdateMonitorActivity.class);

                addupdatemonitor.putExtra("add_update", "update");
                addupdatemonitor.putExtra("server_id", server_id);
                addupdatemonitor.putExtra("ip", ip);
                addupdatemonitor.putExtra("port", port);
                addupdatemonitor.putExtra("label", label);
                addupdatemonitor.putExtra("type", type);
                addupdatemonitor.putExtra("status", status);
                addupdatemonitor.putExtra("last_online", last_online);
                addupdatemonitor.putExtra("last_check", last_check);
                addupdatemonitor.putExtra("active", active);
                addupdatemonitor.putExtra("email", email);
                addupdatemonitor.putExtra("pushover", pushover);
                addupdatemonitor.putExtra("warning_threshold", warning_threshold);
                addupdatemonitor.putExtra("warning_threshold_counter", warning_threshold_counter);
                addupdatemonitor.putExtra("user_id", user_id);

                startActivity(addupdatemonitor);

                // Closing after starting the edit screen means going back from it lands on the
                // list, whose onResume reloads the monitors, instead of on this screen with its
                // old field values.
                finish();

            }
        });

        // First fetch runs with the default 24-hour window, so the charts fill without a button
        // press.
        new getMonitorUptime().execute();

    }

    /**
     * Runs one uptime request. onPreExecute shows the dialog on the UI thread, doInBackground does
     * the network call and parsing, and onPostExecute updates the views and dismisses the dialog.
     */
    protected class getMonitorUptime extends AsyncTask<Void, Void, Void> {


        protected void onPreExecute() {
            super.onPreExecute();
            // Set progressdialog message
            dialog.setMessage("Please wait.\nLoading Monitor's Uptime.......");
            // While shown, the dialog cannot be dismissed with back, so the screen stays covered
            // until onPostExecute dismisses it.
            dialog.setCancelable(false);
            // Show progressdialog
            dialog.show();
        }

        protected Void doInBackground(Void... params) {


            // Username, password and server id are percent-encoded with Uri.encode so characters
            // such as & or = cannot split the query; numberofHours is always one of the fixed
            // digit strings and is appended as is.
            String dataUrl = serverURL + "monitorapi.php?tag=serveruptime&email=" + Uri.encode(username) + "&app_password=" + Uri.encode(password) + "&server_id=" + Uri.encode(server_id) + "&HoursUnit=" + numberofHours;
            // Keep the password out of the log
            Log.d("Get Uptime URL: ", dataUrl.replace("&app_password=" + Uri.encode(password), "&app_password=***"));

            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            String jsonResponse = webServiceAdapter.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ", jsonResponse);

            try {
                // A JSONException stops parsing at the failing key, so any later field keeps the
                // value the previous task left, or null on the first run.
                JSONObject jsonUptimeObject = new JSONObject(String.valueOf(jsonResponse));

                monitorUptimeObj = jsonUptimeObject.getJSONArray("server");
                success = jsonUptimeObject.getString("success");
                // The reply's average latency is multiplied by 1000 and formatted with two
                // decimals; for example 0.0345 becomes "34.50".
                averageLatency = String.format("%.2f", jsonUptimeObject.getDouble("average_latency") * 1000);
                // Read as an integer; for example an uptime of 97 later gives a pie of 97 up and 3
                // down.
                uptimePercentage = String.valueOf(jsonUptimeObject.getInt("uptime"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // These texts are set first and are overwritten with N/A below when no uptime was
            // parsed.
            txt_latency_monitordetails.setText(averageLatency + "ms");
            txt_uptime_monitordetails.setText(uptimePercentage + "%");

            // Null means parsing never reached uptime; falling back to "0" keeps Integer.valueOf
            // from failing and gives a pie of 0 up and 100 down.
            if (uptimePercentage == null) {
                uptimePercentage = "0";
                txt_latency_monitordetails.setText("N/A");
                txt_uptime_monitordetails.setText("N/A");
            }


            // The down share is the remainder of 100, so the two slices always total 100.
            int dn = 100 - Integer.valueOf(uptimePercentage);
            int up = Integer.valueOf(uptimePercentage);

            PieChart mPieChart = (PieChart) findViewById(R.id.piechart);

            // Both charts are cleared first because the same views are reused each time a window
            // button starts a new task.
            mPieChart.clearChart();
            mPieChart.addPieSlice(new PieModel("Up", up, Color.parseColor("#59a845")));
            mPieChart.addPieSlice(new PieModel("Down", dn, Color.parseColor("#ff6466")));


            ValueLineChart mCubicValueLineChart = (ValueLineChart) findViewById(R.id.cubiclinechart);

            mCubicValueLineChart.clearChart();

            ValueLineSeries series = new ValueLineSeries();
            series.setColor(0xFF56A000);

            // String.valueOf turns a null success into "null", so a reply that failed to parse
            // goes to the toast branch instead of reading the array.
            if (String.valueOf(success).equals("1")) {
                for (int i = 0; i < monitorUptimeObj.length(); i++) {
                    try {
                        JSONObject monitorObjects = monitorUptimeObj.getJSONObject(i);
                        // Each entry adds one unlabeled point in array order; the latency string
                        // is parsed to a double, then narrowed to float for the chart.
                        double latency = Double.parseDouble(monitorObjects.getString("latency"));

                        series.addPoint(new ValueLinePoint("", (float) latency));
                        mCubicValueLineChart.addSeries(series);
                        mCubicValueLineChart.startAnimation();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else {
                Toast.makeText(getApplicationContext(), "Uptime data not available!", Toast.LENGTH_LONG).show();


            }


            // Close the progressdialog
            if (dialog.isShowing()) {
                // Reached after either branch, so the dialog raised in onPreExecute is closed once
                // the views are updated.
                dialog.dismiss();
            }
        }
    }

}
