/*
 * Shows the ranking history of one keyword as a paged graph, with a time-frame spinner in the
 * action bar. onCreate builds the time-frame labels from the oldest stored ranking. onStart loads
 * the keyword with all its rankings on a worker thread. When that load finishes, and on each
 * spinner choice, a populate_graph_data message and then an update_view message are posted to
 * MsgHandler. populate_graph_data filters the rankings into gLine by startDate, and update_view
 * writes the URL and keyword text and rebuilds the one-page GraphPagerAdapter from gLine. keyword
 * and url are static, so every instance of the fragment shares them.
 */
package com.DalvoVan;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.DalvoVan.Controls.FixedFragment;
import com.DalvoVan.Controls.GraphView;
import com.DalvoVan.Controls.PagerSlidingTabStrip;
import com.DalvoVan.Controls.SpinnerActionProvider;
import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Ranking;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordDetailsFragment extends FixedFragment
{
	static String url;
	static Keyword keyword;
	DalvoVanDatabase db;
	ViewPager graph_pager;
	TextView graph_url;
	TextView graph_keyword;
	GraphPagerAdapter graphs_adapter;
	PagerSlidingTabStrip sliding_tabs;
	MsgHandler msgHandler;
	TimeFrameAdapter mTimeFrameAdapter;
	ArrayList<String> timeframes;
	/**
	 * Index into timeframes, saved and restored through the bundle under selectedTimeFrame.
	 */
	int mSelectedTimeFrame;
	/**
	 * Lower bound in milliseconds for the ranking dates drawn, taken from
	 * TimeFrameAdapter.getItemId; both -1 and the initial 0 keep every ranking.
	 */
	long startDate;
	/**
	 * Keyword id to load; at 0, the field default, onStart loads nothing.
	 */
	public int kwID;
	/**
	 * Built by populate_graph_data and handed to the pager by update_view; it stays null until a
	 * loaded keyword has been populated.
	 */
	public GraphView.Line gLine;
	Ranking oldest_ranking;
	Toast mToast;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        setRetainInstance(true);
        db = new DalvoVanDatabase(getActivity().getApplicationContext());
        msgHandler = new MsgHandler(this);
        
        // A retained instance is not created again on a configuration change, so the time-frame
        // list is built on a fresh start and when the system recreates the fragment, e.g. after
        // the process was killed. The bundle then restores the keyword and the selected index.
        if (savedInstanceState != null) kwID = savedInstanceState.getInt("kwID");
        // With no stored ranking the oldest date falls back to now, so none of the steps below
        // reaches today and only All time is offered.
        oldest_ranking = db.getOldestEntry(kwID);
        Calendar oldest_date = Calendar.getInstance();
        if(oldest_ranking != null) oldest_date.setTimeInMillis(oldest_ranking.date);
        
        timeframes = new ArrayList<String>();
        Calendar today = Calendar.getInstance();
        
        // Each add builds on the previous one, so the offsets are cumulative: 7, 14 and 28 days,
        // then 28 days plus 2, 5 and 11 months past the oldest ranking. Example: a keyword first
        // ranked 20 days ago passes the 7 and 14 day checks (13 and 6 days ago) but not 28 (8 days
        // ahead). Every later step lies further ahead, giving Last 7 days, Last 2 weeks, All time.
        oldest_date.add(Calendar.DATE,7); 		// 1 week
        if(oldest_date.getTimeInMillis() <= today.getTimeInMillis()) {timeframes.add("Last 7 days"); }
        oldest_date.add(Calendar.DATE,7); 		// 2 weeks
        if(oldest_date.getTimeInMillis() <= today.getTimeInMillis()) {timeframes.add("Last 2 weeks"); }
        oldest_date.add(Calendar.DATE,14); 		// 1 months
        if(oldest_date.getTimeInMillis() <= today.getTimeInMillis()) {timeframes.add("Last month"); }
        oldest_date.add(Calendar.MONTH,2); 		// 3 months
        if(oldest_date.getTimeInMillis() <= today.getTimeInMillis()) {timeframes.add("Last 3 months");}
        oldest_date.add(Calendar.MONTH,3); 		// 6 months
        if(oldest_date.getTimeInMillis() <= today.getTimeInMillis()) {timeframes.add("Last six months");}
        oldest_date.add(Calendar.MONTH,6); 		// year 
        if(oldest_date.getTimeInMillis() <= today.getTimeInMillis()) {timeframes.add("Last year");}
        // All time is always the last label, and TimeFrameAdapter.getItemId relies on that to
        // return -1 for it.
        timeframes.add("All time");
        // Defaults to index 2, clamped to the last entry. With the three-entry example above,
        // that is index 2, "All time".
        mSelectedTimeFrame = (Math.min(2,timeframes.size()-1));
        
        // A restored index replaces the default computed above.
        if (savedInstanceState != null)
        {
        	mSelectedTimeFrame = savedInstanceState.getInt("selectedTimeFrame");
        }
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.keyword_details, container, false);
		
		graph_pager = view.findViewById(R.id.keyword_details_graph_pager);
		// Keeps up to two pages on each side alive instead of recreating them while paging.
		graph_pager.setOffscreenPageLimit(2);
		graph_url = (TextView) view.findViewById(R.id.graph_url);
		graph_keyword = (TextView) view.findViewById(R.id.graph_keyword);
		
		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("Rankings");
		// The spinner adapter wraps the same timeframes list that onCreate built.
		mTimeFrameAdapter = new TimeFrameAdapter(getActivity(),timeframes);
		
		// Uses the child fragment manager because the graph pages are fragments nested in this
		// one.
		graphs_adapter = new GraphPagerAdapter(getChildFragmentManager());
		graphs_adapter.setContext(getActivity());
		if(graphs_adapter != null)
		{
			graph_pager.setAdapter(graphs_adapter);
			if(sliding_tabs != null) sliding_tabs.setViewPager(graph_pager);
		}
		
	}	

	/**
	 * Installs the time-frame spinner in the action bar: it reuses an action provider from the
	 * menu resource or creates and attaches one, gives it mTimeFrameAdapter, restores the
	 * selection and then listens for changes.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.keyword_details, menu);
	  	
	    MenuItem timeframe_item = menu.findItem(R.id.menu_item_select_timeframe);
	    SpinnerActionProvider timeframeSAP = (SpinnerActionProvider)MenuItemCompat.getActionProvider(timeframe_item);
	    
	    if(timeframeSAP == null) {	
    		timeframeSAP = new SpinnerActionProvider(getActivity());
    		MenuItemCompat.setActionProvider(menu.findItem(R.id.menu_item_select_timeframe),timeframeSAP);
	    }
    	
    	timeframeSAP.setSpinnerAdapter(mTimeFrameAdapter);

    	// Index 0 is not selected explicitly; any other index is pushed to the spinner before the
    	// listener is attached.
    	if(mSelectedTimeFrame != 0) timeframeSAP.selectItem(mSelectedTimeFrame);
    	
    	timeframeSAP.setOnItemSelectedListener(
    			new AdapterView.OnItemSelectedListener() 
    			{
    				@Override
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
    				{	
    					mSelectedTimeFrame = position;
						// getSelectedItemId asks the adapter's getItemId for the chosen position,
						// so this is the cutoff date in milliseconds, or -1 for the last entry.
						startDate = parent.getSelectedItemId();
    					// Both steps go through the handler in this order, so gLine is rebuilt
    					// before update_view hands it to the pager.
    					onUIThread("{'action':'populate_graph_data'}");
    					onUIThread("{'action':'update_view'}");
    				}

					@Override
					public void onNothingSelected(AdapterView<?> parent) { }
    			});
	}
	
	/**
	 * Saves the selection and keyword id for onCreate and detaches the pager's adapter; onStart
	 * attaches graphs_adapter again when the pager has none.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putInt("selectedTimeFrame", mSelectedTimeFrame);
		savedInstanceState.putInt("kwID", kwID);
		if(graph_pager != null) graph_pager.setAdapter(null);
	}
	
	public void onStart()
	{
		super.onStart();
		// Creates a new database helper when the current one reports that it is not open.
		if(!db.isOpen()) db = new DalvoVanDatabase(getActivity().getApplicationContext());
		if(graph_pager.getAdapter() == null && graphs_adapter != null)
		{
			graph_pager.setAdapter(graphs_adapter);
		}
		if(kwID > 0)
		{
			// Kept so that AsyncLoad.onPostExecute can cancel the toast when loading ends.
			mToast = Functions.showToast(getActivity().getApplicationContext(), "Loading data...");
			// Runs on the shared thread pool instead of the serial default executor, so it does
			// not wait behind other AsyncTasks.
			new AsyncLoad().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void onResume()
	{   
		super.onResume();
	}
	
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Replaces the static keyword with a fresh copy that includes all its rankings.
	 */
	public void loadKeyword()
	{
		// Runs on a worker thread from AsyncLoad.
		keyword = db.getKeyword(kwID,DalvoVanDatabase.LOAD_RANKINGS_ALL); 
	}
	
	/**
	 * Shows the URL and keyword text and replaces the graph page; with no keyword loaded, both
	 * texts show an ellipsis.
	 */
	public void update_view()
	{
		if(keyword != null)
		{
			// Takes foundUrl from the last ranking in the list, and falls back to the keyword's
			// parent URL when there are no rankings or that field is null.
			url = keyword.rankings.size() > 0 ? keyword.rankings.get(keyword.rankings.size()-1).foundUrl : null;
			if(url == null) url = db.getParentURL(kwID);
	
			// Only one trailing slash is removed, so a 20-character URL ending in a slash becomes
			// 19 characters.
			if(url.endsWith("/")) url = url.substring(0, url.length() -1);
			graph_url.setText(url);
			graph_keyword.setText(keyword.keyword);
			
			// Clearing and re-adding leaves exactly one page, or none when gLine is null, because
			// addGraph skips a null line.
			graphs_adapter.removeGraphs();
			graphs_adapter.addGraph(gLine, R.color.se_google);
			// Because getItemPosition returns POSITION_NONE, the pager drops its existing pages
			// and builds new GraphFragments from the new line.
			graphs_adapter.notifyDataSetChanged();
			if(sliding_tabs != null && graph_pager.getAdapter() != null) 
			{      
				sliding_tabs.notifyDataSetChanged();
			}
		}
		else
		{
			graph_url.setText("...");
			graph_keyword.setText("...");
		}
	}
	
	/**
	 * Rebuilds gLine from the loaded rankings, keeping only those with searchEngine G dated at or
	 * after startDate, each as a dot of date and rank. Example: with the Last 7 days cutoff, a G
	 * ranking from ten days ago is dropped and one from three days ago is kept. Without a keyword,
	 * gLine keeps its previous value.
	 */
	public void populate_graph_data()
	{
		if(keyword != null)
		{
			gLine = new GraphView.Line();
			for(int i = 0; i < keyword.rankings.size(); i++)
			{
				if(keyword.rankings.get(i).date >= startDate && keyword.rankings.get(i).searchEngine.equals("G")) gLine.dots.add(new GraphView.Dot(keyword.rankings.get(i).date,keyword.rankings.get(i).rank));
			}
		}
	}
                                      
	// Turns the JSON keys into message data and posts it to the handler
   	private void onUIThread(String response_items)
    {
    	Bundle b = new Bundle();
		try 
		{
			// org.json accepts the single-quoted strings the callers pass; a parse failure is only
			// printed, and the message still goes out with whatever keys were copied.
			JSONObject responseObject = new JSONObject(response_items);
			Iterator<?> json_keys = responseObject.keys();
			while(json_keys.hasNext())
			{
				Object key = json_keys.next();
			    b.putString(key.toString(), responseObject.getString(key.toString()));
			}
		}
		catch (JSONException e) { e.printStackTrace(); }
		
		Message m = new Message();
    	m.setData(b);
    	// sendMessage queues behind earlier messages on the handler's thread, so two calls run in
    	// the order they were made, after the current callback returns.
    	msgHandler.sendMessage(m);
    }
    
	/**
	 * Dispatches queued action messages to the fragment on the looper thread current at
	 * construction, which is the thread that ran onCreate.
	 */
	private static class MsgHandler extends Handler
	{
		private KeywordDetailsFragment fragment;
		public MsgHandler(KeywordDetailsFragment fragment) 
		{
			super();
			this.fragment = fragment;
		}
		
		public void handleMessage(Message msg)
		{
			if(fragment == null) return;
			Bundle b = msg.getData();
			String action = b.getString("action");
			// Actions other than these two are ignored.
			if(action.equals("update_view")) fragment.update_view();
			if(action.equals("populate_graph_data")) fragment.populate_graph_data();
			
			b.clear();
		}
	}

	/**
	 * Spinner adapter over the time-frame labels; each position's id doubles as the cutoff date
	 * for that frame.
	 */
	private class TimeFrameAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<String> timeframe_list;
		
		public TimeFrameAdapter(Context context, ArrayList<String> timeframe_list) 
		{
			this.context = context;
			this.timeframe_list = timeframe_list;
		}
		
		public int getCount() 
		{
	        if (timeframe_list != null) 
	        {
	            return timeframe_list.size();
	        }
	        return 0;
	    }
	
	    public Object getItem(int position) 
	    {
	        return timeframe_list.get(position);
	    }
	
	    /**
	     * Returns today minus the frame's span in milliseconds, or -1 for the last entry, All
	     * time. Each case checks size > position + 1, which holds only when the position is not
	     * the last. Example: with three labels, position 1 gives today minus 14 days and position
	     * 2 gives -1.
	     */
	    public long getItemId(int position) 
	    {
	    	Calendar cal = Functions.today(); 
	    	if (timeframe_list != null) 
	        {
	    		switch(position)
	    		{
	    			case 0:
	    				cal.add(Calendar.DATE,-7);
	    				return timeframe_list.size() > 1 ? cal.getTimeInMillis() : -1;
	    			case 1:	
	    				cal.add(Calendar.DATE,-14);
	    				return timeframe_list.size() > 2 ? cal.getTimeInMillis() : -1;
	    			case 2:	
	    				cal.add(Calendar.MONTH,-1);
	    				return timeframe_list.size() > 3 ? cal.getTimeInMillis() : -1;
	    			case 3:	
	    				cal.add(Calendar.MONTH,-3);
	    				return timeframe_list.size() > 4 ? cal.getTimeInMillis() : -1;
	    			case 4:	
	    				cal.add(Calendar.MONTH,-6);
	    				return timeframe_list.size() > 5 ? cal.getTimeInMillis() : -1;
	    			case 5:	
	    				cal.add(Calendar.YEAR,-1);
	    				return timeframe_list.size() > 6 ? cal.getTimeInMillis() : -1;
	    		
	    		}
	        }
	        return -1;
	    }
	
	    /**
	     * View for the closed spinner, using the action bar item layout and reusing convertView
	     * when one is given.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View view;
	        if (convertView == null) 
	        {
	            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.actionbar_spinner_item, null);
	        }
	        else 
	        {
	            view = convertView;
	        }
	    
	        TextView textView = (TextView) view.findViewById(R.id.text1);
	        textView.setText((String)getItem(position));
	        return view;
	    }
	
		/**
		 * Dropdown rows use a different layout from the closed spinner.
		 */
		public View getDropDownView(int position, View convertView,ViewGroup parent) 
	    {
			View view;
	        if (convertView == null) 
	        {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.spinner_item, null);
	        } 
	        else 
	        {
	            view = convertView;
	        }
	    
	        TextView textView = (TextView) view.findViewById(R.id.text1);
	        textView.setText(timeframe_list.get(position));
	        return view;
	   }
	}
	
	/**
	 * Loads the keyword off the main thread, then on the main thread queues the graph rebuild and
	 * the view update and dismisses the loading toast.
	 */
	private class AsyncLoad extends AsyncTask<String, Long, Integer>
	{
		@Override
		protected Integer doInBackground(String... params) 
		{
			loadKeyword();
			return null;
		}
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			onUIThread("{'action':'populate_graph_data'}");
			onUIThread("{'action':'update_view'}");
			if(mToast != null) mToast.cancel();
			
		}

	}
	
	/**
	 * Pager adapter with parallel lists of lines and colour resource ids; each page is a
	 * GraphFragment for one line.
	 */
	private class GraphPagerAdapter extends FragmentStatePagerAdapter
	{
		ArrayList<GraphView.Line> graphs = new ArrayList<GraphView.Line>();
		ArrayList<Integer> colors = new ArrayList<Integer>();
		Context context;
		
		public GraphPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}

		public void setContext(Context context)
		{
			this.context = context;
		}
		
		/**
		 * A null line is skipped but its colour is still added, so colors can be one longer than
		 * graphs; getCount follows graphs.
		 */
		public void addGraph(GraphView.Line line, int color)
		{
			if(line != null) graphs.add(line);
			colors.add(color);
		}
		
		public void removeGraphs()
		{
			graphs.clear();
			colors.clear();
		}
		
		public FixedFragment getItem(int position) 
		{
			return GraphFragment.newInstance(context, graphs.get(position), colors.get(position));
		}
		
		public int getCount()
		{
			return graphs != null ? graphs.size() : 0;
		}
		
		public CharSequence getPageTitle(int position) 
		{
			return ""; 
		}

		/**
		 * POSITION_NONE marks every existing page as stale, so notifyDataSetChanged recreates them
		 * all.
		 */
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}
	}

	/**
	 * A single graph page that draws the given line in a GraphView inside the container layout.
	 */
	public static class GraphFragment extends FixedFragment 
	{
		Context context;                   
		GraphView.Line line;
		int color;
		/**
		 * Context and line are set on the instance, not through arguments, so a copy recreated by
		 * the system starts with both null and shows an empty container.
		 */
		public static GraphFragment newInstance(Context context, GraphView.Line line, int color) 
		{     
			GraphFragment fragment = new GraphFragment();  
			fragment.setContext(context);
			fragment.addLine(line,color);
			return fragment;
		}

		public void setContext(Context context)
		{
			this.context = context;
		}
		
		public void addLine(GraphView.Line line, int color)
		{
			this.line = line;
			this.color = color;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			super.onCreateView(inflater, container, savedInstanceState);
			View v = inflater.inflate(R.layout.keyword_details_graph_container, container, false);

			if(context != null)
			{
				GraphView aGraph = new GraphView(context);
				// color is a resource id whose string value is parsed by Color.parseColor.
				aGraph.AddValues(line, Color.parseColor(getResources().getString(color)));
				LinearLayout graph_wrapper = (LinearLayout)v.findViewById(R.id.graph_wrapper);
				graph_wrapper.addView(aGraph);
			}
			return v;
		}

	}
}
