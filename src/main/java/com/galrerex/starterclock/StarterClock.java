package com.galrerex.starterclock;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starter's clock: the corrected time and the runners due at the chosen start line within the
 * pre-start time, each with its countdown, refreshed every second.
 */
public class StarterClock extends Activity {

	private TextView tvClock;
	private ToneGenerator tone;
	private final List<StarterData> dueList = new ArrayList<>();
	private RunnerArrayAdapter adapter;
	private final Handler handler = new Handler();
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			tvClock.setText(SimpleClock.timeStr(SimpleClock.nowSec()));
			// Runners up to 60 s past their start stay listed.
			int nextStart = -1;
			dueList.clear();
			for(StarterData runner : DataModels.startersList){
				int sec = runner.getsecToStartInt();
				if(sec < MainActivity.getPreStartTimeSec() && sec >= -60){
					dueList.add(runner);
					if(sec >= 0 && (nextStart < 0 || sec < nextStart)){
						nextStart = sec;
					}
				}
			}
			adapter.notifyDataSetChanged();
			if(MainActivity.getBeepStatus()){
				SimpleClock.beep(tone, nextStart);
			}
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_starter_clock);
		tvClock = (TextView) findViewById(R.id.tvClock);
		adapter = new RunnerArrayAdapter(this, dueList);
		((ListView) findViewById(R.id.lvRunners)).setAdapter(adapter);
		tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
	}

	@Override
	protected void onResume() {
		super.onResume();
		tick.run();
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(tick);
		// Keeps the ticks set on this screen.
		DataModels.saveToFile();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tone.release();
	}
}
