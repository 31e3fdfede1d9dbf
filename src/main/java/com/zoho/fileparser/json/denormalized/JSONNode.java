/*
 * Pairs a column's dot path, used to look up values in denormalized rows, with the header text
 * written for that column.
 */
package com.zoho.fileparser.json.denormalized;

/**
 * A column of the denormalized JSON: the dot path of its node and the header written for it.
 */
public class JSONNode {

	private final String path;
	private final String header;

	public JSONNode(String path, String header) {
		this.path = path;
		this.header = header;
	}

	/** The node's dot path, such as "address.city". */
	public String getPath() {
		return path;
	}

	/** The column header written for the node. */
	public String getHeader() {
		return header;
	}
}
