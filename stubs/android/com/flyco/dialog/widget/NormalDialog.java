// Stand-in for FlycoDialog's widget.NormalDialog, written from this app's callers: a centred
// dialog built in code with an optional title, a message and one or two buttons (left, right).
// A button without a listener dismisses the dialog.
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

public class NormalDialog extends Dialog {

    private final TextView titleView;
    private final TextView contentView;
    private final TextView leftBtn;
    private final TextView rightBtn;
    private final View btnDivider;
    private final float density;
    private OnBtnClickL[] listeners = new OnBtnClickL[0];

    public NormalDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(6));
        root.setBackground(bg);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(dp(20), dp(18), dp(20), 0);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        contentView = new TextView(context);
        contentView.setTextSize(15);
        contentView.setTextColor(Color.parseColor("#555555"));
        contentView.setPadding(dp(20), dp(16), dp(20), dp(20));
        root.addView(contentView);

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#E0E0E0"));
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        leftBtn = newButton(context, "取消");
        rightBtn = newButton(context, "确定");
        btnDivider = new View(context);
        btnDivider.setBackgroundColor(Color.parseColor("#E0E0E0"));
        buttons.addView(leftBtn, new LinearLayout.LayoutParams(0, dp(46), 1));
        buttons.addView(btnDivider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        buttons.addView(rightBtn, new LinearLayout.LayoutParams(0, dp(46), 1));
        root.addView(buttons);

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(0);
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(1);
            }
        });

        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private int dp(float value) {
        return (int) (value * density + 0.5f);
    }

    private TextView newButton(Context context, String text) {
        TextView btn = new TextView(context);
        btn.setText(text);
        btn.setTextSize(16);
        btn.setTextColor(Color.parseColor("#333333"));
        btn.setGravity(Gravity.CENTER);
        return btn;
    }

    private void clickButton(int index) {
        if (index < listeners.length && listeners[index] != null) {
            listeners[index].onBtnClick();
        } else {
            dismiss();
        }
    }

    public NormalDialog title(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public NormalDialog content(String content) {
        contentView.setText(content);
        return this;
    }

    /**
     * Any count is accepted here: two or more shows both buttons, anything less hides the right
     * button and the divider, whereas FlycoDialog's btnNum throws for a count outside 1 to 3.
     */
    public NormalDialog btnNum(int num) {
        int visibility = num >= 2 ? View.VISIBLE : View.GONE;
        rightBtn.setVisibility(visibility);
        btnDivider.setVisibility(visibility);
        return this;
    }

    public NormalDialog btnText(String... texts) {
        if (texts.length > 0) {
            leftBtn.setText(texts[0]);
        }
        if (texts.length > 1) {
            rightBtn.setText(texts[1]);
        }
        return this;
    }

    /**
     * Any number of listeners, or null, is accepted here, and listeners past the second are never
     * called; FlycoDialog throws when given fewer than one or more than three.
     */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        this.listeners = listeners == null ? new OnBtnClickL[0] : listeners;
    }

    @Override
    public void show() {
        super.show();
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85f);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
