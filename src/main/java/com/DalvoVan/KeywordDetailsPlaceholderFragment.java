/*
 * Shows the keyword details placeholder and loads the stored URLs on a worker thread in onStart.
 * Once they arrive, its two instruction views are shown when at least one URL exists and hidden
 * otherwise.
 */
package com.DalvoVan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.URL;

import java.util.ArrayList;

public class KeywordDetailsPlaceholderFragment extends Fragment
{
	DalvoVanDatabase db;
	ArrayList<URL> urls;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		db = new DalvoVanDatabase(getActivity().getApplicationContext());
		urls = new ArrayList<URL>();
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.keyword_details_placeholder, null);
	}

	public void onStart()
	{
		super.onStart();
		// Runs on every start, so the visibility is refreshed each time the fragment becomes
		// visible again.
		new AsyncLoad().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void onResume()
	{
	 super.onResume();
	}
	

	
	private class AsyncLoad extends AsyncTask <String,Integer,Long>
	{
		@Override
		protected Long doInBackground(String... params) 
		{
			// Replaces the empty list made in onCreate with the database result.
			urls = db.getUrls();
			return null;
		}
		
		protected void onPostExecute(Long result)
		{
			if(urls.size() > 0)
			{
				// The getView check skips view updates once the fragment has no view, detached
				// or kept on the back stack.
				if(getView() != null) {getView().findViewById(R.id.keyword_details_instructions).setVisibility(View.VISIBLE);getView().findViewById(R.id.keyword_details_instructions_graph).setVisibility(View.VISIBLE);}
			}
			else
			{
				if(getView() != null) {getView().findViewById(R.id.keyword_details_instructions).setVisibility(View.GONE); getView().findViewById(R.id.keyword_details_instructions_graph).setVisibility(View.GONE); }
			}
		}
	}
 }
