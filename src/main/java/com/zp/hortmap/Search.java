/*
 * Collects matching markers into the parallel lists titles and places, first from the placemark
 * file bundled for the chosen language, then from the file of the same name under hortmap/data on
 * external storage if it exists. Entries at the same index belong together, so a list position
 * picks both the title shown and the coordinates returned. The query is lowered once in onCreate,
 * and Find compares it with each lowered title.
 */
package com.zp.hortmap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Lists the markers whose titles contain the "query" extra, ignoring case. A pick returns result
 * 1 with the marker's lat, lon and mark; no hit returns result 0 at once.
 */
public class Search extends ListActivity {
    /**
     * titles and places grow in step, one entry each per match, so their indices always agree.
     */
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String[]> places = new ArrayList<>();
    String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.search);
        query = getIntent().getStringExtra("query").toLowerCase();
        boolean ru = PreferenceManager.getDefaultSharedPreferences(this).getString("lang", "uk").equals("ru");
        File file = new File(Environment.getExternalStorageDirectory() + "/hortmap/data/"
                + (ru ? "placemarks.xml" : "placemarks_ua.xml"));
        try {
            // Bundled markers are listed before those from the downloaded file.
            Find(getResources().openRawResource(ru ? R.raw.placemarks : R.raw.placemarks_ua));
            // Markers updated by download
            if (file.exists()) {
                Find(new FileInputStream(file));
            }
        } catch (Exception e) {
            // An error in the downloaded file keeps the bundled hits already found, since both
            // lists fill as parsing goes.
            e.printStackTrace();
        }
        if (titles.isEmpty()) {
            setResult(0, new Intent());
            finish();
            return;
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Adds every marker whose lowered title contains the query; for "oak", both "Old Oak" and "Oak
     * alley" match, and an empty query matches every marker.
     */
    void Find(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(in, "UTF-8");
        int event = xpp.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && xpp.getName().equals("marker")) {
                String title = xpp.getAttributeValue(null, "title");
                if (title.toLowerCase().contains(query)) {
                    titles.add(title);
                    // lat, lon and mark are kept as the raw attribute strings, and a missing
                    // attribute is stored as null.
                    places.add(new String[] { xpp.getAttributeValue(null, "lat"),
                            xpp.getAttributeValue(null, "lon"), xpp.getAttributeValue(null, "mark") });
                }
            }
            event = xpp.next();
        }
        in.close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String[] place = places.get(position);
        Intent intent = new Intent();
        intent.putExtra("lat", place[0]);
        intent.putExtra("lon", place[1]);
        intent.putExtra("mark", place[2]);
        // Result 1 carries the three strings under lat, lon and mark for the caller to parse.
        setResult(1, intent);
        finish();
    }
}
