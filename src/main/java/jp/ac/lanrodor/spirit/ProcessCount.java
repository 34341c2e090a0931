/*
 * Holds one shared counter, created eagerly when the class loads; setCount clamps negative values
 * to zero, so getCount never returns less than zero.
 */
package jp.ac.lanrodor.spirit;

/** 処理数をカウントするシングルトンクラス */
public class ProcessCount {
	private static ProcessCount instance = new ProcessCount();
	private int _Count;

	private ProcessCount() {
		_Count = 0;
	}

	public static ProcessCount getInstance() {
		return instance;
	}

	public void setCount(int count) {
		_Count = count;
		if (_Count < 0) {
			_Count = 0;
		}
	}

	public int getCount() {
		return _Count;
	}

}
