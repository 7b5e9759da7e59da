/*
 * Holds helpers that the other test classes share: launching the main screen, clicking by label,
 * pumping the main looper, setting the corrected clock and reaching the start file. Its own tests
 * cover settings kept across a restart, the about toast, and taking and clearing the time
 * difference from an NTP server. They also check the packet coding of NtpMessage. Settings and
 * timeDiff are static fields of MainActivity, so a test reads them right after acting.
 */
package com.galrerex.starterclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks the view whose text is exactly this one, as a person would. */
	static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches any view containing the text, ignoring case. The exact check
		// below keeps a click on "Clock" from also clicking "Starter clock".
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(text)) {
				view.performClick();
			}
		}
	}

	/** Runs the main looper until done holds, for background tasks, 10 s at most. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Each pass sleeps 50 ms and then runs what the background task posted, such as
		// onPostExecute; 200 passes give the 10 s.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Sets timeDiff so that the corrected clock shows this time of day. */
	static void setClock(int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		// With timeDiff equal to now minus this moment, currentTimeMillis minus timeDiff lands 10
		// ms into the target second, leaving nearly a second before the shown time moves on. For a
		// target two hours behind the device clock, timeDiff is 7,200,000 ms.
		c.set(Calendar.MILLISECOND, 10);
		MainActivity.timeDiff = System.currentTimeMillis() - c.getTimeInMillis();
	}

	static File startFile() {
		return new File(Environment.getExternalStorageDirectory(), DataModels.STARTFOLDER + "/" + DataModels.STARTFILE);
	}

	static void writeStartFile(String... lines) throws IOException {
		startFile().getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(startFile())) {
			// A trailing newline ends the last row as well.
			out.write(String.join("\n", lines) + "\n");
		}
	}

	@Test
	public void settingsAreKeptAcrossARestart() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity.spinnerStartLine.setSelection(2);
		MainActivity.spinnerStartInt.setSelection(3);
		MainActivity.spinnerPreStartTime.setSelection(1);
		MainActivity.btnBeepOnOff.setChecked(false);
		// Full teardown before the second launch, so the asserted values come from a newly created
		// screen.
		controller.pause().stop().destroy();

		launch();
		assertEquals(2, MainActivity.getStartLine());
		assertEquals(30, MainActivity.getInterval());
		assertEquals(121, MainActivity.getPreStartTimeSec());
		assertFalse(MainActivity.getBeepStatus());
	}

	@Test
	public void aboutShowsTheAboutText() {
		MainActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_aboutApp);
		TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(main.getString(R.string.copy), text.getText().toString());
	}

	/** Needs the NTP server of stubs/chrony.conf on 127.0.0.1 (.ci/run starts it). */
	@Test
	public void getTimeKeepsTheDifferenceToTheServer() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putString("ntpServer", "127.0.0.1").commit();
		// An hour's offset, far from the server's answer, shows that the value is replaced.
		MainActivity.timeDiff = 3_600_000;
		shadowOf(main).clickMenuItem(R.id.menu_getTime);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.time_diff)));
		long diff = MainActivity.timeDiff;
		assertTrue("timeDiff " + diff, Math.abs(diff) < 5000);
		controller.pause().stop().destroy();
		// Changed before the relaunch, so matching diff afterwards shows that the saved difference
		// is read back.
		MainActivity.timeDiff = 1;
		launch();
		assertEquals(diff, MainActivity.timeDiff);
	}

	/** Nothing answers on 127.0.0.2: the request gives up; a turned screen takes its dialog along. */
	@Test
	public void getTimeWithoutAnAnswerLeavesTheClockUncorrected() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putString("ntpServer", "127.0.0.2").commit();
		shadowOf(main).clickMenuItem(R.id.menu_getTime);
		// Recreating the screen while the request is pending must dismiss the old screen's dialog.
		controller.recreate();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.err_time), ShadowToast.getTextOfLatestToast());
		assertEquals(0, MainActivity.timeDiff);
	}

	@Test
	public void setZeroTimeClearsTheDifference() {
		MainActivity main = launch();
		MainActivity.timeDiff = 5000;
		shadowOf(main).clickMenuItem(R.id.menu_setZeroTime);
		assertEquals(0, MainActivity.timeDiff);
	}

	@Test
	public void ntpTimestampsAreCodedAsSecondsAndFraction() {
		byte[] request = new NtpMessage().toByteArray();
		assertEquals(48, request.length);
		assertEquals(3, request[0] & 7);

		// A quarter second times 2^32 is 0x40000000, so the four fraction bytes after the four
		// whole-second bytes read 0x40 and then three zeros.
		NtpMessage.encodeTimestamp(request, 40, 3913056000.25);
		assertArrayEquals(new byte[] {(byte) 0xE9, 0x3C, 0x7F, 0x00, 0x40, 0, 0, 0}, Arrays.copyOfRange(request, 40, 48));
		assertEquals(3913056000.25, new NtpMessage(request).transmitTimestamp, 1e-6);
	}
}
