// Stand-in for BRVAH 2.x (com.chad.library) click listeners, written from this app's callers.
// Watches the RecyclerView's touches with a GestureDetector (never intercepting them) and turns a
// tap or long press on a data row into an item click, or, when it lands on one of the row's
// registered child views, a child click. Header, footer, empty and load-more rows are ignored.
package com.chad.library.adapter.base.listener;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.Set;

/**
 * Reports taps and long presses only: unlike BRVAH's SimpleClickListener, it never sets the
 * touched row or child view pressed, so rows get no pressed-state feedback from this listener.
 */
public abstract class SimpleClickListener implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;

    public abstract void onItemClick(BaseQuickAdapter adapter, View view, int position);

    public abstract void onItemLongClick(BaseQuickAdapter adapter, View view, int position);

    public abstract void onItemChildClick(BaseQuickAdapter adapter, View view, int position);

    public abstract void onItemChildLongClick(BaseQuickAdapter adapter, View view, int position);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (gestureDetector == null || recyclerView != rv) {
            recyclerView = rv;
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent ev) {
                    dispatch(ev, false);
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent ev) {
                    dispatch(ev, true);
                }
            });
        }
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void dispatch(MotionEvent e, boolean longPress) {
        RecyclerView rv = recyclerView;
        if (rv == null || !(rv.getAdapter() instanceof BaseQuickAdapter)) {
            return;
        }
        BaseQuickAdapter adapter = (BaseQuickAdapter) rv.getAdapter();
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        if (row == null) {
            return;
        }
        RecyclerView.ViewHolder vh = rv.getChildViewHolder(row);
        int adapterPosition = vh.getAdapterPosition();
        if (!(vh instanceof BaseViewHolder) || adapterPosition == RecyclerView.NO_POSITION
                || adapter.isFixedViewType(vh.getItemViewType())) {
            return;
        }
        BaseViewHolder holder = (BaseViewHolder) vh;
        int position = adapterPosition - adapter.getHeaderLayoutCount();
        View child = findChild(rv, row, longPress ? holder.getChildLongClickViewIds() : holder.getChildClickViewIds(), e);
        if (longPress) {
            if (child != null) {
                onItemChildLongClick(adapter, child, position);
            } else {
                onItemLongClick(adapter, row, position);
            }
        } else {
            if (child != null) {
                onItemChildClick(adapter, child, position);
            } else {
                onItemClick(adapter, row, position);
            }
        }
    }

    // The innermost shown registered view of the row under the touch point, or null.
    private View findChild(RecyclerView rv, View row, Set<Integer> ids, MotionEvent e) {
        View found = null;
        Rect rect = new Rect();
        for (Integer id : ids) {
            View v = row.findViewById(id);
            if (v == null || !v.isShown()) {
                continue;
            }
            rect.set(0, 0, v.getWidth(), v.getHeight());
            rv.offsetDescendantRectToMyCoords(v, rect);
            if (rect.contains((int) e.getX(), (int) e.getY()) && (found == null || isInside(v, found))) {
                found = v;
            }
        }
        return found;
    }

    private static boolean isInside(View v, View ancestor) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }
}
