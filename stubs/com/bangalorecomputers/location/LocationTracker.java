package com.bangalorecomputers.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;

/**
 * Stand-in for the location library that CustomerDetail uses, which no registry serves: only the
 * members that the app calls, written from that caller, over android.location.LocationManager.
 */
public class LocationTracker {
    private final Context context;

    public LocationTracker(Context context, LocationCallback callback) {
        this.context = context;
    }

    public boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when a location provider is on; otherwise, when ask is set, opens the location settings. */
    public boolean enabled(boolean ask) {
        if (provider(context) != null) return true;
        if (ask) context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return false;
    }

    /** Asks for one fix and hands it to the callback as a LocationResult, on the main thread. */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static void quickRequest(Context context, final LocationCallback callback) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = provider(context);
        if (provider == null) return;
        lm.requestSingleUpdate(provider, location -> callback.onLocationResult(
                LocationResult.create(Collections.singletonList(location))), Looper.getMainLooper());
    }

    /** The most accurate of the result's fixes. */
    public static Location getBestLocation(LocationResult result) {
        Location best = null;
        for (Location l : result.getLocations())
            if (best == null || (l.hasAccuracy() && (!best.hasAccuracy() || l.getAccuracy() < best.getAccuracy()))) best = l;
        return best;
    }

    private static String provider(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
        return null;
    }
}
