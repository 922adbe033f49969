/*
 * Robolectric tests of rank checking through the real activity and service, with SearchServer
 * answering the searches and recording each request path. Each test seeds one "example.com" URL in
 * a fresh database and launches through Host. It uses run or runUntil to fire the service's alarms
 * and finish background work, then reads the keyword rows' rank labels and the database. Holding
 * the request list's lock keeps the server from answering, which freezes an update part way so its
 * progress can be checked.
 */
package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.DalvoVan.Controls.GraphView;
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.SourceType;
import com.DalvoVan.Models.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import standin.SearchServer;

/** Checking rankings, from the app's start, against the search stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RankCheckTest {
    /**
     * 86,400,000 milliseconds.
     */
    static final long DAY = 24 * 3600 * 1000L;
    final long today = Functions.today().getTimeInMillis();
    DalvoVanDatabase db;
    List<String> requests;

    @Before
    public void setUp() throws Exception {
        Host.freshDatabase();
        db = new DalvoVanDatabase(RuntimeEnvironment.getApplication());
        // Cleared so the request assertions see only this test's paths.
        requests = SearchServer.start().requests();
        requests.clear();
    }

    @Test
    public void refreshUpdatesEveryKeyword() {
        // red shoes ranked 5 yesterday and 4 today; blue shoes ranked 7 on both days.
        addUrl(keyword("red shoes", today, 5, 4), keyword("blue shoes", today, 7, 7));
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.run(1000);

        synchronized (requests) { // the stand-in answers once the test lets go of its request list
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            // Waits for the throbber on blue shoes, the last row, while the server is held.
            assertTrue(host.runUntil(() -> row(activity, "blue shoes").findViewById(R.id.throbber1).getVisibility() == View.VISIBLE, 5000));
            assertTrue(text(activity, R.id.progress_status).contains("0/2 keywords updated so far."));
        }
        // Once the lock is released, five minutes gives the service's alarms time to finish every
        // keyword.
        host.run(5 * 60000);

        // red shoes goes from 4 to 3 with trend tag 1; blue shoes shows "-" with tag 2.
        assertRank("3", 1, row(activity, "red shoes"));
        assertRank("-", 2, row(activity, "blue shoes"));
        assertEquals(View.GONE, row(activity, "red shoes").findViewById(R.id.throbber1).getVisibility());
        assertEquals("https://example.com/shoes/red", db.getLatestRealRanking(keywordId("red shoes"), "G").foundUrl);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "DalvoVan ranks updated".equals(String.valueOf(shadowOf(n).getContentTitle()))));
        // The service lets go of its wake lock when the update ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void refreshUpdatesOnlySelectedKeywords() {
        addUrl(keyword("red shoes", today, 5, 4), keyword("blue shoes", today, 7, 7));
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.run(1000);

        shadowOf(activity).clickMenuItem(R.id.menu_select_mode);
        host.settle();
        // In select mode a tap checks the row instead of opening its graph.
        row(activity, "red shoes").performClick();
        host.settle();
        synchronized (requests) {
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            assertTrue(host.runUntil(() -> row(activity, "red shoes").findViewById(R.id.throbber1).getVisibility() == View.VISIBLE, 5000));
            // a keyword checked and unchecked again leaves none selected: Refresh is then a full
            // refresh, which asks first while an update runs
            shadowOf(activity).clickMenuItem(R.id.menu_select_mode);
            for (int i = 0; i < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // Two taps check and then uncheck blue shoes, with an idle between them so each
                // tap is handled.
                row(activity, "blue shoes").performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.already_running), shadowOf(question).getMessage().toString());
            // Declining leaves the running update of red shoes alone.
            question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        host.run(5 * 60000);

        // Only red shoes was searched, after the patterns request.
        assertEquals(List.of("/patterns.json", "/search?USred+shoes"), requests);
        assertRank("3", 1, row(activity, "red shoes"));
        // blue shoes keeps its seeded 7, with trend tag 0.
        assertRank("7", 0, row(activity, "blue shoes"));
    }

    @Test
    public void openingTheAppUpdatesKeywordsNotCheckedSinceTheLatestUpdate() {
        // red shoes was last checked yesterday, blue shoes today.
        addUrl(keyword("red shoes", today - DAY, 5), keyword("blue shoes", today, 7, 7));
        // the last run a month ago, with a wait left then: the wait is long over
        RuntimeEnvironment.getApplication().getSharedPreferences("DalvoVan_Preferences", 0).edit()
                .putLong("last_run", System.currentTimeMillis() - 30 * DAY).putInt("courtesy_google", 60000).apply();
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.run(5 * 60000);

        // Only red shoes, which has not been checked since the latest update, is searched.
        assertEquals(List.of("/patterns.json", "/search?USred+shoes"), requests);
        assertRank("3", 1, row(activity, "red shoes"));
    }

    @Test
    public void unusualTrafficPausesTheUpdateAndEstimatesTheRanking() {
        // Both were checked yesterday, so both are due.
        addUrl(keyword("cheap shoes", today - DAY, 6), keyword("red shoes", today - DAY, 5));
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        // Runs up to an hour of alarms; the update pauses after the first keyword.
        host.run(60 * 60000);

        // The search for cheap shoes is the last request: red shoes is never asked for.
        assertEquals(List.of("/patterns.json", "/search?UScheap+shoes"), requests);
        assertTrue(text(activity, R.id.progress_status).startsWith("Update paused:\n1/2 keywords updated so far."));
        Keyword cheap = db.getKeyword(keywordId("cheap shoes"), DalvoVanDatabase.LOAD_RANKINGS_ALL);
        Ranking estimate = cheap.rankings.get(1);
        // The estimate is dated today and is added after the seeded ranking.
        assertEquals(today, estimate.date);
        assertEquals(SourceType.ESTIMATED, estimate.sourceType);
        // It stays within one of the previous rank, 6.
        assertTrue(estimate.rank >= 5 && estimate.rank <= 7);
    }

    @Test
    public void tappingAKeywordShowsItsGraphLimitedByTheTimeFrame() {
        Keyword red = keyword("red shoes", today);
        // Five rankings, all rank 5, at 40, 20, 10, 3 and 0 days back.
        for (int daysAgo : new int[] {40, 20, 10, 3, 0}) {
            red.rankings.add(new Ranking("G", 5, "https://example.com/shoes", today - daysAgo * DAY, SourceType.REAL));
        }
        addUrl(red, keyword("shoe laces", today));
        Host host = new Host();
        DalvoVanActivity activity = host.launch();
        host.run(1000);

        row(activity, "red shoes").performClick();
        host.run(1000);

        assertEquals("red shoes", text(activity, R.id.graph_keyword));
        assertEquals("https://example.com/shoes", text(activity, R.id.graph_url));
        Spinner timeFrame = activity.findViewById(R.id.ab_select);
        assertEquals("Last month", timeFrame.getSelectedItem());
        // Last month drops the ranking from 40 days ago, leaving 4 dots.
        assertEquals(4, graph(activity).lines.get(0).dots.size());
        // Position 0 is "Last 7 days": only the rankings 3 and 0 days back remain, giving 2 dots.
        timeFrame.setSelection(0);
        host.run(1000);
        assertEquals(2, graph(activity).lines.get(0).dots.size());

        // the process killed in the background: the screen comes back with its keyword and time frame
        activity = host.restore();
        timeFrame = activity.findViewById(R.id.ab_select);
        assertEquals("Last 7 days", timeFrame.getSelectedItem());
        assertEquals("red shoes", text(activity, R.id.graph_keyword));
        assertEquals(2, graph(activity).lines.get(0).dots.size());

        // a keyword without rankings shows its own URL, whichever keyword was open before
        activity.getOnBackPressedDispatcher().onBackPressed();
        host.settle();
        row(activity, "shoe laces").performClick();
        host.run(1000);
        assertEquals("example.com", text(activity, R.id.graph_url));
    }

    @Test
    public void aGraphLineAddedWithoutAColourDraws() {
        GraphView graph = new GraphView(RuntimeEnvironment.getApplication());
        GraphView.Line line = new GraphView.Line();
        line.dots.add(new GraphView.Dot(today, 5));
        // The line has dots but no colour set; the test passes if layout and draw do not throw.
        graph.AddValues(line);
        graph.layout(0, 0, 720, 480);
        graph.draw(new Canvas(Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888)));
    }

    /** A keyword checked on the given day, with real rankings a day apart ending on that day. */
    Keyword keyword(String text, long checked, int... ranks) {
        Keyword keyword = new Keyword(text, checked);
        for (int i = 0; i < ranks.length; i++) {
            // For ranks (5, 4) checked today, i = 0 gives yesterday with rank 5 and i = 1 gives
            // today with rank 4; the last rank always falls on the checked day.
            long date = checked - (ranks.length - 1 - i) * DAY;
            keyword.rankings.add(new Ranking("G", ranks[i], "https://example.com/shoes", date, SourceType.REAL));
        }
        return keyword;
    }

    void addUrl(Keyword... keywords) {
        // All keywords go under one "example.com" URL with country us, which keywordId reads as
        // the first URL.
        URL url = new URL("example.com", "us");
        url.keywords.addAll(List.of(keywords));
        db.addUrl(url);
    }

    int keywordId(String text) {
        // Returns -1 when no keyword of the first URL has that text.
        for (Keyword keyword : db.getUrls().get(0).keywords) if (keyword.keyword.equals(text)) return keyword.id;
        return -1;
    }

    static View row(DalvoVanActivity activity, String keyword) {
        ExpandableListView list = activity.findViewById(R.id.urlList);
        // Only rows currently laid out as children are searched; a keyword scrolled out of view
        // fails the lookup.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.url_list_keyword_row_keyword);
            if (text != null && text.getText().toString().equals(keyword)) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + keyword);
    }

    static void assertRank(String rank, int trend, View row) {
        TextView label = row.findViewById(R.id.url_list_keyword_row_rank1);
        assertEquals(rank, label.getText().toString());
        // The trend is kept as the label's tag and compared boxed, as an Integer.
        assertEquals(trend, label.getTag());
    }

    static String text(DalvoVanActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static GraphView graph(DalvoVanActivity activity) {
        // The graph is the wrapper's first child.
        return (GraphView) ((ViewGroup) activity.findViewById(R.id.graph_wrapper)).getChildAt(0);
    }
}
