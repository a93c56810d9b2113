/*
 * Arranges visible children left to right and wraps onto a new row when the next child would pass
 * the available width. onMeasure measures each child, groups the children into RowMeasurement rows
 * and stores each row's height in rowHeights. onLayout then walks the same children again with a
 * matching wrap test and reads those heights to place the rows and centre children vertically.
 * Because of this, onLayout relies on onMeasure having already run on the current children.
 * Children marked GONE are skipped in both passes.
 */
package com.zp.hortmap;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** This is a layout that lays out views in a horizontal row and wraps the views 
 * to a new row if they won't all fit on one row. */
public class FlowLayout extends ViewGroup {
	/**
	 * centerVertical tells onLayout to centre the child within its row height. It is true unless
	 * the XML attribute sets it to false.
	 */
	public static class LayoutParams extends MarginLayoutParams {
		boolean centerVertical = true;

		public LayoutParams(int width, int height) {
			super(width, height);
			setCenterVertical(true);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			// Reads layout_centerVertical from the child's XML, with true as the default when the
			// attribute is absent. The TypedArray must be recycled once it has been read.
			TypedArray a = c.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_centerVertical });
			setCenterVertical(a.getBoolean(0, true));
			a.recycle();
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams() {
			this(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		/**
		 * Only width and height are copied. Margins are not carried over, and centerVertical
		 * returns to true.
		 */
		public LayoutParams(FlowLayout.LayoutParams source) {
			this(source.width, source.height);
		}
		public void setCenterVertical(boolean centerVertical) {
			this.centerVertical = centerVertical;
		}
	}

	/**
	 * Holds one entry per row. onMeasure rebuilds it and onLayout indexes it by row.
	 */
	private int[] rowHeights;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is subtracted so children are measured against the content area only.
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getHorizontalPadding();
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec) - getVerticalPadding();
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int maxWidth = sizeWidth;
		// A list to hold the dimensions of all of the rows.
		final List<RowMeasurement> rowMeasurements = new ArrayList<RowMeasurement>();
		// The RowMeasurement object for the current row.
		RowMeasurement rowMeasurement = null;
		for (View child : getLayoutChildren()) {
			FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams)child.getLayoutParams();
			// Convert the values from the view's LayoutParams into MeasureSpecs
			// that can
			// be passed to measure().
			final int childWidthMeasureSpec = createChildMeasureSpec(lp.width, sizeWidth, modeWidth);
			// Each child's height is measured against the full content height, not against the
			// height left after earlier rows.
			final int childHeightMeasureSpec = createChildMeasureSpec(lp.height, sizeHeight, modeHeight);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// A new row starts for the first child, or when this child would push the current row
			// past maxWidth. With maxWidth 100 and widths 60, 50, 30, the rows come out as 60 and
			// 80. A child wider than maxWidth ends up alone in its row.
			if (rowMeasurement == null || rowMeasurement.isWouldExceedMax(childWidth)) {
				rowMeasurement = new RowMeasurement(maxWidth, modeWidth);
				rowMeasurements.add(rowMeasurement);
			}
			rowMeasurement.addChildDimensions(childWidth, childHeight);
		}
		int rowCount = rowMeasurements.size();
		rowHeights = new int[rowCount];
		int maxRowWidth = 0;
		int totalHeight = 0;
		for (int i = 0; i < rowCount; i++) {
			rowMeasurement = rowMeasurements.get(i);
			int rowHeight = rowMeasurement.getHeight();
			rowHeights[i] = rowHeight;
			totalHeight += rowHeight;
			maxRowWidth = Math.max(maxRowWidth, rowMeasurement.getWidth());
		}
		// In modes other than EXACTLY, the size is the widest row plus horizontal padding, and the
		// sum of the row heights plus vertical padding.
		setMeasuredDimension(modeWidth == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : getHorizontalPadding() + maxRowWidth,
				modeHeight == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : getVerticalPadding() + totalHeight);
	}

	private int createChildMeasureSpec(int childParamSize, int parentSize, int parentMode) {
		// MATCH_PARENT becomes exactly the parent's content size. WRAP_CONTENT becomes at most
		// that size, or unspecified when the parent is unspecified. A fixed size such as 48
		// becomes exactly 48.
		return childParamSize == LayoutParams.MATCH_PARENT 
			? MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY) 
			: childParamSize == LayoutParams.WRAP_CONTENT
				? MeasureSpec.makeMeasureSpec(parentSize, parentMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST) 
				: MeasureSpec.makeMeasureSpec(childParamSize, MeasureSpec.EXACTLY);
	}

	@Override protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	/**
	 * Returning false makes ViewGroup convert foreign params through generateLayoutParams(p). This
	 * is needed because both passes cast to FlowLayout.LayoutParams.
	 */
	@Override protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
		return layoutParams instanceof LayoutParams;
	}

	@Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}


	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// maxChildWidth is the right content edge in this view's own coordinates.
		int rowIndex = 0, maxChildWidth = this.getMeasuredWidth() - this.getPaddingRight();
		int rowY = this.getPaddingTop(), childX = this.getPaddingLeft();
		for (View view : getLayoutChildren()) {
			int childWidth = view.getMeasuredWidth();
			int childHeight = view.getMeasuredHeight();
			FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams)view.getLayoutParams();
			// Wraps to the next row when the child would cross the right padding edge, unless it
			// starts the row as in measure, advancing by the stored height of the row just
			// finished.
			if (childX + childWidth > maxChildWidth && childX > this.getPaddingLeft()) {
				childX = this.getPaddingLeft();
				rowY += rowHeights[rowIndex];
				rowIndex++;
			}
			int childY = rowY;
			// For a row 40 high and a child 20 high, the offset is 10; an odd difference rounds
			// down.
			if (lp.centerVertical) childY += (rowHeights[rowIndex] - childHeight) / 2;
			view.layout(childX, childY, childX + childWidth, childY + childHeight);
			childX += childWidth;
		}
	}

	/**
	 * Children are returned in index order, so the row indices in onLayout line up with those
	 * built in onMeasure.
	 */
	private Collection<View> getLayoutChildren() {
		int n = this.getChildCount();
		Collection<View> ret = new ArrayList<View>(n);
		for (int i=0; i<n; i++) {
			View view = this.getChildAt(i);
			if (view.getVisibility() != View.GONE) ret.add(view);
		}
		return ret;
	}

	/**
	 * Accumulates one row's summed child width and its tallest child height.
	 */
	private static class RowMeasurement {
		private int width, height, maxWidth, widthMode;
		RowMeasurement(int maxWidth, int widthMode) {
			this.maxWidth = maxWidth;
			this.widthMode = widthMode;
		}
		int getWidth() { return width; }
		int getHeight() { return height; }
		boolean isWouldExceedMax(int childWidth) {
			if (widthMode == MeasureSpec.UNSPECIFIED) return false; // always take 1 row
			int newWidth = getNewWidth(childWidth);
			return newWidth > maxWidth;
		}
		void addChildDimensions(int childWidth, int childHeight) {
			this.width = getNewWidth(childWidth);
			this.height = Math.max(height, childHeight);
		}
		private int getNewWidth(int childWidth) {
			// A width of 0 marks an empty row, so the first child's width is taken as it is.
			return width == 0 ? childWidth : childWidth + width;
		}
	}

	private int getVerticalPadding() { return this.getPaddingTop() + this.getPaddingBottom(); }

	private int getHorizontalPadding() { return this.getPaddingLeft() + this.getPaddingRight(); }
}
