/*
 * Value holder for one bus time entry. BusDetailListAdapter displays only ViewText, which the
 * creator supplies and which is not built from the body or the hour.
 */
package jp.ac.lanrodor.spirit;

class BusTime
{
	//直接アクセスしないようにする
	private int BusTimeID;			//ID
	private String BusTimeBody;		//本文
	private String BusTimeHour;		//時刻
	private String ViewText;		//表示内容

	public BusTime(int id, String body, String hour, String text)
	{
		BusTimeID = id;
		BusTimeBody = body;
		BusTimeHour = hour;
		ViewText = text;
	}

	public int getID()			{ return BusTimeID; }
	public String getBody()		{ return BusTimeBody; }
	public String getHour()		{ return BusTimeHour; }
	public String getViewText()	{ return ViewText; }
}
