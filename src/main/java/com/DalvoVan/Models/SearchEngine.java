package com.DalvoVan.Models;

/**
 * Short codes stored in a ranking's searchEngine; Google is stored as "G".
 */
@SuppressWarnings("unused")
public interface SearchEngine {
	String Google = "G";
}
