package se.prirodex.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WAIActivityTest {

	private static String text(WAIActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartShowsSettingsWithDefaults() {
		WAIActivity a = Robolectric.buildActivity(WAIActivity.class).setup().get();
		assertEquals("", text(a, R.id.username));
		assertEquals("http://wai.example/wai/u.php", text(a, R.id.servername));
		assertEquals("300", text(a, R.id.refreshrate));
		assertFalse(((CheckBox) a.findViewById(R.id.syncalways)).isChecked());
	}
}
