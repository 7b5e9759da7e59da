/*
 * List adapter that draws one row per starter: name, details, number, start time, a started
 * checkbox and, while MainActivity.isRunningClock is set, a coloured countdown. Rows are recycled
 * through a ViewHolder kept in the view's tag, and every bind points the checkbox tag at the
 * starter now shown. Ticking the box writes the new state into the matching entry of
 * DataModels.startersList, found with indexOf.
 */
package com.galrerex.starterclock;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.List;

public class RunnerArrayAdapter extends ArrayAdapter<StarterData> implements Filterable{	
	
	private final Activity context;
	private List<StarterData> rlist;
	
	static class ViewHolder {
	    protected TextView tvToStart;
	    protected TextView tvName;
	    protected TextView tvDetails;
	    protected TextView tvStart;
	    protected TextView tvNumber;
	    protected CheckBox cbStarted;
	  }
	
	public RunnerArrayAdapter(Activity context, List<StarterData> runlist) {
	    super(context, R.layout.runner_layout, runlist);
	    
	    this.context = context;
	    this.rlist = runlist;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent){
	
		if(view == null){
			  LayoutInflater inflater = context.getLayoutInflater();
			  view = inflater.inflate(R.layout.runner_layout, null);
			  final ViewHolder viewHolder = new ViewHolder();
		      viewHolder.tvToStart = (TextView) view.findViewById(R.id.tvToStart);
		      
		      viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
		      viewHolder.tvDetails = (TextView) view.findViewById(R.id.tvDetails);
		      viewHolder.tvStart = (TextView) view.findViewById(R.id.tvStart);
		      viewHolder.tvNumber = (TextView) view.findViewById(R.id.tvNumber);
		      viewHolder.cbStarted = (CheckBox) view.findViewById(R.id.cbStarted);
		      
		      if(rlist.size() > 0){
		    	  // The checkbox tag carries the starter the row shows. The click listener reads
		    	  // the tag instead of capturing position, because recycled rows move to other
		    	  // positions.
		    	  viewHolder.cbStarted.setTag(rlist.get(position));
		      }
		      
		      viewHolder.cbStarted.
		      setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// Runs after the toggle, so isChecked gives the new state.
		        	boolean currentStatus = ((CheckBox) v).isChecked();
		        	StarterData item = (StarterData) viewHolder.cbStarted.getTag();
		        	
		        	if(item != null && DataModels.startersList != null){
		        		// Gdy zmiana na checkbox 
		        		if(item.isStarted() != currentStatus){
			        	  // indexOf matches by StarterData equality. When the adapter is built on
			        	  // DataModels.startersList itself, as in ShowListActivity, the item is
			        	  // found in that same list.
			        	  int p = DataModels.startersList.indexOf(item);
			        	  if(p >= 0){
			        		  // ZAPISZ STATUS!
			        		  DataModels.startersList.get(p).setStarted(currentStatus);
			        	  }
		        	  }
		        	}
		        }
		      });
		      
		      view.setTag(viewHolder);
	    }
	    else {
	    	if(rlist.size() > 0){
	    		((ViewHolder) view.getTag()).cbStarted.setTag(rlist.get(position));
	    	}
	    }
	    
	    final ViewHolder holder = (ViewHolder) view.getTag();
	    
	    if(rlist.size() > 0){
		    
	    	if(MainActivity.isRunningClock){
	    		// Seconds to start pick the colour: zero or less gives green, 1 to 5 magenta, and
	    		// anything above black; for example, t = 3 gives magenta.
	    		long t = rlist.get(position).getsecToStartInt();
	    		
		    	holder.tvToStart.setText(rlist.get(position).secToStartStr());
		    	if(t <= 0){
		    		holder.tvToStart.setTextColor(Color.GREEN);
		    	}
		    	else if(t < 6){
		    		holder.tvToStart.setTextColor(Color.MAGENTA);
		    	}else{
		    		holder.tvToStart.setTextColor(Color.BLACK);
		    	}
	    	}else{
	    		holder.tvToStart.setText("*");
	    	}
		    	
	    	// Set on every bind so a recycled checkbox never keeps another row's state; setChecked
	    	// does not fire the click listener.
	    	holder.cbStarted.setChecked(rlist.get(position).isStarted());
		    holder.tvName.setText(rlist.get(position).getName());
		    holder.tvDetails.setText(rlist.get(position).getInfo());
		    holder.tvNumber.setText(rlist.get(position).getstrNr());
		    holder.tvStart.setText(rlist.get(position).getStrStart());
	  }
	
	 return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
};
