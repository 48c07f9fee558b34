/*
 * Runs as a foreground service that records GPS fixes and posts them to the server set in
 * WAISettings. onStartCommand shows the notification, creates the location listener and schedules
 * ReSync. Every minute ReSync re-registers for location updates if the refresh rate changed and
 * tries an upload; once keeprunning is false it unregisters and stops the service. Each accepted
 * fix is queued in the static data list together with any pending tag from addcomment, and
 * HTTPSync drains that queue on a background thread with one POST per fix.
 */
package se.prirodex.whereami;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GPSLoggerService extends Service {

	/**
	 * Queue of fixes not yet uploaded. It is static so the activity and later service instances
	 * see the same queue, and synchronized because the listener adds to it while the upload thread
	 * removes from it.
	 */
	public volatile static List<LocationWithComment> data;

	/**
	 * Set by the activity and read by ReSync on each tick, so a stop request takes effect up to a
	 * minute later.
	 */
	public volatile static boolean keeprunning = true;
	/**
	 * Set true on start and false when ReSync stops or the service is destroyed; the activity
	 * reads it to avoid starting a second service.
	 */
	public volatile static boolean isrunning = false;
	/**
	 * Tag typed in the activity; it is attached to the next accepted fix and then reset to empty.
	 */
	public volatile static String addcomment = "";

	/**
	 * Bound to the looper of the thread that creates the service, so ReSync runs on that thread.
	 */
	private Handler hdl = new Handler();

	/**
	 * The list is created only once, so a new service instance keeps any fixes that are still
	 * unsent.
	 */
	public GPSLoggerService() {
		if (data == null) {
			data = Collections.synchronizedList(new ArrayList<GPSLoggerService.LocationWithComment>());
		}
	}

	/**
	 * Refresh rate in seconds that is currently registered with the LocationManager; 0 means
	 * nothing is registered, which forces sync() to register.
	 */
	private int lastRate = 0;

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isrunning = true;
		final Intent ni = new Intent(this,WAIActivity.class);
		PendingIntent pI = PendingIntent.getActivity(this,0,ni,0);

		NotificationCompat.Builder b = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(getText(R.string.service_started))
			.setContentText(getText(R.string.service_started_text))
			.setContentIntent(pI);
		Notification n = b.build();
		startForeground(1337, n); // id is used to update the foreground notification

		// The manager and listener must exist before the first ReSync, which registers them
		// through sync().
		mlm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		wgl = new WAIGPSLocListener();
		HTTPSync();
		// GPS updates only begin when this first ReSync runs, one second from now.
		hdl.postDelayed(ReSync, 1000);
		return START_STICKY;
	}

	/**
	 * Last accepted fix, used as the reference point for the 50 m filter.
	 */
	private volatile Location lastLoc = null;

	private LocationManager mlm = null;
	private WAIGPSLocListener wgl = null;

	public class WAIGPSLocListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			if (lastLoc != null) {
				// The distance is measured from the last accepted fix, not the last received one.
				// A fix 30 m away is dropped unless alwaysupdate is set; a fix 60 m away is stored
				// and becomes the new reference.
				if (loc.distanceTo(lastLoc) < 50 && !WAISettings.alwaysupdate) {
					Log.v("WAI", "Travelled less than 50m since last update, will not sync");
					return;
				}
			}
			Log.v("WAI", "Got location, log and go on");
			lastLoc = loc;
			if (addcomment.equals("")) {
				data.add(new LocationWithComment(loc));
			} else {
				data.add(new LocationWithComment(loc, addcomment));
				addcomment = "";
				Log.v("WAI", "Tag added to position");
			}
			// Every accepted fix triggers an upload attempt.
			HTTPSync();
		}

		@Override
		public void onProviderDisabled(String p) {
		}

		@Override
		public void onProviderEnabled(String p) {
		}

		@Override
		public void onStatusChanged(String p, int s, Bundle es) {
		}

	}

	/**
	 * Pairs a fix with its tag, which is an empty string when no tag was given.
	 */
	public class LocationWithComment {
		public LocationWithComment(Location loc) {
			this.loc = loc;
		}

		public LocationWithComment(Location loc, String comment) {
			this.comment = comment;
			this.loc = loc;
		}

		/**
		 * Builds the ten form fields for one POST. user and run are read from WAISettings at send
		 * time, not at the time of the fix.
		 */
		public List<NameValuePair> getArrayList() {
			List<NameValuePair> lc = new ArrayList<NameValuePair>(11);
			lc.add(new BasicNameValuePair("user", WAISettings.user));
			lc.add(new BasicNameValuePair("acc", String.valueOf(loc.getAccuracy())));
			lc.add(new BasicNameValuePair("alt", String.valueOf(loc.getAltitude())));
			lc.add(new BasicNameValuePair("lat", String.valueOf(loc.getLatitude())));
			lc.add(new BasicNameValuePair("lng", String.valueOf(loc.getLongitude())));
			lc.add(new BasicNameValuePair("spd", String.valueOf(loc.getSpeed())));
			lc.add(new BasicNameValuePair("tim", String.valueOf(loc.getTime())));
			lc.add(new BasicNameValuePair("brg", String.valueOf(loc.getBearing())));
			lc.add(new BasicNameValuePair("run", WAISettings.run));
			lc.add(new BasicNameValuePair("cmt", this.comment));
			return lc;
		}

		private String comment = "";
		private Location loc;
	}

	/**
	 * On each tick it applies the current rate and reschedules itself; once stopping, it resets
	 * lastRate so a restart registers again, makes a final upload attempt and ends the service.
	 */
	final Runnable ReSync = new Runnable() {
		public void run() {
			sync();
			if (keeprunning) {
				hdl.postDelayed(ReSync, 60 * 1000);
				Log.v("WAI", "Will keep running, scheduling next check in one minute");
				HTTPSync();
			} else {
				isrunning = false;
				mlm.removeUpdates(wgl);
				lastRate = 0;
				Log.v("WAI", "Stopping updates");
				HTTPSync();
				stopForeground(true);
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent na) {
		return null;
	}

	@Override
	public void onDestroy() {
		isrunning = false;
	}

	/**
	 * Re-registers only when nothing is registered or the rate changed. With a rate of 300,
	 * updates are requested at most every 300000 ms and 50 m apart, or 0 m apart when alwaysupdate
	 * is set. A rate of 0 leaves updates removed.
	 */
	private void sync() {
		if (lastRate == 0 || lastRate != WAISettings.refreshrate) {
			mlm.removeUpdates(wgl);
			lastRate = WAISettings.refreshrate;
			if (lastRate != 0) {
				mlm.requestLocationUpdates(LocationManager.GPS_PROVIDER, lastRate * 1000, WAISettings.alwaysupdate ? 0 : 50, wgl);
				Log.v("WAI", "Setting sync interval to " + lastRate + " seconds");
			}
		}
	}

	/**
	 * Lets only one upload thread drain the queue at a time; each exit path of the thread clears
	 * it.
	 */
	private volatile static boolean HTTPSyncRunning = false;

	private void HTTPSync() {
		Log.v("WAI", "Trying to sync data via HTTP");
		// With nothing queued or no server set, no thread is started.
		if (data.isEmpty() || WAISettings.server.equals("")) {
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The check and the set happen under one lock, so upload threads started by the
				// listener and by ReSync do not both send.
				synchronized (GPSLoggerService.class) {
					if (HTTPSyncRunning) {
						Log.v("WAI", "Skipping HTTP sync since sync is running");
						return;
					} else {
						HTTPSyncRunning = true;
					}
				}

				Log.v("WAI", "OK to sync");

				// Check if network is available
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				try {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni == null || !ni.isConnected() || !ni.isAvailable()) {
						Log.v("WAI", "No network available, skipping sync");
						HTTPSyncRunning = false;
						return;
					}
				} catch (Exception e) {
					Log.v("WAI", "Error checking network status : " + e.getMessage());
					HTTPSyncRunning = false;
					return;
				}

				Log.v("WAI", "Network status is OK to sync");

				// One HttpPost is reused for every queued fix, with its entity replaced on each
				// pass and its connection released after each send.
				HttpClient cli = new DefaultHttpClient();
				HttpPost pst = new HttpPost(WAISettings.server);
				LocationWithComment position = null;
				try {
					while (!data.isEmpty()) {
						Log.v("WAI", "Send one post");
						// The head is removed before sending. After a failure the loop stops and
						// the fix goes to the tail: with queue A, B, C and a failure on B, the
						// queue becomes C, B.
						position = data.remove(0);
						pst.setEntity(new UrlEncodedFormEntity(position.getArrayList()));
						cli.execute(pst);
						pst.releaseConnection();
					}
				} catch (Exception e) {
					Log.v("WAI", "An error occured while sending data : " + e.getMessage());
					e.printStackTrace();
					// put the failed location back so it is retried later
					if (position != null) {
						data.add(position);
					}
					HTTPSyncRunning = false;
					return;
				}
				HTTPSyncRunning = false;
			}
		});
		t.start();
	}

}
