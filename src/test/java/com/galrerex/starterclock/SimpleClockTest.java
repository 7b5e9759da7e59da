/*
 * Checks the interval clock by opening it from the main screen at a chosen interval position and
 * corrected time, then joining the shown time, countdown and tone lengths into one string.
 */
package com.galrerex.starterclock;

import static com.galrerex.starterclock.MainActivityTest.click;
import static com.galrerex.starterclock.MainActivityTest.launch;
import static com.galrerex.starterclock.MainActivityTest.setClock;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class SimpleClockTest {

	/** Opens the clock from the main screen at this interval position and corrected time: shown time, countdown, tones. */
	private static String show(int interval, int hour, int minute, int second) {
		MainActivity main = launch();
		MainActivity.spinnerStartInt.setSelection(interval);
		setClock(hour, minute, second);
		click(main, "Clock");
		SimpleClock clock = Robolectric.buildActivity(SimpleClock.class, shadowOf(main).getNextStartedActivity()).setup().get();
		List<Long> tones = new ArrayList<>();
		// Collects the tones from the first tick, which onResume runs during setup.
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			tones.add(tone.duration().toMillis());
		}
		return ((TextView) clock.findViewById(R.id.tvClock)).getText() + " "
				+ ((TextView) clock.findViewById(R.id.tvNextStart)).getText() + " " + tones;
	}

	@Test
	public void clockCountsDownToTheNextIntervalStart() {
		// 10:20:28 is 37228 s; with the 30 s interval at position 3, 37228 % 30 is 28, so 2 s
		// remain and a short 200 ms beep sounds.
		assertEquals("10:20:28 2 [200]", show(3, 10, 20, 28));
	}

	@Test
	public void manualShowsTheTimeAlone() {
		// Position 0 gives interval 0, so the countdown stays blank and nothing beeps.
		assertEquals("10:20:28  []", show(0, 10, 20, 28));
	}

	@Test
	public void startsFallOnMultiplesOfTheIntervalFromMidnight() {
		assertEquals("10:03:00 60 []", show(5, 10, 3, 0));
		assertEquals("10:00:45 0 [1000]", show(1, 10, 0, 45));
	}
}
