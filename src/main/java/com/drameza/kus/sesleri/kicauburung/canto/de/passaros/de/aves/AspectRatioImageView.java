/*
 * Image view that sizes itself to its drawable's proportions. The constructor reads the adjust
 * flags, two ratios and an ancestor id from styled attributes once. onMeasure first may shrink the
 * space available to a fraction of the size of the ancestor with that id. It then scales the
 * drawable's intrinsic size into that space and hands fixed sizes to the ImageView measure; in
 * every other case the incoming specs pass through unchanged.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
		
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
	 */
	private final int parentViewId;
	/**
	 * Both ratios default to 1.0, and the ancestor limit is applied only when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Index 0 holds the flags, 1 the height ratio, 2 the ancestor id and 3 the width ratio;
		// the array is recycled once they are read.
		TypedArray a = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);

		// flags attribute: bit 1 adjusts the width, bit 2 adjusts the height
		adjustWidth = (a.getInt(0, 0) & 1) == 1;
		// A flags value of 3 sets both adjustments.
		adjustHeight = (a.getInt(0, 0) & 2) == 2;
		parentViewId = a.getResourceId(2, -1);
		widthRatio = (double) a.getFloat(3, 1.0f);
		heightRatio = (double) a.getFloat(1, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Padding is taken off the spec size, so this can be negative when the padding is larger
		// than the spec.
		double maxWidthAvailable = (double) (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
		double maxHeightAvailable = (double) (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
		
		// limit the available space to a fraction of the ancestor with the given id
		if(parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			
			ViewParent vpt = this.getParent();
			
			// Walks up the ancestors until one has the id, and stops when the chain reaches a
			// parent that is not a View.
			while(vpt instanceof View) {
				
				View vp = (View) vpt;
				
				if(vp != null && vp.getId() == parentViewId) {
				
					ViewGroup.LayoutParams lp = vp.getLayoutParams();
					
					if(lp != null) {
						
						// A positive fixed layout size is used first; otherwise the ancestor's
						// last measured size, which may be zero before its first measure.
						double parentWidth = (double) (lp.width > 0 ? lp.width : vp.getMeasuredWidth());
						double parentHeight = (double) (lp.height > 0 ? lp.height : vp.getMeasuredHeight());
						
						double adjustedWidth = (parentWidth * widthRatio) - horizontalPadding;
						double adjustedHeight = (parentHeight * heightRatio) - verticalPadding;

						// The ancestor limit only tightens the space. With an ancestor 1000 px
						// wide, ratio 0.5 and 20 px padding, the limit is 480: 600 available
						// becomes 480, 400 stays 400, and a non-positive limit is ignored.
						double adjustedMaxWidth = adjustedWidth > 0 && maxWidthAvailable > adjustedWidth ? adjustedWidth : maxWidthAvailable;
						double adjustedMaxHeight = adjustedHeight > 0 && maxHeightAvailable > adjustedHeight ? adjustedHeight : maxHeightAvailable;
						
						maxWidthAvailable = adjustedMaxWidth;
						maxHeightAvailable = adjustedMaxHeight;
					}
					
					// The search ends at the first ancestor with the id, even when it has no
					// layout params.
					break;
				}
				else {
					vpt = vp.getParent();
				}
			}
		}
		
		Drawable d = getDrawable();

		if (d != null) {
			
			if (adjustWidth && adjustHeight) {

				double w = (double) d.getIntrinsicWidth();
				double h = (double) d.getIntrinsicHeight();

				if (w > 0 && h > 0) {

					// An UNSPECIFIED side sets no limit, and the smaller ratio wins, so the
					// drawable may be enlarged as well as shrunk. A 200x100 drawable in 300x300
					// gives ratios 1.5 and 3, so it becomes 300x150; if both sides are UNSPECIFIED
					// it keeps its intrinsic size.
					double ratioW = wMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxWidthAvailable / w);
					double ratioH = hMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxHeightAvailable / h);
					
					double ratio = Math.min(ratioW, ratioH);
					if (Double.isInfinite(ratio)) ratio = 1.0;

					w *= ratio;
					h *= ratio;
					
					// Adding 0.5 before the cast rounds to the nearest pixel.
					int width = (int) (w +.5);
					int height = (int) (h +.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
				}
				else {
					
					// Drawables without a positive intrinsic size fall back to normal ImageView
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(adjustWidth) {

				double w = (double) d.getIntrinsicWidth();

				if (w > 0) {

					double mh = (double) d.getIntrinsicHeight();
					// The width spec passes through, and the height follows from the available
					// width. A 200x100 drawable with 300 px available gets a height of 150 plus
					// vertical padding.
					double mlh = maxWidthAvailable * mh / w;
					
					int height = (int) (mlh +.5);
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
				}
				else {
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(adjustHeight) {

				double h = (double) d.getIntrinsicHeight();

				if (h > 0) {

					double mw = (double) d.getIntrinsicWidth();
					// The height spec passes through, and the width follows from the available
					// height in the same way.
					double mlw = maxHeightAvailable * mw / h;
					
					int width = (int) (mlw +.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
