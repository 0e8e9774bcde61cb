/*
 * Lets the user choose which monitoring server the app talks to: either the fixed hosted default
 * or a server they enter. The choice is saved as ServerName, ServerUrl and ServerOwner in the
 * shared preferences that RegisterActivity later reads ServerUrl from. The fields are pre-filled
 * from those preferences when the screen opens. Both save paths commit synchronously and then
 * close the screen.
 */
package com.norrarel.uptime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class UseOwnActivity extends Activity {

    Button btn_serveralarm_useown,btn_own_useown;
    ImageButton btn_close_useown;
    EditText txt_servername_useown,txt_serverurl_useown;
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.use_own_activity);

        txt_servername_useown = (EditText) findViewById(R.id.txt_servername_useown);
        txt_serverurl_useown = (EditText) findViewById(R.id.txt_serverurl_useown);
        btn_close_useown = (ImageButton) findViewById(R.id.btn_close_useown);


        SharedPreferences sf = context.getSharedPreferences("com.norrarel",
                Context.MODE_PRIVATE);
        // Passing null from getString leaves the field empty when nothing has been saved yet.
        txt_servername_useown.setText(sf.getString("ServerName", null));
        txt_serverurl_useown.setText(sf.getString("ServerUrl", null));


        btn_serveralarm_useown = (Button) findViewById(R.id.btn_serveralarm_useown);
        btn_own_useown = (Button) findViewById(R.id.btn_own_useown);

        btn_serveralarm_useown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This overwrites both the visible fields and the stored values with the fixed
                // hosted-server settings, tagging ServerOwner as the default owner.
                txt_servername_useown.setText("www.uptime-host.example");
                txt_serverurl_useown.setText("https://uptime-host.example/monitor/api/");

                SharedPreferences sf = context.getSharedPreferences("com.norrarel",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sf.edit();
                ed.putString("ServerName",  "www.uptime-host.example");
                ed.putString("ServerUrl",  "https://uptime-host.example/monitor/api/");
                ed.putString("ServerOwner",  "norrarel");
                // commit writes synchronously, so the stored values are already in place when
                // finish returns to another screen that reads them.
                ed.commit();

                finish();
            }
        });

        btn_own_useown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                        // The checks run in order, and only the first failure is reported.
                        if(TextUtils.isEmpty(txt_servername_useown.getText().toString())) {
                            txt_servername_useown.setError("Server Name is Empty");
                        }

                        else  if(TextUtils.isEmpty(txt_serverurl_useown.getText().toString())) {
                            txt_serverurl_useown.setError("Server URL is Empty!");
                        }

                        else if (!URLUtil.isValidUrl(txt_serverurl_useown.getText().toString())) {
                            Toast.makeText(getApplicationContext(), "Invalid PHP Server Monitor's URL!",
                                    Toast.LENGTH_LONG).show();
                        }

                        else{
                                    SharedPreferences sf = context.getSharedPreferences("com.norrarel",
                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor ed = sf.edit();
                                    // The endpoints are appended to the URL, so it must end with a slash
                                    String serverUrl = txt_serverurl_useown.getText().toString();
                                    ed.putString("ServerName",  txt_servername_useown.getText().toString());
                                    ed.putString("ServerUrl", serverUrl.endsWith("/") ? serverUrl : serverUrl + "/");
                                    // The "thirdparty" tag marks a user-entered server, as opposed
                                    // to the owner tag written by the default button.
                                    ed.putString("ServerOwner",  "thirdparty");
                                    ed.commit();

                                    Toast.makeText(getApplicationContext(), "Your own Server updated.",
                                            Toast.LENGTH_LONG).show();

                                    finish();
                        }


            }
        });

        // Closing through this button saves nothing.
        btn_close_useown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
