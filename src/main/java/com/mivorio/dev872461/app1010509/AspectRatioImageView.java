/*
 * An ImageView that sizes itself from its drawable's aspect ratio while being measured. Attributes
 * read once in the constructor decide whether the width, the height or both follow the drawable,
 * and can cap the space on offer to a fraction of a chosen ancestor's size. onMeasure first
 * applies that ancestor cap to the requested content size, then builds exact measure specs from
 * the drawable's intrinsic size and hands them to ImageView's own measurement.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * These settings are read from XML attributes in the constructor and are fixed for the life of
	 * the view.
	 */
	private final boolean scaleHeight;
	private final boolean scaleWidth;
	private final double heightRatio;
	private final double widthRatio;
	private final int ratioParentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// aspectScale is a bit flag: 1 scales width, 2 scales height, 3 scales both.
		scaleWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
		scaleHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;
		// View.NO_ID means no ratio ancestor. Both ratios default to 1.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Recycle the TypedArray only after every attribute has been read, because it is pooled
		// and is not valid after this call.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// The content size is the spec size less padding.
		double requestedContentWidth = widthSize - paddingWidth;
		double requestedContentHeight = heightSize - paddingHeight;

		// The ancestor cap applies only when an id is set and at least one ratio differs from 1.
		// With both ratios at 1, ratioParent is ignored.
		if(ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
		{
			View ancestor = (View)getParent();
			while(ancestor != null)
			{
				if(ancestor.getId() == ratioParentId)
				{
					ViewGroup.LayoutParams ancestorLayoutParams = ancestor.getLayoutParams();
					if(ancestorLayoutParams != null)
					{
						//use the ancestor layout params when positive, else its measured dimensions
						double ancestorWidth = (ancestorLayoutParams.width > 0 ? ancestorLayoutParams.width : ancestor.getMeasuredWidth()) * widthRatio - paddingWidth;
						double ancestorHeight = (ancestorLayoutParams.height > 0 ? ancestorLayoutParams.height : ancestor.getMeasuredHeight()) * heightRatio - paddingHeight;
						// A cap that is not positive, for example from an ancestor not yet
						// measured, is ignored, and a cap can only shrink the request, never grow
						// it. Example: ancestor width 400, widthRatio 0.5 and padding 20 give a
						// cap of 180, so a request of 300 becomes 180 and a request of 150 stays
						// 150.
						if(ancestorWidth > 0 && requestedContentWidth > ancestorWidth)
							requestedContentWidth = ancestorWidth;
						if(ancestorHeight > 0 && requestedContentHeight > ancestorHeight)
							requestedContentHeight = ancestorHeight;
					}
					// The search stops at the nearest ancestor with the id. If that ancestor has
					// no layout params, no cap is applied.
					break;
				}

				// The root's parent is not a View, so the walk ends there.
				ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
			}
		}

		Drawable d = getDrawable();

		if(d != null)
		{
			// With both flags set, the drawable is scaled evenly to fit inside the content box.
			// Example: a 200x100 drawable in a 300x300 box gives ratios 1.5 and 3, the minimum 1.5
			// wins, and the result is 300x150 plus padding.
			if(scaleWidth && scaleHeight)
			{
				double width = d.getIntrinsicWidth();
				double height = d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, so this falls back to ImageView's
				// default measurement.
				if (width > 0 && height > 0)
				{
					double ratioWidth = Math.abs(requestedContentWidth / width);
					double ratioHeight = Math.abs(requestedContentHeight / height);

					double ratio = Math.min(ratioWidth, ratioHeight);

					width *= ratio;
					height *= ratio;



					// Adding 0.5 and then casting rounds a positive size to the nearest pixel.
					// Padding is added back because the specs cover the whole view.
					int w = ((int)(width + 0.5)) + paddingWidth;
					int h = ((int)(height + 0.5)) + paddingHeight;

					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
					// EXACTLY specs make ImageView take these dimensions rather than its own.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(scaleWidth)
			{
				double width = d.getIntrinsicWidth();
				double height = d.getIntrinsicHeight();
				if (width > 0)
				{
					// The width spec is kept as given and the height follows it. Example: a
					// content width of 300 with a 200x100 drawable gives a height of 150.
					height = requestedContentWidth * height / width;
					int h = (int)(height + 0.5) + paddingHeight;

					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(scaleHeight)
			{
				double width = d.getIntrinsicWidth();
				double height = d.getIntrinsicHeight();
				if (height > 0)
				{
					// This mirrors the width branch: the height spec is kept and the width is
					// derived from the requested content height.
					width = requestedContentHeight * width / height;
					int w = ((int)(width + 0.5)) + paddingWidth;

					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// With aspectScale at 0, or with no drawable, the plain ImageView measurement is
				// used and the ancestor cap has no effect.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
