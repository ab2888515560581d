/*
 * Shows a credit report fetched from the server. On creation it requests credit details through
 * APIUser. It then uses the UI thread to fill a progress bar with the total score, set a level
 * title, add one row per listed right, and draw a radar chart with one axis per credit item. All
 * view work reads the same JSON objects from the reply, and mChart is assigned inside that work
 * before setData draws into it. A broadcast receiver lives from onCreate to onDestroy and passes
 * push notifications to Util, while onResume and onPause report the screen to the analytics agent.
 */
package com.lorlelio.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIUser;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.util.Util;

import java.io.IOException;
import java.util.ArrayList;

public class CreditLevelActivity extends AppCompatActivity {

    /**
     * Radar chart for the per-item credit scores. It stays null until the credit reply's UI
     * runnable looks it up, so setData only works after that lookup.
     */
    private RadarChart mChart;
    private Typeface tf;

    /**
     * Handles broadcasts with the action "jpushReveive" registered in onCreate. It reads the
     * "jpushAlert" and "jpushExtra" string extras and hands both, with this activity as context,
     * to Util.jpushAction.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr,CreditLevelActivity.this);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException. Any
        // exception here is swallowed, so destroy always finishes.
        try {
            unregisterReceiver(broadcastReceiver);
        }catch (Exception e){}
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_level);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The shown title comes from Util.setTitle, and the toolbar's own title is set empty
        // before it becomes the support action bar.
        Util.setTitle(this,"我的信用");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Matched by the unregisterReceiver call in onDestroy, so push broadcasts reach this
        // screen only while it exists.
        registerReceiver(
                broadcastReceiver,
                new IntentFilter("jpushReveive")
        );

        // The callback passed here does nothing. Callbacks given to getCreditDetail run only after
        // a reply that carries no error message.
        getCreditDetail(new CallBack() {public void execute() {}});
    }



    /**
     * Paired with onPause so the analytics agent records when this screen becomes visible and when
     * it is left.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }




    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated help menu be shown.
        getMenuInflater().inflate(R.menu.toolbar_credit_level_help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, handled or not, returns true.
        switch (item.getItemId()){
            case R.id.action_credit_level_help: {
                Intent i = new Intent(this, WebViewCommonActivity.class);
                try {
                    // The help URL is read from properties under "CreditLevelHelpURL". If that
                    // read throws IOException, the trace is printed and no screen opens.
                    i.putExtra("url", Util.getProperty("CreditLevelHelpURL", this));
                    startActivity(i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }break;
        }
        return true;
    }

    @SuppressLint("NewApi")
    private void getCreditDetail(final CallBack cb){
        APIUser api = new APIUser();
        try {
            api.getCreditDetail(new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    // A non-empty "msg" marks an error reply. It is toasted, and nothing else
                    // runs, not even cb.
                    final String msg = data.getString("msg");

                    if(msg != null && !msg.isEmpty()){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CreditLevelActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else {
                        final JSONObject res = data.getJSONObject("res");
                        if(res != null) {
                            final JSONArray credits = res.getJSONArray("credits");
                            // Views are filled only when "res" exists and holds at least one
                            // credit. Otherwise the screen stays as laid out.
                            if(credits != null && credits.size() > 0){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The same "score" field is read twice: the float for the
                                        // width ratio, the integer for the label and progress
                                        // value.
                                        Float score = res.getFloat("score");
                                        Integer realScore = res.getInteger("score");
                                        // A score of zero or less leaves the bar and its label
                                        // untouched.
                                        if(score > 0) {
                                            ProgressBar pb = (ProgressBar)findViewById(R.id.credit_level_progress_bar);
                                            int pbWidth = pb.getWidth();
                                            // The label's left margin is a third of the score's
                                            // share of the bar width. For example, bar width 900
                                            // px and score 4750 give 4750/9500 = 0.5, 450 px, then
                                            // a margin of 150. Before layout, getWidth returns 0,
                                            // giving a margin of 0.
                                            float scorePercent = score/9500;
                                            int scoreWidth = (int)(pbWidth * scorePercent);
                                            TextView pbTextView = (TextView)findViewById(R.id.credit_level_progress_bar_score);
                                            Util.setMargins(pbTextView, scoreWidth/3, 0, 0, 0);
                                            pbTextView.setText(realScore + "分");
                                            pb.setProgress(realScore);
                                        }

                                        mChart = (RadarChart) findViewById(R.id.credit_level_chart);
                                        int screenHeight = Util.getScreenHeight(CreditLevelActivity.this);
                                        // Integer math: a 1920 px screen gives 1920*5/9 = 1066 px.
                                        mChart.setMinimumHeight(screenHeight*5/9);
                                        mChart.setNoDataText("");
                                        mChart.setBackgroundColor(Color.parseColor("#3683EA"));
                                        mChart.getDescription().setEnabled(false);
                                        mChart.setWebLineWidth(1f);
                                        mChart.setWebLineWidthInner(1f);
                                        mChart.setWebAlpha(100);
                                        mChart.getLegend().setEnabled(false);
                                        mChart.setWebColor(Color.WHITE);
                                        mChart.setWebColorInner(Color.WHITE);
                                        int fillColor;
                                        // The level string is both the title and the key for the
                                        // fill colour. Three level strings have their own colours,
                                        // and any other value gets the default colour.
                                        String levelText = res.getString("level");
                                        TextView title = (TextView)findViewById(R.id.credit_level_title);
                                        title.setText(levelText);
                                        switch (levelText){
                                            case "信用极好":
                                                fillColor = Color.parseColor("#5bc0de");
                                                break;
                                            case "信用优秀":
                                                fillColor = Color.parseColor("#5cb85c");
                                                break;
                                            case "信用良好":
                                                fillColor = Color.parseColor("#f0ad4e");
                                                break;
                                            default:
                                                fillColor = Color.parseColor("#d9534f");
                                        }
                                        JSONArray rights = res.getJSONArray("rights");
                                        if(rights != null && rights.size() > 0) {
                                            LinearLayout rightsView = (LinearLayout) findViewById(R.id.credit_level_rights);
                                            // Walks the rights from last to first, so rows are
                                            // added in reverse array order. Only entries whose
                                            // level is one of the four listed strings get a row;
                                            // others are skipped.
                                            for (int j = rights.size()-1; j >= 0; j--) {
                                                JSONObject right = (JSONObject) rights.get(j);
                                                LinearLayout ll = new LinearLayout(CreditLevelActivity.this);
                                                ll.setOrientation(LinearLayout.HORIZONTAL);

                                                TextView rightLevel = new TextView(CreditLevelActivity.this);
                                                String rightText = right.getString("level");
                                                if (rightText.equals("信用极好") || rightText.equals("信用优秀") || rightText.equals("信用良好") || rightText.equals("信用一般")) {
                                                    rightLevel.setText(rightText);
                                                    rightLevel.setTextColor(Color.WHITE);
                                                    rightLevel.setTextSize(12);
                                                    rightLevel.setPadding(40, 4, 40, 4);
                                                    switch (rightText) {
                                                        case "信用极好":
                                                            // View.setBackground exists from API 16 (JELLY_BEAN)
                                                            // on. Older versions use the deprecated
                                                            // setBackgroundDrawable with the same drawable. Each
                                                            // level case repeats this check.
                                                            if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                                                                rightLevel.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_great));
                                                            } else {
                                                                rightLevel.setBackground(ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_great));
                                                            }
                                                            break;
                                                        case "信用优秀":
                                                            if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                                                                rightLevel.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_excellent));
                                                            } else {
                                                                rightLevel.setBackground(ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_excellent));
                                                            }
                                                            break;
                                                        case "信用良好":
                                                            if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                                                                rightLevel.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_good));
                                                            } else {
                                                                rightLevel.setBackground(ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_good));
                                                            }
                                                            break;
                                                        case "信用一般":
                                                            if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                                                                rightLevel.setBackgroundDrawable(ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_normal));
                                                            } else {
                                                                rightLevel.setBackground(ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_normal));
                                                            }
                                                            break;
                                                    }
                                                    // Each row holds the coloured level badge on the
                                                    // left and its grey description on the right.
                                                    ll.addView(rightLevel);

                                                    TextView rightDesc = new TextView(CreditLevelActivity.this);
                                                    rightDesc.setText(right.getString("desc"));
                                                    rightDesc.setTextColor(Color.DKGRAY);
                                                    rightDesc.setTextSize(12);
                                                    rightDesc.setPadding(20, 4, 0, 4);
                                                    ll.addView(rightDesc);

                                                    ll.setPadding(10, 16, 10, 16);
                                                    // Margins are set through Util before the row is
                                                    // added to the rights container.
                                                    Util.setMargins(ll, 20, 0, 0, 0);
                                                    rightsView.addView(ll);
                                                }
                                            }
                                        }
                                        // Collects one score per non-null credit, in array order.
                                        // That order sets the radar axes and must match the names
                                        // the axis formatter builds below.
                                        ArrayList<Float> data = new ArrayList<Float>();
                                        for(int i=0; i<credits.size(); i++){
                                            JSONObject credit = (JSONObject) credits.get(i);
                                            if(credit != null) {
                                                data.add(credit.getFloat("score"));
                                            }
                                        }
                                        // Animates both chart axes over 1400 ms with the same
                                        // ease-in-out curve.
                                        mChart.animateXY(
                                                1400, 1400,
                                                Easing.EasingOption.EaseInOutQuad,
                                                Easing.EasingOption.EaseInOutQuad);
                                        XAxis xAxis = mChart.getXAxis();
                                        xAxis.setTextSize(12f);
                                        xAxis.setYOffset(0f);
                                        xAxis.setXOffset(0f);
                                        xAxis.setAxisLineColor(Color.WHITE);
                                        xAxis.setTextColor(Color.WHITE);
                                        // Maps each radar axis index to its credit name. The name
                                        // list is rebuilt from credits on every call, skipping
                                        // null entries just as the data list does, so index i
                                        // names score i.
                                        xAxis.setValueFormatter(new IAxisValueFormatter() {
                                            @Override
                                            public String getFormattedValue(float value, AxisBase axis) {
                                                ArrayList<String> mActivities = new ArrayList<String>();
                                                for(int i=0; i<credits.size(); i++){
                                                    JSONObject credit = (JSONObject) credits.get(i);
                                                    if(credit != null) {
                                                        mActivities.add(credit.getString("name"));
                                                    }
                                                }
                                                // The index wraps by modulo. With five names, a
                                                // value of 6 gives index 1.
                                                return mActivities.get((int) value % mActivities.size());
                                            }
                                        });
                                        YAxis yAxis = mChart.getYAxis();
                                        yAxis.setLabelCount(5, false);
                                        yAxis.setTextSize(12f);
                                        // The value axis is fixed at 0 to 100, so credit scores
                                        // are drawn against that scale rather than one fitted to
                                        // the data.
                                        yAxis.setAxisMinimum(0f);
                                        yAxis.setAxisMaximum(100f);
                                        yAxis.setAxisLineColor(Color.WHITE);
                                        yAxis.setDrawLabels(false);
                                        // Must run after mChart is looked up above, because
                                        // setData writes into that field.
                                        setData(data, fillColor);
                                    }
                                });
                            }
                        }
                        // Runs the callback on the UI thread after any reply without an error
                        // message, even when "res" is missing or credits is empty.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cb.execute();
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {
            // A failed request only prints its trace: no toast is shown and the callback never
            // runs.
            e.printStackTrace();
        }
    }

    /**
     * Hook run on the UI thread once a credit reply without an error message has been handled.
     */
    protected interface CallBack {
        void execute();
    }

    /**
     * Turns the score list into one radar dataset, one entry per score in order, drawn in
     * fillColor. mChart must already be assigned. An empty list gives a dataset with no entries.
     */
    public void setData(ArrayList<Float> data, int fillColor) {

        ArrayList<RadarEntry> entries1 = new ArrayList<RadarEntry>();

        for(int i=0; i<data.size(); i++){
            float val1 = data.get(i);
            entries1.add(new RadarEntry(val1));
        }

        RadarDataSet set1 = new RadarDataSet(entries1, "Credit level");
        set1.setColor(fillColor);
        set1.setFillColor(fillColor);
        set1.setDrawFilled(true);
        // Fill alpha is 180 out of 255, so the filled area is about 70 percent opaque over the
        // blue background.
        set1.setFillAlpha(180);
        set1.setLineWidth(2f);
        set1.setDrawHighlightCircleEnabled(true);
        set1.setDrawHighlightIndicators(false);

        ArrayList<IRadarDataSet> sets = new ArrayList<IRadarDataSet>();
        sets.add(set1);

        RadarData rData = new RadarData(sets);
        rData.setValueTextSize(8f);
        // Value labels are turned off, so the text size and colour set around this line apply only
        // if drawing values is enabled.
        rData.setDrawValues(false);
        rData.setValueTextColor(Color.WHITE);

        mChart.setData(rData);
        // Forces the chart to redraw with the new data.
        mChart.invalidate();
    }
}
