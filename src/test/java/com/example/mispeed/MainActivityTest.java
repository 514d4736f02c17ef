/*
 * Drives MainActivity under Robolectric through its lifecycle, its unit list and simulated
 * location fixes, then reads the views back as text. Every test builds a fresh activity with
 * start, but the static tracker and unit index are reset first because they survive between tests.
 * Fixes go through the shadow LocationManager, so they reach the activity only through whatever
 * GPSTracker is registered, which lets tests check that pausing really stops delivery.
 */
package com.example.mispeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenor.mispeed.R;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void resetStatics() throws Exception {
		// MainActivity keeps these in static fields, which outlive one test.
		MainActivity.gps = null;
		// Index 0 is the unit the tests expect to read as mph.
		setSelectedUnitIndex(0);
	}

	private static void setSelectedUnitIndex(int index) throws Exception {
		Field field = MainActivity.class.getDeclaredField("selectedUnitIndex");
		field.setAccessible(true);
		field.setInt(null, index);
	}

	private void start() {
		// setup takes the activity through create, start and resume, so the tracker and the banner
		// exist before any assertion.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private ShadowLocationManager locationManager() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	private void fix(float speed, double latitude, double longitude, float bearing) {
		fix(LocationManager.GPS_PROVIDER, speed, latitude, longitude, bearing);
	}

	private void fix(String provider, float speed, double latitude, double longitude, float bearing) {
		Location location = new Location(provider);
		location.setSpeed(speed);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setBearing(bearing);
		// Delivered only to listeners still registered with the shadow manager, so an unregistered
		// tracker sees nothing.
		locationManager().simulateLocation(location);
		// Runs the work queued on the main looper so the views are updated before a test reads
		// them.
		ShadowLooper.idleMainLooper();
	}

	private void pick(int position) {
		ListView list = activity.findViewById(R.id.lvUnits);
		// A null view is enough here because the activity's item listener only needs the position.
		list.performItemClick(null, position, position);
	}

	@Test
	public void startShowsBannerOnTopAndMphWithListHidden() {
		start();
		LinearLayout layout = activity.findViewById(R.id.llLayout);
		View banner = layout.getChildAt(0);
		assertTrue(banner instanceof AdView);
		float density = activity.getResources().getDisplayMetrics().density;
		// The stub AdView measures itself from its AdSize times the screen density, so a 50 dp
		// banner gives this pixel height.
		assertEquals((int) (50 * density), banner.getHeight());
		assertEquals("mph", text(R.id.tvUnits));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lvUnits).getVisibility());
		assertEquals("Change Units", text(R.id.btnChangeUnits));
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}

	@Test
	public void changeUnitsButtonTogglesTheList() {
		start();
		Button button = activity.findViewById(R.id.btnChangeUnits);
		button.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lvUnits).getVisibility());
		assertEquals("Cancel", text(R.id.btnChangeUnits));
		button.performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lvUnits).getVisibility());
		assertEquals("Change Units", text(R.id.btnChangeUnits));
	}

	@Test
	public void pickingAUnitRelabelsAndReconvertsTheLastSpeed() {
		start();
		fix(10, 0, 0, 0);
		((Button) activity.findViewById(R.id.btnChangeUnits)).performClick();
		pick(1);
		assertEquals("kph", text(R.id.tvUnits));
		// 10 m/s times 3.6 is 36 kph, so the last speed is converted again without a new fix.
		assertEquals("36.0", text(R.id.tvSpeed));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lvUnits).getVisibility());
		assertEquals("Change Units", text(R.id.btnChangeUnits));
	}

	@Test
	public void theUnitIsKeptInTheFileAcrossPauseAndResume() throws Exception {
		start();
		pick(4);
		controller.pause();
		// Clearing the static index means the kn shown after resume cannot come from memory left
		// over from before the pause.
		setSelectedUnitIndex(0);
		controller.resume();
		assertEquals("kn", text(R.id.tvUnits));
		fix(10, 0, 0, 0);
		// 10 m/s is about 19.44 knots, which the test expects to be shown as 19.0.
		assertEquals("19.0", text(R.id.tvSpeed));
	}

	@Test
	public void bannerFollowsTheActivityLifecycle() {
		start();
		AdView banner = (AdView) ((LinearLayout) activity.findViewById(R.id.llLayout)).getChildAt(0);
		assertTrue(banner.loaded);
		assertFalse(banner.paused);
		controller.pause();
		assertTrue(banner.paused);
		controller.resume();
		assertFalse(banner.paused);
		controller.pause().stop().destroy();
		assertTrue(banner.destroyed);
	}

	@Test
	public void aFixShowsSpeedPositionCourseAndConnected() {
		start();
		fix(10, 51.5012345678, -0.1234567891, 90);
		assertEquals("22.0", text(R.id.tvSpeed));
		// Six decimal places round 51.5012345678 up to 51.501235.
		assertEquals("Latitude: 51.501235\u00B0", text(R.id.tvStatus));
		assertEquals("Longitude: -0.123457\u00B0", text(R.id.tvLongitude));
		assertEquals("Course: 90.0\u00B0", text(R.id.tvHeading));
		assertEquals("Connected!", text(R.id.tvGPSStatus));

		Locale locale = Locale.getDefault();
		// The expected text keeps a dot, so the display must not follow the default locale's
		// decimal separator.
		Locale.setDefault(Locale.GERMANY); // a comma decimal separator
		try {
			fix(4, 51.5012345678, -0.1234567891, 90);
			// 4 m/s is about 8.95 mph, which the test expects to be shown as 8.9.
			assertEquals("8.9", text(R.id.tvSpeed));
			assertEquals("Latitude: 51.501235\u00B0", text(R.id.tvStatus));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void switchingGpsOffShowsTheTrackersMessage() {
		start();
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ShadowLooper.idleMainLooper();
		// The text is GPSTracker's onProviderDisabled message, passed on by the activity.
		assertEquals("Location provider disabled...", text(R.id.tvGPSStatus));
	}

	@Test
	public void withGpsAndNetworkOffResumeOffersTheLocationSettings() {
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start();
		// No tracker can get a location here, so the dialog is expected as soon as setup has
		// resumed the activity.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unable to retrieve position data...", text(R.id.tvGPSStatus));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());

		// The providers are still off, so resuming is expected to show a second dialog, and its
		// negative button must close it.
		controller.pause().resume();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void withOnlyNetworkOnTheTrackerStillGetsFixes() {
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start();
		// Network alone makes canGetLocation true, so no dialog may appear.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		fix(LocationManager.NETWORK_PROVIDER, 10, 0, 0, 0);
		assertEquals("22.0", text(R.id.tvSpeed));
	}

	@Test
	public void afterPauseNoFixArrivesUntilResumeBuildsANewTracker() {
		start();
		GPSTracker first = MainActivity.gps;
		controller.pause();
		fix(10, 0, 0, 0);
		// The pause must have unregistered the tracker, so the fix is dropped and the speed view
		// stays empty.
		assertEquals("", text(R.id.tvSpeed));
		controller.resume();
		// Resume must replace the tracker rather than reuse the one the pause unregistered.
		assertNotSame(first, MainActivity.gps);
		fix(10, 0, 0, 0);
		assertEquals("22.0", text(R.id.tvSpeed));
	}

	@Test
	public void convertSpeedFollowsEachUnitsFactorAndRounding() {
		start();
		// Pairs like 9.96 and 9.94 for unit 2, or 1234 and 12345 for unit 6, sit on rounding edges
		// to pin down each unit's precision.
		double[][] cases = { // unit index, m/s, expected
			{0, 4, 8.9}, {0, 10, 22}, {1, 2, 7.2}, {1, 10, 36}, {2, 9.96, 10}, {2, 9.94, 9.9},
			{3, 10, 33}, {4, 10, 19}, {5, 30, 0.01864}, {6, 1234, 1.234}, {6, 12345, 12.345},
			{7, 5, 5.5}, {7, 10, 11}, {8, 100, 0.29}, {8, 343, 0.9947}};
		for (double[] c : cases) {
			pick((int) c[0]);
			// A delta of 0 means the rounded result must equal the double literal exactly.
			assertEquals("unit " + (int) c[0] + " at " + c[1], c[2], activity.ConvertSpeed(c[1]), 0);
		}
	}
}
