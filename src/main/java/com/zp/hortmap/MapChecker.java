/*
 * Shows why the offline map is needed and offers a download button. A press checks for a connected
 * network and then runs MapDownloader, whose steps move between threads: onPreExecute shows a
 * progress dialog on the UI thread, doInBackground streams the file to external storage and
 * publishes percentages, and onPostExecute either opens HortMap and closes this screen or reports
 * failure. The mProgressDialog field carries the dialog between those steps.
 */
package com.zp.hortmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Explains that the offline map must be downloaded and, on the user's word, downloads it to
 * hortmap/Hortica.gemf; a complete file starts the map.
 */
public class MapChecker extends Activity {
    static final String MAP_URL = "https://hortmap.example/mobile-app/Hortica.gemf";
    /**
     * Set in onPreExecute and used by the later task steps; it stays null until a download starts.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textpage);
        ((TextView) findViewById(R.id.text)).setText(R.string.mapneeded);
        Button download = (Button) findViewById(R.id.button);
        download.setText(R.string.download);
        download.setVisibility(View.VISIBLE);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // Without an active, connected network no task is started and only a toast
                // appears.
                if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected()) {
                    new MapDownloader().execute(MAP_URL);
                } else {
                    Toast.makeText(MapChecker.this, getResources().getString(R.string.noconnection), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private class MapDownloader extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(MapChecker.this);
            mProgressDialog.setMessage(getResources().getString(R.string.mapdownloading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the user cannot dismiss it and leave the download running out of
            // sight.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            File dir = new File(Environment.getExternalStorageDirectory() + "/hortmap");
            dir.mkdirs();
            File file = new File(dir, "Hortica.gemf");
            try {
                URLConnection connection = new URL(sUrl[0]).openConnection();
                // getContentLength gives -1 when the server sends no length; then no progress is
                // published and the bar stays at 0.
                long length = connection.getContentLength();
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                    byte[] data = new byte[65536];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                        if (length > 0) {
                            // The percentage is worked out in long arithmetic before narrowing:
                            // 14000000 of 28000000 bytes gives 50, while an int product would
                            // overflow for a file this size.
                            publishProgress((int) (total * 100 / length));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, from connecting to writing, ends the task with false, which
                // onPostExecute shows as the failed-download toast.
                return false;
            }
            // The map refuses a smaller archive as incomplete.
            return file.length() >= 28000000;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with each value from publishProgress, from 0 to 100.
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean complete) {
            mProgressDialog.dismiss();
            if (complete) {
                // HortMap is started before finish, so this screen leaves the back stack once the
                // map is open.
                startActivity(new Intent(getApplicationContext(), HortMap.class));
                finish();
            } else {
                Toast.makeText(MapChecker.this, getResources().getString(R.string.downloadfailed), Toast.LENGTH_LONG).show();
            }
        }
    }
}
