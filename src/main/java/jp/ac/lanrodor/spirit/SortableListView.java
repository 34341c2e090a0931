/*
 * Turns touch gestures on a ListView into drag callbacks while sorting is on, and otherwise leaves
 * touches to the normal list handling. A press on a row asks the DragListener whether to start.
 * Each move onto another row reports the current and target positions. Lifting or cancelling ends
 * the drag with the last positions. The only state carried between events is the position of the
 * row being dragged, held as INVALID_POSITION while no drag is in progress.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 行をドラッグして並べ替えられる ListView。並べ替え自体は DragListener が行う。
 */
public class SortableListView extends ListView {
    /**
     * Off by default, so the list scrolls and clicks as usual until setSortable(true) is called.
     */
    private boolean mSortable = false;
    private DragListener mDragListener = new SimpleDragListener();
    /**
     * Row under the finger as the listener last reported it. INVALID_POSITION means no drag is in
     * progress, and then move and up events fall through to the list.
     */
    private int mPositionFrom = INVALID_POSITION;

    public SortableListView(Context context) {
        super(context);
    }

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSortable(boolean sortable) {
        mSortable = sortable;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSortable) {
            return super.onTouchEvent(event);
        }
        // INVALID_POSITION when the point is between or past the rows. It is computed for every
        // action because the up event also reports where the finger stopped.
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (position != INVALID_POSITION) {
                    // The listener may refuse the drag by answering INVALID_POSITION.
                    mPositionFrom = mDragListener.onStartDrag(position);
                    if (mPositionFrom != INVALID_POSITION) {
                        // Consuming the down keeps the rest of this gesture on this view, and the
                        // list's own handling never sees it.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move over a gap still reaches the listener with INVALID_POSITION as the
                // target, because that differs from the dragged row; a move within the same row
                // makes no call.
                if (mPositionFrom != INVALID_POSITION) {
                    // The answer is where the dragged row now is.
                    if (position != mPositionFrom) {
                        mPositionFrom = mDragListener.onDuringDrag(mPositionFrom, position);
                    }
                    // The move is consumed even when no listener call is made, so the list does
                    // not scroll while a row is dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPositionFrom != INVALID_POSITION) {
                    int positionFrom = mPositionFrom;
                    // Cleared before the callback, so the view has already left the drag state
                    // while onStopDrag runs.
                    mPositionFrom = INVALID_POSITION;
                    // The end position is INVALID_POSITION when the finger lifts outside the rows.
                    // The listener's boolean answer is not used here.
                    mDragListener.onStopDrag(positionFrom, position);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * onStartDrag returns the row to drag, or INVALID_POSITION to refuse. onDuringDrag returns
     * where the dragged row is after the move. This view ignores the result of onStopDrag.
     */
    public interface DragListener {
        int onStartDrag(int position);

        int onDuringDrag(int positionFrom, int positionTo);

        boolean onStopDrag(int positionFrom, int positionTo);
    }

    /**
     * Drags every row and moves nothing.
     */
    public static class SimpleDragListener implements DragListener {
        @Override
        public int onStartDrag(int position) {
            return position;
        }

        @Override
        public int onDuringDrag(int positionFrom, int positionTo) {
            return positionFrom;
        }

        @Override
        public boolean onStopDrag(int positionFrom, int positionTo) {
            return false;
        }
    }
}
