/*
 * Stores URLs, their keywords and each keyword's dated search rankings in three SQLite tables,
 * urls, keywords and rankings, linked by keywords.urlID and rankings.kwID, and reads them back as
 * URL objects holding Keyword objects holding Ranking lists. The rankings level passes from
 * getUrls or getURL through getKeywords to getRankings, which decides how many ranking rows each
 * keyword gets. Writes add rows, merge an edited URL into its stored one (updateUrl,
 * updateKeyword), or delete rows; deleting a keyword or URL also deletes its dependent rows in the
 * same method. The analytics methods compare a baseline ranking at a cutoff time with the newest
 * ranking per keyword and engine. Every method works on the one writable database opened by the
 * constructor.
 */
package com.DalvoVan.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.DalvoVan.Models.Keyword;
import com.DalvoVan.Models.Rank;
import com.DalvoVan.Models.Ranking;
import com.DalvoVan.Models.URL;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Wraps the writable database from DalvoVanDatabaseHelper. The LOAD_RANKINGS_* values choose how
 * many rankings each keyword gets when it is read back.
 */
public class DalvoVanDatabase {
	/**
	 * Opened once by the constructor; every query and write goes through it, while only isOpen,
	 * updateRanking and toggleExpandableURL check that it is still open.
	 */
	private SQLiteDatabase db;
	/**
	 * getRankings returns an empty list at this level, so keywords come back without rankings.
	 */
	public static final int LOAD_RANKINGS_NONE = 0;
	/**
	 * The two newest rankings with searchEngine 'G', returned oldest first.
	 */
	public static final int LOAD_RANKINGS_BRIEF = 1;
	/**
	 * Every ranking dated at or after the current time minus 30 days, oldest first.
	 */
	public static final int LOAD_RANKINGS_30_DAYS = 2;
	/**
	 * Every stored ranking of the keyword, oldest first.
	 */
	public static final int LOAD_RANKINGS_ALL = 3;
	
	/**
	 * The helper's database is opened writable here, so reads and writes alike use it without
	 * reopening.
	 */
	public DalvoVanDatabase(Context context) {
		db = DalvoVanDatabaseHelper.getHelper(context).getWritableDatabase();
	}
	
	public boolean isOpen() {
		return db.isOpen();
	}
	
	/**
	 * Returns the new or existing urls row ID. A URL whose url and country are already stored is
	 * merged instead of inserted; otherwise the URL, its keywords and their rankings are inserted
	 * together.
	 */
	public long addUrl(URL url) {
		// If the URL already exists, update it instead
		int existingID = urlAlreadyExists(url);
		if (existingID != -1) {
			// Merging with removeMissingKeywords false keeps stored keywords absent from url,
			// updates matching ones and adds new ones, so the call only ever adds data.
			updateUrl(existingID, url, false);
			return existingID;
		}
		
		long urlID;
		SQLiteStatement keywordStatement, rankingStatement;
		// Each statement is compiled once and re-bound for every row, so a long keyword list does
		// not recompile SQL per insert.
		keywordStatement = db.compileStatement("INSERT INTO keywords (urlID, keyword, checkedGoogleOn) VALUES (?, ?, ?)");
		rankingStatement = db.compileStatement("INSERT INTO rankings (kwID, searchEngine, rank, foundURL, date, source_type) VALUES (?, ?, ?, ?, ?, ?)");
				
		// Wrapping all inserts in one transaction means a failure part way leaves no URL with only
		// some of its keywords; endTransaction in finally rolls back unless
		// setTransactionSuccessful was reached.
		db.beginTransaction();
		
		try {
		    ContentValues initialValues = new ContentValues();
		    initialValues.put("url", url.url);
		    initialValues.put("country", url.country);
		    
		    // Insert the URL
		    urlID = db.insert("urls", null, initialValues);
		    
		    // Insert the URL's keywords
		    for (int i=0; i<url.keywords.size(); i++) {
		    	Keyword keyword = url.keywords.get(i);
		    	keywordStatement.bindLong(1, urlID);
		    	keywordStatement.bindString(2, keyword.keyword);
		    	keywordStatement.bindLong(3, keyword.checkedGoogleOn);
		    	
		    	// Get the newly added keyword's id
		    	long keywordID = keywordStatement.executeInsert();
		    	
		    	// Add the keyword's rankings
		    	for (int j=0; j<keyword.rankings.size(); j++) {
		    		Ranking ranking = keyword.rankings.get(j);
		    		rankingStatement.bindLong(1, keywordID);
		    		rankingStatement.bindString(2, ranking.searchEngine);
		    		rankingStatement.bindLong(3, ranking.rank);
		    		// Bindings stay on a reused statement between executions, so a null foundUrl
		    		// must be bound as null explicitly or the previous ranking's URL would be
		    		// stored again.
		    		if (ranking.foundUrl != null) rankingStatement.bindString(4, ranking.foundUrl);
		    		else rankingStatement.bindNull(4);
		    		rankingStatement.bindLong(5, ranking.date);
		    		rankingStatement.bindLong(6, ranking.sourceType);
		    		rankingStatement.execute();
		    	}
		    }
		    
			// Marked successful only after every keyword and ranking executed without throwing.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			keywordStatement.close();
			rankingStatement.close();
		}
		
		return urlID;
	}
	
	/**
	 * Inserts the keyword, then each of its rankings one by one outside any transaction, and
	 * returns the new keyword row ID.
	 */
	public long addKeyword(int urlID, Keyword keyword) {
		ContentValues initialValues = new ContentValues();
	    initialValues.put("urlID", urlID);
	    initialValues.put("keyword", keyword.keyword);
	    initialValues.put("checkedGoogleOn", keyword.checkedGoogleOn);
	    long id = db.insert("keywords", null, initialValues);
	    
	    for (Ranking ranking : keyword.rankings) {
	    	// The new keyword's row ID is narrowed to int because addRanking takes an int kwID.
	    	addRanking((int)id, ranking);
	    }
	    
	    return id;
	}
	
	/**
	 * A null foundUrl is stored as NULL through ContentValues; the insert result is not checked.
	 */
	public void addRanking(int keywordID, Ranking ranking) {
		ContentValues rankingValues = new ContentValues();
	    rankingValues.put("kwID", keywordID);
	    rankingValues.put("searchEngine", ranking.searchEngine);
	    rankingValues.put("rank", ranking.rank);
	    rankingValues.put("date",ranking.date);
	    rankingValues.put("foundURL", ranking.foundUrl);
	    rankingValues.put("source_type", ranking.sourceType);
	    db.insert("rankings", null, rankingValues);
	}
	
	public ArrayList<URL> getUrls() {
		// The plain listing loads only the two newest 'G' rankings per keyword.
		return getUrls(LOAD_RANKINGS_BRIEF);
	}

	/**
	 * Runs one query for the URLs, then one per URL for keywords and one per keyword for rankings,
	 * so the number of queries grows with the keyword count.
	 */
	public ArrayList<URL> getUrls(int loadRankings) {
		Cursor c;
		ArrayList<URL> urls = new ArrayList<URL>();
		
		c = db.query("urls", new String[] {"ID", "url", "country", "is_expanded"}, null, null, null, null, null);
		
		try {
			while (c.moveToNext()) {
				URL url = new URL(c.getString(c.getColumnIndex("url")));
				url.country = c.getString(c.getColumnIndex("country"));
				url.id = c.getInt(c.getColumnIndex("ID"));
				url.keywords = getKeywords(url.id, loadRankings);
				// is_expanded is stored as an integer and only the value 1 reads as expanded.
				url.is_expanded = (c.getInt(c.getColumnIndex("is_expanded")) == 1);
				urls.add(url);
			}
		} finally {
			c.close();
		}
		
		return urls;
	}
	
	/**
	 * A lighter listing: only ID, url and country are read, with no keyword, ranking or
	 * is_expanded queries.
	 */
	public ArrayList<URL> getUrlList() {
		Cursor c;
		ArrayList<URL> urls = new ArrayList<URL>();
		
		c = db.query("urls", new String[] {"ID", "url", "country"}, null, null, null, null, null);
		
		try {
			while (c.moveToNext()) {
				URL url = new URL(c.getString(c.getColumnIndex("url")));
				url.country = c.getString(c.getColumnIndex("country"));
				url.id = c.getInt(c.getColumnIndex("ID"));
				urls.add(url);
			}
		} finally {
			c.close();
		}
		
		return urls;
	}

	/**
	 * Returns null when no urls row has that ID; otherwise the URL with its keywords loaded at the
	 * given rankings level.
	 */
	public URL getURL(int url_id, int loadRankings) {
		Cursor c;
		URL url = null;
		
		c = db.query("urls", new String[] {"ID", "url", "country", "is_expanded"}, "ID=" + url_id, null, null, null, null);

		try {
			if (c.moveToNext()) {
				url = new URL(c.getString(c.getColumnIndex("url")));
				url.country = c.getString(c.getColumnIndex("country"));
				url.id = c.getInt(c.getColumnIndex("ID"));
				url.is_expanded = (c.getInt(c.getColumnIndex("is_expanded")) == 1);
				url.keywords = getKeywords(url.id, loadRankings);
			}
		} finally {
			c.close();
		}
		
		return url;
	}
	
	public ArrayList<Keyword> getKeywords(long url_id, int loadRankings) {
		Cursor c;
		ArrayList<Keyword> keywords = new ArrayList<Keyword>();
		
		// Keywords come back sorted by text ignoring case, so "apple" precedes "Banana".
		c = db.query("keywords", new String[] {"ID", "keyword", "checkedGoogleOn"}, "urlID=" + url_id, null, null, null, "keyword COLLATE NOCASE");
		
		try {
			while (c.moveToNext()) {
				Keyword keyword = new Keyword(c.getString(c.getColumnIndex("keyword")));
				keyword.checkedGoogleOn = c.getLong(c.getColumnIndex("checkedGoogleOn"));
				keyword.id = c.getInt(c.getColumnIndex("ID"));
				keyword.rankings = getRankings(keyword.id, loadRankings);
				keywords.add(keyword);
			}
		} finally {
			c.close();
		}
		
		return keywords;
		
	}
	
	/**
	 * Returns rankings oldest first for every level. A level other than the four constants matches
	 * no branch and yields an empty list.
	 */
	public ArrayList<Ranking> getRankings(long kw_id, int loadRankings) {
		Cursor c;
		ArrayList<Ranking> rankings = new ArrayList<Ranking>();
		
		if (loadRankings == LOAD_RANKINGS_NONE)
			return rankings;
		
		// The newest two 'G' rows are read newest first and then reversed: with 'G' rows dated 1,
		// 2 and 3 the query gives 3, 2 and the list becomes 2, 3.
		if (loadRankings == LOAD_RANKINGS_BRIEF) {
			String query = "SELECT * FROM rankings WHERE kwID="+kw_id+" and searchEngine='G' ORDER BY date DESC LIMIT 0,2";
			c = db.rawQuery(query, null);
			try {
				while (c.moveToNext())
					rankings.add(new Ranking(
							c.getString(c.getColumnIndex("searchEngine")),
							c.getInt(c.getColumnIndex("rank")),
							c.getString(c.getColumnIndex("foundURL")),
							c.getLong(c.getColumnIndex("date")),
							c.getInt(c.getColumnIndex("source_type"))));
			} finally {
				c.close();
			}
			Collections.reverse(rankings);
		}
		
		// The 30-day bound is taken from the current time, including the time of day; the ALL
		// level adds no date clause at all.
		if (loadRankings == LOAD_RANKINGS_ALL || loadRankings == LOAD_RANKINGS_30_DAYS) {
			Calendar thirtyDaysAgo = Calendar.getInstance();
			thirtyDaysAgo.add(Calendar.DATE, -30);
			
			String query = "SELECT * FROM rankings WHERE kwID="+kw_id+((loadRankings==LOAD_RANKINGS_30_DAYS)?
					(" AND date >= " + thirtyDaysAgo.getTimeInMillis()):"")+" ORDER BY date";
			c = db.rawQuery(query, null);
			try {
				while (c.moveToNext())
					rankings.add(new Ranking(
							c.getString(c.getColumnIndex("searchEngine")),
							c.getInt(c.getColumnIndex("rank")),
							c.getString(c.getColumnIndex("foundURL")),
							c.getLong(c.getColumnIndex("date")),
							c.getInt(c.getColumnIndex("source_type"))));
			} finally {
				c.close();
			}
		}
		
		return rankings;
	}

    /**
     * Returns null when no keyword row has that ID; the id field is set from the argument rather
     * than read from the row.
     */
    public Keyword getKeyword(int kwID, int loadRankings) {
        String query;
        Cursor c;
        Keyword k = null;

        query = "SELECT * FROM keywords WHERE ID="+kwID;
        c = db.rawQuery(query, null);
        try {
            if (c.moveToNext()) {
                k = new Keyword();
                k.id = kwID;
                k.keyword = c.getString(c.getColumnIndex("keyword"));
                k.checkedGoogleOn = c.getLong(c.getColumnIndex("checkedGoogleOn"));
                k.rankings = getRankings(kwID, loadRankings);
            }
        } finally {
            c.close();
        }

        return k;
    }

	/**
	 * cutoffMillis is a timestamp in millis, compared with the stored dates. stats holds: [0]
	 * improved, [1] unchanged and [2] declined keyword counts; [3] total places gained; [4] total
	 * places lost, as a positive number; [5] rankings after the cutoff whose rank is not -1.
	 */
	public int[] getAnalyticsSummary(long urlID, long cutoffMillis, String searchEngine) {
		String query;
		Cursor c;
		int kwID, improved, unchanged, declined, improvedBy, declinedBy, keywordDiff, newestRank, oldestRank;
		int[] stats = new int[6];
		
		// Create the criteria for URL selection
		String keywordFilter = "";
		// A positive urlID limits both the change counts and stats[5] to that URL's keywords; for
		// keyword IDs 4 and 9 the clause is " AND r.kwID IN (4,9)". Zero or less takes every URL.
		if (urlID > 0) {
			String kwIDString = "";
			for (Keyword keyword : getKeywords(urlID, LOAD_RANKINGS_NONE)) {
				kwIDString += (kwIDString.equals("") ? keyword.id : ("," + keyword.id));
			}
			keywordFilter = " AND r.kwID IN ("+kwIDString+")";
		}

		// For each keyword and engine, d1's minDate is the latest ranking dated on or before the
		// later of its first ranking and cutoffMillis; that row is the baseline. d2's maxDate is the
		// latest ranking whose rank is not -1. Only pairs with such a ranking after cutoffMillis are
		// returned.
		query = "SELECT r1.*, r2.rank AS initialRank, r3.rank AS latestRank FROM (\n" +
				"SELECT d1.*, d2.maxDate FROM (SELECT MAX(r.date) as minDate, r.kwID, r.searchEngine\n" +
				"FROM\n" +
				"rankings AS r, (SELECT MIN(date) as minDate, kwID, searchEngine FROM rankings GROUP BY kwID, searchEngine) AS minDates\n" +
				"WHERE r.kwID = minDates.kwID AND r.searchEngine = minDates.searchEngine AND r.date <= MAX(minDates.minDate, "+cutoffMillis+") " +
				keywordFilter +
				(!searchEngine.equals("All") ? " AND r.searchEngine='"+searchEngine+"'" : " AND r.searchEngine IN ('G')") +
				"\nGROUP BY r.kwID, r.searchEngine) AS d1\n" +
				"LEFT JOIN (SELECT kwID, searchEngine, MAX(date) as maxDate FROM rankings WHERE rank != -1 GROUP BY kwID, searchEngine) AS d2 ON d2.kwID = d1.kwID AND d2.searchEngine = d1.searchEngine) AS r1\n" +
				"LEFT JOIN keywords ON keywords.ID = r1.kwID\n" +
				"LEFT JOIN rankings AS r2 ON r2.kwID = r1.kwID AND r2.date = r1.minDate AND r2.searchEngine = r1.searchEngine\n" +
				"LEFT JOIN rankings AS r3 ON r3.kwID = r1.kwID AND r3.date = r1.maxDate AND r3.searchEngine = r1.searchEngine\n" +
				"WHERE r1.maxDate > " + cutoffMillis;

		// When searchEngine is "All" only 'G' rows enter d1; any other value keeps only that
		// engine. The loop below merges consecutive rows sharing a kwID into one keyword total.
		c = db.rawQuery(query, null);
		
		// -1 marks that no keyword has been read yet, so the first row opens a keyword without
		// closing one.
		kwID = -1;
		
		// Initialize statistics
		improved = unchanged = declined = improvedBy = declinedBy = keywordDiff = 0;
		
		try {
			while (c.moveToNext()) {
				
				// A new kwID closes the previous keyword: its summed change decides whether it
				// counts as improved, unchanged or declined.
				if (c.getInt(c.getColumnIndex("kwID")) != kwID) {
					if (kwID != -1) {
						if (keywordDiff > 0) { improved++; improvedBy += keywordDiff; }
						else if (keywordDiff == 0) { unchanged++; }
						else { declined++; declinedBy -= keywordDiff; }
					}
					
					kwID = c.getInt(c.getColumnIndex("kwID"));
					keywordDiff = 0;
				}

                // The parameter is reused for the row's engine; its filter value was needed only
                // to build the query.
                searchEngine = c.getString(c.getColumnIndex("searchEngine"));

                // A rank of -2 is replaced by a fixed rank per search engine
                oldestRank = c.getInt(c.getColumnIndex("initialRank"));
				if (oldestRank == Rank.NOT_FOUND) oldestRank = (searchEngine.equals("G")) ? 100 : 50;
                newestRank = c.getInt(c.getColumnIndex("latestRank"));
                if (newestRank == Rank.NOT_FOUND) newestRank = (searchEngine.equals("G")) ? 100 : 50;
                // A lower rank number is better, so the change is oldest minus newest: 12 then 5
                // adds +7, an improvement. A 'G' baseline that was not found counts as 100, so a
                // newest rank of 40 adds +60. Rows for several engines of one keyword add into one
                // total.
                keywordDiff -= (newestRank-oldestRank);
			}
		} finally {
			c.close();
		}
		
		// The last keyword is never followed by a new kwID, so it is closed here after the loop.
		if (kwID != -1) {
			if (keywordDiff > 0) { improved++; improvedBy += keywordDiff; }
			else if (keywordDiff == 0) { unchanged++; }
			else { declined++; declinedBy -= keywordDiff; }
		}
		
		stats[0] = improved;
		stats[1] = unchanged;
		stats[2] = declined;
		stats[3] = improvedBy;
		stats[4] = declinedBy;
		stats[5] = 0;
		
		String whereStr = "rank != -1 " + keywordFilter + " AND date > "+cutoffMillis;
		
			// The rankings table is aliased r because keywordFilter refers to r.kwID; this count
			// applies the keyword filter but not the engine filter.
			query = "SELECT COUNT(*) FROM rankings AS r WHERE " + whereStr;
			c = db.rawQuery(query, null);
			try {
				if (c.moveToNext()) {
					stats[5] = c.getInt(0);
				}
			} finally {
				c.close();
			}
		return(stats);
	}
	
	/**
	 * Builds one URL per urls row with one Keyword per keyword, each holding one Ranking per
	 * engine whose rank is the change from the baseline at cutoffMillis to the newest ranking.
	 * There is no URL, engine or newest-after-cutoff filter here, unlike getAnalyticsSummary.
	 */
	public ArrayList<URL> getAnalyticsDetails(long cutoffMillis) {
		String query;
		ArrayList<URL> urls = new ArrayList<URL>();
		Cursor c;
		URL url = null;
		Keyword keyword = null;
		int urlID, keywordID, oldestRank, newestRank;
		
		query = "SELECT urls.ID AS urlID, urls.url AS url, urls.country AS country, keywords.ID AS keywordID, keywords.keyword AS keyword, r1.*, r2.rank AS initialRank, r3.rank AS latestRank FROM (\n" +
			"SELECT d1.*, d2.maxDate FROM (SELECT MAX(r.date) as minDate, r.kwID, r.searchEngine\n" +
			"FROM\n" +
			"rankings AS r, (SELECT MIN(date) as minDate, kwID, searchEngine FROM rankings GROUP BY kwID, searchEngine) AS minDates\n" +
			"WHERE r.kwID = minDates.kwID AND r.searchEngine = minDates.searchEngine AND r.date <= MAX(minDates.minDate, "+cutoffMillis+")\n" +
			"GROUP BY r.kwID, r.searchEngine) AS d1\n" +
			"LEFT JOIN (SELECT kwID, searchEngine, MAX(date) as maxDate FROM rankings WHERE rank != -1 GROUP BY kwID, searchEngine) AS d2 ON d2.kwID = d1.kwID AND d2.searchEngine = d1.searchEngine) AS r1\n" +
			"LEFT JOIN keywords ON keywords.ID = r1.kwID\n" +
			"LEFT JOIN urls ON urls.ID = keywords.urlID\n" +
			"LEFT JOIN rankings AS r2 ON r2.kwID = r1.kwID AND r2.date = r1.minDate AND r2.searchEngine = r1.searchEngine\n" +
			"LEFT JOIN rankings AS r3 ON r3.kwID = r1.kwID AND r3.date = r1.maxDate AND r3.searchEngine = r1.searchEngine\n" +
			"ORDER BY urlID, keyword COLLATE NOCASE";

		c = db.rawQuery(query, null);
		// 0 marks that no URL or keyword is open yet, so the first row opens both. Rows are
		// ordered by urlID and keyword, which keeps each group consecutive.
		urlID = keywordID = 0;
		
		try {
			while (c.moveToNext()) {
				// A new urlID closes the open keyword into the current URL and the URL into the
				// result before the next URL starts.
				if (c.getInt(c.getColumnIndex("urlID")) != urlID) {
					if (url != null) {
						if (keyword != null) {
							url.keywords.add(keyword);
							// Cleared so the keyword check below does not also add it to the new
							// URL.
							keyword = null;
						}
						urls.add(url);
					}
					url = new URL(c.getString(c.getColumnIndex("url")));
					url.country = c.getString(c.getColumnIndex("country"));
					
					urlID = c.getInt(c.getColumnIndex("urlID"));
				}
				
				if (c.getInt(c.getColumnIndex("keywordID")) != keywordID) {
					if (keyword != null) {
						url.keywords.add(keyword);
					}
					keyword = new Keyword(c.getString(c.getColumnIndex("keyword")));
					keywordID = c.getInt(c.getColumnIndex("keywordID"));
				}
				
				String searchEngine = c.getString(c.getColumnIndex("searchEngine"));
			
				oldestRank = c.getInt(c.getColumnIndex("initialRank"));
				if (oldestRank == Rank.NOT_FOUND) oldestRank = (searchEngine.equals("G")) ? 100 : 50;
				newestRank = c.getInt(c.getColumnIndex("latestRank"));
				if (newestRank == Rank.NOT_FOUND) newestRank = (searchEngine.equals("G")) ? 100 : 50;
				
				// The rank holds the change rather than a position, positive for an improvement:
				// 20 then 8 gives 12. The date is the current time, not a stored date.
				Ranking ranking = new Ranking(
						searchEngine,
						oldestRank-newestRank,
						Calendar.getInstance().getTimeInMillis());
				keyword.rankings.add(ranking);
			}
		} finally {
			c.close();
		}
		// The last keyword and URL have no following row to close them, so they are added after
		// the loop.
		if (keyword != null) {
			url.keywords.add(keyword);
		}
		if (url != null) {
			urls.add(url);
		}
		
		return(urls);
	}
	
	/**
	 * Returns the url of the URL owning the keyword, or an empty string when the keyword ID is not
	 * found.
	 */
	public String getParentURL(int kwID) {
		String query;
		Cursor c;
		
		query = "SELECT url FROM urls, keywords WHERE urls.ID = keywords.urlID AND keywords.ID = "+kwID;
		c = db.rawQuery(query, null);
		try {
			if (c.moveToNext()) {
				return(c.getString(c.getColumnIndex("url")));
			}
		} finally {
			c.close();
		}
		
		return("");
	}
	
	/**
	 * The earliest ranking across all keywords, or null when no ranking is stored; only engine,
	 * rank and date are filled in.
	 */
	public Ranking getOldestEntry() {
		Ranking r = null;
		String query;
		Cursor c;
		
		query = "SELECT * FROM rankings ORDER BY date LIMIT 0,1";
		c = db.rawQuery(query, null);
		try {
			if (c.moveToFirst()) {
				r = new Ranking(c.getString(c.getColumnIndex("searchEngine")),
						c.getInt(c.getColumnIndex("rank")),
						c.getLong(c.getColumnIndex("date")));
			}
		} finally {
			c.close();
		}
			
		return(r);
	}
	
	/**
	 * Like the overload above but limited to one keyword; null when that keyword has no rankings.
	 */
	public Ranking getOldestEntry(int kwId) {
		Ranking r = null;
		String query;
		Cursor c;
		
		query = "SELECT * FROM rankings WHERE kwID = " + Integer.toString(kwId) + " ORDER BY date LIMIT 0,1";
		c = db.rawQuery(query, null);
		try {
			if (c.moveToFirst()) {
				r = new Ranking(c.getString(c.getColumnIndex("searchEngine")),
						c.getInt(c.getColumnIndex("rank")),
						c.getLong(c.getColumnIndex("date")));
			}
		} finally {
			c.close();
		}
			
		return(r);
	}
	
	/**
	 * The newest ranking of the keyword for that engine with source_type 1, or null when there is
	 * none; the engine is taken from the argument, not the row.
	 */
	public Ranking getLatestRealRanking(long kwID, String searchEngine) {
		Ranking r = null;
		String query;
		Cursor c;
		
		query = "SELECT rank, foundURL, date, source_type FROM rankings WHERE kwID=" + kwID + " AND searchEngine=\"" + searchEngine + "\" AND source_type=1 ORDER BY date DESC LIMIT 0,1";
		c = db.rawQuery(query, null);
		try {
			if (c.moveToFirst()) {
				r = new Ranking(searchEngine,
						c.getInt(c.getColumnIndex("rank")),
						c.getString(c.getColumnIndex("foundURL")),
						c.getLong(c.getColumnIndex("date")),
						c.getInt(c.getColumnIndex("source_type")));
			}
		} finally {
			c.close();
		}
			
		return(r);
	}
	
	/**
	 * A urlID of -1 takes every URL. A cutoffMillis of 0 takes rankings of any date, otherwise only
	 * rankings strictly after it. Keywords here sort case-sensitively.
	 */
	public ArrayList<URL> getFilteredData(long urlID, long cutoffMillis) {
		ArrayList<URL> urls = new ArrayList<URL>();
		// With urlID -1 the selection is null and every urls row is read; otherwise only the row
		// with that ID.
		Cursor urlCursor = db.query("urls", new String[] {"ID", "url", "country"}, (urlID == -1) ? null : ("ID=" + urlID), null, null, null, null);
		Cursor keywordCursor, rankingCursor;
		URL url;
		Keyword keyword;
		String query;

		try {
			while (urlCursor.moveToNext()) {
				url = new URL(urlCursor.getString(urlCursor.getColumnIndex("url")));
				url.country = urlCursor.getString(urlCursor.getColumnIndex("country"));
				url.id = urlCursor.getInt(urlCursor.getColumnIndex("ID"));
				url.keywords = new ArrayList<Keyword>();
				
				keywordCursor = db.query("keywords", new String[] {"ID", "keyword", "checkedGoogleOn"}, "urlID=" + url.id, null, null, null, "keyword");
				try {
					while (keywordCursor.moveToNext()) {
						keyword = new Keyword(keywordCursor.getString(keywordCursor.getColumnIndex("keyword")));
						keyword.checkedGoogleOn = keywordCursor.getLong(keywordCursor.getColumnIndex("checkedGoogleOn"));
						keyword.id = keywordCursor.getInt(keywordCursor.getColumnIndex("ID"));
						keyword.rankings = new ArrayList<Ranking>();
						
						// Rankings are read per keyword in ascending date order, and the date
						// clause is added only when cutoffMillis is nonzero.
						query = "SELECT * FROM rankings WHERE kwID=" + keyword.id + (cutoffMillis != 0 ? (" AND date > "+Long.toString(cutoffMillis)) : "") + " ORDER BY date";
						rankingCursor = db.rawQuery(query, null);
						
						try {
							while (rankingCursor.moveToNext()) {
								Ranking r = new Ranking(
										rankingCursor.getString(rankingCursor.getColumnIndex("searchEngine")),
										rankingCursor.getInt(rankingCursor.getColumnIndex("rank")),
										rankingCursor.getString(rankingCursor.getColumnIndex("foundURL")),
										rankingCursor.getLong(rankingCursor.getColumnIndex("date")),
										rankingCursor.getInt(rankingCursor.getColumnIndex("source_type")));
								keyword.rankings.add(r);
							}
						} finally {
							rankingCursor.close();
						}

						url.keywords.add(keyword);
					}
				} finally {
					keywordCursor.close();
				}
				urls.add(url);
			}
		} finally {
			urlCursor.close();
		}
		return(urls);
	}
	
	/**
	 * Returns the first due keyword, ordered by URL ID and then keyword ignoring case, wrapped in
	 * a URL holding just that keyword, or null when none is due. A keyword is due when
	 * checkedGoogleOn is before cal or NULL, so the -1 written by the clear methods always makes
	 * it due.
	 */
	public URL getKeywordsPendingGoogleUpdate(Calendar cal) {
		Cursor c;
		String query = "SELECT k.ID AS kwID, k.keyword, u.url, u.country FROM keywords AS k INNER JOIN urls AS u ON u.ID = k.urlID WHERE k.checkedGoogleOn < "+Long.toString(cal.getTimeInMillis())+" OR k.checkedGoogleOn IS NULL ORDER BY u.ID, k.keyword COLLATE NOCASE LIMIT 0, 1";

		c = db.rawQuery(query, null);
		
		if (c.moveToFirst()) {
			String urlString = c.getString(c.getColumnIndex("url"));
			String country = c.getString(c.getColumnIndex("country"));
			int kwID = c.getInt(c.getColumnIndex("kwID"));
			String keywordString = c.getString(c.getColumnIndex("keyword"));
			
			URL u = new URL(urlString, country);
			Keyword k = new Keyword(keywordString);
			k.id = kwID;
			u.keywords.add(k);
			
			if (!c.isClosed()) c.close();
			
			return u;
		} else {
			if (!c.isClosed()) c.close();
		}
		return null;
	}
	
	/**
	 * Does nothing when the database is closed or no keyword has kwID, so rankings never attach to
	 * a missing keyword. The ranking is dated with Functions.today(), and checkedGoogleOn is set
	 * to the same value.
	 */
	public void updateRanking(int kwID, String searchEngine, int rank, String foundURL, int sourceType) {
		if (!db.isOpen())
			return;
		
		Cursor c = db.query("keywords", new String[] {"ID"}, "ID=" + kwID, null, null, null, null);
		
		try {
			// A nonzero row count is the only check that the keyword exists; the cursor is not
			// read.
			if (c.getCount() != 0) {
				ContentValues rankingValues = new ContentValues();
				rankingValues.put("kwID", kwID);
				rankingValues.put("searchEngine", searchEngine);
				rankingValues.put("rank", rank);
				rankingValues.put("foundURL", foundURL);
				rankingValues.put("date", Functions.today().getTimeInMillis());
				rankingValues.put("source_type", sourceType);
				
				ContentValues keywordValues = new ContentValues();
				keywordValues.put("checkedGoogleOn", Functions.today().getTimeInMillis());
				
				// The insert and the checkedGoogleOn update are grouped, so a keyword is marked
				// checked together with the ranking that checked it; once stored,
				// getKeywordsPendingGoogleUpdate skips it for any cal at or before that time.
				db.beginTransaction();
				db.insert("rankings", null, rankingValues);
				db.update("keywords", keywordValues, "ID=" + kwID, null);
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} finally {
			c.close();
		}
	}
	
	public void updateUrl(int id, URL url) {
		// The edited URL replaces the stored keyword set, so stored keywords absent from url are
		// deleted.
		updateUrl(id, url, true);
	}
	
	/**
	 * Keywords match by exact, case-sensitive text. With removeMissingKeywords, stored keywords
	 * missing from url are deleted along with their rankings.
	 */
	public void updateUrl(int id, URL url, Boolean removeMissingKeywords) {
		// Snapshot of the stored keywords before any change, used both to find removed keywords
		// and to match kept ones by text.
		URL dbUrl = getURL(id, LOAD_RANKINGS_NONE);
		ContentValues vals;
		boolean found;
		
		// Update the values of the URL record
	    vals = new ContentValues();
	    vals.put("url", url.url);
	    vals.put("country", url.country);
	    // Written as 1 or 0 to match the reads in getUrls and getURL.
	    vals.put("is_expanded", (url.is_expanded) ? 1 : 0);
	    db.update("urls", vals, "ID=" + id, null);

	    if (removeMissingKeywords) {
		    // If a keyword was removed from the original, remove it
		    for (Keyword kw1 : dbUrl.keywords) {
		    	found = false;
		    	for (Keyword kw2 : url.keywords) {
		    		if (kw1.keyword.equals(kw2.keyword)) {
		    			found = true;
		    			break;
		    		}
		    	}
		    	
		    	if (!found) removeKeyword(kw1.id);
		    }
	    }
	    	    
	    // Update any keywords that already exist and add any new keywords
	    for (Keyword k : url.keywords) {
	    	found = false;
	    	for (Keyword kw : dbUrl.keywords) {
	    		if (k.keyword.equals(kw.keyword)) {
	    			// If the keyword already exists, update it (otherwise the ranking info would be lost)
	    			found = true;
	    			// Updating keeps the stored rankings and adds only new ones from k.
	    			updateKeyword(kw.id, k);
	    			break;
	    		}
	    	}
	    	
	    	// If the keyword wasn't an original, add it
	    	if (!found) {
	    		// Inserted under this URL ID together with every ranking it carries.
	    		addKeyword(id, k);
	    	}
	    }
	}
	
	/**
	 * Overwrites the keyword text and checkedGoogleOn, then adds each ranking whose engine and
	 * date pair is not stored yet; stored rankings are never changed, even if the rank differs.
	 * storedRankings is not refreshed inside the loop, so two new rankings sharing an engine and
	 * date are both added.
	 */
	public void updateKeyword(int id, Keyword newKeyword) {
		ContentValues vals = new ContentValues();
		vals.put("keyword", newKeyword.keyword);
		vals.put("checkedGoogleOn", newKeyword.checkedGoogleOn);
		db.update("keywords", vals, "ID=" + id, null);
		
		// Add the rankings that aren't stored yet
		if (newKeyword.rankings.size() > 0) {
			ArrayList<Ranking> storedRankings = getRankings(id, LOAD_RANKINGS_ALL);
			
			for (Ranking r1 : newKeyword.rankings) {
				boolean found = false;
				for (Ranking r2 : storedRankings) {
					if (r1.searchEngine.equals(r2.searchEngine) && r1.date == r2.date) {
						found = true;
						break;
					}
				}
				
				if (!found)
					addRanking(id, r1);
			}
		}
	}
	
	/**
	 * Returns the ID of the first urls row with the same url and country text, or -1.
	 * String.valueOf turns a null url or country into the text "null" for the comparison.
	 */
	public int urlAlreadyExists(URL url) {
		Cursor c = db.query("urls", new String[] {"ID"}, "url=? AND country=?", new String[] {String.valueOf(url.url), String.valueOf(url.country)}, null, null, null);
		try {
			if (c.getCount() == 0) return(-1);
			
			if (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("ID"));
				c.close();
				return(id);
			} else
				return(-1);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Deletes the keyword row and then its rankings by kwID.
	 */
	public void removeKeyword(int id) {
		db.delete("keywords", "ID=" + id, null);
		db.delete("rankings", "kwID=" + id, null);
	}
	
	public void removeURL(int id) {
		// Rankings are cleared first because finding them needs the URL's keyword rows; deleting
		// the keywords first would leave their rankings with no way to reach them.
		clearUrlRankings(id);
		db.delete("urls", "ID=" + id, null);
		db.delete("keywords", "urlID=" + id, null);
	}
	
	public void clearUrlRankings(int id) {
		// Loads keyword IDs only and joins them with commas, so keywords 3 and 7 give "kwID in
		// (3,7)".
		URL u = getURL(id, LOAD_RANKINGS_NONE);
		String kwString = "";
		for (Keyword k : u.keywords) {
			if (!kwString.equals("")) kwString += ",";
			kwString += Integer.toString(k.id);
		}
		db.delete("rankings", "kwID in (" + kwString + ")", null);
		// Its keywords are then due again, as no ranking is left.
		db.execSQL("UPDATE keywords SET checkedGoogleOn = -1 WHERE urlID = ?", new Object[] {id});
	}
	
	/**
	 * kwIDs is a comma-separated ID list, or empty for every keyword. Rankings dated at or after
	 * cal are deleted, and checkedGoogleOn is reset to the newest remaining ranking's date, or -1
	 * when none remains, which makes the keyword due again.
	 */
	public void clearRankingsForKeywordsAfter(String kwIDs, Calendar cal) {
		if (!kwIDs.equals(""))
		{
			db.delete("rankings", "kwID in (" + kwIDs + ") AND date>=" + cal.getTimeInMillis(), null);
			db.execSQL("UPDATE keywords SET checkedGoogleOn = IFNULL((SELECT MAX(date) from rankings WHERE rankings.kwID = keywords.ID), -1) WHERE keywords.ID IN (" + kwIDs + ")");
		} else {
			db.delete("rankings", "date>=" + cal.getTimeInMillis(), null);
			db.execSQL("UPDATE keywords SET checkedGoogleOn = IFNULL((SELECT MAX(date) from rankings WHERE rankings.kwID = keywords.ID), -1)");
		}
	}
	
	/**
	 * The boolean is written into is_expanded; getUrls reads only 1 as expanded. Nothing is
	 * written when the database is closed.
	 */
	public void toggleExpandableURL(int id, boolean expanded) {
		ContentValues vals = new ContentValues();
		vals.put("is_expanded", expanded);
		if (db.isOpen()) {
			db.update("urls", vals, "ID=" + id, null);
		}
	}
	
	/**
	 * Deletes every ranking whose kwID is not among the keywords of stored URLs; keywords whose
	 * urlID has no urls row are not collected, so their rankings are deleted too.
	 */
	public void cleanOrphanRankings() {
		String kwIDs = "";
		ArrayList<URL> urls = getUrls(LOAD_RANKINGS_NONE);
		
		for (URL url : urls) {
			for (Keyword keyword : url.keywords) {
				if (!kwIDs.equals(""))
					kwIDs += ",";
				kwIDs += Integer.toString(keyword.id);
			}
		}
		
		db.delete("rankings", "kwID NOT in (" + kwIDs + ")", null);
	}
	
	/**
	 * Counts keywords checked at or after startDate; NULL values and the -1 written by the clear
	 * methods are never counted for a positive start time.
	 */
	public int getKeywordsUpdatedSince(Calendar startDate) {
		String query = "SELECT COUNT(ID) FROM keywords WHERE checkedGoogleOn >= " + startDate.getTimeInMillis();
		Cursor cursor = db.rawQuery(query, null);
		int count = 0;
		
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		
		return count;
	}
	
	public int getKeywordCount() {
		// Counts every keyword row across all URLs.
		String query = "SELECT COUNT(ID) FROM keywords";
		Cursor cursor = db.rawQuery(query, null);
		int count = 0;
		
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		
		return count;
	}
	
}
