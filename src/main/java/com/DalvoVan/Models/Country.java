package com.DalvoVan.Models;

import android.content.Context;
import android.util.Log;

import com.DalvoVan.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a selectable country with a display name, a code and an optional separate code for
 * Google. populateCountryList rebuilds the list on every call from the R.array.countries resource,
 * where each entry is a JSON object with name and code and possibly googleCode. An entry that
 * fails to parse, or lacks name or code, is logged or printed and skipped. An entry is kept only
 * if at least one of its two codes is non-empty.
 */
public class Country {
	public String name;
	public String code;
	String codeGoogle;

	public Country(String name, String code) {
		// init runs first so codeGoogle starts as "" rather than null; the equals checks here and
		// in Keyword depend on that.
		this.init();
		this.name = name;
		this.code = code;
	}

	private void init() {
		this.name = "";
		this.code = "";
		this.codeGoogle = "";
	}

	public static ArrayList<com.DalvoVan.Models.Country> populateCountryList(Context context) {
		ArrayList<com.DalvoVan.Models.Country> result = new ArrayList<com.DalvoVan.Models.Country>();

		String[] countries = context.getResources().getStringArray(R.array.countries);

		for (String s : countries) {
			JSONObject countryJson = null;

			Country countryRow = null;

			try {
				countryJson = new JSONObject(s);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.v("can't convert to object", s);
			}

			try {
				if (countryJson != null)
					countryRow = new Country(countryJson.getString("name"), countryJson.getString("code"));
				if (countryRow != null) {
					if (countryJson.has("googleCode"))
						countryRow.codeGoogle = countryJson.getString("googleCode");
					if (!countryRow.codeGoogle.equals("") || !countryRow.code.equals(""))
						result.add(countryRow);
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}

		return result;
	}
}
