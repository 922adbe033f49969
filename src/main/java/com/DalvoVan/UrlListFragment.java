/*
 * Shows the tracked URLs as groups of an expandable list, with each URL's keywords as children and
 * each keyword's latest Google rank, and keeps that list in step with a separate update service.
 * onStart runs AsyncLoad, which reads the URLs from the database on a pool thread; afterLoad then
 * binds them to UrlListAdapterE, marks the fragment ready and tells the service the app has
 * resumed. The service reports progress through broadcasts that serviceReceiver handles from
 * onResume to onPause. Messages sent with saveToQue stay in broadcastQue until the service
 * confirms their msgID, and all of them are sent again when the service asks. latestUpdate holds
 * the start of the current update round and is shared by several steps: stats counting, graying
 * stale ranks and clearing newer rankings before a refresh.
 */
package com.DalvoVan;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.DalvoVan.Controls.RankLabel;
import com.DalvoVan.Helpers.BroadcastMessage;
import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Rank;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.SECourtesy;
import com.DalvoVan.Models.URL;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group position 0 is an empty header spacer, groups 1 to urls.size() are the URLs, and, while the
 * progress notice is shown, one more trailing group is an empty spacer sized to it. Every index
 * conversion below is a shift by one for the header.
 */
public class UrlListFragment extends Fragment {
    /**
     * The host activity has to implement all six of these interfaces; onAttach casts the context
     * to each one and fails if any cast fails.
     */
    public interface OnAddUrlClickedListener {
        void addUrlClicked();
    }

    public interface OnUrlClickedListener {
        void onUrlClicked(int urlId);
    }

    public interface OnKeywordClickedListener {
        void onKeywordClicked(int keywordId);
    }

    public interface OnSettingsClickedListener {
        void onSettingsClicked();
    }

    public interface OnMenuUpgradePROClickedListener {
        void onMenuUpgradePROClicked();
    }

    public interface OnShowUnLockPopupListener {
        void onShowUnlockPopup();
    }

    private static final String PREFERENCES = "DalvoVan_Preferences";
    /**
     * Intent action that serviceReceiver is registered for, so messages from the service arrive
     * with it.
     */
    private static final String TO_ACTIVITY = "SRPMJ_MSG_TO_ACTIVITY";
    /**
     * Intent action put on every message this fragment sends to the service.
     */
    private static final String TO_SERVICE = "SRPMJ_MSG_TO_SERVICE";

    /**
     * The URL model list. After afterLoad the adapter holds this same instance, so the adds and
     * removes in refreshUrl and removeUrl reach it. load() swaps in a new list, and the adapter
     * only sees that list once updateData runs.
     */
    ArrayList<URL> urls = new ArrayList<>();
    DalvoVanDatabase db;
    SharedPreferences sharedPrefs;
    UrlListAdapterE urlListAdapter;
    ExpandableListView urlList;
    private BroadcastReceiver serviceReceiver;
    /**
     * Preference value; when false the progress notice stays hidden even while an update is
     * running.
     */
    Boolean showUpdatingStatus = true;
    /**
     * Filled by loadStats. An update counts as running while keywordsUpdatedCount is below
     * keywordsCount; the long-click guard, the refresh dialog, reload_settings and the progress
     * notice all test this.
     */
    int keywordsUpdatedCount;
    int keywordsCount;
    /**
     * Start of the current update round. It is read from the "latest_update" preference, moved
     * forward by updateStarted broadcasts and reset by a full refresh. Rankings dated before it
     * are shown grayed.
     */
    Calendar latestUpdate;
    /**
     * Only waitGoogle is used here: a wait in milliseconds read from the "courtesy_google"
     * preference.
     */
    SECourtesy courtesy = new SECourtesy();
    TextView progressStatus;
    LinearLayout progressStatusInfo;
    /**
     * Height in pixels of the progress text, recorded by updateStatsNotice and used to size the
     * trailing spacer group.
     */
    int statusHeight;
    int activeItemIndex;

    /**
     * Boolean flag indicating if multi-keyword selection mode is active.
     */
    Boolean selectModeOn = false;

    /**
     * Boolean flag indicating if some keywords are selected.
     */
    Boolean haveSelected = false;

    /**
     * Boolean flag indicating if the screen is configured to stay on.
     */
    Boolean screenAlwaysOn = false;

    /**
     * Boolean flag set to true if user preference is to have the screen stay on during update process.
     */
    Boolean keep_screen_on = false;

    /**
     * Boolean flag set to true if the WIFI only option is selected in the user preferences.
     */
    Boolean wifi_only = false;

    /**
     * Boolean flag that indicates if the UI has been initialized.
     */
    Boolean ready = false;

    /**
     * Boolean flag that indicates that the app has shown the connection required message.
     */
    Boolean shownConnectionRequired = false;

    /**
     * Boolean flag that indicates that a batch of update broadcasts is being received.
     */
    Boolean receivingBatchBroadcasts = false;

    /**
     * Boolean flag that indicates if the PRO features are unlocked.
     */
    Boolean pro_features = false;

    /**
     * Boolean flag indicating if we are in the tablet layout.
     */
    public Boolean isTabletLayout = false;

    /**
     * Boolean flag indicating we are resuming silently.
     */
    public Boolean silentResume = false;

    /**
     * Boolean flag indicating if the PRO features are enabled.
     */
    public Boolean mProFeaturesEnabled = false;

    /**
     * Set in onAttach from the host activity.
     */
    OnAddUrlClickedListener addUrlClickListener;
    OnUrlClickedListener urlClickListener;
    OnKeywordClickedListener keywordClickListener;
    OnSettingsClickedListener settingsClickedListener;
    OnMenuUpgradePROClickedListener upgradePROClickedListener;
    OnShowUnLockPopupListener showUnlockPopupListener;

    /**
     * Epoch milliseconds from preferences, 0 when never stored; triggerUpgradePopup compares
     * against it.
     */
    Long unlock_popup_last_shown;

    /**
     * Messages sent with saveToQue, kept until a matching confirmation arrives. broadcastQueIndex
     * is the last msgID handed out: it starts at 0, so the first queued message gets 1.
     */
    private ArrayList<BroadcastMessage> broadcastQue;
    private int broadcastQueIndex;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why setProFeaturesEnabled checks it.
     */
    public MenuItem abProBtn;

    /**
     * The "Loading data..." toast, cancelled once afterLoad finishes.
     */
    Toast mToast;

    /**
     * Each cast is wrapped so a missing interface fails early here, with a message naming that
     * interface, rather than on the first click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            addUrlClickListener = (OnAddUrlClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAddUrlClickListener");
        }
        try {
            urlClickListener = (OnUrlClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnUrlClickListener");
        }
        try {
            keywordClickListener = (OnKeywordClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnKeywordClickListener");
        }
        try {
            settingsClickedListener = (OnSettingsClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSettingsClickListener");
        }
        try {
            upgradePROClickedListener = (OnMenuUpgradePROClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnMenuUpgradePROClicListener");
        }
        try {
            showUnlockPopupListener = (OnShowUnLockPopupListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnShowUnlockPopupListener");
        }
    }

    /**
     * setRetainInstance keeps this instance, with its URL list, adapter and broadcast queue,
     * across configuration changes. That is why onActivityCreated reuses an existing adapter and
     * onStart skips the reload once ready is true. msgHandler is created here, before any
     * onUIThread call can post to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        db = new DalvoVanDatabase(getActivity().getApplicationContext());
        // The no-argument Handler constructor binds to the current thread's Looper; onCreate runs
        // on the main thread, so handleMessage runs there as well.
        msgHandler = new MsgHandler(this);
        sharedPrefs = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        urls = new ArrayList<>();
        ready = false;
        selectModeOn = false;
        haveSelected = false;
        screenAlwaysOn = false;
        shownConnectionRequired = false;
        activeItemIndex = -1;
        broadcastQue = new ArrayList<BroadcastMessage>();
        broadcastQueIndex = 0;
        silentResume = false;
        keep_screen_on = false;
    }

    /**
     * The list, progress text and header labels are looked up through the activity's view tree in
     * onActivityCreated, not through this inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.url_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        urlList = (ExpandableListView) getActivity().findViewById(R.id.urlList);
        // A retained instance keeps its adapter and visible range, so the list returns to the
        // previous first visible position instead of starting at the top.
        if (urlListAdapter == null) {
            urlListAdapter = new UrlListAdapterE(getContext());
        }
        urlList.setAdapter(urlListAdapter);
        if (urlListAdapter.firstVisibleItem > 0) {
            urlList.setSelectionFromTop(urlListAdapter.firstVisibleItem, 0);
        }
        urlList.setOnScrollListener(new UrlListOnScrollListener());
        // A long press on a URL row selects or clears all of that URL's keywords at once and turns
        // select mode on.
        urlList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int position = ExpandableListView.getPackedPositionGroup(id);
                    // The header spacer and, while an update runs, the trailing status spacer
                    // (position urls.size() + 1; e.g. 5 with four URLs) are not URL groups.
                    if (position == 0) return false;
                    if (keywordsUpdatedCount < keywordsCount && position == urls.size() + 1) return false;
                    URL listItem = (URL) urlListAdapter.getGroup(position);
                    // The first keyword stands for the whole group: if it is already selected and
                    // select mode is on, every keyword is cleared; otherwise every keyword is
                    // selected. This reads keywords.get(0), so the URL must have at least one
                    // keyword.
                    boolean selected = listItem.keywords.get(0).selected;
                    for (Keyword keyword : listItem.keywords) {
                        keyword.selected = selected && selectModeOn ? false : true;
                    }
                    // Clearing a group never resets haveSelected; updateSelectedKeywords handles
                    // the case where nothing ends up selected.
                    haveSelected = haveSelected || !selected;
                    selectModeOn = true;
                    // The group is expanded so the newly checked keywords are visible.
                    if (!listItem.is_expanded) {
                        urlList.expandGroup(position);
                    }
                    urlListAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });

        // Returning true for position 0 consumes the click, so the header spacer never expands.
        // URL groups get the default toggle, which reaches onGroupExpanded and onGroupCollapsed
        // and so persists their state.
        urlList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                return groupPosition == 0;
            }
        });

        progressStatus = (TextView) getActivity().findViewById(R.id.progress_status);
        progressStatusInfo = (LinearLayout) getActivity().findViewById(R.id.progress_status_info);
        progressStatusInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBatteryOptimizationInfo();
            }
        });
    }

    /**
     * A retained instance that has already loaded keeps its data, so the load runs only while
     * ready is false.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!ready) {
            mToast = Functions.showToast(getActivity(), "Loading data...");
            new AsyncLoad(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The receiver registered in onResume is removed here, so service broadcasts sent while the
     * fragment is paused are not handled. The pause notice is not queued for resending.
     */
    @Override
    public void onPause() {
        super.onPause();
        broadcastToService("{action: 'appPause'}", false);
        if (serviceReceiver != null) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(serviceReceiver);
            }
        }
    }

    /**
     * Sends the same pause notice without unregistering the receiver.
     */
    public void Pause() {
        broadcastToService("{action: 'appPause'}", false);
    }

    /**
     * load_settings has to run before AsyncLoadStats starts, because loadStats counts keywords
     * updated since latestUpdate, which load_settings sets.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Rankings");
        load_settings();
        new AsyncLoadStats(UrlListFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The flag is tracked afresh; the next updateStarted broadcast or reload_settings call
        // adds it again when needed.
        screenAlwaysOn = false;
        if (ready) {
            toggleNoDataMessage();
        }

        // On phones no keyword row keeps its highlight when the list comes back into view.
        if (!isTabletLayout && urlListAdapter != null) {
            urlListAdapter.selectedItemId = -1;
        }

        // serviceReceiver is assigned in the instance initializer, so it is already set by the
        // first onResume.
        if (serviceReceiver != null) {
            if (getActivity() != null) {
                IntentFilter intentFilter = new IntentFilter(TO_ACTIVITY);
                ContextCompat.registerReceiver(getActivity(), serviceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }

        // Before the first load finishes, afterLoad sends appResume instead. A silentResume skips
        // one notice, and the else branch also resets the flag when the data is not ready yet.
        if (!silentResume && ready) {
            broadcastToService("{action: 'appResume'}", true);
        } else {
            silentResume = false;
        }
        // The service answers this with a pullUnReceivedBroadcasts broadcast, and the receiver
        // then sends every message still in broadcastQue again.
        broadcastToService("{action: 'pullUnReceivedBroadcasts'}", true);
    }

    /**
     * Not queued, since no later confirmation or resend could be handled.
     */
    @Override
    public void onDestroy() {
        broadcastToService("{action:'appClosed'}", false);
        super.onDestroy();
    }

    /**
     * The upgrade item is hidden once PRO features are on; setProFeaturesEnabled keeps it in step
     * afterwards.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);

        abProBtn = menu.findItem(R.id.menu_upgrade);
        if (mProFeaturesEnabled) {
            abProBtn.setVisible(false);
        } else {
            abProBtn.setVisible(true);
        }
    }

    /**
     * Refresh updates either the selected keywords or all of them. Select mode only flips the flag
     * and redraws, which shows or hides the row checkboxes. Unhandled ids return false so the
     * activity can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_add:
                addUrlClickListener.addUrlClicked();
                return true;
            case R.id.menu_refresh:
                this.updateSelectedKeywords();
                return true;
            case R.id.menu_select_mode:
                selectModeOn = !selectModeOn;
                urlListAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_settings:
                settingsClickedListener.onSettingsClicked();
                return true;
            case R.id.menu_upgrade:
                upgradePROClickedListener.onMenuUpgradePROClicked();
                return true;
            case R.id.menu_export:
                startActivity(new Intent(getActivity(), ExportActivity.class));
                return true;
        }
        return false;
    }

    /**
     * Turns a flat JSON object into a Bundle of string values and posts it to msgHandler, so the
     * action runs later on the handler's thread rather than inside the caller. Malformed JSON only
     * prints a stack trace and still posts an empty Bundle, which handleMessage ignores because it
     * has no action.
     */
    private void onUIThread(String json) {
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonobject = new JSONObject(json);
            Iterator iterator = jsonobject.keys();
            while (iterator.hasNext()) {
                Object elementName = iterator.next();
                bundle.putString(elementName.toString(), jsonobject.getString(elementName.toString()));
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        Message msg = new Message();
        msg.setData(bundle);
        msgHandler.sendMessage(msg);
    }

    MsgHandler msgHandler;

    /**
     * Dispatches on the "action" string. The checks are independent ifs, and unknown actions are
     * ignored.
     */
    private static class MsgHandler extends Handler {
        private UrlListFragment fragment;

        private MsgHandler(UrlListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment == null) return;
            Bundle bundle = msg.getData();
            if (bundle == null) return;
            String action = bundle.getString("action");
            if (action == null) return;
            if (action.equals("toggleScreenAlwaysOn")) {
                fragment.toggleScreenAlwaysOn();
            }
            if (action.equals("showConnectionRequiredMessage")) {
                fragment.showConnectionRequired();
            }

            if (action.equals("toggleKeywordSelected")) {
                // Values travel as strings through onUIThread, so the id is parsed back here; a
                // non-numeric id would throw NumberFormatException.
                fragment.toggleKeywordSelected(Integer.parseInt(bundle.getString("id")));
            }

            if (action.equals("updateAll")) {
                fragment.updateAll();
            }

            bundle.clear();
        }
    }

    /**
     * Flips FLAG_KEEP_SCREEN_ON and records the new state in screenAlwaysOn. Callers check
     * screenAlwaysOn first so the toggle moves in the direction they need.
     */
    private void toggleScreenAlwaysOn() {
        if (getActivity() == null || getActivity().getWindow() == null) return;
        if (screenAlwaysOn) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenAlwaysOn = false;
            Log.d(DalvoVanActivity.class.toString(), "Clear flag FLAG_KEEP_SCREEN_ON");
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenAlwaysOn = true;
            Log.d(DalvoVanActivity.class.toString(), "Add flag FLAG_KEEP_SCREEN_ON");
        }
    }

    /**
     * Holds the fragment weakly so a pending load does not keep a discarded fragment alive. The
     * database read runs on a pool thread and afterLoad runs on the main thread.
     */
    private static class AsyncLoad extends AsyncTask<String, Integer, Long> {
        private WeakReference<UrlListFragment> fragmentWeakReference;

        AsyncLoad(UrlListFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected Long doInBackground(String... strings) {
            UrlListFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return null;
            fragment.load();
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            UrlListFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return;
            fragment.afterLoad();
        }
    }

    /**
     * Replaces the field with a fresh list; the adapter keeps its earlier list until afterLoad
     * calls updateData.
     */
    private void load() {
        urls = db.getUrls();
    }

    private void afterLoad() {
        // On the main thread, since load_settings shows or hides the PRO menu item.
        load_settings();
        // Needs latestUpdate and the settings just loaded above before it runs.
        computeRankingIsGreater();
        // Set before binding, so serviceReceiver begins processing service broadcasts from this
        // point on.
        ready = true;
        urlListAdapter.updateData(urls);
        for (int i = 0; i < urls.size(); i++) {
            if (urls.get(i).is_expanded) {
                // Group i + 1 because group 0 is the header; this restores the expanded state
                // stored in the database.
                urlList.expandGroup(i + 1);
            }
        }
        toggleNoDataMessage();
        if (mToast != null) {
            mToast.cancel();
        }
        triggerUpgradePopup();

        // Queued, so the notice is sent again if the service misses it.
        broadcastToService("{action: 'appResume'}", true);
        new AsyncCleanUnusedRankings(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Function used to load the setting from user preferences (wifi_only and keep_screen_on).
     */
    public void load_settings() {
        // getString needs an attached context, so nothing is read while detached.
        if (getActivity() == null) return;
        pro_features = sharedPrefs.getBoolean(getString(R.string.pref_pro), false);
        setProFeaturesEnabled(pro_features);
        wifi_only = sharedPrefs.getBoolean(getString(R.string.pref_wifi_only), false);
        // Without PRO features the screen is always kept on during updates; the preference applies
        // only when PRO is unlocked.
        if (pro_features) {
            keep_screen_on = sharedPrefs.getBoolean(getString(R.string.pref_screen_on), false);
        } else {
            keep_screen_on = true;
        }
        unlock_popup_last_shown = sharedPrefs.getLong("unlock_popup_last_shown", 0);

        showUpdatingStatus = sharedPrefs.getBoolean(getString(R.string.pref_show_status), true);
        latestUpdate = Functions.today();
        latestUpdate.add(Calendar.DAY_OF_MONTH, -1);
        // latestUpdate ends as the stored "latest_update" millis. With no stored value it becomes
        // the epoch, so no ranking is dated before it and none is grayed.
        long epochLatestUpdate = sharedPrefs.getLong("latest_update", 0);
        latestUpdate.setTimeInMillis(epochLatestUpdate);
    }

    /**
     * Function used to reload the setting from user preferences (wifi_only and keep_screen_on).
     * If the 'keep_screen_on' parameter has changed, this function triggers the screen state if
     * required.
     */
    public void reload_settings() {
        load_settings();
        // Turns the flag on when the preference asks for it and an update is still running, and
        // turns it off when the preference is off but the flag is still set.
        if ((keep_screen_on && !screenAlwaysOn && keywordsUpdatedCount < keywordsCount) || (!keep_screen_on && screenAlwaysOn)) {
            toggleScreenAlwaysOn();
        }
        broadcastToService("{action: 'reloadSettings'}", false);
        // Before the data is loaded urls may still be empty, and afterLoad computes this anyway.
        if (ready) computeRankingIsGreater();
    }

    /**
     * Refreshes each keyword's cached comparison of its latest ranking; formatRank reads the
     * result through isGoogleGreater.
     */
    private void computeRankingIsGreater() {
        for (URL url : urls) {
            for (Keyword keyword : url.keywords) {
                keyword.computeLatestRankingIsGreater();
            }
        }
    }

    /**
     * Triggers an update for either the selected keywords (selection action) or all keywords (menu
     * - refresh action).
     */
    private void updateSelectedKeywords() {
        // Selected path: each selected keyword is cleared, its in-memory rankings after
        // latestUpdate are dropped, and its id is added to a comma list such as "12,15,31". The
        // database clearing and a triggerSoftUpdate then run in AsyncRefreshKeywords.
        if (haveSelected) {
            StringBuilder keywordIds = new StringBuilder("");
            for (URL url : urls) {
                for (Keyword keyword : url.keywords) {
                    if (keyword.selected) {
                        keyword.selected = false;
                        keyword.removeRankingsFoundAfter(latestUpdate);
                        keywordIds.append(keywordIds.length() == 0 ? "" : ",").append(keyword.id);
                    }
                }
            }
            // Keywords checked and then all unchecked leave nothing selected, so this is a full
            // refresh, with its question and its saved start.
            if (keywordIds.length() == 0) {
                haveSelected = false;
                updateSelectedKeywords();
                return;
            }
            new AsyncRefreshKeywords(this, keywordIds.toString(), latestUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Full path: while an update is still running the user is asked first. Yes sets
            // keywordsUpdatedCount to keywordsCount so that the recursive call gets past this
            // check.
            if (keywordsUpdatedCount < keywordsCount) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.already_running)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                keywordsUpdatedCount = keywordsCount;
                                updateSelectedKeywords();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                            }
                        }).show();
                // The dialog does not block; the Yes handler calls back into this method, and that
                // call runs the steps after the if/else.
                return;
            }
            // A full refresh starts a new round: rankings after the new latestUpdate are dropped
            // in memory, the start is saved to preferences, and AsyncRefreshKeywords with an empty
            // id list clears the database and sends triggerUpdate.
            latestUpdate = Functions.today();
            for (URL url : urls) {
                for (Keyword keyword : url.keywords) {
                    keyword.removeRankingsFoundAfter(latestUpdate);
                }
            }
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong("latest_update", latestUpdate.getTimeInMillis());
            editor.apply();

            broadcastToService("{action: 'reloadSettings'}", false);
            new AsyncRefreshKeywords(this, "", latestUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The screen stays on while the update runs, when the preference (or the non-PRO default)
        // asks for it.
        if (keep_screen_on && !screenAlwaysOn) {
            toggleScreenAlwaysOn();
        }
        // Any refresh ends select mode and drops the pending-selection flag.
        haveSelected = false;
        selectModeOn = false;
        computeRankingIsGreater();
        urlListAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads the url identified by its id from the database, adding it to the list if it is new,
     * and expands it if required.
     */
    public void refreshUrl(int url_id) {
        // When the id is found the loop breaks with i on its index; when it is absent i ends at
        // urls.size(). Either way urls.get(i) is the reloaded url, because add appends at that
        // same index. E.g. with 3 URLs and a new id, i is 3, the url is added at index 3, and
        // group 4 is expanded.
        int i;
        for (i = 0; i < urls.size(); i++) {
            if (urls.get(i).id == url_id) {
                urls.set(i, db.getURL(url_id, DalvoVanDatabase.LOAD_RANKINGS_BRIEF));
                break;
            }
        }
        if (i == urls.size()) {
            urls.add(db.getURL(url_id, DalvoVanDatabase.LOAD_RANKINGS_BRIEF));
        }
        if (urls.get(i).is_expanded) {
            urlList.expandGroup(i + 1);
        }
        computeRankingIsGreater();
        urlListAdapter.notifyDataSetChanged();
        toggleNoDataMessage();
        // Queued, so the service picks up any new keywords even if this broadcast is missed.
        broadcastToService("{action: 'triggerSoftUpdate'}", true);
    }

    /**
     * Function used to remove a url from the list.
     */
    public void removeUrl(int url_id) {
        // Only the first matching url is removed; an unknown id leaves the list unchanged but
        // still redraws.
        for (int i = 0; i < urls.size(); i++) {
            if (urls.get(i).id == url_id) {
                urls.remove(i);
                break;
            }
        }
        urlListAdapter.notifyDataSetChanged();
        toggleNoDataMessage();
    }

    /**
     * Toggle the 'selected' true/false flag on the keyword identified by its id.
     *
     * @param keywordId id identifying the keyword.
     */
    public void toggleKeywordSelected(int keywordId) {
        // Stops at the first keyword with this id across all URLs.
        for (URL url : urls) {
            for (Keyword keyword : url.keywords) {
                if (keyword.id == keywordId) {
                    keyword.selected = !keyword.selected;
                    return;
                }
            }
        }
    }

    /**
     * Stores the 'is_expanded' state of the url in the database.
     */
    void toggleExpandableURL(int url_id, boolean is_expanded) {
        // AsyncTask parameters here are Integers, so the boolean travels as 1 or 0.
        new AsyncToggleExpandableURL(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url_id, (is_expanded ? 1 : 0));
    }

    private static class AsyncToggleExpandableURL extends AsyncTask<Integer, Integer, Long> {
        private WeakReference<UrlListFragment> fragmentWeakReference;

        AsyncToggleExpandableURL(UrlListFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected Long doInBackground(Integer... integers) {
            UrlListFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return null;
            // The write is skipped when the database is not open.
            if (fragment.db.isOpen()) {
                int urlId = integers[0];
                boolean isExpanded = integers[1] == 1;
                fragment.db.toggleExpandableURL(urlId, isExpanded);
            }
            return null;
        }
    }

    /**
     * Applies one keyword update from the service, given as a Bundle of string extras.
     * updatingGoogle sets the throbber state, and newGoogleRank appends a "G" ranking stamped with
     * the current time unless it is Rank.TRY_LATER. Either way the keyword stops showing as
     * updating.
     */
    public void serviceUpdatedKeyword(Bundle b) {
        if (b.containsKey("id")) {
            boolean found = false;
            int id = Integer.parseInt(b.getString("id"));
            for (URL url : urls) {
                for (Keyword keyword : url.keywords) {
                    if (keyword.id == id) {
                        found = true;
                        if (b.containsKey("updatingGoogle")) {
                            keyword.updatingGoogle = Boolean.parseBoolean(b.getString("updatingGoogle"));
                        }
                        if (b.containsKey("newGoogleRank")) {
                            int new_se_rank = Integer.parseInt(b.getString("newGoogleRank"));
                            if (new_se_rank != Rank.TRY_LATER) {
                                keyword.rankings.add(new Ranking("G", new_se_rank, Calendar.getInstance().getTimeInMillis()));
                            }
                            keyword.updatingGoogle = false;
                        }
                        keyword.computeLatestRankingIsGreater();
                        // During a batch the redraw is skipped; batch_end then runs updateAll once
                        // for the whole batch.
                        if (!receivingBatchBroadcasts) {
                            updateKeyword(keyword);
                        }
                        break;
                    }
                }
                // The break only leaves the keyword loop, so found also ends the URL loop after
                // the first match.
                if (found) return;
            }
        }
    }

    public void setProFeaturesEnabled(Boolean enabled) {
        mProFeaturesEnabled = enabled;
        if (abProBtn != null) {
            if (mProFeaturesEnabled) {
                abProBtn.setVisible(false);
            } else {
                abProBtn.setVisible(true);
            }
        }
    }

    /**
     * An inner class, so it reads the fragment's selectModeOn, isTabletLayout, statusHeight and
     * listeners directly. Its own urls field is the list it renders, set through updateData.
     */
    private class UrlListAdapterE extends BaseExpandableListAdapter {
        Context context;
        ArrayList<URL> urls;
        Drawable underlineGoogle;
        /**
         * Flat list positions reported by UrlListOnScrollListener; notifyKeywordUpdated uses them
         * to skip redraws for rows off screen.
         */
        int firstVisibleItem;
        int lastVisibleItem;
        /**
         * When true, one trailing spacer group is added below the last URL.
         */
        boolean updatingStatusShown = false;
        /**
         * Keyword id drawn highlighted in the tablet layout; onResume sets it to -1 on phones so
         * no row matches.
         */
        int selectedItemId;

        UrlListAdapterE(Context context) {
            this.context = context;
            this.urls = new ArrayList<>();
        }

        void updateData(ArrayList<URL> urls) {
            this.urls = urls;
            notifyDataSetChanged();
        }

        /**
         * Counts flat list positions, the keywords of collapsed urls taking none. The header takes
         * position 0, so the first url is at 1 and its first keyword is at 2. The list is refreshed
         * only when the keyword falls inside the last reported visible range, which saves a redraw
         * per service update.
         */
        void notifyKeywordUpdated(int keywordId) {
            int index = 0;
            for (URL url : this.urls) {
                index++;
                if (!url.is_expanded) continue;
                for (Keyword keyword : url.keywords) {
                    index++;
                    if (keyword.id == keywordId && index >= firstVisibleItem && index <= lastVisibleItem) {
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }

        void notifyStatusUpdated(boolean shown) {
            updatingStatusShown = shown;
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            // E.g. 3 URLs give 4 groups, or 5 while the status spacer is shown.
            return urls.size() + (updatingStatusShown ? 2 : 1);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) return 0;
            if (groupPosition > urls.size()) return 0;
            return urls.get(groupPosition - 1).keywords.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition == 0) return null;
            if (groupPosition > urls.size()) return null;
            return urls.get(groupPosition - 1);
        }

        /**
         * Only URL groups have children, so groupPosition is always 1 or more here.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return urls.get(groupPosition - 1).keywords.get(childPosition);
        }

        /**
         * Ids are plain positions; hasStableIds returns false, so the list does not keep rows tied
         * to them across data changes.
         */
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
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
            // Three group kinds share one view type, so a recycled view is checked by class: a URL
            // row is never bound as a spacer, and a spacer never as a URL row.
            if (groupPosition == 0) {
                if (convertView == null || !convertView.getClass().equals(FrameLayout.class)) {
                    convertView = new FrameLayout(context);
                    convertView.setMinimumHeight(Math.round(getResources().getDisplayMetrics().density * 44f));
                }
            } else if (updatingStatusShown && groupPosition == this.getGroupCount() - 1) {
                if (convertView == null || !convertView.getClass().equals(FrameLayout.class)) {
                    convertView = new FrameLayout(context);
                }
                // The spacer is 16dp shorter than the progress text; e.g. statusHeight 200px at
                // density 2 gives 168px.
                convertView.setMinimumHeight(statusHeight - Math.round(getResources().getDisplayMetrics().density * 16f));
            } else {
                if (convertView == null || !convertView.getClass().equals(RelativeLayout.class)) {
                    LayoutInflater inflater = (LayoutInflater) this.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater == null) return null;
                    convertView = inflater.inflate(R.layout.url_list_url_row, parent, false);
                }

                if (convertView == null) return null;

                final URL url = (URL) this.getGroup(groupPosition);
                String url_txt = url.url.replace("http://", "").replace("https://", "");
                if (url_txt.endsWith("/")) {
                    url_txt = url_txt.substring(0, url_txt.length() - 1);
                }
                ((TextView) convertView.findViewById(R.id.url_list_url)).setText(url_txt);
                // The country code "*" uses the globe icon; any other code looks up a drawable
                // named "flag_" plus the code. A missing drawable returns 0, and the recycled
                // ImageView keeps whatever image it had.
                String flagFileName = !url.country.equals("*") ? "flag_" + url.country : "globe_ic_slim";
                int flagResId = getResources().getIdentifier(flagFileName, "drawable", "com.DalvoVan");
                if (flagResId > 0) {
                    ((ImageView) convertView.findViewById(R.id.flag)).setImageResource(flagResId);
                }
                // when expanded hide the spacer and show the underline, and vice versa.
                if (isExpanded) {
                    convertView.findViewById(R.id.url_spacer).setVisibility(View.GONE);
                    convertView.findViewById(R.id.url_underline).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.url_spacer).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.url_underline).setVisibility(View.GONE);
                }

                ((ImageView) convertView.findViewById(R.id.edit_ico)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The edit icon opens this URL through the host activity; clicking the row
                        // itself toggles expansion instead.
                        urlClickListener.onUrlClicked(url.id);
                    }
                });
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Group views never reach this method, so any recycled view is already a keyword row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater == null) return null;
                convertView = inflater.inflate(R.layout.url_list_keyword_row, parent, false);
            }

            final Keyword keyword = (Keyword) this.getChild(groupPosition, childPosition);
            convertView.setId(keyword.id);

            ((TextView) convertView.findViewById(R.id.url_list_keyword_row_keyword)).setText(keyword.keyword);
            RankLabel googleRankLabel = (RankLabel) convertView.findViewById(R.id.url_list_keyword_row_rank1);
            formatRank(googleRankLabel, keyword, "G");
            // While Google is being checked the rank text is blanked and the throbber shown
            // instead.
            if (keyword.updatingGoogle) {
                googleRankLabel.setText("");
            }
            convertView.findViewById(R.id.throbber1).setVisibility(keyword.updatingGoogle ? View.VISIBLE : View.GONE);

            // The highlight shows only in the tablet layout and never in select mode.
            if (!selectModeOn && selectedItemId == keyword.id && isTabletLayout) {
                ((LinearLayout) convertView).getChildAt(0).setSelected(true);
            } else {
                ((LinearLayout) convertView).getChildAt(0).setSelected(false);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In select mode a tap flips the checkbox, and the checkbox listener records
                    // the selection. Otherwise the row is highlighted and the keyword opened
                    // through the host activity.
                    if (UrlListFragment.this.selectModeOn) {
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.url_list_keyword_row_checkbox);
                        checkBox.setChecked(!checkBox.isChecked());
                    } else {
                        urlListAdapter.selectedItemId = keyword.id;
                        notifyDataSetChanged();
                        keywordClickListener.onKeywordClicked(keyword.id);
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press outside select mode enters it with this keyword selected.
                    // Inside select mode it only leaves the mode; the keywords' selected flags
                    // stay as they are.
                    if (!selectModeOn) {
                        keyword.selected = true;
                        haveSelected = true;
                        selectModeOn = true;
                        notifyDataSetChanged();
                    } else {
                        selectModeOn = false;
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });

            CheckBox chk = (CheckBox) convertView.findViewById(R.id.url_list_keyword_row_checkbox);
            // The listener is removed before setChecked, so binding a recycled row does not fire
            // the previous keyword's toggle.
            chk.setOnCheckedChangeListener(null);
            if (selectModeOn) {
                chk.setChecked(keyword.selected);
                chk.setVisibility(View.VISIBLE);
                chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // The toggle is posted through msgHandler and applied on a later message.
                        // haveSelected is only ever raised here, never cleared.
                        onUIThread("{action:'toggleKeywordSelected', id:'" + Integer.toString(keyword.id) + "'}");
                        haveSelected = haveSelected || compoundButton.isChecked();
                    }
                });
            } else {
                chk.setChecked(false);
                chk.setVisibility(View.GONE);
            }

            // the last keyword row of a url shows the spacer instead of the underline.
            if (childPosition == this.getChildrenCount(groupPosition) - 1) {
                // Compound drawables come in the order left, top, right, bottom. The bottom one
                // (the underline) is saved from the first row that has it, so it can be put back
                // on recycled rows that were last rows before.
                Drawable[] drawables = ((TextView) convertView.findViewById(R.id.url_list_keyword_row_rank1)).getCompoundDrawables();
                if (drawables[3] != null) {
                    underlineGoogle = drawables[3];
                }
                ((TextView) convertView.findViewById(R.id.url_list_keyword_row_rank1)).setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], null);

                convertView.findViewById(R.id.keyword_underline).setVisibility(View.GONE);
                convertView.findViewById(R.id.url_spacer).setVisibility(View.VISIBLE);
            } else {
                if (underlineGoogle != null) {
                    Drawable[] drawables = ((TextView) convertView.findViewById(R.id.url_list_keyword_row_rank1)).getCompoundDrawables();
                    ((TextView) convertView.findViewById(R.id.url_list_keyword_row_rank1)).setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], underlineGoogle);
                }
                convertView.findViewById(R.id.keyword_underline).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.url_spacer).setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Row clicks are handled by the listeners set in getChildView instead.
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            // Only URL groups whose stored state actually changes are written. Expanding groups
            // already marked expanded, as afterLoad does, therefore costs no database write; the
            // header and status spacer fail the bounds check.
            if (groupPosition > 0 && urls.size() >= groupPosition && !urls.get(groupPosition - 1).is_expanded) {
                toggleExpandableURL(urls.get(groupPosition - 1).id, true);
                urls.get(groupPosition - 1).is_expanded = true;
            }
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            if (groupPosition > 0 && urls.size() >= groupPosition && urls.get(groupPosition - 1).is_expanded) {
                toggleExpandableURL(urls.get(groupPosition - 1).id, false);
                urls.get(groupPosition - 1).is_expanded = false;
            }
        }

    }

    /**
     * Runs on a pool thread from AsyncLoadStats; the counts are relative to latestUpdate.
     */
    private void loadStats() {
        if (getActivity() == null) return;
        keywordsUpdatedCount = db.getKeywordsUpdatedSince(latestUpdate);
        keywordsCount = db.getKeywordCount();

        courtesy.waitGoogle = sharedPrefs.getInt("courtesy_google", 0);
    }

    private void updateStatsNotice() {
        if (shouldDisplayStatsNotice()) {
            String titleText = "Update in progress...";
            String remaining;
            // A Google wait of at least 10 minutes (600000 ms) turns the notice into a paused
            // warning. E.g. 5400000 ms is 90 minutes, shown as "1 hours, 30 minutes".
            Boolean warning = courtesy.waitGoogle >= 1000 * 60 * 10;
            if (warning) {
                titleText = "Update paused:";
                remaining = "";
                int minutes = courtesy.waitGoogle / 1000 / 60;
                if (minutes >= 60) {
                    remaining = minutes / 60 + " hours";
                }

                //Also display the additional minutes.
                minutes = minutes % 60;
                if (minutes > 0) {
                    if (!remaining.equals("")) remaining += ", ";
                    remaining += minutes + " minutes";
                }
            } else {
                // Estimate: the current wait plus one minute per keyword still to go, not counting
                // the one in progress. E.g. a 30000 ms wait with 10 keywords and 4 updated gives
                // 30 + 5 * 60 = 330 seconds.
                int seconds = courtesy.waitGoogle / 1000 + Math.max(keywordsCount - keywordsUpdatedCount - 1, 0) * 60 * 1000 / 1000; // add 1 minute per keyword (-1, assuming that the current keyword is not counted in keywordsUpdatedCount)
                remaining = "";
                if (seconds >= 3600) {
                    remaining = seconds / 3600 + " hours";
                }

                // Add the remaining minutes.
                int minutes = seconds % 3600;
                if (minutes / 60 > 0) {
                    if (!remaining.equals("")) remaining += ", ";
                    // The leftover seconds are rounded to whole minutes: 330 seconds gives
                    // Math.round(5.5) = 6 minutes, and 3700 seconds gives "1 hours, 2 minutes".
                    // Under 60 seconds with no hours gives "less than 1 minute".
                    minutes = Math.round(minutes / 60f);
                    remaining += minutes + (minutes <= 1 ? " minute" : " minutes");
                } else if (remaining.equals("")) {
                    remaining += "less than 1 minute";
                }
            }
            progressStatus.setText(titleText + "\n" + keywordsUpdatedCount + "/" + keywordsCount + " keywords updated so far." + (warning ? "\nA large number of searches has been detected from your network. In order to prevent temporary search engine bans, the rank checking was paused. Updating will resume in " + remaining + "." : "\nEstimated time remaining: " + remaining + "."));
            progressStatus.setVisibility(View.VISIBLE);
            progressStatusInfo.setVisibility(View.VISIBLE);
            // Recorded so the trailing spacer group can leave room for the notice.
            statusHeight = progressStatus.getHeight();
        } else {
            progressStatus.setVisibility(View.GONE);
            progressStatusInfo.setVisibility(View.GONE);
        }
    }

    private boolean shouldDisplayStatsNotice() {
        return keywordsUpdatedCount < keywordsCount && showUpdatingStatus;
    }

    /**
     * The stats are read on a pool thread; the notice and the spacer group are then updated on the
     * main thread.
     */
    private static class AsyncLoadStats extends AsyncTask<String, Integer, Long> {
        private WeakReference<UrlListFragment> fragmentWeakReference;

        AsyncLoadStats(UrlListFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected Long doInBackground(String... strings) {
            UrlListFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return null;
            fragment.loadStats();
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            UrlListFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return;
            fragment.updateStatsNotice();
            fragment.urlListAdapter.notifyStatusUpdated(fragment.shouldDisplayStatsNotice());
        }
    }

    /**
     * Toggle the no data message.
     */
    private void toggleNoDataMessage() {
        // Returns quietly when the activity layout has no empty-state indicator.
        if (getActivity() == null || getActivity().findViewById(R.id.no_url_indicator) == null)
            return;
        // With URLs present the search engine labels are shown; with none only the empty-state
        // message is.
        if (urls.size() != 0) {
            getActivity().findViewById(R.id.no_url_indicator).setVisibility(View.GONE);
            getActivity().findViewById(R.id.SELabelLayout).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.no_url_indicator).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.SELabelLayout).setVisibility(View.GONE);
        }
    }

    private void updateKeyword(Keyword keyword) {
        if (getActivity() == null) return;
        // Stats are reloaded only once the keyword has finished updating, since only then can the
        // updated count change. The row is redrawn only if it is on screen.
        if (!keyword.updatingGoogle)
            new AsyncLoadStats(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        urlListAdapter.notifyKeywordUpdated(keyword.id);
    }

    /**
     * Reloads stats and redraws every row, e.g. after a batch of service updates.
     */
    private void updateAll() {
        if (getActivity() == null) return;
        new AsyncLoadStats(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        urlListAdapter.notifyDataSetChanged();
    }

    /**
     * Get the rank from the ranking objects of the keyword and updates the view.
     */
    private void formatRank(RankLabel rankView, Keyword keyword, String se_code) {
        // Only "G" is handled; any other code leaves the comparison value at 0.
        int rankIsGreater = 0;
        switch (se_code) {
            case "G":
                rankIsGreater = keyword.isGoogleGreater;
                break;
        }

        Ranking ranking = keyword.getLastRank(se_code);
        Calendar rankingDate = Calendar.getInstance();
        rankingDate.setTimeInMillis(ranking.date);

        //gray out the rank if it is not updated.
        if (rankingDate.before(latestUpdate)) {
            rankView.setTextColor(getResources().getColor(R.color.main_light));
        } else {
            rankView.setTextColor(getResources().getColor(R.color.text_color));
        }
        // A positive rank shows as a number, Rank.TRY_LATER shows as "...", and any other value
        // shows as "-".
        if (ranking.rank > 0) {
            rankView.setText(String.format("%d", ranking.rank));
        } else if (ranking.rank == Rank.TRY_LATER) {
            rankView.setText("...");
        } else {
            rankView.setText("-");
        }
        // The comparison value is attached only to rankings from the current round; older rankings
        // get 0.
        rankView.setTag(rankingDate.equals(latestUpdate) || rankingDate.after(latestUpdate) ? rankIsGreater : 0);
    }

    public void showConnectionRequired() {
        if (getActivity() != null) {
            // The message names a WiFi connection when the WiFi-only preference is on. The flag
            // makes the receiver show it once, and a screen kept on is released.
            Functions.showMessageBox(getActivity(), "", wifi_only ? getResources().getString(R.string.wifi_connection_required) : getResources().getString(R.string.internet_connection_required));
            shownConnectionRequired = true;
            if (screenAlwaysOn) toggleScreenAlwaysOn();
        }
    }

    /**
     * Records the visible range for notifyKeywordUpdated and restyles the search engine label bar
     * between its resting and floating looks.
     */
    private class UrlListOnScrollListener implements AbsListView.OnScrollListener {
        private boolean floating = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            urlListAdapter.firstVisibleItem = firstVisibleItem;
            urlListAdapter.lastVisibleItem = firstVisibleItem + visibleItemCount;
            float scale = getResources().getDisplayMetrics().density;
            if (view.getChildAt(0) != null) {
                boolean scrolledPastTop = firstVisibleItem > 0 || view.getChildAt(0).getTop() < 0;
                // floating holds the current style, so the bar is restyled only when the
                // scrolled-past-top state changes, not on every scroll event.
                if (scrolledPastTop == floating) return;
                LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.SELabelLayout);
                if (container == null) return;
                TextView googleLabel = (TextView) container.findViewById(R.id.SELabelGoogle);
                if (scrolledPastTop) {
                    container.setBackgroundColor(Color.parseColor("#e6" + "2c3e50")); // 90% opacity
                    // Padding values are in dp and are converted to pixels with the display
                    // density.
                    container.setPadding(0, 0, Math.round(16 * scale), Math.round(4 * scale));
                    googleLabel.setBackgroundColor(Color.TRANSPARENT);
                    googleLabel.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.border_google_big), null, null);
                } else {
                    container.setBackgroundColor(Color.TRANSPARENT);
                    container.setPadding(0, Math.round(12 * scale), Math.round(16 * scale), Math.round(8 * scale));
                    googleLabel.setBackgroundColor(getResources().getColor(R.color.se_google));
                    googleLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                floating = scrolledPastTop;
            }
        }
    }

    /**
     * Skips PRO users and empty lists. Otherwise asks at most once per 7 days after
     * unlock_popup_last_shown (0 counts as long ago), and only when the oldest stored ranking is
     * more than 3 days old. No shown time is stored here.
     */
    void triggerUpgradePopup() {
        if (pro_features || urls.size() <= 0) return;
        Calendar delay = Calendar.getInstance();
        delay.setTimeInMillis(unlock_popup_last_shown);
        delay.add(Calendar.DAY_OF_MONTH, 7);
        if (Calendar.getInstance().after(delay)) {
            Ranking oldestEntry = db.getOldestEntry();
            if (oldestEntry == null) return;
            Calendar baseDate = Calendar.getInstance();
            baseDate.setTimeInMillis(oldestEntry.date);
            baseDate.add(Calendar.DAY_OF_MONTH, 3);
            if (Calendar.getInstance().after(baseDate)) {
                showUnlockPopupListener.onShowUnlockPopup();
            }
        }
    }

    /**
     * The confirm button opens a public web page about keeping background apps running; the dialog
     * is skipped while the activity is finishing.
     */
    void showBatteryOptimizationInfo() {
        final String MANUFACTURER_DONT_KILL_MY_APP = "https://dontkillmyapp.com";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.battery_optimization_info_title)
                .setMessage(R.string.battery_optimization_info_description)
                .setCancelable(false)
                .setPositiveButton(R.string.battery_optimization_info_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MANUFACTURER_DONT_KILL_MY_APP));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.battery_optimization_info_cancel, null);
        if (!getActivity().isFinishing()) builder.show();
    }

    /**
     * Copies each JSON field into a string extra and limits the broadcast to this app's package. A
     * queued message gets the next msgID as an int extra. If the activity is gone it is queued but
     * not sent, and the next pullUnReceivedBroadcasts sends it.
     */
    private void broadcastToService(String msg, boolean saveToQue) {
        Intent intent = new Intent();
        intent.setAction(TO_SERVICE);

        try {
            JSONObject jsonobject = new JSONObject(msg);
            Iterator iterator = jsonobject.keys();
            while (iterator.hasNext()) {
                Object elementName = iterator.next();
                intent.putExtra(elementName.toString(), jsonobject.getString(elementName.toString()));
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        if (saveToQue) {
            broadcastQueIndex++;
            broadcastQue.add(new BroadcastMessage(broadcastQueIndex, msg));
            intent.putExtra("msgID", broadcastQueIndex);
        }
        if (getActivity() != null) {
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Sends a queued message again under its original msgID, so a later confirmation can still
     * remove it.
     */
    private void broadcastToService(BroadcastMessage msg) {
        Intent intent = new Intent();
        intent.setAction(TO_SERVICE);

        try {
            JSONObject jsonobject = new JSONObject(msg.msg);
            Iterator iterator = jsonobject.keys();
            while (iterator.hasNext()) {
                Object elementName = iterator.next();
                intent.putExtra(elementName.toString(), jsonobject.getString(elementName.toString()));
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        intent.putExtra("msgID", msg.id);
        if (getActivity() != null) {
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }
    }

    {
        serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts arriving before afterLoad finishes are dropped.
                if (!ready) return;
                if (intent.hasExtra("action")) {
                    String action = intent.getStringExtra("action");
                    if (action.equals("updateKeyword")) {
                        serviceUpdatedKeyword(intent.getExtras());
                    } else if (action.equals("showConnectionRequiredMessage")) {
                        if (!shownConnectionRequired) {
                            showConnectionRequired();
                        }
                    } else if (action.equals("dayChanged")) {
                        computeRankingIsGreater();
                        urlListAdapter.notifyDataSetChanged();
                    } else if (action.equals("pullUnReceivedBroadcasts")) {
                        // Sends every message still waiting for confirmation again, working from a
                        // copy of the queue.
                        for (BroadcastMessage msg : (ArrayList<BroadcastMessage>) broadcastQue.clone()) {
                            broadcastToService(msg);
                        }
                    } else if (action.equals("batch_start")) {
                        receivingBatchBroadcasts = true;
                    } else if (action.equals("batch_end")) {
                        receivingBatchBroadcasts = false;
                        updateAll();
                    } else if (action.equals("updateStarted")) {
                        long updateTime = Long.parseLong(intent.getStringExtra("startTime"));
                        // If we began a new update process record and display it, also reload ranks for all URLs / Keywords.
                        if (updateTime > latestUpdate.getTimeInMillis()) {
                            latestUpdate.setTimeInMillis(updateTime);
                            computeRankingIsGreater();
                            updateAll();
                        }
                        if (keep_screen_on && !screenAlwaysOn) toggleScreenAlwaysOn();
                    } else if (action.equals("updateStopped")) {
                        if (keep_screen_on && screenAlwaysOn) toggleScreenAlwaysOn();
                    }
                    if (action.equals("confirmation") && intent.hasExtra("msgID")) {
                        // The confirmed msgID arrives as a string extra, and the first queued
                        // message with that id is removed.
                        int confirmedID = Integer.parseInt(intent.getStringExtra("msgID"));
                        for (BroadcastMessage msg : (ArrayList<BroadcastMessage>) broadcastQue.clone()) {
                            if (msg.id == confirmedID) {
                                broadcastQue.remove(msg);
                                break;
                            }
                        }
                    }
                    // Every service message with a msgID is answered with a confirmation, except
                    // confirmations themselves and messages inside a batch. Here the incoming
                    // msgID is read as an int, with -1 when it is absent.
                    if (!receivingBatchBroadcasts && !action.equals("confirmation") && intent.hasExtra("msgID")) {
                        broadcastToService("{action: 'confirmation', msgID: '" + Integer.toString(intent.getIntExtra("msgID", -1)) + "'}", false);
                    }
                }
            }
        };
    }

    private static class AsyncRefreshKeywords extends AsyncTask<String, Integer, Long> {
        private WeakReference<UrlListFragment> fragmentWeakReference;
        /**
         * Comma-separated keyword ids, empty for all keywords, and the cutoff after which rankings
         * are cleared.
         */
        private String keywordIds;
        private Calendar date;

        AsyncRefreshKeywords(UrlListFragment fragment, String keywordIds, Calendar date) {
            fragmentWeakReference = new WeakReference<>(fragment);
            this.keywordIds = keywordIds;
            this.date = date;
        }

        @Override
        protected Long doInBackground(String... strings) {
            UrlListFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return null;
            // An empty keywordIds string clears rankings for all keywords, and onPostExecute then
            // sends 'triggerUpdate' instead of 'triggerSoftUpdate'.
            if (fragment.db.isOpen()) {
                fragment.db.clearRankingsForKeywordsAfter(keywordIds, date);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            UrlListFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return;
            super.onPostExecute(result);

            // Sent only after the database clearing has finished, so the service starts from the
            // cleared rankings; stats are then reloaded for the notice.
            fragment.broadcastToService("{action: '" + (keywordIds.equals("") ? "triggerUpdate" : "triggerSoftUpdate") + "'}", false);
            new AsyncLoadStats(fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Run once after each initial load, and only when the database is open.
     */
    private static class AsyncCleanUnusedRankings extends AsyncTask<String, Integer, Long> {
        private WeakReference<UrlListFragment> fragmentWeakReference;

        AsyncCleanUnusedRankings(UrlListFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected Long doInBackground(String... strings) {
            UrlListFragment fragment = fragmentWeakReference.get();
            if (fragment == null) return null;
            if (fragment.db.isOpen()) {
                fragment.db.cleanOrphanRankings();
            }
            return null;
        }
    }

}
