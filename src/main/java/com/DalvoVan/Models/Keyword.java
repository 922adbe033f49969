package com.DalvoVan.Models;

import android.util.Log;

import com.DalvoVan.Helpers.iWeb;
import com.DalvoVan.DalvoVanService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one tracked search phrase with its ranking history and performs a single rank lookup.
 * findRank normalizes the site address, finds the Country whose code matches and, for Google,
 * calls findGoogleRank. That method loads parsing patterns as JSON, downloads the result page
 * through iWeb, and walks pattern matches, counting positions until isGoodUrl accepts one. The
 * outcome comes back as an SEResult holding either a position or a negative Rank code. The stored
 * rankings list is read by getLastRank and by computeLatestRankingIsGreater, which sets
 * isGoogleGreater.
 */
public class Keyword {
	public int id;

	@Expose
	@SerializedName("keyword")
	public String keyword;

	@Expose
	@SerializedName("checkedGoogleOn")
	public long checkedGoogleOn;

	@Expose
	@SerializedName("rankings")
	public ArrayList<Ranking> rankings;

	public Boolean selected;

	/**
	 * -1 until computeLatestRankingIsGreater runs; afterwards 0, 1 or 2 as returned by
	 * isRankingGreater.
	 */
	public int isGoogleGreater;
	public Boolean updatingGoogle;

	public Keyword() {
		this.init();
	}

	public Keyword(String keyword) {
		this.init();
		this.keyword = keyword;
	}

	public Keyword(String keyword, long lastCheckTime) {
		this.init();
		this.keyword = keyword;
		this.checkedGoogleOn = lastCheckTime;
	}

	/**
	 * Both keyword and rankings are required, and a missing key throws JSONException; id and
	 * checkedGoogleOn keep their init values of -1.
	 */
	public Keyword(JSONObject kw) throws JSONException {
		init();

		this.keyword = kw.getString("keyword");

		rankings = new ArrayList<>();
		JSONArray jsonRankings = kw.getJSONArray("rankings");

		for (int i = 0; i < jsonRankings.length(); i++) {
			Ranking r = new Ranking(jsonRankings.getJSONObject(i));
			rankings.add(r);
		}
	}

	private void init() {
		this.id = -1;
		this.keyword = "";
		this.checkedGoogleOn = -1;
		this.rankings = new ArrayList<Ranking>();
		this.selected = false;
		this.isGoogleGreater = -1;
		this.updatingGoogle = false;
	}

	public void computeLatestRankingIsGreater() {
		int latestRank = Rank.TRY_LATER;
		int previousRank = Rank.TRY_LATER;

		// date of the newest Google ranking seen so far
		long latestGoogle = 0;

		// previousRank takes the old latest only when a strictly newer date appears, so the result
		// follows list order. Dates 10, 20, 30 in that order compare the rank at 30 against the
		// one at 20. If 30 comes first, the later rows are skipped and previousRank stays
		// TRY_LATER, giving 0.
		for (Ranking ranking : this.rankings) {
			if (ranking.searchEngine.equals(SearchEngine.Google))
				if (latestGoogle < ranking.date) {
					latestGoogle = ranking.date;
					previousRank = latestRank;
					latestRank = ranking.rank;
				}
		}

		this.isGoogleGreater = this.isRankingGreater(latestRank, previousRank);
	}

	/**
	 * Character pool for randomToken.
	 */
	static final String allowedChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	static Random rnd = new Random();

	public SEResult findRank(String searchEngine, String webURL, String country, iWeb web, Boolean alsoSubs, Boolean safeSearch) {
		String s = webURL.replace("http://", "");
		s = s.replace("", "");

		s = s.toLowerCase();

		s = s.trim();

		s = s.replaceAll("", "");

		try {
			// Converts an internationalized host to its ASCII form so it can be compared with
			// result URLs; on failure the unconverted string is used.
			s = IDN.toASCII(s);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		for (Country c : Country.populateCountryList(web.getContext())) {
			if (c.code.equals(country)) {
				if (searchEngine.equals(SearchEngine.Google))
					return this.findGoogleRank(s, c, web, alsoSubs, safeSearch);
			}
		}

		// Reached when no country code matches or the engine is not Google.
		return new SEResult(Rank.NOT_FOUND, null);
	}

	private SEResult findGoogleRank(String url, Country c, iWeb web, Boolean alsoSubs, Boolean safeSearch) {
		int i;

		web.clearCookies();
		web.changeUserAgent();

		Gson gson = new GsonBuilder().create();

		String s = "https://patterns-cdn.example/patterns.json";
		s = web.Get(s);
		// The second source is tried only when the first returns an empty string.
		if (s.equals(""))
			s = web.Get("https://patterns-mirror.example/patterns.json");
		List<ParsePattern> patterns = gson.fromJson(s, new TypeToken<List<ParsePattern>>() {
		}.getType());

		// Unparseable or empty pattern JSON yields null, which is reported as TRY_LATER.
		if (patterns == null)
			return new SEResult(Rank.TRY_LATER, null);

		String country = "";
		String googleTLD = "";

		// The code "*" stands for no country, which leaves both the domain suffix and the country
		// part empty.
		if (!c.code.equals("*")) {
			googleTLD = "";
			if (!c.codeGoogle.equals(""))
				googleTLD = c.codeGoogle;
			googleTLD += "";
			country = "" + c.code.toUpperCase();
		}

		String keywordEncoded;
		try {
			keywordEncoded = URLEncoder.encode(this.keyword, "UTF-8");
			keywordEncoded = "https://www.google." + googleTLD + "/search?" + country + "" + keywordEncoded + "" + (safeSearch ? "&safe=active" : "");
		} catch (UnsupportedEncodingException e) {
			keywordEncoded = "https://www.google." + googleTLD + "/search?" + country + "" + this.keyword + "" + (safeSearch ? "&safe=active" : "");
			e.printStackTrace();
		}

		String html = web.Get(keywordEncoded);

		// An empty page means the fetch failed; nothing is parsed and the caller can retry.
		if (html.equals(""))
			return new SEResult(Rank.TRY_LATER, null);

		String html_lower_case = html.toLowerCase();

		if (html_lower_case.contains("systems have detected unusual traffic from your computer")) {
			float minutesToWait;

			// 300 minutes, which waitForGoogle(float) turns into 18,000,000 ms, a five-hour wait
			// below its six-hour cap.
			minutesToWait = 300;

			web.getCourtesy().waitForGoogle(minutesToWait);

			String detected = "";
			if (html_lower_case.contains("systems have detected unusual traffic from your computer"))
				detected = "systems have detected unusual traffic from your computer";

			Log.v(DalvoVanService.class.toString(), "banned by google, keyword: " + this.keyword + ", detected: " + detected);

			return new SEResult(Rank.BANNED, null);
		}

		String lastMatchURL = "";
		int lastMatchURLCount = 0;
		int estimatedRank = Rank.NOT_FOUND;
		String foundURL;

		// cnt restarts for each pattern, so a returned rank is the position among that pattern's
		// matches only.
		for (i = 0; i < patterns.size(); i++) {
			Pattern p = Pattern.compile(patterns.get(i).pattern);
			Matcher m = p.matcher(html_lower_case);
			int cnt = 0;
			lastMatchURL = "";

			while (m.find()) {
				// urlKey is the regex capture-group number that holds the result URL.
				foundURL = m.group(patterns.get(i).urlKey);

				// sometimes google replicates, so if we find exactly the same
				// URL as the last one for more than two times, skip it.
				if (lastMatchURL != null && lastMatchURL.equals(foundURL))
					lastMatchURLCount++;
				else
					lastMatchURLCount = 0;

				// With the same URL four times in a row, lastMatchURLCount goes 0, 1, 2, 3, and
				// only the fourth copy is skipped and left uncounted.
				if (lastMatchURLCount > 2) {
					continue;
				}

				cnt++;

				if (isGoodUrl(foundURL, url, alsoSubs)) {
					try {
						url = URLDecoder.decode(foundURL, "UTF-8");
						// The first accepted match returns its 1-based position together with the
						// decoded URL.
						return new SEResult(cnt, url);
					} catch (Exception e) {
						// decoding failed, keep the position as an estimate
						estimatedRank = cnt;
					}
				}

				lastMatchURL = foundURL;
			}
		}

		// NOT_FOUND unless a match was accepted but failed to decode; in that case the last such
		// position is returned.
		return new SEResult(estimatedRank, null);
	}

	/**
	 * Picks the newest ranking for the given engine, keeping the earlier entry when dates tie. It
	 * never returns null: with no match it returns a TRY_LATER placeholder dated 0.
	 */
	public Ranking getLastRank(String searchEngine) {
		Ranking found = null;

		long latest = -1;

		if (this.rankings.size() > 0) {
			for (Ranking ranking : this.rankings) {
				if (ranking.searchEngine.equals(searchEngine) && ranking.date > latest) {
					found = ranking;
					latest = ranking.date;
				}
			}
		}

		if (found == null)
			found = new Ranking(searchEngine, Rank.TRY_LATER, 0);

		return found;
	}

	/**
	 * Removes every ranking dated at or after the given moment (inclusive). Decrementing cnt after
	 * a removal makes the next pass re-check the element that shifted into that index.
	 */
	public void removeRankingsFoundAfter(Calendar date) {
		int cnt = 0;
		while (cnt < this.rankings.size()) {
			if (this.rankings.get(cnt).date >= date.getTimeInMillis()) {
				this.rankings.remove(cnt);
				cnt--;
			}
			cnt++;
		}
	}

	// given a url and a web page to check against this method verifies
	// whether a search match has occurred or not.
	private Boolean isGoodUrl(String foundURL, String webURL, Boolean alsoSubs) {
		if (webURL.contains("://"))
			webURL = webURL.substring(webURL.indexOf("://") + 3);

		if (webURL.endsWith("/"))
			webURL = webURL.substring(0, webURL.length() - 1);

		if (foundURL.contains("://"))
			foundURL = foundURL.substring(foundURL.indexOf("://") + 3);

		if (foundURL.startsWith(webURL) || (alsoSubs && foundURL.contains("." + webURL))) {
			// indexOf finds the first occurrence, which in the subdomain case is the position just
			// after the dot.
			int start = foundURL.indexOf(webURL);
			if (webURL.length() + start < foundURL.length()) {
				char next = foundURL.charAt(start + webURL.length());

				// next char can only be:
				// 1. a slash
				// 2. a ? sign
				if (!(next == '/' || next == '?'))
					return false;
			}

			return true;
		} else
			return false;
	}

	/**
	 * Builds a string of len characters drawn uniformly from allowedChars.
	 */
	String randomToken(int len) {
		StringBuilder result = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			result.append(allowedChars.charAt(rnd.nextInt(allowedChars.length())));
		return result.toString();
	}

	// 0 = tie or no previous ranking, 1 = moved up, 2 = moved down
	private int isRankingGreater(int new_ranking, int old_ranking) {
		if (old_ranking == Rank.TRY_LATER)
			return 0;

		if (new_ranking == Rank.NOT_FOUND)
			new_ranking = 101;

		if (old_ranking == Rank.NOT_FOUND)
			old_ranking = 101;

		if (new_ranking < old_ranking)
			return 1;

		if (new_ranking > old_ranking)
			return 2;

		return 0;
	}
}
