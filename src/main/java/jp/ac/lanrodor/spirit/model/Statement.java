/*
 * Represents a posted statement: BasicData supplies id, title and image, and the constructor adds
 * message, creation time and label, author, a deletable flag, an item count and an optional nested
 * property list. Missing or JSON-null keys give null or false.
 */
package jp.ac.lanrodor.spirit.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statement extends BasicData implements Serializable {

	private String URL2;
	private String URL3;
	private String message;
	private String created;
	private String createdLabel;
	private String author;
	private boolean deletable;
	private String itemCount;
	private String IsNew;
	private Properties properties;

	public Statement() {

	}

	/**
	 * One try block covers every read, so a JSONException from any key, including the nested
	 * Properties array, is printed and leaves that field and every later one unset.
	 */
	public Statement(JSONObject json) {
		super(json);
		try{

			if (json.has("Message") && !json.isNull("Message")) {
				this.message = json.getString("Message");
			} else {
				this.message = null;
			}
			if (json.has("Created") && !json.isNull("Created")) {
				this.created = json.getString("Created");
			} else {
				this.created = null;
			}
			if (json.has("CreatedLabel") && !json.isNull("CreatedLabel")) {
				this.createdLabel = json.getString("CreatedLabel");
			} else {
				this.createdLabel = null;
			}
			if (json.has("Author") && !json.isNull("Author")) {
				this.author = json.getString("Author");
			} else {
				this.author = null;
			}
			if (json.has("Deletable") && !json.isNull("Deletable")) {
				this.deletable = json.getBoolean("Deletable");
			} else {
				this.deletable = false;
			}
			// The count is kept as its original string only if Integer.parseInt accepts it: "12"
			// stays "12", while "abc", "" or "99999999999" (beyond int range) become null, so
			// after this constructor a non-null count always parses as an int.
			if (json.has("ItemCount") && !json.isNull("ItemCount")) {
				this.itemCount = json.getString("ItemCount");
				try {
					 Integer.parseInt(this.itemCount);
				} catch (NumberFormatException e) {
	                 this.itemCount = null;
	             }
			} else {
				this.itemCount = null;
			}
			// There is no else branch: without the key, properties keeps its default null, so
			// callers must check before use.
			if (json.has("Properties") && !json.isNull("Properties") ) {
				JSONArray array = json.getJSONArray("Properties");
				this.properties = new Properties(array);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getCreatedLabel() {
		return createdLabel;
	}

	public void setCreatedLabel(String createdLabel) {
		this.createdLabel = createdLabel;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public String getItemCount() {
		return itemCount;
	}

	public void setItemCount(String itemCount) {
		this.itemCount = itemCount;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
