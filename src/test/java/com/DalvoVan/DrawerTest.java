/*
 * Drives the main activity through Host by opening drawer entries and checking what each one
 * shows. The tests cover the Analytics tabs, the time-frame spinner and the unlock-pro offer
 * dialog, and recreation after the process is killed. They also cover the two-pane layout on a
 * large screen and the intents started by the contact, share and rate entries. host.settle lets
 * queued work run before each check.
 */
package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.SourceType;
import com.DalvoVan.Models.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh database; some then add rows before launching.
        Host.freshDatabase();
    }

    @Test
    public void analyticsWithoutProShowsTabsUnderTheOfferAndClosingGoesBack() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.drawerItem("Analytics");

        assertEquals("Analytics", activity.getTitle().toString());
        // The strip's children are TextViews in page order, so child 0 is the first page title.
        ViewGroup tabs = activity.findViewById(R.id.pager_tab_strip);
        assertEquals("Summary", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Details", ((TextView) tabs.getChildAt(1)).getText().toString());
        // The time-frame spinner is the action view of an options menu item.
        Spinner timeFrame = (Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_select_timeframe).getActionView();
        assertEquals("Last 24 hours", timeFrame.getSelectedItem());
        // Without Pro, the first summary value stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.analytics_summary_val1)).getText().toString());

        // The offer is the dialog tagged "dialog"; the close button sits on the first page of its
        // pager.
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((ViewPager) offer.getView().findViewById(R.id.unlock_pro_viewpager)).getChildAt(0).findViewById(R.id.close_btn).performClick();
        host.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Closing the offer leaves Analytics and returns to Rankings.
        assertEquals("Rankings", activity.getTitle().toString());
    }

    @Test
    public void analyticsComesBackWithItsTimeFramesAndPagesAfterTheProcessWasKilled() {
        URL url = new URL("example.com", "us");
        Keyword keyword = new Keyword("red shoes");
        // The L makes the product a long: 40*24*3600 is 3456000, and times 1000 gives 3456000000,
        // which an int could not hold.
        keyword.rankings.add(new Ranking("G", 10, "", System.currentTimeMillis() - 40 * 24 * 3600 * 1000L, SourceType.REAL));
        url.keywords.add(keyword);
        new DalvoVanDatabase(RuntimeEnvironment.getApplication()).addUrl(url);
        Host host = new Host();
        host.launch();
        host.drawerItem("Analytics");
        // Index 4 is the last of the five entries, "All time".
        timeFrame(host.controller.get()).setSelection(4);
        host.settle();

        DalvoVanActivity activity = host.restore();
        // After the restore, the spinner still has its five entries and keeps the chosen one.
        assertEquals(5, timeFrame(activity).getCount());
        assertEquals("All time", timeFrame(activity).getSelectedItem());
        AnalyticsFragment analytics = (AnalyticsFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_analytics");
        // Both pages are added again after the restore.
        assertTrue(analytics.summaryFragment.isAdded() && analytics.detailedFragment.isAdded());
        assertTrue(analytics.summaryFragment.viewBlocked);
        // the offer came back too: an unpaid buy from it goes back from Analytics
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((ViewPager) offer.getView().findViewById(R.id.unlock_pro_viewpager)).getChildAt(0).findViewById(R.id.buy_btn).performClick();
        host.settle();
        assertEquals("Rankings", activity.getTitle().toString());
    }

    /**
     * Reads the spinner again from whichever activity instance is passed, since the restore
     * creates a new one.
     */
    static Spinner timeFrame(DalvoVanActivity activity) {
        return (Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_select_timeframe).getActionView();
    }

    @Test
    public void faqsShowsTheFaqAndBackReturnsToRankings() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.drawerItem("FAQs");
        assertEquals("FAQs", activity.getTitle().toString());

        // Back goes through the dispatcher, and settle lets the fragment change finish.
        activity.getOnBackPressedDispatcher().onBackPressed();
        host.settle();
        assertEquals("Rankings", activity.getTitle().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsDetailsBesideTheListAndFaqsAndAnalyticsOverBoth() {
        URL url = new URL("example.com", "us");
        // The keyword carries a checked date of now, so it is in the list from the start.
        url.keywords.add(new Keyword("red shoes", System.currentTimeMillis()));
        new DalvoVanDatabase(RuntimeEnvironment.getApplication()).addUrl(url);
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // On a large screen a placeholder fills the details pane from the start.
        assertEquals(R.id.details_container, fragments.findFragmentByTag("keyword_details_placeholder").getId());

        // Clicking a row replaces the placeholder with keyword_details in the same container.
        RankCheckTest.row(activity, "red shoes").performClick();
        host.settle();
        assertEquals(R.id.details_container, fragments.findFragmentByTag("keyword_details").getId());
        assertEquals("red shoes", RankCheckTest.text(activity, R.id.graph_keyword));
        // The clicked row's first child is marked selected.
        assertTrue(((ViewGroup) RankCheckTest.row(activity, "red shoes")).getChildAt(0).isSelected());

        host.drawerItem("FAQs");
        // FAQs and Analytics go into the full-width container, over both panes.
        assertEquals(R.id.full_width_container, fragments.findFragmentByTag("fragment_faq").getId());
        host.drawerItem("Analytics");
        assertEquals(R.id.full_width_container, fragments.findFragmentByTag("fragment_analytics").getId());
        assertTrue(fragments.findFragmentByTag("dialog").isVisible());
        ((DialogFragment) fragments.findFragmentByTag("dialog")).dismiss();
        host.drawerItem("Rankings");
        // Going back to Rankings empties the full-width container, so the list and the details
        // pane show again.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.full_width_container)).getChildCount());
        assertTrue(fragments.findFragmentByTag("url_list").isVisible());
        assertTrue(fragments.findFragmentById(R.id.details_container).isVisible());
    }

    @Test
    public void contactShareAndRateStartTheirIntents() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.drawerItem("Contact us");
        // Contact starts a chooser that carries the real intent in EXTRA_INTENT; the address is
        // the scheme-specific part of its data URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("contact@rankapp.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        host.drawerItem("Spread the word");
        chooser = shadowOf(activity).getNextStartedActivity();
        // Share also goes through a chooser, wrapping an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.DalvoVan"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        // A resolver is registered for the store URI so that the intent has a target in the test.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        host.drawerItem("Rate DalvoVan");
        // Rate starts the store intent directly, without a chooser.
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
