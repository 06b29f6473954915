package com.android.carhome.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.android.carhome.R;

/**
 * Button that cycles through mEntries. The current level picks the text and is passed to every
 * compound drawable.
 */
public class ToggleLevelButton extends Button {
	private static final String TAG = ToggleLevelButton.class.getSimpleName();
	
	private CharSequence[] mEntries;
	/**
	 * -1 means no level yet, so the first setLevel(0) still counts as a change and refreshes text
	 * and drawables.
	 */
	private int mLevel = -1;
	
	private boolean mBroadcasting;
	private OnLevelChangeListener mOnLevelChangeListener;
	
	public ToggleLevelButton(Context context) {
		super(context);
	}

	/**
	 * Constructor that is called when inflating a view from XML, supplying
	 * attributes that were specified in the XML file and a default style.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @see #ToggleLevelButton(Context, AttributeSet)
	 */
	public ToggleLevelButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ToggleLevelButton, defStyle, 0);
		CharSequence[] entries = a.getTextArray(R.styleable.ToggleLevelButton_entries);
		// Entries must be set before setLevel, because refreshButtonLevel indexes mEntries.
		setEntries(entries);
		int level = a.getInteger(R.styleable.ToggleLevelButton_level, 0);
		setLevel(level);
		a.recycle();
	}

	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes
	 * that were specified in the XML file. This version uses a default style of
	 * 0, so the only attribute values applied are those in the Context's Theme
	 * and the given AttributeSet.
	 * 
	 * @param context
	 * @param attrs
	 * @see #ToggleLevelButton(Context, AttributeSet, int)
	 */
	public ToggleLevelButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setEntries(CharSequence[] entries) {
		mEntries = entries;
	}
	
	public void toggle(){
		// Wraps around. For example, with 3 entries level 2 becomes 0, and the initial -1 becomes
		// 0.
		int newLevel = (mLevel + 1) % mEntries.length;
		setLevel(newLevel, true);
	}
	
	@Override
	public boolean performClick() {
		// The level changes before super.performClick, so an OnClickListener already sees the new
		// level.
		toggle();
		return super.performClick();
	}
	
	public void setLevel(int level) {
		setLevel(level, false);
	}

	/**
	 * Setting the current level again does nothing and does not notify.
	 */
	private void setLevel(int level, boolean fromUser) {
		if(mLevel != level){
			mLevel = level;
			refreshButtonLevel();
			// If the listener calls setLevel itself, the level and UI still update, but no nested
			// notification is sent.
			if (!mBroadcasting) {
				mBroadcasting = true;
				if (mOnLevelChangeListener != null) {
					mOnLevelChangeListener.onLevelChanged(this, mLevel,
							fromUser);
				}
				mBroadcasting = false;
			}
		}
	}
	
	public int getLevel() {
		return mLevel;
	}
	
	public void setOnLevelChangeListener(OnLevelChangeListener listener){
		this.mOnLevelChangeListener = listener;
	}

	private void refreshButtonLevel() {
		final Drawable[] drawables = getCompoundDrawables();
		for (Drawable d : drawables) {
			if (d != null) {
				// Passes the level index to each drawable, so level-aware drawables can switch
				// image.
				d.setLevel(mLevel);
			}
		}

		// level must lie in 0..mEntries.length-1.
		setText(mEntries[mLevel]);
		invalidate();
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Need to make sure we are saving the level.
		SavedState ss = new SavedState(superState);
		ss.level = getLevel();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Restoring goes through setLevel, so the listener hears about it with fromUser false.
		setLevel(ss.level);
		requestLayout();
	}
	
	/**
     * A callback that notifies clients when the level has been changed, either
     * by the user or programmatically.
     */
	public interface OnLevelChangeListener{
		void onLevelChanged(ToggleLevelButton button, int level, boolean fromUser);
	}
	
	static class SavedState extends View.BaseSavedState {
		int level;

		/**
		 * Constructor called from
		 * {@link ToggleLevelButton#onSaveInstanceState()}
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			// Must read the level in the same place in the parcel that writeToParcel writes it,
			// right after the superclass state.
			level = (Integer) in.readValue(null);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeValue(level);
		}

		@Override
		public String toString() {
			return ToggleLevelButton.class.getSimpleName() + ".SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " level=" + level + "}";
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
