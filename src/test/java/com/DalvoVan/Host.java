package com.DalvoVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SearchServer;

import java.lang.reflect.Field;
import java.time.Duration;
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
     * AsyncTasks handed over and not yet finished, counted as they are handed over: a pool's
     * active count misses a task whose thread has not picked it up yet.
     */
    private final AtomicInteger background = new AtomicInteger();

    /** Launches the app as its launcher icon does and lets it settle; the search stand-in answers its searches. */
    public DalvoVanActivity launch() {
        SearchServer.start();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            background.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    background.decrementAndGet();
                }
            });
        });
        controller = Robolectric.buildActivity(DalvoVanActivity.class).setup();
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
            if (background.get() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (application.peekNextStartedService() == null) return condition.getAsBoolean();
            }
            sleep();
        }
        return false;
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
