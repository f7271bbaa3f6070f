/*
 * Measures an AspectRatioImageView that holds a 200 by 100 drawable under AT_MOST limits, and
 * checks which side the view derives from the other for each adjust flag value.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Sets only the adjust attribute, gives the view a 2:1 drawable and measures it with both
	 * limits as AT_MOST.
	 */
	private static AspectRatioImageView measure(String adjust, int width, int height) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void bothSidesKeepTheDrawablesRatioInsideTheSpace() {
		AspectRatioImageView view = measure("width|height", 300, 300);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void heightFollowsTheWidthAndWidthFollowsTheHeight() {
		// Width 400 gives height 400 / 2 = 200, past the 50 limit; height 60 gives width 60 * 2 =
		// 120, past the 50 limit.
		assertEquals(200, measure("width", 400, 50).getMeasuredHeight());
		assertEquals(120, measure("height", 50, 60).getMeasuredWidth());
	}
}
