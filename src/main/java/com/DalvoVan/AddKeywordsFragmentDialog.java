/*
 * Shows a dialog where the user adds keyword rows and ticks three engine checkboxes, then hands
 * the result to the host activity. The host is captured as the listener in onAttach, the window
 * width and the button handlers are set up in onActivityCreated, and Done joins every non-empty
 * row into one comma-separated string before calling the listener and dismissing. The analytics
 * tracker is fetched at the end of onActivityCreated, which the lifecycle runs before onResume
 * uses it.
 */
package com.DalvoVan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AddKeywordsFragmentDialog extends DialogFragment {

	/**
	 * Holds only the EditText rows; Done casts every child to EditText.
	 */
	LinearLayout keywords_wrapper;
	
	OnAddKeywordsDoneClickListener onDoneClickListener;
    Tracker gaTracker;
    
	public AddKeywordsFragmentDialog() {
		// Required empty public constructor
	}

	public interface OnAddKeywordsDoneClickListener {
		public void onAddKeywordsDoneClick( String keywords, Boolean checkbox_google, Boolean checkbox_yahoo, Boolean checkbox_bing );
	}
	
	@Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
        	// The host activity must implement the interface, or attaching fails with a
        	// ClassCastException.
        	onDoneClickListener = (OnAddKeywordsDoneClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddKeywordsOnDoneClickListener");
        }

    }
	
    @Override
	public void onCreate( Bundle savedInstanceState ) {
    	super.onCreate( savedInstanceState );

		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_DalvoVan_Dialog );
	}
    
    @Override
    public void onResume() {
    	super.onResume();
        // Set screen name.
        gaTracker.set("&cd", "Add Keywords");
        gaTracker.send(MapBuilder.createAppView().build());
    }

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		View rootView = inflater.inflate(R.layout.add_keywords, container);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated(savedInstanceState);
		
		final WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
		// The dimension resource is a float in pixels, rounded to the nearest whole pixel for the
		// window width.
		p.width = Math.round( this.getResources().getDimension(R.dimen.add_keywords_popup_width) );
		getDialog().getWindow().setAttributes(p);

		keywords_wrapper = (LinearLayout) getView().findViewById(R.id.add_keywords_wrapper );
		
		getView().findViewById( R.id.add_keywords_add ).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				EditText kwRow = (EditText)getActivity().getLayoutInflater().inflate(R.layout.add_keyword_row, null );
				// Index 0 puts the newest row at the top, so Done reads rows newest first.
				keywords_wrapper.addView(kwRow, 0 );
				kwRow.setFocusableInTouchMode(true);
				kwRow.requestFocus();
			}
		});
		
		getView().findViewById( R.id.add_keywords_cancel ).setOnClickListener( new View.OnClickListener () {
			
			@Override
			public void onClick( View v ) {
				getDialog().dismiss();
			}
		});

		getView().findViewById( R.id.add_keywords_done ).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				
				// Each row is split on newlines and each piece is trimmed; for rows "c" (newest)
				// and " a \nb" the result is "c,a,b".
				String keywords = "";

				for (int i = 0; i < keywords_wrapper.getChildCount(); i++) {

					String kw = ((EditText)keywords_wrapper.getChildAt(i)).getText().toString();

					if ( !kw.equals("") ) {

						String[] split_kw = kw.split("\n");

						for ( String split_k : split_kw ) {
							
							// A comma goes before every piece except the first piece that reaches
							// an empty string, so a blank line between text gives an empty entry
							// such as "a,,b".
							if ( !keywords.equals("") ) {
								keywords += "," + split_k.trim();
							} else {
								keywords += split_k.trim();
							}
						}
					}
				}
				
				// The checkbox states are read at click time, not kept in fields.
				onDoneClickListener.onAddKeywordsDoneClick( keywords, ((CheckBox) getView().findViewById( R.id.add_keywords_checkbox_google )).isChecked(), ((CheckBox) getView().findViewById( R.id.add_keywords_checkbox_yahoo )).isChecked(), ((CheckBox) getView().findViewById( R.id.add_keywords_checkbox_bing )).isChecked() );
				
				getDialog().dismiss();
			}
		});
        
        gaTracker = EasyTracker.getInstance( getActivity() );

	}

}
