/*
 * Shows the device's current speed, position and course in a unit the user picks, with a banner ad
 * at the top. A GPSTracker kept in a static field is created in onResume and stopped and cleared
 * in onPause. The tracker is given this activity, and the public UpdateLocation and
 * UpdateStatusMsg methods refresh the text views. Raw speed is kept in metres per second in
 * lastSpeed, and ConvertSpeed turns it into the unit at selectedUnitIndex, so changing units
 * reconverts the last reading without waiting for a new fix. The chosen index is written to a
 * private file on pause and read back on resume, before setUnits labels the display.
 */
package com.example.mispeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belvenor.mispeed.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MainActivity extends Activity {

	/**
	 * Static, so one tracker outlives a single activity instance; null means none is running, and
	 * onResume uses that to decide whether to build a new one.
	 */
	public static GPSTracker gps = null;
	/**
	 * Index into the unit tables of setUnits and ConvertSpeed, which must keep the same order 0 to
	 * 8; any other value falls to their mph defaults.
	 */
	private static int selectedUnitIndex = 0;
	/**
	 * Last raw speed in metres per second, kept unconverted so a unit change can recompute the
	 * display from it.
	 */
	private static double lastSpeed = 0;
	/**
	 * Locale.US symbols make every formatter below write a dot as the decimal separator, which
	 * Double.valueOf can parse back.
	 */
	private static final DecimalFormatSymbols US_SYMBOLS = new DecimalFormatSymbols(Locale.US);
	private AdView adView;
	/**
	 * Private app file that holds the unit index as decimal text.
	 */
	private String fileName = "7A6B3054.txt";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initialize the unit menu
		ListView listView = (ListView) findViewById(R.id.lvUnits);
    	OnItemClickListener mMessageClickedHandler = new OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView parent, View v, int position, long id) {
    			// The list position becomes the unit index, so the list order must match the
    			// switch order in setUnits and ConvertSpeed.
    			selectedUnitIndex = position;
    			setUnits();
    			// Reconverts the stored raw speed so the reading changes unit at once instead of
    			// waiting for the next location update.
    			double speed = ConvertSpeed(lastSpeed);
    			TextView xSpeed = (TextView) findViewById(R.id.tvSpeed);
    			ListView xUnits = (ListView) findViewById(R.id.lvUnits);
    			Button btnUnit = (Button) findViewById(R.id.btnChangeUnits);
    			xSpeed.setText(String.valueOf(speed));
    			// Hides the list and restores the button label, the same state
    			// btnChangeUnits_Click produces on its second press.
    			xUnits.setVisibility(ListView.INVISIBLE);
    			btnUnit.setText("Change Units");
    		}
    	};
    	listView.setOnItemClickListener(mMessageClickedHandler);
    	// initialize the banner ad
    	this.adView = new AdView(this);
    	this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    	this.adView.setAdSize(AdSize.BANNER);
    	LinearLayout layout = (LinearLayout)findViewById(R.id.llLayout);
    	// Index 0 puts the banner before the layout's other children.
    	layout.addView(adView,0);
    	AdRequest adRequest = new AdRequest.Builder().build();
    	adView.loadAd(adRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onPause() {   
	    super.onPause(); 
	    adView.pause();
	    // Saving on every pause pairs with loadLastSelection in onResume, so each resume reads the
	    // value written at the last pause.
	    saveLastSelection();
	    try {
	    	if (gps != null)
	    		gps.stopUsingGPS();
	    }
	    catch(Exception ex) {
	    }
	    finally {
	    	// Clearing in finally, even if stopping threw, makes the next onResume build a fresh
	    	// tracker.
	    	gps = null;
	    }
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        // Loading before setUnits lets the unit label show the restored choice.
        loadLastSelection();
        setUnits();
        TextView xStat = (TextView) findViewById(R.id.tvGPSStatus);
        try {
        	//create class object
        	if (gps == null) {
        		gps = new GPSTracker(MainActivity.this, this);
        	}
        }
        catch(Exception ex) {
        	// After a constructor failure the field stays null so the next resume tries again, and
        	// the early return skips the checks below that would dereference it.
        	gps = null;
        	xStat.setText("Unable to retrieve position data...");
        	return;
        }
        // check if GPS enabled		
        if(!gps.canGetLocation()){
        	
        	// can't get location
        	// GPS or Network is not enabled
        	// Ask user to enable GPS/network in settings
        	showSettingsAlert();
        	// AlertDialog.show returns at once, so this retry runs before the user answers; if the
        	// user opens settings, leaving and returning pauses and resumes this activity, which
        	// replaces the tracker.
        	gps.getLocation();
        	if (!gps.canGetLocation())
        		xStat.setText("Unable to retrieve position data...");
        }
    }
    
	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}	

    private void loadLastSelection() {
    	BufferedReader in = null;
    	try {
	    	in = new BufferedReader(new InputStreamReader(openFileInput(fileName)));
	    	String line = in.readLine();
	    	// A non-numeric line, or a null one from an empty file, makes parseInt throw; the
	    	// empty catch absorbs it and the previous index stays.
	    	selectedUnitIndex = Integer.parseInt(line);
    	}
	    catch (Exception e) {
	    }
	    finally {
	    	try {
	    		if (in != null) {
	    			in.close();
	    			File file = new File(fileName);
				    file.delete();
	    		}
	    	}
	    	catch(Exception ex) {
	    		
	    	}
	    }
    }
    
    private void saveLastSelection() {
    	FileOutputStream outputStream = null;
    	String indexText = String.valueOf(selectedUnitIndex);
		try {
			  // MODE_PRIVATE replaces any earlier content, so each save leaves just the latest
			  // index, e.g. "3" for ft/s.
			  outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
			  outputStream.write(indexText.getBytes());
			}
		catch (Exception e) {
			  
		}
		finally {
			try {
				// Closing in finally releases the stream even after a failed write; a failed open
				// leaves it null and nothing is closed.
				if (outputStream!=null) 
					outputStream.close();
			} 
			catch (Exception ex) {
			}
		}
    }
    
    private void setUnits() {
        String speedUnits;
        switch (selectedUnitIndex) {
        case 0:
        	speedUnits = "mph";
	        break;
        case 1:
        	speedUnits = "kph"; 
	        break;
        case 2:
        	speedUnits = "m/s"; 
	        break;
        case 3:
        	speedUnits = "ft/s"; 
	        break;
        case 4:
        	speedUnits = "kn"; 
	        break;   
        case 5:
        	speedUnits = "mi/s"; 
	        break;   
        case 6:
        	speedUnits = "km/s"; 
	        break;   
        case 7:
        	speedUnits = "yps"; 
	        break;               
        case 8:
        	speedUnits = "Ma"; 
	        break;                 
	    // An unknown index, for example 12 read from the file, shows mph, matching ConvertSpeed's
	    // default.
	    default: 
	    	speedUnits = "mph";
	        break;
        }

    	TextView speedView = (TextView) findViewById(R.id.tvUnits);
    	speedView.setText(speedUnits);
    }
    
    /**
     * Input is in metres per second, as the m/s case returns it unscaled; each case multiplies by
     * a fixed factor, then formats and parses back to round.
     */
    public double ConvertSpeed(double mpsSpeed) {
		double convertedSpeed;
		DecimalFormat twoDForm;
		
        switch (selectedUnitIndex) {
        case 0: // mph
        	convertedSpeed = mpsSpeed * 2.2369;
        	if (convertedSpeed >= 10) {
        		twoDForm = new DecimalFormat("#", US_SYMBOLS);
        	}
        	else {
        		twoDForm = new DecimalFormat("#.#", US_SYMBOLS);
        	}
        	// Formatting then parsing back rounds the value: below 10 it keeps one decimal (e.g.
        	// 4.47 m/s -> 9.998 -> 10.0 is not below 10, so "#" gives 10), at 10 or more it drops
        	// decimals. DecimalFormat uses half-even rounding and US symbols, so Double.valueOf
        	// reads the result back whatever the device locale.
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
        case 1: // kph
        	convertedSpeed = mpsSpeed * 3.6;
        	if (convertedSpeed >= 10) {
        		twoDForm = new DecimalFormat("#", US_SYMBOLS);
        	}
        	else {
        		twoDForm = new DecimalFormat("#.#", US_SYMBOLS);
        	}
        	// Example: 5 m/s gives 18.0 kph, which is at least 10, so "#" yields "18" and 18.0; 2
        	// m/s gives 7.2, and "#.#" keeps 7.2.
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
        case 2: // m/s
        	convertedSpeed = mpsSpeed;
        	if (convertedSpeed >= 10) {
        		twoDForm = new DecimalFormat("#", US_SYMBOLS);
        	}
        	else {
        		twoDForm = new DecimalFormat("#.#", US_SYMBOLS);
        	}
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
        case 3: // ft/s
        	convertedSpeed = mpsSpeed * 3.2808;
        	if (convertedSpeed >= 10) {
        		twoDForm = new DecimalFormat("#", US_SYMBOLS);
        	}
        	else {
        		twoDForm = new DecimalFormat("#.#", US_SYMBOLS);
        	}
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
        case 4: // kn
        	convertedSpeed = mpsSpeed * 1.9438;
        	if (convertedSpeed >= 10) {
        		twoDForm = new DecimalFormat("#", US_SYMBOLS);
        	}
        	else {
        		twoDForm = new DecimalFormat("#.#", US_SYMBOLS);
        	}
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
        case 5: // mi/s
        	convertedSpeed = mpsSpeed * 0.0006213;
    		// Very small units skip the 10 threshold and keep more places: 30 m/s gives 0.018639
    		// mi/s, which "#.#####" rounds to 0.01864.
    		twoDForm = new DecimalFormat("#.#####", US_SYMBOLS);
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
        case 6: // km/s
        	convertedSpeed = mpsSpeed * 0.001;
    		// For example 25 m/s gives 0.025 km/s, which four places leave unchanged.
    		twoDForm = new DecimalFormat("#.####", US_SYMBOLS);
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
        case 7: // yps
        	convertedSpeed = mpsSpeed * 1.0936;
        	if (convertedSpeed >= 10) {
        		twoDForm = new DecimalFormat("#", US_SYMBOLS);
        	}
        	else {
        		twoDForm = new DecimalFormat("#.#", US_SYMBOLS);
        	}
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
        case 8: // Ma
        	convertedSpeed = mpsSpeed * 0.0029;
    		// For example 340 m/s gives 0.986 Ma, already within four places, so formatting leaves
    		// it unchanged.
    		twoDForm = new DecimalFormat("#.####", US_SYMBOLS);
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
	    default: 
	    	convertedSpeed = mpsSpeed * 2.2369;
        	if (convertedSpeed >= 10) {
        		twoDForm = new DecimalFormat("#", US_SYMBOLS);
        	}
        	else {
        		twoDForm = new DecimalFormat("#.#", US_SYMBOLS);
        	}
        	convertedSpeed = Double.valueOf(twoDForm.format(convertedSpeed));
	        break;
        }

    	// Callers show this with String.valueOf, so a whole result such as 18 appears as "18.0".
    	return convertedSpeed;
	}
    
    public void btnChangeUnits_Click(View view){
    	ListView units = (ListView) findViewById(R.id.lvUnits);
    	Button btnUnit = (Button) findViewById(R.id.btnChangeUnits);
    	// Toggles the unit list; the button label tells whether the next press opens the list or
    	// cancels it.
    	if (units.getVisibility() == ListView.INVISIBLE) {
	    	units.setVisibility(ListView.VISIBLE);
	    	btnUnit.setText("Cancel");
    	}
    	else {
    		units.setVisibility(ListView.INVISIBLE);
    		btnUnit.setText("Change Units");
    	}
    }	
	
	public void UpdateLocation(double speed, double latitude, double longitude, double course) {
		// Round location off to 6 digits
		DecimalFormat twoDForm = new DecimalFormat("#.######", US_SYMBOLS);
		// Stores the value before conversion so later unit changes start from the unrounded
		// reading.
		lastSpeed = speed;
		double spd = ConvertSpeed(lastSpeed);
		// For example, 51.5073509 becomes 51.507351; course, by contrast, is shown exactly as
		// passed.
		double lat = Double.valueOf(twoDForm.format(latitude));
		double lon = Double.valueOf(twoDForm.format(longitude));
		TextView xSpeed = (TextView) findViewById(R.id.tvSpeed);
		// Latitude is written to the view with id tvStatus.
		TextView xLat = (TextView) findViewById(R.id.tvStatus);
		TextView xLong = (TextView) findViewById(R.id.tvLongitude);
		TextView xCourse = (TextView) findViewById(R.id.tvHeading);
		TextView xStat = (TextView) findViewById(R.id.tvGPSStatus);
		xSpeed.setText(String.valueOf(spd));
		xLat.setText("Latitude: " + String.valueOf(lat) + "\u00B0");
		xLong.setText("Longitude: " + String.valueOf(lon) + "\u00B0");
		xCourse.setText("Course: " + String.valueOf(course) + "\u00B0");
		// Each update replaces whatever message UpdateStatusMsg or onResume last set.
		xStat.setText("Connected!");
	}
	
	public void UpdateStatusMsg(String status) {
		TextView xStat = (TextView) findViewById(R.id.tvGPSStatus);
		xStat.setText(status);
	}
	
	public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
  	 
        // Setting Dialog Title
        alertDialog.setTitle("GPS Settings");
  	 
        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
  	 
        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent callGPSSettingIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 0; returning from the settings screen resumes this activity, so
                // onResume checks the location again.
                startActivityForResult(callGPSSettingIntent, 0);
            }
        });
  	 
        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        // Cancel only closes the dialog, and the tracker keeps the state it had.
        dialog.cancel();
        }
        });
  	 
        // Showing Alert Message
        alertDialog.show();
	}	
}
