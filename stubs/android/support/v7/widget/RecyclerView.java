// Replaces the Android support library's (recyclerview's) RecyclerView, which no registry serves.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A scrolling column: one row view per adapter item, created and bound through the adapter and
 * made again when the adapter reports a change.
 */
public class RecyclerView extends ScrollView {

    /**
     * Lays every adapter item out as a child of one vertical LinearLayout inside a ScrollView,
     * unlike the library's RecyclerView, a ViewGroup that lays out and recycles only the rows it
     * shows.
     */
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** A size hint only: this column is measured as any view is. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        buildRows();
    }

    /** Every row is made anew from the adapter, so no view is kept for reuse. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    void buildRows() {
        rows.removeAllViews();
        if (adapter != null) {
            for (int position = 0; position < adapter.getItemCount(); position++) {
                // All items are created and bound here at once and none is recycled, unlike the
                // library, which binds only the rows coming on screen.
                ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
                adapter.onBindViewHolder(holder, position);
                rows.addView(holder.itemView);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutManager != null && layoutManager.pendingPosition != NO_POSITION) {
            int position = layoutManager.pendingPosition;
            layoutManager.pendingPosition = NO_POSITION;
            if (position < rows.getChildCount()) {
                scrollTo(0, rows.getChildAt(position).getTop());
            }
        }
    }

    int firstCompletelyVisibleRow() {
        for (int position = 0; position < rows.getChildCount(); position++) {
            View row = rows.getChildAt(position);
            if (row.getTop() >= getScrollY() && row.getBottom() <= getScrollY() + getHeight()) {
                return position;
            }
        }
        return NO_POSITION;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.buildRows();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
        int pendingPosition = NO_POSITION;
    }
}
