// Stand-in for the maker's location library (com.vcom.lbs): only what the app calls. It holds the
// app's location listener and stops its updates; nothing here starts them.
package com.vcom.lbs.support.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LbsManager {
    private static LbsManager instance;

    private final LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location location) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public static synchronized LbsManager getInstance(Context context) {
        if (instance == null) {
            instance = new LbsManager();
        }
        return instance;
    }

    public void stop(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(listener);
        }
    }
}
