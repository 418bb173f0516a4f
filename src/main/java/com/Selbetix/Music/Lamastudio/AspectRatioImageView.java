/*
 * Sizes an image view so its drawable keeps its own aspect ratio. Styled attributes read once in
 * the constructor pick which dimensions are derived and an optional ancestor view whose size,
 * scaled by a ratio, caps the space available. onMeasure first works out the available content
 * size from the measure specs, optionally shrinks it to the reference ancestor, then turns the
 * drawable's intrinsic size into EXACTLY specs for the superclass.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fixWidth;

	private final boolean fixHeight;

	private final int referenceViewId;
	
	/**
	 * Fraction of the reference view's width used as the cap; the default 1 means the full width.
	 */
	private final double widthRatio;

	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of fixDimension fixes the width, bit 2 fixes the height
		this.fixWidth = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 1) == 1;
		this.fixHeight = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 2) == 2;
		// referenceView names the ancestor whose size caps this view. NO_ID turns the cap off.
		this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}
	
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Padding is taken off so the ratio applies to the content box, and it is added back to
		// each EXACTLY spec built below.
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		// Calculate dimensions to fit to the container
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Check the reference view. If present, constrain dimensions
		if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			// Walks up the ancestors until the id matches; parent ends as null if none matches or
			// the chain reaches a non-View parent.
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					break;
				}
				final ViewParent parentParent = parent.getParent();
				parent = parentParent instanceof View ? (View) parentParent : null;
			}
			if (parent != null) {
				final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
				if (layoutParams != null) {
					// A positive layout width is a fixed pixel size, while MATCH_PARENT and
					// WRAP_CONTENT are negative, so the measured width is used instead. Example: a
					// reference view 1000 px wide with widthRatio 0.5 and 20 px padding gives 480.
					final double parentWidth = (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth()) * widthRatio
							- paddingWidth;
					final double parentHeight = (layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight()) * heightRatio
							- paddingHeight;
					// The cap only ever shrinks the available size, and a non-positive result is
					// ignored.
					if (parentWidth > 0 && availableWidth > parentWidth) {
						availableWidth = parentWidth;
					}
					if (parentHeight > 0 && availableHeight > parentHeight) {
						availableHeight = parentHeight;
					}
				}
			}
		}
		
		final Drawable d = this.getDrawable();

		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		if (this.fixWidth && this.fixHeight) {
			final double intrinsicWidth = d.getIntrinsicWidth();
			final double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// The smaller scale factor makes the image fit both ways. Example: intrinsic
				// 200x100 in 400x400 available gives min(2, 4) = 2, so 400x200 plus padding.
				final double ratio = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + intrinsicWidth * ratio) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						(int) (0.5 + intrinsicHeight * ratio) + paddingHeight, MeasureSpec.EXACTLY));
			}
			return;
		} else if (this.fixWidth) {
			final double intrinsicWidth = d.getIntrinsicWidth();
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} 
			// Height follows the available width. Example: 300 px available and an intrinsic size
			// of 150x100 gives 300*100/150 = 200, plus vertical padding.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + availableWidth * d.getIntrinsicHeight() / intrinsicWidth) + paddingHeight, MeasureSpec.EXACTLY));
			return;
		} else if (this.fixHeight) {
			final double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// Width follows the available height, and the height spec passes through
				// unchanged.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + availableHeight * d.getIntrinsicWidth() / intrinsicHeight) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			return;
		} 
		// No fixDimension bit is set, so normal ImageView measuring applies.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
    }
}
