/*
 * Combines a hue seek bar and a saturation/value dial into one HSV color picker, keeping the
 * current hue, saturation, value and packed color in shared fields. A user drag on either control
 * updates those fields, recomputes the packed color and notifies the registered listener. setColor
 * goes the other way: it splits a color into HSV and pushes it into both controls without
 * notifying. Programmatic updates reach each control's own listener flagged as not from the user,
 * and the handlers here ignore that flag, so a change never echoes back as a second notification.
 */
package com.android.carhome.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.android.carhome.R;

public class ColorPickerView extends LinearLayout {
    /**
     * Seek bar resolution for the 0 to 360 degree hue range; progress 250 maps to 90 degrees, and
     * 90 degrees maps back to round(90/360*1000) = 250.
     */
    private static final int MAX_PROGRESS = 1000;
	private static final String TAG = ColorPickerView.class.getSimpleName();
    /**
     * Hue stops for the seek bar gradient. They are drawn right to left, so from left to right
     * they run red, yellow, green, cyan, blue, magenta, red, matching hue rising from 0 at
     * progress 0 to 360 at the maximum.
     */
    private final int[] mColors = new int[] { Color.RED, Color.MAGENTA,
			Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };

	private OnColorChangedListener mListener;

    private SeekBar mSeekBarHue;
    private ColorSVDial mColorDial;
    private View mHsvDials;

    /**
     * These stay zero until setColor or a user drag, so the constructor places the controls at hue
     * 0 with saturation and value 0.
     */
    private float mHue, mSat, mVal; //hsv color
    private int mColor;

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.hsv_dials, this, true);

        mHsvDials = findViewById(R.id.sv_h_dials);
        mSeekBarHue = (SeekBar)mHsvDials.findViewById(R.id.seekbar_hue);
        mSeekBarHue.setMax(MAX_PROGRESS);
        mColorDial = (ColorSVDial)mHsvDials.findViewById(R.id.dial_sv);

        // set initial position for seekbar & dial
        adjustDialHue();
        adjustDialSV();

        mSeekBarHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores progress set by adjustDialHue, so setColor never notifies the listener;
                // the hue comparison also drops moves that land on the same hue.
                if(fromUser){
                    float hue = (float)progress / MAX_PROGRESS * 360f;
                    if(hue != mHue){
                        mHue = hue;
                        mColor = Color.HSVToColor(new float[]{mHue, mSat, mVal});
                        // Recolors the dial's palette for the new hue; the dial reports this back
                        // with fromUser false, which the dial handler below ignores.
                        adjustDialSV();

                        if(mListener != null){
                            mListener.onColorChanged(mColor);
                        }
                    }
                }
            }
        });

        mColorDial.setOnColorChangedListener(new ColorSVDial.OnColorChangedListener() {
            @Override
            public void onColorChanged(float[] hsv, boolean fromUser) {
                if(fromUser && (mSat != hsv[1] || mVal != hsv[2])){
                    mSat = hsv[1];
                    mVal = hsv[2];
                    mColor = Color.HSVToColor(new float[]{mHue, mSat, mVal});

                    if(mListener != null){
                        mListener.onColorChanged(mColor);
                    }
                }
            }
        });

	}

    private void extractColorValues(int color){
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        mHue = hsv[0];
        mSat = hsv[1];
        mVal = hsv[2];
        mColor = color;
    }

    public void setColor(int color){
        extractColorValues(color);
        updateUI();
    }

    public int getColor(){
        return mColor;
    }

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

    private void updateUI(){
        adjustDialHue();
        adjustDialSV();

        if(mHsvDials != null){
            mHsvDials.postInvalidate();
        }
    }

    private void adjustDialHue(){
        if(mSeekBarHue != null){
            if(!(mSeekBarHue.getProgressDrawable() instanceof GradientDrawable)){
                mSeekBarHue.setProgressDrawable(new GradientDrawable(
                        GradientDrawable.Orientation.RIGHT_LEFT, mColors));
            }

            mSeekBarHue.setProgress(Math.round(mHue/360f*MAX_PROGRESS));
        }
    }

    private void adjustDialSV(){
        if(mColorDial != null){
            mColorDial.setColor(new float[]{mHue, mSat, mVal});
        }
    }

}
