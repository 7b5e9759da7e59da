/*
 * Exercises the import screen against a local HTTP server that serves an event list and three
 * start lists: one valid, one with a non-numeric number and one blank. Each test sets the source
 * address in preferences and opens the screen through the main menu. It then waits for the
 * background download, picks events and checks the toast and the stored start file. The source
 * must be set before the screen opens, because onCreate reads it only then.
 */
package com.galrerex.starterclock;

import static com.galrerex.starterclock.MainActivityTest.launch;
import static com.galrerex.starterclock.MainActivityTest.startFile;
import static com.galrerex.starterclock.MainActivityTest.waitUntil;
import static com.galrerex.starterclock.MainActivityTest.writeStartFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportStartListTest {

	private HttpServer server;
	private String base;

	@Before
	public void serveEvents() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The fourth event's time has no seconds field, but the line still has three fields, so it
		// is listed and shown by its name alone.
		serve("events", "Spring Cup;2026-04-12T10:00:00;" + base + "spring\nBad Cup;2026-05-01T20:00:00;" + base + "bad\n"
				+ "Empty Cup;2026-06-01T10:00:00;" + base + "empty\nOdd Cup;2026-07-01T10:00;" + base + "spring\n");
		// Rows come in reverse start order, so a stored file with runner 11 first shows that the
		// import sorted them.
		serve("spring", "12;Ann;Lee;1990;OK A;W21;10:02:00\n11;Bob;Kay;1985;OK B;M21;10:01:00\n");
		serve("bad", "x1;Ann;Lee;1990;OK A;W21;10:02:00\n");
		serve("empty", "\n");
		server.start();
	}

	private void serve(String path, String body) {
		server.createContext("/" + path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Opens ImportStartList from the main screen's menu with this start-list source. */
	private ImportStartList open(String source) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0)
				.edit().putString("downloadStartList", source).commit();
		// Cleared so the wait below sees only toasts from this screen.
		ShadowToast.reset();
		MainActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.menu_loadStartList);
		ImportStartList screen = Robolectric.buildActivity(ImportStartList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Either an adapter or a toast ends the wait, since a failed download sets no adapter.
		waitUntil(() -> screen.getListAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
		return screen;
	}

	private static void pick(ImportStartList screen, int position) throws Exception {
		ShadowToast.reset();
		screen.getListView().performItemClick(null, position, 0);
		// Every pick ends in a toast, on success or failure, and that toast is what the wait looks
		// for.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void pickingAnEventStoresItsStartList() throws Exception {
		ImportStartList screen = open(base + "events");
		assertEquals(4, screen.getListAdapter().getCount());
		assertEquals("Odd Cup", screen.getListAdapter().getItem(3));
		String first = screen.getListAdapter().getItem(0).toString();
		assertTrue(first, first.startsWith("12 ") && first.endsWith(" 26 Spring Cup"));

		pick(screen, 0);
		assertEquals(screen.getString(R.string.runners_loaded) + 2, ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("11;Bob;Kay;1985;OK B;M21;10:01:00;0", "12;Ann;Lee;1990;OK A;W21;10:02:00;0"),
				Files.readAllLines(startFile().toPath()));
	}

	@Test
	public void unreadableListsLeaveTheStoredFileAlone() throws Exception {
		// The server has no handler for this path, so opening the stream fails and the toast names
		// the address.
		ImportStartList screen = open(base + "missing");
		assertEquals(screen.getString(R.string.err_download) + base + "missing", ShadowToast.getTextOfLatestToast());

		writeStartFile("1;Bob;Kay;1985;OK B;M21;10:01:00;0");
		screen = open(base + "events");
		pick(screen, 1);
		assertEquals(screen.getString(R.string.err_number) + "x1", ShadowToast.getTextOfLatestToast());
		pick(screen, 2);
		assertEquals(screen.getString(R.string.str_list_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("1;Bob;Kay;1985;OK B;M21;10:01:00;0"), Files.readAllLines(startFile().toPath()));
	}
}
