package com.DalvoVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.DalvoVan.Controls.NavDrawerItem;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SearchServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android that Robolectric only records: it creates and starts the service that
 * the app starts, delivers the alarms that the service sets, and idles the main looper while the
 * background work runs.
 */
public class Host {
    public ActivityController<DalvoVanActivity> controller;
    public DalvoVanService service;
    private ServiceController<DalvoVanService> serviceController;
    /**
     * AsyncTasks started and not yet finished. An idle pool thread that has just been handed a
     * task does not count as active yet, so settle counts the tasks itself.
     */
    private static final AtomicInteger pending = new AtomicInteger();

    public Host() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    /** Launches the app as its launcher icon does and lets it settle; the search stand-in answers its searches. */
    public DalvoVanActivity launch() {
        SearchServer.start();
        controller = Robolectric.buildActivity(DalvoVanActivity.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Ends the app as the system does when it kills the process in the background, and starts it
     * again from the state it saved, as when the user comes back to it.
     */
    public DalvoVanActivity restore() {
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(DalvoVanActivity.class).setup(state);
        settle();
        return controller.get();
    }

    /**
     * Runs the host until nothing is left to do within the given time: started services get
     * their start command, and alarms due within that time fire, the clock moving on to them.
     */
    public void run(long withinMs) {
        runUntil(() -> false, withinMs);
    }

    /**
     * Runs the host as run does, but stops as soon as the condition holds (it is checked each
     * time the main looper has idled). Returns whether it held.
     */
    public boolean runUntil(BooleanSupplier condition, long withinMs) {
        long until = SystemClock.elapsedRealtime() + withinMs;
        while (true) {
            if (settle(condition)) return true;
            ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
            if (next == null || next.triggerAtTime > until) return false;
            long wait = next.triggerAtTime - SystemClock.elapsedRealtime();
            if (wait > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
                // The service measures time with Calendar, which Robolectric's clock does not move:
                // its last run moves back by the time the clock moved on.
                if (service != null) service.lastRun -= wait;
            }
            alarms.fireAlarm(next);
        }
    }

    /** Idles the main looper and starts services until the background work has finished. */
    public void settle() {
        settle(() -> false);
    }

    private boolean settle(BooleanSupplier condition) {
        ShadowApplication application = shadowOf((android.app.Application) context());
        for (int round = 0; round < 600; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Intent started = application.getNextStartedService();
            if (started != null) {
                startService(started);
                continue;
            }
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (pending.get() == 0 && background.getActiveCount() == 0 && background.getQueue().isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (application.peekNextStartedService() == null) return condition.getAsBoolean();
            }
            sleep();
        }
        return false;
    }

    /**
     * Lets time pass frame by frame, drawing the window as the display does: the drawer's slide
     * runs in those draw passes, and Robolectric does not draw by itself.
     */
    public void frames(long ms) {
        View decor = controller.get().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        settle();
    }

    /** Opens the drawer with the home button, taps the item with this title and lets the drawer close. */
    public void drawerItem(String title) {
        frames(2000); // the drawer the app shows once on its first start
        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        frames(500);
        ListView list = controller.get().findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavDrawerItem) list.getAdapter().getItem(i)).getTitle().equals(title)) list.performItemClick(list.getChildAt(i), i, i);
        }
        frames(500);
    }

    private void startService(Intent intent) {
        if (!DalvoVanService.class.getName().equals(intent.getComponent().getClassName())) return;
        if (serviceController == null) {
            serviceController = Robolectric.buildService(DalvoVanService.class, intent).create();
            service = serviceController.get();
        }
        serviceController.withIntent(intent).startCommand(0, 1);
    }

    /**
     * The database helper is a process-wide singleton, and Robolectric gives each test a new
     * application: each test opens its own database.
     */
    public static void freshDatabase() throws Exception {
        Field instance = Class.forName("com.DalvoVan.Helpers.DalvoVanDatabaseHelper").getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((SQLiteOpenHelper) instance.get(null)).close();
        instance.set(null, null);
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, and Robolectric gives each test
     * a new files directory: each test that shares a file clears it.
     */
    public static void freshFileProvider() throws Exception {
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
