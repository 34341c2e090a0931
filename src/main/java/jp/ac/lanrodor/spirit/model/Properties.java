/*
 * Builds Property objects from a JSON array and keeps them in two views filled together: a list in
 * array order for lookup by position and a Hashtable keyed by each name.
 */
package jp.ac.lanrodor.spirit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Properties implements Serializable{

	private ArrayList<Property> order;
	private Hashtable<String, Property> data;

	/**
	 * A duplicate name keeps both entries in the list but only the later one in the table;
	 * JSONException is not caught here and reaches the caller.
	 */
	public Properties(JSONArray json) throws JSONException {
		this.order = new ArrayList<Property>();
		this.data = new Hashtable<String, Property>();

		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.getJSONObject(i);
			Property p = new Property(item);

			this.order.add(p);
			this.data.put(p.getName(), p);
		}
	}


	public ArrayList<Property> getOrder() {
		return order;
	}

	public void setOrder(ArrayList<Property> order) {
		this.order = order;
	}

	public Hashtable<String, Property> getData() {
		return data;
	}

	public void setData(Hashtable<String, Property> data) {
		this.data = data;
	}

	/**
	 * An index outside zero to size minus one throws IndexOutOfBoundsException, while an unknown
	 * name simply returns null.
	 */
	public Property getProperty(int index) {
		return order.get(index);
	}

	public Property getProperty(String name) {
		return data.get(name);
	}
}
