package com.DalvoVan;

import static org.junit.Assert.assertEquals;

import com.DalvoVan.Helpers.iWeb;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Rank;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.SECourtesy;
import com.DalvoVan.Models.SEResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import standin.SearchServer;

/** The rules a rank check rests on: finding the URL in Google's results, the courtesy waits, the trend. */
@RunWith(RobolectricTestRunner.class)
public class RankRulesTest {
    static final long MINUTE = 60000, DAY = 24 * 60 * MINUTE;
    final SECourtesy courtesy = new SECourtesy();

    @Test
    public void findRankGivesThePositionOfTheFirstResultOfTheUrl() {
        List<String> requests = SearchServer.start().requests();
        requests.clear();

        SEResult red = rank("red shoes", "example.com", "us", true, false);
        assertEquals(3, red.rank);
        assertEquals("https://example.com/shoes/red", red.foundUrl);
        assertEquals(Rank.NOT_FOUND, rank("blue shoes", "example.com", "us", true, false).rank);
        // with subdomains on, blog.example.com counts for example.com; off, it doesn't
        assertEquals(2, rank("shoe repair", "example.com", "us", true, false).rank);
        assertEquals(3, rank("shoe repair", "example.com", "us", false, false).rank);
        // after the domain only '/' or '?' may follow: example.com.au and example.community don't count
        assertEquals(3, rank("shoe laces", "example.com", "us", false, false).rank);
        assertEquals(3, rank("shoe laces", "example.com", "us", true, false).rank);
        // the URL as entered: http://, upper case and a trailing slash don't matter
        assertEquals(1, rank("shoe repair", "http://Repairs.Example/", "us", false, false).rank);
        // all countries ask without a country; safe search asks with &safe=active
        assertEquals(3, rank("red shoes", "example.com", "*", true, true).rank);
        assertEquals("/search?red+shoes&safe=active", requests.get(requests.size() - 1));
        assertEquals("/search?USred+shoes", requests.get(1));
    }

    @Test
    public void courtesyWaitsAMinutePerRequestAndLongAfterUnusualTraffic() {
        courtesy.waitForGoogle();
        courtesy.waitForGoogle();
        assertEquals(2 * MINUTE, courtesy.waitGoogle);
        assertEquals(2, courtesy.requestsGoogle);
        assertEquals(2, courtesy.dailyRequestsGoogle);
        courtesy.TimePassed(90000);
        assertEquals(30000, courtesy.waitGoogle);
        courtesy.TimePassed(Long.MAX_VALUE);
        assertEquals(0, courtesy.waitGoogle);

        // the request count resets after 10 minutes, the daily count on another day
        long now = Calendar.getInstance().getTimeInMillis();
        courtesy.lastCountResetGoogle = now - 11 * MINUTE;
        courtesy.lastDailyCountResetGoogle = now - DAY;
        courtesy.waitForGoogle();
        assertEquals(1, courtesy.requestsGoogle);
        assertEquals(1, courtesy.dailyRequestsGoogle);

        // Google's unusual traffic page: 5 hours' wait, the request count starts over
        assertEquals(Rank.BANNED, rank("cheap shoes", "example.com", "us", true, false).rank);
        assertEquals(300 * MINUTE, courtesy.waitGoogle);
        assertEquals(0, courtesy.requestsGoogle);
        courtesy.waitGoogle = 7 * 3600000;
        courtesy.TimePassed(0);
        assertEquals(6 * 3600000, courtesy.waitGoogle);
    }

    @Test
    public void trendComparesTheLatestTwoGoogleRankings() { // 1 up, 2 down, 0 same or nothing to compare
        Keyword keyword = new Keyword("red shoes");
        assertEquals(0, trend(keyword));
        keyword.rankings.add(new Ranking("G", 5, DAY));
        assertEquals(0, trend(keyword));
        keyword.rankings.add(new Ranking("G", 3, 2 * DAY));
        assertEquals(1, trend(keyword));
        keyword.rankings.add(new Ranking("X", 9, 3 * DAY)); // another engine doesn't count
        assertEquals(1, trend(keyword));
        keyword.rankings.add(new Ranking("G", Rank.NOT_FOUND, 4 * DAY)); // not found counts as 101
        assertEquals(2, trend(keyword));
        keyword.rankings.add(new Ranking("G", 100, 5 * DAY));
        assertEquals(1, trend(keyword));
        keyword.rankings.add(new Ranking("G", 100, 6 * DAY));
        assertEquals(0, trend(keyword));
    }

    SEResult rank(String keyword, String url, String country, boolean subdomains, boolean safeSearch) {
        SearchServer.start();
        iWeb web = new iWeb();
        web.setContext(RuntimeEnvironment.getApplication());
        web.setCourtesy(courtesy);
        return new Keyword(keyword).findRank("G", url, country, web, subdomains, safeSearch);
    }

    static int trend(Keyword keyword) {
        keyword.computeLatestRankingIsGreater();
        return keyword.isGoogleGreater;
    }
}
