/*
 * Downloads the timetable, keeps the chosen season in a small config file, and draws that season
 * as a TableLayout built in code. onCreate queues the request and then reads or creates the
 * config, which sets selectedList; each response replaces items and redraws through createTable.
 * createTable sizes cells from the display, adds a header row, then adds one row per period whose
 * cells come from CreateTextView, which stacks an optional badge over a clickable text cell. A
 * lesson running over several periods is drawn as one block by blanking the later cells in its
 * column, and each block's start is kept in GlobalExtend for onWindowFocusChanged.
 */
package jp.ac.lanrodor.spirit;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.model.TimeTableItem;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

import org.json.JSONArray;

/**
 * Shows one season's timetable as a grid of days by periods. The chosen season is kept in
 * Spirit/TableTime.Config on external storage (/sdcard on a device) as the text "0" or "1".
 */
public class TableTimeShow extends AsyncDownloadActivity implements AdapterView.OnItemClickListener {

	protected Community community;
	//初期化
	private int width = 0;
	/**
	 * height is the pixel height of one period row, as width is the pixel width of one day column;
	 * createTable sets both before any cell is built, and every cell builder reads them.
	 */
	private int height = 0;
	/**
	 * These are only start values; createTable replaces them with 40dp and 20dp in pixels, the
	 * header row height and the period-number column width.
	 */
	private int heightTop = 40;
	private int widthLeft = 20;

	//Season to show: 0 = spring, 1 = fall
	private int selectedList = 0;

	//Global Variable for On focus Change
	//Contains variables nx-ny like wdnes-period3 
	private ArrayList<String> GlobalExtend = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because onUpdatedTimetable, createTable and the menu
		// handler all look up R.id.Timeheader in it.
		setContentView(R.layout.timetableview);

		try {
			// Volley posts its responses to the main thread, so the config file below is normally
			// read, and selectedList set, before onUpdatedTimetable draws the grid.
			updateTimetable();
		} catch (Exception e) {
			// A failure while queueing shows the error text in a long toast; the config file is
			// still read after it.
			Toast.makeText(this, this.getResources().getString(R.string.requestError)+e.toString(), Toast.LENGTH_LONG).show();	
		}
		
		CreateFileorReade();
	}

	// タイムテーブル情報を更新します。
	private void updateTimetable() {
		// Builds the default request for the "timetable" endpoint and passes the returned JSON
		// array to onUpdatedTimetable, which redraws the grid; the menu's reload item calls this
		// again.
		enqueueRequest(getDefaultSpiritRequestBuilder("timetable",
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						onUpdatedTimetable(response);
					}
				}).build());
	}

	// Create and read File
	private void CreateFileorReade() {

		// The folder must exist before CreateFile can create the config file inside it.
		File folder = new File(Environment.getExternalStorageDirectory(), "Spirit/");
		File filePath = new File(Environment.getExternalStorageDirectory(), "Spirit/TableTime.Config");

		//if folder is not exist create the folder
		if (!folder.exists()) {
			try {
				// mkdir creates only this one level and reports failure by returning false, not by
				// throwing, so a failure surfaces later as the exception logged in CreateFile.
				folder.mkdir();
			} catch (Exception e) {
				Log.d("Folder error", e.getMessage());
			}
		}

		//Write in file
		try {
			//Say if the file exist
			if (!filePath.exists()) //If not exist create the file
				CreateFile();
			else
				//Get the data and determine wich season show
				ReadFile();
		} catch (Exception e) {
			Log.d("Read File", e.getMessage());
		}
	}

	//Create File
	private void CreateFile() {

		// Writes selectedList as one digit with no newline, so a later ReadFile sees exactly "0"
		// or "1"; createNewFile leaves an existing file in place and the stream then overwrites
		// its contents.
		File filePath;
		FileOutputStream fop = null;

		try {
			//Create the file
			filePath = new File(Environment.getExternalStorageDirectory(), "Spirit/TableTime.Config");

			try {
				filePath.createNewFile();
				fop = new FileOutputStream(filePath);
				fop.write(Integer.toString(selectedList).getBytes());
				Log.d("Create File", Integer.toString(selectedList));
				fop.close();

			} catch (Exception e) {
				Log.d("Error Create File", e.getMessage());
			} finally {
				// A failed write still closes the file.
				if (fop != null)
					fop.close();
			}

		} catch (Exception e) {
			// The outer catch takes the IOException that the close in the finally block can throw.
			Log.d("Error Read File", e.getMessage());
		}

	}

	//Read File
	private void ReadFile() {

		try {
			FileReader XFileReader = new FileReader(new File(Environment.getExternalStorageDirectory(), "Spirit/TableTime.Config"));
			BufferedReader XBufferReader = new BufferedReader(XFileReader);
			//Initialize the variable
			String Text = "";

			//read till the end and save it in Text
			String cache;
			// Only the last line is kept, which for a file written by CreateFile is its whole
			// content; anything other than "0" or "1", such as "2" or an empty file, is replaced
			// by writing the current selectedList.
			while ((cache = XBufferReader.readLine()) != null)
				Text = cache;

			XBufferReader.close();

			Log.d("Read File br", "]" + Text + "[");

			//init selected list
			if (Text.equals("0") || Text.equals("1"))
				selectedList = Integer.parseInt(Text);
			else
				CreateFile();

		} catch (IOException e) {
			Log.d("Read File Error", e.getMessage());
		}
	}

	//タイムテーブルが更新された際に呼び出されます。
	//json配列を表形式データに変換し、ビューを更新します。
	private void onUpdatedTimetable(JSONArray response) {
		// items now holds one entry per season, and createTable picks one of them with
		// selectedList.
		items = SpiritUtility.toTimeTable(response);
		final TableLayout table = (TableLayout) findViewById(R.id.Timeheader);
		// createTable only appends rows, so the old rows are removed first; without this each
		// reload would stack a second grid under the first.
		table.removeAllViews();
		createTable();
	}

	//Called when the window gains or loses focus.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			final TableLayout TimeTable = (TableLayout) findViewById(R.id.Timeheader);
			Log.d("numero", Integer.toString(GlobalExtend.size()));

			for (int i = 0; i < GlobalExtend.size(); ++i) {

				//Create arrays and set day and period

				String[] DiaHora = GlobalExtend.get(i).split("-");

				// Entries are "day-row" with zero-based indexes; adding 1 skips the header row at
				// child 0 of the table and the period-number cell at child 0 of each row. Example:
				// "2-3" gives row child 4 and cell child 3.
				int day = (Integer.parseInt(DiaHora[0])) + 1;
				int period = (Integer.parseInt(DiaHora[1])) + 1;

				Log.d("Diar-Hora", Integer.toString(day) + "-" + Integer.toString(period));

				TableRow myTableRow = (TableRow) TimeTable.getChildAt(period);
				LinearLayout cell = (LinearLayout) myTableRow.getChildAt(day);
				//Read the position of the cell on the screen

				int[] SeekPosition = new int[2];
				// Screen coordinates are known only after layout has run, which has happened by
				// the time the window gains focus; here they are only logged.
				cell.getLocationOnScreen(SeekPosition);

				Log.d("getLocationOnScreen", Integer.toString(SeekPosition[0]) + "," + Integer.toString(SeekPosition[1]) + "," + Integer.toString(myTableRow.getTop()));

			}
		} catch (Exception e) {
		}
	}

	//Create table
	private void createTable() {
		// widthLeft is recomputed in pixels because an earlier call may have widened it, and
		// GlobalExtend is emptied so only this table's blocks are recorded.
		width = 0;
		height = 0;
		heightTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		widthLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		GlobalExtend = new ArrayList<String>();

		//現在操作しているデバイスの画面のサイズを取得
		Display display = getWindowManager().getDefaultDisplay();
		// The season entry is a list of days, each a list of period slots; slots are checked for
		// null below.
		List<ArrayList<TimeTableItem>> selectedItems = (List<ArrayList<TimeTableItem>>) items.get(selectedList);
		
		int maxCol = 0;
		int maxRow = 0;
		int NumberDays = 0;
		
		// NumberDays counts days seen so far, so maxCol ends as the index plus one of the last day
		// with any items, and maxRow as the size of the longest day list holding more than one
		// entry.
		for (int z = 0; z < selectedItems.size(); z++) {
			//Get the number of days dinamicly
			NumberDays++;
			
			List<TimeTableItem> timetablelist = selectedItems.get(z);
			if (timetablelist.size() > 0) {
				for (int w = 0; w < selectedItems.get(z).size() - 1; w++) {
					List<TimeTableItem> list = selectedItems.get(z);
					if (list.size() > maxRow) {
						maxRow = list.size();
					}
				}
				if (selectedItems.size() > 0) {
					maxCol = NumberDays;
				}
			}
		}
		
		Log.d("Day", Integer.toString(maxCol));
		Log.d("Hora", Integer.toString(maxRow));
		
		//Puesto esto para para que siempre se vea el mismo cuadrado de 5x5 pero si se sale del limite supongo que lo dibujara
		if (maxCol < 5)
			maxCol = 5;
		if (maxRow < 5)
			maxRow = 5;
		
		// Integer division already floors the column width, and leftover pixels go to the number
		// column. Example: a 1081-pixel display with widthLeft 60 and 5 days gives width
		// (1081-60)/5 = 204; since 204*5+60 = 1080 < 1081, widthLeft becomes 1081-1020 = 61.
		width = (int) Math.floor((display.getWidth() - widthLeft) / maxCol);
		if (width * maxCol + widthLeft < display.getWidth())
			widthLeft = display.getWidth() - width * maxCol;
		// Period rows share the height left under the header; with heightTop 120 on a 1920-pixel
		// display and 5 rows, each row gets 360.
		height = (display.getHeight() - heightTop) / maxRow;

		final TableLayout table = (TableLayout) findViewById(R.id.Timeheader);
		// Every row shares this one params object with the same weight, so the table divides any
		// spare height evenly between rows.
		TableLayout.LayoutParams tap = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tap.weight = (float) 0.111;

		TableRow firstTime = new TableRow(this);
		firstTime.setLayoutParams(tap);
		// The "1" label marks the top-left corner cell, which CreateHeaderTextView gives the
		// number column's width and a white background. Monday to Friday always appear; Saturday
		// is added when maxCol is 6, and Saturday and Sunday when it is greater.
		firstTime.addView(CreateHeaderTextView("1"));
		firstTime.addView(CreateHeaderTextView(getString(R.string.TableMon)));
		firstTime.addView(CreateHeaderTextView(getString(R.string.TableTue)));
		firstTime.addView(CreateHeaderTextView(getString(R.string.TableWed)));
		firstTime.addView(CreateHeaderTextView(getString(R.string.TableThu)));
		firstTime.addView(CreateHeaderTextView(getString(R.string.TableFri)));
		if (maxCol == 6) {firstTime.addView(CreateHeaderTextView(getString(R.string.TableSat)));}
		if (maxCol > 6) {firstTime.addView(CreateHeaderTextView(getString(R.string.TableSat)));firstTime.addView(CreateHeaderTextView(getString(R.string.TableSun)));}
		table.addView(firstTime);

		GlobalExtend.clear();

		List<ArrayList<TimeTableItem>> selected = (List<ArrayList<TimeTableItem>>) items.get(selectedList);
		
		//減少をカウントします
		int[] countDropping = new int[maxCol];
		
		//減少したものを初期化する
        for (int i = 0; i < countDropping.length - 1; i++)
        	countDropping[i] = 0;
		
		// One row per period, each beginning with its number cell, so day z sits at child z+1 as
		// onWindowFocusChanged expects.
		for (int i = 0; i < maxRow; i++) {
			TableRow myTableRow = new TableRow(this);
			myTableRow.setLayoutParams(tap);
			
			String NumberHerder = Integer.toString(i+1);
			myTableRow.addView(CreateTextViewNumber(NumberHerder));
			
			for (int z = 0; z < maxCol; z++) {
				//Create list that recieve the days on the season
				List<TimeTableItem> dayItems = selected.get(z);

				//If the cell is dropping, dont draw anything
				if (countDropping[z] == 0) {
					// first chooses the top margin: 1 pixel for a normal cell, 0 for an item
					// flagged as a second frame, so that item joins the cell above with no gap.
					boolean first = false;
					if (dayItems.size() > 0 && i < dayItems.size()) {
						int count;
						TimeTableItem item = dayItems.get(i);
						if (item != null) {
							count = item.getRoomChangedList() != null ? item.getRoomChangedList().size() : 0;
							count += item.getCanceledList() != null ? item.getCanceledList().size() : 0;
							count += item.getTodoList() != null ? item.getTodoList().size() : 0;
							
							String badgeNumber = "";
							if (count > 0) {
								badgeNumber = Integer.toString(count);
							}

							//Dont extend to other period if there ins't any item
							int lastTimeExtended = 1;
							// Scans later periods of the same day: each following item with the
							// extend flag lengthens the block, the first item without it ends the
							// scan, and null slots or periods past the day's list are passed over.
							// Example: extend flags on slots i+1 and i+2 give lastTimeExtended 3.
							int nextPointer = i + 1;
							while (nextPointer < maxRow) {
								if (nextPointer < dayItems.size()) {
									TimeTableItem nextItem = dayItems.get(nextPointer);

									if (nextItem != null) {
										if(nextItem.getExtend()) {
											lastTimeExtended += 1;
										} else {
											break;
										}
									}
								}

								nextPointer++;
							}

							//どの日に何時間ブッ飛んでいるかを設定する。
							//時間が飛んでいるものに関しては（前日から継続している授業など）
							//項目は作らない
							
							if (lastTimeExtended > 1) {
								//countDropping = Numero de cuantas celdas se extiende alverticalmente.
								countDropping[z] = lastTimeExtended - 1;
								// With lastTimeExtended 3, the next two rows of this column draw
								// blank cells with no top margin (the else branch below), so the
								// item reads as one three-period block; its zero-based start is
								// recorded as "day-row".
								GlobalExtend.add(Integer.toString(z) + "-" + Integer.toString(i));
							}
							if(!item.getIsSecondFrame())
								first = true;
							//Create the label text 
							myTableRow.addView(CreateTextView(item.getRoomID() + "\n" + item.getClassName(),badgeNumber,first ? 1 : 0,0,item));
						} else {
							// A null slot, like a period past the end of the day's list below,
							// gets an empty white cell with a 1-pixel top margin.
							myTableRow.addView(CreateTextView("","",1,0,null));
						}
					} else {
						myTableRow.addView(CreateTextView("","",1,0,null));
					}
				} else {
					// A period covered by a block above gets an empty cell with no top margin, and
					// the remaining span shrinks by one.
					myTableRow.addView(CreateTextView("","",0,0,null));
					countDropping[z] = countDropping[z] - 1;
				}
			}
			table.addView(myTableRow);
		}
	}

	/**
	CreateHeaderTextView, Genera un TextView
	@param header: indica que va el encabezado de la columna
	 */
	private LinearLayout CreateHeaderTextView(String header) {

		// Header cells wrap the label in a LinearLayout sized by TableRow params: the "1" corner
		// uses widthLeft and white, day headers use width and light gray, and all are heightTop
		// tall.
		TextView text = new TextView(this);
		if(header == "1")
			text.setBackgroundColor(Color.parseColor("#ffffff"));
		else
			text.setBackgroundColor(Color.parseColor("#ffcccccc"));
		text.setTextColor(Color.parseColor("#ffffff"));
		TableRow.LayoutParams paramCell = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		paramCell.setMargins(1, 1, 0, 0);
		if(header == "1")
			paramCell.width = widthLeft;
		else
			paramCell.width = width;
		paramCell.height = heightTop;
		LinearLayout LinearCelll = new LinearLayout(this);
		LinearLayout.LayoutParams paramCelll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if(header == "1")
			paramCelll.width = widthLeft;
		else
			paramCelll.width = width;
		paramCelll.height = heightTop;
		paramCelll.height = LayoutParams.MATCH_PARENT;
		paramCelll.gravity = Gravity.CENTER;
		text.setGravity(Gravity.CENTER);
		text.setHeight(heightTop - 10);
		text.setWidth((widthLeft) - 15);
		text.setText(header);
		text.setTextSize(12);
		text.setSingleLine(false);
		LinearCelll.setOrientation(LinearLayout.VERTICAL);
		if(header == "1")
			LinearCelll.setBackgroundColor(Color.parseColor("#ffffff"));
		else
			LinearCelll.setBackgroundColor(Color.parseColor("#ffcccccc"));
		paramCelll.gravity = Gravity.TOP;
		LinearCelll.setGravity(Gravity.TOP);
		LinearCelll.setLayoutParams(paramCell);
		LinearCelll.addView(text);
		return LinearCelll;
	}

	/**
	 * Numbers on the tableTable
	 */
	private LinearLayout CreateTextViewNumber(String NumberV) {
		// Builds the gray period-number cell at the start of each row, widthLeft wide and one
		// period row high, with the number centred over five text lines.
		TextView text = new TextView(this);
		text.setBackgroundColor(Color.parseColor("#ffcccccc"));
		text.setTextColor(Color.parseColor("#ffffff"));
		TableRow.LayoutParams paramCell = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		paramCell.setMargins(1, 1, 0, 0);
		paramCell.width = widthLeft;
		paramCell.height = height;
		LinearLayout LinearCelll = new LinearLayout(this);
		LinearLayout.LayoutParams paramCelll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		paramCelll.width = widthLeft;
		paramCelll.height = LayoutParams.MATCH_PARENT;
		paramCelll.gravity = Gravity.CENTER;
		text.setGravity(Gravity.CENTER);
		text.setText(NumberV);
		text.setTextSize(12);
		text.setSingleLine(false);
		text.setLines(5);
		LinearCelll.setOrientation(LinearLayout.VERTICAL);
		LinearCelll.setBackgroundColor(Color.parseColor("#ffcccccc"));
		LinearCelll.setGravity(Gravity.RIGHT);
		LinearCelll.setLayoutParams(paramCell);
		LinearCelll.addView(text);
		return LinearCelll;
	}

	/**
	 * Data on the tableTable Data created on the layout TableRow
	 */
	private TextView CreateTextCell(final String text,final TimeTableItem tag) {
		// The item rides on the view as its tag so the click handler can read it back; only cells
		// with an item get a listener, and multi-item cells use size 11 for their longer text.
		final TextView aTextView = new TextView(this);
		aTextView.setBackgroundColor(Color.parseColor("#ffffff"));
		aTextView.setTextColor(Color.parseColor("#000000"));
		LinearLayout.LayoutParams paramCelll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		paramCelll.width = width;
		paramCelll.height = LayoutParams.MATCH_PARENT;
		paramCelll.gravity = Gravity.CENTER_HORIZONTAL;
		aTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		aTextView.setLines(5);
		aTextView.setText(text);
		if(tag != null && tag.getIsMultiItem()){
			aTextView.setTextSize(11);
		}else{
			aTextView.setTextSize(12);
		}
		aTextView.setSingleLine(false);
		aTextView.setTag(tag);
		if(tag != null){
			aTextView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					TextView t = ((TextView)v);
					Log.i("", t.getText() + "Inside onclick");
					final TimeTableItem data = (TimeTableItem) t.getTag();
					if(data == null)return;
					Intent intents = new Intent(TableTimeShow.this, TableTimeDetails.class);
					// putExtra takes the item directly, so TimeTableItem must be Serializable or
					// Parcelable; the details screen is started for a result with request code 0.
					intents.putExtra("SELECTED", data);
			        startActivityForResult(intents, 0);
				}
			 });
		}
		return aTextView;
	}

	/**
	 * Badge for new items on the cell when it is greater than 0
	 */
	private TextView CraeteBadgeCell(String text) {
		// The red circle drawable replaces the background colour set just before it; the badge is
		// a 22dp square holding one line of white text.
		TextView t = new TextView(this);
		t.setBackgroundColor(Color.parseColor("#ffffff"));
		t.setTextColor(Color.parseColor("#ffffff"));
		t.setBackgroundResource(R.drawable.circle_red);
		t.setText(text);
		t.setTextSize(12);
		LinearLayout.LayoutParams paramCelll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		paramCelll.width = width;
		paramCelll.height = LayoutParams.MATCH_PARENT;
		paramCelll.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
		Gallery.LayoutParams param = new Gallery.LayoutParams(px, px);
		t.setLayoutParams(param);
		t.setLines(1);
		return t;
	}

	/*
	createtextViewtable, this method create the layout for the TimeTableItem in the correct column an Row
	It may have differents Child elements and will return a Parent Layout set up
	*/
	private LinearLayout CreateTextView(final String text, String badge,int BorderTop, int BorderBottom,final TimeTableItem tag) {
		TableRow.LayoutParams TableLayParam = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Margins are 1 on the left, BorderTop above and BorderBottom below; createTable passes a
		// top of 1 for a normal cell and 0 for a covered or second-frame cell so it merges with
		// the cell above.
		TableLayParam.setMargins(1, BorderTop, 0, BorderBottom);
		TableLayParam.width = width;
		TableLayParam.height = height;
		LinearLayout V = new LinearLayout(this);
		V.setOrientation(LinearLayout.VERTICAL);
		V.setBackgroundColor(Color.parseColor("#ffffff"));
		V.setGravity(Gravity.RIGHT);
		V.setLayoutParams(TableLayParam);

		String TxtDisplay;
		// For a multi-item tag the passed text is ignored; the cell shows first room, first name,
		// a blank line, second room and second name, so "Mathematics" shows as "Math".
		if(tag != null && tag.getIsMultiItem()){
			String firstName = tag.getFirstClassName();
			String secondName = tag.getSecondClassName();
			//class names are cut to at most 4 characters
			TxtDisplay = tag.getFirstRoomID()+"\n"+firstName.substring(0, Math.min(4, firstName.length()))+"\n"+"\n"+tag.getSecondRoomID()+"\n"+secondName.substring(0, Math.min(4, secondName.length()));
		}else{
			TxtDisplay = text;
		}

		TextView TextCell = CreateTextCell(TxtDisplay,tag);

		// The badge is added before the text so it sits above it in the vertical layout.
		if (!badge.equals("")) {
			TextView badgeView = CraeteBadgeCell(badge);
			V.addView(badgeView);
		}
		V.addView(TextCell);

		return V;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it is shown: id 1 chooses spring, 2 chooses
		// fall and 3 reloads.
		menu.clear();
		menu.add(0, 1, 0, R.string.SpringPeriod);
		menu.add(1, 2, 0, R.string.FallPeriod);
		menu.add(2, 3, 0, R.string.Reload).setIcon(android.R.drawable.ic_menu_rotate);
		menu.findItem(1).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isUpdateSeason = false;
		switch (item.getItemId()) {
			case 1:
				//春期
				selectedList = 0;
				break;
			case 2:
				//秋期
				selectedList = 1;
				break;
			case 3:
				//更新
				updateTimetable();
				break;
		}
		// A season change redraws from the items already loaded, with no new request, and saves
		// the choice so the next start opens the same season; a reload redraws only when its
		// response arrives.
		isUpdateSeason = (1 == item.getItemId() || 2 == item.getItemId());
		if (isUpdateSeason) {
			TableLayout table = (TableLayout) findViewById(R.id.Timeheader);
			table.removeAllViews();
			//create and save it on the Config File
			CreateFile();
			//If the table is changed from season
			createTable();
		}
		// Every item, known or not, is reported as handled.
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
}
