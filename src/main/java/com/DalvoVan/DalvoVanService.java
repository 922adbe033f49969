package com.DalvoVan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.DalvoVan.Helpers.BroadcastMessage;
import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Helpers.iWeb;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Rank;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.SECourtesy;
import com.DalvoVan.Models.SEResult;
import com.DalvoVan.Models.SearchEngine;
import com.DalvoVan.Models.SourceType;
import com.DalvoVan.Models.URL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DalvoVanService extends Service {

    // ------------------------
    // Variables
    // ------------------------

    private static final String TAG = DalvoVanService.class.toString();

    // Communication

    private static final String PREFERENCES = "DalvoVan_Preferences";

    /**
     * These action strings must match the ones used on the activity side.
     */
    private static final String TO_ACTIVITY = "SRPMJ_MSG_TO_ACTIVITY";
    private static final String TO_SERVICE = "SRPMJ_MSG_TO_SERVICE";

    AlarmManager alarmManager;

    // Settings
    SharedPreferences sharedPrefs;

    Boolean proFeatures; // pro mode, allows automatic updates in the background
    Boolean wifiOnly; // automatically updates using Wi-Fi only
    Boolean showNotifications; // displays a notification after updating rankings
    Boolean shouldUpdateOnStart; // automatically updates without asking on app open
    int automaticUpdatesFrequency; // auto updates every X days
    int currentDay;
    Calendar automaticUpdatesTime; // when to automatically perform updates
    Boolean googleSafeSearch; // safe search for Google queries
    Boolean includeSubdomains; // whether or not to look for other subdomains on the root domain

    // Courtesy counters for the search engines so the app doesn't make too many requests at a time.
    long lastRun; // last time we launched the timer
    SECourtesy courtesy;

    iWeb browserGoogle;
    private DalvoVanDatabase db;

    int keywordsUpdatedThisRound; // keywords updated since we clicked update

    /**
     * True while a doWork pass is in progress. It is cleared in cleanup.
     */
    Boolean isRunning;
    Boolean timerSet; // tells us we are waiting for the next cycle to happen

    Boolean updateStarted; // "keep running until we get here".
    Calendar latestUpdate; // "date of the latest update". will only query keywords with older ranks.

    private static final String NOTIFICATION_CHANNEL_DEFAULT = "SERP_SERVICE_00";
    private static final String NOTIFICATION_CHANNEL_FOREGROUND = "SERP_SERVICE_01";
    private static final int NOTIFICATION_ID = 1002331;

    String appState; // tracks whether the app is running, closed or paused

    private ArrayList<BroadcastMessage> broadcastQue; // in case activity is hidden, queue events
    /**
     * Counts up for each queued message, so each message still queued keeps its own ID.
     */
    private int broadcastQueIndex; // gives numeric reference to queued events

    public static final long DAY_CHANGE_TIMER_FREQUENCY = 1800000; // check every 30 minutes for a new day
    public static final long BACKGROUND_TIMER_FREQUENCY = 30000; // retry every 30 seconds

    Boolean serviceReceiverProcessing; // set while the receiver handles a message

    // ------------------------
    // Communication
    // ------------------------
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            serviceReceiverProcessing = true;

            // Any message with an action marks the app as running. appClosed and appPause then
            // override that below.
            if (intent.hasExtra("action")) {
                appState = "running";

                switch (intent.getStringExtra("action")) {

                    case "appClosed": {
                        appState = "closed";
                        break;
                    }

                    case "appPause": {
                        appState = "paused";
                        // Without pro mode, updates only run while the app is in the foreground.
                        if (!proFeatures) {
                            stop();
                        }
                        break;
                    }

                    case "appResume": {
                        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != currentDay) {
                            currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                            broadcastToActivity("{action: 'dayChanged'}", true);
                        }
                        // Without pro mode, resuming always starts an update unless one is already
                        // in progress.
                        if (shouldUpdateOnStart || !proFeatures) {
                            if (!updateStarted) {
                                start();
                            }
                        }
                        break;
                    }

                    case "smallPause": {
                        setTimer(BACKGROUND_TIMER_FREQUENCY); // we want it to be waiting.
                        break;
                    }

                    case "reloadSettings": {
                        load_settings();

                        if (shouldUpdateOnStart && !updateStarted) {
                            start();
                        }
                        break;
                    }

                    case "pullUnReceivedBroadcasts": synchronized (DalvoVanService.this) {
                        if (broadcastQue.size() > 0) {
                            broadcastToActivity("{action: 'batch_start'}", false);
                            // After the replay the whole queue is cleared. Replayed messages
                            // therefore no longer wait for a confirmation.
                            ArrayList<BroadcastMessage> queueCopy = (ArrayList<BroadcastMessage>) broadcastQue.clone();
                            for (BroadcastMessage m : queueCopy) {
                                broadcastToActivity(m);
                            }
                            queueCopy.clear();
                            broadcastQue.clear();
                            broadcastToActivity("{action: 'batch_end'}", false);
                        }
                        break;
                    }

                    case "confirmation": synchronized (DalvoVanService.this) {
                        if (intent.hasExtra("msgID")) {
                            // Here msgID arrives as a string. Integer.parseInt throws if it is not
                            // numeric.
                            int id = Integer.parseInt(intent.getStringExtra("msgID"));
                            // The loop iterates over a copy because the original list is modified
                            // inside it. Only the first message with a matching ID is removed.
                            ArrayList<BroadcastMessage> queueCopy = (ArrayList<BroadcastMessage>) broadcastQue.clone();
                            for (BroadcastMessage m : queueCopy) {
                                if (m != null && m.id == id) {
                                    broadcastQue.remove(m);
                                    break;
                                }
                            }
                        }
                        break;
                    }

                    case "triggerSoftUpdate": { // don't set update time as updated.
                        // start updating from zero.
                        keywordsUpdatedThisRound = 0;

                        start(true);
                        break;
                    }

                    case "triggerUpdate": {
                        // start updating from zero.
                        keywordsUpdatedThisRound = 0;

                        start();
                        break;
                    }
                }

                // The msgID of the incoming message is echoed back so the sender can stop waiting
                // for it. It is read as an int extra, which yields -1 if the extra is not an int.
                if (!intent.getStringExtra("action").equals("confirmation")) {
                    // if a message ID is present, confirm
                    if (intent.hasExtra("msgID")) {
                        broadcastToActivity("{action: 'confirmation', msgID: '" + Integer.toString(intent.getIntExtra("msgID", -1)) + "'}", false);
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ...");

        // Runs as a foreground service with a notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
            this.startForeground(1, buildForegroundNotification());
        }

        db = new DalvoVanDatabase(getApplicationContext());
        sharedPrefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        courtesy = new SECourtesy();

        updateStarted = false;
        load_settings();

        browserGoogle = new iWeb();
        browserGoogle.setCourtesy(courtesy);
        browserGoogle.setContext(getApplicationContext());

        isRunning = false;
        timerSet = false;

        keywordsUpdatedThisRound = 0;

        appState = "closed";
        currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);

        // Communication

        broadcastQue = new ArrayList<>();
        broadcastQueIndex = 0;

        // listen to app
        if (serviceReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(TO_SERVICE);
            // Not exported, so only broadcasts from inside the app reach this receiver. Outgoing
            // broadcasts are likewise limited to this package.
            ContextCompat.registerReceiver(this, serviceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            serviceReceiverProcessing = false;
        }

        // Ask the app to pull any broadcasts it hasn't received yet.
        broadcastToActivity("{action: 'pullUnReceivedBroadcasts'}", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ...");

        // run as a foreground service with a notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForeground(1, buildForegroundNotification());
        }

        // The alarm that started this call has been consumed, so doWork must set a new one. The
        // isRunning check keeps a second doWork from starting while one is still in progress.
        timerSet = false;
        if (!isRunning) {
            isRunning = true;
            new asyncDoWork().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
        } else if (intent != null) {
            ServiceSensorReceiver.completeWakefulIntent(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
        }

        Log.d(TAG, "onDestroy: ...");

        // if no timer is pending, restart ourselves after being terminated.
        if (!timerSet) {
            sendBroadcast(new Intent(getApplicationContext(), ServiceSensorReceiver.class));
        }
    }

    // runs doWork off the main thread
    private class asyncDoWork extends AsyncTask<Intent, Integer, Long> {
        protected Long doInBackground(Intent... params) {
            doWork();
            // releases the wake lock that ServiceSensorReceiver took for this start
            if (params[0] != null) ServiceSensorReceiver.completeWakefulIntent(params[0]);
            return null;
        }
    }

    // doWork queues messages on its own thread while the receiver replays and confirms them on
    // the main thread, so both hold the service's lock while they touch broadcastQue.
    private synchronized void broadcastToActivity(String msg, boolean putInQue) {
        Intent intent = new Intent();
        intent.setAction(TO_ACTIVITY);
        intent.setPackage(getPackageName());
        try {
            JSONObject json = new JSONObject(msg);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString converts numbers and booleans to text, so every extra built from the
                // JSON is a string.
                intent.putExtra(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Messages are queued and tagged with msgID only while the app is not closed. When closed,
        // they are broadcast once with no ID and never replayed.
        if (!appState.equals("closed")) {
            if (putInQue) {
                broadcastQueIndex++;
                broadcastQue.add(new BroadcastMessage(broadcastQueIndex, msg));
                // add message ID.
                intent.putExtra("msgID", broadcastQueIndex);
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Replays a queued message under its original ID. It is dropped while the app is closed. If
     * the JSON fails to parse, the intent is still sent with whatever keys were copied.
     */
    private void broadcastToActivity(BroadcastMessage m) {
        if (appState.equals("closed")) { // don't send messages if closed
            return;
        }
        Intent intent = new Intent();
        intent.setAction(TO_ACTIVITY);
        intent.setPackage(getPackageName());
        try {
            JSONObject json = new JSONObject(m.msg);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                intent.putExtra(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("msgID", m.id);

        sendBroadcast(intent);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // The Wi-Fi restriction applies only when wifiOnly and proFeatures are both on. Any
        // connected network is accepted otherwise.
        return networkInfo != null && networkInfo.isConnected() && (!wifiOnly || !proFeatures || networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Binds the whole process to Wi-Fi. With several Wi-Fi networks the last one bound wins. A
     * network without capabilities or info is skipped.
     */
    private void useWiFiIfAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = conManager.getAllNetworks();
            for (Network network : networks) {
                boolean isWifi;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    NetworkCapabilities cap = conManager.getNetworkCapabilities(network);
                    if (cap == null) {
                        continue;
                    }
                    isWifi = cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                } else {
                    NetworkInfo netInfo = conManager.getNetworkInfo(network);
                    if (netInfo == null) {
                        continue;
                    }
                    isWifi = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
                }

                if (isWifi) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        conManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            }
        }
    }

    public void load_settings() {
        includeSubdomains = sharedPrefs.getBoolean(getString(R.string.pref_include_subdomains), true);
        wifiOnly = sharedPrefs.getBoolean(getString(R.string.pref_wifi_only), false);
        showNotifications = sharedPrefs.getBoolean(getString(R.string.pref_notifications), true);
        shouldUpdateOnStart = sharedPrefs.getBoolean(getString(R.string.pref_update_on_start), true);

        // This preference is stored as a string and must parse as an integer. A value of 0 turns
        // off scheduled updates.
        automaticUpdatesFrequency = Integer.parseInt(sharedPrefs.getString(getString(R.string.pref_automatic_updates), "1"));

        // The default is midnight today. Only the hour and minute are used later.
        automaticUpdatesTime = Calendar.getInstance();
        automaticUpdatesTime.set(Calendar.HOUR_OF_DAY, 0);
        automaticUpdatesTime.set(Calendar.MINUTE, 0);

        Long time = sharedPrefs.getLong(getString(R.string.pref_automatic_updates_time), automaticUpdatesTime.getTimeInMillis());
        automaticUpdatesTime.setTimeInMillis(time);

        googleSafeSearch = sharedPrefs.getBoolean(getString(R.string.pref_safe_mode), false);

        proFeatures = sharedPrefs.getBoolean(getString(R.string.pref_pro), false);

        // The courtesy counters are persisted so pending waits and request counts survive a
        // service restart.
        courtesy.waitGoogle = sharedPrefs.getInt("courtesy_google", 0);
        courtesy.requestsGoogle = sharedPrefs.getInt("requests_google", 0);
        courtesy.lastCountResetGoogle = sharedPrefs.getLong("last_count_reset_google", 0);
        courtesy.dailyRequestsGoogle = sharedPrefs.getInt("daily_requests_google", 0);
        courtesy.lastDailyCountResetGoogle = sharedPrefs.getLong("last_daily_count_reset_google", 0);

        // Defaulting to now makes the first elapsed-time report to the courtesy counters close to
        // zero.
        lastRun = sharedPrefs.getLong("last_run", Calendar.getInstance().getTimeInMillis());

        updateStarted = sharedPrefs.getBoolean("update_started", false);

        // The default is yesterday at the configured update time, with seconds cleared. For
        // example, a time of 07:30 gives yesterday at 07:30:00.000.
        latestUpdate = Calendar.getInstance();
        latestUpdate.set(Calendar.HOUR_OF_DAY, automaticUpdatesTime.get(Calendar.HOUR_OF_DAY));
        latestUpdate.set(Calendar.MINUTE, automaticUpdatesTime.get(Calendar.MINUTE));
        latestUpdate.set(Calendar.SECOND, 0);
        latestUpdate.set(Calendar.MILLISECOND, 0);
        latestUpdate.add(Calendar.DAY_OF_MONTH, -1);

        time = sharedPrefs.getLong("latest_update", latestUpdate.getTimeInMillis());
        latestUpdate.setTimeInMillis(time);
    }

    public void start() {
        start(false);
    }

    /**
     * A soft start keeps the current latestUpdate, so keywords already ranked since then are not
     * queried again. A normal start moves latestUpdate to today, which makes every older ranking
     * pending.
     */
    public void start(boolean soft) {
        updateStarted = true;

        SharedPreferences.Editor ed = sharedPrefs.edit();

        if (!soft) {
            latestUpdate = Functions.today();
            ed.putLong("latest_update", latestUpdate.getTimeInMillis());
            broadcastToActivity("{action: 'updateStarted', startTime: '" + latestUpdate.getTimeInMillis() + "'}", false);
        }
        ed.putBoolean("update_started", true);
        ed.apply();
        Log.v(TAG, "Update started using the date: " + latestUpdate.getTime());

        // The alarm fires almost immediately. That reaches onStartCommand and then doWork.
        setTimer(100); // run as soon as possible
    }

    public void stop() {
        updateStarted = false;
        broadcastToActivity("{action: 'updateStopped'}", false);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean("update_started", false);
        ed.apply();
        Log.v(TAG, "Update stopped");
    }

    private void doWork() {
        SEResult result;

        // 1) if the update process is not started and pro mode is on, update if after next schedule update
        // 2) if the update process has been started and you can still run, continue
        if ((!updateStarted && proFeatures && automaticUpdatesFrequency > 0)) {
            Calendar nextScheduledUpdate = Calendar.getInstance();
            nextScheduledUpdate.setTimeInMillis(latestUpdate.getTimeInMillis());
            nextScheduledUpdate.add(Calendar.DAY_OF_MONTH, automaticUpdatesFrequency);
            nextScheduledUpdate.set(Calendar.HOUR_OF_DAY, automaticUpdatesTime.get(Calendar.HOUR_OF_DAY));
            nextScheduledUpdate.set(Calendar.MINUTE, automaticUpdatesTime.get(Calendar.MINUTE));


            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault());
            Log.v(TAG, "Next expected update: " + formatter.format(nextScheduledUpdate.getTime()) + ", now: " + formatter.format(Calendar.getInstance().getTime()));

            if (Calendar.getInstance().after(nextScheduledUpdate)) {
                // start() sets a 100 ms timer, so the next pass goes straight into the update
                // branch.
                start();
            } else {
                // wait until the next day's call.
                waitUntilNextDay();
            }
            // return here to make sure we don't fall in any of the other if statements
            cleanup();
            return;
        }

        // stop, we shouldn't be running.
        if (!allowedToRun()) {
            // With the app open and update-on-start enabled, the check retries every 30 s. In
            // every other case it checks again every 30 minutes.
            if (appState.equals("running") && shouldUpdateOnStart) {
                setTimer(BACKGROUND_TIMER_FREQUENCY);
            } else {
                waitUntilNextDay();
            }
            cleanup();
            return;
        }

        // stop, we have no internet connection.
        if (!isNetworkAvailable()) {
            if (!appState.equals("closed")) {
                broadcastToActivity("{action: 'showConnectionRequiredMessage'}", false);
            }
            setTimer(BACKGROUND_TIMER_FREQUENCY); // we want it to be waiting.
            cleanup();
            return;
        }

        useWiFiIfAvailable();

        updateStarted = true;
        SharedPreferences.Editor ed = sharedPrefs.edit();
        // Tells the courtesy counters how many milliseconds have passed since the previous run, so
        // the pending wait can shrink.
        courtesy.TimePassed(Calendar.getInstance().getTimeInMillis() - lastRun);
        ed.putInt("courtesy_google", courtesy.waitGoogle);
        ed.apply();

        // check if there's any work left to do
        int keywordsUpToDate = db.getKeywordsUpdatedSince(latestUpdate);
        int keywordCount = db.getKeywordCount();
        // Nothing is pending once every keyword has a ranking on or after latestUpdate. The
        // completion notification is shown only if this round actually updated something, so an
        // idle check stays silent.
        if (keywordsUpToDate == keywordCount) {
            if (keywordsUpdatedThisRound > 0) {
                // done updating
                if (showNotifications) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed ID means each completion notice replaces the previous one.
                    notificationManager.notify(NOTIFICATION_ID, buildUpdatingDoneNotifications());
                }
                keywordsUpdatedThisRound = 0;
            }
            stop();
            waitUntilNextDay();

            // we're done updating.
            cleanup();
            return;
        }

        // Update Google once the courtesy wait is over
        if (courtesy.waitGoogle == 0) {
            // get the keywords whose rankings are older than the latest update.
            Log.v(TAG, "Looking for rankings that haven't been updated on or after: " + latestUpdate.getTime());
            URL u = db.getKeywordsPendingGoogleUpdate(latestUpdate);
            Log.v(TAG, "Updating " + u.keywords.size() + " rankings...");
            for (Keyword keyword : u.keywords) {
                broadcastToActivity("{action: 'updateKeyword', id: '" + keyword.id + "', updatingGoogle: 'true'}", true);

                result = keyword.findRank(SearchEngine.Google, u.url, u.country, browserGoogle, includeSubdomains, googleSafeSearch);

                // we are not entirely sure of the rankings. something went wrong and the estimator has estimated it for us.
                Boolean estimated = false;

                // A -3 result means no real rank was obtained. The value is estimated from the
                // latest real ranking instead, and it is stored with the flag 0 rather than 1.
                if (result.rank == Rank.BANNED) { // if we have a fallback value to use.

                    // This method fluctuates by rank by a small number from the latest recorded rank.
                    result = estimateRanking(db.getLatestRealRanking(keyword.id, SearchEngine.Google));

                    estimated = true;
                }

                // -2: not found
                if (result.rank > 0 || result.rank == Rank.NOT_FOUND) {
                    // Only a real search request starts the courtesy wait. Estimated results sleep
                    // locally and make no request.
                    if (!estimated) {
                        courtesy.waitForGoogle();
                    }
                    db.updateRanking(keyword.id, SearchEngine.Google, result.rank, result.foundUrl, estimated ? SourceType.ESTIMATED : SourceType.REAL);
                }

                // These edits are applied before the activity hears of the new rank, since it reads
                // the courtesy wait from them; last_run is applied after the loop.
                ed.putInt("courtesy_google", courtesy.waitGoogle);
                ed.putInt("requests_google", courtesy.requestsGoogle);
                ed.putLong("last_count_reset_google", courtesy.lastCountResetGoogle);
                ed.putInt("daily_requests_google", courtesy.dailyRequestsGoogle);
                // The daily reset time is written only while the daily count is 0 or 1.
                if (courtesy.dailyRequestsGoogle <= 1) {
                    ed.putLong("last_daily_count_reset_google", courtesy.lastDailyCountResetGoogle);
                }
                ed.apply();

                broadcastToActivity("{action: 'updateKeyword', id: " + keyword.id + ", newGoogleRank: " + result.rank + "}", true);

                keywordsUpToDate += 1;
                keywordsUpdatedThisRound += 1;
            }
        }

        // apply edits
        lastRun = Calendar.getInstance().getTimeInMillis();
        ed.putLong("last_run", lastRun);
        ed.apply();

        // set new timer
        long waitTime = (keywordsUpToDate >= keywordCount) ? 100 : getTimerFrequency(courtesy);
        setTimer(waitTime);

        // should stop.
        cleanup();
    }

    private void waitUntilNextDay() {
        setTimer(DAY_CHANGE_TIMER_FREQUENCY);
    }

    /**
     * Clearing isRunning lets the next onStartCommand launch a new doWork.
     */
    private void cleanup() {
        isRunning = false;

        // removes the foreground notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes only the foreground notification (ID 1). The completion notification uses
            // NOTIFICATION_ID, so it stays visible.
            stopForeground(true);
        }
    }

    private void setTimer(final long frequency) {
        Intent i = new Intent(getApplicationContext(), ServiceSensorReceiver.class);
        // A fixed request code and identical intent mean every call replaces the previous alarm,
        // so at most one is ever outstanding.
        PendingIntent pending = PendingIntent.getBroadcast(this.getApplicationContext(), 111222111, i, 0);

        // From KitKat on, set() may be delayed, so setExact is used. Elapsed-realtime alarms are
        // not shifted by wall-clock changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + frequency), pending);
            Log.v(TAG, "Next update in: " + frequency);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + frequency, pending);
            Log.v(TAG, "Next update in: " + frequency);
        }
        timerSet = true;
    }

    private long getTimerFrequency(SECourtesy c) {
        // Caps the wait at the 30-minute day-change interval.
        return (c.waitGoogle < DAY_CHANGE_TIMER_FREQUENCY) ? c.waitGoogle : DAY_CHANGE_TIMER_FREQUENCY;
    }

    private Boolean allowedToRun() {
        return (updateStarted && (proFeatures || appState.equals("running")));
    }

    private SEResult estimateRanking(Ranking latestRanking) {

        // Sleep for one second to simulate a search request
        try {
            // The one-second sleep keeps estimated keywords paced like real requests.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }

        // No earlier ranking, or an earlier "not found" (-2), yields "not found" again.
        if (latestRanking == null) {
            return new SEResult(Rank.NOT_FOUND, null);
        }

        Log.v(TAG, "Estimating ranking for " + latestRanking.searchEngine + " ...");

        int currentRanking = latestRanking.rank;

        if (currentRanking == Rank.NOT_FOUND) {
            return new SEResult(Rank.NOT_FOUND, null);
        }

        // randomly up, down, or unchanged.
        int[] rankChanges = new int[]{-1, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        Random rnd = new Random();
        int rnIndex = rnd.nextInt(10);
        currentRanking += rankChanges[rnIndex];

        // cap where valid
        currentRanking = Math.min(Math.max(currentRanking, 1), 100);

        // return using the last known found url.
        return new SEResult(currentRanking, latestRanking.foundUrl);
    }

    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Update complete channel
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_DEFAULT) == null) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String name = "Update complete";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_DEFAULT, name, importance);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Update in progress channel
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_FOREGROUND) == null) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String name = "Update in progress";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_FOREGROUND, name, importance);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    private Notification buildForegroundNotification() {
        Intent notificationIntent = new Intent(this, DalvoVanActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DalvoVanActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_FOREGROUND);

        return notificationBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setContentTitle("Updating rankings...").setContentText("Querying search engines for today's rankings.")
                .setContentIntent(pendingIntent)
                .build();
    }

    private Notification buildUpdatingDoneNotifications() {

        Intent notificationIntent = new Intent(getApplicationContext(), DalvoVanActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(DalvoVanActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_DEFAULT);

        return notificationBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setTicker("DalvoVan ranks updated")
                .setContentTitle("DalvoVan ranks updated")
                .setContentText("Tap to see the latest rankings.")
                .setContentIntent(pendingIntent)
                .build();
    }
}
