/*
 * Holds one event's name, link and date. The constructor parses the date once, and
 * getEventNameDate formats it as a short day-month-year prefix before the name.
 */
package com.galrerex.starterclock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OsportData {
	private String eventName;
	private String eventURL;
	private Date eventDate;

	public OsportData(){}
	
	/**
	 * date must match yyyy-MM-dd'T'HH:mm:ss. If parsing fails, eventDate stays null and only the
	 * name is shown.
	 */
	public OsportData(String name, String date, String url){
		this.eventName = name;
	    this.eventURL = url;
	    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try {
			this.eventDate = s.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public String getEventNameDate(){
		SimpleDateFormat s = new SimpleDateFormat("dd MMM yy");
		// A null date yields just the name, with no leading space.
		return (this.eventDate == null ? "" : s.format(this.eventDate) +" ") +this.eventName;
	}
	
	public String getURL(){
		return eventURL;
	}
}
