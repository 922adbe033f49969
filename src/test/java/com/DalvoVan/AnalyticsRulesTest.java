/*
 * Checks the database's analytics summary and details against two URLs with fixed rankings and a
 * cutoff of 1000. For each keyword, the baseline ranking is compared with the newest one, and
 * searches are counted when they are dated after the cutoff.
 */
package com.DalvoVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {
    static final long CUTOFF = 1000;
    DalvoVanDatabase db;
    int shopId;

    @Before
    public void setUp() throws Exception {
        // Called before the database object is made, for each test.
        Host.freshDatabase();
        db = new DalvoVanDatabase(RuntimeEnvironment.getApplication());
        // Each keyword: rank -> date. The baseline is the last ranking on or before the cutoff.
        URL shop = new URL("shop.example", "us");
        // The baseline is 10 at 500 and the newest is 4 at 2000, a gain of 6; the 7 at 1500 only
        // counts as a search after the cutoff.
        shop.keywords.add(keyword("up", 10, 500, 7, 1500, 4, 2000));
        shop.keywords.add(keyword("same", 3, 500, 3, 2000));
        // The baseline is 5, not 1, because 5 at 500 is the last ranking on or before 1000; going
        // from 5 to 9 loses 4.
        shop.keywords.add(keyword("down", 1, 100, 5, 500, 9, 2000));
        shopId = (int) db.addUrl(shop);
        URL blog = new URL("blog.example", "us");
        blog.keywords.add(keyword("found", -2, 500, 40, 2000)); // -2: not found, counted as 100
        db.addUrl(blog);
    }

    @Test
    public void summaryCountsKeywordsAndPlacesForAllUrlsOrOne() {
        // improved, unchanged, declined, places gained, places lost, searches after the cutoff
        assertArrayEquals(new int[] {2, 1, 1, 6 + 60, 4, 5}, db.getAnalyticsSummary(0, CUTOFF, "All"));
        // Only the shop and engine "G" are counted: blog's gain of 60 and its one search drop out,
        // leaving 6 gained and 4 searches.
        assertArrayEquals(new int[] {1, 1, 1, 6, 4, 4}, db.getAnalyticsSummary(shopId, CUTOFF, "G"));
    }

    @Test
    public void detailsGiveEachKeywordsChangePerUrl() {
        // URLs come in the order they were added, and the test expects keywords in alphabetic
        // order: down, same, up.
        ArrayList<URL> urls = db.getAnalyticsDetails(CUTOFF);
        assertEquals("shop.example", urls.get(0).url);
        // rank holds the baseline minus the newest rank: 5 - 9 = -4.
        assertEquals(-4, urls.get(0).keywords.get(0).getLastRank("G").rank); // down
        assertEquals(0, urls.get(0).keywords.get(1).getLastRank("G").rank); // same
        assertEquals(6, urls.get(0).keywords.get(2).getLastRank("G").rank); // up
        assertEquals("blog.example", urls.get(1).url);
        // The not-found baseline counts as 100, and 100 - 40 = 60.
        assertEquals(60, urls.get(1).keywords.get(0).getLastRank("G").rank);
    }

    /**
     * Reads the values in pairs of rank then date, each as a REAL ranking for engine "G" with an
     * empty found URL.
     */
    private static Keyword keyword(String text, long... rankAndDate) {
        Keyword keyword = new Keyword(text);
        for (int i = 0; i < rankAndDate.length; i += 2) {
            keyword.rankings.add(new Ranking("G", (int) rankAndDate[i], "", rankAndDate[i + 1], SourceType.REAL));
        }
        return keyword;
    }
}
