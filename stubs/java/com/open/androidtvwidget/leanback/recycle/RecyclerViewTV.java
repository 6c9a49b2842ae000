/*
 * Stand-in of stubs/ for the androidtvwidget library's RecyclerViewTV, which no registry serves: a
 * RecyclerView that reports its items gaining and losing the focus and can keep the focused item
 * in the middle. Only what the app calls.
 */
package com.open.androidtvwidget.leanback.recycle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewTV extends RecyclerView {

    private OnItemListener onItemListener;
    private boolean selectedItemCentered;
    private View selectedItem;

    public RecyclerViewTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedItemAtCentered(boolean centered) {
        selectedItemCentered = centered;
    }

    public void setOnItemListener(OnItemListener listener) {
        onItemListener = listener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if (onItemListener != null && selectedItem != null && selectedItem != child)
            onItemListener.onItemPreSelected(this, selectedItem, getChildAdapterPosition(selectedItem));
        super.requestChildFocus(child, focused);
        selectedItem = child;
        if (onItemListener != null)
            onItemListener.onItemSelected(this, child, getChildAdapterPosition(child));
        if (selectedItemCentered)
            smoothScrollBy(0, child.getTop() + child.getHeight() / 2 - getHeight() / 2);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // The focused item moved with the scroll: whoever follows it is told where it is now.
        View focused = getFocusedChild();
        if (state == SCROLL_STATE_IDLE && onItemListener != null && focused != null)
            onItemListener.onReviseFocusFollow(this, focused, getChildAdapterPosition(focused));
    }

    public interface OnItemListener {
        void onItemPreSelected(RecyclerViewTV parent, View itemView, int position);

        void onItemSelected(RecyclerViewTV parent, View itemView, int position);

        void onReviseFocusFollow(RecyclerViewTV parent, View itemView, int position);
    }
}
