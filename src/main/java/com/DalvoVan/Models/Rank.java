package com.DalvoVan.Models;

/**
 * Negative codes stored in place of a position when a lookup yields no rank.
 */
public interface Rank {
	int TRY_LATER = -1;
	int NOT_FOUND = -2;
	int BANNED = -3;
	int SOFT_BANNED = -4;
}
