/*
 * Main screen of a starting-clock app. onCreate fills three spinners and a beep toggle, then
 * restores their selections and a stored clock offset from shared preferences, and onPause writes
 * them back. The widgets and timeDiff are static, so other screens can read the start interval,
 * start line, pre-start seconds and beep state through the static getters while this activity
 * exists. Buttons and menu items reload the start list through DataModels and then open the list,
 * clock or import screens, or mail the list as text. The time menu item runs an AsyncTask that
 * asks an SNTP server over UDP and stores the device-minus-server offset in timeDiff.
 */
package com.galrerex.starterclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MainActivity extends Activity {
   
	final Context context = this;
	private TextView tvStartList;
	/**
	 * Static so the static getters below can read it; each onCreate reassigns it, so the getters
	 * read the most recently created instance.
	 */
	public static ToggleButton btnBeepOnOff;
	public static Spinner spinnerStartLine, spinnerStartInt, spinnerPreStartTime;
	/**
	 * Preferences file read in onCreate and menuGetTime and written in onPause; the keys are beep,
	 * startLine, startInt, startPre, timeDiff and downloadStartList, plus ntpServer, which this
	 * class only reads.
	 */
	public static final String PREFS_NAME="StartClockSettings";
	/**
	 * Milliseconds by which the device clock is ahead of the NTP server, negative when it is
	 * behind; saved in onPause and reset to 0 before each new time request.
	 */
	public static long timeDiff;
	private final static int SNTP_PORT = 123;
	private final static String DEFAULT_NTP_SERVER = "pool.ntp.org";
	/**
	 * True only after the starter clock was opened from this screen; RunnerArrayAdapter shows
	 * countdowns only while it is set, and * otherwise.
	 */
	public static boolean isRunningClock;
	/**
	 * onCreate replaces it with the stored value or the default string resource, and onPause saves
	 * it back.
	 */
	String downloadURLString = "http://";
	/** The last time request, so that onDestroy can dismiss its progress dialog. */
	private SNTPClient sntpClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		

		// Each spinner takes its options from a string-array resource. Positions, not texts, are
		// saved and then turned into values by getInterval and getPreStartTimeSec, so reordering
		// an array changes what saved settings mean.
		spinnerStartLine = (Spinner) findViewById(R.id.spStartLine);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.StartLineOptions, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinnerStartLine.setAdapter(adapter);
		
		spinnerStartInt = (Spinner) findViewById(R.id.spStartInterval);
		adapter = ArrayAdapter.createFromResource(this, R.array.StartIntervalOptions, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStartInt.setAdapter(adapter);
		
		spinnerPreStartTime = (Spinner) findViewById(R.id.spPreStartList);
		adapter = ArrayAdapter.createFromResource(this, R.array.PreStartLineOptions, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPreStartTime.setAdapter(adapter);
		
		btnBeepOnOff = (ToggleButton) findViewById(R.id.btnBeepOnOff);
		tvStartList = (TextView) findViewById(R.id.tvStartList);
		
		// PREFS WCZYTANIE
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// On a first run the defaults apply: beep on, the first option of each spinner and no
		// clock offset.
		boolean isBeeping = settings.getBoolean("beep", true);
		int lineSet = settings.getInt("startLine", 0);
		int intSet = settings.getInt("startInt", 0);
		int initSet = settings.getInt("startPre", 0);
		timeDiff = settings.getLong("timeDiff", 0);
		downloadURLString = settings.getString("downloadStartList", this.getString(R.string.url_default_download));
		
		// An empty stored URL leaves the field with whatever text the layout gives it.
		if(downloadURLString.equals("") == false){
			tvStartList.setText(downloadURLString);
		}
		
		btnBeepOnOff.setChecked(isBeeping);
		spinnerStartInt.setSelection(intSet);
		spinnerStartLine.setSelection(lineSet);
		spinnerPreStartTime.setSelection(initSet);
		
		// co uruchomilem
		isRunningClock = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// PREFS zapis

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// commit writes synchronously, so the values are stored before onPause returns.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("beep", btnBeepOnOff.isChecked());
		editor.putInt("startLine", spinnerStartLine.getSelectedItemPosition());
		editor.putInt("startInt", spinnerStartInt.getSelectedItemPosition());
		editor.putLong("timeDiff", timeDiff);
		editor.putInt("startPre", spinnerPreStartTime.getSelectedItemPosition());
		editor.putString("downloadStartList", downloadURLString);
		editor.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A time request still running outlives this window, so its dialog goes now; onPostExecute's
		// dismiss then does nothing.
		if (sntpClient != null && sntpClient.progress != null) {
			sntpClient.progress.dismiss();
		}
		super.onDestroy();
	}

	public void btnShowListClick(View view){
		  // Both list buttons first reload the start list from file, and go on only when that load
		  // reports success; otherwise a toast says the list is empty.
		  if(DataModels.loadStartListFromfile()){
			  // Opening the plain list clears the flag, so its rows show * instead of countdowns.
			  isRunningClock = false;
			  Intent simpleActivity = new Intent(this, ShowListActivity.class);
			  startActivity(simpleActivity);
		  }else{
			  Toast.makeText(getBaseContext(), R.string.str_list_empty, Toast.LENGTH_LONG).show();
		  }
		  
	}
	
	public void btnShowClockClick(View view){
		  Intent simpleActivity = new Intent(this, SimpleClock.class);
		  startActivity(simpleActivity);
	}
	
	public void btnShowStarterClockClick(View view){
		
		if(DataModels.loadStartListFromfile()){
			// Uruchamiam ze startera
			isRunningClock = true;
	        Intent simpleActivity = new Intent(this, StarterClock.class);
			startActivity(simpleActivity);
		 }else{
			 Toast.makeText(getBaseContext(), R.string.str_list_empty, Toast.LENGTH_LONG).show();
		 }
	}
	
	// MENU
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_loadStartList: // wczytaj dane z pliku CSV
	        	menuLoadClick(item);
	            break;
	        case R.id.menu_sendStartList: // wyslij dane CSV
	        	menuSaveClick(item);
	            break;
	        case R.id.menu_aboutApp: // informacje o tworcy
	        	menuAboutClick(item);
	            break;
	        case R.id.menu_getTime: // pobierz aktualny czas
	        	// Clearing the offset before the request means a failed request leaves timeDiff at
	        	// 0, because onPostExecute keeps it unchanged on failure.
	        	timeDiff = 0;
	        	menuGetTime(item);
	            break;
	        case R.id.menu_setZeroTime: // ustaw czas zerowy
	        	// Zeroing the offset is the whole effect of this item, since menuSetZeroTime has
	        	// an empty body.
	        	timeDiff = 0;
	        	menuSetZeroTime(item);
	            break;
	    }
	    // Returning true for every item, unhandled ones included, marks the selection as consumed.
	    return true;
	}
	
	public void menuLoadClick(MenuItem item){
		Intent simpleActivity = new Intent(this, ImportStartList.class);
		startActivity(simpleActivity);	
	}
	
	public void menuSetZeroTime(MenuItem item){
	}
		
	public void menuSaveClick(MenuItem item){
		SendToEmail();
	}
	
	public void menuAboutClick(MenuItem item){
		showAppInfo();
	}
	
	public void menuGetTime(MenuItem item){
		// Each call starts a new request and replaces the field. The server name comes from the
		// ntpServer preference, or DEFAULT_NTP_SERVER when none is stored.
		sntpClient = new SNTPClient();
		sntpClient.execute(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("ntpServer", DEFAULT_NTP_SERVER));
	}

	// Funkcje obslugi
	public static int getInterval(){
		// Maps the interval spinner position to a value. For example, position 3 gives 30, while
		// position 0 (manual) and any position outside 0..5 give 0.
		int val = 0;
		switch(spinnerStartInt.getSelectedItemPosition()){
		  case 0: val = 0; break; // manual
		  case 1: val = 15; break;
		  case 2: val = 20; break;
		  case 3: val = 30; break;
		  case 4: val = 60; break;
		  case 5: val = 120; break;
		}
		return val;
	}
	
	public static int getStartLine(){
		return spinnerStartLine.getSelectedItemPosition();
	}
	
	public static int getPreStartTimeSec(){
		// Each option is one second above a whole number of minutes, so position 1 gives 121, that
		// is 2 min + 1 s; positions outside 0..3 keep the default of 61.
		int returnSec = 61; // default niech bedzie, w przypadku blednych wartosci
		
		switch (spinnerPreStartTime.getSelectedItemPosition()){
		  case 0: returnSec = 61; break;
		  case 1: returnSec = 121; break;
		  case 2: returnSec = 181; break;
		  case 3: returnSec = 301; break;
		}
		
		return returnSec;
	}
		
	public void showAppInfo(){
		
		LayoutInflater inflater = getLayoutInflater();
		// Inflates a custom layout so the about text shows inside a toast centred vertically,
		// rather than a plain text toast.
		View layout = inflater.inflate(R.layout.info_toast_layout, (ViewGroup) findViewById(R.id.info_toast_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		
		text.setText(R.string.copy);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	public static boolean getBeepStatus(){
		return btnBeepOnOff.isChecked();
	}
	  
	// Funkcja ktora wyswietla informacje o braku listy startowej
     public void NoStartListToast(){
     	
     	
     	// Uses the activity as context because an AlertDialog needs a window. Because it is not
     	// cancelable, only the OK button closes it.
     	AlertDialog.Builder builder = new AlertDialog.Builder(
     			context);
 
     	 builder.setTitle(R.string.msg_missing_start_list);
     	
     	// ustawienie komunikatu
     	builder.setMessage(R.string.str_please_download_start_list_)
     		.setCancelable(false)
     		.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
     			public void onClick(DialogInterface dialog,int id) {
     				dialog.cancel();
     			}
     		});

     	// tworzenie alert dialoga
     	AlertDialog alertDialog = builder.create();
     	alertDialog.show();
     }
     
     
     // wyslij plik CSV mailem
     public void SendToEmail()
     {
     	String emailBody;
     	
     	// Reloads the list from file before sending, so the mail carries the file's content. A
     	// failed load shows the missing-list dialog; a list that loads but is empty shows a toast.
     	if(DataModels.loadStartListFromfile()){
     		
     		if(DataModels.startersList.size() > 0){
     			StringBuilder csv_text = new StringBuilder();
     			
     			// The body puts the CSV rows, one per starter, between two marker lines and ends
     			// with the copy_line string resource.
     			csv_text.append(">---------+----------<\n\n");
				for(int i=0; i < DataModels.startersList.size(); i++){
					csv_text.append(DataModels.startersList.get(i).getRowCSV()+"\n");
				}
				csv_text.append("\n>---------+----------<\n\n");
				
				csv_text.append(getString(R.string.copy_line));	
			    
			    emailBody = csv_text.toString();
		    	final Intent sendEmail = new Intent(Intent.ACTION_SEND);
		    	// message/rfc822 narrows the chooser to apps that handle mail.
		    	sendEmail.setType("message/rfc822");
		    	sendEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
		    	sendEmail.putExtra(Intent.EXTRA_TEXT, emailBody);
	
		    	try {
		    		// If no app can take the intent, startActivity throws and a short toast is
		    		// shown instead.
		    		startActivity(Intent.createChooser(sendEmail, getString(R.string.sending_email)));
		    	} catch (ActivityNotFoundException ex) {
		    		Toast.makeText(context,
		    				R.string.no_mail_client,
		    				Toast.LENGTH_SHORT).show();
		    	}
     		}else{
     			Toast.makeText(context,
	    				R.string.str_list_empty,
	    				Toast.LENGTH_SHORT).show();
     		}
     		
     	}else{
     		NoStartListToast();
     	}	
     }
     
     
     /**
      * SNTP Client for retrieving the NTP time from a remote server
      * 
      * usage:
      *  pass the SNTP server name
      *   SNTPClient.execute(<SNTP Server Name>);
      * 
      */
     private class SNTPClient extends AsyncTask<String, Void, Integer >{
 		 
 		 /**
 		  * Created in onPreExecute and cleared in onPostExecute, so it is non-null from the start
 		  * of a request until its result arrives.
 		  */
 		 private ProgressDialog progress = null;
 		 /**
 		  * The server's transmit time in NTP seconds. It is written on the background thread and
 		  * read in onPostExecute, and 0.0 marks a failure.
 		  */
 		 private double ntpTime = 0.0D;
 		 
 		 public SNTPClient(){
 			 super();
 		 }
 		
 		@Override
 		protected void onCancelled() {
 			super.onCancelled();
 		}

 		@Override
 		protected void onPostExecute(Integer result) {
 			
 			
 			// Ustawienie czasu
 			
 			
 			
 			if (ntpTime == 0.0D) {
 				// The request failed: timeDiff is left as it is.
 				Toast.makeText(getBaseContext(), R.string.err_time, Toast.LENGTH_LONG).show();
 			} else {
 				long ntp_ms = (long) ((ntpTime - 2208988800.0)*1000);
 				// NTP seconds count from 1900. Subtracting 2208988800 converts them to the Unix epoch,
 				// and *1000 gives ms. If the device reads 1000500 ms and the server 1000000 ms,
 				// timeDiff is 500.
 				timeDiff = (System.currentTimeMillis() - ntp_ms);
 				
 				
 				Toast.makeText(getBaseContext(),getString(R.string.time_diff)+Long.toString(timeDiff), Toast.LENGTH_LONG).show();
 				Log.e("SC_debug", Long.toString(timeDiff));
 			}
 			
 	    	// remove progress dialog
 			progress.dismiss();
 			// Cleared so that onDestroy does not dismiss the dialog of a finished request.
 			progress = null;
 			super.onPostExecute(result);
 		}

 		@Override
 		protected void onPreExecute() {
 			
 			// Runs on the UI thread before doInBackground, so the spinner dialog is showing before
 			// the network call starts.
 			progress = new ProgressDialog(MainActivity.this);
 			progress.setMessage(getString(R.string.please_wait));
 			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 			progress.show();
 			super.onPreExecute();
 		}

 		@Override
 		protected void onProgressUpdate(Void... values) {
 			
 			super.onProgressUpdate(values);
 		}

 		@Override
 		protected Integer doInBackground(String... params) {
 			
 	    	try {
 	    		// Always returns null; onPostExecute tells a failure by ntpTime still being 0.0.
 	    		ntpTime = retrieveSNTPTime(params);
 	    		
 	    	} catch (SocketException e) {
 	    		// Each failure, a receive timeout included, is only printed; ntpTime stays 0.0 and
 	    		// the result toast reports the error.
 	    		e.printStackTrace();
 	    	} catch (UnknownHostException e) {
 	    		e.printStackTrace();
 	    	} catch (IOException e) {
 	    		e.printStackTrace();
 	    	}
 			
 			return null;
 		}
    	 
     }
     
     /**
      * 
      * @param params     NTP Server (first element)
      * @throws SocketException
      * @throws UnknownHostException
      * @throws IOException
      */
     private double retrieveSNTPTime(String...params) throws SocketException, UnknownHostException, IOException{
     	
     	// Only the first argument is used, as the server name.
     	String TimeServer = params[0];
     	
         DatagramSocket socket = new DatagramSocket();
         try {
             // receive gives up with a SocketTimeoutException after 5 s without a reply.
             socket.setSoTimeout(5000);
             // The name is resolved inside the try, so the socket is closed on a lookup failure as
             // well.
             InetAddress address = InetAddress.getByName(TimeServer);
             // NtpMessage builds the request bytes; in the NTP header layout, bytes 40 onward hold
             // the transmit timestamp written below.
             byte[] buf = new NtpMessage().toByteArray();
             DatagramPacket packet =
                 new DatagramPacket(buf, buf.length, address, SNTP_PORT);

             // Set the transmit timestamp *just* before sending the packet
             NtpMessage.encodeTimestamp(packet.getData(), 40,
                     (System.currentTimeMillis() / 1000.0) + 2208988800.0);

             socket.send(packet);

             // Get response
             DatagramPacket packet_response =
                 new DatagramPacket(buf, buf.length);
         
             // The reply is read into the same buffer that was sent, overwriting the request.
             // receive blocks this background thread until a reply or the timeout arrives.
             socket.receive(packet_response);

             NtpMessage msg = new NtpMessage(packet_response.getData());
         
             // Only the server's transmit timestamp is returned, in NTP seconds; the other
             // timestamps in the reply are not used.
             return msg.transmitTimestamp;
         } finally {
             socket.close();
         }
     }
}
