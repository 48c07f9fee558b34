/*
 * Holds the app settings in static fields that the activity and the service share, and copies them
 * from and to SharedPreferences.
 */
package se.prirodex.whereami;

import android.content.SharedPreferences;

public class WAISettings {

	public static volatile String server;
	public static volatile int refreshrate;
	public static volatile boolean alwaysupdate;
	public static volatile String user;
	public static volatile String run;
	
	
	/**
	 * When a key is absent, the defaults are an empty user, a 300-second refresh rate and
	 * alwaysupdate off.
	 */
	public static void load(SharedPreferences settings) {
		server = settings.getString("server", "http://wai.example/wai/u.php");
		user = settings.getString("user", "");
		refreshrate = settings.getInt("refreshrate",300);
		alwaysupdate = settings.getBoolean("alwaysupdate", false);
	}

	
	/**
	 * run is not saved, and commit writes synchronously.
	 */
	public static void save(SharedPreferences settings) {
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("server", server);
		ed.putString("user", user);
		ed.putInt("refreshrate", refreshrate);
		ed.putBoolean("alwaysupdate", alwaysupdate);
		ed.commit();
	}
	
}
