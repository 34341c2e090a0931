/*
 * Adds a comment text, taken from the "Coment" key, to the id, title and image that BasicData
 * parses.
 */
package jp.ac.lanrodor.spirit.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends BasicData implements Serializable {
	
	private String StrComent;

	public Comment(){
		
	}
	
	/**
	 * The parent constructor reads the shared keys first; a missing or null "Coment" leaves the
	 * text null.
	 */
	public Comment(JSONObject json) {
		super(json);
		try {
			if (json.has("Coment") && !json.isNull("Coment")) {
				this.StrComent = json.getString("Coment");
			} else {
				this.StrComent = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getComent() {
		return StrComent;
	}

	public void setComent(String coment) {
		this.StrComent = coment;
	}
}
