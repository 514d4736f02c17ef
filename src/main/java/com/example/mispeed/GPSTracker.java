/*
 * Feeds MainActivity with location fixes and provider status from the platform's location service.
 * Construction registers at once through getLocation, each fix is forwarded as raw speed, position
 * and bearing, and stopUsingGPS unregisters so this instance delivers nothing more.
 */
package com.example.mispeed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

// Listens to GPS (or network) location for MainActivity and hands each fix to it.
public class GPSTracker implements LocationListener {

	private final MainActivity activity;
	private final LocationManager locationManager;
	private boolean canGetLocation = false;

	public GPSTracker(Context context, MainActivity activity) {
		this.activity = activity;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		getLocation();
	}

	public void getLocation() {
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// True when either provider is on, even when only network will be used, and readable
		// through canGetLocation.
		canGetLocation = isGPSEnabled || isNetworkEnabled;
		// GPS wins when both are on; zero minimum time and distance ask for every fix.
		if (isGPSEnabled)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		else if (isNetworkEnabled)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Speed stays in metres per second and bearing in degrees, as Location reports them, so
		// converting is the activity's job.
		activity.UpdateLocation(location.getSpeed(), location.getLatitude(), location.getLongitude(),
				location.getBearing());
	}

	@Override
	public void onProviderDisabled(String provider) {
		activity.UpdateStatusMsg("Location provider disabled...");
	}

	@Override
	public void onProviderEnabled(String provider) {
		activity.UpdateStatusMsg("Location provider enabled...");
	}
}
