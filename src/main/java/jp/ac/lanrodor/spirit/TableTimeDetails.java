package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Properties;
import jp.ac.lanrodor.spirit.model.TimeTableItem;

public class TableTimeDetails extends Activity {
	
	//時間割でクリックした授業の詳細を表示
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timetabledetails);
		
	//TimeTableItem型
		TimeTableItem item = new TimeTableItem();
		
		// Without extras, the blank TimeTableItem created above is displayed.
		Bundle bdl = getIntent().getExtras();
		
		if(bdl != null) {
			item =	(TimeTableItem) bdl.getSerializable("SELECTED");
		}
		//TextViewに授業情報を表示
		TextView day = (TextView) findViewById(R.id.id_Day);
		// Each getter's value goes to the TextView with the matching ID.
		day.setText(item.getWeekDay());
		
		TextView time = (TextView) findViewById(R.id.id_Timed);
		time.setText(item.getTimed());
		
		TextView Code = (TextView) findViewById(R.id.id_Code);
		Code.setText(item.getFramesCode());
		
		TextView name = (TextView) findViewById(R.id.id_Classname);
		name.setText(item.getClassName());
		
		TextView Semester = (TextView) findViewById(R.id.id_Semester);
		Semester.setText(item.getLearningPeriod());
		
		TextView teachingunit = (TextView) findViewById(R.id.id_Teachingunit);
		teachingunit.setText(item.getUnit());

		TextView teacher = (TextView) findViewById(R.id.id_Teacher);
		teacher.setText(item.getTeacherShortName());
		
		TextView classroom = (TextView) findViewById(R.id.id_ClassRoom);
		classroom.setText(item.getRoomID());

	//--教室変更の値--
		ArrayList<Properties> roomcheng = item.getRoomChangedList();
	
		// The list is copied into an array because changedroomrow takes Properties[]; for example
		// three room changes give an array of length 3 in the same order.
		if(roomcheng != null) {
			if(item.getRoomChangedList().size() > 0) {
				Properties[] RoombindList = new Properties[(item.getRoomChangedList().size())];
		
				for(int i = 0; i < item.getRoomChangedList().size(); i++) {
					RoombindList[i] = item.getRoomChangedList().get(i);
				}
		
				ListView Roomlist = (ListView) findViewById(R.id.changedroomList);
			
				Roomlist.setAdapter(new changedroomrow(this, RoombindList));			
			}
		}
		//--休講の値--
			ArrayList<Properties> canceled = item.getCanceledList();

			// Same pattern as room changes, feeding canceledrow for cancelled lessons.
			if(canceled != null) {
				if(item.getCanceledList().size() > 0) {
					Properties[] CanceledbindList = new Properties[(item.getCanceledList().size())];
				
					for(int i = 0; i < item.getCanceledList().size(); i++) {
						CanceledbindList[i] = item.getCanceledList().get(i);
					}
						ListView Canceledlist = (ListView) findViewById(R.id.canceledList);
			
						Canceledlist.setAdapter(new canceledrow(this, CanceledbindList));	
				}
			}
		//--課題の値--
		ArrayList<Properties> todos = item.getTodoList();
	
		if(todos != null) {
			if(item.getTodoList().size() > 0) {
					Properties[] TodoList = new Properties[(item.getTodoList().size())];
				
					for(int i = 0; i < item.getTodoList().size(); i++) {
						TodoList[i] = item.getTodoList().get(i);
					}
				
					ListView todoListView = (ListView) findViewById(R.id.todoList);
				
					todoListView.setAdapter(new TodoRow(this, TodoList));
			}
		}	
	}	
}
