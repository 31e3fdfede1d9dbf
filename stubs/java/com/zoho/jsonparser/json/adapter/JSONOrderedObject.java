// Stand-in for the ordered JSON object of the JSON library the parsers were written against,
// which no registry serves: a map that keeps its keys in the order first put, written out by
// json-simple.
package com.zoho.jsonparser.json.adapter;

import java.util.LinkedHashMap;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public class JSONOrderedObject extends LinkedHashMap<String, Object> implements JSONAware {

	private static final long serialVersionUID = 1L;

	@Override
	public String toJSONString() {
		return JSONObject.toJSONString(this);
	}
}
