/*
 * Shows a screen of timetable text fields. Each field is filled from an attribute of the `data`
 * element in an XML file cached on external storage, and the file is downloaded again when it is
 * missing, older than two weeks, or the user asks for a refresh. onCreate picks the file name from
 * the `lang` preference and then calls either LoadTableFields or DownloadTable. DownloadTable
 * falls back to the cached file when there is no network; otherwise it starts DownloadFile, whose
 * onPostExecute calls LoadTableFields(true). The filename field must be set in onCreate before any
 * load or download, because every path and the URL are built from it.
 */
package com.zp.hortmap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Timetables extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned once in onCreate and then shared by the download URL, the `.tmp` path, the cache
     * path and the parser input; DownloadFile reads it from its background thread.
     */
    String filename;
    String lang;
    /**
     * Spinner that onRefresh shows and hides; also the source of the swipe-to-refresh callbacks.
     */
    SwipeRefreshLayout swipeLayout;
    SharedPreferences preferences;

    /**
     * Builds the UI first, because LoadTableFields looks up views with findViewById and would find
     * none before setContentView. Then it decides between the cached file and a download.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracker
        ((MapApplication) getApplication()).getTracker(
                MapApplication.TrackerName.APP_TRACKER);

        setContentView(R.layout.table);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE,
                Color.CYAN);
        // Creates the cache directory up front, because the FileOutputStream in DownloadFile
        // cannot create a file whose parent directory is missing.
        File hortmap = new File(Environment.getExternalStorageDirectory()
                + "/hortmap/data");
        if (!hortmap.isDirectory()) {
            hortmap.mkdirs();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is "uk". Only the exact value "ru" selects timetables.xml; any other stored
        // value, including "uk", selects timetables_ua.xml.
        lang = preferences.getString("lang", "uk");
        if (lang.equals("ru")) {
            filename = "timetables.xml";
        } else {
            filename = "timetables_ua.xml";
        }
        File file = new File(Environment.getExternalStorageDirectory()
                + "/hortmap/data/" + filename);
        // lastModified is the time the last downloaded copy was written. 1209600000 ms is 14 ×
        // 86,400,000 ms, so a file written 15 days ago fails the test and goes to
        // DownloadTable(false) with no toasts.
        if (file.exists()) {
            // Reuse the cached file if it is less than two weeks old
            if (System.currentTimeMillis() - file.lastModified() < 1209600000) {
                try {
                    // Passing false keeps the startup load silent; only a user-triggered refresh
                    // shows the "loaded" or "unchanged" toast.
                    this.LoadTableFields(false);
                } catch (XmlPullParserException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                DownloadTable(false);
            }
        } else {
            DownloadTable(false);
        }
    }

    /**
     * Paired with onStop so the analytics library sees when this screen becomes visible and when
     * it stops being visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Fetches the file on a worker thread in doInBackground, then hands control back to the UI
     * thread in onPostExecute, where the views are updated. doInBackground always returns null;
     * its outcome shows only in what ends up on disk.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                // sUrl[0] is the full file URL built in DownloadTable. Any failure from here to
                // the broadcast lands in the empty catch below, so the task still completes
                // normally.
                URL url = new URL(sUrl[0]);
                url.openConnection().connect();
                InputStream input = new BufferedInputStream(url.openStream());
                // Written to a temporary file first, so that a broken download leaves the cache as
                // it was.
                OutputStream output = new FileOutputStream(Environment
                        .getExternalStorageDirectory() + "/hortmap/data/"
                        + filename + ".tmp");
                // The file is copied in 1024-byte chunks. read returns -1 at end of stream and
                // otherwise returns the number of bytes filled, which is why only `count` bytes
                // are written each pass.
                byte data[] = new byte[1024];
                int count;
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is reported in whole kilobytes read so far. For example, after
                    // reads of 1024, 1024, 1024 and 500 bytes, total is 3572 and 3572 / 1024 gives
                    // 3.
                    publishProgress((int) (total / 1024));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                File file = new File(Environment.getExternalStorageDirectory()
                        + "/hortmap/data/" + filename);
                // This is reached only after the whole stream was copied and closed, so the cached
                // file is replaced in one step. An exception earlier skips the rename and leaves
                // any previous copy in place.
                new File(file.getPath() + ".tmp").renameTo(file);
                // From KitKat on, the scan request names just this file. Older versions instead
                // broadcast ACTION_MEDIA_MOUNTED for the whole external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Request the media scanner to scan the file and add it to
                    // the media database.
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    getApplicationContext().sendBroadcast(intent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                            .parse("file://"
                                    + Environment.getExternalStorageDirectory())));
                }

            } catch (Exception e) {
            }
            return null;

        }

        /**
         * Runs on the UI thread whether or not the download succeeded. After a failed download it
         * reloads whatever copy is already cached; if there is none, the FileNotFoundException (an
         * IOException) is caught and printed.
         */
        @Override
        protected void onPostExecute(String unused) {
            try {
                LoadTableFields(true);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The spinner is hidden after a fixed 1000 ms, independent of when the download actually
     * finishes or fails. Passing true to DownloadTable enables the toasts.
     */
    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(true);
        DownloadTable(true);
        swipeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Reads the cached file and copies 42 attributes of every `data` start tag into the matching
     * TextViews; if the file has several `data` elements, the last one wins. When msg is true it
     * shows one toast, chosen by comparing the file's lastupdate with the text already on screen.
     * It throws for XML errors and for a missing or unreadable file, so every caller wraps it in
     * try/catch.
     */
    void LoadTableFields(boolean msg) throws XmlPullParserException,
            IOException {
        TextView textViewLastUpd = (TextView) findViewById(R.id.lastupdate);
        TextView textView_m91_w = (TextView) findViewById(R.id.m91_w);
        TextView textView_m91_h = (TextView) findViewById(R.id.m91_h);
        TextView textView_m91_w_k = (TextView) findViewById(R.id.m91_w_k);
        TextView textView_m91_w_o = (TextView) findViewById(R.id.m91_w_o);
        TextView textView_m91_h_k = (TextView) findViewById(R.id.m91_h_k);
        TextView textView_m91_h_o = (TextView) findViewById(R.id.m91_h_o);
        TextView textView_m50_w = (TextView) findViewById(R.id.m50_w);
        TextView textView_m50_w_k = (TextView) findViewById(R.id.m50_w_k);
        TextView textView_m50_w_o = (TextView) findViewById(R.id.m50_w_o);
        TextView textView_m30_w = (TextView) findViewById(R.id.m30_w);
        TextView textView_m30_h = (TextView) findViewById(R.id.m30_h);
        TextView textView_m30_w_k = (TextView) findViewById(R.id.m30_w_k);
        TextView textView_m30_w_s = (TextView) findViewById(R.id.m30_w_s);
        TextView textView_m30_h_k = (TextView) findViewById(R.id.m30_h_k);
        TextView textView_m30_h_s = (TextView) findViewById(R.id.m30_h_s);
        TextView textView_zs_p = (TextView) findViewById(R.id.zs_p);
        TextView textView_zs_k = (TextView) findViewById(R.id.zs_k);
        TextView textView_p_lab = (TextView) findViewById(R.id.plab);
        TextView textView_k_lab = (TextView) findViewById(R.id.klab);
        TextView textView_zs_prim = (TextView) findViewById(R.id.zs_prim);
        TextView textView_e1_z1 = (TextView) findViewById(R.id.e1_z1);
        TextView textView_e1_z2 = (TextView) findViewById(R.id.e1_z2);
        TextView textView_e1_a = (TextView) findViewById(R.id.e1_a);
        TextView textView_e1_174 = (TextView) findViewById(R.id.e1_174);
        TextView textView_e1_172 = (TextView) findViewById(R.id.e1_172);
        TextView textView_e1_s = (TextView) findViewById(R.id.e1_s);
        TextView textView_e1_168 = (TextView) findViewById(R.id.e1_168);
        TextView textView_e1_166 = (TextView) findViewById(R.id.e1_166);
        TextView textView_e1_ds2 = (TextView) findViewById(R.id.e1_ds2);
        TextView textView_e1_k = (TextView) findViewById(R.id.e1_k);
        TextView textView_e2_z1 = (TextView) findViewById(R.id.e2_z1);
        TextView textView_e2_z2 = (TextView) findViewById(R.id.e2_z2);
        TextView textView_e2_a = (TextView) findViewById(R.id.e2_a);
        TextView textView_e2_174 = (TextView) findViewById(R.id.e2_174);
        TextView textView_e2_172 = (TextView) findViewById(R.id.e2_172);
        TextView textView_e2_s = (TextView) findViewById(R.id.e2_s);
        TextView textView_e2_168 = (TextView) findViewById(R.id.e2_168);
        TextView textView_e2_166 = (TextView) findViewById(R.id.e2_166);
        TextView textView_e2_ds2 = (TextView) findViewById(R.id.e2_ds2);
        TextView textView_e2_k = (TextView) findViewById(R.id.e2_k);
        TextView textView_e_prim = (TextView) findViewById(R.id.e_prim);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces off, getAttributeValue(null, name) below matches the attribute names
        // exactly as written in the file.
        factory.setNamespaceAware(false);
        XmlPullParser xpp = factory.newPullParser();

        FileInputStream fs = new FileInputStream(Environment.getExternalStorageDirectory()
                + "/hortmap/data/" + filename);
        xpp.setInput(fs, "UTF-8");

        int eventType = xpp.getEventType();

        // Walks every parse event until the end of the document; only start tags named `data` do
        // any work, and everything else is skipped by next().
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG
                    && xpp.getName().compareTo("data") == 0) {
                String lastupdate = xpp.getAttributeValue(null,"lastupdate");
                String m91_w = xpp.getAttributeValue(null,"m91_w");
                String m91_h = xpp.getAttributeValue(null,"m91_h");
                String m91_w_k = xpp.getAttributeValue(null,"m91_w_k");
                String m91_w_o = xpp.getAttributeValue(null,"m91_w_o");
                String m91_h_k = xpp.getAttributeValue(null,"m91_h_k");
                String m91_h_o = xpp.getAttributeValue(null,"m91_h_o");
                String m50_w = xpp.getAttributeValue(null,"m50_w");
                String m50_w_k = xpp.getAttributeValue(null,"m50_w_k");
                String m50_w_o = xpp.getAttributeValue(null,"m50_w_o");
                String m30_w = xpp.getAttributeValue(null,"m30_w");
                String m30_h = xpp.getAttributeValue(null,"m30_h");
                String m30_w_k = xpp.getAttributeValue(null,"m30_w_k");
                String m30_w_s = xpp.getAttributeValue(null,"m30_w_s");
                String m30_h_k = xpp.getAttributeValue(null,"m30_h_k");
                String m30_h_s = xpp.getAttributeValue(null,"m30_h_s");
                String zs_p = xpp.getAttributeValue(null,"zs_p");
                String zs_k = xpp.getAttributeValue(null,"zs_k");
                String p_lab = xpp.getAttributeValue(null,"p_lab");
                String k_lab = xpp.getAttributeValue(null,"k_lab");
                String zs_prim = xpp.getAttributeValue(null,"zs_prim");
                String e1_z1 = xpp.getAttributeValue(null,"e1_z1");
                String e1_z2 = xpp.getAttributeValue(null,"e1_z2");
                String e1_a = xpp.getAttributeValue(null,"e1_a");
                String e1_174 = xpp.getAttributeValue(null,"e1_174");
                String e1_172 = xpp.getAttributeValue(null,"e1_172");
                String e1_s = xpp.getAttributeValue(null,"e1_s");
                String e1_168 = xpp.getAttributeValue(null,"e1_168");
                String e1_166 = xpp.getAttributeValue(null,"e1_166");
                String e1_ds2 = xpp.getAttributeValue(null,"e1_ds2");
                String e1_k = xpp.getAttributeValue(null,"e1_k");
                String e2_k = xpp.getAttributeValue(null,"e2_k");
                String e2_ds2 = xpp.getAttributeValue(null,"e2_ds2");
                String e2_166 = xpp.getAttributeValue(null,"e2_166");
                String e2_168 = xpp.getAttributeValue(null,"e2_168");
                String e2_s = xpp.getAttributeValue(null,"e2_s");
                String e2_172 = xpp.getAttributeValue(null,"e2_172");
                String e2_174 = xpp.getAttributeValue(null,"e2_174");
                String e2_a = xpp.getAttributeValue(null,"e2_a");
                String e2_z2 = xpp.getAttributeValue(null,"e2_z2");
                String e2_z1 = xpp.getAttributeValue(null,"e2_z1");
                String e_prim = xpp.getAttributeValue(null,"e_prim");
                // The new lastupdate is compared with the value the view shows before it is
                // overwritten a few lines down. Equal values mean the download brought nothing
                // newer, so the refresh reports "last timetables"; any difference reports
                // "timetables loaded". This comparison must run before textViewLastUpd.setText.
                if (lastupdate.equals(textViewLastUpd.getText())) {
                    if (msg) {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(
                                        R.string.lasttimetables),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (msg) {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(
                                        R.string.timetablesloaded),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // From here the new values replace the old ones, in the same order as the view
                // lookups above: the m91, m50 and m30 groups, the zs group, then the e1 and e2
                // rows and e_prim.
                textViewLastUpd.setText(lastupdate);
                textView_m91_w.setText(m91_w);
                textView_m91_h.setText(m91_h);
                textView_m91_w_k.setText(m91_w_k);
                textView_m91_w_o.setText(m91_w_o);
                textView_m91_h_k.setText(m91_h_k);
                textView_m91_h_o.setText(m91_h_o);

                textView_m50_w.setText(m50_w);
                textView_m50_w_k.setText(m50_w_k);
                textView_m50_w_o.setText(m50_w_o);

                textView_m30_w.setText(m30_w);
                textView_m30_h.setText(m30_h);
                textView_m30_w_k.setText(m30_w_k);
                textView_m30_w_s.setText(m30_w_s);
                textView_m30_h_k.setText(m30_h_k);
                textView_m30_h_s.setText(m30_h_s);

                textView_zs_p.setText(zs_p);
                textView_zs_k.setText(zs_k);
                textView_p_lab.setText(p_lab);
                textView_k_lab.setText(k_lab);
                textView_zs_prim.setText(zs_prim);

                textView_e1_z1.setText(e1_z1);
                textView_e1_z2.setText(e1_z2);
                textView_e1_a.setText(e1_a);
                textView_e1_174.setText(e1_174);
                textView_e1_172.setText(e1_172);
                textView_e1_s.setText(e1_s);
                textView_e1_168.setText(e1_168);
                textView_e1_166.setText(e1_166);
                textView_e1_ds2.setText(e1_ds2);
                textView_e1_k.setText(e1_k);

                textView_e2_z1.setText(e2_z1);
                textView_e2_z2.setText(e2_z2);
                textView_e2_a.setText(e2_a);
                textView_e2_174.setText(e2_174);
                textView_e2_172.setText(e2_172);
                textView_e2_s.setText(e2_s);
                textView_e2_168.setText(e2_168);
                textView_e2_166.setText(e2_166);
                textView_e2_ds2.setText(e2_ds2);
                textView_e2_k.setText(e2_k);

                textView_e_prim.setText(e_prim);
                // Asks the whole content view to redraw once all the fields have been updated.
                View v = findViewById(android.R.id.content);
                v.invalidate();
            }
            eventType = xpp.next();
        }
        fs.close();
    }

    /**
     * Downloads fresh data when a network is usable; otherwise it shows the cached copy, with a
     * "no connection" toast when msg is true. The download branch returns immediately, and the
     * views update later from DownloadFile.onPostExecute. Every call, online or not, ends by
     * sending an analytics event labelled DownloadTable.
     */
    void DownloadTable(boolean msg) {
        // проверяем подключение к интернету
        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getSystemService(CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo is null when no network is active. Together with isAvailable and
        // isConnected, any one of the three failing counts as offline.
        if (connectivityManager.getActiveNetworkInfo() == null
                || !connectivityManager.getActiveNetworkInfo().isAvailable()
                || !connectivityManager.getActiveNetworkInfo().isConnected()) {
            if (msg) {
                Toast.makeText(this,
                        getResources().getString(R.string.noconnection),
                        Toast.LENGTH_LONG).show();
            }
            try {
                // The offline fallback always passes false, so the only message here is the
                // connection toast above, even on a user refresh.
                LoadTableFields(false);

            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            // The URL ends with the same filename that names the local cache, so the Russian and
            // Ukrainian choices each fetch and store their own file.
            new DownloadFile()
                    .execute("https://timetables.example/mobile-app/"
                            + filename);
        }
        // Tracker
        Tracker t = ((MapApplication) getApplication()).getTracker(
                MapApplication.TrackerName.APP_TRACKER);

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
                .setAction("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
                .setLabel("DownloadTable").build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The refresh action runs the same path as a swipe, with toasts enabled but without the
     * spinner. Any other item, such as the up arrow enabled in onCreate, goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                DownloadTable(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
