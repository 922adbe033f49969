/*
 * Runs the app's main screen: a navigation drawer whose entries swap fragments among the URL list,
 * keyword details, analytics and FAQ panes on phone and tablet layouts, plus the in-app purchase
 * flow that turns PRO features on or off. The layout is told apart by the tag on main_container.
 * That tag and the visible pane are saved in onSaveInstanceState so onCreate can rebuild the back
 * stack when the layout changes. BillingListener fetches the PRO item details and starts one
 * AsyncVerifyPurchaseStatus task per purchase. Their results and other UI work go as small JSON
 * action strings through onUIThread to MsgHandler, which runs them on the main thread.
 */
package com.DalvoVan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.DalvoVan.Controls.NavDrawerItem;
import com.DalvoVan.Controls.NavDrawerListAdapter;
import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Helpers.iWeb;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every fragment and dialog callback itself, so the URL list and the unlock dialog
 * report clicks straight to this activity. The request codes below pair each
 * startActivityForResult call with its branch in onActivityResult.
 */
@SuppressWarnings("WeakerAccess")
public class DalvoVanActivity extends AppCompatActivity implements UrlListFragment.OnAddUrlClickedListener,
        UrlListFragment.OnUrlClickedListener, UrlListFragment.OnKeywordClickedListener, UrlListFragment.OnSettingsClickedListener, UrlListFragment.OnMenuUpgradePROClickedListener, UrlListFragment.OnShowUnLockPopupListener, UnlockProFragmentDialog.OnBuyNowClickListener, UnlockProFragmentDialog.OnPopupClosedListener {

    /**
     * Request codes that onActivityResult switches on, so each must stay distinct from the others.
     */
    private static final int SETTINGS = 1;
    private static final int ADD_URL = 10;
    private static final int EDIT_URL = 11;
    /**
     * Name of the preferences file that holds the PRO flag, whether the drawer hint still needs
     * showing, and when the unlock popup was last shown.
     */
    private static final String PREFERENCES = "DalvoVan_Preferences";

    /**
     * onResume cancels the notification posted under this id.
     */
    private static final int NOTIFICATION_ID = 1002331;

    // Billing SKU
    public static final String PRO_FEATURES_SKU = "pro_features";
    /**
     * Subscription item that is queried when the billing client reports subscriptions as
     * supported; otherwise the one-time item above is used. onPurchasesUpdated treats every item
     * id other than PRO_FEATURES_SKU as a subscription.
     */
    public static final String PRO_LEGACY_SKU = "pro_legacy_yr";

    DalvoVanDatabase db;
    MsgHandler msgHandler;

    FragmentManager fragment_manager;
    FrameLayout main_container;
    FrameLayout details_container;
    FrameLayout full_width_container;

    KeywordDetailsFragment keyword_details_fragment;
    FAQFragment faq_fragment;
    UrlListFragment url_list_fragment;
    AnalyticsFragment analytics_fragment;

    /**
     * Main-thread handler used only by onResume to open and then close the drawer once as a
     * first-launch hint.
     */
    private final Handler mDrawerHandler = new Handler();
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    ArrayList<NavDrawerItem> navDrawerItems;
    NavDrawerListAdapter navDrawerAdapter;
    /**
     * Position in navDrawerItems of the last tapped entry. The drawer acts on it only after it has
     * finished closing, and only while mNavDrawerItemClicked is set.
     */
    int mNavDrawerCurrentItem;
    Boolean mNavDrawerItemClicked;

    String[] navDrawerTitles;
    /**
     * Icon ids listed in the same order as navDrawerTitles, so index i of both arrays describes
     * one drawer entry.
     */
    TypedArray navDrawerIcons;

    // Life cycle
    String currentLayout;
    /**
     * Tag of the layout in use and the tag plus visible pane saved before a recreate; comparing
     * currentLayout with previousLayout tells onCreate and the Show methods whether the layout
     * changed.
     */
    String previousLayout;
    String previousActiveFragment;

    // Billing
    SkuDetails proDetails;
    /**
     * Set while an item details query is in flight, so onResume does not start a second one.
     */
    Boolean queryingInventory;
    Boolean billingIsSetup;
    /**
     * Set when the popup was asked for before proDetails arrived; the item details callback then
     * shows it.
     */
    Boolean shouldShowUnlockPopup;
    Boolean mProFeaturesEnabled;
    BillingManager mBillingManager;
    BillingListener mBillingListener;
    /**
     * Count of purchases not yet found invalid. It is set to the purchase count, lowered as each
     * validation request returns and raised again when one proves valid, so a lock happens only
     * once the count falls to 0 or below.
     */
    int validPurchaseCount;
    /**
     * True between a Buy Now tap and the next validation result or billing failure; it decides
     * whether to show the unlocked toast and whether a failure should leave analytics.
     */
    private Boolean purchaseInitiated;

    /**
     * Persisted flag, true until the drawer is opened for the first time; mShownNavDrawerAlready
     * keeps the hint from repeating within one activity instance.
     */
    Boolean mShowNavDrawer;
    Boolean mShownNavDrawerAlready;

    SharedPreferences sharedPrefs;

    /**
     * Button label passed in with the unlock dialog's buy click and kept here.
     */
    private String btnText = "";

    /**
     * Intent for the background service, rebuilt on each onResume and used by onDestroy to stop
     * it.
     */
    Intent mServiceIntent;


    /**
     * Sets up state, the drawer and fragments. On a fresh start it shows drawer entry 0; on a
     * recreate it reads the saved layout and pane and, if the layout changed, rebuilds the
     * fragments so the same pane shows in the new layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dalvovan);

        // Billing flags start false; BillingListener turns billingIsSetup on once the client is
        // ready.
        queryingInventory = false;
        billingIsSetup = false;

        validPurchaseCount = 0;

        db = new DalvoVanDatabase(getApplicationContext());

        sharedPrefs = getSharedPreferences(PREFERENCES, 0);
        shouldShowUnlockPopup = false;

        // Last known PRO state, read before the drawer is built so the unlock entry can be left
        // out.
        mProFeaturesEnabled = sharedPrefs.getBoolean(getString(R.string.pref_pro), false);

        purchaseInitiated = false;

        msgHandler = new MsgHandler(this);
        mBillingListener = new BillingListener(this);
        mBillingManager = new BillingManager(this, mBillingListener);

        mShownNavDrawerAlready = false;
        mShowNavDrawer = sharedPrefs.getBoolean("show_nav_drawer", true);

        navDrawerTitles = getResources().getStringArray(R.array.nav_drawer_items);
        navDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_item_icons);

        navDrawerItems = new ArrayList<>();

        mNavDrawerCurrentItem = 0;
        mNavDrawerItemClicked = false;

        // Skips the unlock entry when PRO is already on. The match is on the literal English
        // title, and unlockProFeatures and onNavDrawerItemSelected compare against the same text.
        // Skipping shifts later entries down one position, so index i of the titles and the list
        // position can differ.
        for (int i = 0; i < navDrawerTitles.length; i++) {
            if (!mProFeaturesEnabled || !navDrawerTitles[i].equals("Unlock PRO Features")) {
                navDrawerItems.add(new NavDrawerItem(navDrawerTitles[i], navDrawerIcons.getResourceId(i, -1)));
            }
        }

        navDrawerAdapter = new NavDrawerListAdapter(this, navDrawerItems);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        // The toggle ties the action bar home icon to the drawer; the listener below forwards each
        // drawer event to it so the icon animates.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);

        mDrawerList.setAdapter(navDrawerAdapter);
        mDrawerList.setOnItemClickListener(new NavDrawerClickListener());
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                // Runs the tapped entry only once the drawer is fully closed (offset down to 0),
                // so the fragment swap does not run during the close animation. Clearing the flag
                // keeps later slides from repeating it.
                if (slideOffset <= 0 && mNavDrawerItemClicked) {
                    onNavDrawerItemSelected(mNavDrawerCurrentItem);
                    mNavDrawerItemClicked = false;
                }
                
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerToggle.onDrawerOpened(drawerView);

                // Opening the drawer once is enough to stop the first-launch hint on later starts;
                // the in-memory mShowNavDrawer is left unchanged for this instance.
                if (mShowNavDrawer) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("show_nav_drawer", false);
                    editor.apply();
                }
                
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerToggle.onDrawerClosed(drawerView);
                
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                mDrawerToggle.onDrawerStateChanged(newState);

            }
        });

        // Shows the home icon that the toggle uses to open the drawer.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        main_container = findViewById(R.id.main_container);
        details_container = findViewById(R.id.details_container);
        full_width_container = findViewById(R.id.full_width_container);

        fragment_manager = getSupportFragmentManager();
        
        
        
        // Only on the tablet layout, where full_width_container exists: resumes the visible URL
        // list when the back stack becomes empty, and calls Pause on it while something is stacked
        // above it.
        fragment_manager.addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (full_width_container != null) {
                            if(fragment_manager.getBackStackEntryCount() == 0 && url_list_fragment.isVisible()) {
                                url_list_fragment.onResume();
                            }else if(url_list_fragment.isVisible()){
                                url_list_fragment.Pause();
                            }
                        }
                    }
                });
        // The inflated layout resource is identified by its container's tag; the rest of the class
        // branches on 'layout_phone' versus 'layout_tablet'.
        currentLayout = main_container.getTag().toString();
        previousLayout = "";
        previousActiveFragment = "";

        if (savedInstanceState == null) {
            // Fresh start: shows entry 0 of the drawer list.
            onNavDrawerItemSelected(mNavDrawerCurrentItem);
        } else {
            if (savedInstanceState.containsKey("layout")) previousLayout = savedInstanceState.getString("layout");
            if (savedInstanceState.containsKey("active_fragment")) previousActiveFragment = savedInstanceState.getString("active_fragment");

            // Recreate: picks up the fragments the manager restored by tag; the keyword details
            // fragment is replaced by a new one if the layout changed.
            url_list_fragment = getUrlListFragment();
            keyword_details_fragment = getKeywordDetailsFragment(!currentLayout.equals(previousLayout));
            analytics_fragment = (AnalyticsFragment) fragment_manager.findFragmentByTag("fragment_analytics");

            // The tablet detail column starts with the placeholder; a saved keyword details pane
            // can replace it further down.
            if (currentLayout.equals("layout_tablet")) {
                FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
                fragment_transaction.replace(details_container.getId(), new KeywordDetailsPlaceholderFragment(), "keyword_details_placeholder");
                fragment_transaction.commit();
            }

            // Only when the layout changed and some pane other than the list was on top.
            if (!currentLayout.equals(previousLayout) && !previousActiveFragment.equals("")) {
                // When layout is changing, there might be some fragments added to the back stack

                // Coming back to /url_list_fragment, whatever created that /url_list_fragment in the first place needs to be removed so we don't end up with never ending /url_list_fragment
                if((!previousActiveFragment.equals("keyword_details") && previousLayout.equals("layout_tablet")) || previousLayout.equals("layout_phone")){
                    // Sets silentResume on the list before popping the entry that covered it. This
                    // happens when the old layout was phone, or when the old tablet pane was
                    // anything other than keyword details.
                    url_list_fragment.silentResume = true;
                    fragment_manager.popBackStackImmediate();
                }

                FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();

                // This is a special case where we have keyword details on the right column
                if (previousActiveFragment.equals("keyword_details") && currentLayout.equals("layout_tablet")) {
                    if (previousLayout.equals("layout_phone")) {
                        fragment_manager.popBackStackImmediate();
                    }
                    if (savedInstanceState.containsKey("kwID")) keyword_details_fragment.kwID = savedInstanceState.getInt("kwID");
                    fragment_transaction.replace(details_container.getId(), keyword_details_fragment, "keyword_details");
                }

                if (previousActiveFragment.equals("faq")) {
                    
                    // FAQ and analytics get fresh instances because the layout changed. They go
                    // into main_container on phone or into full_width_container on tablet.
                    faq_fragment = getFAQFragment(!currentLayout.equals(previousLayout));
                    if (currentLayout.equals("layout_phone")){
                        fragment_transaction.replace(main_container.getId(), faq_fragment, "fragment_faq");
                    }else{
                        
                        fragment_transaction.replace(full_width_container.getId(), faq_fragment, "fragment_faq");
                    }
                    
                }

                if (previousActiveFragment.equals("analytics")) {
                    
                    analytics_fragment = getAnalyticsFragment(!currentLayout.equals(previousLayout));
                    if (currentLayout.equals("layout_phone")){
                        fragment_transaction.replace(main_container.getId(), analytics_fragment, "fragment_analytics");
                    }else{
                        
                        fragment_transaction.replace(full_width_container.getId(), analytics_fragment, "fragment_analytics");
                    }
                    
                }

                // The pane is stacked under 'fragment_' plus the saved name, e.g. 'faq' gives
                // 'fragment_faq', the same name used when it was first shown. Keyword details is
                // left out because on tablet it lives in its own column.
                if (!currentLayout.equals(previousLayout) && !previousActiveFragment.equals("") && !previousActiveFragment.equals("keyword_details")) {
                    String tag = "fragment_" + previousActiveFragment;
                    fragment_transaction.addToBackStack(tag);
                }
                fragment_transaction.commit();
            }
            // Records the layout in use so later Show calls treat it as unchanged.
            previousLayout = currentLayout;
        }
        
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer icon to the restored open or closed state once onCreate is done.
        mDrawerToggle.syncState();
        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
        

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home button so that tapping it opens and closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies changes made in the settings or URL screens to the list. urlID falls back to 0 when
     * the extra is missing, and a cancel with RESULT_CANCELED changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int urlID;

        switch (requestCode) {
            case SETTINGS: {
                url_list_fragment.reload_settings();

                break;
            }
            case ADD_URL: {
                // User may add a URL or cancel
                if (resultCode == Activity.RESULT_OK) {
                    urlID = data.getIntExtra("urlID", 0);
                    url_list_fragment.refreshUrl(urlID);
                }

                break;
            }
            case EDIT_URL: {
                // User may edit a URL, delete a URL or cancel
                if (resultCode == Activity.RESULT_OK) {
                    urlID = data.getIntExtra("urlID", 0);
                    // EDIT_URL results carry an 'action' extra, 'update' or 'delete', which picks
                    // a refresh or a removal.
                    if (data.getStringExtra("action").equals("update")) {
                        url_list_fragment.refreshUrl(urlID);
                    } else if (data.getStringExtra("action").equals("delete")) {
                        url_list_fragment.removeUrl(urlID);
                    }
                }

                break;
            }
        }
        
    }

    /**
     * Saves the layout tag and which pane is visible, checked in this order: FAQ, unlock,
     * analytics, keyword details, else an empty string. onCreate reads these keys back. kwID is
     * saved only together with keyword details.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("layout", main_container.getTag().toString());

        if (fragment_manager.findFragmentByTag("fragment_faq") != null && fragment_manager.findFragmentByTag("fragment_faq").isVisible()) {
            outState.putString("active_fragment", "faq");
        } else if (fragment_manager.findFragmentByTag("fragment_unlock_pro") != null && fragment_manager.findFragmentByTag("fragment_unlock_pro").isVisible()) {
            outState.putString("active_fragment", "unlock_pro");
        } else if (fragment_manager.findFragmentByTag("fragment_analytics") != null && fragment_manager.findFragmentByTag("fragment_analytics").isVisible()) {
            outState.putString("active_fragment", "analytics");
        } else if (fragment_manager.findFragmentByTag("keyword_details") != null && fragment_manager.findFragmentByTag("keyword_details").isVisible()) {
            outState.putString("active_fragment", "keyword_details");
            outState.putInt("kwID", keyword_details_fragment.kwID);
        } else {
            outState.putString("active_fragment", "");
        }
        super.onSaveInstanceState(outState);
        
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the background service if no instance is running, and rebuilds mServiceIntent
        // either way.
        createServiceIfNeeded();
        
        // When there is a details column, a keyword deleted elsewhere would leave the details pane
        // with a missing id, so a fresh fragment replaces it.
        if (details_container != null) {
            
            // Check that the kwID actually exists (in case kw was deleted while we were in another url_list_fragment or in settings)
            if (keyword_details_fragment != null && keyword_details_fragment.kwID > 0 && db.getKeyword(keyword_details_fragment.kwID, DalvoVanDatabase.LOAD_RANKINGS_NONE) == null) {
                
                keyword_details_fragment = getKeywordDetailsFragment(true);
            }
        }

        // Clear all pending notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);

        // First-launch hint: opens the drawer after 500 ms and closes it at 1500 ms, once per
        // activity instance.
        if (mShowNavDrawer && !mShownNavDrawerAlready) {
            mShownNavDrawerAlready = true;
            mDrawerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.openDrawer(mDrawerList);
                }
            }, 500);
            mDrawerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            }, 1500);
        }

        // Refreshes the PRO item details when returning, once billing is ready and no query is
        // running.
        if (billingIsSetup && !queryingInventory) {
            mBillingListener.queryInventory();
        }
        
    }

    @Override
    protected void onDestroy() {
        // Stops the background service through the intent last built in onResume.
        if (mServiceIntent != null) stopService(mServiceIntent);
        // A delayed unlock popup would only reach this destroyed activity, so it is dropped.
        msgHandler.removeCallbacksAndMessages(null);
        
        super.onDestroy();
    }

    /**
     * Turns PRO on in memory and in preferences, then updates each place that reflects it: the
     * drawer entry, the analytics block, the list settings and, on newer Android, a battery
     * prompt.
     */
    private void unlockProFeatures() {
        mProFeaturesEnabled = true;

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(getString(R.string.pref_pro), true);
        editor.apply();

        // Remove the 'unlock pro features' menu item
        for (NavDrawerItem item : navDrawerItems) {
            // Breaks right after the removal so the for-each loop does not keep iterating the list
            // it just changed.
            if (item.getTitle().equals("Unlock PRO Features")) {
                navDrawerItems.remove(item);
                navDrawerAdapter.notifyDataSetChanged();
                break;
            }
        }
        
        // If an AnalyticsFragment is present, remove the 'blocking view'
        if (analytics_fragment != null && analytics_fragment.isVisible()) analytics_fragment.unblockView();

        // Reload settings on URL list fragment
        
        if(url_list_fragment != null) url_list_fragment.reload_settings();

        // Show battery optimization popup after 5 sec delay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        
            // On API 23 and up, if the app is still subject to battery optimization, asks the user
            // 5 seconds later through the message handler.
            String packageName = getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        onUIThread("{'action': 'requestIgnoreBatteryOptimization'}");
                    }
                }, 5000);
            }
        
        }
        
    }

    /**
     * Turns PRO off and rebuilds the drawer from all titles, which brings the unlock entry back.
     * commit writes the flag synchronously, where unlockProFeatures uses apply.
     */
    private void lockProFeatures() {
        mProFeaturesEnabled = false;

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(getString(R.string.pref_pro), false);
        editor.commit();

        navDrawerItems.clear();
        for (int i = 0; i < navDrawerTitles.length; i++) {
            navDrawerItems.add(new NavDrawerItem(navDrawerTitles[i], navDrawerIcons.getResourceId(i, -1)));
        }
        navDrawerAdapter.notifyDataSetChanged();

        // Reload settings on URL list fragment
        if(url_list_fragment != null) url_list_fragment.reload_settings();
    }

    /**
     * Looks for this app's service class among the running services by class name.
     */
    private boolean isServiceRunning(){
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
            if(service.service.getClassName().equals(DalvoVanService.class.getName())) return true;
        }

        return false;
    }

    /**
     * On Android 8.0 (API 26) and up the service is started as a foreground service; older
     * versions use startService.
     */
    public void createServiceIfNeeded(){
        mServiceIntent = new Intent(getApplicationContext(), DalvoVanService.class);
        if(!isServiceRunning()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mServiceIntent);
            } else {
                startService(mServiceIntent);
            }
        }
    }

    // Interface callbacks
    @Override
    public void addUrlClicked() {
        // ADD_URL tells onActivityResult to refresh the list with the new id.
        startActivityForResult(new Intent(DalvoVanActivity.this, UrlDetailsActivity.class), ADD_URL);
    }

    /**
     * Opens the URL screen for the given id. EDIT_URL tells onActivityResult to expect an update
     * or a delete.
     */
    @Override
    public void onUrlClicked(int urlID) {
        Bundle args = new Bundle();
        args.putInt("urlID", urlID);

        Intent i = new Intent(DalvoVanActivity.this, UrlDetailsActivity.class);
        i.putExtras(args);

        startActivityForResult(i, EDIT_URL);
    }

    @Override
    public void onKeywordClicked(int kwID) {
        loadKeywordDetails(kwID);
    }

    @Override
    public void onSettingsClicked() {
        startActivityForResult(new Intent(DalvoVanActivity.this, SettingsActivity.class), SETTINGS);
    }

    @Override
    public void onMenuUpgradePROClicked() {
        onUIThread("{'action':'showUnlockPopup'}");
    }

    /**
     * The list's request for the popup waits 15 seconds, or until the item details arrive.
     */
    @Override
    public void onShowUnlockPopup() {
        showUnlockPopupDelayed(15000);
    }

    /**
     * Starts the purchase for the item details fetched by queryInventory. If those have not
     * arrived, proDetails is null and the NullPointerException is shown as 'not ready', the same
     * message as an IllegalStateException from the billing manager.
     */
    @Override
    public void onBuyNowClick(String btn_text) {
        if (billingIsSetup) {
            btnText = btn_text;
            try {
                purchaseInitiated = true;
                mBillingManager.initiatePurchaseFlow(proDetails.getSku(), null, proDetails.getType());
            } catch (IllegalStateException ignored) {
                onUIThread("{'action':'showMessageBox', 'title':'In App Purchases not ready', 'message':'Please try again in a few seconds.'}");
            } catch (NullPointerException ignored) {
                onUIThread("{'action':'showMessageBox', 'title':'In App Purchases not ready', 'message':'Please try again in a few seconds.'}");
            }
        } else {
            onUIThread("{'action':'showMessageBox', 'title':'Not supported', 'message':'In-app purchases are not supported on this device.'}");
        }
    }

    /**
     * Closing the popup while an analytics fragment is held by the manager pops one back stack
     * entry, which takes the user off analytics.
     */
    @Override
    public void onUnlockPopupClosed() {
        // Check if we're coming back from analytics
        if(fragment_manager.findFragmentByTag("fragment_analytics") != null) onUIThread("{'action':'popBackStack'}");
    }

    // Helpers
    private void onUIThread(String parameters) {
        // Turns a JSON object string into a Bundle of string values and sends it to msgHandler,
        // which runs its 'action' on the main thread. For example
        // {'action':'showMessageBox','title':'T','message':'M'} gives three keys. org.json accepts
        // single-quoted strings. If parsing fails the bundle is empty and MsgHandler ignores it.
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(parameters);
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                bundle.putString(key.toString(), json.getString(key.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message message = new Message();
        message.setData(bundle);
        msgHandler.sendMessage(message);
    }

    /**
     * If the details pane is already showing, reloads it in place for the new id. Otherwise it
     * goes into the details column on tablet, or over the list on phone with fade animations and a
     * back stack entry. commitAllowingStateLoss lets the commit run even after state has been
     * saved.
     */
    private void loadKeywordDetails(int kwID) {
        keyword_details_fragment = getKeywordDetailsFragment(false);
        keyword_details_fragment.kwID = kwID;

        if (keyword_details_fragment.isVisible()) {
            keyword_details_fragment.loadKeyword();
            keyword_details_fragment.populate_graph_data();
            keyword_details_fragment.update_view();
        } else {
            if (fragment_manager == null) fragment_manager = getSupportFragmentManager();

            FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
            
            if (details_container != null) {
                
                fragment_transaction.replace(details_container.getId(), keyword_details_fragment, "keyword_details");
            } else {
                
                fragment_transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                fragment_transaction.replace(main_container.getId(), keyword_details_fragment, "keyword_details");
                fragment_transaction.addToBackStack("keyword_details");
            }

            fragment_transaction.commitAllowingStateLoss();
        }
        
    }

    /**
     * Clears the pending flag first so a later item details response does not show the popup
     * again. Does nothing for PRO users, and stores the time it was shown.
     */
    void showUnlockPopup() {
        shouldShowUnlockPopup = false;

        if (mProFeaturesEnabled) return;

        UnlockProFragmentDialog fragment = new UnlockProFragmentDialog();
        fragment.setProDetails(proDetails);

        fragment.show(getSupportFragmentManager(), "dialog");

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("unlock_popup_last_shown", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    /**
     * With item details present, posts the popup after timeout ms, or 5000 when timeout is null.
     * Without them, it sets the flag so queryInventory's callback shows the popup 1000 ms after
     * the details arrive. Posting on msgHandler lets onDestroy drop a pending popup.
     */
    void showUnlockPopupDelayed(final Integer timeout) {
        if (proDetails != null) {
            msgHandler.postDelayed(new Runnable() {
                public void run() {
                    onUIThread("{'action':'showUnlockPopup'}");
                }
            }, (timeout != null ? timeout : 5000));
        } else {
            shouldShowUnlockPopup = true;
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; the positive button routes through
     * msgHandler to open the settings screen, and the negative button just closes it.
     */
    void requestIgnoreBatteryOptimization() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.battery_optimization_title)
                .setMessage(R.string.battery_optimization_description)
                .setCancelable(false)
                .setPositiveButton(R.string.battery_optimization_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onUIThread("{'action': 'showBatteryOptimizationSettings'}");
                    }
                })
                .setNegativeButton(R.string.battery_optimization_cancel, null);

        if (!this.isFinishing()) builder.show();
    }

    /**
     * Opens the system list where the user can exempt apps from battery optimization.
     */
    void showBatteryOptimizationSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
    }

    /**
     * Returns the fragment under tag 'keyword_details', or a new one. With force_new it first
     * removes the existing fragment and runs the removal at once, so the new instance does not
     * collide with a stale one under the same tag.
     */
    private KeywordDetailsFragment getKeywordDetailsFragment(Boolean force_new) {
        KeywordDetailsFragment keyword_details_fragment = (KeywordDetailsFragment) fragment_manager.findFragmentByTag("keyword_details");

        if(keyword_details_fragment != null && force_new){
            fragment_manager.beginTransaction().remove(keyword_details_fragment).commit();
            fragment_manager.executePendingTransactions();
            keyword_details_fragment = null;
        }

        if (keyword_details_fragment == null) keyword_details_fragment = new KeywordDetailsFragment();
        return keyword_details_fragment;
    }

    /**
     * Reuses the list under tag 'url_list' if one exists, and pushes the current layout and PRO
     * state into it on each call.
     */
    private UrlListFragment getUrlListFragment() {
        UrlListFragment url_list_fragment = (UrlListFragment) fragment_manager.findFragmentByTag("url_list");

        if (url_list_fragment == null) {
            url_list_fragment = new UrlListFragment();
        }

        url_list_fragment.isTabletLayout = currentLayout.equals("layout_tablet");
        url_list_fragment.setProFeaturesEnabled(mProFeaturesEnabled);

        return url_list_fragment;
    }

    /**
     * Acts only if the list is hidden or a full-width pane covers it on tablet. When a 'url_list'
     * fragment exists, popping one entry reveals it. Otherwise the list is placed fresh, and on
     * tablet the details column gets either the restored keyword details or the placeholder,
     * depending on what was visible before the last recreate.
     */
    private void ShowUrlListFragment() {
        if(!url_list_fragment.isVisible() || (full_width_container != null && full_width_container.getChildCount() > 0)) {
            
            // If fragment is on top of stack, don't keep adding it
            if(fragment_manager.findFragmentByTag("url_list") != null){
                fragment_manager.popBackStackImmediate();
            }else{
                FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
                fragment_transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragment_transaction.replace(main_container.getId(), url_list_fragment, "url_list");

                // Restore the details column on tablets
                if(previousActiveFragment.equals("keyword_details") && currentLayout.equals("layout_tablet")){
                    fragment_transaction.replace(details_container.getId(), keyword_details_fragment, "keyword_details");
                }
                if(previousActiveFragment.equals("") && currentLayout.equals("layout_tablet")){
                    fragment_transaction.replace(details_container.getId(), new KeywordDetailsPlaceholderFragment(), "keyword_details_placeholder");
                }

                fragment_transaction.commit();
            }
        }
    }

    private FAQFragment getFAQFragment(Boolean force_new) {
        FAQFragment faq_fragment = (FAQFragment) fragment_manager.findFragmentByTag("fragment_faq");
        
        if(faq_fragment != null && force_new){
            fragment_manager.beginTransaction().remove(faq_fragment).commit();
            fragment_manager.executePendingTransactions();

            faq_fragment = null;
        }

        if (faq_fragment == null) faq_fragment = new FAQFragment();
        
        return faq_fragment;
    }

    // Load a fragment on top of keywords list or on top of keywords list and keywords details.
    private void ShowFAQFragment() {
        // A new FAQ fragment is forced only after a recreate that changed the layout. If FAQ is
        // not showing, the pane currently stacked is popped first: on phone when the list is
        // hidden, on tablet when the full-width column holds something. Panes therefore replace
        // one another instead of piling up, then FAQ is added with its own back stack entry.
        faq_fragment = getFAQFragment(!previousLayout.equals("") && !currentLayout.equals(previousLayout));

        if (faq_fragment.isVisible()){
            // If it's visible and nothing happened it means that Back was clicked
        } else {
            // If fragment is on top of stack, don't keep adding it
            if(full_width_container != null || url_list_fragment.isVisible()){
                if (full_width_container != null && full_width_container.getChildCount() > 0)
                    fragment_manager.popBackStack();
            } else {
                fragment_manager.popBackStack();
            }

            FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
            fragment_transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            fragment_transaction.replace(full_width_container != null ? full_width_container.getId() : main_container.getId(), faq_fragment, "fragment_faq");
            fragment_transaction.addToBackStack("fragment_faq");
            fragment_transaction.commit();
        }
        
    }

    // Get analytics_fragment or new analytics_fragment if force_new is true (used when changing layout from phone to tablet)
    private AnalyticsFragment getAnalyticsFragment(Boolean force_new) {
        AnalyticsFragment analytics_fragment = (AnalyticsFragment) fragment_manager.findFragmentByTag("fragment_analytics");
        if(analytics_fragment != null && force_new){
            fragment_manager.beginTransaction().remove(analytics_fragment).commit();
            fragment_manager.executePendingTransactions();
            analytics_fragment = null;
        }
        if (analytics_fragment == null) analytics_fragment = new AnalyticsFragment();
        return analytics_fragment;
    }

    // Load a fragment on top of keywords list or on top of keywords list and keywords details.
    private void ShowAnalyticsFragment() {
        // Same stacking as ShowFAQFragment. For non-PRO users it sets willShowPopup before showing
        // and opens the unlock popup afterwards. executePendingTransactions runs the commit at
        // once, so analytics is in place before the popup appears.
        analytics_fragment = getAnalyticsFragment(!previousLayout.equals("") && !currentLayout.equals(previousLayout));

        if(!mProFeaturesEnabled) analytics_fragment.willShowPopup = true;

        if (analytics_fragment.isVisible()) {
            // If it's visible and nothing happened it means that Back was clicked
        } else {
            // If fragment is on top of stack, don't keep adding it
            if(full_width_container != null || url_list_fragment.isVisible()){
                if (full_width_container != null && full_width_container.getChildCount() > 0)
                    fragment_manager.popBackStack();
            } else {
                fragment_manager.popBackStack();
            }

            FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
            fragment_transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            fragment_transaction.replace(full_width_container != null ? full_width_container.getId() : main_container.getId(), analytics_fragment, "fragment_analytics");
            fragment_transaction.addToBackStack("fragment_analytics");
            fragment_transaction.commit();

            fragment_manager.executePendingTransactions();
        }

        if(!mProFeaturesEnabled) showUnlockPopup();

        
    }

    /**
     * Refreshes the list and details fragment references, with a new details fragment only after a
     * layout change, then acts on the entry's title rather than its position, since positions
     * shift when the unlock entry is missing.
     */
    private void onNavDrawerItemSelected(int position) {
        if (fragment_manager == null) fragment_manager = getSupportFragmentManager();

        url_list_fragment = getUrlListFragment();

        keyword_details_fragment = getKeywordDetailsFragment(!previousLayout.equals("") && !currentLayout.equals(previousLayout));
        if (url_list_fragment == null)
            return;

        switch (navDrawerItems.get(position).getTitle()) {
            case "Rankings":
                ShowUrlListFragment();
                break;
            case "Analytics":
                ShowAnalyticsFragment();
                break;
            case "FAQs":
                ShowFAQFragment();
                break;
            case "Unlock PRO Features":
                showUnlockPopup();
                break;
            case "Contact us":
                // Opens a chooser of mail apps through a mailto URI.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@rankapp.example", null));
                startActivity(Intent.createChooser(mailIntent, "Choose an Email client :"));
                break;
            case "Spread the word":
                // Shares a plain-text line through the system share chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Track SERPs even when you're not at your desk https://play.google.com/store/apps/details?id=com.DalvoVan");
                startActivity(Intent.createChooser(sharingIntent, "Share with"));
                break;
            case "Rate DalvoVan":
                // Opens the store page through the market scheme only when some app can handle
                // that URI, so startActivity is not called without a handler.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
                    startActivity(goToMarket);
                }
                break;
        }
    }

    /**
     * Checks one purchase against a remote validation endpoint off the main thread, then applies
     * the result on the main thread. It holds the activity weakly, so a collected activity is
     * skipped in both steps.
     */
    private static class AsyncVerifyPurchaseStatus extends AsyncTask<String, String, String> {
        private WeakReference<DalvoVanActivity> activityWeakReference;
        Boolean validPurchase;

        AsyncVerifyPurchaseStatus(DalvoVanActivity context) {
            activityWeakReference = new WeakReference<>(context);
            validPurchase = false;
        }

        @Override
        protected String doInBackground(String... strings) {
            DalvoVanActivity activity = activityWeakReference.get();
            if (activity == null) return null;

            // strings: purchase token, sku, purchase type ("product" or "subscription")
            // An unreadable response keeps PRO enabled
            iWeb web = new iWeb();
            web.setContext(activity);
            // The request is a GET with type, item id and token as query parameters. The shared
            // count drops here whatever the reply turns out to be.
            String response = web.Get("https://api.rankapp.example/latest/validate_purchase/android?type=" + strings[2] + "&sku=" + strings[1] + "&receipt=" + strings[0]);
            activity.validPurchaseCount--;

            try {
                JSONObject json = new JSONObject(response);

                if (strings[2].equals("product")) {
                    /**
                     * 0 - purchased
                     * 1 - canceled
                     */
                    if (json.getInt("purchaseState") == 0) {
                        // Purchase is valid
                        validPurchase = true;
                        Log.i("SRPBilling", "Purchase state: " + strings[1] + " valid");
                    } else {
                        // Purchase canceled or refunded
                        Log.i("SRPBilling", "Purchase state: " + strings[1] + " canceled");
                    }
                } else if (strings[2].equals("subscription")) {
                    // A subscription counts as valid while it auto-renews, or after cancellation
                    // until expiryTimeMillis passes. For example, a canceled one expiring tomorrow
                    // still unlocks; one that expired yesterday does not.
                    if (json.getBoolean("autoRenewing")) {
                        validPurchase = true;
                        Log.i("SRPBilling", "Subscription active: " + strings[1] + " autoRenewing");
                    }else{
                        Long expiryTimeMillis = json.getLong("expiryTimeMillis");
                        Date expirationDate = new Date(expiryTimeMillis);
                        if(expirationDate.after(new Date())){
                            validPurchase = true;
                            Log.i("SRPBilling", "Subscription canceled: " + strings[1] + " expiring on " + expirationDate.toString());
                        }else{
                            Log.i("SRPBilling", "Subscription canceled: " + strings[1] + " expired on " + expirationDate.toString());
                        }
                    }
                }

            } catch (JSONException e) {
                validPurchase = activity.mProFeaturesEnabled;
                Log.w("SRPBilling", "Purchase validation Lambda didn't return a properly formatted JSON");
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            DalvoVanActivity activity = activityWeakReference.get();
            if (activity == null) return;
            
            // The toast appears only when a purchase just made turns PRO on from off.
            if (activity.purchaseInitiated && !activity.mProFeaturesEnabled && validPurchase) {
                Functions.showToast(activity, "PRO Features Unlocked. Enjoy!");
            }

            if (validPurchase) {
                activity.validPurchaseCount++;
                activity.onUIThread("{'action': 'unlockProFeatures'}");
            } else if (activity.validPurchaseCount <= 0) {
                activity.onUIThread("{'action': 'lockProFeatures'}");
            }

            // Cleared after any result so later validations do not repeat the toast.
            activity.purchaseInitiated = false;
            
        }
    }

    /**
     * Receives billing client events: fetches the item details once setup finishes, starts one
     * validation for each owned purchase, and resets the purchase state on failure.
     */
    private class BillingListener implements BillingManager.BillingUpdatesListener {
        Activity mActivity;

        BillingListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onBillingClientSetupFinished() {
            billingIsSetup = true;
            queryInventory();
        }

        void queryInventory() {
            queryingInventory = true;

            ArrayList<String> skuList = new ArrayList<>();
            // Subscription support picks both the query type and the item id from the same check,
            // so they are chosen together.
            final String type = (mBillingManager.areSubscriptionsSupported() ? "subs" : "inapp");

            final String mSku = (mBillingManager.areSubscriptionsSupported() ? PRO_LEGACY_SKU : PRO_FEATURES_SKU);
            skuList.add(mSku);

            mBillingManager.querySkuDetailsAsync(type, skuList,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                            // Response code 0 is the billing library's OK; on any other code
                            // proDetails keeps its previous value. A popup that was waiting for
                            // the details is shown 1 second later.
                            if (responseCode == 0) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    if (skuDetails.getSku().equals(mSku)) {
                                        proDetails = skuDetails;
                                        if (shouldShowUnlockPopup) {
                                            showUnlockPopupDelayed(1000);
                                        }
                                    }
                                }
                            }

                            // Cleared whatever the response, so onResume can query again.
                            queryingInventory = false;
                        }
            });
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Resets the count to the number of purchases and validates each one on the thread
            // pool, so the checks can run in parallel. An empty list starts no tasks and leaves
            // the PRO state as it was.
            validPurchaseCount = purchases.size();
            Log.d("SRPBilling", "onPurchasesUpdated: found " + Integer.toString(validPurchaseCount) + " purchases");

            for (Purchase purchase : purchases) {
                switch (purchase.getSku()) {
                    // One-time purchase
                    case PRO_FEATURES_SKU:
                        new AsyncVerifyPurchaseStatus((DalvoVanActivity) mActivity)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[] {purchase.getPurchaseToken(), purchase.getSku(), "product"});
                        break;
                    default:
                        // Subscription
                        new AsyncVerifyPurchaseStatus((DalvoVanActivity) mActivity)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[] {purchase.getPurchaseToken(), purchase.getSku(), "subscription"});
                        break;
                }
            }
        }

        @Override
        public void onBillingFailed(int error) {
            // If the user had started a purchase and analytics is showing, pops back off it; the
            // flag is cleared in either case.
            if(purchaseInitiated){
                // Go back from analytics if it's showing
                if (fragment_manager.findFragmentByTag("fragment_analytics") != null && analytics_fragment.isVisible()){
                    onUIThread("{'action':'popBackStack'}");
                }
            }
            purchaseInitiated = false;
        }
    }

    // ListView click listener in the navigation drawer
    private class NavDrawerClickListener implements ListView.OnItemClickListener {
        /**
         * Only records the tap and closes the drawer; the drawer listener runs the entry once the
         * close finishes.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mNavDrawerItemClicked = true;
            mNavDrawerCurrentItem = position;

            if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList)){
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }
    }

    /**
     * Main-thread dispatcher for the action bundles built by onUIThread. Each action name maps to
     * one activity method, and unknown names do nothing.
     */
    private static class MsgHandler extends Handler {
        private DalvoVanActivity activity;

        private MsgHandler(DalvoVanActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after the activity is finishing or destroyed, such as
            // delayed popups; isDestroyed exists only from API 17.
            if(activity == null || activity.isFinishing()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) return;

            Bundle bundle = msg.getData();
            if (bundle == null) return;

            String action = bundle.getString("action");
            if (action == null) return;

            switch (action) {
                case "showMessageBox":
                    if (bundle.containsKey("title") && bundle.containsKey("message"))
                        Functions.showMessageBox(activity, bundle.getString("title"), bundle.getString("message"));
                    break;
                case "showUnlockPopup":
                    activity.showUnlockPopup();
                    break;
                case "unlockProFeatures":
                    activity.unlockProFeatures();
                    break;
                case "lockProFeatures":
                    activity.lockProFeatures();
                    break;
                case "requestIgnoreBatteryOptimization":
                    activity.requestIgnoreBatteryOptimization();
                    break;
                case "showBatteryOptimizationSettings":
                    activity.showBatteryOptimizationSettings();
                    break;
                case "popBackStack":
                    activity.getSupportFragmentManager().popBackStackImmediate();
                    break;
            }

            bundle.clear();
            
        }
    }
}
