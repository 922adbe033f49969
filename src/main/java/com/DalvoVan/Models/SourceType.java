package com.DalvoVan.Models;

/**
 * Marks a stored ranking as measured (REAL, 1) or estimated (ESTIMATED, 0); the database column
 * defaults to REAL.
 */
public interface SourceType {
	int ESTIMATED = 0;
	int REAL = 1;
}
