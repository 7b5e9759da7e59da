package com.galrerex.starterclock;

/**
 * One runner of the start list, stored as one row of the start list file.
 */
public class StarterData {
	final int number;
	private final String name, surname, year, club, category;
	final String start;
	private String status;

	public StarterData(int number, String name, String surname, String year, String club,
			String category, String start, String status){
		this.number = number;
		this.name = name;
		this.surname = surname;
		this.year = year;
		this.club = club;
		this.category = category;
		this.start = start;
		this.status = status;
	}

	/** The fields in the order DataModels.fromStringLine reads them back. */
	public String getRowCSV(){
		return number+";"+name+";"+surname+";"+year+";"+club+";"+category+";"+start+";"+status;
	}

	public boolean isStarted(){
		return "1".equals(status);
	}

	public void setStarted(boolean started){
		status = started ? "1" : "0";
	}

	public String getstrNr(){
		return Integer.toString(number);
	}

	public String getName(){
		return name+" "+surname;
	}

	public String getInfo(){
		return category+" "+club+" "+year;
	}

	public String getStrStart(){
		return start;
	}

	/**
	 * Seconds from the corrected time to the start today, less the start line's minutes: at the
	 * -3 minute line the count reaches 0 three minutes before the start.
	 */
	public int getsecToStartInt(){
		String[] t = start.split(":");
		int startSec = Integer.parseInt(t[0])*3600 + Integer.parseInt(t[1])*60 + Integer.parseInt(t[2]);
		return startSec - MainActivity.getStartLine()*60 - SimpleClock.nowSec();
	}

	public String secToStartStr(){
		return Integer.toString(getsecToStartInt());
	}
}
