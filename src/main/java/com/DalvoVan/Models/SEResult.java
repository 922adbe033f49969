package com.DalvoVan.Models;

/**
 * Carries one lookup outcome: a 1-based position or a negative Rank code, plus the matched URL
 * when one was found.
 */
public class SEResult {
	public int rank;
	public String foundUrl;

	public SEResult(int rank, String foundUrl) {
		this.rank = rank;
		this.foundUrl = foundUrl;
	}
}
