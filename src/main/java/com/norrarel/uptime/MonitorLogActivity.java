/*
 * Shows the last 30 days of log entries for one server as a list. onCreate reads the base URL and
 * account credentials from the shared preferences file, reads the server id from the launching
 * intent, and then starts getLogs. getLogs shows a blocking progress dialog and fetches the JSON
 * log list on a background thread into arraylist. Back on the UI thread, it hands that list to
 * MonitorLogAdapter and closes the dialog.
 */
package com.norrarel.uptime;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorLogActivity extends Activity {

    /**
     * The first four come from the preferences file that the other screens also read, and any key
     * that was never saved stays null. server_id comes from the intent extra.
     */
    public String server_id, serverURL, username, password, userid;
    ImageButton btn_close_log;
    ProgressDialog dialog;
    MonitorLogAdapter adapter;
    ListView listview_log;
    /**
     * Holds one map per log entry, keyed by MESSAGE and DATETIME. It is filled in doInBackground
     * and read only in onPostExecute, after the background work has finished.
     */
    ArrayList<HashMap<String, String>> arraylist;
    Context context = this;
    /**
     * These are the keys used in each row map. Only MESSAGE and DATETIME are put in by the parser.
     */
    static String TYPE = "type";
    static String MESSAGE = "message";
    static String DATETIME = "datetime";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor_log_activity);
        SharedPreferences sf = context.getSharedPreferences("com.norrarel", Context.MODE_PRIVATE);
        serverURL = sf.getString("ServerUrl", null);
        username = sf.getString("Email", null);
        password = sf.getString("Password", null);
        userid = sf.getString("user_id", null);
        // The launching intent must carry extras with a server_id string.
        server_id = getIntent().getExtras().getString("server_id");

        dialog = new ProgressDialog(this);
        btn_close_log = (ImageButton) findViewById(R.id.btn_close_logs);
        btn_close_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Loading starts right away, and the list view is bound only when the task completes.
        new getLogs().execute();
    }

    private class getLogs extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Please wait.\nLoading Logs.......");
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh list is made on each run, so rows from an earlier run never mix with new
            // ones.
            arraylist = new ArrayList<HashMap<String, String>>();

            // serverURL is joined as-is, so it must already end with the path separator before
            // "monitorapi.php". Each user value is percent-encoded, and the period is fixed at 30
            // days.
            String dataUrl = serverURL + "monitorapi.php?tag=serverlogs&email=" + Uri.encode(username) + "&app_password=" + Uri.encode(password) + "&server_id=" + Uri.encode(server_id) + "&days=30";

            // The logged URL leaves out the email and app password.
            Log.d("Get Log URL: ", serverURL + "monitorapi.php?tag=serverlogs&server_id=" + server_id + "&days=30");
            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            String jsonResponse = webServiceAdapter.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ", jsonResponse);
            try {
                // The expected shape is an object whose "server" array holds objects with
                // "message" and "datetime" strings.
                JSONObject jsonResponseObject = new JSONObject(String.valueOf(jsonResponse));

                JSONArray monitorList = jsonResponseObject.getJSONArray("server");
                for (int i = 0; i < monitorList.length(); i++) {
                    JSONObject monitorObjects = monitorList.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(MESSAGE, monitorObjects.getString("message"));
                    map.put(DATETIME, monitorObjects.getString("datetime"));

                    arraylist.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The view is looked up here, on the UI thread, just before binding.
            listview_log = (ListView) findViewById(R.id.listview_log);

            // Pass results to MonitorLogAdapter
            adapter = new MonitorLogAdapter(MonitorLogActivity.this, arraylist);

            // Binds the Adapter to the ListView
            listview_log.setAdapter(adapter);

            // The dialog is dismissed only after the adapter is set, so the user never sees the
            // list half bound.
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }
}
