/*
 * Draws a square saturation/value palette tinted by the current hue, with marker lines at the
 * chosen value (horizontal position) and saturation (vertical position), and turns touches on it
 * into new saturation and value. The palette side starts at 200 pixels and is recomputed in
 * onMeasure, which also rebuilds the shaders, because their gradients are laid out in pixel
 * coordinates of that size. setColor replaces all three components and notifies the listener with
 * fromUser false; touch changes notify with fromUser true.
 */
package com.android.carhome.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSVDial extends View {
	private static final String TAG = ColorSVDial.class.getSimpleName();
	private Paint mPalettePaint;
	private int mPaletteSize;
	private RectF mPaletteRect;
	private Paint mMarkerPaint;
	
	private Shader mShaderSatVal;
	
	/**
	 * True while a gesture that began inside the palette is in progress; only such gestures change
	 * saturation and value from touch.
	 */
	private boolean mInPalette;
	
	private float mHue;
	private float mSat;
	private float mVal;
	
	private OnColorChangedListener mListener;
	
	public interface OnColorChangedListener {
		void onColorChanged(float[] hsv, boolean fromUser);
	}

	public ColorSVDial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public ColorSVDial(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public ColorSVDial(Context context){
		super(context);
		init();
	}
	
	private void init(){
		mHue = 0f;
		mPaletteSize = 200;
		
		initSatValShader();
		
		mPalettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);		
		mPalettePaint.setStyle(Paint.Style.FILL);
		mPalettePaint.setDither(true);
		
		mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMarkerPaint.setColor(Color.GRAY);
		mMarkerPaint.setStrokeWidth(2f);
		mMarkerPaint.setStyle(Paint.Style.STROKE);
		
		setPaletteShader();
	}
	
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}
	
	public void setColor(float[] hsv){
		// Rejects arrays that are not exactly three long; once past this check, the listener is
		// notified even if the values did not change.
		if(hsv.length != 3) throw new IllegalArgumentException("hsv needs three elements");
		
		mHue = hsv[0];
		mSat = hsv[1];
		mVal = hsv[2];
		if(mListener != null){
			mListener.onColorChanged(hsv, false); //updated by program, it is false
		}
		// A hue change needs a new palette shader, while the saturation/value shader does not
		// depend on hue and is reused.
		setPaletteShader();
		invalidate();
	}
	
	public void setColor(int color){
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		setColor(hsv);
	}
	
	private void initSatValShader(){
		mShaderSatVal = new ComposeShader(
				new LinearGradient(0, 0, 0, mPaletteSize, Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP),
				new LinearGradient(0, 0, mPaletteSize, 0, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP),
				PorterDuff.Mode.DST_IN
				);
	}
	
	private void setPaletteShader(){
		Shader shaderHue = new LinearGradient(0, 0, mPaletteSize, 0, Color.BLACK, Color.HSVToColor(new float[]{mHue,1f,1f}), Shader.TileMode.CLAMP);
		mPalettePaint.setShader(
				new ComposeShader(shaderHue, mShaderSatVal, PorterDuff.Mode.SCREEN)
				);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.translate(getPaddingLeft(), getPaddingTop());
		canvas.drawRect(mPaletteRect, mPalettePaint);
		//draw markers
		final int valx = Math.round(mVal * mPaletteSize);
		// The y position of the saturation line. For example, sat 0.25 with size 200 gives y = 150.
		final int saty = Math.round((1f-mSat) * mPaletteSize);
		canvas.drawLine(valx, 0, valx, mPaletteSize, mMarkerPaint);
		canvas.drawLine(0, saty, mPaletteSize, saty, mMarkerPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();

        final int width = getDefaultSize(mPaletteSize,widthMeasureSpec);
        final int height = getDefaultSize(mPaletteSize, heightMeasureSpec);

        // Keeps the palette square and inside the padding. For example, exact specs of 300 by 250
        // with 10 pixel padding on every side give min(230, 280) = 230 and a measured size of 250
        // by 250.
        mPaletteSize  = Math.min(height - vPadding,width - hPadding);

        mPaletteRect = new RectF(0,0, mPaletteSize,mPaletteSize);
        // Both shaders are rebuilt in this order because the palette shader composes the
        // saturation/value shader.
        initSatValShader();
        setPaletteShader();

	    setMeasuredDimension(mPaletteSize + hPadding, mPaletteSize + vPadding);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX() - getPaddingLeft();
		final float y = event.getY() - getPaddingTop();
		boolean update = false;
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			mInPalette = mPaletteRect.contains(x, y);
		// ACTION_DOWN falls through into the move handling, so the first touch already picks a
		// color.
		case MotionEvent.ACTION_MOVE:
			if(mInPalette){
				// Points outside the palette are clamped, so dragging past an edge pins value and
				// saturation to 0 or 1. For example, with size 200, x 50 and y 150 give value 0.25
				// and saturation 0.25.
				float new_val = clamp(x, 0, mPaletteSize) / mPaletteSize;
				float new_sat = 1f - clamp(y, 0, mPaletteSize) / mPaletteSize;
				if(new_sat != mSat || new_val != mVal){
					mSat = new_sat;
					mVal = new_val;
					update = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:			
			mInPalette = false;
			break;
		}
		
		if(update){
			if(mListener != null){
				mListener.onColorChanged(new float[]{mHue,mSat,mVal}, true);
			}
			invalidate();
		}
		
		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}
	
	private float clamp(float x, float min, float max){
		return x < min ? min : (x > max ? max : x); 
	}
	
}
