/*
 * Image view that sizes itself to keep its drawable's aspect ratio. XML attributes choose which
 * side follows the other. They can also name an ancestor view whose size, scaled by the width and
 * height ratios, caps the available space. onMeasure removes padding, clamps to that ancestor,
 * then computes an exact size from the drawable's intrinsic dimensions and hands it to ImageView's
 * own measuring. Any case it cannot compute falls back to the incoming specs.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Fractions of the ancestor's size that may be used; both default to 1, and the ancestor cap
	 * only applies when at least one differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 means no ancestor id was given, which turns the cap off.
	 */
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray values = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a bit set: 1 adjusts width, 2 adjusts height, 3 adjusts both.
		adjustWidth = (values.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		adjustHeight = (values.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		parentViewId = values.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
		widthRatio = values.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = values.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);

		values.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Measure spec values
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Compensations
		int compensationWidth = getPaddingLeft() + getPaddingRight();
		int compensationHeight = getPaddingTop() + getPaddingBottom();

		// Sizes are worked out in content space; padding is added back when the exact specs are
		// built.
		availableWidth -= compensationWidth;
		availableHeight -= compensationHeight;

		if (parentViewId != -1) {
			if (widthRatio != 1 || heightRatio != 1) {
				// Get parent view
				View parent = (View) this.getParent();
				while (parent != null) {
					// The walk goes up the hierarchy and stops at the first ancestor with the
					// matching id; if none matches, no cap is applied.
					if (parent.getId() == parentViewId) {						
						ViewGroup.LayoutParams lp = parent.getLayoutParams();
						if (lp != null) {
							double maxWidth = -1;
							double maxHeight = -1;
							// A fixed positive layout size wins, while match_parent, wrap_content
							// or zero fall back to the ancestor's measured size. Example: width
							// 400 with ratio 0.5 and 20 padding gives a cap of 180.
							if (lp.width > 0) {
								maxWidth = (lp.width * widthRatio) - compensationWidth;
							}
							else {
								maxWidth = (parent.getMeasuredWidth() * widthRatio) - compensationWidth;
							}
							if (lp.height > 0) {
								maxHeight = (lp.height * heightRatio) - compensationHeight;
							}
							else {
								maxHeight = (parent.getMeasuredHeight() * heightRatio) - compensationHeight;
							}
							if (maxHeight > 0 && availableHeight > maxHeight) {
								availableHeight = maxHeight;
							}
							if (maxWidth > 0 && availableWidth > maxWidth) {
								availableWidth = maxWidth;
							}
						}
						break;
					}
					parent = (View) parent.getParent();
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Make calculations
			if (adjustWidth && adjustHeight) { // Adjust to fit within bounds
				double factorWidth = ((double) availableWidth) / ((double) drawable.getIntrinsicWidth());
				double factorHeight = ((double) availableHeight) / ((double) drawable.getIntrinsicHeight());
				// The smaller scale keeps the image inside both bounds. Example: 300 by 200
				// available and a 100 by 50 drawable give factors 3 and 4, so the factor is 3 and
				// the exact content size is 300 by 150.
				double factor = Math.min(Math.abs(factorWidth), Math.abs(factorHeight));
				// Drawables with no intrinsic size report zero or negative values and cannot be
				// scaled, so default measuring is used.
				if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					int newWidth = (int) (drawable.getIntrinsicWidth() * factor + 0.5);
					int newHeight = (int) (drawable.getIntrinsicHeight() * factor + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + compensationWidth, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(newHeight + compensationHeight, MeasureSpec.EXACTLY));
				}
			}
			else if (adjustWidth) { // Adjust width to fit in bounds
				if (drawable.getIntrinsicWidth() <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					// Height follows the available width: with 300 wide and a 100 by 50 drawable
					// this is 300*50/100, rounded to 150. The width spec is passed on unchanged.
					int newHeight = (int) ((((double) availableWidth) * ((double) drawable.getIntrinsicHeight())) 
							/ ((double) drawable.getIntrinsicWidth()) + 0.5);
					super.onMeasure(widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec(newHeight + compensationHeight, MeasureSpec.EXACTLY));
				}
			}
			else if (adjustHeight) { // Adjust height to fit in bounds
				if (drawable.getIntrinsicHeight() <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					int newWidth = (int) ((((double) availableHeight) * ((double) drawable.getIntrinsicWidth()))
							/ ((double) drawable.getIntrinsicHeight()) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + compensationWidth, MeasureSpec.EXACTLY), 
							heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
