package com.galrerex.starterclock;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Clock for interval starts: the corrected time and, with an interval set, the seconds to the next
 * start. Starts fall on whole multiples of the interval counted from midnight.
 */
public class SimpleClock extends Activity {

	private TextView tvClock, tvNextStart;
	private ToneGenerator tone;
	private final Handler handler = new Handler();
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			int now = nowSec();
			tvClock.setText(timeStr(now));
			int interval = MainActivity.getInterval();
			if(interval > 0){
				int toStart = (interval - now % interval) % interval;
				tvNextStart.setText(Integer.toString(toStart));
				if(MainActivity.getBeepStatus()){
					beep(tone, toStart);
				}
			}
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock);
		tvClock = (TextView) findViewById(R.id.tvClock);
		tvNextStart = (TextView) findViewById(R.id.tvNextStart);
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tone.release();
	}

	/** Seconds since midnight of the device clock corrected by MainActivity.timeDiff. */
	static int nowSec(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() - MainActivity.timeDiff);
		return c.get(Calendar.HOUR_OF_DAY)*3600 + c.get(Calendar.MINUTE)*60 + c.get(Calendar.SECOND);
	}

	static String timeStr(int sec){
		return String.format("%02d:%02d:%02d", sec/3600, sec/60 % 60, sec % 60);
	}

	/** A short beep 1 to 5 s before a start, a long one at the start. */
	static void beep(ToneGenerator tone, int secToStart){
		if(secToStart == 0){
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 1000);
		}else if(secToStart > 0 && secToStart < 6){
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
		}
	}
}
