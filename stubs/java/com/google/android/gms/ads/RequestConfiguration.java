/* Stand-in for the Google Mobile Ads SDK's RequestConfiguration (not available here), with Google's constant values. */
package com.google.android.gms.ads;

public class RequestConfiguration
{
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
	public static final String MAX_AD_CONTENT_RATING_G = "G";

	private final int mTagForChildDirectedTreatment;
	private final String mMaxAdContentRating;

	private RequestConfiguration(Builder builder)
	{
		mTagForChildDirectedTreatment = builder.mTagForChildDirectedTreatment;
		mMaxAdContentRating = builder.mMaxAdContentRating;
	}

	public int getTagForChildDirectedTreatment() { return mTagForChildDirectedTreatment; }
	public String getMaxAdContentRating() { return mMaxAdContentRating; }

	public Builder toBuilder()
	{
		return new Builder().setTagForChildDirectedTreatment(mTagForChildDirectedTreatment).setMaxAdContentRating(mMaxAdContentRating);
	}

	public static class Builder
	{
		private int mTagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
		private String mMaxAdContentRating = "";

		/**
		 * Any int is kept here, while the Mobile Ads SDK ignores values other than -1, 0 and 1 and
		 * logs a warning.
		 */
		public Builder setTagForChildDirectedTreatment(int tag) { mTagForChildDirectedTreatment = tag; return this; }
		public Builder setMaxAdContentRating(String rating) { mMaxAdContentRating = rating; return this; }
		public RequestConfiguration build() { return new RequestConfiguration(this); }
	}
}
