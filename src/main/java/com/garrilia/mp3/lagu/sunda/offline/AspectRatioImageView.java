/*
 * ImageView that sizes itself to its drawable's aspect ratio. The constructor reads a fit bitmask,
 * an optional ancestor id and width and height ratios. onMeasure subtracts padding, may shrink the
 * available space to a fraction of that ancestor's size, then builds exact measure specs according
 * to the fit mode. When there is no drawable, its intrinsic size is unknown, or no fit bit is set,
 * it measures like a plain ImageView.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bitmask: 1 fits width, 2 fits height and 3 fits both; the default 0 turns both
		// off.
		fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		// Both ratios default to 1.0, and when both stay at 1.0 the ancestor search in onMeasure
		// is skipped entirely.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	// scale to fit into available width x height space.
	// fall back to normal ImageView if aspect ratio is unknown.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		double availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Padding is removed so the ratio applies to the content area, and it is added back when
		// the exact specs are built.
		availableWidth -= paddingWidth;
		availableHeight -= paddingHeight;

		// If the target ancestor also has width/height bounds adjust availableWidth/availableHeight.
		if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent chain, stopping at the first view with the target id; if none
			// matches, the available size stays unchanged.
			View ancestor = (View) getParent();
			while (ancestor != null) {
				if (ancestor.getId() == targetViewId) {
					// LayoutParams may specify width/height as a fixed value, MATCH_PARENT, or WRAP_CONTENT.
					// For the latter two, the ancestor's measured size is used instead.
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
					if (lp != null) {
						// A positive lp.width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured size is used. If that size
						// is 0, the result below is not positive and is ignored.
						double parentWidth = (lp.width > 0) ? lp.width : ancestor.getMeasuredWidth();
						double parentHeight;
						if (lp.height > 0) {
							parentHeight = lp.height;
						} else {
							parentHeight = ancestor.getMeasuredHeight();
						}

						// Example: ancestor width 1000, widthRatio 0.5 and 20 px of horizontal
						// padding give 480.
						double newAvailableWidth = (parentWidth * widthRatio) - paddingWidth;
						double newAvailableHeight = (parentHeight * heightRatio) - paddingHeight;
						// The ancestor bound can only shrink the available space, never enlarge
						// it.
						if ((newAvailableWidth > 0) && (availableWidth > newAvailableWidth)) {
							availableWidth = newAvailableWidth;
						}
						if ((newAvailableHeight > 0) && (availableHeight > newAvailableHeight)) {
							availableHeight = newAvailableHeight;
						}
					}
					break;
				}
				ancestor = (View) ancestor.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if ((fitWidth) && (fitHeight)) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, which falls through to the
				// default measurement.
				if (w > 0  &&  h > 0) {
					// Set the dimensions to the maximum size that fits within the available size
					// and maintains the aspect ratio.
					double ratioWidth = Math.abs(availableWidth / w);
					double ratioHeight = Math.abs(availableHeight / h);
					double ratio = Math.min(ratioWidth, ratioHeight);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (w * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double w = drawable.getIntrinsicWidth();
				if (w > 0) {
					double h = drawable.getIntrinsicHeight();
					// The width spec is passed through unchanged and only the height is forced.
					// Example: 300 available width and a 600x400 drawable give a height of 200
					// plus vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (0.5 + availableWidth * h / w) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double h = drawable.getIntrinsicHeight();
				if (h > 0) {
					double w = drawable.getIntrinsicWidth();
					// The reverse of the width case: 300 available height and a 600x400 drawable
					// give a width of 450 plus horizontal padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + availableHeight * w / h) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
