package jp.ac.lanrodor.spirit.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a statement's Properties: its Name, a display Title and the Value as text.
 */
public class Property implements Serializable {

	private String name;
	private String title;
	private String value;

	/**
	 * json must be non-null. An absent or JSON-null key leaves its field null.
	 */
	public Property(JSONObject json) {
		try {
			if (json.has("Name") && !json.isNull("Name")) {
				this.name = json.getString("Name");
			} else {
				this.name = null;
			}
			if (json.has("Title") && !json.isNull("Title")) {
				this.title = json.getString("Title");
			} else {
				this.title = null;
			}
			if (json.has("Value") && !json.isNull("Value")) {
				this.value = json.getString("Value");
			} else {
				this.value = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
}
