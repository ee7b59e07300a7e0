/*
 * An ImageView that sizes itself to keep its drawable's proportions along a chosen axis,
 * optionally capped by a named ancestor's size times a ratio. The constructor reads the styled
 * attributes once into final fields. onMeasure first shrinks the padding-free space to that cap,
 * then builds exact specs for fit-inside, width-driven or height-driven sizing, and otherwise
 * defers to the default ImageView measure.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

	private final boolean fixedWidth;
	private final boolean fixedHeight;
	private final int ratioParentId;
	/**
	 * When both ratios stay at the default 1.0, onMeasure skips the ancestor cap even if
	 * ratioParent is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
	                            int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		fixedWidth = (a.getInt(R.styleable.AspectRatioImageView_fixedSize, 0) & 1) == 1;
		// The fixedSize attribute is a bit set: bit 1 fixes the width and bit 2 fixes the height, so a
		// value of 3 fixes both.
		fixedHeight = (a.getInt(R.styleable.AspectRatioImageView_fixedSize, 0) & 2) == 2;

		// NO_ID means there is no ancestor cap, and onMeasure tests for exactly that
		// value.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// All values are copied into fields first, because the TypedArray must not be read after
		// recycle().
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();

		// These are content sizes without padding; the cap may lower them, and padding is added
		// back when the new specs are built.
		double measureW = wSize - paddingW;
		double measureH = hSize - paddingH;

		if (ratioParentId != NO_ID
				&& (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// The walk ends at the root, whose parent is not a View.
			ViewParent ancestor = getParent();
			while (ancestor instanceof View)
			{
				View parent = (View) ancestor;
				if (parent.getId() == ratioParentId)
				{
					ViewGroup.LayoutParams layoutParams =
							parent.getLayoutParams();

					if (layoutParams != null)
					{
						double newWidth = 0;
						// Only a positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead. Example: measured 400, widthRatio 0.5, padding 20 gives a cap
						// of 180.
						if (layoutParams.width > 0)
						{
							newWidth = layoutParams.width * widthRatio
									- paddingW;
						}
						else
						{
							newWidth = parent.getMeasuredWidth()
									* widthRatio - paddingW;
						}

						double newHeight = 0;
						if (layoutParams.height > 0)
						{
							newHeight = layoutParams.height * heightRatio
									- paddingH;
						}
						else
						{
							newHeight = parent.getMeasuredHeight()
									* heightRatio - paddingH;
						}

						// The cap can only shrink the space, and a non-positive cap is ignored.
						if (newWidth > 0 && measureW > newWidth)
						{
							measureW = newWidth;
						}

						if (newHeight > 0 && measureH > newHeight)
						{
							measureH = newHeight;
						}
					}
					// Only the nearest ancestor with the id is used, whether or not it had layout
					// params.
					break;
				}
				ancestor = parent.getParent();
			}
		}

		// Get the ImageView's drawable
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			// If fixedWidth and Height then do a 'fit inside'
			if (fixedWidth && fixedHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0)
				{
					// Takes the smaller scale so both sides fit. Example: space 300x300 and
					// drawable 600x400 give min(0.5, 0.75) = 0.5, so 300x200. Math.abs keeps the
					// scale non-negative when padding exceeds the given size.
					double fitRatio = Math.min(Math.abs(measureW / drawableWidth),
							Math.abs(measureH / drawableHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) ((drawableWidth * fitRatio) + 0.5) + paddingW,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) ((drawableHeight * fitRatio) + 0.5) + paddingH,
									MeasureSpec.EXACTLY));
				}
				else
				{
					// A drawable without a positive intrinsic size gives no ratio, so the incoming
					// specs are used unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fixedWidth)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0)
				{
					double drawableHeight =
							drawable.getIntrinsicHeight();

					// Height follows width at the drawable's ratio. Example: width 300 and
					// drawable 600x400 give 200. The width spec keeps its mode, at the capped size.
					double scaledHeight =
							measureW * drawableHeight / drawableWidth;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)
									(measureW + 0.5) + paddingW, wMode),
							MeasureSpec.makeMeasureSpec((int)
									(scaledHeight + 0.5) + paddingH,
									MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			}
			else if (fixedHeight)
			{
				double drawableHeight =
						drawable.getIntrinsicHeight();
				if (drawableHeight > 0)
				{
					double drawableWidth =
							drawable.getIntrinsicWidth();

					// Width follows height at the drawable's ratio. Example: height 200 and
					// drawable 600x400 give 300; the height spec keeps its mode at the capped
					// size.
					double scaledWidth =
							measureH * drawableWidth / drawableHeight;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)
									(scaledWidth + 0.5) + paddingW,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)
									(measureH + 0.5) + paddingH, hMode));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// With neither axis fixed, the capped sizes computed above have no effect.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			// No drawable assigned
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
