/*
 * Builds the search screen's idle view: the user's past keywords and a wrapped row of hot keywords
 * from the server. History is read from the stored "search_keywords" JSON object, which maps each
 * keyword to a seconds timestamp. It is ordered through Util.sortHashMapByValues, reversed and
 * shown in a RecyclerView, where it can be cleared or pruned one entry at a time. Each change is
 * written back from the host SearchActivity's searchKeywords map, which the whole screen shares.
 * Hot keywords come from APISearch and are shown as clickable TextViews; a tap saves the keyword
 * to history and submits it through the activity's SearchView.
 */
package com.lorlelio.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.lorlelio.app.R;
import com.lorlelio.app.SearchActivity;
import com.lorlelio.app.adapter.SearchKeywordAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APISearch;
import com.lorlelio.app.entity.OrderEntity;
import com.lorlelio.app.entity.SearchKeywordEntity;
import com.lorlelio.app.util.LinearLineWrapLayout;
import com.lorlelio.app.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SearchHotestFragment extends Fragment {

    /**
     * The cast requires the host to be SearchActivity; its searchKeywords map and search_view are
     * used directly.
     */
    private SearchActivity searchActivity;
    private View view;

    private ArrayList<OrderEntity> dataList;
    private BaseQuickAdapter searchKeywordAdapter;
    private RecyclerView recyclerView;
    /**
     * The rows shown in the history list; a clear replaces it with a new empty list.
     */
    private ArrayList<SearchKeywordEntity> keywordList;
    private HashMap<String, String> searchKeywords;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.searchActivity = (SearchActivity) context;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The hot-keyword request is sent first and the history is then built synchronously; the
        // response's UI work looks views up in this already inflated layout.
        view = inflater.inflate(R.layout.search_hotest, container, false);

        this.getSearchHotest(new CallBack() {
            @Override
            public void execute() {

            }
        });

        this.initSearchKeywords();

        return view;
    }

    private void initSearchKeywords() {
        this.recyclerView = (RecyclerView) view.findViewById(R.id.rv_search_keywords_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.searchActivity));

        this.searchKeywordAdapter = new SearchKeywordAdapter(R.layout.entity_search_keyword, keywordList);
        // Rebuilt from storage each time the view is created.
        this.keywordList = new ArrayList<>();

        String strings = Util.getString("search_keywords");
        // A null or empty stored string means no history, so the history title and the clear
        // button keep their visibility from the layout.
        if (strings != null && !strings.isEmpty()) {
            JSONObject sk = JSON.parseObject(strings);
            if (sk != null && sk.size() > 0) {

                HashMap<String, String> tmp = new HashMap<>();
                for (Map.Entry<String, Object> entry : sk.entrySet()) {
                    // Values go through String.valueOf, so timestamps stored as numbers or as
                    // strings both become strings here.
                    tmp.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                // 顺序排列key
                tmp = Util.sortHashMapByValues(tmp);

                ArrayList<String> tmpKeys = new ArrayList<>();
                tmpKeys.addAll(tmp.keySet());
                // The list shows the keys in the reverse of the order the sorted map iterates in;
                // for example, keys iterated as a, b are shown as b, a.
                Collections.reverse(tmpKeys);

                for (String k : tmpKeys) {

                    SearchKeywordEntity ske = new SearchKeywordEntity();
                    ske.setKeyword(k);

                    this.keywordList.add(ske);
                }

                this.searchKeywordAdapter.setNewData(keywordList);

                // 激活清除历史按钮
                final View cleanHistory = view.findViewById(R.id.search_hotest_clear_history);
                // The clear button is only made visible when the stored history has at least one
                // entry.
                cleanHistory.setVisibility(View.VISIBLE);

                // 显示历史访问标题
                View historyTitle = view.findViewById(R.id.search_hotest_history_title);
                historyTitle.setVisibility(View.VISIBLE);

                cleanHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty string is stored, which the check above treats as no history
                        // the next time the view is built.
                        Util.put("search_keywords", "");

                        keywordList = new ArrayList<>();
                        // The activity's map is replaced as well, so later saves start from an
                        // empty history and do not bring back cleared keywords.
                        searchActivity.searchKeywords = new HashMap<>();
                        searchKeywordAdapter.setNewData(keywordList);

                        // INVISIBLE hides the button but keeps its space; the history title stays
                        // visible.
                        cleanHistory.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        this.recyclerView.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View v, int position) {
                SearchKeywordEntity entity = (SearchKeywordEntity) adapter.getItem(position);
                String keyword = entity.getKeyword();

                // Tapping the keyword text submits it as a search; the delete button removes it
                // from the map, the adapter and storage.
                switch (v.getId()) {
                    case R.id.search_keyword:
                        SearchView searchView = (SearchView) searchActivity.findViewById(R.id.search_view);
                        // Passing true submits the query at once instead of only filling in the
                        // field.
                        searchView.setQuery(keyword, true);
                        break;
                    case R.id.search_keyword_delete:
                        searchActivity.searchKeywords.remove(keyword);

                        // Removed by adapter position so the shown row goes away without
                        // rebuilding the list.
                        searchKeywordAdapter.remove(position);

                        // The whole remaining map is rewritten, so storage matches the map after
                        // each deletion.
                        Util.put("search_keywords", JSON.toJSONString(searchActivity.searchKeywords));
                        break;
                }
            }
        });

        this.recyclerView.setAdapter(this.searchKeywordAdapter);
    }

    private void getSearchHotest(final CallBack cb) {
        APISearch search = new APISearch();
        try {
            search.getHotest(new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    final String msg = data.getString("msg");

                    // On an error "msg", the loading text is replaced with a network error
                    // message, the progress bar is hidden and the message is toasted; each view is
                    // checked for null first.
                    if (msg != null && !msg.isEmpty()) {
                        searchActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                TextView textView = (TextView) view.findViewById(R.id.loading_text);
                                if (textView != null) {
                                    textView.setText("网络错误，请稍后再试");
                                    if (view.findViewById(R.id.progress_bar) != null) {
                                        view.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                    }
                                }
                                Toast.makeText(searchActivity, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // "res" is expected to be a JSON array of keyword strings.
                        final JSONArray res = data.getJSONArray("res");

                        dataList = new ArrayList<>();
                        if (res != null) {
                            // 显示热门搜索词
                            searchActivity.runOnUiThread(new Runnable() {
                                // SuppressLint covers the setBackground call below, which is only
                                // reached on API 16 and above.
                                @SuppressLint("NewApi")
                                @Override
                                public void run() {

                                    TextView title = (TextView) view.findViewById(R.id.search_hotest_title);
                                    title.setVisibility(View.VISIBLE);

                                    LinearLineWrapLayout list = (LinearLineWrapLayout) view.findViewById(R.id.search_hotest_list);

                                    for (int i = 0; i < res.size(); ++i) {

                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        // Each chip gets a 10-pixel margin on the top, right and
                                        // bottom and none on the left.
                                        lp.setMargins(0, 10, 10, 10);

                                        LinearLayout linearLayout = new LinearLayout(searchActivity);

                                        final TextView tv = new TextView(searchActivity);
                                        tv.setPadding(20, 5, 20, 5);
                                        // Below API 16 (JELLY_BEAN) setBackground does not exist,
                                        // so the older setBackgroundDrawable is used.
                                        if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                                            tv.setBackgroundDrawable(ContextCompat.getDrawable(searchActivity, R.drawable.radius_border_hotest));
                                        } else {
                                            tv.setBackground(ContextCompat.getDrawable(searchActivity, R.drawable.radius_border_hotest));
                                        }
                                        tv.setTextColor(Color.DKGRAY);
                                        tv.setTextSize(12);
                                        // Each array element is cast to CharSequence, so a
                                        // non-string element throws ClassCastException.
                                        tv.setText((CharSequence) res.get(i));
                                        tv.setLayoutParams(lp);

                                        tv.setClickable(true);
                                        tv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                TextView kv = (TextView) view;
                                                if (kv != null) {
                                                    try {
                                                        // getText returns a CharSequence; if it is not a
                                                        // String, the cast throws and the empty catch below
                                                        // ends the click without searching.
                                                        String keyword = (String) kv.getText();
                                                        if (keyword != null && !keyword.isEmpty()) {

                                                            // 缓存搜索关键字
                                                            saveSearchKeywords(keyword);

                                                            SearchView searchView = (SearchView) searchActivity.findViewById(R.id.search_view);
                                                            searchView.setQuery(keyword, true);
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        });

                                        // Each chip is wrapped in its own LinearLayout before
                                        // being added to the wrapping list with the same margins.
                                        linearLayout.addView(tv);
                                        list.addView(linearLayout, lp);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存搜索关键字
     */
    private void saveSearchKeywords(String keyword) {

        // The value is the current Unix time in whole seconds; searching a keyword again
        // overwrites its earlier timestamp because map keys are unique.
        searchActivity.searchKeywords.put(keyword, String.valueOf(System.currentTimeMillis() / 1000));

        // The whole map is serialized under "search_keywords", the same key initSearchKeywords
        // reads when the view is next built.
        Util.put("search_keywords", JSON.toJSONString(searchActivity.searchKeywords));
    }

    /**
     * 回调接口
     */
    protected interface CallBack {
        /**
         * Takes no arguments and returns nothing.
         */
        void execute();
    }
}
