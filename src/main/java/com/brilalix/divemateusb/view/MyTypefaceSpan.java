package com.brilalix.divemateusb.view;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Span that draws its text in the given typeface (AppSettings.font in dialog titles and messages). */
public class MyTypefaceSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	public MyTypefaceSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		if (typeface != null)
			paint.setTypeface(typeface);
	}
}
