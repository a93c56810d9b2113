/*
 * Looks up one marker in the bundled placemark XML for the chosen language and shows its inner
 * text. A pull parser scans until the first marker tag whose title attribute equals the "title"
 * extra, then stops. Any parse error leaves the text empty, which closes the activity with result
 * 10 instead of showing an empty page.
 */
package com.zp.hortmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Shows the details text of the marker named by the "title" extra; without text it returns
 * result 10 at once.
 */
public class Reader extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        String text = "";
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            // Only "ru" selects the Russian file; "uk", the default, and any other value use the
            // Ukrainian one.
            InputStream in = getResources().openRawResource(
                    PreferenceManager.getDefaultSharedPreferences(this).getString("lang", "uk").equals("ru")
                            ? R.raw.placemarks : R.raw.placemarks_ua);
            xpp.setInput(in, "UTF-8");
            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // equals is called on the extra, so a marker without a title attribute is passed
                // over rather than matched.
                if (event == XmlPullParser.START_TAG && xpp.getName().equals("marker")
                        && title.equals(xpp.getAttributeValue(null, "title"))) {
                    // nextText returns the text up to the matching end tag; trim drops the
                    // indentation around it.
                    text = xpp.nextText().trim();
                    break;
                }
                event = xpp.next();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Finishing before setContentView means nothing is drawn; the caller only sees code 10.
        if (text.isEmpty()) {
            setResult(10, new Intent());
            finish();
            return;
        }
        setContentView(R.layout.textpage);
        ((TextView) findViewById(R.id.text)).setText(text);
        setTitle(title);
    }
}
