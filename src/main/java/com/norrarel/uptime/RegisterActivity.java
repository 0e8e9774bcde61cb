/*
 * Shows a sign-up form and, when Register is tapped, validates the fields in a fixed order before
 * sending them to the configured server. The base URL comes from the shared preferences that
 * UseOwnActivity writes. Values that pass validation are copied into the public fields, and then a
 * registerUser task is started. Its doInBackground reads those fields to build a GET query URL and
 * fetches the reply through WebServiceAdapter. It stores the reply's "success" value in
 * registerResult, which onPostExecute reads on the UI thread to show a toast and close the screen
 * on "1".
 */
package com.norrarel.uptime;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

    Context context = this;
    EditText txt_email_registerupdate, txt_phone_registerupdate, txt_company_registerupdate
            ,txt_firstname_registerupdate,txt_lastname_registerupdate,txt_password_registerupdate,txt_confpassword_registerupdate;

    ImageButton btn_close_registerupdate;
    Button btn_register_registerupdate;

    ProgressDialog dialog;

    public String serverURL;
    public String Email;
    public String FirstName;
    public String LastName;
    public String Password;
    public String ConfPassword;
    public String Phone;
    public String Company;
    public String registerResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);

        SharedPreferences sf = context.getSharedPreferences(
                "com.norrarel", Context.MODE_PRIVATE);
        // This is null when no server has been saved yet. The URL saved by UseOwnActivity always
        // ends with "/", so "userapi.php" can be appended directly.
        serverURL = sf.getString("ServerUrl", null);

        // A single dialog is created here and reused by every registerUser run, which shows it
        // before the request and dismisses it afterwards.
        dialog = new ProgressDialog(this);

        txt_email_registerupdate = (EditText) findViewById(R.id.txt_email_registerupdate);
        txt_phone_registerupdate = (EditText) findViewById(R.id.txt_phone_registerupdate);
        txt_company_registerupdate = (EditText) findViewById(R.id.txt_company_registerupdate);
        txt_firstname_registerupdate = (EditText) findViewById(R.id.txt_firstname_registerupdate);
        txt_lastname_registerupdate = (EditText) findViewById(R.id.txt_lastname_registerupdate);
        txt_password_registerupdate = (EditText) findViewById(R.id.txt_password_registerupdate);
        txt_confpassword_registerupdate = (EditText) findViewById(R.id.txt_confpassword_registerupdate);

        btn_close_registerupdate = (ImageButton) findViewById(R.id.btn_close_registerupdate);
        btn_register_registerupdate = (Button) findViewById(R.id.btn_register_registerupdate);
        btn_close_registerupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_register_registerupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The else-if chain reports only the first failing check. For example, an empty
                // first name and an empty email show only the first-name error, and the request is
                // not sent until every check passes.
                if(TextUtils.isEmpty(txt_firstname_registerupdate.getText().toString())) {
                    txt_firstname_registerupdate.setError("First Name is Empty");
                }
                else if(TextUtils.isEmpty(txt_lastname_registerupdate.getText().toString())) {
                    txt_lastname_registerupdate.setError("Last Name is Empty");
                }
                else if(TextUtils.isEmpty(txt_password_registerupdate.getText().toString())) {
                    txt_password_registerupdate.setError("Password is Empty");
                }
                else if(TextUtils.isEmpty(txt_confpassword_registerupdate.getText().toString())) {
                    txt_confpassword_registerupdate.setError("Confirm Password is Empty");
                }
                else if(!txt_password_registerupdate.getText().toString().equals(txt_confpassword_registerupdate.getText().toString())) {
                    txt_password_registerupdate.setError("Password and confirm password not same");
                    txt_confpassword_registerupdate.setError("Password and confirm password not same");
                }
                else if(TextUtils.isEmpty(txt_email_registerupdate.getText().toString())) {
                    txt_email_registerupdate.setError("Email is Empty");
                }
                else if(TextUtils.isEmpty(txt_phone_registerupdate.getText().toString())) {
                    txt_phone_registerupdate.setError("Phone is Empty");
                }
                else if(isEmailValid(txt_email_registerupdate.getText().toString()).equals("invalid")) {
                    txt_email_registerupdate.setError("Invalid Email address.");
                }
                else{

                    // Company is optional. When it is blank, the field is filled with the first
                    // and last name, e.g. "Ann Lee", and that text is sent as the name parameter.
                    if(TextUtils.isEmpty(txt_company_registerupdate.getText().toString())) {
                        txt_company_registerupdate.setText(txt_firstname_registerupdate.getText().toString()+" "+txt_lastname_registerupdate.getText().toString());
                    }

                    // The values are copied into fields on the UI thread because doInBackground
                    // runs on a worker thread and reads these fields, not the views.
                    FirstName = txt_firstname_registerupdate.getText().toString();
                    LastName = txt_lastname_registerupdate.getText().toString();
                    Password =  txt_password_registerupdate.getText().toString();
                    ConfPassword =  txt_confpassword_registerupdate.getText().toString();
                    Email = txt_email_registerupdate.getText().toString();
                    Phone = txt_phone_registerupdate.getText().toString();
                    Company = txt_company_registerupdate.getText().toString();
                    // Each tap that passes validation starts a new task.
                    new registerUser().execute();
                }

            }
        });
    }


    public String isEmailValid(String email) {
        String emailResponse = "invalid";

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if(matcher.matches()){
            emailResponse = "valid";
        }

        return emailResponse;
    }

    /**
     * String.valueOf turns null into the text "null" before encoding. URLEncoder turns spaces into
     * "+" and "@" into "%40". UTF-8 is always available, so the catch only converts the checked
     * exception.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs the blocking
     * network call on a worker thread.
     */
    protected class registerUser extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Please wait.\nRegistration in progress.......");
            // Making the dialog non-cancelable keeps it on screen until onPostExecute dismisses
            // it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String USER_URL = (serverURL + "userapi.php?tag=register&email="+encodeParam(Email)+"&app_password="+encodeParam(Password)+"&name="+encodeParam(Company)
                    +"&mobile="+encodeParam(Phone)+"&firstname="+encodeParam(FirstName)+"&lastname="+encodeParam(LastName)).replace(" ","%20");

            WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
            String jsonResponse = webServiceAdapter.getJSONFromUrl(USER_URL);
            Log.d("*----jsonProfile  ",String.valueOf(jsonResponse));
            // Parsing object request
            try {
                // If jsonResponse is null, String.valueOf gives "null", which JSONObject rejects
                // with a JSONException. That exception is caught here and registerResult keeps its
                // previous value.
                JSONObject jsonResponseObject = new JSONObject(String
                        .valueOf(jsonResponse));

                // getString converts the value to text, so a numeric 1 and a string "1" both
                // become "1". A missing "success" key throws a JSONException.
                registerResult= jsonResponseObject.getString("success");

            } catch (JSONException e) {
                e.printStackTrace();
            }
           return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // String.valueOf lets a null registerResult compare as "null", which falls into the
            // failure branch.
            if(String.valueOf(registerResult).equals("1")){
                Toast.makeText(getApplicationContext(), "Registration Successfull!",
                        Toast.LENGTH_LONG).show();
                finish();
            }
            else{
                Toast.makeText(getApplicationContext(), "Registration Failed!",
                        Toast.LENGTH_LONG).show();
            }


            // The dialog is dismissed on both the success and failure paths.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }
}
