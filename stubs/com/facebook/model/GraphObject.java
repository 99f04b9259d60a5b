// Stand-in for the Facebook SDK 3.x (com.facebook.model.GraphObject), which is not served: a Graph
// API object backed by its JSON.
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface GraphObject {
	Object getProperty(String propertyName);

	Map<String, Object> asMap();

	JSONObject getInnerJSONObject();

	/** The property, a JSON list of objects, as a list of graph objects of the given kind. */
	<T extends GraphObject> List<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass);

	final class Factory {
		private Factory() {
		}

		public static GraphObject create(JSONObject json) {
			return new JsonGraphObject(json);
		}

		public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
			// Any interface other than GraphObject or GraphUser throws ClassCastException here,
			// whereas the SDK builds a proxy for any such interface.
			return graphObjectClass.cast(new JsonGraphObject(json));
		}

		static <T extends GraphObject> List<T> createList(JSONArray array, Class<T> graphObjectClass) {
			List<T> list = new ArrayList<T>();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					if (item != null) {
						list.add(create(item, graphObjectClass));
					}
				}
			}
			return list;
		}
	}
}
