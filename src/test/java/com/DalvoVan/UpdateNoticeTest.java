package com.DalvoVan;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One Robolectric test. With a stored URL whose keyword has not been checked yet and a
 * latest_update stamp set to today, the main screen shows its update notice. Tapping the notice's
 * info view opens an AlertDialog titled with the battery optimisation info text.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

    @Before
    public void setUp() throws Exception {
        // Empties the database so only the URL added in the test exists.
        Host.freshDatabase();
    }

    @Test
    public void tappingTheUpdateNoticeInfoExplainsBatteryOptimisation() {
        URL url = new URL("example.com", "us");
        url.keywords.add(new Keyword("red shoes"));
        new DalvoVanDatabase(RuntimeEnvironment.getApplication()).addUrl(url);
        // An update started today: the keyword is not checked yet, so the notice shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("DalvoVan_Preferences", 0).edit()
                .putLong("latest_update", Functions.today().getTimeInMillis()).commit();

        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        // The tap on the info view is what opens the explanation dialog.
        activity.findViewById(R.id.progress_status_info).performClick();

        // The dialog is found as the most recent AlertDialog Robolectric saw, so no other dialog
        // may open after the tap.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.battery_optimization_info_title), Shadows.shadowOf(info).getTitle().toString());
    }
}
