package com.DalvoVan.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records one dated position of a keyword on one search engine, carried as JSON through Gson field
 * names and through org.json. The JSON constructor requires search_engine, rank and date, with
 * date given as a string of digits. found_url and source_type are optional.
 */
public class Ranking {
	@Expose
	@SerializedName("search_engine")
	public String searchEngine;

	@Expose
	@SerializedName("found_url")
	public String foundUrl;

	@Expose
	@SerializedName("rank")
	public int rank;

	@Expose
	@SerializedName("date")
	public long date;

	@Expose
	@SerializedName("source_type")
	public int sourceType;

	/**
	 * The short form has no found URL and is marked as a real measurement.
	 */
	public Ranking(String searchEngine, int rank, long lastDate) {
		this.searchEngine = searchEngine;
		this.rank = rank;
		this.date = lastDate;
		this.foundUrl = null;
		this.sourceType = SourceType.REAL;
	}

	public Ranking(String searchEngine, int rank, String foundUrl, long lastDate, int sourceType) {
		this.searchEngine = searchEngine;
		this.rank = rank;
		this.foundUrl = foundUrl;
		this.date = lastDate;
		this.sourceType = sourceType;
	}

	public Ranking(JSONObject r) throws JSONException {
		this.searchEngine = r.getString("search_engine");
		this.rank = r.getInt("rank");
		// A date string that is not a whole number throws NumberFormatException rather than
		// JSONException.
		this.date = Long.parseLong(r.getString("date"));

		if (r.has("found_url")) {
			this.foundUrl = r.getString("found_url");
		}

		// When source_type is absent the field stays 0, which equals SourceType.ESTIMATED, unlike
		// the three-argument constructor's REAL.
		if (r.has("source_type")) {
			this.sourceType = r.getInt("source_type");
		}
	}
}
