/*
 * Tests DalvoVanDatabase directly, without screens. Adding a URL with the same address and country
 * merges into the existing row: it returns that row's id, adds new keywords and appends rankings
 * to existing ones. updateUrl keeps the rankings of kept keywords and deletes those of removed
 * ones. Clearing rankings and removing a URL touch only that URL. The keywords helper writes each
 * keyword with its ranking count, so one string checks both names and history.
 */
package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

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

/** The database rules that adding, editing and deleting URLs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UrlDatabaseRulesTest {
    /**
     * Load flag that brings back every stored ranking of each keyword.
     */
    static final int ALL = DalvoVanDatabase.LOAD_RANKINGS_ALL;
    DalvoVanDatabase db;

    @Before
    public void setUp() throws Exception {
        Host.freshDatabase();
        db = new DalvoVanDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addUrlMergesIntoSameUrlAndCountryAndUpdateUrlKeepsRankingsOfKeptKeywords() {
        int id = (int) db.addUrl(url("example.com", "us", 1000L, "a", "b"));
        // b already exists, so it gains a second ranking and c is added with one. Along with a's
        // single ranking, this gives "[a 1, b 2, c 1]".
        assertEquals(id, db.addUrl(url("example.com", "us", 2000L, "b", "c")));
        // The same address with another country is a separate URL with a new id, and it leaves the
        // merged one unchanged.
        assertNotEquals(id, db.addUrl(url("example.com", "de", 1000L, "a")));
        URL merged = db.getURL(id, ALL);
        assertEquals("[a 1, b 2, c 1]", keywords(merged));

        // The URL is loaded without rankings, yet b keeps its 2 below, so updateUrl keeps history
        // already stored rather than overwriting it with what was loaded.
        URL edited = db.getURL(id, DalvoVanDatabase.LOAD_RANKINGS_NONE);
        // The first keyword, a, is removed, and its id is kept to check that its rankings were
        // deleted too.
        int removedId = edited.keywords.remove(0).id;
        edited.keywords.add(new Keyword("d"));
        db.updateUrl(id, edited);
        assertEquals("[b 2, c 1, d 0]", keywords(db.getURL(id, ALL)));
        assertEquals(0, db.getRankings(removedId, ALL).size());
    }

    @Test
    public void clearUrlRankingsAndRemoveUrlTouchOnlyThatUrl() {
        int first = (int) db.addUrl(url("example.com", "us", 1000L, "a", "b"));
        int other = (int) db.addUrl(url("example.org", "us", 1000L, "c"));
        int otherKeyword = db.getURL(other, ALL).keywords.get(0).id;

        db.clearUrlRankings(first);
        assertEquals("[a 0, b 0]", keywords(db.getURL(first, ALL)));
        assertEquals("[c 1]", keywords(db.getURL(other, ALL)));

        // Removing the URL also deletes its keyword and that keyword's rankings, while the first
        // URL stays as it was.
        db.removeURL(other);
        assertNull(db.getURL(other, ALL));
        assertNull(db.getKeyword(otherKeyword, ALL));
        assertEquals(0, db.getRankings(otherKeyword, ALL).size());
        assertEquals("[a 0, b 0]", keywords(db.getURL(first, ALL)));
    }

    private static URL url(String address, String country, long date, String... keywords) {
        URL url = new URL(address, country);
        for (String keyword : keywords) {
            Keyword k = new Keyword(keyword);
            // Each keyword gets one Google ranking at position 5 on the given date, so every
            // keyword starts with a count of 1.
            k.rankings.add(new Ranking("G", 5, "https://" + address + "/", date, SourceType.REAL));
            url.keywords.add(k);
        }
        return url;
    }

    /** Each keyword with its number of rankings. */
    private static String keywords(URL url) {
        StringBuilder text = new StringBuilder();
        for (Keyword k : url.keywords) text.append(text.length() == 0 ? "" : ", ").append(k.keyword).append(" ").append(k.rankings.size());
        return "[" + text + "]";
    }
}
