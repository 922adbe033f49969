package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.SourceType;
import com.DalvoVan.Models.URL;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Robolectric tests of the PRO offer, a DialogFragment tagged "dialog" with a ViewPager of slides.
 * It can be opened from the drawer or the menu, or it appears by itself when the oldest ranking is
 * over three days old. A buy without a purchase, or with one that fails validation, closes nothing
 * important: PRO stays locked. BillingClient.testOwned is a static list of owned purchases shared
 * by every test, and tearDown empties it so a purchase added in one test cannot unlock PRO in the
 * next. The helpers find the dialog by its tag, and assertProLocked checks that the upgrade menu
 * item is still visible and the drawer still has its 7 locked entries.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockProTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts with an empty database, so with no stored rankings the offer does not
        // appear by itself unless a test adds an old ranking.
        Host.freshDatabase();
    }

    @After
    public void tearDown() {
        // Clears the purchases added to the static list so they do not leak into later tests.
        BillingClient.testOwned.clear();
    }

    @Test
    public void drawerItemShowsSlidesAndUnpaidBuyKeepsProLocked() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.drawerItem("Unlock PRO Features");

        ViewPager slides = slides(activity);
        assertEquals(3, slides.getAdapter().getCount());
        // The price is on the third and last slide, so the pager is moved there and given 500 ms
        // of frames before the price is read.
        slides.setCurrentItem(2);
        host.frames(500);
        assertEquals("Price: $2.99/year", ((TextView) slides.getChildAt(2).findViewById(R.id.price)).getText().toString());

        slides.getChildAt(2).findViewById(R.id.buy_btn).performClick();
        host.settle();
        // With nothing in testOwned the buy ends with the offer dialog removed, and PRO is still
        // locked.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertProLocked(activity);
    }

    @Test
    public void menuUpgradeShowsOfferAndPaidBuyFailsValidation() {
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.menu_upgrade);
        host.settle();

        // An owned purchase of the legacy SKU is in place before the buy. It does not pass
        // validation, so the check below still finds PRO locked.
        BillingClient.testOwned.add(new Purchase(DalvoVanActivity.PRO_LEGACY_SKU, "test-token"));
        slides(activity).getChildAt(0).findViewById(R.id.buy_btn).performClick();
        host.settle();
        assertProLocked(activity);
    }

    @Test
    public void offerShowsByItselfWhenOldestRankingIsOverThreeDaysOld() {
        URL url = new URL("example.com", "us");
        Keyword keyword = new Keyword("red shoes");
        // The ranking is dated four days ago (4 × 86,400,000 ms), which is past the three-day
        // threshold that opens the offer.
        keyword.rankings.add(new Ranking("G", 5, "", System.currentTimeMillis() - 4 * 86400000L, SourceType.REAL));
        url.keywords.add(keyword);
        new DalvoVanDatabase(RuntimeEnvironment.getApplication()).addUrl(url);

        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        // At launch the offer is not shown yet; it only appears after a delay of at most 16
        // seconds of main-looper time.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(slides(activity).getChildAt(0).findViewById(R.id.close_btn).isShown());
    }

    @Test
    public void offerStaysOpenAcrossRotationAndOnlyItsCloseIsReported() {
        Host host = new Host();
        host.launch();
        host.drawerItem("Unlock PRO Features");
        // The count is kept in a one-slot array because a lambda can only change captured state
        // through an object it holds.
        int[] closed = {0};
        dialog(host.controller.get()).onPopupClosedListener = () -> closed[0]++;
        // Recreating the activity, as on rotation, must not count as closing the offer. The dialog
        // comes back under the same tag in the new activity.
        host.controller.recreate();
        host.settle();
        assertEquals(0, closed[0]);
        DalvoVanActivity activity = host.controller.get();
        // The listener is set again on the restored dialog, which is a new instance. Only its
        // close button should raise the count, to 1.
        dialog(activity).onPopupClosedListener = () -> closed[0]++;
        slides(activity).getChildAt(0).findViewById(R.id.close_btn).performClick();
        host.settle();
        assertEquals(1, closed[0]);
    }

    private static UnlockProFragmentDialog dialog(DalvoVanActivity activity) {
        return (UnlockProFragmentDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static ViewPager slides(DalvoVanActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The slides live in the dialog's view, so this only works while the dialog is shown.
        return dialog.getView().findViewById(R.id.unlock_pro_viewpager);
    }

    private static void assertProLocked(DalvoVanActivity activity) {
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_upgrade).isVisible());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Seven drawer entries means the PRO-only items are still missing.
        assertEquals(7, drawer.getAdapter().getCount());
    }
}
