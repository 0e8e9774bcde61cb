/*
 * Lists the signed-in user's monitors. Each time the screen resumes, getMonitorslist fetches the
 * server list with the stored credentials. It turns each JSON entry into a map keyed by the static
 * key constants and hands the list to MonitorListAdapter for display. The add button opens the
 * edit screen in add mode, and because loading happens in onResume, the list reloads whenever that
 * screen or a details screen returns here.
 */
package com.norrarel.uptime;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorListActivity extends Activity {

    Context context = this;

    public String serverURL;

    public String username;
    public String password;
    public String userid;

    // Progress Dialog
    ProgressDialog dialog;

    ImageButton btn_close_listview;
    Button btn_addmonitor_listview;

    // All static variables
    static String SERVER_ID = "server_id";
    static String IP = "ip";
    static String PORT = "port";
    static String LABEL = "label";
    static String TYPE = "type";
    static String STATUS = "status";
    static String LAST_ONLINE = "last_online";
    static String LAST_CHECK = "last_check";
    static String ACTIVE = "active";
    static String EMAIL = "email";
    static String PUSHOVER = "pushover";
    static String WARNING_THRESHOLD = "warning_threshold";
    static String WARNING_THRESHOLD_COUNTER = "warning_threshold_counter";
    static String USER_ID = "user_id";

    // Declare Variables
    ListView listview;
    MonitorListAdapter adapter;
    /**
     * Replaced with a fresh list by every load, so rows from an earlier load never repeat.
     */
    ArrayList<HashMap<String, String>> arraylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor_list_activity);


        SharedPreferences sf = context.getSharedPreferences("com.norrarel", Context.MODE_PRIVATE);
        serverURL = sf.getString("ServerUrl", null);
        username = sf.getString("Email", null);
        password = sf.getString("Password", null);
        userid = sf.getString("user_id", null);

        // Progress dialog
        dialog = new ProgressDialog(this);

        // Close/Cancel
        btn_close_listview = (ImageButton) findViewById(R.id.btn_close_listview);
        btn_close_listview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();

            }
        });
        // Add Monitor
        btn_addmonitor_listview = (Button) findViewById(R.id.btn_addmonitor_listview);
        btn_addmonitor_listview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent addupdatemonitor = new Intent(getApplicationContext(), AddUpdateMonitorActivity.class);

                // Only the mode flag is passed in add mode, while MonitorDetailsActivity sends
                // "update" together with every field.
                addupdatemonitor.putExtra("add_update", "add");

                startActivity(addupdatemonitor);

            }
        });

    }

    /**
     * Loading here instead of in onCreate makes the list refresh whenever the activity comes back
     * to the foreground, such as after adding or editing a monitor.
     */
    @Override
    public void onResume() {
        super.onResume();

        new getMonitorslist().execute();



    }

    private class getMonitorslist extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
            // Set progressdialog message
            dialog.setMessage("Please wait.\nLoading Monitors List.......");
            dialog.setCancelable(false);
            // Show progressdialog
            dialog.show();
        }

        protected Void doInBackground(Void... params) {
            // Created on the background thread and read only in onPostExecute, after this method
            // has returned.
            arraylist = new ArrayList<HashMap<String, String>>();

            // Credentials and user id are percent-encoded with Uri.encode so reserved characters
            // stay inside their own parameter.
            String dataUrl = serverURL + "monitorapi.php?tag=serverlist&email=" + Uri.encode(username) + "&app_password=" + Uri.encode(password) + "&user_id=" + Uri.encode(userid);
            // Keep the password out of the log
            Log.d("Get Monitor list URL: ", dataUrl.replace("&app_password=" + Uri.encode(password), "&app_password=***"));

            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            String jsonResponse = webServiceAdapter.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ", jsonResponse);

            try {
                // On a JSONException the loop stops, so the list keeps the entries added before
                // the failing one, or stays empty when the reply itself cannot be parsed.
                JSONObject jsonMonitorListObject = new JSONObject(String.valueOf(jsonResponse));


                JSONArray monitorList = jsonMonitorListObject.getJSONArray("server");

                for (int i = 0; i < monitorList.length(); i++) {
                    JSONObject monitorObjects = monitorList.getJSONObject(i);

                    // Hash map for ListView
                    HashMap<String, String> map = new HashMap<String, String>();

                    // Every field is read with getString, which throws when a key is absent, so
                    // one incomplete entry ends the loop at that point.
                    map.put(SERVER_ID, monitorObjects.getString("server_id"));
                    map.put(IP, monitorObjects.getString("ip"));
                    map.put(PORT, monitorObjects.getString("port"));
                    map.put(LABEL, monitorObjects.getString("label"));
                    map.put(TYPE, monitorObjects.getString("type"));
                    map.put(STATUS, monitorObjects.getString("status"));
                    map.put(LAST_ONLINE, monitorObjects.getString("last_online"));
                    map.put(LAST_CHECK, monitorObjects.getString("last_check"));
                    map.put(ACTIVE, monitorObjects.getString("active"));
                    map.put(EMAIL, monitorObjects.getString("email"));
                    map.put(PUSHOVER, monitorObjects.getString("pushover"));
                    map.put(WARNING_THRESHOLD, monitorObjects.getString("warning_threshold"));
                    map.put(WARNING_THRESHOLD_COUNTER, monitorObjects.getString("warning_threshold_counter"));
                    map.put(USER_ID, monitorObjects.getString("user_id"));


                    arraylist.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            super.onPostExecute(result);


            // A new adapter is built on each load rather than updating the old one, so the list
            // view always shows exactly the latest arraylist.
            listview = (ListView) findViewById(R.id.listview);
            adapter = new MonitorListAdapter(MonitorListActivity.this, arraylist);
            listview.setAdapter(adapter);

            // Close the progressdialog
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
