package com.DalvoVan;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.SourceType;
import com.DalvoVan.Models.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        URL read = db.getURL(id, DalvoVanDatabase.LOAD_RANKINGS_ALL);

        assertEquals("example.com", read.url);
        assertEquals("us", read.country);
        assertEquals(2, read.keywords.size());
        assertEquals("blue shoes", read.keywords.get(0).keyword);
        assertEquals(0, read.keywords.get(0).rankings.size());
        Keyword readShoes = read.keywords.get(1);
        assertEquals("red shoes", readShoes.keyword);
        assertEquals(2, readShoes.rankings.size());
        assertEquals(4, readShoes.rankings.get(0).rank);
        assertEquals(3, readShoes.rankings.get(1).rank);
        assertEquals("https://example.com/shoes", readShoes.rankings.get(1).foundUrl);
    }
}
