/*
 * Draws one line of adapter text and, once run() is called, rolls it upward to the next item on a
 * loop. A posted Runnable starts a ValueAnimator whose updates move mOffset from 0 to 1 and
 * redraw; on reaching 1 they advance mCurrent and post the Runnable again after mAnimInterval.
 * onDraw reads mCurrent and mOffset to place the outgoing and incoming texts. stop() is the shared
 * reset used by run(), setDataSetAdapter and detach, so a restart or a new adapter first drops any
 * pending roll.
 */
package com.pelveto;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A one-line text that rolls up through the texts of a DataSetAdapter, one after another: each
 * text stays for animInterval ms, then the next one slides in from below over duration ms.
 */
public class VerticalRollingTextView extends View {

    /**
     * Receives the index held in mCurrent at the moment of the click.
     */
    public interface OnItemClickListener {
        void onItemClick(VerticalRollingTextView view, int position);
    }

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Roll length in ms, replaced by android:duration when the layout sets it.
     */
    private int mDuration = 1000;
    /**
     * Pause in ms between the end of one roll and the start of the next, replaced by animInterval
     * when set.
     */
    private int mAnimInterval = 3000;

    private DataSetAdapter<?> mAdapter;
    private OnItemClickListener mListener;
    /**
     * Index of the text at rest; the only advance wraps modulo the item count, so it stays below
     * getItemCount().
     */
    private int mCurrent = 0;
    private float mOffset = 0f;  // 0..1, how far the roll to the next text has gone
    private ValueAnimator mAnimator;
    /**
     * Cleared by stop(); the update listener checks it before queueing the next roll, so a stopped
     * view does not reschedule itself.
     */
    private boolean mRunning = false;

    private final Runnable mRoll = new Runnable() {
        @Override
        public void run() {
            // With no adapter or fewer than two items there is nothing to roll to, and no next
            // roll is posted, so rolling stays idle until run() is called again.
            if (mAdapter == null || mAdapter.getItemCount() < 2) return;
            // A fresh animator for each roll; stop() can cancel only the latest one, kept in
            // mAnimator.
            mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(mDuration);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mOffset = (float) animation.getAnimatedValue();
                    // On the last frame the incoming text becomes current and the offset returns
                    // to 0 in the same frame, so the next draw shows it at rest. With 3 items and
                    // mCurrent 2, the index wraps to 0.
                    if (mOffset >= 1f) {
                        mOffset = 0f;
                        mCurrent = (mCurrent + 1) % mAdapter.getItemCount();
                        // The next roll is queued only here, so the interval counts from the end
                        // of each roll.
                        if (mRunning) postDelayed(mRoll, mAnimInterval);
                    }
                    invalidate();
                }
            });
            mAnimator.start();
        }
    };

    public VerticalRollingTextView(Context context) {
        this(context, null);
    }

    public VerticalRollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text size falls back to 14sp scaled for the display and colour to black; duration and
        // interval keep the field defaults when unset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalRollingTextView);
        mPaint.setTextSize(a.getDimension(R.styleable.VerticalRollingTextView_android_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
        mPaint.setColor(a.getColor(R.styleable.VerticalRollingTextView_android_textColor, Color.BLACK));
        mDuration = a.getInt(R.styleable.VerticalRollingTextView_android_duration, mDuration);
        mAnimInterval = a.getInt(R.styleable.VerticalRollingTextView_animInterval, mAnimInterval);
        a.recycle();
        // Clicks report mCurrent, so a click during a roll reports the outgoing item.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mAdapter != null && mAdapter.getItemCount() > 0) {
                    mListener.onItemClick(VerticalRollingTextView.this, mCurrent);
                }
            }
        });
    }

    public void setDataSetAdapter(DataSetAdapter<?> adapter) {
        // Stops first so that no roll runs over the old adapter; rolling is not restarted, so
        // run() must be called again.
        stop();
        mAdapter = adapter;
        mCurrent = 0;
        mOffset = 0f;
        invalidate();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Starts rolling; calling it again restarts the wait before the next roll.
     */
    public void run() {
        // Removing callbacks first keeps at most one mRoll queued.
        stop();
        mRunning = true;
        postDelayed(mRoll, mAnimInterval);
    }

    private void stop() {
        mRunning = false;
        removeCallbacks(mRoll);
        // Cancelling leaves mCurrent unchanged, so a roll cut short shows the old text again.
        if (mAnimator != null) mAnimator.cancel();
        mOffset = 0f;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops before detaching so that no queued roll or running animator keeps touching the
        // view.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Height is one line of the font plus vertical padding: ascent -30 and descent 8 with 5px
        // padding on each side give 48, which resolveSize then fits to the spec.
        int h = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAdapter == null || mAdapter.getItemCount() == 0) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Centres the glyph box vertically: with height 40, ascent -30 and descent 8 the baseline
        // is (40 - 8 + 30) / 2 = 31, so the glyphs span 1 to 39.
        float baseline = (height - fm.descent - fm.ascent) / 2f;
        // Both texts move up by the same amount: at mOffset 0.5 and height 40, the current
        // baseline is 11 and the next one is 51.
        float shift = mOffset * height;
        canvas.save();
        // Clips to the view's own bounds so that text shifted above or below it is cut off.
        canvas.clipRect(0, 0, getWidth(), height);
        drawText(canvas, mCurrent, baseline - shift, width);
        // At rest, only one text is drawn.
        if (mOffset > 0f) {
            drawText(canvas, (mCurrent + 1) % mAdapter.getItemCount(), baseline + height - shift, width);
        }
        canvas.restore();
    }

    private void drawText(Canvas canvas, int index, float y, int width) {
        // Cuts each text to the padded width with a trailing ellipsis so that a long item stays on
        // one line.
        CharSequence text = TextUtils.ellipsize(mAdapter.getText(index), mPaint, width, TextUtils.TruncateAt.END);
        canvas.drawText(text, 0, text.length(), getPaddingLeft(), y, mPaint);
    }
}
