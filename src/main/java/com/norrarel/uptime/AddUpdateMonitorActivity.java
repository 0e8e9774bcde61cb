/*
 * Lets the user create a new uptime monitor or edit or delete an existing one, choosing the mode
 * from the "add_update" intent extra. onCreate reads the server URL and credentials from shared
 * preferences and fills the form, either with defaults or with the monitor's extras. It then wires
 * listeners that keep the string fields type, monitorstatus, monitoring and emailAlerts in step
 * with the buttons and switches. The update button validates the form and runs addupdateMonitor,
 * and the delete button runs deleteMonitor; each sends a GET to monitorapi.php through
 * WebServiceAdapter and stores the response's "success" value in monitorUpdate. Both tasks share
 * one ProgressDialog, shown in onPreExecute and dismissed in onPostExecute, and they finish the
 * activity only when that value is "1".
 */
package com.norrarel.uptime;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUpdateMonitorActivity extends Activity{

    /**
     * Initialised at construction to the activity itself, so it is usable for getSharedPreferences
     * as soon as onCreate runs.
     */
    Context context = AddUpdateMonitorActivity.this;
    /**
     * A single progress dialog shared by both background tasks; it is created in onCreate, so
     * neither task may run before onCreate has executed.
     */
    ProgressDialog dialog;

    EditText txt_monitorname_updatemonitor, txt_ip_updatemonitor, txt_port_updatemonitor, txt_warningthreshold_updatemonitor, txt_timeout_updatemonitor;

    Button btn_update_monitorupdate, btn_delete_monitorupdate, btn_ping_addupdatemonitor, btn_service_addupdatemonitor, btn_website_addupdatemonitor;
    ImageButton btn_close_monitorupdate;

    /**
     * monitorstatus holds "on"/"off" and monitoring and emailAlerts hold "yes"/"no", mirroring the
     * three switches; they are sent as the status, active and emailalert query parameters. active,
     * email and pushover hold the raw extras of an existing monitor.
     */
    public String active, email, pushover, monitorstatus, emailAlerts, monitoring;
    /**
     * Holds the "success" value parsed from the most recent server response; onPostExecute treats
     * only "1" as success.
     */
    public String monitorUpdate;
    /**
     * A port of "1" marks a ping monitor: the form shows the text "Ping" in the port field and
     * maps it back to "1" on submit.
     */
    public String ip, port, last_online, last_check, label, type, status, add_update;
    /**
     * warning_threshold_counter is edited in the timeout field and sent to the server as the
     * timeout parameter.
     */
    public String warning_threshold, warning_threshold_counter;
    /**
     * serverURL is used as a plain prefix to "monitorapi.php", so the stored value must already
     * end with the path separator. userid from preferences is the id sent with add/update
     * requests; user_id is only read from the extras.
     */
    public String serverURL, userid, username, password, server_id, user_id;
    Switch sw_status_monitorupdate, sw_monitoring_monitorupdate, sw_emailalerts_monitorupdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_update_monitor_activity);

        // Get Server URL, UserId, Username, Password from shared preference
        SharedPreferences sf = context.getSharedPreferences("com.norrarel", Activity.MODE_PRIVATE);
        serverURL = sf.getString("ServerUrl", null);
        username = sf.getString("Email", null);
        password = sf.getString("Password", null);
        userid = sf.getString("user_id", null);
        dialog = new ProgressDialog(this);

        btn_delete_monitorupdate = (Button) findViewById(R.id.btn_delete_monitorupdate);
        btn_update_monitorupdate = (Button) findViewById(R.id.btn_update_monitorupdate);
        btn_website_addupdatemonitor = (Button) findViewById(R.id.btn_website_addupdatemonitor);
        btn_service_addupdatemonitor = (Button) findViewById(R.id.btn_service_addupdatemonitor);
        btn_ping_addupdatemonitor = (Button) findViewById(R.id.btn_ping_addupdatemonitor);
        btn_close_monitorupdate = (ImageButton) findViewById(R.id.btn_close_monitorupdate);
        btn_close_monitorupdate.setFocusableInTouchMode(true);

        sw_status_monitorupdate = (Switch) findViewById(R.id.sw_status_monitorupdate);
        sw_monitoring_monitorupdate = (Switch) findViewById(R.id.sw_monitoring_monitorupdate);
        sw_emailalerts_monitorupdate = (Switch) findViewById(R.id.sw_emailalerts_monitorupdate);

        txt_monitorname_updatemonitor = (EditText) findViewById(R.id.txt_monitorname_updatemonitor);
        txt_ip_updatemonitor = (EditText) findViewById(R.id.txt_ip_updatemonitor);
        txt_port_updatemonitor = (EditText) findViewById(R.id.txt_port_updatemonitor);
        txt_warningthreshold_updatemonitor = (EditText) findViewById(R.id.txt_warningthreshold_updatemonitor);
        txt_timeout_updatemonitor = (EditText) findViewById(R.id.txt_timeout_updatemonitor);

        /** Getting action and monitor details from the intent extras */

        Bundle extras = getIntent().getExtras();
        // The extras must contain "add_update"; any value other than "add" is handled as editing
        // an existing monitor.
        add_update = extras.getString("add_update");
        if (add_update.equals("add")) {
            // A new monitor still sends a server_id parameter, with the value "00".
            server_id = "00";
            monitoring = "yes";
            sw_monitoring_monitorupdate.setChecked(true);
            emailAlerts = "yes";
            sw_emailalerts_monitorupdate.setChecked(true);
            monitorstatus = "on";
            sw_status_monitorupdate.setChecked(true);
            // Defaults select ping: type "service" with port "1", shown as "Ping" in the port
            // field, matching the highlighted ping button.
            port = "1";
            type = "service";
            btn_ping_addupdatemonitor.setBackgroundResource(R.drawable.button_selected);
            txt_port_updatemonitor.setText("Ping");
            // In add mode there is nothing to delete, so the delete button is removed and the
            // update button is stretched to the full display width to fill the row.
            btn_delete_monitorupdate.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = btn_update_monitorupdate.getLayoutParams();
            params.width = fullScreenWidth();
            btn_update_monitorupdate.setLayoutParams(params);
            btn_update_monitorupdate.setText("ADD");
        } else {
            // Every monitor detail arrives as a string extra; type, port, active, email and status
            // are compared with equals below, so those extras must be present.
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

            /** Setting information to edit text and Selecting monitoring Type */
            txt_monitorname_updatemonitor.setText(label);
            txt_ip_updatemonitor.setText(ip);
            txt_port_updatemonitor.setText(port);
            txt_warningthreshold_updatemonitor.setText(warning_threshold);
            txt_timeout_updatemonitor.setText(warning_threshold_counter);

            // The type button is chosen in priority order: "website" wins, otherwise port "1"
            // means ping, otherwise service. For example, type "service" with port "1" highlights
            // ping and replaces the port text with "Ping".
            if (type.equals("website")) {
                btn_ping_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                btn_website_addupdatemonitor.setBackgroundResource(R.drawable.button_selected);
                btn_service_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
            } else if (port.equals("1")) {
                btn_ping_addupdatemonitor.setBackgroundResource(R.drawable.button_selected);
                btn_website_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                btn_service_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                txt_port_updatemonitor.setText("Ping");
            } else {
                btn_ping_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                btn_website_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                btn_service_addupdatemonitor.setBackgroundResource(R.drawable.button_selected);
            }

            // The switch listeners are registered further down, so these setChecked calls do not
            // fire them; each backing string is therefore set explicitly next to its switch.
            if (active.equals("yes")) {
                monitoring = "yes";
                sw_monitoring_monitorupdate.setChecked(true);
            } else {
                monitoring = "no";
                sw_monitoring_monitorupdate.setChecked(false);
            }

            if (email.equals("yes")) {
                emailAlerts = "yes";
                sw_emailalerts_monitorupdate.setChecked(true);
            } else {
                emailAlerts = "no";
                sw_emailalerts_monitorupdate.setChecked(false);
            }
            if (status.equals("on")) {
                monitorstatus = "on";
                sw_status_monitorupdate.setChecked(true);
            } else {
                monitorstatus = "off";
                sw_status_monitorupdate.setChecked(false);
            }
        }

        btn_delete_monitorupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new deleteMonitor().execute();
            }
        });

        btn_update_monitorupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ip is read first so that website monitors can be checked with URLUtil.isValidUrl
                // before anything else; an entry without a scheme, such as "example.com", is
                // rejected with a toast.
                ip = txt_ip_updatemonitor.getText().toString();
                if (type.equals("website") && !URLUtil.isValidUrl(ip)) {
                    Toast.makeText(getApplicationContext(), "Invalid Website Address", Toast.LENGTH_LONG).show();
                } else {
                    // The port text "Ping" is converted to the numeric code "1" the server
                    // receives; any other text is sent as typed.
                    port = txt_port_updatemonitor.getText().toString();
                    /** Checks For Ping */
                    if (port.equals("Ping")) {
                        port = "1";
                    }

                    // The fields are copied into the activity's strings before validation; the
                    // background task reads these strings, not the views.
                    label = txt_monitorname_updatemonitor.getText().toString();
                    warning_threshold = txt_warningthreshold_updatemonitor.getText().toString();
                    warning_threshold_counter = txt_timeout_updatemonitor.getText().toString();

                    // Only the first empty field in this order gets an error mark, so the user
                    // fixes one field per tap. The port check sees the raw text, so "Ping" counts
                    // as non-empty.
                    if (TextUtils.isEmpty(txt_ip_updatemonitor.getText().toString())) {
                        txt_ip_updatemonitor.setError("IP address or Hostname is Empty");
                    } else if (TextUtils.isEmpty(txt_monitorname_updatemonitor.getText().toString())) {
                        txt_monitorname_updatemonitor.setError("Monitor's name field is Empty");
                    } else if (TextUtils.isEmpty(txt_warningthreshold_updatemonitor.getText().toString())) {
                        txt_warningthreshold_updatemonitor.setError("Warning Threshold is Empty");
                    } else if (TextUtils.isEmpty(txt_port_updatemonitor.getText().toString())) {
                        txt_port_updatemonitor.setError("Port Number is Empty");
                    } else if (TextUtils.isEmpty(txt_timeout_updatemonitor.getText().toString())) {
                        txt_timeout_updatemonitor.setError("Timeout is Empty");
                    } else {
                        // Runs only after every field has passed the checks; the task builds its
                        // request from the activity fields set above.
                        new addupdateMonitor().execute();
                    }
                }
            }
        });

        btn_close_monitorupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // From here on, each switch toggle rewrites its backing string, so the request always
        // carries the current switch positions.
        sw_status_monitorupdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    monitorstatus = "on";
                } else {
                    monitorstatus = "off";
                }
            }
        });
        sw_monitoring_monitorupdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    monitoring = "yes";
                } else {
                    monitoring = "no";
                }
            }
        });

        sw_emailalerts_monitorupdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    emailAlerts = "yes";
                } else {
                    emailAlerts = "no";
                }
            }
        });


        // Choosing service clears a leftover "Ping" so the user must enter a real port, and
        // restores the host hint.
        btn_service_addupdatemonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_ping_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                btn_website_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                btn_service_addupdatemonitor.setBackgroundResource(R.drawable.button_selected);
                txt_ip_updatemonitor.setHint("IP Address or Hostname");
                if (txt_port_updatemonitor.getText().toString().equals("Ping")) {
                    txt_port_updatemonitor.setText("");
                }
                type = "service";
            }
        });

        // Choosing website leaves the port text untouched. If it still reads "Ping", the submit
        // handler sends port "1" with type "website".
        btn_website_addupdatemonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_ping_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                btn_website_addupdatemonitor.setBackgroundResource(R.drawable.button_selected);
                btn_service_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                txt_ip_updatemonitor.setHint("Website Address with http or https");
                type = "website";
            }
        });
        // Ping is encoded as type "service" plus the port text "Ping", which the submit handler
        // turns into port "1".
        btn_ping_addupdatemonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_ping_addupdatemonitor.setBackgroundResource(R.drawable.button_selected);
                btn_website_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                btn_service_addupdatemonitor.setBackgroundResource(R.drawable.round_corner_layout);
                txt_port_updatemonitor.setText("Ping");
                txt_ip_updatemonitor.setHint("IP Address or Hostname");
                type = "service";
            }
        });
    }

    /**
     * Returns the width in pixels of the default display, used to size the update button when the
     * delete button is hidden.
     */
    private int fullScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**Delete the Monitor from the server*/
    protected class deleteMonitor extends AsyncTask<Void,Void,Void>{
        /**
         * Runs on the UI thread before the request; the non-cancelable dialog blocks further taps
         * until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Please wait.\nDeleting monitor.......");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Each query value goes through Uri.encode, which already turns spaces into %20, so
            // the final replace only affects spaces in the serverURL prefix.
            String dataUrl = (serverURL+"monitorapi.php?tag=deleteserver&email="+Uri.encode(username)+"&app_password="+Uri.encode(password)+"&server_id="+Uri.encode(server_id)).replace(" ", "%20");
            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            // The raw response is logged and then parsed; if parsing throws JSONException, the
            // stack trace is printed and monitorUpdate keeps whatever value it already had.
            String jsonResponse = webServiceAdapter.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ",jsonResponse);
            try {
                JSONObject jsonResponseObject = new JSONObject(String.valueOf(jsonResponse));
                monitorUpdate = jsonResponseObject.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // String.valueOf turns a null monitorUpdate into "null", so a missing result falls
            // into the failure branch instead of throwing.
            if(String.valueOf(monitorUpdate).equals("1")){
                Toast.makeText(AddUpdateMonitorActivity.this.getApplicationContext(), "Successfully Deleted!", Toast.LENGTH_LONG).show();
                // finish() only schedules the activity's teardown, so the dialog dismissal below
                // still runs in this same callback.
                finish();
            }else {
                Toast.makeText(AddUpdateMonitorActivity.this.getApplicationContext(), "Delete failed!", Toast.LENGTH_LONG).show();
            }
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }

    /*******
     * Add new Monitor or Update -- Add Update API Call
     * *********/
    protected class addupdateMonitor extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Please wait.\nLoading updating monitor.......");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The form maps onto the query as follows: monitorstatus to status, monitoring to
            // active, emailAlerts to emailalert, and warning_threshold_counter to timeout.
            // server_id is the extra of the edited monitor, or "00" when adding.
            String dataUrl = (serverURL+"monitorapi.php?tag=addupdateserver&email="+Uri.encode(username)+"&app_password="+Uri.encode(password)+"&user_id="+Uri.encode(userid)+"&ip="+Uri.encode(ip)+"&port="+Uri.encode(port)+"&label="+Uri.encode(label)+"&type="+Uri.encode(type)+"&status="+Uri.encode(monitorstatus)+"&active="+Uri.encode(monitoring)+"&emailalert="+Uri.encode(emailAlerts)+"&warning_threshold="+Uri.encode(warning_threshold)+"&timeout="+Uri.encode(warning_threshold_counter)+"&server_id="+Uri.encode(server_id)).replace(" ", "%20");
            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            String jsonResponse = webServiceAdapter.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ",jsonResponse);
            try {
                JSONObject jsonResponseObject = new JSONObject(String.valueOf(jsonResponse));
                // Only the "success" key is read; any other fields in the response are ignored.
                monitorUpdate = jsonResponseObject.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The same rule as for delete applies: only "1" counts as success and closes the form;
            // otherwise the form stays open so the user can correct it and retry.
            if(String.valueOf(monitorUpdate).equals("1")){
                Toast.makeText(getApplicationContext(), "Successfully updated!", Toast.LENGTH_LONG).show();
                finish();
            }else {
                Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed only if it is still showing, after the toast for either
            // outcome.
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }
}
