/*
 * Performs a blocking HTTP GET and returns the response body as one string, or null on an I/O
 * failure. Because it blocks, RegisterActivity calls it from an AsyncTask's doInBackground rather
 * than from the main thread.
 */
package com.norrarel.uptime;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebServiceAdapter {

    /**
     * Each line read is stored followed by "\n", so a one-line body "{…}" comes back as "{…}\n". A
     * malformed URL or a failed connection lands in the IOException branch and yields null.
     */
    public String getJSONFromUrl(String urlString) {

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String jsonStr = null;


        try {

            URL url = new URL(urlString);

            // Log without the query string, which can carry credentials
            Log.d("TEST", url.getProtocol() + "://" + url.getHost() + url.getPath());

            // Create the request to the server, and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // The timeouts are in milliseconds: 15 s to connect and 10 s of waiting on each read.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.connect();

            // Read the input stream into a String
            InputStream inputStream = urlConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                // Nothing to do.
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                // Append new data to buffer
                buffer.append(line + "\n");
            }

            // An empty body is only logged, and the method still returns "" rather than null.
            if (buffer.length() == 0) {
                // Stream was empty.
                Log.d("------", "buffer.length() == 0");
            }
            jsonStr = buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("------", "IOException e");
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.d("------", "final IOException e");
                }
            }
        }

        return jsonStr;
    }

}
