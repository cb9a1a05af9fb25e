// Replaces the Android support library's (recyclerview's) LinearLayoutManager, which no registry serves.
package android.support.v7.widget;

import android.content.Context;

/** Lays the rows out in one vertical column (the RecyclerView stub's own layout). */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls so that the row at position is at the top, at the next layout. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleRow();
    }
}
