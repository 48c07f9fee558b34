/*
 * Robolectric tests of WAIActivity: the settings screen shown when no user is stored, saving
 * settings to the "WAI" preferences, the toggle that starts and stops GPSLoggerService, and the
 * tag button that hands a comment to the service. Helpers store a user before building the
 * activity, read and type into views by id, and click buttons by their place in the layout. The
 * @After method resets the statics that the activity writes in GPSLoggerService and WAISettings.
 */
package se.prirodex.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WAIActivityTest {

	@After
	public void resetStatics() {
		GPSLoggerService.keeprunning = true;
		GPSLoggerService.addcomment = "";
		WAISettings.run = null;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("WAI", Context.MODE_PRIVATE);
	}

	private static WAIActivity start(String user) {
		// Committed synchronously so the activity sees the user when it reads the preferences
		// during setup.
		prefs().edit().putString("user", user).commit();
		return Robolectric.buildActivity(WAIActivity.class).setup().get();
	}

	private static String text(WAIActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(WAIActivity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	// the layout's last button: Save on the settings screen, the tag button on the main screen
	private static void clickLast(WAIActivity a, int idInLayout) {
		// Relies on the button being the last child of the field's parent layout; reordering the
		// layout would click the wrong view.
		ViewGroup g = (ViewGroup) a.findViewById(idInLayout).getParent();
		g.getChildAt(g.getChildCount() - 1).performClick();
	}

	private static void assertSettings(WAIActivity a, String user, String server, String rate, boolean always) {
		assertEquals(user, text(a, R.id.username));
		assertEquals(server, text(a, R.id.servername));
		assertEquals(rate, text(a, R.id.refreshrate));
		assertEquals(always, ((CheckBox) a.findViewById(R.id.syncalways)).isChecked());
	}

	private static void toggle(WAIActivity a) {
		a.findViewById(R.id.toggle).performClick();
	}

	@Test
	public void firstStartShowsSettingsWithDefaults() {
		// An empty user opens the settings screen with default server, rate 300 and sync off.
		assertSettings(start(""), "", "http://wai.example/wai/u.php", "300", false);
	}

	@Test
	public void saveStoresSettingsAndMenuShowsThem() {
		WAIActivity a = start("");
		type(a, R.id.username, "ann");
		type(a, R.id.servername, "http://host/u.php");
		type(a, R.id.refreshrate, "60");
		((CheckBox) a.findViewById(R.id.syncalways)).setChecked(true);
		clickLast(a, R.id.username);
		// After a valid save the main screen shows, offline.
		assertEquals("Offline", text(a, R.id.status));
		assertEquals("Go online", text(a, R.id.toggle));

		// With a user saved, a new activity opens the main screen, which has no username field;
		// the menu then shows the settings read back from the preferences.
		WAIActivity b = Robolectric.buildActivity(WAIActivity.class).setup().get();
		assertNull(b.findViewById(R.id.username));
		shadowOf(b).clickMenuItem(R.id.mainmenu);
		assertSettings(b, "ann", "http://host/u.php", "60", true);
	}

	@Test
	public void saveWithoutUserOrNumberKeepsSettingsAndRate300() {
		WAIActivity a = start("");
		// A non-numeric rate, with the user left empty, makes the save fail.
		type(a, R.id.refreshrate, "often");
		clickLast(a, R.id.username);
		// The save fails, so the settings screen stays open and the stored rate keeps its default
		// of 300.
		assertNotNull(a.findViewById(R.id.username));
		assertEquals(300, prefs().getInt("refreshrate", 0));
	}

	@Test
	public void toggleSetsRunNameGoesOnlineThenOffline() {
		WAIActivity a = start("ann");
		type(a, R.id.runname, "walk");
		toggle(a);
		assertEquals("Online", text(a, R.id.status));
		assertEquals("Go offline", text(a, R.id.toggle));
		assertEquals("walk", WAISettings.run);
		// Going online starts GPSLoggerService.
		assertEquals(GPSLoggerService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		toggle(a);
		assertEquals("Offline", text(a, R.id.status));
		// Going offline does not stop the service directly; it clears keeprunning.
		assertFalse(GPSLoggerService.keeprunning);

		// With an empty run name, going online names the run after the current time in
		// milliseconds and writes that name into the field.
		long before = System.currentTimeMillis();
		type(a, R.id.runname, "");
		toggle(a);
		toggle(a);
		long run = Long.parseLong(WAISettings.run);
		assertTrue(before <= run && run <= System.currentTimeMillis());
		assertEquals(WAISettings.run, text(a, R.id.runname));
	}

	@Test
	public void tagWarnsOfflineAndGoesToServiceOnline() {
		WAIActivity a = start("ann");
		type(a, R.id.cmt, "cafe");
		clickLast(a, R.id.cmt);
		// While offline, tagging only shows a toast and sets no comment.
		assertEquals("Service must be online to tag position", ShadowToast.getTextOfLatestToast());
		assertEquals("", GPSLoggerService.addcomment);
		toggle(a);
		clickLast(a, R.id.cmt);
		toggle(a);
		// The comment tagged while online stays set after going offline, and the comment field is
		// cleared.
		assertEquals("cafe", GPSLoggerService.addcomment);
		assertEquals("", text(a, R.id.cmt));
	}
}
