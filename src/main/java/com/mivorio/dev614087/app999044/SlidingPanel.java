/*
 * A LinearLayout panel that reads its animation duration from XML attributes, with 300 ms when the
 * attribute is unset. It loads the fade animation and keeps a listener that sets the panel to GONE
 * once an animation it is attached to ends. The nested SavedState parcels the panel's visibility
 * after the base view state.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean animating = false;
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationStart(Animation animation)
		{
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// GONE rather than INVISIBLE, so the panel also stops taking layout space once the
			// animation ends.
			SlidingPanel.this.setVisibility(View.GONE);
		}
	};

	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState
	{
		int visibility;

		SavedState(Parcel in)
		{
			super(in);

			// Fields must be read in the same order writeToParcel writes them: the base state
			// first, then visibility.
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);

			out.writeInt(visibility);
		}

		/**
		 * Parcelable requires this static CREATOR so the framework can rebuild a SavedState from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			@Override
			public final SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public final SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
