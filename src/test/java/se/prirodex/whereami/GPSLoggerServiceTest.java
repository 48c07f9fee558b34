/*
 * Robolectric tests that drive GPSLoggerService with simulated GPS fixes and check which positions
 * reach a local WaiServer over HTTP. Each test starts the service against a fresh server, with
 * user, server URL and run set in WAISettings, and the @After method resets the service's statics
 * and the settings. Fixes go through the shadow LocationManager with times spaced by the refresh
 * interval, and the paused main looper is then idled so the service's timers fire. Uploads run on
 * other threads, so the helpers poll the server's list or the log with real sleeps.
 */
package se.prirodex.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import wai.WaiServer;

@RunWith(RobolectricTestRunner.class)
public class GPSLoggerServiceTest {

	private WaiServer srv;
	private GPSLoggerService svc;
	/**
	 * Simulated fix clock in milliseconds; with the default rate of 300 seconds the first fix gets
	 * time 1300000, which is the tim the first test expects.
	 */
	private long time = 1000000;
	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Captured before any test nulls the active network, so tests can put it back.
	 */
	private final NetworkInfo network = cm.getActiveNetworkInfo();

	@Before
	public void startService() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back for the URL.
		srv = new WaiServer(0);
		WAISettings.load(app.getSharedPreferences("WAI", Context.MODE_PRIVATE));
		WAISettings.user = "ann";
		WAISettings.server = "http://127.0.0.1:" + srv.port() + "/wai/u.php";
		WAISettings.run = "walk";
		// Starts the service with start id 1; idling then runs the work it posted to the main
		// looper.
		svc = Robolectric.buildService(GPSLoggerService.class, new Intent(app, GPSLoggerService.class)).create().startCommand(0, 1).get();
		idle(1);
	}

	@After
	public void stop() {
		srv.stop();
		// These are statics of the service, so they are reset here to keep one test's flags,
		// comment and queue out of the next.
		GPSLoggerService.keeprunning = true;
		GPSLoggerService.isrunning = false;
		GPSLoggerService.addcomment = "";
		GPSLoggerService.data.clear();
		WAISettings.load(app.getSharedPreferences("WAI", Context.MODE_PRIVATE));
		WAISettings.run = null;
	}

	private void idle(int seconds) {
		// Moves the paused main looper's clock forward and runs each task that falls due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	// a fix past the refresh interval since the last one
	private void fix(double lat) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(18.0);
		time += WAISettings.refreshrate * 1000L;
		loc.setTime(time);
		// Elapsed realtime is the same clock in nanoseconds, so 1300000 ms becomes 1300000000000
		// ns.
		loc.setElapsedRealtimeNanos(time * 1000000);
		shadowOf(lm).simulateLocation(loc);
		idle(0);
	}

	// each minute's check starts an upload until the server has n positions
	private void awaitPositions(int n) throws InterruptedException {
		// The real sleep gives the upload thread time to finish, and each 60 s idle fires the next
		// minute's check; the assert also fails if more than n arrive.
		for (int i = 0; i < 100 && srv.positions.size() < n; i++) {
			Thread.sleep(100);
			idle(60);
		}
		assertEquals(n, srv.positions.size());
	}

	// waits until upload threads have logged msg n times, so that no two uploads run at once
	private void awaitLog(String msg, int n) throws InterruptedException {
		int seen = 0;
		for (int i = 0; i < 100 && seen < n; i++) {
			Thread.sleep(50);
			// The log keeps every entry, so each pass counts from zero.
			seen = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WAI")) {
				seen += item.msg.startsWith(msg) ? 1 : 0;
			}
		}
		assertEquals(n, seen);
	}

	@Test
	public void taggedFixReachesServer() throws Exception {
		Notification n = shadowOf(svc).getLastForegroundNotification();
		// The foreground notification's tap intent must open WAIActivity.
		assertEquals(WAIActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		GPSLoggerService.addcomment = "cafe";
		fix(59.3);
		awaitPositions(1);
		fix(59.4);
		awaitPositions(2);
		// The comment travels with the next fix only, so the second position's cmt is empty.
		assertEquals("{user=ann, acc=0.0, alt=0.0, lat=59.3, lng=18.0, spd=0.0, tim=1300000, brg=0.0, run=walk, cmt=cafe}",
			srv.positions.get(0).toString());
		assertEquals("", srv.positions.get(1).get("cmt"));
	}

	@Test
	public void nearFixSkippedUnlessAlwaysUpdateAndRateTakenUp() throws Exception {
		WAISettings.server = ""; // keeps the fixes queued, with no upload thread
		WAISettings.alwaysupdate = true;
		WAISettings.refreshrate = 120;
		idle(60);
		// After a minute's check, the GPS request interval follows the new rate: 120 s becomes
		// 120000 ms.
		assertEquals(120000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		fix(59.3);
		// A 0.0001 degree step in latitude is about 11 m, so this fix is near the last one yet is
		// queued because alwaysupdate is on.
		fix(59.3001);
		assertEquals(2, GPSLoggerService.data.size());
		WAISettings.alwaysupdate = false;
		// With alwaysupdate off, the near fix is dropped and the queue stays at 2.
		fix(59.3002);
		assertEquals(2, GPSLoggerService.data.size());
	}

	@Test
	public void queueWaitsForNetworkThenSendsAllInOrder() throws Exception {
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int lat = 0; lat < 3; lat++) {
			fix(lat);
			// Waiting for each failed attempt before the next fix keeps the uploads from
			// overlapping.
			awaitLog("No network available", lat + 1);
		}
		assertEquals(0, srv.positions.size());
		assertEquals(3, GPSLoggerService.data.size());
		shadowOf(cm).setActiveNetworkInfo(network);
		awaitPositions(3);
		// The queued positions arrive in the order the fixes came.
		assertEquals("0.0 1.0 2.0", srv.positions.get(0).get("lat") + " " + srv.positions.get(1).get("lat") + " " + srv.positions.get(2).get("lat"));
	}

	@Test
	public void unreachableServerOrRestartKeepsPositionForNextUpload() throws Exception {
		srv.stop();
		fix(59.3);
		awaitLog("An error occured while sending data", 1);
		// A second instance is created but not started; the position queued by the first must
		// still go out.
		Robolectric.buildService(GPSLoggerService.class).create(); // a restarted service
		// The server reopens on the same port so the URL in the settings still works.
		srv = new WaiServer(srv.port());
		awaitPositions(1);
	}

	@Test
	public void offlineCheckRemovesUpdatesUploadsAndStops() throws Exception {
		shadowOf(cm).setActiveNetworkInfo(null);
		fix(59.3);
		awaitLog("No network available", 1);
		shadowOf(cm).setActiveNetworkInfo(network);
		// With keeprunning false, the next minute's check removes the GPS updates and stops the
		// service, yet the queued position is still uploaded.
		GPSLoggerService.keeprunning = false;
		idle(60);
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(shadowOf(svc).isStoppedBySelf());
		awaitPositions(1);
	}
}
