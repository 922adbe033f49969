package com.DalvoVan.Models;

/**
 * Pairs a link target with its anchor text; both default to empty strings.
 */
public class Link {
	public String href;
	public String anchor;

	public Link() {
		this.href = "";
		this.anchor = "";
	}

	public Link(String href, String anchor) {
		this.href = href;
		this.anchor = anchor;
	}

	public String anchor_NO_HTML() {
		String s = this.anchor;

		s = s.replaceAll("", "");

		return s;
	}
}
