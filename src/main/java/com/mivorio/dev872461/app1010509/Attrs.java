package com.mivorio.dev872461.app1010509;

/**
 * Attribute sets for obtainStyledAttributes, in the index order their views read them.
 */
public final class Attrs
{
	public static final class StyleableAttrs
	{
		/** 0 aspectScale, 1 heightRatio, 2 ratioParent, 3 widthRatio. */
		public static final int[] AspectRatioImageView = { R.attr.aspectScale, R.attr.heightRatio, R.attr.ratioParent, R.attr.widthRatio };
	}
}
