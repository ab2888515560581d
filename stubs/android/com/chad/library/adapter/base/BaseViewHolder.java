// Stand-in for BRVAH 2.x (com.chad.library) BaseViewHolder, written from this app's callers:
// cached view lookup, text/visibility helpers and the child ids that the click listeners report.
package com.chad.library.adapter.base;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final LinkedHashSet<Integer> childClickViewIds = new LinkedHashSet<>();
    private final LinkedHashSet<Integer> childLongClickViewIds = new LinkedHashSet<>();
    // Opening animation currently running on itemView (managed by BaseQuickAdapter).
    Animator openAnim;

    public BaseViewHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return (T) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder setVisible(int viewId, boolean visible) {
        View view = getView(viewId);
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public BaseViewHolder addOnClickListener(int viewId) {
        childClickViewIds.add(viewId);
        return this;
    }

    public BaseViewHolder addOnLongClickListener(int viewId) {
        childLongClickViewIds.add(viewId);
        return this;
    }

    public Set<Integer> getChildClickViewIds() {
        return childClickViewIds;
    }

    public Set<Integer> getChildLongClickViewIds() {
        return childLongClickViewIds;
    }

    // Called by the adapter before each data bind; convert registers the ids again.
    void clearChildIds() {
        childClickViewIds.clear();
        childLongClickViewIds.clear();
    }

    public View getConvertView() {
        return itemView;
    }
}
