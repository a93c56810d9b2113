/*
 * Shows the help text on the shared text page layout, titled with the help string.
 */
package com.zp.hortmap;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Help extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textpage);
        ((TextView) findViewById(R.id.text)).setText(R.string.helptext);
        setTitle(R.string.help);
    }
}
