/*
 * Hosts the search screen: a SearchView whose submitted queries swap a new SearchResultFragment
 * into the shared content container, with a hot-searches fragment shown first and brought back by
 * the cancel button. Each non-empty query is recorded in a keyword-to-seconds map that is saved as
 * JSON through Util and reloaded on startup. While alive, the activity also listens for the
 * "jpushReveive" broadcast and passes its payload to Util.jpushAction. It reports resume and pause
 * to Umeng analytics.
 */
package com.lorlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.fragment.SearchHotestFragment;
import com.lorlelio.app.fragment.SearchResultFragment;
import com.lorlelio.app.util.Util;

import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends AppCompatActivity {

    /**
     * Created lazily by selectSection(0) and reused by the cancel button, which swaps this same
     * instance back into id_search_content.
     */
    private Fragment fragSearchHotest;
    /**
     * Only set by selectSection(1); query submissions build their own SearchResultFragment and do
     * not touch this field.
     */
    private Fragment fragSearchResult;
    private SearchView searchView;
    Toolbar toolbar;
    TextView cancelSearchView;
    /**
     * Maps each searched keyword to the Unix time in seconds, as a string, of its latest search;
     * initSearchKeywords must fill it before saveSearchKeywords writes to it.
     */
    public HashMap<String, String> searchKeywords;

    /**
     * Passes the alert text and extra string of each received broadcast to Util.jpushAction, with
     * this activity as the context.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, SearchActivity.this);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, and the empty catch absorbs
        // that case.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
        initToolbar();
        initView();

        // Registered once the views are built; onDestroy holds the matching unregister.
        registerReceiver(broadcastReceiver,new IntentFilter("jpushReveive"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below, so the analytics session covers only the time
        // the activity is in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        cancelSearchView = (TextView) findViewById(R.id.search_cancel);
        searchView = (SearchView) findViewById(R.id.search_view);
        // Returning false keeps the SearchView's default close behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty queries still open a result page but are not added to the history.
                if (!query.isEmpty()) {
                    saveSearchKeywords(query);
                }
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                SearchResultFragment srf = new SearchResultFragment();
                Bundle bundle  =  new  Bundle();
                bundle.putString( "keyword" ,query);
                srf.setArguments(bundle);
                // replace removes whatever the container holds, including the hot-searches
                // fragment added by selectSection. The back stack entry lets Back undo the swap.
                ft.replace(R.id.id_search_content, srf);
                ft.addToBackStack(null);
                ft.commit();
                // Cancel appears only once a result page is showing, and it hides itself again
                // when pressed.
                cancelSearchView.setVisibility(View.VISIBLE);
                // Returning false also lets the SearchView run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        Button searchButtonView = (Button) findViewById(R.id.search_button);
        searchButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resubmitting the current text with submit=true sends the button through
                // onQueryTextSubmit, so the button and the keyboard share one code path.
                searchView.setQuery(searchView.getQuery(), true);
            }
        });
        // Puts the hot-searches fragment in place before any query can be submitted.
        selectSection(0);
        initSearchKeywords();
        initCancelSearch();
    }

    private void initCancelSearch() {
        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Swaps the saved hot-searches instance back in and pushes another back stack
                // entry, so Back returns to the results.
                ft.replace(R.id.id_search_content, fragSearchHotest);
                ft.addToBackStack(null);
                cancelSearchView.setVisibility(View.INVISIBLE);
                ft.commit();
            }
        });
    }

    /**
     * Rebuilds the map from the stored JSON object and turns each value into a string with
     * String.valueOf. A null or empty stored string, or an empty object, leaves the map empty. For
     * example, a stored {"shoes":"12345"} gives shoes → "12345".
     */
    private void initSearchKeywords() {
        String keywordsStr = Util.getString("search_keywords");
        searchKeywords = new HashMap<String, String>();
        if(keywordsStr != null && !keywordsStr.isEmpty()) {
            JSONObject sk = JSON.parseObject(keywordsStr);
            if(sk != null && sk.size() > 0) {
                for (Map.Entry<String, Object> entry : sk.entrySet()) {
                    searchKeywords.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
    }

    private void saveSearchKeywords(String keyword) {
        // Searching the same keyword again overwrites its entry, so each keyword keeps only its
        // latest time. For example, 12345678 ms becomes "12345". The whole map is serialized again
        // on every save.
        searchKeywords.put(keyword, String.valueOf(System.currentTimeMillis()/1000));
        Util.put("search_keywords", JSON.toJSONString(searchKeywords));
    }

    /**
     * Hides every fragment that exists, then adds the chosen one on first use or shows it again. 0
     * selects hot searches and 1 selects results; any other value leaves all of them hidden.
     */
    public void selectSection(int i) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        hideFragments(transaction);
        switch (i) {

            case 0:
                if (fragSearchHotest == null) {
                    fragSearchHotest = new SearchHotestFragment();
                    transaction.add(R.id.id_search_content, fragSearchHotest);
                } else {
                    transaction.show(fragSearchHotest);
                }
                break;
            case 1:
                if (fragSearchResult == null) {
                    fragSearchResult = new SearchResultFragment();
                    transaction.add(R.id.id_search_content, fragSearchResult);
                } else {
                    transaction.show(fragSearchResult);
                }
                break;

            default:
                break;
        }
        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (fragSearchHotest != null) {
            transaction.hide(fragSearchHotest);
        }
        if (fragSearchResult != null) {
            transaction.hide(fragSearchResult);
        }
    }
}
