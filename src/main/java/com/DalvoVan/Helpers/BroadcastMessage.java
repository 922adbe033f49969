package com.DalvoVan.Helpers;

/**
 * Holds a numeric id paired with message text; the empty constructor gives id 0 and "".
 */
public class BroadcastMessage {
	public int id;
	public String msg;

	public BroadcastMessage() {
		this.id = 0;
		this.msg = "";
	}

	public BroadcastMessage(int id, String msg) {
		this.id = id;
		this.msg = msg;
	}

}
