package com.DalvoVan.Models;

import android.util.Log;

import com.DalvoVan.DalvoVanService;

import java.util.Calendar;

/**
 * Tracks how long to wait before the next Google request and counts requests. The no-argument
 * waitForGoogle adds 60 seconds per request and maintains ten-minute and daily counters.
 * waitForGoogle(minutes) replaces the wait outright and clears the ten-minute counter. TimePassed
 * subtracts elapsed time and keeps the wait between zero and six hours.
 */
public class SECourtesy {
	/**
	 * Remaining wait in milliseconds.
	 */
	public int waitGoogle;

	public static final int googleCourtesy = 60000;

	public int requestsGoogle;
	public int dailyRequestsGoogle;
	public long lastCountResetGoogle;
	public long lastDailyCountResetGoogle;

	public SECourtesy() {
		this.waitGoogle = 0;
		this.requestsGoogle = 0;
		this.dailyRequestsGoogle = 0;
		this.lastCountResetGoogle = 0;
		this.lastDailyCountResetGoogle = 0;
	}

	public void waitForGoogle() {
		Calendar lastDailyReset;

		// Starts a new ten-minute window once more than 600,000 ms have passed since the last
		// reset.
		if (Calendar.getInstance().getTimeInMillis() - 10 * 60 * 1000 > this.lastCountResetGoogle) {
			this.requestsGoogle = 0;
			this.lastCountResetGoogle = Calendar.getInstance().getTimeInMillis();
		}

		lastDailyReset = Calendar.getInstance();
		lastDailyReset.setTimeInMillis(this.lastDailyCountResetGoogle);

		// Compares only the day of the month against the day of the last daily reset.
		if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != lastDailyReset.get(Calendar.DAY_OF_MONTH)) {
			this.dailyRequestsGoogle = 0;
			this.lastDailyCountResetGoogle = Calendar.getInstance().getTimeInMillis();
		}

		this.requestsGoogle++;
		this.dailyRequestsGoogle++;
		// Accumulates without a cap here; the six-hour limit is applied on the next TimePassed.
		this.waitGoogle += googleCourtesy;

		Log.v(DalvoVanService.class.toString(), "Google requests done: " + this.requestsGoogle + " / " + this.dailyRequestsGoogle + " - courtesy set to:" + this.waitGoogle);
	}

	void waitForGoogle(float minutes) {
		long milliseconds;
		this.requestsGoogle = 0;
		// For example, 300 minutes gives 18,000,000 ms, while 400 minutes gives 24,000,000 ms,
		// which is capped at 21,600,000.
		milliseconds = (long) Math.min(Math.round(minutes * 60000), 3600000 * 6);

		this.waitGoogle = (int) milliseconds;
	}

	public void TimePassed(long milliseconds) {
		// An elapsed time above the int range clears the wait directly instead of being
		// subtracted.
		if (milliseconds <= Integer.MAX_VALUE)
			this.waitGoogle -= milliseconds;
		else
			this.waitGoogle = 0;

		this.waitGoogle = Math.max(Math.min(3600000 * 6, this.waitGoogle), 0);
	}

	@Override
	public String toString() {
		String result;

		result = "Google: " + this.waitGoogle;

		return result;
	}
}
