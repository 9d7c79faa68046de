package com.selvavel.doaa_lfaraj;

/**
 * The attribute sets of the app's custom views (res/values/attrs_views.xml).
 */
final class Attributes {

	private Attributes() {
	}

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;

		private Styleable() {
		}
	}
}
