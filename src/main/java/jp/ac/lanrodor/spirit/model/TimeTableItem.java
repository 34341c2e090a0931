/*
 * Models one timetable cell parsed from a JSON object: period, frame code, class, room, teacher,
 * unit, weekday and learning period, plus lists of room changes, cancellations and to-dos, and
 * fields for a cell holding two items. Each list entry is a Properties built from an element's
 * nested "Properties" array. getBadgeNumber combines the three lists into one count, and the
 * remaining methods are getters and setters over the parsed values.
 */
package jp.ac.lanrodor.spirit.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableItem implements Serializable{
	
	private String Timed;//時限
	private String FramesCode;
	
	private String ClassName;//授業名
	private boolean Extend;
	private String RoomID;//教室ID
	private String TeacherShortName;//教師名
	private String Unit;
	private String WeekDay;
	private String LearningPeriod;	
	
	/**
	 * Each list stays null unless its source array had at least one element; getBadgeNumber counts
	 * null as zero.
	 */
	private ArrayList<Properties> RoomChangedList;
	private ArrayList<Properties> CanceledList;
	private ArrayList<Properties> TodoList;
	
	private boolean IsMultiItem;
	private boolean IsSecondFrame;
	private String FirstRoomID;
	private String FirstClassName;
	private String SecondRoomID;
	private String SecondClassName;
	
    /**
     * Leaves every list null and both flags false, so getBadgeNumber returns 0 until setters fill
     * the lists.
     */
    public TimeTableItem(){
    }
	
	/**
	 * All reads share one try block, so a JSONException anywhere, for example a list element that
	 * is not an object, stops parsing: fields read later keep their Java defaults, a list may be
	 * left partly filled, and the error is only logged under the "Json" tag.
	 */
	public TimeTableItem(JSONObject json){
		try{
			if (json.has("ClassName") && !json.isNull("ClassName")) {
				this.ClassName = json.getString("ClassName");
			} else {
				this.ClassName = null;
			}			
			if (json.has("Extend") && !json.isNull("Extend")) {
				this.Extend = json.getBoolean("Extend");
			} else {
				this.Extend = false;
			}
			if (json.has("FramesCode") && !json.isNull("FramesCode")) {
				this.FramesCode = json.getString("FramesCode");
			} else {
				this.FramesCode = null;
			}
			if (json.has("LearningPeriod") && !json.isNull("LearningPeriod")) {
				this.LearningPeriod = json.getString("LearningPeriod");
			} else {
				this.LearningPeriod = null;
			}
			if (json.has("RoomID") && !json.isNull("RoomID")) {
				this.RoomID = json.getString("RoomID");
			} else {
				this.RoomID = null;
			}
			if (json.has("TeacherShortName") && !json.isNull("TeacherShortName")) {
				this.TeacherShortName = json.getString("TeacherShortName");
			} else {
				this.TeacherShortName = null;
			}
			if (json.has("Timed") && !json.isNull("Timed")) {
				this.Timed = json.getString("Timed");
			} else {
				this.Timed = null;
			}
			if (json.has("Unit") && !json.isNull("Unit")) {
				this.Unit = json.getString("Unit");
			} else {
				this.Unit = null;
			}
			if (json.has("WeekDay") && !json.isNull("WeekDay")) {
				this.WeekDay = json.getString("WeekDay");
			} else {
				this.WeekDay = null;
			}	
			
			// The list is created only for a non-empty array, so an empty array leaves it null
			// just like a missing key; the loop body runs only when the length is positive, so add
			// never meets a null list.
			if (json.has("CanceledList") && !json.isNull("CanceledList")) {
				JSONArray array = json.getJSONArray("CanceledList");
				if( array.length() > 0){
					this.CanceledList = new ArrayList<Properties>();
				}
				for(int i = 0; i < array.length(); i++){
					JSONObject item = array.getJSONObject(i);
					// Elements without a non-null "Properties" key are skipped, so the list can
					// hold fewer entries than the array, or none at all.
					if (item.has("Properties") && !item.isNull("Properties")) {
						JSONArray ary = item.getJSONArray("Properties");
						CanceledList.add(new Properties(ary));
					}
				}	
			}	
			
			if (json.has("RoomChangedList") && !json.isNull("RoomChangedList")) {//配列から配列がある
				JSONArray array = json.getJSONArray("RoomChangedList");
				if( array.length() > 0){
					this.RoomChangedList = new ArrayList<Properties>();
				}
				for(int i = 0; i < array.length(); i++){
					JSONObject item = array.getJSONObject(i);
					if (item.has("Properties") && !item.isNull("Properties")) {
						JSONArray ary = item.getJSONArray("Properties");
						RoomChangedList.add(new Properties(ary));
						// Logs the running number of room changes after each one is added.
						Log.d("items",Integer.toString(RoomChangedList.size()));
					}					
				}
			}	
			
			if (json.has("TodoList") && !json.isNull("TodoList")) {//配列の中にTodoがある
				JSONArray array = json.getJSONArray("TodoList");
				if( array.length() > 0){
					this.TodoList = new ArrayList<Properties>();
				}
				for(int i = 0; i < array.length(); i++){
					JSONObject childJSON = array.getJSONObject(i);
					if (childJSON.has("Properties") && !childJSON.isNull("Properties")) {						
						this.TodoList.add(new Properties(childJSON.getJSONArray("Properties")));

					}					
				}
			}		
			
			// These flags and the first and second room and class fields are read after the lists,
			// so an error in any list leaves them all false or null.
			if (json.has("IsMultiItem") && !json.isNull("IsMultiItem")) {
				this.IsMultiItem = json.getBoolean("IsMultiItem");
			} else {
				this.IsMultiItem = false;
			}	
			if (json.has("IsSecondFrame") && !json.isNull("IsSecondFrame")) {
				this.IsSecondFrame = json.getBoolean("IsSecondFrame");
			} else {
				this.IsSecondFrame = false;
			}
			if (json.has("FirstRoomID") && !json.isNull("FirstRoomID")) {
				this.FirstRoomID = json.getString("FirstRoomID");
			} else {
				this.FirstRoomID = null;
			}
			if (json.has("FirstClassName") && !json.isNull("FirstClassName")) {
				this.FirstClassName = json.getString("FirstClassName");
			} else {
				this.FirstClassName = null;
			}
			if (json.has("SecondRoomID") && !json.isNull("SecondRoomID")) {
				this.SecondRoomID = json.getString("SecondRoomID");
			} else {
				this.SecondRoomID = null;
			}
			if (json.has("SecondClassName") && !json.isNull("SecondClassName")) {
				this.SecondClassName = json.getString("SecondClassName");
			} else {
				this.SecondClassName = null;
			}
			
			
		}catch(JSONException e){
			Log.d("Json","error");
			e.printStackTrace();
		}
	} 
	
	/**
	 * Getters return the stored list itself, so changes made through it show up in later
	 * getBadgeNumber results.
	 */
	public ArrayList<Properties> getRoomChangedList() {
		return RoomChangedList;
	}

	/**
	 * A setter may store null, which getBadgeNumber counts as zero.
	 */
	public void setRoomChangedList(ArrayList<Properties> roomChangedList) {
		this.RoomChangedList = roomChangedList;
	}

	public ArrayList<Properties> getTodoList() {
		return TodoList;
	}

	public void setTodoList(ArrayList<Properties> todoList) {
		this.TodoList = todoList;
	}

	public ArrayList<Properties> getCanceledList() {
		return CanceledList;
	}

	public void setCanceledList(ArrayList<Properties> canceledList) {
		this.CanceledList = canceledList;
	}

	public boolean getExtend() {
		return Extend;
	}

	public void setExtend(boolean extend) {
		this.Extend = extend;
	}

	public String getWeekDay() {
		return WeekDay;
	}

	public void setWeekDay(String weekDay) {
		WeekDay = weekDay;
	}

	public String getTimed() {
		return Timed;
	}

	public void setTimed(String timed) {
		Timed = timed;
	}

	public String getFramesCode() {
		return FramesCode;
	}

	public void setFramesCode(String frameCode) {
		FramesCode = frameCode;
	}

	public String getClassName() {
		return ClassName;
	}

	public void setClassName(String className) {
		ClassName = className;
	}
	
	public String getTeacherShortName() {
		return TeacherShortName;
	}

	public void setTeacherShortName(String teacherShortName) {
		TeacherShortName = teacherShortName;
	}

	public String getLearningPeriod() {
		return LearningPeriod;
	}
	
	public void setLearningPeriod(String learningPeriod) {
		LearningPeriod = learningPeriod;
	}
	
	public String getRoomID() {
		return RoomID;
	}
	
	public void setRoomID(String roomID) {
		RoomID = roomID;
	}
	
	public String getUnit() {
		return Unit;
	}
	
	public void setUnit(String unit) {
		Unit = unit;
	}

	public boolean getIsMultiItem() {
		return IsMultiItem;
	}

	public void setIsMultiItem(boolean isMultiItem) {
		IsMultiItem = isMultiItem;
	}	

	public boolean getIsSecondFrame() {
		return IsSecondFrame;
	}

	public void setIsSecondFrame(boolean isSecondFrame) {
		IsSecondFrame = isSecondFrame;
	}

	public String getFirstRoomID() {
		return FirstRoomID;
	}

	public void setFirstRoomID(String firstRoomID) {
		FirstRoomID = firstRoomID;
	}

	public String getSecondRoomID() {
		return SecondRoomID;
	}

	public void setSecondRoomID(String secondRoomID) {
		SecondRoomID = secondRoomID;
	}

	public String getFirstClassName() {
		return FirstClassName;
	}

	public void setFirstClassName(String firstClassName) {
		FirstClassName = firstClassName;
	}

	public String getSecondClassName() {
		return SecondClassName;
	}

	public void setSecondClassName(String secondClassName) {
		SecondClassName = secondClassName;
	}

	/**
	 * Adds the sizes of the three lists, skipping any that are null; for example one room change,
	 * two cancellations and no to-do list give 3. Skipped elements were never added, so only held
	 * entries count, and the boxed result is never null.
	 */
	public Integer getBadgeNumber() {
		Integer num = 0;
		if (this.getRoomChangedList() != null) {
			num += this.getRoomChangedList().size();
		}
		if (this.getCanceledList() != null) {
			num += this.getCanceledList().size();
		}
		if (this.getTodoList() != null) {
			num += this.getTodoList().size();
		}

		return num;
	}
}
