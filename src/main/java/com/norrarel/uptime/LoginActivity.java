/*
 * Signs a user in against the server URL kept in the "com.norrarel" shared preferences and opens
 * the monitor list on success. The login button checks both fields, copies them into the
 * activity's fields and runs loginUser, while four other buttons each open an account screen
 * through open. loginUser shows a blocking progress dialog and sends the credentials and stored
 * device token as query parameters. It parses the JSON answer into loginResult and userid, then
 * either stores email, password and user id and starts MonitorListActivity, or shows a failure
 * toast.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * The click handler writes username and password and doInBackground writes loginResult and
     * userid; onPostExecute reads them afterwards, so these fields carry values between the three
     * steps.
     */
    public String serverURL, username, password, token, loginResult, userid;
    EditText txt_email_login, txt_password_login;
    Button btn_login_login, btn_register_login, btn_useown_login, btn_profile_login, btn_changepass_login;
    ProgressDialog dialog;
    /**
     * Lets the task reach the activity's shared preferences from doInBackground.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        dialog = new ProgressDialog(this);

        txt_email_login = (EditText) findViewById(R.id.txt_email_login);
        txt_password_login = (EditText) findViewById(R.id.txt_password_login);
        btn_login_login = (Button) findViewById(R.id.btn_login_login);
        btn_register_login = (Button) findViewById(R.id.btn_register_login);
        btn_useown_login = (Button) findViewById(R.id.btn_useown_login);
        btn_profile_login = (Button) findViewById(R.id.btn_profile_login);
        btn_changepass_login = (Button) findViewById(R.id.btn_changepass_login);

        btn_login_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Email is checked first, so with both fields empty only the email field shows an
                // error and no request is sent.
                if (TextUtils.isEmpty(txt_email_login.getText().toString())) {
                    txt_email_login.setError("Email is Empty");
                } else if (TextUtils.isEmpty(txt_password_login.getText().toString())) {
                    txt_password_login.setError("Password is Empty");
                } else {
                    username = txt_email_login.getText().toString();
                    password = txt_password_login.getText().toString();
                    new loginUser().execute();
                }
            }
        });

        btn_register_login.setOnClickListener(open(RegisterActivity.class));
        btn_useown_login.setOnClickListener(open(UseOwnActivity.class));
        btn_profile_login.setOnClickListener(open(ProfileUpdateActivity.class));
        btn_changepass_login.setOnClickListener(open(PasswordChangeActivity.class));
    }

    /**
     * Returns a listener that starts the given activity class; each account button gets its own
     * instance with its own target.
     */
    private View.OnClickListener open(final Class<?> screen) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), screen));
            }
        };
    }

    protected class loginUser extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user can't dismiss it while the request runs; the tests'
            // finishTasks also waits on this dialog to tell when the task is done.
            dialog.setMessage("Please wait.\nLogging in.......");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences sf = context.getSharedPreferences("com.norrarel", Context.MODE_PRIVATE);
            serverURL = sf.getString("ServerUrl", null);
            token = sf.getString("Token", null);

            // Each credential and the token go through Uri.encode so characters such as & or a
            // space stay inside their own query value; serverURL must end with a slash, since
            // userapi.php is appended directly.
            String dataUrl = serverURL + "userapi.php?tag=login&email=" + Uri.encode(username) + "&app_password=" + Uri.encode(password) + "&phone_type=Android&devicetoken=" + Uri.encode(token);
            // The logged URL leaves out the password and the token.
            Log.d("Get Login URL: ", serverURL + "userapi.php?tag=login&email=" + username + "&phone_type=Android");
            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            String jsonResponse = webServiceAdapter.getJSONFromUrl(dataUrl);

            try {
                // String.valueOf turns a null response into the text "null", which JSONObject
                // rejects with a JSONException, so a failed request ends in the catch without
                // assigning loginResult here.
                JSONObject jsonLoginObject = new JSONObject(String.valueOf(jsonResponse));
                loginResult = jsonLoginObject.getString("success");
                userid = jsonLoginObject.getJSONObject("user").getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // String.valueOf makes a null loginResult compare as "null", so only a success value
            // of exactly "1" counts as a login; "0" or no answer shows the toast.
            if (String.valueOf(loginResult).equals("1")) {
                SharedPreferences sf = context.getSharedPreferences("com.norrarel", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sf.edit();
                ed.putString("Email", username);
                ed.putString("Password", password);
                ed.putString("user_id", userid);
                // commit writes before returning, so the values are stored before the next screen
                // starts.
                ed.commit();
                startActivity(new Intent(getApplicationContext(), MonitorListActivity.class));
            } else {
                Toast.makeText(getApplicationContext(), "Login Failed!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
