/*
 * Adds spacing and optional dividers between items of a linear RecyclerView list whose position 0
 * is treated as a header. getItemOffsets reserves room around each item, and asks
 * shouldDrawDivider whether a divider gap plus padding goes before it. onDraw walks the visible
 * children with the same check to paint the theme's list divider drawable. Each ViewHolder can
 * switch its divider on or off through the nested DividerAware interface, and orientation picks
 * whether gaps and dividers sit on the top edge or the left edge.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
	private Drawable divider;
	private int orientation;
	private boolean hasHeader;
	private int defaultPadding;
	private int padding;
	private boolean drawByDefault;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
	{
		// Reads the theme's android:listDivider drawable; the TypedArray is recycled right after,
		// so the drawable has to be taken out first.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();

		// Only the two LinearLayoutManager constants are accepted, because every later branch
		// treats anything that is not VERTICAL as horizontal.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
		{
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;

		hasHeader = true;

		defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		padding = defaultPadding;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		int itemPosition = parent.getChildLayoutPosition(view);
		int itemCount = parent.getAdapter().getItemCount();
		int startPadding = 0;
		int endPadding = 0;
		int offset;
		// the first item after the header gets start padding, the last item gets end padding
		if (itemPosition == (hasHeader ? 1 : 0))
		{
			startPadding = padding;
		}
		else if (itemPosition == itemCount - 1)
		{
			endPadding = padding;
		}

		// Position 0, the header, never gets a divider gap, even if its holder enables one.
		if (itemPosition > 0 && shouldDrawDivider(view, parent))
		{
			// This uses startPadding, not the padding field. With defaultPadding 16, the first item
			// after the header gets an offset of 32 plus the divider size, and other items get 16.
			offset = defaultPadding + startPadding;
			if (orientation == LinearLayoutManager.VERTICAL)
			{
				outRect.set(0, divider.getIntrinsicHeight() + offset, 0, endPadding);
			}
			else
			{
				outRect.set(divider.getIntrinsicWidth() + offset, 0, endPadding, 0);
			}
		}
		else
		{
			if (orientation == LinearLayoutManager.VERTICAL)
			{
				outRect.set(0, startPadding, 0, endPadding);
			}
			else
			{
				outRect.set(startPadding, 0, endPadding, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		if (orientation == LinearLayoutManager.VERTICAL)
		{
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			// Child index 0 is the first visible view, which after scrolling can be any adapter
			// position, so no divider is drawn above the topmost visible item even where
			// getItemOffsets reserved space.
			for (int i = 1; i < childCount; i++)
			{
				final View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent))
				{
					final RecyclerView.LayoutParams params
							= (RecyclerView.LayoutParams) child.getLayoutParams();
					// Adding 0.5 before the int cast rounds a non-negative translation to the
					// nearest pixel, e.g. 2.6 becomes 3, so the divider moves with an animated
					// item.
					final int translation = (int) (child.getTranslationY() + 0.5f);
					// The divider starts at the child's outer top edge (view top minus top margin)
					// and is as tall as the drawable's intrinsic height.
					int top = child.getTop() - params.topMargin + translation;
					divider.setBounds(left, top, right, top + dividerHeight);
					divider.draw(c);
				}
			}
		}
		else
		{
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();
			// we start from the second to avoid drawing a column
			// before the first element.
			for (int i = 1; i < childCount; i++)
			{
				final View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent))
				{
					final RecyclerView.LayoutParams params
							= (RecyclerView.LayoutParams) child.getLayoutParams();
					final int translation = (int) (child.getTranslationX() + 0.5f);
					int left = child.getLeft() - params.leftMargin + translation;
					divider.setBounds(left, top, left + dividerWidth, bottom);
					divider.draw(c);
				}
			}
		}
	}

	private boolean shouldDrawDivider(View child, RecyclerView parent)
	{
		// A holder implementing DividerAware decides for itself; any other holder falls back to
		// drawByDefault, which this class never assigns, so it stays false.
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
		if (holder instanceof DividerAware)
		{
			return ((DividerAware) holder).isDividerEnabled();
		}

		return drawByDefault;
	}

	/**
	 * Implemented by a ViewHolder to turn the divider before its item on or off.
	 */
	public interface DividerAware
	{
		boolean isDividerEnabled();
	}
}
