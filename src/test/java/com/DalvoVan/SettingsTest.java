/*
 * Robolectric tests that change choices on the Settings screen, opened from the main screen's
 * menu, and then check that they are shown again and that they shape the next rank check. Before
 * each test, setUp empties the database, stores one URL with one keyword, starts the SearchServer
 * and clears its request log, so the asserted request lists hold only this run's traffic. launch
 * creates the Host and the main activity, and must run before openSettings, which needs main.
 * openSettings builds Settings from the intent the menu started. back hands Settings' result to
 * main, as the framework would.
 */
package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;

import com.DalvoVan.Controls.CountrySelect;
import com.DalvoVan.Models.Country;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import standin.SearchServer;

/** Settings, opened from the main screen's menu, and the code that reads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    DalvoVanDatabase db;
    /**
     * The SearchServer's log of request paths, emptied in setUp; the refresh tests compare it
     * whole, so any extra request fails them.
     */
    List<String> requests;
    Host host;
    DalvoVanActivity main;

    @Before
    public void setUp() throws Exception {
        // The database is emptied before it is opened, so no URLs from an earlier test reach this
        // one.
        Host.freshDatabase();
        db = new DalvoVanDatabase(RuntimeEnvironment.getApplication());
        URL url = new URL("example.com", "us");
        // This is the only keyword, so a refresh makes exactly one search request.
        url.keywords.add(new Keyword("shoe repair", Functions.today().getTimeInMillis()));
        db.addUrl(url);
        requests = SearchServer.start().requests();
        requests.clear();
    }

    @Test
    public void changedSettingsShowAgainAndTheNextRankCheckUsesThem() {
        launch();
        SettingsActivity settings = openSettings();
        // Each click lands on the checkbox's parent row, as a user's tap would, and flips one
        // setting. From their defaults, safe search ends on and subdomains and notifications end
        // off, which is what the assertions check after Settings is reopened.
        row(settings, R.id.settings_safe_mode).performClick();
        row(settings, R.id.settings_include_subdomains).performClick();
        row(settings, R.id.settings_notification).performClick();
        CountrySelect country = settings.findViewById(R.id.settings_default_country);
        // The spinner is moved by index; find throws if the code is missing, so a test with a bad
        // code fails by naming it.
        country.setSelection(country.countryList.indexOf(find(country, "de")));
        host.settle();
        back(settings);

        // Settings is opened a second time from stored state, so these checks prove the choices
        // were saved and not just held in the first screen.
        settings = openSettings();
        assertTrue(checked(settings, R.id.settings_safe_mode));
        assertFalse(checked(settings, R.id.settings_include_subdomains));
        assertFalse(checked(settings, R.id.settings_notification));
        country = settings.findViewById(R.id.settings_default_country);
        assertEquals("de", country.countryList.get(country.getSelectedItemPosition()).code);
        back(settings);

        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // Five simulated minutes give enough time for the courtesy wait of a minute per Google
        // request and for the search itself.
        host.run(5 * 60000);
        // safe search asks with its flag; without subdomains blog.example.com (2nd) doesn't count
        assertEquals(List.of("/patterns.json", "/search?USshoe+repair&safe=active"), requests);
        // The result page has blog.example.com at 2 and example.com at 3. With subdomains off the
        // first does not count, so the stored rank is 3 and not 2.
        assertEquals(3, db.getUrls().get(0).keywords.get(0).getLastRank("G").rank);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are off, so no notification titled "DalvoVan ranks updated" may have been
        // posted.
        assertFalse(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "DalvoVan ranks updated".equals(String.valueOf(shadowOf(n).getContentTitle()))));
    }

    @Test
    public void withoutProTheProSettingsStayHiddenAndTheirReadersUseDefaults() {
        // PRO settings stored earlier: screen may turn off, Wi-Fi only
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DalvoVan_Preferences", 0);
        // commit writes synchronously, so the stored PRO values are present before the app starts
        // and reads them.
        prefs.edit().putBoolean("pref_screen_on", false).putBoolean("pref_wifi_only", true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile connection is active. If the stored Wi-Fi only choice were obeyed, the refresh
        // would send no search, so the request list below shows it was ignored.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        launch();

        SettingsActivity settings = openSettings();
        // Without PRO the whole PRO section of Settings is hidden, so these two stored values
        // cannot be changed.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_pro_features).getVisibility());
        back(settings);

        UrlListFragment list = (UrlListFragment) main.getSupportFragmentManager().findFragmentByTag("url_list");
        // The stored false is ignored: the list keeps the screen on, the default.
        assertTrue(list.keep_screen_on);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        host.run(5 * 60000);
        assertEquals(List.of("/patterns.json", "/search?USshoe+repair"), requests);
    }

    void launch() {
        host = new Host();
        main = host.launch();
        // One simulated second lets the main screen finish its start-up work.
        host.run(1000);
    }

    SettingsActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Robolectric only records a started activity, so Settings is built here from the intent
        // the menu item asked for.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Back: Settings finishes with its result, and the main screen gets it. */
    void back(SettingsActivity settings) {
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.isFinishing());
        // The result code Settings set is handed to main along with an intent naming
        // SettingsActivity and no data. This is how main learns that Settings closed.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), shadowOf(settings).getResultCode(), null);
        host.settle();
    }

    static View row(Activity settings, int checkbox) {
        // The tappable row is the checkbox's parent, not the checkbox itself.
        return (View) settings.findViewById(checkbox).getParent();
    }

    static boolean checked(Activity settings, int checkbox) {
        return ((CheckBox) settings.findViewById(checkbox)).isChecked();
    }

    static Country find(CountrySelect select, String code) {
        for (Country country : select.countryList) if (country.code.equals(code)) return country;
        throw new AssertionError("no country " + code);
    }
}
