/*
 * Describes a community: BasicData supplies the shared fields, and the constructor adds a
 * description, membership, status, visibility and posting flags, a type and a category from a JSON
 * object. Absent or null keys fall back to per-field defaults rather than all to null. The values
 * are then exposed through getters and setters, with category read-only.
 */
package jp.ac.lanrodor.spirit.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Community extends BasicData implements Serializable {

	private String description;
	private boolean isMember;
	private String status;
	private boolean isPublic;
	private boolean needPermit;
	private boolean canPost;
	private String type;
	private String category;

	public Community() {

	}

	/**
	 * Fields are read in order inside one try block; if a value has the wrong type, the
	 * JSONException stops reading there and the remaining fields keep Java defaults (false or
	 * null) instead of the fallbacks below, so canPost would be false and type null.
	 */
	public Community(JSONObject json) {
		super(json);
		try {
			if (json.has("Description") && !json.isNull("Description")) {
				this.description = json.getString("Description");
			} else {
				this.description = null;
			}

			if (json.has("IsMember") && !json.isNull("IsMember")) {
				this.isMember = json.getBoolean("IsMember");
			} else {
				this.isMember = false;
			}

			if (json.has("Status") && !json.isNull("Status")) {
				this.status = json.getString("Status");
			} else {
				this.status = null;
			}

			if (json.has("IsPublic") && !json.isNull("IsPublic")) {
				this.isPublic = json.getBoolean("IsPublic");
			} else {
				this.isPublic = false;
			}

			if (json.has("NeedPermit") && !json.isNull("NeedPermit")) {
				this.needPermit = json.getBoolean("NeedPermit");
			} else {
				this.needPermit = false;
			}

			// Posting is allowed when the key is missing or null, unlike the other flags, which
			// default to false.
			if (json.has("CanPost") && !json.isNull("CanPost")) {
				this.canPost = json.getBoolean("CanPost");
			} else {
				this.canPost = true;
			}

			// A missing type becomes "user" and a missing category the empty string, so neither
			// getter returns null once this constructor finishes without error.
			if (json.has("Type") && !json.isNull("Type")) {
				this.type = json.getString("Type");
			} else {
				this.type = "user";
			}

			if (json.has("Category") && !json.isNull("Category")) {
				this.category = json.getString("Category");
			} else {
				this.category = "";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isMember() {
		return isMember;
	}

	public void setMember(boolean isMember) {
		this.isMember = isMember;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isNeedPermit() {
		return needPermit;
	}

	public void setNeedPermit(boolean needPermit) {
		this.needPermit = needPermit;
	}

	public boolean isCanPost() {
		return canPost;
	}

	public void setCanPost(boolean canPost) {
		this.canPost = canPost;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}
}
