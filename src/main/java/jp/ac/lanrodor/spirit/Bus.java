/*
 * Value holder for one bus timetable entry: an id, a sort key, a link and a title. BusListAdapter
 * shows only the title.
 */
package jp.ac.lanrodor.spirit;

class Bus
{
	//直接アクセスしないようにする
	private String BusID;		//ID
	private int BusSortID;		//並べ替え用ID
	private String BusLink;		//リンク
	private String BusTitle;	//時間割のタイトル

	public Bus(String id, int sortID, String link, String title)
	{
		BusID = id;
		BusSortID = sortID;
		BusLink = link;
		BusTitle = title;
	}

	public String getID()	{ return BusID; }
	public int getSortID()	{ return BusSortID; }
	public String getLink()	{ return BusLink; }
	public String getTitle(){ return BusTitle; }
}
