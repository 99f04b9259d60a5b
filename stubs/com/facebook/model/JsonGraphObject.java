// Part of the stand-in for the Facebook SDK 3.x (com.facebook.model), which is not served: the one
// JSON-backed implementation of GraphObject and GraphUser.
package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class JsonGraphObject implements GraphUser {
	private final JSONObject json;

	JsonGraphObject(JSONObject json) {
		this.json = json != null ? json : new JSONObject();
	}

	@Override
	public Object getProperty(String propertyName) {
		Object value = json.opt(propertyName);
		return value == JSONObject.NULL ? null : value;
	}

	@Override
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, getProperty(key));
		}
		return map;
	}

	@Override
	public JSONObject getInnerJSONObject() {
		return json;
	}

	@Override
	public <T extends GraphObject> List<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass) {
		return GraphObject.Factory.createList(json.optJSONArray(propertyName), graphObjectClass);
	}

	/**
	 * A numeric id makes this stub throw ClassCastException, unlike the Facebook SDK, whose String
	 * getters turn a number into text.
	 */
	@Override
	public String getId() {
		return (String) getProperty("id");
	}

	@Override
	public String getName() {
		return (String) getProperty("name");
	}

	@Override
	public String getBirthday() {
		return (String) getProperty("birthday");
	}

	@Override
	public String getLink() {
		return (String) getProperty("link");
	}

	@Override
	public String toString() {
		return "GraphObject{" + json + "}";
	}
}
