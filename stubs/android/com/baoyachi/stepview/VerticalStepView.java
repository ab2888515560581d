// Stand-in for com.baoyachi.stepview.VerticalStepView (the chained setters OrderDetailActivity calls):
// a View drawing steps top to bottom, each an icon with its text, joined by completed/uncompleted lines.
package com.baoyachi.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class VerticalStepView extends View {

    private List<String> mTexts = new ArrayList<String>();
    private int mComplectingPosition = 0;
    private boolean mReverse = false;
    private float mLinePaddingProportion = 0.85f;
    private int mCompletedLineColor = 0xFF333333;
    private int mUnCompletedLineColor = 0xFF999999;
    private int mCompletedTextColor = 0xFF333333;
    private int mUnCompletedTextColor = 0xFF999999;
    private Drawable mCompleteIcon;
    private Drawable mDefaultIcon;
    private Drawable mAttentionIcon;

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public VerticalStepView(Context context) {
        this(context, null);
    }

    public VerticalStepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mLinePaint.setStyle(Paint.Style.STROKE);
    }

    /** Steps before this index are completed, this one gets the attention icon, later ones the default icon. */
    public VerticalStepView setStepsViewIndicatorComplectingPosition(int position) {
        mComplectingPosition = position;
        return changed();
    }

    /** true draws the first step at the bottom. */
    public VerticalStepView reverseDraw(boolean reverse) {
        mReverse = reverse;
        return changed();
    }

    public VerticalStepView setStepViewTexts(List<String> texts) {
        mTexts = texts != null ? new ArrayList<String>(texts) : new ArrayList<String>();
        return changed();
    }

    /** Text size in sp. */
    public VerticalStepView setTextSize(int sp) {
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        return changed();
    }

    /** Line length between two icons, as a multiple of the icon size. */
    public VerticalStepView setLinePaddingProportion(float proportion) {
        mLinePaddingProportion = Math.max(0f, proportion);
        return changed();
    }

    public VerticalStepView setStepsViewIndicatorCompletedLineColor(int color) {
        mCompletedLineColor = color;
        return changed();
    }

    public VerticalStepView setStepsViewIndicatorUnCompletedLineColor(int color) {
        mUnCompletedLineColor = color;
        return changed();
    }

    public VerticalStepView setStepViewComplectedTextColor(int color) {
        mCompletedTextColor = color;
        return changed();
    }

    public VerticalStepView setStepViewUnComplectedTextColor(int color) {
        mUnCompletedTextColor = color;
        return changed();
    }

    public VerticalStepView setStepsViewIndicatorCompleteIcon(Drawable icon) {
        mCompleteIcon = icon;
        return changed();
    }

    public VerticalStepView setStepsViewIndicatorDefaultIcon(Drawable icon) {
        mDefaultIcon = icon;
        return changed();
    }

    public VerticalStepView setStepsViewIndicatorAttentionIcon(Drawable icon) {
        mAttentionIcon = icon;
        return changed();
    }

    private VerticalStepView changed() {
        requestLayout();
        invalidate();
        return this;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private float iconSize() {
        return dp(20);
    }

    private float rowHeight() {
        return Math.max(iconSize(), mTextPaint.getFontSpacing());
    }

    private float lineLength() {
        return iconSize() * mLinePaddingProportion;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = mTexts.size();
        float textW = 0f;
        for (String t : mTexts) {
            textW = Math.max(textW, mTextPaint.measureText(t != null ? t : ""));
        }
        int wantW = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + iconSize() + dp(12) + textW);
        int wantH = (int) Math.ceil(getPaddingTop() + getPaddingBottom()
                + (n > 0 ? n * rowHeight() + (n - 1) * lineLength() : 0));
        setMeasuredDimension(resolveSize(Math.max(wantW, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantH, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = mTexts.size();
        float icon = iconSize(), row = rowHeight(), pitch = row + lineLength();
        float cx = getPaddingLeft() + icon / 2f;
        float textX = getPaddingLeft() + icon + dp(12);
        float textW = Math.max(0f, getWidth() - getPaddingRight() - textX);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mLinePaint.setStrokeWidth(dp(2));
        for (int slot = 0; slot < n; slot++) {
            int step = mReverse ? n - 1 - slot : slot;
            float cy = getPaddingTop() + slot * pitch + row / 2f;

            // Line to the next slot; it is completed when its earlier step is completed.
            if (slot < n - 1) {
                int nextStep = mReverse ? step - 1 : step + 1;
                boolean done = Math.min(step, nextStep) < mComplectingPosition;
                mLinePaint.setColor(done ? mCompletedLineColor : mUnCompletedLineColor);
                mLinePaint.setPathEffect(done ? null : new DashPathEffect(new float[]{dp(3), dp(3)}, 0));
                mPath.reset();
                mPath.moveTo(cx, cy + icon / 2f);
                mPath.lineTo(cx, cy + pitch - icon / 2f);
                canvas.drawPath(mPath, mLinePaint);
            }

            Drawable d = step < mComplectingPosition ? mCompleteIcon
                    : step == mComplectingPosition ? mAttentionIcon : mDefaultIcon;
            if (d != null) {
                d.setBounds((int) (cx - icon / 2f), (int) (cy - icon / 2f), (int) (cx + icon / 2f), (int) (cy + icon / 2f));
                d.draw(canvas);
            } else {
                mLinePaint.setPathEffect(null);
                mLinePaint.setColor(step < mComplectingPosition ? mCompletedLineColor : mUnCompletedLineColor);
                mLinePaint.setStyle(step < mComplectingPosition ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
                canvas.drawCircle(cx, cy, icon / 2f - dp(2), mLinePaint);
                mLinePaint.setStyle(Paint.Style.STROKE);
            }

            String text = mTexts.get(step) != null ? mTexts.get(step) : "";
            mTextPaint.setColor(step < mComplectingPosition ? mCompletedTextColor : mUnCompletedTextColor);
            CharSequence shown = TextUtils.ellipsize(text, mTextPaint, textW, TextUtils.TruncateAt.END);
            canvas.drawText(shown, 0, shown.length(), textX, cy - (fm.ascent + fm.descent) / 2f, mTextPaint);
        }
    }
}
