/*
 * Checks the first start with an empty database: the main screen's title, the drawer's items in
 * order, the empty-list indicator, and that the service was started.
 */
package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.DalvoVan.Controls.NavDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        // A fresh helper, so the database starts empty.
        Host.freshDatabase();
    }

    @Test
    public void startShowsRankingsWithDrawerAndEmptyList() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        // Runs for one second, so the service started at launch gets its start command.
        host.run(1000);

        assertEquals("Rankings", activity.getTitle().toString());

        ListView drawer = activity.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            titles.add(((NavDrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(Arrays.asList("Rankings", "Analytics", "FAQs", "Unlock PRO Features", "Contact us", "Spread the word", "Rate DalvoVan"), titles);

        View empty = activity.findViewById(R.id.no_url_indicator);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // host.service is set only once Host starts the service from the recorded intent.
        assertTrue(host.service != null);
    }
}
