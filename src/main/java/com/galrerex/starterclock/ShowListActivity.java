/*
 * Shows the shared start list through RunnerArrayAdapter and saves it through DataModels each time
 * the screen pauses, so checkbox changes made in the rows are written out.
 */
package com.galrerex.starterclock;

import android.app.ListActivity;
import android.os.Bundle;

public class ShowListActivity extends ListActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startlist);

		setListAdapter(new RunnerArrayAdapter(this, DataModels.startersList));
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Zapis konfiguracji listy startowej
		DataModels.saveToFile();
		
	}
}
