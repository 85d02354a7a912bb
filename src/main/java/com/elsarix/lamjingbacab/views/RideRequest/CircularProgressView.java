/*
 * Custom view that draws a countdown ring: a filled base circle, a pie wedge swept clockwise from
 * twelve o'clock by the progress angle, and an inner circle that covers all but a rim of the
 * wedge. The remaining seconds are printed in the middle. setProgressAndCounter, driven by
 * ProgressAnimation, updates the angle and the seconds. Building the seconds text fires the
 * listener's onCancelTimeOut once, when fewer than six seconds remain. setSuccess and setError
 * switch to a final state: a recoloured circle with the success drawable, or a red circle showing
 * "00".
 */
package com.elsarix.lamjingbacab.views.RideRequest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;

public class CircularProgressView extends View {

    /**
     * Public final-state flags read by onDraw; they are only ever set to true, never cleared.
     */
    public Boolean SUCCESS = false;
    public Boolean ERROR = false;
    private Drawable successDrawable;
    private Drawable failureDrawable;
    private TextPaint counterTextPaint;
    private Paint circlePaint;
    private Paint progressPaint;
    private InteractionListener listener;
    /**
     * Seconds left as shown in the centre; it also decides when onCancelTimeOut fires.
     */
    private int counter = 0;
    private int baseCircleColor = Color.RED;
    private float mTextWidth;
    private int insideCircleColor = Color.RED;
    private int progressArcColor = Color.RED;
    /**
     * Text size of the counter in pixels, as returned by getDimension.
     */
    private float mExampleDimension = 0;
    private float progressWidth = 10f;
    /**
     * Sweep angle of the wedge in degrees, 0 to 360 when set by ProgressAnimation.
     */
    private float progress = 0.0f;
    /**
     * Latches after the first onCancelTimeOut call and is never reset, so one view instance
     * notifies at most once.
     */
    private Boolean onCancelTimeOutCalledOnce = false;


    public CircularProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads colors, text size, arc width, start progress and the success and failure drawables
     * from R.styleable.CircularProgressView.
     */
    private void init(AttributeSet attrs, int defStyle) {

        // Attributes missing from the XML keep the field initialisers above as defaults.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircularProgressView, defStyle, 0);

        baseCircleColor = a.getColor(
                R.styleable.CircularProgressView_baseCircleColor,
                baseCircleColor);

        insideCircleColor = a.getColor(
                R.styleable.CircularProgressView_insideCircleColor,
                insideCircleColor);

        progressArcColor = a.getColor(
                R.styleable.CircularProgressView_progressArcColor,
                progressArcColor);

        mExampleDimension = a.getDimension(
                R.styleable.CircularProgressView_exampleDimension,
                mExampleDimension);

        progressWidth = a.getDimension(
                R.styleable.CircularProgressView_progressArcWidth,
                progressWidth);

        progress = a.getFloat(
                R.styleable.CircularProgressView_progress,
                progress);

        if (a.hasValue(R.styleable.CircularProgressView_successDrawable)) {
            successDrawable = a.getDrawable(
                    R.styleable.CircularProgressView_successDrawable);
            // With this view as callback, the drawable can ask the view to redraw.
            successDrawable.setCallback(this);
        }

        if (a.hasValue(R.styleable.CircularProgressView_failureDrawable)) {
            failureDrawable = a.getDrawable(
                    R.styleable.CircularProgressView_failureDrawable);
            failureDrawable.setCallback(this);
        }

        // The TypedArray must be recycled once read; every value needed was copied into fields
        // above.
        a.recycle();

        counterTextPaint = new TextPaint();
        counterTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        counterTextPaint.setTextAlign(Paint.Align.LEFT);
        counterTextPaint.setTypeface(MyApplication.openSansSemiBold);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(progressArcColor);

        // Measures the first counter text; counter is 0 and no listener is set yet, so this yields
        // "00" without firing the callback.
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Must run whenever the counter or the text size changes, because onDraw centres the text with
     * the cached mTextWidth.
     */
    private void invalidateTextPaintAndMeasurements() {
        counterTextPaint.setTextSize(mExampleDimension);
        counterTextPaint.setColor(Color.WHITE);

        // getTimeString may fire onCancelTimeOut, so the callback can be raised from this
        // measuring step as well as from onDraw.
        mTextWidth = counterTextPaint.measureText(getTimeString());

        counterTextPaint.getFontMetrics();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Example: a 200 px wide content area with a 10 px arc width gives a 180 px inner circle,
        // leaving a 10 px ring of the wedge visible.
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        //diameter of the inside circle which displays the counter
        float insideCircleDia = contentWidth - progressWidth * 2;

        // Base colour is the normal colour, the arc colour after success, or red after error.
        // Error is checked last, so it wins if both flags are set.
        int effectiveBaseColor = baseCircleColor;
        if(SUCCESS) effectiveBaseColor = progressArcColor;
        if(ERROR) effectiveBaseColor = Color.RED;
        circlePaint.setColor(effectiveBaseColor);
        canvas.drawCircle(getWidth()/2, getHeight()/2, contentWidth/2, circlePaint);

        if(!SUCCESS && !ERROR) {
            RectF progressRect = new RectF(paddingLeft, paddingTop,
                    paddingLeft + contentWidth,
                    paddingTop + contentHeight);
            // Starts at 270 degrees (twelve o'clock) and sweeps clockwise. useCenter true draws a
            // filled pie slice, so only its rim stays visible once the inner circle is drawn over
            // it.
            canvas.drawArc(progressRect, 270f, progress, true, progressPaint);

            circlePaint.setColor(insideCircleColor);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, insideCircleDia / 2.0f, circlePaint);

            // Subtracting half of descent plus ascent (ascent is negative) puts the glyphs'
            // vertical middle on the view's centre line.
            int textBaseline = (int) ((getHeight() / 2) - ((counterTextPaint.descent() + counterTextPaint.ascent()) / 2));
            canvas.drawText(getTimeString(),
                    (getWidth() - mTextWidth) / 2.0f,
                    textBaseline,
                    counterTextPaint);
        }

        if(SUCCESS && successDrawable != null){
            // The success icon is a fixed 120 px square centred in the view, whatever the view
            // size.
            int size = 120;
            int left = (getWidth() - size) / 2;
            int top = (getHeight() - size) / 2;
            int right = (getWidth() + size) / 2;
            int bottom = (getHeight() + size) / 2;
            successDrawable.setBounds(left, top, right, bottom);
            successDrawable.draw(canvas);
        }
        if(ERROR){

            // Centres "00" with the last measured text width.
            int textBaseline = (int) ((getHeight() / 2) - ((counterTextPaint.descent() + counterTextPaint.ascent()) / 2));
            canvas.drawText("00",
                    (getWidth() - mTextWidth) / 2.0f,
                    textBaseline,
                    counterTextPaint);
        }
    }

    /**
     * Only stores the values and re-measures the text; the caller requests the redraw
     * (ProgressAnimation calls requestLayout right after).
     */
    public void setProgressAndCounter(float value, int counterValue){
        this.counter = counterValue;
        this.progress = value;
        invalidateTextPaintAndMeasurements();
    }

    private String getTimeString(){
        // Example: counter 5 gives "05" and fires onCancelTimeOut on the first such call; counter
        // 12 gives "12".
        if(counter < 6){
            /**
             * counter reached last 5 seconds, lets cancel the request
             */
            if(listener != null && !onCancelTimeOutCalledOnce) {
                onCancelTimeOutCalledOnce = true;
                listener.onCancelTimeOut();
            }
            return "0"+counter;
        }

        return ""+counter;
    }

    /**
     * Only sets the flag; the caller must request a redraw for the success state to appear.
     */
    public void setSuccess(){
        this.SUCCESS = true;
    }

    /**
     * Switches onDraw to the red circle showing "00"; no redraw is requested here.
     */
    public void setError(){
        this.ERROR = true;
    }

    public float getExampleDimension(){
        return mExampleDimension;
    }

    /**
     * Sets the text size of the counter.
     */
    public void setExampleDimension(float exampleDimension) {
        mExampleDimension = exampleDimension;
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Called back from getTimeString when the countdown enters its last five seconds.
     */
    public void setInteractionListener(InteractionListener listener){
        this.listener = listener;
    }

    public interface InteractionListener {
        void onCancelTimeOut();
    }
}
