/*
 * Checks that SetKeepScreenFlag.On sets FLAG_KEEP_SCREEN_ON on the launcher's window and that Off
 * clears it.
 */
package jp.co.calrabex.crayonshinchanrun.lib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Keep the screen on, then let it go off again. */
@RunWith(RobolectricTestRunner.class)
public class SetKeepScreenFlagTest {

	@Test
	public void onSetsAndOffClearsTheWindowFlag() {
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		SetKeepScreenFlag.On(launcher);
		// Masking with the flag isolates that one bit, so other window flags don't affect either
		// check.
		assertEquals(flag, launcher.getWindow().getAttributes().flags & flag);
		SetKeepScreenFlag.Off(launcher);
		assertEquals(0, launcher.getWindow().getAttributes().flags & flag);
	}
}
