/*
 * Hosts a two-page pager (Summary and Details) with a tab strip, plus an action-bar spinner for
 * choosing a time frame. onCreate builds the spinner's labels from the oldest stored ranking, so a
 * range is offered only when the data is old enough to cover it. onActivityCreated reuses or
 * creates the two child pages and wires up the pager. onCreateOptionsMenu binds the spinner; a
 * selection turns into a start timestamp that setStartFrom hands to both pages. The chosen index
 * lives in mSelectedTimeFrame and goes through the saved-state bundle, and unblockView clears the
 * pages' block flag and starts their loads.
 */
package com.DalvoVan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.DalvoVan.Controls.PagerSlidingTabStrip;
import com.DalvoVan.Controls.SpinnerActionProvider;
import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Ranking;

import java.util.ArrayList;
import java.util.Calendar;

public class AnalyticsFragment extends Fragment {

    DalvoVanDatabase db;
    /**
     * Null when the database has no entries.
     */
    Ranking oldest_ranking;

    ArrayList<String> timeframes;
    TimeFrameAdapter mTimeFrameAdapter;
    /**
     * Position in timeframes of the spinner's current item. It is written to the bundle in
     * onSaveInstanceState and read back in onCreate.
     */
    int mSelectedTimeFrame;

    AnalyticsPagerAdapter mAnalyticsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Null means no decision has been made yet, and the pages' viewBlocked flags are left alone. A
     * non-null value is copied to both pages in onActivityCreated.
     */
    public Boolean willShowPopup;

    AnalyticsSummaryFragment summaryFragment;
    AnalyticsDetailsFragment detailedFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Menu/ActionBar
        setHasOptionsMenu(true);

        // Retain this fragment across Activity Lifecycles
        this.setRetainInstance(true);

        // A retained instance is not created again on a configuration change, so this runs on a
        // fresh start and when the system recreates the fragment, e.g. after the process was
        // killed. The bundle then restores the selected index.

        // Load up our data
        db = new DalvoVanDatabase(getActivity().getApplicationContext());

        oldest_ranking = db.getOldestEntry();
        Calendar start_date = Calendar.getInstance();

        // With no entries, start_date stays at now, so every check below lands in the future and
        // the list is only "Last 24 hours" and "All time".
        if (oldest_ranking != null) {
            start_date.setTimeInMillis(oldest_ranking.date);
        }
        timeframes = new ArrayList<String>();
        Calendar current_time = Calendar.getInstance();

        timeframes.add("Last 24 hours");
        // start_date keeps moving forward, so the offsets add up. The thresholds after the oldest
        // entry are 7, 14 and 28 days, then 28 days plus 2, 5 and 11 months. For example, an
        // oldest entry 20 days old passes the 7- and 14-day checks but fails at 28. Every later
        // check then fails too, so the ranges always form an unbroken prefix.
        start_date.add(Calendar.DAY_OF_MONTH, 7);
        if (start_date.getTimeInMillis() <= current_time.getTimeInMillis()) {
            timeframes.add("Last 7 days");
        }

        start_date.add(Calendar.DAY_OF_MONTH, 7);
        if (start_date.getTimeInMillis() <= current_time.getTimeInMillis()) {
            timeframes.add("Last 2 weeks");
        }

        start_date.add(Calendar.DAY_OF_MONTH, 14);
        if (start_date.getTimeInMillis() <= current_time.getTimeInMillis()) {
            timeframes.add("Last month");
        }

        start_date.add(Calendar.MONTH, 2);
        if (start_date.getTimeInMillis() <= current_time.getTimeInMillis()) {
            timeframes.add("Last 3 months");
        }

        start_date.add(Calendar.MONTH, 3);
        if (start_date.getTimeInMillis() <= current_time.getTimeInMillis()) {
            timeframes.add("Last six months");
        }

        start_date.add(Calendar.MONTH, 6);
        if (start_date.getTimeInMillis() <= current_time.getTimeInMillis()) {
            timeframes.add("Last year");
        }

        // "Last 24 hours" is always first and "All time" always last, so the list holds 2 to 8
        // entries. TimeFrameAdapter.getItemId relies on this layout.
        timeframes.add("All time");

        // Default
        mSelectedTimeFrame = 0;
        if (savedInstanceState != null) {
            // Restore selection
            mSelectedTimeFrame = savedInstanceState.getInt("selectedTimeFrame");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_analytics, container, false);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A child page is reused only while the child manager still holds it. Otherwise the page
        // the child manager restored under the pager's tag is taken, as the pager shows that one,
        // and a new instance is made when there is none. The pager adapter hands out whichever
        // instance this field holds.
        if (summaryFragment == null || getChildFragmentManager().findFragmentById(summaryFragment.getId()) == null) {
            // The tag has the form FragmentPagerAdapter gives a page: "android:switcher:" plus the
            // pager id and the position. This finds the page the child manager restored for
            // position 0.
            summaryFragment = (AnalyticsSummaryFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.analytics_view_pager + ":0");
            if (summaryFragment == null) summaryFragment = new AnalyticsSummaryFragment();
        }

        if (detailedFragment == null || getChildFragmentManager().findFragmentById(detailedFragment.getId()) == null) {
            detailedFragment = (AnalyticsDetailsFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.analytics_view_pager + ":1");
            if (detailedFragment == null) detailedFragment = new AnalyticsDetailsFragment();
        }

        if (willShowPopup != null) {
            summaryFragment.viewBlocked = willShowPopup;
            detailedFragment.viewBlocked = willShowPopup;
        }

        mViewPager = ((ViewPager) getView().findViewById(R.id.analytics_view_pager));
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
        mAnalyticsPagerAdapter = new AnalyticsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAnalyticsPagerAdapter);

        // The adapter holds the same timeframes list object, not a copy, so both see the same
        // entries.
        mTimeFrameAdapter = new TimeFrameAdapter(getActivity(), timeframes);

        PagerSlidingTabStrip tabs = ((PagerSlidingTabStrip) getView().findViewById(R.id.pager_tab_strip));
        tabs.setTextColor(getResources().getColor(R.color.text_color));
        tabs.setViewPager(mViewPager);

        tabs.setTextColor(Color.WHITE);
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_tabs));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle("Analytics");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onCreate.
        outState.putInt("selectedTimeFrame", mSelectedTimeFrame);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing first stops earlier menu items from being duplicated or left behind before the
        // analytics menu is inflated.
        menu.clear();

        menuInflater.inflate(R.menu.analytics, menu);

        // When the menu resource attaches no provider to this item, the result is null and a new
        // provider is created and attached.
        SpinnerActionProvider spinnerActionProvider = (SpinnerActionProvider)MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_select_timeframe));

        if (spinnerActionProvider == null) {
            spinnerActionProvider = new SpinnerActionProvider(getActivity());
            MenuItemCompat.setActionProvider(menu.findItem(R.id.menu_item_select_timeframe), spinnerActionProvider);
        }

        spinnerActionProvider.setSpinnerAdapter(mTimeFrameAdapter);
        spinnerActionProvider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mSelectedTimeFrame = position;
                // The selected item id comes from TimeFrameAdapter.getItemId. It is a start time
                // in milliseconds, or -1 for "All time".
                long start = adapterView.getSelectedItemId();
                setStartFrom(start);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { /* We don't actually have to do anything in this case */ }
        });

        // Restore a non-default selection
        if (mSelectedTimeFrame != 0) {
            spinnerActionProvider.selectItem(mSelectedTimeFrame);
        }
    }

    /**
     * Passes the start timestamp to whichever pages exist; a null page is skipped.
     */
    private void setStartFrom(long start) {
        if (summaryFragment != null)
            summaryFragment.setStartFrom(start);
        if (detailedFragment != null)
            detailedFragment.setStartFrom(start);
    }

    /**
     * Pages moving off to the left slide normally. A page at position p in (0,1] fades to alpha
     * 1-p and shrinks toward MIN_SCALE. For example, at p=0.5 alpha is 0.5, scale is
     * 0.75+0.25*0.5=0.875, and the translation is -0.5*width.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);
                // Shifting by -position*width cancels the pager's own slide, so the incoming page
                // stays in place behind the outgoing one while it fades and scales.
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    private class AnalyticsPagerAdapter extends FragmentPagerAdapter {

        public AnalyticsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the instances kept in the outer fields. The pager asks for an item only when
            // no fragment under its tag exists yet.
            switch(i) {
                case 0: // Summary
                    return summaryFragment;
                case 1: // Details
                    return detailedFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            switch(i) {
                case 0:
                    return "Summary";
                case 1:
                    return "Details";
            }

            return "";
        }
    }

    private class TimeFrameAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<String> timeframe_list;

        public TimeFrameAdapter(Context context, ArrayList<String> timeframe_list) {
            this.context = context;
            this.timeframe_list = timeframe_list;
        }

        @Override
        public int getCount() {
            return (timeframe_list != null) ? timeframe_list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return timeframe_list.get(position);
        }

        /**
         * Turns a position into a start time in milliseconds, counted back from Functions.today().
         * Because the list is a run of ranges followed by "All time", position p is a real range
         * only while size > p+1. For the last position the method returns -1. With four entries,
         * position 2 gives today minus 14 days, and position 3 fails size > 4 and gives -1.
         */
        @Override
        public long getItemId(int position) {
            Calendar start_date = Functions.today();

            switch(position) {
                // Case 0 needs no size check, since the list always has at least two entries.
                case 0:
                    start_date.add(Calendar.DAY_OF_MONTH, -1);
                    return start_date.getTimeInMillis();
                case 1:
                    start_date.add(Calendar.DAY_OF_MONTH, -7);
                    return timeframe_list.size() > 2 ? start_date.getTimeInMillis() : -1;
                case 2:
                    start_date.add(Calendar.DAY_OF_MONTH, -14);
                    return timeframe_list.size() > 3 ? start_date.getTimeInMillis() : -1;
                case 3:
                    start_date.add(Calendar.MONTH, -1);
                    return timeframe_list.size() > 4 ? start_date.getTimeInMillis() : -1;
                case 4:
                    start_date.add(Calendar.MONTH, -3);
                    return timeframe_list.size() > 5 ? start_date.getTimeInMillis() : -1;
                case 5:
                    start_date.add(Calendar.MONTH, -6);
                    return timeframe_list.size() > 6 ? start_date.getTimeInMillis() : -1;
                case 6:
                    start_date.add(Calendar.YEAR, -1);
                    return timeframe_list.size() > 7 ? start_date.getTimeInMillis() : -1;
            }

            // Position 7 reaches this line when all eight labels are present, so "All time" again
            // gives -1.
            return -1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is passed back in non-null; only its text is reset.
            if (view == null) {
                // Inflate a new view
                LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.actionbar_spinner_item, null);
            }

            TextView timeFrame = (TextView)view.findViewById(R.id.text1);
            String timeFrameTitle = this.timeframe_list.get(position);
            timeFrame.setText(timeFrameTitle);

            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            // The open drop-down list uses its own row layout, spinner_item, while the closed
            // spinner in getView uses actionbar_spinner_item.
            if (view == null) {
                // Inflate a new view
                LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.spinner_item, null);
            }

            TextView timeFrame = (TextView)view.findViewById(R.id.text1);
            String timeFrameTitle = this.timeframe_list.get(position);
            timeFrame.setText(timeFrameTitle);

            return view;
        }
    }

    /**
     * Each existing page has its block flag cleared before it reloads, and pages not yet created
     * are skipped. The flag for pages set up later is cleared too, so a rotation does not block
     * them again.
     */
    public void unblockView() {
        willShowPopup = false;
        if (summaryFragment != null) {
            summaryFragment.viewBlocked = false;
            summaryFragment.loadData();
        }
        if (detailedFragment != null) {
            detailedFragment.viewBlocked = false;
            detailedFragment.asyncLoad();
        }
    }
}
