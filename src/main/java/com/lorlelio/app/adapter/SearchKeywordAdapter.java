/*
 * Binds one search keyword per row and makes the keyword and its delete icon clickable on their
 * own.
 */
package com.lorlelio.app.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lorlelio.app.R;
import com.lorlelio.app.entity.SearchKeywordEntity;

import java.util.List;

/**
 * One search history row. The keyword and its delete icon report child clicks.
 */
public class SearchKeywordAdapter extends BaseQuickAdapter<SearchKeywordEntity, BaseViewHolder> {

    public SearchKeywordAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchKeywordEntity keyword) {
        helper.setText(R.id.search_keyword, keyword.getKeyword());
        // Both views report taps to the adapter's item-child-click listener, which tells them
        // apart by view id.
        helper.addOnClickListener(R.id.search_keyword);
        helper.addOnClickListener(R.id.search_keyword_delete);
    }
}
