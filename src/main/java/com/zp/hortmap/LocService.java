/*
 * Runs as a started, unbound service that asks for GPS fixes and turns each one into an UPDATE_MAP
 * broadcast carrying position, altitude, time, speed and accuracy. Listening begins in
 * onStartCommand and ends in onDestroy; the mLocationManager field links the two.
 */
package com.zp.hortmap;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Takes GPS fixes and hands each on to the map as a broadcast UPDATE_MAP ("fixed" 1 with the fix,
 * "fixed" 0 when GPS is switched off).
 */
public class LocService extends Service implements LocationListener {
    private LocationManager mLocationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A minimum distance of 0 lets updates come by time alone, with 1000 ms as the interval
        // asked for.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        // START_STICKY asks the system to recreate the service after it is killed, so tracking
        // resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The manager is still null if the service is destroyed before any start command.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent update = new Intent("UPDATE_MAP");
        update.putExtra("fixed", 1);
        update.putExtra("lat", location.getLatitude());
        update.putExtra("long", location.getLongitude());
        update.putExtra("alt", location.getAltitude());
        update.putExtra("tm", location.getTime());
        update.putExtra("spd", location.getSpeed());
        update.putExtra("acc", location.getAccuracy());
        sendBroadcast(update);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only "fixed" is sent here, so receivers should not read the position extras when it is
        // 0.
        sendBroadcast(new Intent("UPDATE_MAP").putExtra("fixed", 0));
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
