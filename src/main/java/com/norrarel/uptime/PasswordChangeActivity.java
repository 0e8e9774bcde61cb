/*
 * Lets the signed-in user set a new app password. The click handler checks that both fields are
 * filled in and match, stores the value in newpassword, and starts changePassword. That task sends
 * the new value, along with the currently stored credentials, to the user API on a background
 * thread. If the success flag comes back as "1", the new password replaces the stored one and the
 * screen closes; otherwise a failure toast is shown and the user can try again.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChangeActivity extends Activity {

    /**
     * passwordObj holds the server's success flag from the last request. newpassword is set by the
     * click handler before the task starts, and the background thread reads it from there.
     */
    public String password, serverURL, username, userid, passwordObj, newpassword;
    EditText txt_password_changepassword, txt_confpassword_changepassword;
    Button btn_changepass_changepassword;
    ImageButton btn_close_changepassword;
    ProgressDialog dialog;
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_change_activity);

        txt_password_changepassword = (EditText) findViewById(R.id.txt_password_changepassword);
        txt_confpassword_changepassword = (EditText) findViewById(R.id.txt_confpassword_changepassword);
        btn_changepass_changepassword = (Button) findViewById(R.id.btn_changepass_changepassword);
        btn_close_changepassword = (ImageButton) findViewById(R.id.btn_close_changepassword);

        SharedPreferences sf = context.getSharedPreferences("com.norrarel", Context.MODE_PRIVATE);
        serverURL = sf.getString("ServerUrl", null);
        username = sf.getString("Email", null);
        password = sf.getString("Password", null);
        userid = sf.getString("user_id", null);

        dialog = new ProgressDialog(this);

        btn_changepass_changepassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order and stop at the first failure, so one tap sets only one
                // field error. The exception is a mismatch, which marks both fields.
                if (TextUtils.isEmpty(txt_password_changepassword.getText().toString())) {
                    txt_password_changepassword.setError("Password is Empty");
                } else if (TextUtils.isEmpty(txt_confpassword_changepassword.getText().toString())) {
                    txt_confpassword_changepassword.setError("Confirm password is Empty");
                } else if (!txt_password_changepassword.getText().toString().equals(txt_confpassword_changepassword.getText().toString()))             {
                    txt_password_changepassword.setError("Password and confirm password are not same");
                    txt_confpassword_changepassword.setError("Password and confirm password are not same");
                }

                else {
                    newpassword = txt_password_changepassword.getText().toString();
                    new changePassword().execute();
                }
            }
        });

        btn_close_changepassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected class changePassword extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            dialog.setMessage("Please wait.\nUpdatng password.......");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The old stored password goes as app_password to authenticate the request, and the
            // new one goes as password.
            String dataUrl = serverURL + "userapi.php?tag=changepass&email=" + Uri.encode(username) + "&app_password=" + Uri.encode(password) + "&password=" + Uri.encode(newpassword);

            // Uri.encode already turns spaces in the user values into %20, so this replace can
            // only change spaces inside serverURL.
            dataUrl = dataUrl.replace(" ", "%20");
            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            String jsonResponse = webServiceAdapter.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ", jsonResponse);

            try {
                JSONObject jsonResponseObject = new JSONObject(String.valueOf(jsonResponse));
                // If parsing fails, passwordObj keeps its earlier value, which is null on the
                // first run.
                passwordObj = jsonResponseObject.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // The dialog is closed before any outcome is shown, whether the update succeeded or
            // failed.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // String.valueOf turns a null flag into "null", so a missing flag counts as a failure
            // instead of throwing.
            if (String.valueOf(passwordObj).equals("1")) {
                Toast.makeText(getApplicationContext(), "Password Updated Successfully!", Toast.LENGTH_LONG).show();
                SharedPreferences sf = context.getSharedPreferences("com.norrarel", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sf.edit();
                // The other screens read "Password" from this same file to authenticate, so
                // storing the new value keeps their later requests in step with the server.
                ed.putString("Password", newpassword );
                // commit writes synchronously, so the new value is saved before the screen closes.
                ed.commit();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Password Update Failed!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
