package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() throws Exception {
        Host.freshDatabase();
    }

    @Test
    public void analyticsWithoutProShowsTabsUnderTheOfferAndClosingGoesBack() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.drawerItem("Analytics");

        assertEquals("Analytics", activity.getTitle().toString());
        ViewGroup tabs = activity.findViewById(R.id.pager_tab_strip);
        assertEquals("Summary", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Details", ((TextView) tabs.getChildAt(1)).getText().toString());
        Spinner timeFrame = (Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_select_timeframe).getActionView();
        assertEquals("Last 24 hours", timeFrame.getSelectedItem());
        assertEquals("", ((TextView) activity.findViewById(R.id.analytics_summary_val1)).getText().toString());

        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((ViewPager) offer.getView().findViewById(R.id.unlock_pro_viewpager)).getChildAt(0).findViewById(R.id.close_btn).performClick();
        host.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("Rankings", activity.getTitle().toString());
    }

    @Test
    public void faqsShowsTheFaqAndBackReturnsToRankings() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.drawerItem("FAQs");
        assertEquals("FAQs", activity.getTitle().toString());

        activity.getOnBackPressedDispatcher().onBackPressed();
        host.settle();
        assertEquals("Rankings", activity.getTitle().toString());
    }

    @Test
    public void contactShareAndRateStartTheirIntents() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.drawerItem("Contact us");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("contact@rankapp.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        host.drawerItem("Spread the word");
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.DalvoVan"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        host.drawerItem("Rate DalvoVan");
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
