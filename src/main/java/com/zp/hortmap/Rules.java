/*
 * Shows the island rules and, until the user has agreed and both permissions are held, an agree
 * button. Agreeing first stores the flag, then requests the permissions. The answer comes back in
 * onRequestPermissionsResult, which checks the actual grant state rather than the result arrays
 * and opens the map only when both are granted.
 */
package com.zp.hortmap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The rules of the island. Agreeing stores agree=true in prefs "rules" and asks for the storage and
 * location permissions; once both are granted the map starts. Opened again after that, it only
 * shows the rules.
 */
public class Rules extends Activity {
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textpage);
        ((TextView) findViewById(R.id.text)).setText(R.string.rulestext);
        // Both conditions are needed to hide the button, so agreement alone is not enough if a
        // permission was later withdrawn.
        if (getSharedPreferences("rules", MODE_PRIVATE).getBoolean("agree", false) && granted()) {
            return;
        }
        Button agree = (Button) findViewById(R.id.button);
        agree.setText(R.string.agree);
        agree.setVisibility(View.VISIBLE);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is stored before the permission dialog
                // appears.
                getSharedPreferences("rules", MODE_PRIVATE).edit().putBoolean("agree", true).commit();
                ActivityCompat.requestPermissions(Rules.this, PERMISSIONS, 1);
            }
        });
    }

    /**
     * True only if every entry of PERMISSIONS is granted; the loop returns false at the first one
     * missing.
     */
    private boolean granted() {
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (granted()) {
            startActivity(new Intent(getApplicationContext(), HortMap.class));
            finish();
        } else {
            // After a refusal the activity stays open with its button, so the user can agree and
            // ask again.
            Toast.makeText(this, getResources().getString(R.string.needpermissions), Toast.LENGTH_LONG).show();
        }
    }
}
