package com.DalvoVan.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Represents a tracked site with its target country and its keywords. url, country and keywords
 * carry Gson annotations, while id and is_expanded have none. New objects start with id -1 and
 * country "*", which findGoogleRank treats as no specific country. is_expanded starts true,
 * matching the database default of 1.
 */
public class URL {
	@Expose
	@SerializedName("url")
	public String url;

	@Expose
	@SerializedName("country")
	public String country;

	@Expose
	@SerializedName("keywords")
	public ArrayList<Keyword> keywords;

	public int id;
	public boolean is_expanded;

	public URL() {
		this.init();
	}

	public URL(String url) {
		this.init();
		this.url = url;
	}

	public URL(String url, String country) {
		this.init();
		this.url = url;
		this.country = country;
	}

	private void init() {
		this.url = "";
		this.keywords = new ArrayList<>();
		this.country = "*";
		this.id = -1;
		this.is_expanded = true;
	}
}
