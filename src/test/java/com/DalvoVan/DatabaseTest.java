/*
 * Robolectric tests of DalvoVanDatabase, each starting from a fresh database. They cover storing
 * and reading back URLs with keywords and rankings, and the pending and updated-since queries as
 * rankings are stored and cleared. They also cover opening a database written at version 5. id()
 * finds a keyword's id by its text across all URLs.
 */
package com.DalvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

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

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    DalvoVanDatabase db;

    @Before
    public void setUp() throws Exception {
        Host.freshDatabase();
        db = new DalvoVanDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addedUrlReadsBackWithKeywordsAndRankings() {
        URL url = new URL("example.com", "us");
        Keyword shoes = new Keyword("red shoes");
        shoes.rankings.add(new Ranking("G", 4, "https://example.com/shoes", 1000L, SourceType.REAL));
        shoes.rankings.add(new Ranking("G", 3, "https://example.com/shoes", 2000L, SourceType.REAL));
        url.keywords.add(shoes);
        url.keywords.add(new Keyword("blue shoes"));

        int id = (int) db.addUrl(url);
        // LOAD_RANKINGS_ALL reads every ranking of each keyword.
        URL read = db.getURL(id, DalvoVanDatabase.LOAD_RANKINGS_ALL);

        assertEquals("example.com", read.url);
        assertEquals("us", read.country);
        assertEquals(2, read.keywords.size());
        // "blue shoes" comes back first although it was added second, because the keywords are
        // expected in alphabetic order.
        assertEquals("blue shoes", read.keywords.get(0).keyword);
        assertEquals(0, read.keywords.get(0).rankings.size());
        Keyword readShoes = read.keywords.get(1);
        assertEquals("red shoes", readShoes.keyword);
        assertEquals(2, readShoes.rankings.size());
        // Rankings come back by date: 4 at 1000, then 3 at 2000.
        assertEquals(4, readShoes.rankings.get(0).rank);
        assertEquals(3, readShoes.rankings.get(1).rank);
        assertEquals("https://example.com/shoes", readShoes.rankings.get(1).foundUrl);
    }

    @Test
    public void pendingKeywordsFollowTheirCheckDatesAsRankingsAreStoredAndCleared() {
        // These are two separate Calendar objects, both at midnight, and only yesterday is moved
        // back a day.
        Calendar today = Functions.today(), yesterday = Functions.today();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        URL url = new URL("example.com", "us");
        // The second argument is the keyword's checked date; Red was checked yesterday and so is
        // pending for today.
        Keyword red = new Keyword("Red shoes", yesterday.getTimeInMillis());
        red.rankings.add(new Ranking("G", 5, null, yesterday.getTimeInMillis(), SourceType.REAL));
        url.keywords.add(red);
        url.keywords.add(new Keyword("blue shoes"));
        // Green was checked today, so it is neither pending nor pending again later in this test.
        url.keywords.add(new Keyword("green shoes", today.getTimeInMillis()));
        db.addUrl(url);
        URL other = new URL("example.org", "us");
        other.keywords.add(new Keyword("apple"));
        db.addUrl(other);

        // first URL first, then keywords ignoring case; never checked or checked before the date
        URL pending = db.getKeywordsPendingGoogleUpdate(today);
        assertEquals("example.com", pending.url);
        // In plain character order "Red shoes" would sort before "blue shoes"; ignoring case puts
        // blue first.
        assertEquals("blue shoes", pending.keywords.get(0).keyword);
        // Only green counts as updated since today at this point.
        assertEquals(1, db.getKeywordsUpdatedSince(today));

        // updateRanking stamps each new ranking with today's midnight, as the date assertion below
        // shows.
        db.updateRanking(id("blue shoes"), "G", 4, "https://example.com/blue", SourceType.REAL);
        db.updateRanking(id("Red shoes"), "G", 6, null, SourceType.ESTIMATED);
        db.updateRanking(id("apple"), "G", 1, null, SourceType.REAL);
        // Returns null once no keyword of any URL is pending.
        assertNull(db.getKeywordsPendingGoogleUpdate(today));
        // Blue, Red and apple now join green as updated today: 4.
        assertEquals(4, db.getKeywordsUpdatedSince(today));
        Ranking stored = db.getKeyword(id("blue shoes"), DalvoVanDatabase.LOAD_RANKINGS_ALL).rankings.get(0);
        assertEquals(4, stored.rank);
        assertEquals("https://example.com/blue", stored.foundUrl);
        assertEquals(today.getTimeInMillis(), stored.date);
        // Index 1 is the new ranking, after Red's ranking from yesterday.
        assertEquals(SourceType.ESTIMATED, db.getKeyword(id("Red shoes"), DalvoVanDatabase.LOAD_RANKINGS_ALL).rankings.get(1).sourceType);

        // cleared keywords fall back to their newest ranking left, or to never checked
        db.clearRankingsForKeywordsAfter(id("blue shoes") + "," + id("Red shoes"), today);
        // Blue and Red are cleared, leaving green and apple: 2. Rankings stamped exactly at
        // today's midnight are removed too.
        assertEquals(2, db.getKeywordsUpdatedSince(today));
        // Red falls back to its ranking from yesterday, so green, apple and Red count since
        // yesterday: 3.
        assertEquals(3, db.getKeywordsUpdatedSince(yesterday));
        // Blue has gone back to never checked, and it sorts ahead of Red, which is pending as
        // well.
        assertEquals("blue shoes", db.getKeywordsPendingGoogleUpdate(today).keywords.get(0).keyword);
        // The test expects an empty id list to act on every keyword, which leaves none updated
        // today.
        db.clearRankingsForKeywordsAfter("", today);
        assertEquals(0, db.getKeywordsUpdatedSince(today));
        // Red's ranking from yesterday stays, since only rankings from today on are removed.
        assertEquals(1, db.getKeyword(id("Red shoes"), DalvoVanDatabase.LOAD_RANKINGS_ALL).rankings.size());
    }

    @Test
    public void upgradeFromVersion5KeepsKeywordsWithoutRankings() throws Exception {
        Host.freshDatabase();
        // The file is deleted so that the hand-built version 5 tables are the only ones in it.
        RuntimeEnvironment.getApplication().deleteDatabase("DalvoVan.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("DalvoVan.db"), null);
        // The version 5 keywords table has no checked-date column; the upgrade has to add and fill
        // it.
        old.execSQL("CREATE TABLE urls (ID INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, country TEXT, is_expanded INTEGER DEFAULT 1)");
        old.execSQL("CREATE TABLE keywords (ID INTEGER PRIMARY KEY AUTOINCREMENT, urlID INTEGER NOT NULL, keyword TEXT NOT NULL)");
        old.execSQL("CREATE TABLE rankings (kwID INTEGER, searchEngine TEXT, rank INTEGER, date INTEGER, source_type INTEGER NOT NULL DEFAULT 1)");
        old.execSQL("INSERT INTO urls (url, country) VALUES ('example.com', 'us')");
        old.execSQL("INSERT INTO keywords (urlID, keyword) VALUES (1, 'red shoes'), (1, 'blue shoes')");
        old.execSQL("INSERT INTO rankings (kwID, searchEngine, rank, date) VALUES (1, 'G', 4, 2000)");
        // Setting version 5 makes the next open of DalvoVanDatabase run its upgrade.
        old.setVersion(5);
        old.close();

        db = new DalvoVanDatabase(RuntimeEnvironment.getApplication());
        URL url = db.getURL(1, DalvoVanDatabase.LOAD_RANKINGS_ALL);
        assertEquals(2, url.keywords.size());
        // A keyword without rankings gets -1, meaning never checked.
        assertEquals(-1, db.getKeyword(id("blue shoes"), DalvoVanDatabase.LOAD_RANKINGS_NONE).checkedGoogleOn);
        // Red takes the date of its newest ranking, 2000.
        assertEquals(2000, db.getKeyword(id("red shoes"), DalvoVanDatabase.LOAD_RANKINGS_NONE).checkedGoogleOn);
    }

    /**
     * The first match in URL and keyword order wins; -1 means no keyword has this text.
     */
    int id(String keyword) {
        for (URL url : db.getUrls()) for (Keyword k : url.keywords) if (k.keyword.equals(keyword)) return k.id;
        return -1;
    }
}
