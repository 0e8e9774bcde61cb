/*
 * Shows and edits the user's profile. onCreate reads the base URL, credentials and device token
 * from the shared preferences file, wires the close and update buttons, and starts getProfile.
 * getProfile calls the login endpoint and fills the form from the returned user object. The update
 * button checks the required fields, copies every field into the String members, and starts
 * updateProfile, which sends them to the profile update endpoint and reports the result in a
 * toast. Both tasks share the one progress dialog and the profileUpdate field, which each
 * onPostExecute reads as the success flag.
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

public class ProfileUpdateActivity extends Activity {

    /**
     * profileUpdate holds the last success flag from either task. token is the stored device
     * token, which is sent with the login call.
     */
    public String serverURL, username, password, profileUpdate, token;
    /**
     * A snapshot of the form, taken on a valid update tap. updateProfile reads these fields on its
     * worker thread, so later edits to the form do not change a request that is already running.
     */
    public String firstname, lastname, address, city, state, zipcode, country, email, phone, company;
    /**
     * The user object from the login response. It is set only when parsing reaches it.
     */
    JSONObject userObj;
    Button btn_update_profile;
    ImageButton btn_close_profile;
    ProgressDialog dialog;
    Context context = this;
    EditText txt_firstname_profile, txt_lastname_profile, txt_address_profile, txt_city_profile, txt_state_profile, txt_zipcode_profile, txt_country_profile, txt_email_profile, txt_phone_profile, txt_company_profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_update_activity);


        SharedPreferences sf = context.getSharedPreferences("com.norrarel", Context.MODE_PRIVATE);
        serverURL = sf.getString("ServerUrl", null);
        username = sf.getString("Email", null);
        password = sf.getString("Password", null);
        token = sf.getString("Token", null);
        dialog = new ProgressDialog(this);

        txt_firstname_profile = (EditText) findViewById(R.id.txt_firstname_profile);
        txt_lastname_profile = (EditText) findViewById(R.id.txt_lastname_profile);

        txt_address_profile = (EditText) findViewById(R.id.txt_address_profile);
        txt_city_profile = (EditText) findViewById(R.id.txt_city_profile);
        txt_state_profile = (EditText) findViewById(R.id.txt_state_profile);
        txt_zipcode_profile = (EditText) findViewById(R.id.txt_zipcode_profile);
        txt_country_profile = (EditText) findViewById(R.id.txt_country_profile);
        txt_phone_profile = (EditText) findViewById(R.id.txt_phone_profile);
        txt_email_profile = (EditText) findViewById(R.id.txt_email_profile);
        txt_company_profile = (EditText) findViewById(R.id.txt_company_profile);
        btn_close_profile = (ImageButton) findViewById(R.id.btn_close_profile);
        btn_close_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_update_profile = (Button) findViewById(R.id.btn_update_profile);
        btn_update_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks stop at the first empty required field, so one tap sets at most one
                // error. Email and company are never required.
                if (TextUtils.isEmpty(txt_firstname_profile.getText().toString())) {
                    txt_firstname_profile.setError("First name is Empty");
                } else if (TextUtils.isEmpty(txt_lastname_profile.getText().toString())) {
                    txt_lastname_profile.setError("Last name is Empty");
                } else if (TextUtils.isEmpty(txt_address_profile.getText().toString())) {
                    txt_address_profile.setError("Address is Empty");
                } else if (TextUtils.isEmpty(txt_city_profile.getText().toString())) {
                    txt_city_profile.setError("City is Empty");
                } else if (TextUtils.isEmpty(txt_state_profile.getText().toString())) {
                    txt_state_profile.setError("State is Empty");
                } else if (TextUtils.isEmpty(txt_zipcode_profile.getText().toString())) {
                    txt_zipcode_profile.setError("Zipcode is Empty");
                } else if (TextUtils.isEmpty(txt_country_profile.getText().toString())) {
                    txt_country_profile.setError("Country is Empty");
                } else if (TextUtils.isEmpty(txt_phone_profile.getText().toString())) {
                    txt_phone_profile.setError("Phone is Empty");
                } else {
                    // Company falls back to the full name when left blank
                    if (TextUtils.isEmpty(txt_company_profile.getText().toString())) {
                        // For example, "Ann" and "Lee" give "Ann Lee". The text is written back
                        // into the field, so the form shows it and the company read below picks it
                        // up.
                        txt_company_profile.setText(txt_firstname_profile.getText().toString() + " " + txt_lastname_profile.getText().toString());
                    }
                    firstname = txt_firstname_profile.getText().toString();
                    lastname = txt_lastname_profile.getText().toString();
                    address = txt_address_profile.getText().toString();
                    city = txt_city_profile.getText().toString();
                    state = txt_state_profile.getText().toString();
                    zipcode = txt_zipcode_profile.getText().toString();
                    country = txt_country_profile.getText().toString();
                    email = txt_email_profile.getText().toString();
                    phone = txt_phone_profile.getText().toString();
                    company = txt_company_profile.getText().toString();
                    // The task runs only after every value above has been copied, so it never
                    // reads a half-filled snapshot.
                    new updateProfile().execute();
                }
            }
        });
        new getProfile().execute();
    }


    protected class updateProfile extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            dialog.setMessage("Please wait.\nUpdating profile.......");
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Builds the update URL from the snapshot fields. Company is sent as name, phone as
         * mobile, and address as address1, with address2 fixed to "-". Every user value is
         * percent-encoded.
         */
        @Override
        protected Void doInBackground(Void... params) {

//Update profile
            String dataUrl = serverURL+ "userapi.php?tag=profileupdate&email=" + Uri.encode(username) + "&app_password=" + Uri.encode(password) + "&name="+Uri.encode(company)+"&mobile="+Uri.encode(phone)+"&firstname="+Uri.encode(firstname)+"&lastname="+Uri.encode(lastname)+"&address1="+Uri.encode(address)+"&address2=-&city="+Uri.encode(city)+"&state="+Uri.encode(state)+"&zip="+Uri.encode(zipcode)+"&country="+Uri.encode(country);

            // Uri.encode already turned spaces in the values into %20, so this replace only
            // changes spaces inside serverURL.
            dataUrl=dataUrl.replace(" ","%20");
            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            String jsonResponse = webServiceAdapter.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ", jsonResponse);

            // The flag is cleared first, so a failed parse reads as failure instead of reusing the
            // "1" that getProfile may have left.
            profileUpdate = null;
            try {
                JSONObject jsonResponseObject = new JSONObject(String.valueOf(jsonResponse));
                profileUpdate = jsonResponseObject.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // String.valueOf turns a null flag into "null", so a missing flag falls into the
            // failure toast instead of throwing.
            if (String.valueOf(profileUpdate).equals("1")) {
                Toast.makeText(getApplicationContext(), "Successfully updated!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Loads the current profile through the login endpoint, whose response carries both the
     * success flag and the user object.
     */
    protected class getProfile extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            dialog.setMessage("Please wait.\nGetting  profile.......");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The stored credentials are sent along with phone_type=Android and the stored device
            // token, and each value is encoded.
            String dataUrl = serverURL+ "userapi.php?tag=login&email=" + Uri.encode(username) + "&app_password=" + Uri.encode(password) + "&phone_type=Android&devicetoken=" + Uri.encode(token);
            // The logged URL leaves out the app password and the device token.
            Log.d("Get Login URL: ", serverURL + "userapi.php?tag=login&email=" + username + "&phone_type=Android");
            dataUrl=dataUrl.replace(" ","%20");
            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            String jsonResponse = webServiceAdapter.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ", jsonResponse);

            try {
                // The expected shape is an object with a "success" string and a "user" object
                // holding the profile fields.
                JSONObject jsonResponseObject = new JSONObject(String.valueOf(jsonResponse));
                profileUpdate = jsonResponseObject.getString("success");
                userObj = jsonResponseObject.getJSONObject("user");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // The form is filled only when the flag is "1". Otherwise the fields stay as they are,
            // and the user can still type in values and submit them.
            if (String.valueOf(profileUpdate).equals("1")) {
                try {
                    // The response keys map to the form fields: address1 to address, zip to
                    // zipcode, mobile to phone, and name to company. These are the same names
                    // updateProfile sends back. If a key is missing, filling stops at that field,
                    // so earlier fields stay set and later ones stay empty.
                    txt_firstname_profile.setText(userObj.getString("firstname"));
                    txt_lastname_profile.setText(userObj.getString("lastname"));
                    txt_address_profile.setText(userObj.getString("address1"));
                    txt_city_profile.setText(userObj.getString("city"));
                    txt_state_profile.setText(userObj.getString("state"));
                    txt_zipcode_profile.setText(userObj.getString("zip"));
                    txt_country_profile.setText(userObj.getString("country"));
                    txt_email_profile.setText(userObj.getString("email"));
                    txt_phone_profile.setText(userObj.getString("mobile"));
                    txt_company_profile.setText(userObj.getString("name"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The dialog is dismissed after the fields are filled, so the form does not appear
            // half loaded.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
