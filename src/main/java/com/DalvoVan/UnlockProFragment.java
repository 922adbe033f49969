/*
 * Shows the upgrade screen: a two-page ViewPager of slides with dot indicators and a button whose
 * action depends on whether billing was set up. The host activity must implement
 * UnlockProBtnClickedListener and receives the purchase click. proDetails and mIabHelperIsSetup
 * are public fields read only in onActivityCreated, so they must be set before the view is built
 * to affect the button's text and action. The instance is retained across configuration changes,
 * and the menu is cleared while it shows.
 */
package com.DalvoVan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.IABUtils.SkuDetails;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class UnlockProFragment extends Fragment {

	private UnlockProPagerAdapter mAdapter;
	private LinearLayout mViewPagerIndicators;

	private UnlockProBtnClickedListener unlockProBtnClickedListener;

	/**
	 * When non-null, its price is appended to the button text.
	 */
	public SkuDetails proDetails;
	/**
	 * A Boolean, so null counts the same as false and shows the billing error.
	 */
	public Boolean mIabHelperIsSetup;

	public Tracker gaTracker;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		// Keeps this instance, its adapter and its public fields across configuration changes,
		// which is why the adapter is reused when present.
		setRetainInstance( true );
		setHasOptionsMenu( true );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Inflate the layout for this fragment
		return inflater.inflate( R.layout.fragment_unlock_pro, container, false );
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach(activity);

		try {
			unlockProBtnClickedListener = (UnlockProBtnClickedListener) activity;
		} catch ( ClassCastException e ) {
			throw new ClassCastException( activity.toString() + " must implement UnlockProBtnClickedListener" );
		}
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated(savedInstanceState);

		// Obtain the shared Tracker instance.
		gaTracker = EasyTracker.getInstance( getActivity() );

		ViewPager mViewPager = ( ViewPager )getView().findViewById( R.id.unlockpro_view_pager );

		if ( mAdapter == null ) {
			// The child fragment manager is used because the slides are nested inside this
			// fragment.
			mAdapter = new UnlockProPagerAdapter( getChildFragmentManager() );
		}
		
		mViewPagerIndicators = ( LinearLayout )getView().findViewById( R.id.unlockpro_viewpager_indicators );

		mViewPager.setAdapter( mAdapter );

		mViewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Marks only indicator i equal to the selected page as enabled; the indicator
				// layout should hold one child per page.
				for ( int i = 0; i < mViewPagerIndicators.getChildCount(); i++ ) {
					if ( i == position ) {
						mViewPagerIndicators.getChildAt( i ).setBackgroundDrawable( getResources().getDrawable( R.drawable.viewpager_indicator_enabled ) ); 
					} else {
						mViewPagerIndicators.getChildAt( i ).setBackgroundDrawable( getResources().getDrawable( R.drawable.viewpager_indicator ) ); 
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		final Button btnUnlockPro = (Button) getView().findViewById( R.id.btn_unlock_pro_features );

		if ( proDetails != null ) {
			btnUnlockPro.setText( "Unlock PRO Features\n" + proDetails.getPrice() );
		}
		
		if ( mIabHelperIsSetup != null && mIabHelperIsSetup ) {
			btnUnlockPro.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					unlockProBtnClickedListener.unlockProBrnClicked();
				}
			});
		} else {
			btnUnlockPro.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {

					// The click can come after detach, when there is no activity to show the
					// message in.
					if ( getActivity() != null ) {
						Functions.showMessageBox( getActivity(), "In App Billing error", "In App Purchases are currently unavailable on your device. Please update Google Play client to version 3.9.16 or higher." );
						gaTracker.send( MapBuilder.createEvent( "Purchase", "Not Compatible", "", null ).build() );
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle( "Upgrade" );
		// Relies on gaTracker being set in onActivityCreated, which runs before onResume.
		gaTracker.set( "&cd", "Unlock Pro" );
		gaTracker.send( MapBuilder.createAppView().build() );
	}
	
	public static class SlideFragment extends Fragment {

		/**
		 * Set by newInstance as a plain field, not through fragment arguments.
		 */
		int position;

		public static SlideFragment newInstance( int position ) {
			SlideFragment f = new SlideFragment();
			f.position = position;
			return f;
		}

		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView( inflater, container, savedInstanceState );

			int layout = 0;

			// Only positions 0 and 1 have layouts; any other position returns no view.
			switch ( position ) {
				case 0:
					layout = R.layout.fragment_unlockpro_slide1;
					break;
				case 1:
					layout = R.layout.fragment_unlockpro_slide2;
					break;
			}

			if ( layout != 0 ) {
				return inflater.inflate( layout, container, false );
			} else {
				return null;
			}
		}
	}

	private class UnlockProPagerAdapter extends FragmentPagerAdapter {

		public UnlockProPagerAdapter( FragmentManager fm ) {
			super( fm );
		}

		@Override
		public Fragment getItem( int position ) {
			return SlideFragment.newInstance( position );
		}

		@Override
		public int getCount() {
			// Must match the two slide layouts SlideFragment can inflate.
			return 2;
		}
	}

	public interface UnlockProBtnClickedListener {
		public void unlockProBrnClicked();
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		super.onCreateOptionsMenu( menu, inflater );
		// Removes every item the activity added, so this screen shows no menu actions.
		menu.clear();
	}
}
