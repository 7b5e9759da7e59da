/*
 * Downloads and imports a start list in two steps, both handled by the Download task type. On
 * creation it fetches the event list from the address stored under downloadStartList, or the
 * default resource, and lists the events; picking one fetches that event's start list. Lines are
 * read on a background thread and handed on the main thread to showEvents or storeStartList,
 * chosen by the task's flag. Both steps fill lists held in DataModels, and the start file is
 * written only after every row has parsed.
 */
package com.galrerex.starterclock;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the events read from the start-list source; picking one downloads its start list into the
 * start list file.
 */
public class ImportStartList extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE)
				.getString("downloadStartList", getString(R.string.url_default_download));
		new Download(true).execute(url);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position indexes osportList directly, since showEvents adds one name per entry
		// in the same order.
		new Download(false).execute(DataModels.osportList.get(position).getURL());
	}

	/** Event list lines: name;yyyy-MM-dd'T'HH:mm:ss;start list address. */
	private void showEvents(List<String> lines){
		DataModels.osportList.clear();
		for(String line : lines){
			String[] f = line.split(";");
			// Lines with fewer than three fields are skipped; fields past the third are ignored.
			if(f.length > 2){
				DataModels.AddToOsportList(f[0], f[1], f[2]);
			}
		}
		List<String> names = new ArrayList<>();
		for(OsportData event : DataModels.osportList){
			names.add(event.getEventNameDate());
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	/** Start list lines: number;name;surname;year;club;category;HH:mm:ss. The file changes only when all are read. */
	private void storeStartList(List<String> lines){
		DataModels.startersList.clear();
		for(String line : lines){
			String[] f = line.split(";");
			if(f.length > 6){
				try {
					DataModels.AddToStartList(f[0], f[1], f[2], f[3], f[4], f[5], f[6], "0");
				} catch (NumberFormatException e) {
					Toast.makeText(this, getString(R.string.err_number)+f[0], Toast.LENGTH_LONG).show();
					// Returning here skips saveToFile, so the stored file keeps its old rows.
					return;
				}
			}
		}
		if(DataModels.startersList.isEmpty()){
			Toast.makeText(this, R.string.str_list_empty, Toast.LENGTH_LONG).show();
			return;
		}
		Collections.sort(DataModels.startersList, new StarterDataSort());
		DataModels.saveToFile();
		Toast.makeText(this, getString(R.string.runners_loaded)+DataModels.startersList.size(), Toast.LENGTH_LONG).show();
		finish();
	}

	private class Download extends AsyncTask<String, Void, List<String>> {
		private final boolean events;
		/**
		 * Kept so the error toast can name the address that failed.
		 */
		private String url;

		Download(boolean events){
			this.events = events;
		}

		@Override
		protected List<String> doInBackground(String... params) {
			url = params[0];
			List<String> lines = new ArrayList<>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
				for(String line = in.readLine(); line != null; line = in.readLine()){
					lines.add(line);
				}
			} catch (IOException e) {
				// Null, not an empty list, marks a failed download, so onPostExecute can tell it
				// from an empty body.
				return null;
			}
			return lines;
		}

		@Override
		protected void onPostExecute(List<String> lines) {
			if(lines == null){
				Toast.makeText(ImportStartList.this, getString(R.string.err_download)+url, Toast.LENGTH_LONG).show();
			}else if(events){
				showEvents(lines);
			}else{
				storeStartList(lines);
			}
		}
	}
}
