/*
 * Holds the id, title and image shared by the other model types, filled from a JSON object where a
 * missing or JSON-null key gives null.
 */
package jp.ac.lanrodor.spirit.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicData implements Serializable{

	private String id;
	private String title;
	private String image;

	public  BasicData() {

	}

	/**
	 * Each key is read only when present and not JSON null; a JSONException is printed and
	 * swallowed, so the field being read and any after it stay null.
	 */
	public BasicData(JSONObject json) {
		try {
			if (json.has("Id") && !json.isNull("Id")) {
				this.id = json.getString("Id");
			} else {
				this.id = null;
			}
			if (json.has("Title") && !json.isNull("Title")) {
				this.title = json.getString("Title");
			} else {
				this.title = null;
			}
			if (json.has("Image") && !json.isNull("Image")) {
				this.image = json.getString("Image");
			} else {
				this.image = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Compares ids only: false when either id is null, so two objects both lacking an id never
	 * match, while ids "5" and "5" match whatever the titles.
	 */
	public boolean isEquals(BasicData another) {
		if (another == null || another.getId() == null) return false;
		if (this.id == null) return false;

		return another.getId().equals(this.id);
	}
}
