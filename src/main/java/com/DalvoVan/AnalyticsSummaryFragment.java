/*
 * Shows a ranking summary for one tracked URL or for all of them, over a time range that the host
 * sets through setStartFrom. The URL spinner and setStartFrom both lead to loadData, which reads
 * six counts from the database on a background task. Its onPostExecute then fills the text views,
 * redraws three ring drawables and resizes the lost-positions bar. The ready and loading flags are
 * shared by these paths: the spinner and setStartFrom start a load only when none is running, and
 * a finished load whose URL or range has gone stale starts another. viewBlocked stops setStartFrom
 * from loading and stops the loading toast, and it is carried across recreation in the saved state
 * bundle.
 */
package com.DalvoVan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.URL;

import java.util.ArrayList;

public class AnalyticsSummaryFragment extends Fragment {
    DalvoVanDatabase db;
    ArrayList<URL> url_list = new ArrayList<>();
    Spinner url_select;
    /**
     * Holds -2 until the host first calls setStartFrom; the spinner listener reads -2 as no range
     * set yet.
     */
    long startingFrom;
    String searchEngine;
    long urlId;
    Toast mToast;
    /**
     * False from the start of loadData until onPostExecute; the delayed toast runnable reads it to
     * decide whether the load is still running.
     */
    Boolean ready;
    /**
     * True while a load started by loadData is running; setStartFrom and the spinner skip starting
     * a load while it is set.
     */
    Boolean loading;
    RelativeLayout analyticsPositionsWrapper;
    TextView improved;
    TextView maintained;
    TextView lowered;
    View val1Container;
    View val2Container;
    View val3Container;
    TextView gained;
    TextView lost;
    TextView searches;
    /**
     * Wrapper width the lost bar was last sized for. It starts at 0, so the first layout with a
     * real width and loaded data resizes the bar.
     */
    int prevAnalyticsPositionsWrapperWidth;
    View lostBar;
    /**
     * Six counts from getAnalyticsSummary, read by buildView in this order: improved, maintained,
     * lowered, gained, lost, searches. It stays null until the first load finishes.
     */
    int[] analytics;
    /**
     * Boxed and public, so it is null until onCreate or the host sets it; onCreate keeps a value
     * the host set earlier.
     */
    public Boolean viewBlocked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields, including the loaded analytics, survive configuration changes, where onCreate is
        // not called again. It runs on a fresh start and when the system recreates the fragment,
        // e.g. after the process was killed; the bundle then keeps the page blocked if it was.
        setRetainInstance(true);
        //db
        db = new DalvoVanDatabase(getActivity().getApplicationContext());
        //get list of urls
        url_list = db.getUrlList();
        // The "All URLs" entry goes at position 0. UrlListAdapter recognises it by that exact text
        // and draws no icon for it; its id is whatever the URL constructor gives it.
        url_list.add(0, new URL("All URLs"));
        //vars
        startingFrom = -2;
        // Passed to every summary query; nothing in this class changes it.
        searchEngine = "All";
        prevAnalyticsPositionsWrapperWidth = 0;
        //data load vars
        ready = false;
        loading = false;
        //blocked
        if (viewBlocked == null) {
            // A fresh start has no bundle, so the page starts unblocked.
            viewBlocked = (savedInstanceState != null) && savedInstanceState.getBoolean("viewBlocked");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_analytics_summary, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //url select
        url_select = (Spinner) getView().findViewById(R.id.analytics_url_select);
        //url adapter
        UrlListAdapter urlListAdapter = new UrlListAdapter(getActivity(), url_list);
        url_select.setAdapter(urlListAdapter);
        url_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The ids come from UrlListAdapter.getItemId, i.e. each URL's id field, so picking
                // an entry whose id equals the current urlId loads nothing.
                if (urlId != parent.getSelectedItemId()) {
                    urlId = parent.getSelectedItemId();
                    // -2 means no time range has been set yet. Selection events before the first
                    // setStartFrom only record urlId, and that first setStartFrom call does the
                    // load. A load already running loads this URL when it ends.
                    if ((startingFrom != -2) && (!loading)) {
                        loadData();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //containers
        improved = (TextView) getView().findViewById(R.id.analytics_summary_val1);
        maintained = (TextView) getView().findViewById(R.id.analytics_summary_val2);
        lowered = (TextView) getView().findViewById(R.id.analytics_summary_val3);
        val1Container = getView().findViewById(R.id.analytics_summary_val1_container);
        val2Container = getView().findViewById(R.id.analytics_summary_val2_container);
        val3Container = getView().findViewById(R.id.analytics_summary_val3_container);

        gained = (TextView) getView().findViewById(R.id.analytics_summary_pos_val2);
        lost = (TextView) getView().findViewById(R.id.analytics_summary_pos_val1);
        searches = (TextView) getView().findViewById(R.id.analytics_searches);

        lostBar = getView().findViewById(R.id.analytics_summary_pos_bar1);
        analyticsPositionsWrapper = (RelativeLayout) getView().findViewById(R.id.analytics_positions_wrapper);
        // Global layout fires on every layout pass. Comparing widths keeps the bar from being
        // resized on every pass, and since setLayoutParams causes another layout, the check also
        // stops that layout from resizing again and again.
        analyticsPositionsWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //update the positions bar when the wrapper width changes
                if (analytics != null && prevAnalyticsPositionsWrapperWidth != analyticsPositionsWrapper.getWidth()) {
                    prevAnalyticsPositionsWrapperWidth = analyticsPositionsWrapper.getWidth();
                    updateRankingPositionsView();
                }
            }
        });

        //build the view
        buildView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //the block, read back by onCreate
        outState.putBoolean("viewBlocked", viewBlocked);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * A value equal to the current range is ignored. When the page is blocked, a load is running,
     * or the flags are still null because onCreate has not run, only the value is stored. A later
     * load then picks it up: either the running load restarting in onPostExecute, or the next
     * spinner change.
     */
    public void setStartFrom(long startFrom) {
        if (startFrom != this.startingFrom) {
            this.startingFrom = startFrom;
            //load data unless the view is blocked or already loading
            if ((viewBlocked!=null) && (loading != null) && (!viewBlocked) && (!loading)) {
                loadData();
            }
        }
    }

    /**
     * Public, so the host can force a reload; unlike setStartFrom, it does not check loading or
     * viewBlocked itself.
     */
    public void loadData() {
        ready = false;
        // Without an attached activity there is no context for the database or the toast, so
        // nothing is loaded and ready stays false.
        if (getActivity() == null) {
            return;
        }
        // Set before the task starts, so a time range or URL chosen meanwhile waits for this load,
        // which then loads it.
        loading = true;
        //timebased delay before showing toast
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if ((!ready) && (!viewBlocked) && (getActivity() != null)) {
                    //show loading toast while data is not ready yet, unless the page was left
                    mToast = Functions.showToast(getActivity(), "Loading data...");
                }
            }
        }, 200);
        //invoke data loading
        new AsyncLoad().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fixed two-entry list whose item ids are simply positions, unlike UrlListAdapter.
     */
    private class SearchEngineListAdapter extends BaseAdapter {
        private ArrayList<String> searchEngines;
        private Context context;

        public SearchEngineListAdapter(Context context) {
            this.context = context;
            searchEngines = new ArrayList<>();
            searchEngines.add("All");
            searchEngines.add("Google");
        }

        @Override
        public int getCount() {
            return searchEngines.size();
        }

        @Override
        public Object getItem(int position) {
            return searchEngines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.spinner_item, null);
            }

            TextView text = (TextView) view.findViewById(R.id.text1);
            text.setText(searchEngines.get(position));

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.spinner_item, null);
            }

            TextView text = (TextView) view.findViewById(R.id.text1);
            text.setText(searchEngines.get(position));

            return view;
        }
    }

    /**
     * Wraps the same list the fragment holds, including the "All URLs" entry, and returns URL ids
     * as item ids so the selection listener can compare them with urlId.
     */
    private class UrlListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<URL> urls;

        public UrlListAdapter(Context context, ArrayList<URL> urls) {
            this.context = context;
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object getItem(int position) {
            return urls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return urls.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.spinner_item, null);
            }

            TextView text = (TextView) view.findViewById(R.id.text1);
            text.setText(urls.get(position).url);
            //icon
            if (!urls.get(position).url.equals("All URLs")) {
                String flag;
                if (!urls.get(position).country.equals("*")) {
                    flag = "flag_" + urls.get(position).country;
                } else {
                    flag = "globe_ic";
                }
                int iconResource = getContext().getResources().getIdentifier(flag, "drawable", "com.DalvoVan");
                // getIdentifier returns 0 when no drawable has that name, so URLs whose country
                // has no flag resource get no icon.
                if (iconResource > 0) {
                    Drawable icon = ContextCompat.getDrawable(getContext(), iconResource);
                    icon.setBounds(0, 100, 0, 0);
                    text.setCompoundDrawablePadding(10);
                    text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.spinner_item, null);
            }

            TextView text = (TextView) view.findViewById(R.id.text1);
            text.setText(urls.get(position).url);
            //icon
            if (!urls.get(position).url.equals("All URLs")) {
                String flag;
                if (!urls.get(position).country.equals("*")) {
                    flag = "flag_" + urls.get(position).country;
                } else {
                    flag = "globe_ic";
                }
                int iconResource = getContext().getResources().getIdentifier(flag, "drawable", "com.DalvoVan");
                if (iconResource > 0) {
                    Drawable icon = ContextCompat.getDrawable(getContext(), iconResource);
                    icon.setBounds(0, 100, 0, 0);
                    text.setCompoundDrawablePadding(10);
                    text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            return view;
        }
    }

    /**
     * Captures urlId and startingFrom when constructed on the main thread. The query and the
     * staleness check in onPostExecute both use these copies, even if the fields change while the
     * task runs.
     */
    private class AsyncLoad extends AsyncTask<String, Long, Integer> {
        long loadUrlId = urlId;
        long loadStartingFrom = startingFrom;

        @Override
        protected Integer doInBackground(String... params) {
            if (db == null) {
                db = new DalvoVanDatabase(getActivity().getApplicationContext());
            }
            // Stored in the shared field rather than returned; the later buildView call and the
            // layout listener read it from there.
            analytics = db.getAnalyticsSummary(loadUrlId, loadStartingFrom, searchEngine);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            ready = true;
            loading = false;
            buildView();
            if (mToast!=null) {
                mToast.cancel();
            }
            //a time range or URL chosen while this load ran
            if ((loadUrlId != urlId) || (loadStartingFrom != startingFrom)) {
                loadData();
            }
        }
    }

    /**
     * Called from onActivityCreated, where analytics is null before the first load or retained
     * after a configuration change, and from onPostExecute after each load.
     */
    private void buildView() {
        Drawable value1Pie;
        Drawable value2Pie;
        Drawable value3Pie;
        if ((improved != null) && (analytics != null)) {
            //fill in the text values
            improved.setText(Integer.toString(analytics[0]));
            maintained.setText(Integer.toString(analytics[1]));
            lowered.setText(Integer.toString(analytics[2]));
            gained.setText(Integer.toString(analytics[3]));
            lost.setText(Integer.toString(analytics[4]));
            searches.setText(Integer.toString(analytics[5]));
            //draw the image
            //green for improved, yellow for maintained, red for lowered
            value1Pie = drawSummaryPie(val1Container, R.color.analytics_green, analytics[0], (analytics[0] + analytics[1] + analytics[2]));
            value2Pie = drawSummaryPie(val2Container, R.color.analytics_yellow, analytics[1], (analytics[0] + analytics[1] + analytics[2]));
            value3Pie = drawSummaryPie(val3Container, R.color.analytics_red, analytics[2], (analytics[0] + analytics[1] + analytics[2]));
            //lost container
            updateRankingPositionsView();
        } else {
            //draw empty pies
            value1Pie = drawSummaryPie(val1Container, R.color.analytics_green, 0, 1);
            value2Pie = drawSummaryPie(val2Container, R.color.analytics_yellow, 0, 1);
            value3Pie = drawSummaryPie(val3Container, R.color.analytics_red, 0, 1);
        }
        //put them into place
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val1Container.setBackground(value1Pie);
            val2Container.setBackground(value2Pie);
            val3Container.setBackground(value3Pie);
        } else {
            val1Container.setBackgroundDrawable(value1Pie);
            val2Container.setBackgroundDrawable(value2Pie);
            val3Container.setBackgroundDrawable(value3Pie);
        }
    }

    /**
     * Sizes the lost bar to the lost share of gained + lost positions. Example: gained 3 and lost
     * 1 give 0.25, so on a 400 px wrapper the bar is 100 px wide. With no gains or losses the bar
     * splits evenly, and before layout the wrapper width is 0, which the layout listener corrects
     * once the real width is known.
     */
    private void updateRankingPositionsView() {
        float percentLost = 0.5f;
        if ((analytics[3]+analytics[4]) != 0) {
            percentLost = (float)analytics[4] / (float)(analytics[4]+analytics[3]);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lostBar.getLayoutParams();
        params.width = Math.round(analyticsPositionsWrapper.getWidth()*percentLost);
        lostBar.setLayoutParams(params);
    }

    /**
     * Returns a ring that reads the view's size at draw time instead of the drawable's bounds. It
     * draws a coloured wedge clockwise from the top, a grey wedge for the rest, then a centre disc
     * that leaves a 9 dp band.
     */
    private Drawable drawSummaryPie(final View view, final int color, final int value, final int total_value) {
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                //width of ring
                float ringSize = 9*getResources().getDisplayMetrics().density;
                //main pie arc
                RectF bigOval = new RectF();
                bigOval.set(0, 0, view.getWidth(), view.getHeight());
                //middle hole arc
                RectF hole = new RectF();
                hole.set(ringSize, ringSize, view.getWidth()-ringSize, view.getHeight()-ringSize);
                //main pie arc
                Paint mainPaint = new Paint();
                mainPaint.setColor(getResources().getColor(color));
                mainPaint.setStyle(Paint.Style.FILL);
                mainPaint.setAntiAlias(true);
                mainPaint.setStrokeJoin(Paint.Join.MITER);
                //middle left over pie arc
                Paint backPaint = new Paint();
                backPaint.setColor(Color.parseColor("#cfd9db"));
                backPaint.setStyle(Paint.Style.FILL);
                backPaint.setAntiAlias(true);
                //middle hole
                Paint holePaint = new Paint();
                holePaint.setColor(Color.parseColor("#ecf0f1"));
                holePaint.setStyle(Paint.Style.FILL);
                holePaint.setAntiAlias(true);

                // Example: a value of 1 out of 3 gives 120°.
                int pieValueDegrees = Math.round((360f * value) / total_value);

                //draw main progress arcs
                canvas.drawArc(bigOval, -90, pieValueDegrees, true, mainPaint);
                //middle left over pie arc
                canvas.drawArc(bigOval, (-90 + pieValueDegrees + (ringSize/4)), 360-pieValueDegrees - (ringSize/2), true, backPaint);
                //middle circle used to create hole (hole is doughnut-like)
                canvas.drawArc(hole, 0, 360, true, holePaint);

            }

            // Alpha and colour filters are ignored; every colour comes from the paints built in
            // draw.
            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
            }

            @Override
            public int getOpacity() {
                // Translucent because the corners outside the ring are never painted.
                return PixelFormat.TRANSLUCENT;
            }
        };
    }


}
