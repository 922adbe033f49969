package com.DalvoVan.Models;

import com.google.gson.annotations.SerializedName;

/**
 * One parsing rule read from JSON: a regular expression and the capture-group number that holds
 * the result URL.
 */
class ParsePattern {
	@SerializedName("pattern")
	public String pattern;

	@SerializedName("url_key")
	public int urlKey;
}
