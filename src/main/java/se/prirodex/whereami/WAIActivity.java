/*
 * Hosts both the main screen and the settings screen, swapping between them with setContentView.
 * The toggle starts GPSLoggerService or asks it to stop through its static flags, and the tag
 * button passes text to the service. Settings go through WAISettings to the "WAI" shared
 * preferences.
 */
package se.prirodex.whereami;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class WAIActivity extends ActionBarActivity {

	/**
	 * Static, so it survives activity recreation while the process lives; it records the user's
	 * toggle, not the actual state of the service.
	 */
	private static boolean online = false;

	// call back from button
	public void addcomment(View vw) {
		// Tags are accepted only while online, since only a running service consumes them.
		if (!online) {
			Toast.makeText(this,"Service must be online to tag position",Toast.LENGTH_LONG).show();
		} else {
			EditText et = (EditText)findViewById(R.id.cmt);
			GPSLoggerService.addcomment=et.getText().toString();
			et.setText("");
			Toast.makeText(this,"Tag will be added to next stored location",Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wai);
		// Settings are loaded before anything reads WAISettings, and the settings screen opens
		// first when no user is set.
		loadSettings();
		updateStatus();
		if (WAISettings.user.equals("")) {
			showSettings();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		switch (item.getItemId()) {
		case R.id.mainmenu:
			showSettings();
			rc = true;
			break;
		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}
		return rc;
	}

	private void loadSettings() {
		WAISettings.load(getSharedPreferences("WAI", MODE_PRIVATE));
	}

	public void saveSettings(View vw) {
		WAISettings.user = ((EditText) this.findViewById(R.id.username)).getText().toString();
		WAISettings.server = ((EditText) this.findViewById(R.id.servername)).getText().toString();
		try {
			// Non-numeric input, such as "abc" or an empty field, falls back to 300 seconds.
			WAISettings.refreshrate = Integer.parseInt(((EditText) this.findViewById(R.id.refreshrate)).getText().toString());
		} catch (NumberFormatException e) {
			Log.v("WAI", "Error setting refresh rate " + e.getMessage());
			WAISettings.refreshrate = 300;
		}
		WAISettings.alwaysupdate = ((CheckBox) this.findViewById(R.id.syncalways)).isChecked();
		WAISettings.save(getSharedPreferences("WAI", MODE_PRIVATE));

		// Go back to the main view only once a user name is set
		if (!WAISettings.user.equals("")) {
			// The status texts must be set again because a fresh copy of the main layout was just
			// inflated.
			setContentView(R.layout.activity_wai);
			updateStatus();
		}
		Toast.makeText(this, "Settings updated", Toast.LENGTH_SHORT).show();
	}

	// initializer for settings view
	private void showSettings() {
		// Replaces the main view and fills the fields from the current WAISettings values.
		setContentView(R.layout.settings); // set settings view
		((EditText) this.findViewById(R.id.username)).setText(WAISettings.user);
		((EditText) this.findViewById(R.id.servername)).setText(WAISettings.server);
		((EditText) this.findViewById(R.id.refreshrate)).setText(String.valueOf(WAISettings.refreshrate));
		((CheckBox) this.findViewById(R.id.syncalways)).setChecked(WAISettings.alwaysupdate);
	}

	// Called on toggle button press event on main view
	public void toggle(View vw) {
		// Turning off only clears keeprunning; the service stops itself on its next ReSync tick.
		if (online) {
			online = false;
			GPSLoggerService.keeprunning = false;
		} else {
			online = true;
			//let runname default to current ms count
			String runName = ((EditText) findViewById(R.id.runname)).getText().toString();
			if (runName.equals("")) {
				// The generated name is written back into the field so it is shown on screen.
				runName = String.valueOf((new Date()).getTime());
				((EditText) findViewById(R.id.runname)).setText(runName);
			}
			WAISettings.run = runName;
			GPSLoggerService.keeprunning = true;
			// If the user toggles off and on again within a minute, the old service is still
			// running; setting keeprunning to true again keeps it running, so no new start is
			// needed.
			if (!GPSLoggerService.isrunning) {
				final Intent in = new Intent(this, GPSLoggerService.class);
				startService(in);
			}
		}
		updateStatus();
	}

	// update online status for current view
	public void updateStatus() {
		// Must only be called while the main layout is shown, because both views belong to that
		// layout.
		final TextView tv = (TextView) this.findViewById(R.id.status); // online / offline
		final Button btn = (Button) this.findViewById(R.id.toggle); // toggle button
		tv.setText(getString(online ? R.string.online : R.string.offline));
		btn.setText(getString(online ? R.string.toggleoff : R.string.toggleon));
	}

}
