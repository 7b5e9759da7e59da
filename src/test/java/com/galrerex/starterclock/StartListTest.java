/*
 * Checks the start list from file to screen: reading rows from the start file, listing and ticking
 * them, refusing unusable files, mailing the list, parsing and sorting single rows, and the
 * starter clock's countdowns. Most tests write the file first and launch the main screen. They
 * then click through to the next screen with the started intent and read rows back through the
 * adapter. Ticks reach the file only when a screen pauses, so each tick check calls pause before
 * reading the file.
 */
package com.galrerex.starterclock;

import static com.galrerex.starterclock.MainActivityTest.click;
import static com.galrerex.starterclock.MainActivityTest.launch;
import static com.galrerex.starterclock.MainActivityTest.setClock;
import static com.galrerex.starterclock.MainActivityTest.startFile;
import static com.galrerex.starterclock.MainActivityTest.writeStartFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class StartListTest {

	/**
	 * Rows are out of order, two share 10:01:00 so that the number decides between them, and
	 * runner 3 is already marked started.
	 */
	private static final String[] ROWS = {
		"2;Ann;Lee;1990;OK A;W21;10:02:00;0",
		"1;Bob;Kay;1985;OK B;M21;10:01:00;0",
		"3;Cid;Moe;2001;OK C;M21;10:01:00;1"};

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> fileLines() throws Exception {
		return Files.readAllLines(startFile().toPath());
	}

	@Test
	public void showListListsTheRunnersAndSavesTicks() throws Exception {
		writeStartFile(ROWS);
		MainActivity main = launch();
		click(main, "Start list");
		// Reading this process's open descriptors shows that the start file was closed after
		// loading.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals("start file left open", startFile().getCanonicalPath(), fd.getCanonicalPath());
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<ShowListActivity> controller = Robolectric.buildActivity(ShowListActivity.class, intent).setup();
		ListView list = controller.get().getListView();

		assertEquals(3, list.getCount());
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			numbers.add(text(list.getAdapter().getView(i, null, list), R.id.tvNumber));
		}
		// Runners 1 and 3 share a start time and sort by number, then runner 2 at 10:02:00
		// follows.
		assertEquals(Arrays.asList("1", "3", "2"), numbers);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("*", text(first, R.id.tvToStart));
		assertEquals("Bob Kay", text(first, R.id.tvName));
		assertEquals("10:01:00", text(first, R.id.tvStart));
		// Row 1 is runner 3, whose status field is 1.
		assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.cbStarted)).isChecked());

		first.findViewById(R.id.cbStarted).performClick();
		controller.pause();
		assertEquals("1;Bob;Kay;1985;OK B;M21;10:01:00;1", fileLines().get(0));
	}

	@Test
	public void noUsableFileShowsAToastAndOpensNothing() throws Exception {
		MainActivity main = launch();
		click(main, "Start list");
		assertEquals(main.getString(R.string.str_list_empty), ShadowToast.getTextOfLatestToast());
		// A three-field row yields no runner, so the starter clock is refused as well.
		writeStartFile("1;Bob;Kay");
		ShadowToast.reset();
		click(main, "Starter clock");
		assertEquals(main.getString(R.string.str_list_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void sendStartListStartsAMailChooser() throws Exception {
		writeStartFile(ROWS);
		MainActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_sendStartList);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);

		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(main.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body holds the rows in sorted order between separator lines, then the copy line.
		assertEquals(">---------+----------<\n\n" + ROWS[1] + "\n" + ROWS[2] + "\n" + ROWS[0]
				+ "\n\n>---------+----------<\n\n" + main.getString(R.string.copy_line), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sendWithoutFileShowsTheMissingListDialog() {
		MainActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_sendStartList);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_missing_start_list), shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void rowsAreReadWrittenAndSorted() {
		DataModels.startersList.clear();
		// Six fields are too few to make a runner.
		DataModels.fromStringLine("1;a;b;1990;c;d");
		assertTrue(DataModels.startersList.isEmpty());

		DataModels.fromStringLine("7;Ann;Lee;1990;OK;W21;10:00:00;1");
		assertEquals("7;Ann;Lee;1990;OK;W21;10:00:00;1", DataModels.startersList.get(0).getRowCSV());
		assertTrue(DataModels.startersList.get(0).isStarted());

		// A blank number still returns true but adds no row.
		assertTrue(DataModels.AddToStartList("", "x", "y", "", "", "", "10:00:00", "0"));
		assertEquals(1, DataModels.startersList.size());

		DataModels.AddToStartList("5", "x", "y", "", "", "", "09:59:00", "0");
		DataModels.AddToStartList("3", "x", "y", "", "", "", "10:00:00", "0");
		// Runner 5 at 09:59:00 comes first; 3 and 7 share 10:00:00 and sort by number.
		Collections.sort(DataModels.startersList, new StarterDataSort());
		assertEquals("5", DataModels.startersList.get(0).getstrNr());
		assertEquals("3", DataModels.startersList.get(1).getstrNr());
		assertEquals("7", DataModels.startersList.get(2).getstrNr());
	}

	@Test
	public void starterClockListsTheRunnersDueAtTheStartLine() throws Exception {
		writeStartFile("1;A;A;;;;12:01:30;0", "2;B;B;;;;12:03:00;0", "3;C;C;;;;12:00:30;0",
				"4;D;D;;;;11:58:00;0", "5;E;E;;;;12:01:03;0");
		MainActivity main = launch();
		MainActivity.spinnerStartLine.setSelection(1);
		setClock(12, 0, 0);
		click(main, "Starter clock");
		ActivityController<StarterClock> controller =
				Robolectric.buildActivity(StarterClock.class, shadowOf(main).getNextStartedActivity()).setup();

		assertEquals("12:00:00", ((TextView) controller.get().findViewById(R.id.tvClock)).getText());
		ListView list = controller.get().findViewById(R.id.lvRunners);
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		List<String> countdowns = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, list);
			countdowns.add(text(row, R.id.tvNumber) + ":" + text(row, R.id.tvToStart));
		}
		assertEquals(Arrays.asList("3:-30", "5:3", "1:30"), countdowns);
		// The smallest non-negative count, 3, is within 1 to 5 s, so one short 200 ms beep sounds.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(200, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());

		// Row 1 is runner 5; its tick is saved when the clock pauses.
		adapter.getView(1, null, list).findViewById(R.id.cbStarted).performClick();
		controller.pause();
		assertTrue(fileLines().contains("5;E;E;;;;12:01:03;1"));
	}

	@Test
	public void countdownFollowsTheStartLineAndTimeDiff() {
		launch();
		StarterData runner = new StarterData(1, "A", "B", "", "", "", "12:05:00", "0");
		setClock(12, 0, 0);
		assertEquals(300, runner.getsecToStartInt());
		MainActivity.spinnerStartLine.setSelection(3);
		// Position 3 is the three-minute line, taking 180 s off: 120.
		assertEquals(120, runner.getsecToStartInt());
		setClock(11, 59, 0);
		// A minute earlier adds 60 s back: 180.
		assertEquals("180", runner.secToStartStr());
	}
}
