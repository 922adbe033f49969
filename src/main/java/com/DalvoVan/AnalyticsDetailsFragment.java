/*
 * Shows analytics rows from DalvoVanDatabase as an expandable list in which each URL is a group
 * and its keywords, with their last rank change, are children. setStartFrom triggers asyncLoad,
 * whose AsyncTask reads rows on a pool thread and then, in onPostExecute, hands them to
 * UrlListAdapter, expands every URL group and toggles the no-data message. The loading flag keeps
 * loads from overlapping, and a start value changed during a load causes one more load when it
 * ends. The adapter wraps the URL groups between an empty header group and an empty footer group
 * sized from the footnote's height. The fragment is retained, so its fields and adapter outlive
 * configuration changes.
 */
package com.DalvoVan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.DalvoVan.Controls.RankLabel;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.URL;

import java.util.ArrayList;

public class AnalyticsDetailsFragment extends Fragment {
    /**
     * True from asyncLoad until onPostExecute; setStartFrom starts no load while it is set.
     */
    Boolean loading;
    /**
     * While true, setStartFrom only records the new start value without loading.
     */
    Boolean viewBlocked;
    /**
     * Start value passed to db.getAnalyticsDetails by load.
     */
    long startingFrom;

    /*
     activeItemIndex is used to remember which row in the
     list view is selected*/
    int activeItemIndex;
    /**
     * Footnote height in pixels, refreshed by the global layout listener; it sizes the footer
     * placeholder group.
     */
    int foot_note_height;
    DalvoVanDatabase db;
    ArrayList<URL> urls;
    /**
     * False until the first load completes, so the no-data message is not shown before any data
     * has been read.
     */
    Boolean ready;

    ExpandableListView urlList;
    UrlListAdapter urlListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so onCreate runs once per instance: the adapter, urls and flags survive
        // activity recreation while views are rebuilt in onActivityCreated.
        setRetainInstance(true);

        db = new DalvoVanDatabase(getActivity().getApplicationContext());
        urls = new ArrayList<URL>();
        ready = false;
        activeItemIndex = -1;
        startingFrom = 0;
        loading = false;
        // Keeps a value set on the field before onCreate; otherwise false.
        viewBlocked = (viewBlocked == null) ? false : viewBlocked;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_analytics_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.urlList = (ExpandableListView) getView().findViewById(R.id.urlList);

        // A retained fragment keeps its adapter, so a rebuilt list view shows already loaded data
        // without a new load.
        if (urlListAdapter == null)
            urlListAdapter = new UrlListAdapter(getActivity());

        urlList.setAdapter(urlListAdapter);
        toggleNoDataMessage();
        //used to get the footnote's height programmatically
        final ViewTreeObserver vto = getView().getViewTreeObserver();
        // The listener stays registered, so every layout pass re-reads the footnote height;
        // getView() is null once the fragment's view is destroyed.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getView() != null)
                        foot_note_height = getView().findViewById(R.id.analytics_details_footnote).getHeight();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reopens the database when it is missing or closed, since load reads from db.
        if (db == null || !db.isOpen()) {
            db = new DalvoVanDatabase(getActivity().getApplicationContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleNoDataMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes nothing to the bundle; the retained fields carry the state instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void load() {
        // Runs on the background thread of AsyncLoad; urls is replaced, not appended to.
        urls = db.getAnalyticsDetails(startingFrom);
    }

    public void setStartFrom(long startFrom){
        // Reloads only when the start value changes, and not while blocked or while a load runs; a
        // running load loads the new value when it ends. The null checks keep the Boolean fields
        // from unboxing null before onCreate sets them.
        if (startFrom != startingFrom) {
            startingFrom = startFrom;
            if (viewBlocked != null && loading != null && !viewBlocked && !loading)
                asyncLoad();
        }
    }

    /**
     * The new task snapshots startingFrom when created, which onPostExecute compares with the
     * current value to spot a newer start value.
     */
    public void asyncLoad() {
        loading = true;
        new AsyncLoad().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void toggleNoDataMessage() {
        if (getView() != null && getView().findViewById(R.id.no_url_indicator) != null)
        {
            // Example: before the first load ends, ready is false and the labels stay visible even
            // with zero URLs; after a load returning nothing, the indicator replaces the labels
            // and footnote.
            if (urls.size() == 0 && ready) {
                getView().findViewById(R.id.no_url_indicator).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.SELabelLayout).setVisibility(View.GONE);
                getView().findViewById(R.id.analytics_details_footnote).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.no_url_indicator).setVisibility(View.GONE);
                getView().findViewById(R.id.SELabelLayout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.analytics_details_footnote).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the last rank change for the engine with sign and color: 3 gives "+3" in green, 0
     * gives "0" in light gray, -2 gives "-2" in red.
     */
    private void formatRank(RankLabel rankLabel, Keyword keyword, String engine){
        int rank = keyword.getLastRank(engine).rank;
        rankLabel.setText((rank > 0) ? "+" + Integer.toString(rank) : Integer.toString(rank));
        rankLabel.setTextColor(getResources().getColor((rank > 0)? R.color.analytics_green : (rank == 0) ? R.color.light_gray : R.color.analytics_red));
    }

    private class AsyncLoad extends AsyncTask<String, Integer, Long> {
        /**
         * Start value this load was begun for, taken when asyncLoad creates the task.
         */
        long loadStartingFrom = startingFrom;

        @Override
        protected Long doInBackground(String... params) {
            load();
            // The result is unused; onPostExecute reads the urls field that load replaced.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            ready = true;
            loading = false;
            // The adapter now holds the same list object as the fragment's urls.
            urlListAdapter.updateData(urls);
            for (int i = 0; i < urls.size(); i++) {
                // Group 0 is the header placeholder, so URL i is group i + 1; with 3 URLs, groups
                // 1 to 3 are expanded and groups 0 and 4 stay empty.
                urlList.expandGroup(i + 1);
            }
            toggleNoDataMessage();
            // a start value set while this load ran
            if (loadStartingFrom != startingFrom)
                asyncLoad();
        }
    }

    /**
     * Group 0 is a header placeholder, groups 1 to urls.size() map to urls at position - 1, and
     * urls.size() + 1 is the footer placeholder, so 3 URLs give 5 groups.
     */
    private class UrlListAdapter extends BaseExpandableListAdapter {
        public int firstVisibleItem;
        public int visibleItemCount;
        private ArrayList<URL> urls;
        private Context mContext;
        private Drawable underlineGoogle;

        public UrlListAdapter(Context c) {
            mContext = c;
            urls = new ArrayList<URL>();
            firstVisibleItem = -1;
            visibleItemCount = 10;
        }

        public void updateData(ArrayList<URL> urls) {
            this.urls = urls;
            notifyDataSetChanged();
        }

        public int getGroupCount() {
            return urls.size() + 2; //2 extra for the header and footer placeholder rows
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0 || groupPosition == getGroupCount() - 1)
                return 0;
            // Any other position past the last URL also has no children.
            if (groupPosition > urls.size())
                return 0;

            return urls.get(groupPosition - 1).keywords.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition == 0 || groupPosition == getGroupCount() - 1)
                return null;
            if (groupPosition > urls.size())
                return null;
            return urls.get(groupPosition - 1);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children exist only for URL groups, so position - 1 is the URL index.
            return urls.get(groupPosition - 1).keywords.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which shift whenever updateData swaps the list.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            if (groupPosition == 0) {
                // A recycled view is reused only when its exact class fits the group kind,
                // FrameLayout for placeholders and RelativeLayout for URL rows; anything else is
                // rebuilt.
                if (view == null || !view.getClass().equals(FrameLayout.class)) {
                    view = new FrameLayout(mContext);
                }
                // Set on every bind, as a recycled view may be the footer with its height. 40dp in
                // pixels, e.g. 80px at density 2.
                float height = AnalyticsDetailsFragment.this.getResources().getDisplayMetrics().density * 40;
                view.setMinimumHeight(Math.round(height));
            } else if (groupPosition == getGroupCount() - 1) {
                if (view == null || !view.getClass().equals(FrameLayout.class)) {
                    view = new FrameLayout(mContext);
                }

                // Footer height is the footnote height minus 16dp, e.g. a 200px footnote at
                // density 2 gives 200 - 32 = 168px.
                view.setMinimumHeight(foot_note_height - Math.round(AnalyticsDetailsFragment.this.getResources().getDisplayMetrics().density * 16));
            } else {
                if (view == null || !view.getClass().equals(RelativeLayout.class)) {
                    LayoutInflater inflater =
                            (LayoutInflater) mContext.getSystemService
                                    (Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.analytics_details_url_row, null);
                }

                URL url = (URL) this.getGroup(groupPosition);
                ((TextView) view.findViewById(R.id.url_list_url)).setText(url.url.replace("http://", ""));
                // Country "*" maps to the globe icon, any other code to a drawable named flag_
                // plus that code.
                String flag = url.country.equals("*") ? "globe_ic_slim" : "flag_" + url.country;
                int flag_id = getResources().getIdentifier(flag, "drawable", "com.DalvoVan");
                // getIdentifier returns 0 when no drawable has that name, and then the image view
                // keeps whatever it already showed.
                if (flag_id > 0)
                    ((ImageView) view.findViewById(R.id.flag)).setImageResource(flag_id);

                // spacer and url_underline are to create an underline that hooks up the url list
                // with the keyword lists
                if (isExpanded) {
                    view.findViewById(R.id.url_spacer).setVisibility(View.GONE);
                    view.findViewById(R.id.url_underline).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.url_spacer).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.url_underline).setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflater =
                        (LayoutInflater) mContext.getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.analytics_details_keyword_row, null);
            }
            Keyword keyword = (Keyword) getChild(groupPosition, childPosition);
            ((TextView) view.findViewById(R.id.url_list_keyword_row_keyword)).setText(keyword.keyword);

            RankLabel rankLabel = (RankLabel) view.findViewById(R.id.url_list_keyword_row_rank1);
            // Only the rank for engine "G" is shown.
            formatRank(rankLabel, keyword, "G");

            if (childPosition == (getChildrenCount(groupPosition) - 1)) {
                // last row, remove underline & add some space
                Drawable[] drawables = ((TextView) view.findViewById(R.id.url_list_keyword_row_rank1)).getCompoundDrawables();
                // Compound drawables are ordered left, top, right, bottom, so index 3 is the
                // bottom underline; it is saved before removal so later non-last rows, possibly
                // reusing this view, can get it back.
                if (drawables[3] != null)
                    underlineGoogle = drawables[3];
                ((TextView) view.findViewById(R.id.url_list_keyword_row_rank1)).setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], null);
                view.findViewById(R.id.keyword_underline).setVisibility(View.GONE);
                view.findViewById(R.id.url_spacer).setVisibility(View.VISIBLE);
            } else {
                // Until a last row has supplied the underline, rows keep whatever bottom drawable
                // their layout gave them.
                if (underlineGoogle != null) {
                    Drawable[] drawables = ((TextView) view.findViewById(R.id.url_list_keyword_row_rank1)).getCompoundDrawables();
                    ((TextView) view.findViewById(R.id.url_list_keyword_row_rank1)).setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], underlineGoogle);
                }
                view.findViewById(R.id.keyword_underline).setVisibility(View.VISIBLE);
                view.findViewById(R.id.url_spacer).setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Keyword rows cannot be selected.
            return false;
        }
    }
}
